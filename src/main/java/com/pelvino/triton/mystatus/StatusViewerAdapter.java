/*
 * Turns the fragment's flat list of entries into rows. An entry with a caption is drawn as a
 * section title, and any other entry as a person row with a profile image. updateItems copies the
 * data and, in the same pass, prepares one ImageLoader request per position, so getView pairs
 * items and viewItems by index. Each row's child views are found once and cached in a ViewHolder
 * tag.
 */
package com.pelvino.triton.mystatus;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.AppController;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class StatusViewerAdapter extends BaseAdapter {
	private List<ChatHelper.MediaInfo> items = new ArrayList<>();
	/**
	 * Parallel to items: entry i here is the image request for items.get(i), and updateItems
	 * refills both lists together.
	 */
	private List<ImageLoader.ImageRequest> viewItems = new ArrayList<>();

	private Context context;
	/**
	 * Icon edge size in pixels, read once from the dimension resource and reused for each image
	 * request.
	 */
	private float iconSize;

	public StatusViewerAdapter(Context context) {
		this.context = context;
		iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
	}

	public void updateItems(List<ChatHelper.MediaInfo> data) {
		items.clear();
		viewItems.clear();
		items.addAll(data);

		//obtain thread references to load existing user profile photos
		for (int i=0; i <items.size(); i++) {
			// Each entry's path is looked up as a contact. When none is found, the request keeps
			// only its key, index and the profile_icon placeholder, with no size, picture source
			// or initials.
			ChatHelper.Contact thread = AppController.getInstance().findContact(items.get(i).path);

			// The request key is the path with "_" appended, e.g. path "alice" gives key "alice_".
			ImageLoader.ImageRequest media = new ImageLoader.ImageRequest(
					items.get(i).path +"_",
					i,
					R.drawable.profile_icon);

			if (thread != null) {
				media.setSizeFloat(iconSize, iconSize);
				media.setSource(thread.picturePath, null);
				media.setCaption(ChatHelper.initials(thread.displayName));
			}

			viewItems.add(media);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Positions double as ids, so an id changes whenever updateItems reorders the list.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Fixed styling is applied only when a row is first inflated: colours, clip-to-outline,
		// and the hidden count and forward views. Recycled rows keep it and are only rebound
		// below.
		if (convertView == null){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.mystatus_viewer_list_item, parent, false);

			holder = new ViewHolder();

			holder.container = (RelativeLayout) convertView.findViewById(R.id.mvliRlViewContainer);
			holder.viewerCountContainer = (LinearLayout) convertView.findViewById(R.id.mvliLlViewerCountContainer);

			holder.statusImage = (ImageView) convertView.findViewById(R.id.mvliIvStatusImage);
			holder.statusText = (TextView) convertView.findViewById(R.id.mvliTvStatusText);

			holder.nameText = (TextView) convertView.findViewById(R.id.mvliTvName);
			holder.dateText = (TextView) convertView.findViewById(R.id.mvliTvDate);
			holder.forwardImage = (ImageView) convertView.findViewById(R.id.mvliIvForward);
			holder.viewTitleText = (TextView) convertView.findViewById(R.id.mvliTvViewTitle);

			holder.statusImage.setClipToOutline(true);
			holder.statusText.setClipToOutline(true);

			holder.nameText.setVisibility(View.VISIBLE);

			holder.nameText.setTextColor(MainActivity.getDisplayNameColor());
			holder.dateText.setTextColor(MainActivity.getLastMsgTextColor());

			holder.container.setBackgroundColor(MainActivity.getThemeColorAccent());
			holder.viewerCountContainer.setVisibility(View.GONE);
			holder.forwardImage.setVisibility(View.GONE);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		ChatHelper.MediaInfo myStatusInfo = items.get(position);

		// An empty caption shows the image container and hides the title; a non-empty caption does
		// the reverse. Both branches set both visibilities, because a recycled view may last have
		// held the other kind of row.
		if (TextUtils.isEmpty(myStatusInfo.caption)) {
			holder.viewTitleText.setVisibility(View.GONE);
			holder.container.setVisibility(View.VISIBLE);
			MainActivity.helper.display(holder.statusImage, holder.statusText, viewItems.get(position));
		} else {
			holder.container.setVisibility(View.GONE);
			holder.viewTitleText.setVisibility(View.VISIBLE);

			holder.viewTitleText.setText(myStatusInfo.caption);
		}

		// Name and date are set on every row, header or not.
		holder.nameText.setText(myStatusInfo.name);
		holder.dateText.setText(myStatusInfo.dateText);

		return convertView;
	}

	private static class ViewHolder {
		private RelativeLayout container;
		private LinearLayout viewerCountContainer;

		private ImageView statusImage;
		private TextView statusText;

		private TextView viewTitleText;
		private TextView nameText;
		private TextView dateText;
		private ImageView forwardImage;
	}
}
