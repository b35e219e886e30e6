/*
 * A screen for composing a text status: the user types over a colored background, cycles
 * background colors and fonts, and sends. bindViews wires the views, a 700-character input filter
 * and a ComposeTextWatcher, which uses composeText and handler and calls showAlert. The shown
 * color and font indexes are copied into sendColorIndex and sendFontIndex, and
 * MyStatusHelper.buildStatusText packs them with the text on send. applyStatusMessage must run
 * before the view is created for its text to appear.
 */
package com.pelvino.triton.mystatus;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.BaseFragment;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.LogUtils;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MocaSettings;

import java.util.HashMap;

public class MyStatusComposeFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = MyStatusComposeFragment.class.getSimpleName();

    /**
     * Static, so it carries over between fragment instances and each new compose screen opens on
     * the next background color. fontIndex belongs to each instance and starts at the first font.
     */
    private static int colorIndex = 0;
    private int fontIndex = 0;
    private int sendColorIndex = 0;
    private int sendFontIndex = 0;
    private RelativeLayout rootLayout;
    private String initialMessage = "";
    private ImageView smileyButton, colorPadButton, sendButton;
    private TextView fontFamilyText;
    private AlertDialog alertDialog;
    EditText composeText;
    /**
     * Shared with ComposeTextWatcher, which posts its delayed length check here.
     */
    Handler handler = new Handler();

    public MyStatusComposeFragment() {
        super();

        contentType = ChatHelper.ScreenType.MyStatusCompose;
    }

    public static void setInstance(MyStatusComposeFragment fragment) {
    }

    private void applyThemeColors() {

        int backgroundColor = MainActivity.getTabColor(false);
        int sendIconColor = AppUtils.getThemeColor(R.color.white);

        // On the white theme, the send background and the icons use black instead of the tab
        // color.
        if (ThemeManager.isWhite()) {
            backgroundColor = AppUtils.getThemeColor(R.color.black);
        }

        GradientDrawable sendBackground = (GradientDrawable) (sendButton.getBackground());
        sendBackground.setColor(backgroundColor);
        sendButton.setColorFilter(sendIconColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        smileyButton.setColorFilter(backgroundColor);
        colorPadButton.setColorFilter(backgroundColor);
        fontFamilyText.setTextColor(backgroundColor);
    }

    private void bindViews(View layout) {

        rootLayout = layout.findViewById(R.id.mcfRlRoot);
        smileyButton = layout.findViewById(R.id.mcfIvSmilely);
        colorPadButton = layout.findViewById(R.id.mcfIvColorPad);
        sendButton = layout.findViewById(R.id.mcfIvSend);
        fontFamilyText = layout.findViewById(R.id.mcfTvFontFamily);
        composeText = layout.findViewById(R.id.mcfEtComposeStatus);

        composeText.setHint(LanguageManager.getLocalized("", "Type a status"));
        // initialMessage comes from applyStatusMessage. TextUtils.isEmpty also covers null, which
        // results when the map has no "statusmsg" key.
        if (!TextUtils.isEmpty(initialMessage)) {
            composeText.setText(initialMessage);
        }

        InputFilter[] filterArray = new InputFilter[1];
        // Caps typed input at 700 characters, the same limit that ComposeTextWatcher enforces.
        filterArray[0] = new InputFilter.LengthFilter(700);
        composeText.setFilters(filterArray);

        rootLayout.setBackgroundColor(MyStatusHelper.colors[colorIndex]);

        fontFamilyText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + MyStatusHelper.fontFiles[fontIndex]));
        composeText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + MyStatusHelper.fontFiles[fontIndex]));
        composeText.addTextChangedListener(new ComposeTextWatcher(this));
        composeText.requestFocus();

        applyThemeColors();

        smileyButton.setVisibility(View.GONE);
        smileyButton.setOnClickListener(this);
        colorPadButton.setOnClickListener(this);
        fontFamilyText.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    /**
     * When flag is true, the dialog is built and shown unless one is already showing. When false, any dialog
     * is dismissed and dropped.
     */
    final void showAlert(boolean flag, String message) {

        if (flag) {

            if (alertDialog != null && alertDialog.isShowing()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(), ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            // The message is parsed as HTML, so any markup in it is rendered.
            builder.setMessage(Html.fromHtml(message));
            builder.setPositiveButton(LanguageManager.getLocalized("D27", "OK"), (dialog, which) -> dialog.dismiss());
            alertDialog = builder.create();

            Window window = alertDialog.getWindow();
            ThemeManager.getInstance().tintWindow(window);
            alertDialog.show();
        } else {

            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = null;
            }
        }
    }

    @Override
    public void onAttach(Context ctx) {

        setInstance(this);
        super.onAttach(ctx);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        MainActivity.getInstance().setActionBarVisible(false);
        MainActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        View layout = inflater.inflate(R.layout.mystatus_compose_fragment, container, false);

        // colorIndex advances once per view creation and wraps to 0 when it reaches colors.length
        // - 1. With 5 colors, the indexes run 1, 2, 3, 0.
        colorIndex++;

        if (MyStatusHelper.colors.length - 1 <= colorIndex) {
            colorIndex = 0;
        }

        sendColorIndex = colorIndex;

        bindViews(layout);

        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses any open alert when the screen pauses, so the alert does not outlive the
        // screen.
        showAlert(false, "");
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtils.log(TAG, "onResume");
    }

    public void applyStatusMessage(Object param) {

        // Only a HashMap parameter is read; anything else leaves initialMessage unchanged.
        if (param instanceof HashMap) {
            initialMessage = ((HashMap<String, String>) param).get("statusmsg");
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.mcfIvColorPad) {

                // Increments first, then wraps, by the same rule as in onCreateView.
                if (MyStatusHelper.colors.length - 1 <= ++colorIndex) {
                    colorIndex = 0;
                }

                rootLayout.setBackgroundColor(MyStatusHelper.colors[colorIndex]);
                sendColorIndex = colorIndex;

        } else if (id == R.id.mcfTvFontFamily) {

                // Fonts wrap the same way: with 3 font files, the index goes 0, 1, then back to 0.
                if (MyStatusHelper.fontFiles.length - 1 <= ++fontIndex) {
                    fontIndex = 0;
                }

                fontFamilyText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + MyStatusHelper.fontFiles[fontIndex]));
                composeText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + MyStatusHelper.fontFiles[fontIndex]));

                sendFontIndex = fontIndex;

        } else if (id == R.id.mcfIvSend) {

                String message = composeText.getText().toString();

                // An empty box does nothing and keeps the screen open.
                if (TextUtils.isEmpty(message)) {
                    return;
                }

                ChatHelper.MyStatusItem item = new ChatHelper.MyStatusItem(MocaSettings.MOCA_MYSTATUS_TYPE.Text);
                item.title = MyStatusHelper.buildStatusText(message, sendFontIndex, sendColorIndex);
                item.isMine = true;

                // The screen closes right after this call, whatever sendStatus returns.
                MyStatusHelper.sendStatus(true, item);
                MainActivity.getInstance().onBackPressed();
        }
    }
}
