/*
 * Lists call recordings from AppController, newest first, in a RecyclerView, with a message in
 * their place when there are none. Each row can open its recording URL in an embedded WebView that
 * replaces the list, delete it after confirmation through Moca, or open a popup menu offering the
 * same two actions. The fragment records itself in a static instance on attach so other code can
 * reach it and ask whether it should handle back. Downloads started in the WebView go to the
 * system DownloadManager. Full-screen video is shown by attaching the player view to the window's
 * decor view and restoring the window state afterwards.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecordingsFragment extends BaseFragment {
   /**
    * Set in onAttach; null until the first attach. getInstance and isBackHandled both read it.
    */
   private static RecordingsFragment instance = null;
   private WebView webView;
   private TextView noRecordingsText;
   private RecyclerView recordingsList;
   private PopupMenu moreMenu;
   /**
    * A single adapter instance is refilled by each loadRecordings call instead of being replaced.
    */
   private final RecordingsAdapter adapter = new RecordingsAdapter();
   /**
    * Kept so a second tap while the confirm dialog is showing does not open another one.
    */
   private AlertDialog deleteDialog = null;

   public RecordingsFragment() {
      this.contentType = ChatHelper.ScreenType.Recordings;
   }

   /**
    * Delays invalidateOptionsMenu by 500 ms on MainActivity's handler instead of calling it
    * immediately.
    */
   private void refreshOptionsMenuLater() {
      MainActivity.getInstance().handler.postDelayed(() -> MainActivity.getInstance().invalidateOptionsMenu(), 500);
   }

   private void dismissMoreMenu() {
      if (this.moreMenu != null) {
         this.moreMenu.dismiss();
      }

   }

   public static RecordingsFragment getInstance() {
      return instance;
   }

   /**
    * False when no instance has attached. Otherwise it follows whether that instance is currently
    * active.
    */
   public static boolean isBackHandled() {
      return instance != null ? instance.isCurrentlyActive() : false;
   }

   /**
    * Returns true for every item, marking the click as consumed even for ids that match neither
    * case.
    */
   private boolean onMoreMenuItemSelected(ChatHelper.RecordingInfo recordingInfo, MenuItem item) {
      switch (item.getItemId()) {
         case R.id.action_recording_delete:
            confirmDeleteRecording(recordingInfo);
            break;
         case R.id.action_recording_view:
            showRecordingUrl(recordingInfo.url);
      }

      return true;
   }

   /**
    * Swaps the list for the WebView; closeWebViewIfOpen reverses this swap.
    */
   private void showRecordingUrl(String url) {
      this.webView.loadUrl(url);
      this.webView.setVisibility(View.VISIBLE);
      this.recordingsList.setVisibility(View.GONE);
      this.refreshOptionsMenuLater();
   }

   private static void setInstance(RecordingsFragment fragment) {
      instance = fragment;
   }

   private void confirmDeleteRecording(ChatHelper.RecordingInfo recordingInfo) {
      // A new dialog is built only when there is none yet or the previous one is no longer
      // showing.
      if (this.deleteDialog == null || !this.deleteDialog.isShowing()) {
         AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
         LanguageManager.getLocalized("", "Are you sure want to delete recording?");
         builder.setTitle("Are you sure want to delete recording?");
         builder.setMessage(recordingInfo.tag);
         LanguageManager.getLocalized("", "Delete");
         builder.setPositiveButton("Delete", (dialog, which) -> {
            dialog.dismiss();
            // The delete request goes through Moca with the recording's id, call id and tag. Only
            // a status other than MOCA_STATUS_OK shows the failure toast.
            if (Moca.instance().updateRecording(recordingInfo.id, recordingInfo.callId, "recorddelete", recordingInfo.tag) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
               LanguageManager.getLocalized("W107", "Unable to process. Try again later");
               ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
            }

         });
         LanguageManager.getLocalized("V50", "Cancel");
         builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
         this.deleteDialog = builder.create();
         this.deleteDialog.setCancelable(true);
         this.deleteDialog.show();
      }
   }

   /**
    * Builds a new popup each time, anchored to the row's more button, and stores it so onPause can
    * dismiss it.
    */
   private void showMoreMenu(RecordingsAdapter.RecordingViewHolder holder, ChatHelper.RecordingInfo recordingInfo) {
      this.moreMenu = new PopupMenu(MainActivity.getInstance(), holder.moreButton);
      this.moreMenu.getMenuInflater().inflate(R.menu.recordings_more_menu, this.moreMenu.getMenu());
      this.moreMenu.setOnMenuItemClickListener(item -> this.onMoreMenuItemSelected(recordingInfo, item));
      this.moreMenu.show();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.recordings_fragment, container, false);
      this.recordingsList = view.findViewById(R.id.recordingsfRvRecordings);
      this.recordingsList.setLayoutManager(new LinearLayoutManager(MainActivity.getInstance(), RecyclerView.VERTICAL, false));
      RelativeLayout recordingsRoot = view.findViewById(R.id.recordingsfRlRoot);
      this.webView = view.findViewById(R.id.recordingsfWvWebview);
      this.noRecordingsText = view.findViewById(R.id.recordingsfTvNoRecordings);
      this.recordingsList.setBackgroundColor(MainActivity.getThemeColorAccent());
      recordingsRoot.setBackgroundColor(MainActivity.getThemeColorAccent());
      this.webView.setWebViewClient(new RecordingsFragment.RecordingWebClient());
      this.webView.setWebChromeClient(new RecordingsFragment.FullscreenChromeClient());
      WebSettings webSettings = this.webView.getSettings();
      webSettings.setJavaScriptEnabled(true);
      webSettings.setAllowFileAccess(true);
      webSettings.setAppCacheEnabled(true);
      // Each download request carries the WebView's cookies for that URL and the page's user
      // agent, so the file is fetched with the same session as the page. The file name is guessed
      // from the URL, the content disposition and the MIME type. The file is saved in the public
      // Downloads folder, and the notification stays after completion. If the download service is
      // unavailable, nothing is queued, but the toast still appears.
      this.webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
         DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
         request.setMimeType(mimeType);
         String cookies = CookieManager.getInstance().getCookie(url);
         request.addRequestHeader("cookie", cookies);
         request.addRequestHeader("User-Agent", userAgent);
         request.setDescription("Downloading File...");
         request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
         request.allowScanningByMediaScanner();
         request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
         request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
         DownloadManager dm = (DownloadManager)MainActivity.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
         if (dm != null) {
            dm.enqueue(request);
         }

         LanguageManager.getLocalized("", "Downloading...");
         ToastHelper.showToastWithDuration("Downloading...", -1);
      });
      // Runs last because it writes to the views bound above. The server's list follows.
      this.loadRecordings();
      Moca.instance().getRecordings();
      return view;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The refresh item asks Moca for the recordings again. Only a failed request gives feedback,
      // as a toast.
      if (item.getItemId() == R.id.action_schedule_meeting_refresh) {
         if (Moca.instance().getRecordings() != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            LanguageManager.getLocalized("W107", "Unable to process. Try again later");
            ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
         }

         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onPause() {
      this.dismissMoreMenu();
      super.onPause();
   }

   @Override
   public void onPrepareOptionsMenu(Menu menu) {
      // The refresh icon is tinted with the tab colour, and the item is then set hidden.
      Drawable refreshIcon = ImageUtils.getTintedDrawable(R.drawable.wb_refresh_black_24dp, -1, MainActivity.getTabColor(true));
      menu.findItem(R.id.action_schedule_meeting_refresh).setVisible(false).setIcon(refreshIcon);
   }

   @Override
   public void onStart() {
      super.onStart();
      MainActivity.getInstance().showTitle("Recordings", "");
   }

   /**
    * Acts only when the WebView is visible and holds a URL. It loads an empty URL, shows the list
    * again and returns true; otherwise it changes nothing and returns false.
    */
   public boolean closeWebViewIfOpen() {
      if (this.webView.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(this.webView.getUrl())) {
         this.webView.loadUrl("");
         this.recordingsList.setVisibility(View.VISIBLE);
         this.webView.setVisibility(View.GONE);
         MainActivity.getInstance().invalidateOptionsMenu();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sorts the list returned by AppController in place. A non-empty list fills and attaches the
    * adapter. An empty one shows the message and hides both the list and the WebView.
    */
   public void loadRecordings() {
      List<ChatHelper.RecordingInfo> recordings = AppController.getInstance().getRecordings();
      Collections.sort(recordings, new RecordingsFragment.RecordingDateComparator());
      if (recordings.size() > 0) {
         this.adapter.setRecordings(recordings);
         this.recordingsList.setAdapter(this.adapter);
         this.noRecordingsText.setVisibility(View.GONE);
         this.recordingsList.setVisibility(View.VISIBLE);
      } else {
         this.noRecordingsText.setVisibility(View.VISIBLE);
         this.webView.setVisibility(View.GONE);
         this.recordingsList.setVisibility(View.GONE);
      }

   }

   @Override
   public void onAttach(Context context) {
      setInstance(this);
      super.onAttach(context);
   }

   private static class RecordingDateComparator implements Comparator<ChatHelper.RecordingInfo> {
      private RecordingDateComparator() {
      }

      @Override
      public int compare(final ChatHelper.RecordingInfo left, final ChatHelper.RecordingInfo right) {
         // Arguments are swapped to sort newest first. For example, left 1000 and right 2000 give
         // a positive result, so the 2000 entry comes first.
         return Long.compare(right.startMillis, left.startMillis);
      }
   }

   private class RecordingsAdapter extends RecyclerView.Adapter<RecordingsFragment.RecordingsAdapter.RecordingViewHolder> {
      private final List<ChatHelper.RecordingInfo> recordings = new ArrayList<>();

      @Override
      public void onBindViewHolder(RecordingsFragment.RecordingsAdapter.RecordingViewHolder holder, int position) {
         ChatHelper.RecordingInfo recording = this.recordings.get(position);
         // Hides the divider on the last row only. For example, with three recordings, only
         // position 2 hides it.
         holder.verticalView.setVisibility(position == this.recordings.size() - 1 ? View.GONE : View.VISIBLE);
         holder.dateText.setText(recording.formattedDate);
         holder.fromText.setText(recording.from);
         holder.labelText.setText(recording.tag);
         holder.typeIcon.setImageResource(R.drawable.ic_recording_list_icon);
         // New listeners are made on each bind and capture this position and holder, so a click
         // reads the recording at the position it was bound with.
         holder.viewButton.setOnClickListener(new ItemClickListener(position, holder));
         holder.deleteButton.setOnClickListener(new ItemClickListener(position, holder));
         holder.moreButton.setOnClickListener(new ItemClickListener(position, holder));
      }

      @Override
      public RecordingsFragment.RecordingsAdapter.RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.recordings_list_item, parent, false);
         return new RecordingViewHolder(root);
      }

      /**
       * Clears, then copies the entries. For each one it writes formattedDate back into the shared
       * RecordingInfo, parsed from startTime with the pattern "yyyy-MM-dd HH:mm:ss".
       */
      void setRecordings(List<ChatHelper.RecordingInfo> recordings) {
         this.recordings.clear();

         for(int i = 0; i < recordings.size(); ++i) {
            ChatHelper.RecordingInfo info = recordings.get(i);
            info.formattedDate = AppUtils.formatDateTime(AppUtils.parseDate("yyyy-MM-dd HH:mm:ss", info.startTime));
            this.recordings.add(info);
         }

      }

      @Override
      public int getItemCount() {
         return this.recordings.size();
      }

      class RecordingViewHolder extends RecyclerView.ViewHolder {
         private final ImageView moreButton;
         private final ImageView typeIcon;
         private final ImageView deleteButton;
         private final TextView labelText;
         private final TextView fromText;
         private final TextView dateText;
         private final TextView viewButton;
         private final View verticalView;

         RecordingViewHolder(View itemView) {
            super(itemView);
            this.moreButton = itemView.findViewById(R.id.rliIvMore);
            this.typeIcon = itemView.findViewById(R.id.rliIvRecordingType);
            this.deleteButton = itemView.findViewById(R.id.rliIvDeleteRecording);
            this.labelText = itemView.findViewById(R.id.rliTvRecordingLabel);
            this.fromText = itemView.findViewById(R.id.rliTvRecordingFrom);
            this.dateText = itemView.findViewById(R.id.rliTvRecordingDate);
            this.viewButton = itemView.findViewById(R.id.rliTvViewRecord);
            // The view and delete buttons share the same rounded background colour and corner
            // value.
            int buttonColor = Color.parseColor("#FF00AEFF");
            this.viewButton.setBackground(ImageUtils.createRoundRectDrawable(buttonColor, 5));
            this.deleteButton.setBackground(ImageUtils.createRoundRectDrawable(buttonColor, 5));
            this.verticalView = itemView.findViewById(R.id.rliVerticalView);
         }
      }

      private class ItemClickListener implements View.OnClickListener {
         private final int position;
         private final RecordingsFragment.RecordingsAdapter.RecordingViewHolder holder;

         private ItemClickListener(int position, RecordingsFragment.RecordingsAdapter.RecordingViewHolder holder) {
            this.position = position;
            this.holder = holder;
         }

         @Override
         public void onClick(View v) {
            // Looks the recording up by the position captured at bind time, then dispatches on
            // which of the row's three controls was clicked.
            ChatHelper.RecordingInfo recording = RecordingsAdapter.this.recordings.get(this.position);
            switch (v.getId()) {
               case R.id.rliIvDeleteRecording:
                  RecordingsFragment.this.confirmDeleteRecording(recording);
                  break;
               case R.id.rliIvMore:
                  RecordingsFragment.this.showMoreMenu(this.holder, recording);
                  break;
               case R.id.rliTvViewRecord:
                  RecordingsFragment.this.showRecordingUrl(recording.url);
            }

         }
      }
   }

   /**
    * Both overrides only defer to WebViewClient. Having a client set keeps navigations inside this
    * WebView.
    */
   private static class RecordingWebClient extends WebViewClient {
      private RecordingWebClient() {
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         super.onPageFinished(view, url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
         super.onPageStarted(view, url, favicon);
      }
   }

   /**
    * On show, the client saves the window's UI visibility flags and requested orientation, then
    * lays the player view over the whole decor view in immersive full screen. On hide, it removes
    * that view and restores both saved values.
    */
   private class FullscreenChromeClient extends WebChromeClient {
      private View customView;
      private CustomViewCallback customViewCallback;
      private int originalOrientation;
      private int originalUiVisibility;

      private FullscreenChromeClient() {
      }

      @Override
      public Bitmap getDefaultVideoPoster() {
         // Returns null while no custom view is shown; otherwise it returns a bitmap decoded from
         // a fixed resource id.
         return customView == null ? null : BitmapFactory.decodeResource(RecordingsFragment.this.getActivity().getResources(), 2130837573);
      }

      @Override
      public void onHideCustomView() {
         FrameLayout decor = (FrameLayout)RecordingsFragment.this.getActivity().getWindow().getDecorView();
         decor.removeView(this.customView);
         this.customView = null;
         RecordingsFragment.this.getActivity().getWindow().getDecorView().setSystemUiVisibility(this.originalUiVisibility);
         RecordingsFragment.this.getActivity().setRequestedOrientation(this.originalOrientation);
         // The callback is told only after the window state is restored, and is then cleared for
         // the next show.
         this.customViewCallback.onCustomViewHidden();
         this.customViewCallback = null;
      }

      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
         // If a custom view is already showing, a show request closes it instead of replacing it.
         if (this.customView != null) {
            this.onHideCustomView();
         } else {
            this.customView = view;
            this.originalUiVisibility = RecordingsFragment.this.getActivity().getWindow().getDecorView().getSystemUiVisibility();
            this.originalOrientation = RecordingsFragment.this.getActivity().getRequestedOrientation();
            this.customViewCallback = callback;
            ((FrameLayout)RecordingsFragment.this.getActivity().getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            RecordingsFragment.this.getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
         }
      }
   }
}
