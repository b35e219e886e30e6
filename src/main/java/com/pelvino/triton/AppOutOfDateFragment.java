/*
 * Shows a full-screen notice that the installed build is no longer supported and offers a way out
 * through the Play Store or the device's date settings. onCreateView inflates the layout, tints
 * the title and download icon from the current theme, and fills two localized messages. One
 * message carries a clickable span that opens the system date settings. The download image and the
 * download button share one listener that opens the Play Store. Each time the fragment resumes it
 * hides the activity's action bar.
 */
package com.pelvino.triton;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.theme.ThemeManager;

public class AppOutOfDateFragment extends BaseChatFragment {

	public AppOutOfDateFragment() {
		super();
		
		this.contentType = ChatHelper.ScreenType.AppOutOfDate;
	}
	private TextView titleView;
	private TextView outOfDateView;
	private TextView settingsView;
	
	private static void injectMembers(AppOutOfDateFragment fragment) {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.app_out_of_date_fragment, container, false);
		
		ScrollView svRoot = (ScrollView) rootView.findViewById(R.id.aoodfSvRoot);
		titleView = (TextView) rootView.findViewById(R.id.aoodfTvUpdateTitle);
		ImageView downloadIV = (ImageView) rootView.findViewById(R.id.aoodfIvDownload);
		outOfDateView = (TextView) rootView.findViewById(R.id.aoodfTvOutOfDate);
		settingsView = (TextView) rootView.findViewById(R.id.aoodfTvDateSettings);
		Button downloadButton = (Button) rootView.findViewById(R.id.aoodfBtnDownload);
		
		titleView.setTextColor(MainActivity.getSecondaryColor());
		
		// The cast requires the image's background to be a StateListDrawable. A SRC_ATOP filter
		// recolours every state of it with one colour: black on the white theme, otherwise the
		// secondary colour.
		StateListDrawable downloadBg = (StateListDrawable) downloadIV.getBackground();
		int downloadDrawableColor = ThemeManager.isWhite() ? Color.BLACK : MainActivity.getSecondaryColor();
		downloadBg.setColorFilter(new PorterDuffColorFilter(downloadDrawableColor, PorterDuff.Mode.SRC_ATOP));
		
		outOfDateView.setTextColor(Color.BLACK);
		settingsView.setTextColor(Color.DKGRAY);
		
		String outOfDateString = LanguageManager.formatString("", "This version of %s is no longer supported. Please tap on \"Download\" to get the latest version from the Play Store.", MainActivity.getAppName());
		outOfDateView.setText(outOfDateString);
		
		// The device's current date is shown so the user can compare it with the real date,
		// because a wrong clock is the other reason this screen can appear.
		String settingsString = LanguageManager.formatString("", "Your phone's date is %s. If this is incorrect please correct your phone's date settings then restart %s.", AppUtils.todayDateString(), MainActivity.getAppName());
		
		SpannableStringBuilder ssb = new SpannableStringBuilder(settingsString);
		
		ClickableSpan clickableSpan = new ClickableSpan() {
			
			@Override
			public void onClick(View widget) {
				startActivityForResult(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS), 10);
			}
		};
		
		// The link covers the words "date settings" in the formatted text. If the wording does
		// not contain them, the whole text is clickable.
		String linkWords = "date settings";
		// linkEnd is computed before the range check, so a missing phrase would give -1 + 13 = 12;
		// that is why both ends are reset in that case. lastIndexOf links the later copy if the
		// phrase appears twice.
		int linkStart = settingsString.lastIndexOf(linkWords);
		int linkEnd = linkStart + linkWords.length();
		if (linkStart < 0) {
			linkStart = 0;
			linkEnd = settingsString.length();
		}
		ssb.setSpan(clickableSpan, linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		settingsView.setText(ssb, BufferType.SPANNABLE);
		// Without LinkMovementMethod, touches on the text are not passed to the ClickableSpan and
		// its onClick never runs.
		settingsView.setMovementMethod(LinkMovementMethod.getInstance());
		settingsView.setHighlightColor(Color.BLUE);
		
		// A single listener object serves both the download image and the download button, so both
		// open the Play Store in the same way.
		OnClickListener downloadPlayStore = new OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.openPlayStore(MainActivity.getInstance());
			}
		};
		
		downloadIV.setOnClickListener(downloadPlayStore);
		downloadButton.setOnClickListener(downloadPlayStore);
		
		svRoot.setBackgroundColor(MainActivity.getThemeColorAccent());
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, not only the first, so the action bar stays hidden after
		// returning from the date settings or the Play Store.
		MainActivity.getInstance().setActionBarVisible(false);
	}	
	
	@Override
	public void onAttach(Context context) {
		injectMembers(this);
		super.onAttach(context);
	}
}
