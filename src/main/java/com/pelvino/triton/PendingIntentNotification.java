/*
 * Trampoline activity that receives notification taps and notification actions, then either
 * handles them itself or hands them to MainActivity. For the push-message flag NTY_FCM, the reject
 * and dismiss call actions cancel the notification, remove the stored message and finish without
 * opening any UI. A reject that carries a URL first sends that URL through LinkPreviewFetcher, and
 * the activity finishes on the fetch result or after a one-second fallback, whichever comes first.
 * Every other intent starts MainActivity. When MainActivity is not running, all extras are
 * forwarded to it. When it is running, a delayed task routes to a screen through routeNotification
 * or handles a deep link, and the activity then finishes on a fixed delay.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LinkPreviewFetcher;
import com.pelvino.triton.fcm.MyFirebaseMessagingService;
import com.pelvino.triton.whiteboard.WhiteboardFragment;

public class PendingIntentNotification extends Activity implements LinkPreviewFetcher.PreviewCallback
{
    private final static String TAG = PendingIntentNotification.class.getSimpleName();
    /**
     * Created with no explicit looper, so it posts to the thread that constructs the activity,
     * which is the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Kept as one field so onPreviewResult can remove this exact runnable and cancel the
     * one-second fallback finish.
     */
    private final Runnable finishRunnable = () -> finishActivity();

    private void finishActivity() {
        finish();
    }

    @Override
    public void onPreviewResult(boolean success, LinkPreviewFetcher.PreviewRequest req, LinkPreviewFetcher.PreviewResult res) {
        // Success and result are ignored. Any completion cancels the pending fallback so that
        // finish is not posted twice.
        handler.removeCallbacks(finishRunnable);
        // Posting moves finish onto the handler's looper, whatever thread delivered the callback.
        handler.post(() -> finishAfterRequest());
    }

    private void finishAfterRequest() {
        finish();
    }

    private void finishAfterLaunch() {
        finish();
    }

    /**
     * notifyType must be non-null, because a switch on a null String throws NullPointerException.
     * screenData stays the session id for call types and "viewmissed". Group types look up the contact
     * under the group key built from userId.
     */
    private static void routeNotification(String sessionId, String userId, String notifyType) {
        // Call types and "viewmissed"/"missed" keep the session id as the screen argument. Only
        // the whiteboard and chat cases replace it with a looked-up object.
        Object screenData = sessionId;
        ChatHelper.ScreenType screen = switch (notifyType)
        {
            case "wbim", "groupwbim" -> {
                screenData = WhiteboardFragment.findWbSession(sessionId);
                yield ChatHelper.ScreenType.Whiteboard;
            }
            case "im", "ft" -> {
                screenData = AppController.getInstance().findContact(userId);
                yield ChatHelper.ScreenType.ChatView;
            }
            case "gim", "gft" -> {
                String groupKey = AppController.toGroupKey(userId);
                screenData = AppController.getInstance().findContact(groupKey);
                yield ChatHelper.ScreenType.ChatView;
            }
            case "viewmissed", "missed" -> ChatHelper.ScreenType.Calls;
            case "video", "call", "groupaudio", "groupvideo" -> ChatHelper.ScreenType.CallView;
            default -> null;
        };

        // Unknown notification types are not routed anywhere
        if (screen == null) return;

        // Called only from the delayed task in onCreate, on the branch where
        // MainActivity.getInstance() was non-null when the activity launched.
        MainActivity.getInstance().showScreen(screen, screenData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        AppUtils.logIntent(TAG.concat("=>onCreate"), intent);

        // Numeric extras default to -1 when absent. notificationId == -1 later means there is no notification
        // id.
        final boolean isNotify = intent.getBooleanExtra("NOTIFY", false);
        final boolean isFirebaseNty = intent.getBooleanExtra("NTY_FCM", false);
        final String userId = intent.getStringExtra("NTY_USER");
        final String sessionId = intent.getStringExtra("NTY_SID");
        final boolean isGroup = intent.getBooleanExtra("NTY_IS_GROUP", false);
        final String groupId = intent.getStringExtra("NTY_GROUP_ID");
        final String notifyType = intent.getStringExtra("NTY_STYPE");
        final long timeStamp = intent.getLongExtra("NTY_TIME", -1);
        final int notificationId = intent.getIntExtra("NTY_ID", -1);
        final int userCount = intent.getIntExtra("NTY_USER_COUNT", -1);
        final String rejectUrl = intent.getStringExtra("NTY_RJTURL");

        // Call actions are checked only for push-message intents. Any other intent goes straight
        // to launching MainActivity.
        if(isFirebaseNty)
        {
            String action = intent.getAction();
            if(action != null)
            {
                final boolean isAccept = action.equals("TRITONAVCALLACCEPT");
                final boolean isReject = action.equals("TRITONAVCALLREJECT");
                final boolean isDismiss = action.equals("TRITONAVCALLDISMISS");
                final boolean isContent = action.equals("TRITONAVCONTENT");
                // Any other action leaves the notification in place and falls through to the
                // MainActivity launch below.
                final boolean isValidFirebase = isAccept || isReject || isDismiss || isContent;

                if(isValidFirebase)
                {
                    // notificationId is passed as is, including the -1 it takes when the extra is
                    // absent.
                    MyFirebaseMessagingService.cancelNotification(notificationId);
                    MyFirebaseMessagingService.cancelPendingRunnable();
                    final boolean isRejectOrDismiss = isReject || isDismiss;

                    if(isRejectOrDismiss)
                    {
                        // Only a reject that has a non-empty URL contacts the server. A dismiss,
                        // or a reject without a URL, takes the else branch and finishes at once.
                        if(isReject && !TextUtils.isEmpty(rejectUrl))
                        {
                            // Appends sessionstatus=Busy as one more '&'-joined query parameter to
                            // the supplied reject URL.
                            String newRJTUrl = rejectUrl.concat("&sessionstatus=Busy");
                            LinkPreviewFetcher.PreviewRequest req = new LinkPreviewFetcher.PreviewRequest("rejecturl", newRJTUrl, false);

                            // Passing this as the callback means onPreviewResult finishes the
                            // activity once the request completes.
                            LinkPreviewFetcher.enqueue(req, this);
                            MyFirebaseMessagingService.removeMessageById(sessionId);
                            // Fallback: if no result arrives within 1000 ms, finishRunnable
                            // finishes the activity anyway.
                            handler.postDelayed(finishRunnable, 1000);
                        }
                        else
                        {
                            MyFirebaseMessagingService.removeMessageById(sessionId);
                            finish();
                        }

                        // Reject and dismiss never reach the MainActivity launch below.
                        return;
                    }
                    else if(isContent) MyFirebaseMessagingService.cancelAllNotifications();
                }
            }
        }

        // A second handler, separate from the field. Its delayed finish and routing tasks are
        // never removed.
        final Handler hnd = new Handler();
        final Intent toLaunch = new Intent(getApplicationContext(), MainActivity.class);
        long timeout;

        // With no live MainActivity, every extra, the action and the data are forwarded so
        // MainActivity can handle the notification itself when it starts.
        if(MainActivity.getInstance() == null)
        {
            toLaunch.setAction(intent.getAction());
            toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            toLaunch.putExtra("NTY_FCM", isFirebaseNty);
            toLaunch.putExtra("NTY_USER", userId);
            toLaunch.putExtra("NTY_SID", sessionId);
            toLaunch.putExtra("NTY_IS_GROUP", isGroup);
            toLaunch.putExtra("NTY_GROUP_ID", groupId);
            toLaunch.putExtra("NTY_STYPE", notifyType);
            toLaunch.putExtra("NTY_TIME", timeStamp);
            toLaunch.putExtra("NOTIFY", isNotify);
            toLaunch.putExtra("NTY_USER_COUNT", userCount);
            toLaunch.putExtra("SHORTCUT_TYPE", intent.getStringExtra("SHORTCUT_TYPE"));
            toLaunch.putExtra("SHORTCUT_IS_GROUP", intent.getBooleanExtra("SHORTCUT_IS_GROUP", false));
            toLaunch.putExtra("SHORTCUT_GROUP_ID", intent.getStringExtra("SHORTCUT_GROUP_ID"));
            toLaunch.putExtra("SHORTCUT_CALL_TYPE", intent.getBooleanExtra("SHORTCUT_CALL_TYPE", false));
            toLaunch.putExtra("SM_TITLE",intent.getStringExtra("SM_TITLE"));
            toLaunch.putExtra("SM_ID",intent.getStringExtra("SM_ID"));
            toLaunch.putExtra("SM_HOST",intent.getStringExtra("SM_HOST"));
            toLaunch.putExtra("SM_STARTTIME",intent.getStringExtra("SM_STARTTIME"));
            toLaunch.putExtra("SM_ENDTIME",intent.getStringExtra("SM_ENDTIME"));
            toLaunch.putExtra("SM_ALARMTIME",intent.getStringExtra("SM_ALARMTIME"));
            toLaunch.putExtra("SM_PARTICIPANTS",intent.getStringExtra("SM_PARTICIPANTS"));
            toLaunch.putExtra("customAppUri",intent.getStringExtra("customAppUri"));
            toLaunch.setData(intent.getData());

            startActivity(toLaunch);
            // No routing is done here, so 500 ms is only the wait before this trampoline finishes.
            timeout = 500;
        }
        else
        {
            // An existing MainActivity is brought forward with only the shortcut extras and the
            // type. The routing itself runs here in the delayed task.
            toLaunch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            toLaunch.putExtra("SHORTCUT_TYPE", intent.getStringExtra("SHORTCUT_TYPE"));
            toLaunch.putExtra("SHORTCUT_IS_GROUP", intent.getBooleanExtra("SHORTCUT_IS_GROUP",false));
            toLaunch.putExtra("SHORTCUT_GROUP_ID", intent.getStringExtra("SHORTCUT_GROUP_ID"));
            toLaunch.putExtra("SHORTCUT_CALL_TYPE", intent.getBooleanExtra("SHORTCUT_CALL_TYPE",false));
            toLaunch.putExtra("NTY_STYPE", intent.getStringExtra("NTY_STYPE"));

            startActivity(toLaunch);

            // The 250 ms delay lets MainActivity come to the front before screens and dialogs are
            // shown on it.
            hnd.postDelayed(() ->
            {
                // A non-empty session id means notification routing. Without one, the intent is
                // treated as a deep link or a pending meeting join.
                if(!TextUtils.isEmpty(sessionId))
                {
                    // A session id with a null type does nothing apart from the return below.
                    if(notifyType != null)
                    {
                        if(notifyType.equals("wbim") || notifyType.equals("groupwbim"))
                        {
                            // Whiteboard types show the whiteboard dialog with the current unread
                            // count instead of routing to a screen.
                            MainActivity.getInstance().showWhiteboardDialog(WhiteboardFragment.unreadWbIds.size(), true);
                        }
                        else
                        {
                            MainActivity.getInstance().cancelAllNotifications();

                            // Only chat and file types with a real id clear pending notifications.
                            // -1 means the NTY_ID extra was absent.
                            if((notifyType.equals("im") || notifyType.equals("gim") || notifyType.equals("ft") || notifyType.equals("gft")) && (notificationId != -1))
                            {
                                MainActivity.getInstance().clearPendingNotifications(notificationId);
                            }

                            routeNotification(sessionId, userId, notifyType);
                        }

                    }

                    // Skips the deep-link handling, which applies only when there is no session
                    // id.
                    return;
                }

                MainActivity.getInstance().cancelAllNotifications();
                MainActivity.getInstance().handleDeepLink(intent);
                AppController.getInstance().joinPendingMeeting();
            }, 250);

            // 750 ms is the 250 ms routing delay plus 500 ms, so the finish lands after the
            // routing task has run.
            timeout = 750;
        }

        hnd.postDelayed(() -> finishAfterLaunch(), timeout);
    }
}
