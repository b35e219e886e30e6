/*
 * Keeps every known status in memory, as one ReplyChain per owner's mobile number holding that
 * owner's status items. Statuses from the server and statuses sent from this device are merged
 * into these chains, and removed items take their media files with them. After each change,
 * whichever status screen is open is refreshed. The class also starts the camera, gallery and
 * video recorder that supply new statuses, and it encodes and renders text statuses as a tagged
 * string holding a base64 message, a font index and a colour index. It shows the delete and mute
 * dialogs, pausing and resuming the open status player through the registered callback; all of
 * this state lives in static fields.
 */
package com.pelvino.triton.mystatus;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.pelvino.triton.AppController;
import com.pelvino.triton.CallHelper;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.GifImageView;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.LinkUtils;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.triton.video.VideoRecorderDialog;
import com.pelvino.tritonsdk.MOCA_MYSTATUS_INFO;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

/**
 * Has only static members, so every screen that calls in shares one set of chains, one dialog and
 * one attach menu.
 */
public class MyStatusHelper {
    /**
     * Receives "CDT Pause" when a menu dialog opens over the active player for that chain, and
     * "CDT Resume" when closeDialog is given the chain.
     */
    private static StatusCallback statusCallback;
    /**
     * Held so clearPending can dismiss the recorder if it is still showing.
     */
    private static VideoRecorderDialog recordDialog;
    /**
     * Buffer drained by delayedSync, which merges its entries as a login list and then empties it.
     */
    private static final List<MOCA_MYSTATUS_INFO> myStatuses = new ArrayList<>();
    /**
     * Chains are found by a linear scan on mobileNo; findGroup and removeStatusGroup act on the
     * first match only, so one chain per owner is expected.
     */
    private static final List<ChatHelper.ReplyChain> statusGroups = new ArrayList<>();

    /**
     * The menu dialog now on screen; closeDialog dismisses it and sets it back to null, and the
     * cancel listener uses that null check.
     */
    private static AlertDialog dialog;

    /**
     * Rebuilt on every setActive(true) call and dismissed on every call.
     */
    private static PopupMenu2 attachMenu = null;
    private static final List<PopupMenu2.MenuItem2> attachItems = new ArrayList<>();

    // Text statuses carry indexes into these two lists (buildStatusText).
    public static int[] colors = {0xFF3F51B5, 0xFF009688, 0xFFE91E63, 0xFFFF9800, 0xFF795548, 0xFF607D8B, 0xFF8BC34A, 0xFF212121};
    /**
     * A stored font or colour index outside its array falls back to the array's last entry in
     * bindStatusText.
     */
    public static String[] fontFiles = {"DejaVuSansMono-Oblique.ttf", "DejaVuSerifCondensed.ttf", "DejaVuSans-ExtraLight.ttf"};

    public static int pendingRequest;
    public static int pendingCount;
    public static int failedCount;
    /**
     * Maps an owner to the ids of statuses whose removal was postponed because that owner's
     * statuses were open in the player; storeDeferredStatus fills it.
     */
    public static HashMap<String, List<String>> deferredStatuses = new HashMap<>();

    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that first
     * initialises this class.
     */
    private static final Handler handler = new Handler();
    /**
     * Passes onLogin = true, so addStatus gets updateUI = false and the buffered items are merged
     * without the isEnabled check; the buffer is cleared only after every item has been merged.
     */
    private static final Runnable delayedSync = () -> {
        processStatuses(true, myStatuses);
        myStatuses.clear();
    };


    /**
     * Without camera permission it only requests it, with request code 2025, and returns, so the
     * caller has to invoke it again once the permission is granted.
     */
    public static void openCamera(){
        if (!PermissionHelper.checkPermission(Permission.CAMERA, false)) {
            PermissionHelper.requestPermissions(2025, Permission.CAMERA);
            return;
        }

        try {
            // The name is made unique by the current time, for example "ppimg" followed by the
            // millisecond count and ".jpg".
            String imgName = "ppimg" + System.currentTimeMillis() + ".jpg";

            String filename = FileUtils2.getImagesDir() + imgName;

            Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera app writes into this file through a content URI; the authority string has
            // to match the FileProvider declared for the app.
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                    MainActivity.getActiveActivity(), "com.pelvino.triton.provider", new File(filename)));
            // The target path is stored before the activity starts, so the result for request 1109
            // can find the captured file.
            PermissionHelper.pendingTarget = filename;
            MainActivity.getActiveActivity().startActivityForResult(imageCaptureIntent, 1109);
        } catch (Exception e) {
            // Catches every failure here, such as no app that handles the capture intent or a path
            // the provider does not cover, and shows a toast instead.
            ToastHelper.showToastWithDuration("Unable to open camera", -1);
        }
    }


    /**
     * Without storage permission it requests read and write access (request code 2026) and
     * returns; otherwise it opens the system picker, and the picked files come back under request
     * code 1105.
     */
    public static void openGallery(Activity activity) {
        if (!PermissionHelper.checkPermission(Permission.READ_EXTERNAL_STORAGE, false)) {
            PermissionHelper.requestPermissions(2026, Permission.READ_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE);
            return;
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("image/*, video/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // This array lists both MIME types for the picker, and multiple selection is allowed
            // through EXTRA_ALLOW_MULTIPLE.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});

            activity.startActivityForResult(intent, 1105);
        } catch (Exception e) {
            ToastHelper.showToastWithDuration("Unable to open the gallery", -1);
        }
    }


    /**
     * Stops after the first chain whose mobileNo matches, so at most one chain is removed.
     */
    private static void removeStatusGroup(String owner) {
        for (int i = 0; i < statusGroups.size(); i++) {
            ChatHelper.ReplyChain chain = statusGroups.get(i);
            if (chain.mobileNo.equals(owner)) {
                statusGroups.remove(i);
                return;
            }
        }
    }


    /**
     * Returns -1 when the owner has no chain, -2 when no id matched, and otherwise the number of
     * items left, where 0 means the chain was also dropped. Matched ids are taken out of the
     * caller's list, so afterwards that list holds only the ids that were not found.
     */
    public static int removeItemsFrom(String owner, List<String> ids) {
        int result = -2;
        ChatHelper.ReplyChain chain = findGroup(owner);
        if (chain == null) {
            return -1;
        }
        boolean removed = false;

        for (int i = 0; i < chain.items.size(); i++) {
            ChatHelper.MyStatusItem item = chain.items.get(i);
            for (int j = 0; j < ids.size(); j++) {
                if (item.id.equals(ids.get(j))) {
                    // Media items lose both their full file and their thumbnail on disk before
                    // they leave the chain.
                    if(item.isMedia()) {
                        FileUtils2.deleteFile(item.fullPath);
                        FileUtils2.deleteFile(item.thumbPath);
                    }
                    chain.items.remove(i);
                    // Stepping back keeps the scan on the item that slid into slot i. For example,
                    // with items [a,b,c] and ids [b], b is removed at i = 1, i returns to 0, and
                    // the next pass checks c at index 1; the result is 2.
                    i--;
                    ids.remove(ids.get(j));
                    removed = true;
                    break;
                }
            }
        }
        if(removed) {
            // The chain is dropped from statusGroups once empty, but the local reference still
            // gives a result of 0.
            if (chain.items.size() == 0) {
                removeStatusGroup(owner);
            }
            result = chain.items.size();
        }
        return result;
    }


    /**
     * Own statuses are removed at once. For another owner whose statuses are open in the player,
     * the id is only deferred, so playback is not disturbed. An empty id or an unknown owner does
     * nothing.
     */
    public static void removeStatus(String owner, String statusId) {
        if(TextUtils.isEmpty(statusId)) {
            return;
        }

        ChatHelper.ReplyChain chain = findGroup(owner);
        if (chain == null) {
            return;
        }

        if(!MainActivity.isOwnUser(owner)) {
            if(MyStatusPlayer.isActiveChat(owner)) {
                storeDeferredStatus(owner, statusId);
                return;
            }
        }

        List<String> ids = new ArrayList<>();
        ids.add(statusId);

        int result = removeItemsFrom(owner, ids);

        // Items remain, so the open screen reloads; if neither list screen is open, the player
        // only marks the id as read.
        if(result > 0) {
            if (MyStatusUpdateListFragment.isActive()) {
                MyStatusUpdateListFragment.getInstance().loadStatuses(chain);
            } else if (MyStatusListFragment.isActive()) {
                MyStatusListFragment.getInstance().refreshList(true);
            }
            else if(MyStatusPlayer.isActiveChat(owner)) {
                MyStatusPlayer.getActiveChat().markRead(statusId);
            }

        }
        else {
            // Here the result is 0 (the chain emptied) or -2 (the id was not found); -1 cannot
            // occur, because the chain was checked above.
            if (result == 0 && MyStatusListFragment.isActive()) {
                MyStatusListFragment.getInstance().refreshList(true);
            }
            else if ((MyStatusUpdateListFragment.isActive() || (MyStatusPlayer.isActiveChat(owner) && MainActivity.isOwnUser(owner)))){
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.MyStatusList);
            }
            else {
                // Otherwise the main activity gets the chain, which may already be removed from
                // statusGroups.
                MainActivity.getInstance().updateMyStatus(chain);
            }
        }
    }


    /**
     * Measures every row at its natural height, adds the dividers between rows and fixes the list
     * at that height. For example, three 48px rows with 2px dividers give 144 + 2 × 2 = 148. Any
     * exception is swallowed, and the height is left as it was.
     */
    public static void fixListHeight(ListView listView) {
        try {
            ListAdapter adapter = listView.getAdapter();

            if (adapter == null) {
                return;
            }

            // Only the height matters, so the width is passed as UNSPECIFIED, with the list's
            // current width as a hint.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;

            View view = null;
            for (int i = 0; i < adapter.getCount(); i++) {
                view = adapter.getView(i, null, listView);

                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));

            listView.setLayoutParams(params);
            listView.requestLayout();
        } catch (Exception ignored) {
        }
    }


    /**
     * Returns silently when the path is empty or the file does not exist. GIFs play in the GIF
     * view with the still image hidden; everything else goes through ImageLoader with the profile
     * icon as the default drawable.
     */
    public static void loadMedia(String owner, String path, ImageView imagePreview, GifImageView gifImage) {
        if(TextUtils.isEmpty(path)) {
            return;
        }

        File file = new File(path);
        if(!file.exists()) {
            return;
        }

        // The extension test is case-sensitive, so a path ending in ".GIF" takes the ImageLoader
        // branch.
        if(path.endsWith(".gif")) {
            try {
                gifImage.setGifImageAssets(new FileInputStream(file));
                gifImage.setFocusable(false);
                gifImage.setFocusableInTouchMode(false);

                imagePreview.setVisibility(View.GONE);
                gifImage.setVisibility(View.VISIBLE);
            }
            catch (Exception e) {
            }
        }
        else {
            // Only this branch checks gifImage for null; the GIF branch uses it directly, and any
            // exception there is swallowed.
            if(gifImage != null){
                gifImage.setVisibility(View.GONE);
            }
            imagePreview.setVisibility(View.VISIBLE);

            ImageLoader.ImageRequest request = new ImageLoader.ImageRequest(owner, -1, R.drawable.profile_icon);
            request.setSource(path, null);
            // Asks for the full image rather than a thumbnail, since this is the main preview.
            request.setPreferThumbnail(false);

            MainActivity.helper.display(imagePreview, null, request);
        }
    }


    /** Statuses from the server (a contact's new ones, or the list at login) join their owners' chains. */
    public static void processStatuses(boolean onLogin, List<MOCA_MYSTATUS_INFO> statuses) {
        for (MOCA_MYSTATUS_INFO info : statuses) {
            ChatHelper.MyStatusItem item = new ChatHelper.MyStatusItem(info.type);
            item.id = info.id;
            item.mobileNo = info.mobile;
            item.isMine = MainActivity.isOwnUser(info.mobile);
            // File-transfer statuses use their caption as the title; others use the raw payload,
            // which for text statuses is the tagged string that bindStatusText parses.
            item.title = info.isFt() ? info.caption : info.payload;
            // Statuses without file info get an empty path, which loadMedia then skips.
            item.fullPath = info.fileInfo != null ? info.fileInfo.path : "";
            item.time = info.time;
            item.isViewed = info.isViewed;
            // Login lists are merged without updating the UI, and notify is false, so failed items
            // are never queued for resend from here.
            addStatus(!onLogin, item, false);
        }
    }


    public static void setStatusCallback(StatusCallback callback) {
        statusCallback = callback;
    }


    /**
     * Shows the user's own avatar under the "mystatus" key. A picture path that fails
     * ImageUtils.isValidImage is cleared, so the loader gets only the initials caption and the
     * default drawable.
     */
    public static void setPlaceholder(ImageView myAvatar, TextView initials) {
        ImageLoader.ImageRequest request = new ImageLoader.ImageRequest("mystatus", 0, R.drawable.profile_icon);
        String path = MainActivity.accountInfo.picturePath;

        if(!ImageUtils.isValidImage(path)) {
            path = null;
        }

        request.setSource(path, null);
        request.setCaption(ChatHelper.initials(MainActivity.accountInfo.displayName));
        initials.setTextSize(20);

        MainActivity.helper.display(myAvatar, initials, request);
    }


    /**
     * Same rendering as bindStatusText, with no touch listener for text that has no links.
     */
    public static void setStatusText(String rawText, View statusBorder, TextView statusText, boolean autosize) {
        bindStatusText(rawText, statusBorder, statusText, autosize, null);
    }


    /**
     * Does nothing unless rawText contains the text-status tag. It decodes the message, paints the
     * background from the colour index, sizes the text, wires up link handling and sets the font.
     */
    public static void bindStatusText(String rawText, View textBackground, TextView textView, boolean autosize, View.OnTouchListener linkListener) {
        if (rawText.contains("<text_status>")) {
            int color = Integer.parseInt(extractTag(rawText, "color"));
            int font = Integer.parseInt(extractTag(rawText, "typeface"));
            String textstatus = AppUtils.decodeBase64(extractTag(rawText, "msg"));

            if(!TextUtils.isEmpty(color + "") && !TextUtils.isEmpty(textstatus) && !TextUtils.isEmpty(font + "")) {
                textView.setVisibility(View.VISIBLE);

                // Stays at 8 when autosize is true, because only the non-autosize path picks a
                // size.
                int size = 8;

                if(color < 0 || colors.length <= color) {
                    color = colors.length - 1;
                }

                // When no separate background view is given, the TextView's own background has to
                // be a GradientDrawable, which gets the colour.
                if (textBackground == null) {
                    GradientDrawable grad = (GradientDrawable) textView.getBackground();
                    grad.setColor(colors[color]);
                } else {
                    textBackground.setBackgroundColor(colors[color]);
                }

                textView.setText(textstatus);

                if (!autosize) {
                    // First guess by character count. For example, a 120-character message falls
                    // in the 51 to 150 band and starts at 32.
                    int limit = textstatus.length();

                    if (limit > 0 && limit <= 50) {
                        size = 35;
                    }
                    if (limit > 50 && limit <= 150) {
                        size = 32;
                    }
                    if (limit > 150 && limit <= 200) {
                        size = 29;
                    }
                    if (limit > 200 && limit <= 400) {
                        size = 26;
                    }
                    if (limit > 400 && limit <= 600) {
                        size = 23;
                    }
                    if (limit > 600 && limit <= 700) {
                        size = 20;
                    }
                    if (limit > 700) {
                        size = 17;
                    }

                    // The 20 ms delay lets layout happen first, so getLineCount reflects real
                    // wrapping. If the 120-character text wraps to 5 lines, it is resized to 29. A
                    // count of 0 (not yet laid out) keeps 17.
                    MainActivity.getInstance().handler.postDelayed(() -> {
                        int lines = textView.getLineCount();
                        int textSize = 17;

                        if (lines > 0 && lines <= 3) {
                            textSize = 32;
                        }
                        if (lines > 3 && lines <= 6) {
                            textSize = 29;
                        }
                        if (lines > 6 && lines <= 9) {
                            textSize = 26;
                        }
                        if (lines > 9 && lines <= 12) {
                            textSize = 23;
                        }
                        if (lines > 12 && lines <= 14) {
                            textSize = 20;
                        }
                        if (lines > 14) {
                            textSize = 17;
                        }

                        textView.setTextSize(textSize);
                        textView.setVisibility(View.VISIBLE);
                    }, 20);
                }
                // Runs before the delayed task, so the first layout uses the length-based size,
                // and that layout's line count drives the final size.
                textView.setTextSize(size);

                if (!autosize) {
                    // Hidden until the delayed task sets the line-based size and shows the view
                    // again.
                    textView.setVisibility(View.INVISIBLE);
                }

                Matcher webUrlMatcher = Patterns.WEB_URL.matcher(textstatus);
                if (webUrlMatcher.find()) {
                    LinkUtils.setLinkedText(textView, textstatus, -1);
                    textView.setOnTouchListener(null);

                    textView.setOnClickListener(v -> {
                        List<ChatHelper.TextHolder> links = LinkUtils.findLinks(textstatus);

                        if(links.size() == 1) {
                            String link = links.get(0).text;

                            Intent webIntent = new Intent();
                            Matcher matcher = Patterns.WEB_URL.matcher(link);
                            if(matcher.find()) {
                                if (!link.startsWith("https://") && !link.startsWith("http://")) {
                                    link = "http://" + link;
                                }

                                webIntent.setAction(Intent.ACTION_VIEW);
                                webIntent.setData(Uri.parse(link));

                                MainActivity.getInstance().startActivity(webIntent);
                            }
                        }
                        else {
                            LinkUtils.showLinks(textstatus);
                        }

                    });
                }
                else {
                    // With no link and no listener given, the click and touch listeners already
                    // set on the view are left in place.
                    if(linkListener != null) {
                        textView.setOnClickListener(null);
                        textView.setOnTouchListener(linkListener);
                    }
                }

                // The typeface is loaded from the assets "fonts/" folder on every bind.
                if(font < 0 || fontFiles.length <= font) {
                    font = fontFiles.length - 1;
                }
                textView.setTypeface(Typeface.createFromAsset(MainActivity.getInstance().getAssets(), "fonts/" + fontFiles[font]));
            }
        }
    }


    /**
     * The label picks the dialog: "Delete", "Mute" or "Unmute"; any other label shows a dialog
     * with only Cancel. The player for the chain's owner is paused first, and Cancel or dismissal
     * resumes it through closeDialog(chain).
     */
    public static void showStatusMenu(ArrayList<String> ids, ChatHelper.ReplyChain chain, String label) {
        if(chain != null) {
            if (MyStatusPlayer.isActiveChat(chain.mobileNo)) {
                if (statusCallback != null) {
                    statusCallback.onCommand("CDT Pause");
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(), ThemeManager.isDark()? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setNegativeButton(LanguageManager.getLocalized("V50", "Cancel"), (di, which) -> closeDialog(chain));
        builder.setOnCancelListener(di -> {
            if (dialog != null) {
                closeDialog(chain);
            }
        });

        switch (label) {
            case "Delete":
                String msg = "";

                builder.setTitle("");
                msg = LanguageManager.getLocalized("", "Delete this status update? It will also be deleted for everyone who received it.");
                builder.setMessage(ids.size() > 1? LanguageManager.formatString("", "Delete %s status update? They will also be deleted for everyone who received it.", ids.size() + "") : msg);

                builder.setPositiveButton(LanguageManager.getLocalized("", "DELETE"), (dialog, which) -> {
                    // Online, each id is deleted through the SDK and non-OK results are counted.
                    // Offline, only own items that never reached the server (Failed or
                    // CouldNotSend) can be removed, locally and from the pending queue; other
                    // offline items count as failures, and ids not found are skipped without
                    // counting.
                    boolean isOffline = !MainActivity.connected;
                    int numfail = 0;

                    for (String id : ids) {
                        if(isOffline) {
                            ChatHelper.MyStatusItem status_item = findItem(MainActivity.accountInfo.mobileNo, id);
                            if(status_item == null) {
                                continue;
                            }

                            if(!status_item.isViewed) {
                                status_item.isViewed = true;
                            }

                            boolean notSent = (status_item.status == ChatHelper.MessageStatus.CouldNotSend || status_item.status == ChatHelper.MessageStatus.Failed);

                            if(notSent) {
                                AppController.getInstance().removePendingStatus(id);
                                removeStatus(MainActivity.accountInfo.mobileNo, id);
                            }
                            else {
                                numfail++;
                            }
                        }
                        else if (Moca.instance().deleteMyStatus(id) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            numfail++;
                        }
                    }

                    // A single toast covers any number of failures; the update list reloads only
                    // when every id succeeded.
                    if(numfail != 0) {
                        ToastHelper.showToastWithDuration(LanguageManager.getLocalized("W107", "Unable to process. Try again later"), -1);
                    }
                    else {
                        if (MyStatusUpdateListFragment.isActive()) {
                            MyStatusUpdateListFragment.getInstance().loadStatuses(null);
                        }
                    }
                    // reload the open chat with my own statuses
                    if(MyStatusPlayer.isActiveChat(MainActivity.accountInfo.getAccountKey())) {
                        MyStatusPlayer.getActiveChat().pendingRefresh = true;
                        MyStatusPlayer.getActiveChat().reloadMessages();
                    }

                    // Called with null, so the dialog closes without a "CDT Resume" command.
                    closeDialog(null);
                });
                break;

            case "Mute":
                // A null chain returns before the dialog is built; the player was not paused in
                // that case either.
                if(chain == null) {
                    return;
                }

                String user = CallHelper.getDisplayName(chain.mobileNo);
                builder.setTitle(LanguageManager.formatString("", "Mute %s's status update?", user));
                builder.setMessage(LanguageManager.formatString("", "New status updates from %s won't appear at the top of the status list", user));
                builder.setPositiveButton(LanguageManager.getLocalized("", "MUTE"), (dialog, which) -> {
                    // The local muted flag changes only when the SDK returns OK, but the list
                    // refreshes either way.
                    if(Moca.instance().setMyStatusMute(chain.mobileNo, true) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        chain.muted = true;
                    }

                    if (MyStatusListFragment.isActive()) {
                        MyStatusListFragment.getInstance().refreshList(false);
                    }
                    closeDialog(chain);
                });
                break;

            case "Unmute":
                if(chain == null) {
                    return;
                }

                user = CallHelper.getDisplayName(chain.mobileNo);
                builder.setTitle(LanguageManager.formatString("", "Unmute %s's status update?", user));
                builder.setMessage(LanguageManager.formatString("", "New status updates from %s will appear at the top of the status list", user));
                builder.setPositiveButton(LanguageManager.getLocalized("", "UNMUTE"), (dialog, which) -> {
                    if(Moca.instance().setMyStatusMute(chain.mobileNo, false) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        chain.muted = false;
                    }

                    if (MyStatusListFragment.isActive()) {
                        MyStatusListFragment.getInstance().refreshList(false);
                    }
                    closeDialog(chain);
                });
                break;
        }
        // Stored in the static field so closeDialog and the cancel listener can reach it. The
        // window feature is requested before show, because Android rejects window features once
        // the content is set.
        dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.show();
        ThemeManager.getInstance().tintWindow(dialog.getWindow());
    }


    /**
     * Every call first dismisses any open attach menu. Only with visible = true are the three
     * items rebuilt and the menu shown.
     */
    public static void setActive(boolean visible){
        if (attachMenu != null) {
            attachMenu.dismiss();
            attachMenu = null;
        }

        if (!visible) {
            return;
        }
        attachItems.clear();

        attachItems.add(new PopupMenu2.MenuItem2("gallery", R.drawable.attach_gallery_icon, LanguageManager.getLocalized("V28", "Gallery")));
        attachItems.add(new PopupMenu2.MenuItem2("camera", R.drawable.attach_camera_icon, LanguageManager.getLocalized("D16", "Camera")));
        attachItems.add(new PopupMenu2.MenuItem2("recorder", R.drawable.attach_video_icon, LanguageManager.getLocalized("", "Recorder")));

        attachMenu = new PopupMenu2(MainActivity.getInstance(), -1, null, LanguageManager.getLocalized("D15", "Select From"));
        // Item keys have to match the switch cases. Every callback, chosen or not, closes the menu
        // through setActive(false).
        attachMenu.setItems(attachItems, (pos, checked, item) -> {
            if (checked) {
                switch (item.key) {
                    case "gallery":
                        openGallery(MainActivity.getInstance());
                        break;

                    case "camera":
                        openCamera();
                        break;

                    case "recorder":
                        openVideoRecorder();
                        break;
                }
            }
            setActive(false);
        });

        attachMenu.setWidth(ScreenUtils.dpToPx(280));
        attachMenu.setItemPadding(ScreenUtils.dpToPx(10));
        attachMenu.setCancelableOnTouchOutside(true);

        attachMenu.show();
    }


    /**
     * Orders the list newest first by time. A non-List argument is ignored, and every element has
     * to be a MyStatusItem or the comparator throws ClassCastException.
     */
    public static void sortItems(Object sort) {
        if (sort instanceof List) {
            Collections.sort((List) sort, (x1, x2) -> Long.compare(((ChatHelper.MyStatusItem) x2).time, ((ChatHelper.MyStatusItem) x1).time));
        }
    }


    /**
     * Same contract as sortItems, but orders oldest first.
     */
    public static void sortOldestFirst(Object sort) {
        if (sort instanceof List) {
            Collections.sort((List) sort, (x1, x2) -> Long.compare(((ChatHelper.MyStatusItem) x1).time, ((ChatHelper.MyStatusItem) x2).time));
        }
    }


    /**
     * Sorts each chain's items oldest first and gives the chain the time of its newest item; an
     * empty chain keeps its previous time. The chains are then ordered newest first, and only the
     * first one carries the section title. For example, chain A with items at 100 and 300 gets
     * time 300 and sorts before chain B at 200.
     */
    public static void setSectionTitle(List<ChatHelper.ReplyChain> statusContacts, String myStatusTitle) {
        for(int i = 0; i < statusContacts.size(); i++) {
            List<ChatHelper.MyStatusItem> items = statusContacts.get(i).items;
            Collections.sort(items, (x1, x2) -> Long.compare(x1.time, x2.time));

            if(items.size() > 0) {
                statusContacts.get(i).time = items.get(items.size() - 1).time;
            }
        }

        // newest group first
        Collections.sort(statusContacts, (x1, x2) -> Long.compare(x2.time, x1.time));

        if(statusContacts.size() != 0) {
            statusContacts.get(0).sectionTitle = myStatusTitle;
            for(int i = 1; i < statusContacts.size(); i++) {
                statusContacts.get(i).sectionTitle = "";
            }
        }
    }


    /**
     * Orders MediaInfo elements oldest first; other element types throw ClassCastException.
     */
    public static void sortByTimestamp(Object sort) {
        if (sort instanceof List) {
            Collections.sort((List) sort, (x1, x2) -> Long.compare(((ChatHelper.MediaInfo) x1).timestamp, ((ChatHelper.MediaInfo) x2).timestamp));
        }
    }


    /**
     * Needs both camera and microphone permission; if either is missing, both are requested (code
     * 2027) and the recorder is not opened.
     */
    public static void openVideoRecorder(){
        if (!PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false)
                || !PermissionHelper.checkPermission(Permission.CAMERA, false)) {
            PermissionHelper.requestPermissions(2027, Permission.CAMERA, Permission.RECORD_AUDIO);
            return;
        }

        FragmentManager fragmentManager = MainActivity.getInstance().getSupportFragmentManager();
        recordDialog = new VideoRecorderDialog();

        recordDialog.setRecordListener(MainActivity.getInstance(),
                new VideoRecorderDialog.RecordListener() {
                    @Override
                    public void onAudioRecorderClicked() {
                        //Do nothing
                    }

                    @Override
                    public void onRecordingFinished(boolean noVideo, boolean error, String recordedFile) {
                        // A finished recording with no video, or with an empty path, produces no
                        // status.
                        if (noVideo) {
                            return;
                        }

                        if (TextUtils.isEmpty(recordedFile)) {
                            return;
                        }

                        // The recording becomes an "override"-id item in the file-transfer queue,
                        // and the preview screen opens with the camera's request code 1109.
                        ChatHelper.StatusItem status_item = createStatusItem(recordedFile);
                        AppController.getInstance().addFileTransfer(status_item);

                        // Open image preview screen
                        if (AppController.getInstance().getFileTransferCount() != 0) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("requestcode", String.valueOf(1109));
                            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ImagePreview, params);
                        }
                    }
                }
        );

        recordDialog.show(fragmentManager, "mMyStatusVideo");
    }


    /**
     * Same as the three-argument form, with a toast shown on failure.
     */
    public static MOCA_STATUS_CODE sendStatus(boolean add, ChatHelper.MyStatusItem status) {
        return sendStatus(add, status, true);
    }


    /**
     * Returns OPERATION_FAILED for a null status, and otherwise the SDK's result code.
     */
    public static MOCA_STATUS_CODE sendStatus(boolean add, ChatHelper.MyStatusItem status, boolean showToast) {
        if (status == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        boolean success = false;
        MOCA_STATUS_CODE result;
        StringBuffer statusText = new StringBuffer();

        if(!TextUtils.isEmpty(status.title)) {
            // A title containing "override" is not sent as text, so the status goes out with empty
            // text or caption.
            if(!status.title.contains("override")) {
                statusText.append(status.title);
            }
        }

        // A text status sends its text, a photo or video its file with the text as caption. The
        // SDK names the status; that id is what the lists and delete look it up by.
        StringBuffer statusId = new StringBuffer();
        result = Moca.instance().updateMyStatus(status.statusType, status.isMedia() ? status.sourcePath : statusText.toString(),
                status.isMedia() ? statusText.toString() : "", statusId);
        // The id, owner and time are set whatever the result, so a failed send can still be added
        // locally and later found by id.
        status.id = statusId.toString();
        if (TextUtils.isEmpty(status.mobileNo)) {
            // Falls back to the login id when the status has no owner yet.
            status.mobileNo = MainActivity.accountInfo.getLoginId();
        }
        status.time = System.currentTimeMillis();
        if(result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            success = true;
        }

        if(add) {
            // Added with notify = true, so an own status already marked Failed or CouldNotSend is
            // queued for resend.
            addStatus(false, status, true);

            if(status.isMedia()) {
                if(TextUtils.isEmpty(status.thumbPath)) {
                    // The thumbnail path comes from the new id and the source file; if nothing
                    // readable is there, the source itself is copied to it.
                    status.thumbPath = status.buildPath(status.id, status.sourcePath);
                }
                if(!FileUtils2.isReadableFile(status.thumbPath)) {
                    FileUtils2.copyFile(status.sourcePath, status.thumbPath);
                }
            }
        }

        if(!success && showToast) {
            ToastHelper.showToastWithDuration(LanguageManager.getLocalized("W116", "Unable to send. Try again later."), -1);
        }

        return result;
    }


    /**
     * Finds or creates the owner's chain. A new chain for another person gets a display name when
     * the status has none.
     */
    public static void addStatus(boolean updateUI, ChatHelper.MyStatusItem status, boolean notify) {
        boolean inform = false;
        ChatHelper.ReplyChain chain = findGroup(status.mobileNo);

        if(chain == null) {
            chain = new ChatHelper.ReplyChain(status);
            if(!chain.isMine && TextUtils.isEmpty(status.displayName)) {
                status.displayName = CallHelper.getDisplayName(status.mobileNo);
                chain.name = status.displayName;
            }
            statusGroups.add(chain);
        }

        // When chain.addItem returns false, the item is appended directly unless its title matches
        // one of the notification keys; only that direct append sets inform.
        if(!chain.addItem(status)) {
            List<String> notifications = AppController.getInstance().getNotificationKeys();

            if (notifications.size() == 0 || !notifications.contains(status.title)) {
                chain.items.add(status);
                inform = true;
            }
        }

        boolean failedStatus = (status.status == ChatHelper.MessageStatus.Failed || status.status == ChatHelper.MessageStatus.CouldNotSend);
        if(notify && failedStatus && MainActivity.isOwnUser(status.mobileNo)) {
            AppController.getInstance().addPendingStatus("add", status, true);
        }

        // With updateUI, CallHelper.isEnabled decides whether the screens are refreshed.
        if(updateUI && inform) {
            inform = CallHelper.isEnabled(status);
        }

        // Runs before the inform check, so the main activity hears about unmuted chains of other
        // people even when no screen refresh follows.
        if(!MyStatusListFragment.isActive() && !chain.isMine && !chain.muted && !chain.hasUnread()) {
            MainActivity.getInstance().updateMyStatus(chain);
        }

        if(!inform) {
            return;
        }

        if(MyStatusUpdateListFragment.isActive()) {
            MyStatusUpdateListFragment.getInstance().loadStatuses(null);
        }
        else if(MyStatusListFragment.isActive()) {
            MyStatusListFragment.getInstance().refreshList(chain.isMine);
        }
    }


    /**
     * Creates the owner's entry even for a null id, and keeps duplicate ids.
     */
    private static void storeDeferredStatus(String owner, String id) {
        List<String> ids = deferredStatuses.get(owner);

        if(ids == null) {
            ids = new ArrayList<>();
            deferredStatuses.put(owner, ids);
        }

        if(id != null) {
            ids.add(id);
        }
    }


    /**
     * Scales by densityDpi / 160 and rounds; for example, 10 dp at 480 dpi gives 30 px.
     */
    public static int dpToPx(float size) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(size * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }


    /**
     * The dialog is dismissed and cleared only while it is showing. The resume command is sent
     * only when a chain is given and its owner's statuses are open in the player.
     */
    public static void closeDialog(ChatHelper.ReplyChain chain) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        if(chain == null) {
            return;
        }

        if(MyStatusPlayer.isActiveChat(chain.mobileNo)) {
            if (statusCallback != null) {
                statusCallback.onCommand("CDT Resume");
            }
        }
    }


    /**
     * Leaves the recorder untouched unless it is showing.
     */
    public static void clearPending(){
        if(recordDialog != null && recordDialog.isDialogShowing()){
            recordDialog.dismissDialog();
        }
    }


    //returns status update string
    public static String buildStatusText(String msg, int font_id, int color_id) {
        // The message is base64 encoded, so it cannot contain the angle-bracket tags that
        // extractTag searches for; the font and colour are stored as decimal indexes into
        // fontFiles and colors.
        return "<text_status>" + "<msg>" + AppUtils.encodeBase64(msg, false) + "</msg>" + "<typeface>" + font_id + "</typeface>"
                + "<color>" + color_id + "</color></text_status>";
    }


    /**
     * Chooses a label by age. Under 60000 ms it shows "Just now", including for future timestamps.
     * Under an hour it shows whole minutes, for example 150000 ms gives "2 minutes ago". Then come
     * the same calendar day and the previous day with an h:mm time, and anything older goes to
     * AppUtils.formatDateTime.
     */
    public static String formatTimestamp(long timestamp) {
        String status_date = "";
        Calendar post_cal = Calendar.getInstance();
        post_cal.setTimeInMillis(timestamp);

        Calendar now_cal = Calendar.getInstance();
        Calendar yesterday_cal = Calendar.getInstance();
        yesterday_cal.add(Calendar.DAY_OF_YEAR, -1);
        if((now_cal.getTimeInMillis() - timestamp) < 60000) {
            status_date = "Just now";
        }
        else if ((now_cal.getTimeInMillis() - timestamp) < 3600000) {
            status_date = TimeUnit.MILLISECONDS.toMinutes(now_cal.getTimeInMillis() - timestamp) + " minutes ago";
        }
        else if(now_cal.get(Calendar.YEAR) == post_cal.get(Calendar.YEAR) && now_cal.get(Calendar.DAY_OF_YEAR) == post_cal.get(Calendar.DAY_OF_YEAR)) {
            status_date = "Today, " + DateFormat.format("h:mm aa", post_cal);
        }
        else if(post_cal.get(Calendar.YEAR) == yesterday_cal.get(Calendar.YEAR) && post_cal.get(Calendar.DAY_OF_YEAR) == yesterday_cal.get(Calendar.DAY_OF_YEAR)) {
            status_date = "Yesterday, " + DateFormat.format("h:mm aa", post_cal);
        }
        else {
            status_date = AppUtils.formatDateTime(timestamp);
        }
        return status_date;
    }


    /**
     * The type is inferred from the file path, and the "override" prefix plus the current time
     * gives the item a local, unique id before the SDK assigns its own.
     */
    public static ChatHelper.StatusItem createStatusItem(String path){
        ChatHelper.MessageType type = ChatHelper.FileInfo.getMessageType(path);
        ChatHelper.StatusItem status = new ChatHelper.StatusItem(type);

        status.id = "override" + System.currentTimeMillis();
        status.filePath = path;
        new File(path);

        return status;
    }


    /**
     * Returns null for an empty owner or id, and scans every chain with that owner, not only the
     * first.
     */
    public static ChatHelper.MyStatusItem findItem(String owner, String id) {
        if (TextUtils.isEmpty(owner) || TextUtils.isEmpty(id)) {
            return null;
        }

        for (ChatHelper.ReplyChain chain : statusGroups) {
            if (chain.mobileNo.equals(owner)) {
                for (ChatHelper.MyStatusItem item : chain.items) {
                    if (item.id.equals(id)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns a new list holding the same chain objects, so callers can reorder it without
     * touching statusGroups, but changes to a chain are shared.
     */
    public static List<ChatHelper.ReplyChain> getStatusGroups() {
        ArrayList<ChatHelper.ReplyChain> result = new ArrayList<>();

        if (statusGroups.size() != 0) {
            result.addAll(statusGroups);
        }
        return result;
    }


    /**
     * Returns the first chain whose mobileNo matches, or null for an empty owner or no match.
     */
    public static ChatHelper.ReplyChain findGroup(String owner) {
        if (TextUtils.isEmpty(owner)) {
            return null;
        }

        for (int i = 0; i < statusGroups.size(); i++) {
            ChatHelper.ReplyChain chain = statusGroups.get(i);
            if (chain.mobileNo.equals(owner)) {
                return chain;
            }
        }
        return null;
    }


    /**
     * Takes the text between the first opening tag and the first closing tag. For example, tag
     * "color" in "<color>3</color>" gives start 0 + 5 + 2 = 7 and end 8, so "3". A missing tag
     * makes substring throw, and the empty string is returned.
     */
    public static String extractTag(String raw, String tag) {
        String value = "";

        try {
            value = raw.substring(raw.indexOf("<" + tag + ">") + tag.length() + 2, raw.indexOf("</" + tag + ">"));
        }
        catch (Exception e) {
        }
        return value;
    }
}
