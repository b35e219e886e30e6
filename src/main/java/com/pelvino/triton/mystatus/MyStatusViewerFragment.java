/*
 * Shows who reached one of the user's own status posts. readArguments stores the status id and
 * owner username, and onCreateView binds the list. Each onResume looks the post up through
 * MyStatusHelper and flattens its viewer, reaction and reply maps into sections, each a header
 * followed by its entries. It then hands that list to a StatusViewerAdapter that is created once
 * per fragment.
 */
package com.pelvino.triton.mystatus;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelvino.triton.BaseFragment;
import com.pelvino.triton.CallHelper;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.LanguageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class MyStatusViewerFragment extends BaseFragment {
	private ListView listView;
	private StatusViewerAdapter adapter;

	private String statusId;
	private String username;

	/**
	 * Rebuilt from scratch by each loadViewers call; header rows and person rows share this one
	 * list, in display order.
	 */
	private List<ChatHelper.MediaInfo> viewerItems = new ArrayList<>();

	public MyStatusViewerFragment() {
		super();
		contentType = ChatHelper.ScreenType.MyStatusViewer;
	}

	/**
	 * The list stays empty when username has no reply chain or statusId is not in it; reactions
	 * and replies are read only when the viewer map is non-null.
	 */
	private void loadViewers() {
		viewerItems.clear();
		ChatHelper.ReplyChain replyChain = MyStatusHelper.findGroup(username);
		if (replyChain == null) return;

		ChatHelper.MyStatusItem item = replyChain.findItem(statusId);
		if (item != null && item.getViewers() != null) {
			addSection("Viewed By ", item.getViewers().values());
			addSection("Liked By ", item.getReactions().values());
			addSection("Disliked By ", item.getReplies().values());
		}
	}

	private static void touchFragment(MyStatusViewerFragment fragment) {
	}

	/**
	 * A header row is marked by a non-empty caption holding the section title and a timestamp of
	 * -1; its name falls back to the raw username when CallHelper returns no display name.
	 */
	private ChatHelper.MediaInfo createHeaderEntry(String title) {
		ChatHelper.MediaInfo mediaInfo = new ChatHelper.MediaInfo(username);
		String displayname = CallHelper.getDisplayName(username);
		mediaInfo.name = TextUtils.isEmpty(displayname)?username: displayname;
		mediaInfo.timestamp = -1;
		mediaInfo.caption = title;
		return mediaInfo;
	}

	/**
	 * An empty collection adds nothing, not even a header. With three viewers the header caption
	 * becomes "Viewed By 3", followed by the three entries copied out of the map and sorted with
	 * MyStatusHelper.sortByTimestamp.
	 */
	private void addSection(String title, Collection<ChatHelper.MediaInfo> data ) {
		if (data.size() == 0) return;
		viewerItems.add(createHeaderEntry(title + data.size()));
		List<ChatHelper.MediaInfo> datalist = new ArrayList<>(data);

		MyStatusHelper.sortByTimestamp(datalist);
		viewerItems.addAll(datalist);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mystatus_viewer_fragment,
				container, false);

		LinearLayout rootContainer = (LinearLayout) v.findViewById(R.id.mvfLlRoot);
		// listView is assigned only here, so onResume depends on onCreateView having run first.
		listView = (ListView)v.findViewById(R.id.mvfLvViewer);

		MainActivity activity = MainActivity.getInstance();
		activity.showTitle(LanguageManager.getLocalized("", "My Status"), null);

		rootContainer.setBackgroundColor(MainActivity.getThemeColorAccent());
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume picks up changes made while the fragment was hidden; the
		// adapter is built on the first resume only and refilled after that.
		loadViewers();
		if (adapter == null) {
			adapter = new StatusViewerAdapter(getContext());
			listView.setAdapter(adapter);
		}
		adapter.updateItems(viewerItems);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Must run before the fragment resumes, because loadViewers reads statusId and username; an
	 * argument that is not a HashMap leaves both unchanged.
	 */
	public void readArguments(Object args) {
		if (args instanceof HashMap) {
			HashMap hm = (HashMap) args;
			statusId = (String) hm.get("statusId");
			username = (String) hm.get("username");
		}

	}

	@Override
	public void onAttach(Context context) {
		touchFragment(MyStatusViewerFragment.this);
		super.onAttach(context);
	}
}
