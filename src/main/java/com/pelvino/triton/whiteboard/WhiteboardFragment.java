/*
 * Hosts a shared whiteboard page in a WebView and keeps a static registry of whiteboard sessions
 * in step with whiteboard IM messages sent and received through the Moca engine. Incoming messages
 * enter through onWbImReceived, which creates or updates a WhiteboardItem in wbSessions and
 * records the message in its history. It then either replays the message into the page or marks
 * the session unread and raises a notification. Local strokes in the page arrive as navigations to
 * special URLs; WhiteboardViewClient intercepts them, sends them with sendWbIm and appends them to
 * history. Toolbar choices are kept in static fields, copied into the current item and pushed to
 * the page by sendStateEvent, which builds JavaScript calls that evalJs runs. Opening or resuming
 * a session reloads the page, and onPageFinished then restores the tool state and replays the
 * stored history.
 */
package com.pelvino.triton.whiteboard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pelvino.triton.ActiveSessionBanner;
import com.pelvino.triton.ActiveSessionsFragment;
import com.pelvino.triton.BaseFragment;
import com.pelvino.triton.CallHelper;
import com.pelvino.triton.CallManager;
import com.pelvino.triton.CallViewFragment;
import com.pelvino.triton.ChatViewController;
import com.pelvino.triton.AppController;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.ChatHelper.CallDirection;
import com.pelvino.triton.ChatHelper.CallInfo;
import com.pelvino.triton.ChatHelper.CallType;
import com.pelvino.triton.ChatHelper.Contact;
import com.pelvino.triton.ChatHelper.WhiteboardEntry;
import com.pelvino.triton.ChatHelper.ScreenType;
import com.pelvino.triton.ChatHelper.WhiteboardEvent;
import com.pelvino.triton.ChatHelper.WhiteboardItem;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.LogUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.theme.ColorPickerDialogFragment;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_IM;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.MOCA_USER_PRESENCE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own click listener, so toolbar buttons and the import/export dialog entries
 * all end up in onClick, which dispatches on the view id.
 */
public class WhiteboardFragment extends BaseFragment implements View.OnClickListener{

    private static String logTag = WhiteboardFragment.class.getSimpleName();

    /**
     * Font arrays feed the font picker spinners; the stored indexes select from these same arrays
     * when state is restored, so reordering them changes what a saved index means.
     */
    private static final String[] fontNames = {"Arial", "Times New Roman", "Verdana", "Courier"};
    private static final String[] fontStyles = {"Regular", "Bold", "Italic", "Bold Italic"};
    private static final String[] fontSizes = {"12", "14", "16", "18", "20", "22", "24", "26", "28", "30", "32", "34", "36", "38", "40", "42", "44", "46", "48"};
    /**
     * shapeLabels, shapeKeys and shapeIcons are parallel: one shapeIndex picks the list label, the
     * key sent to the page's ShapeToDraw call and the toolbar icon, so all three must keep the
     * same length and order.
     */
    private static final String[] shapeLabels = {"Scribble", "Highlighter", "Line", "Arrow Line", "Double Arrow Line", "Oval", "Rectangle", "Triangle", "Arrow Stamp", "Cross Stamp", "Tick Stamp", "Text", "Laser Pointer"};
    private static final String[] shapeKeys = {"scribble", "highlighter", "line", "sarrow", "darrow", "oval", "rectangle", "triangle", "stamp_arrow", "stamp_cross", "stamp_tick", "text", "laserpointer"};
    private static final int[] shapeIcons = {R.drawable.wb_scribble, R.drawable.wb_highligther, R.drawable.wb_line, R.drawable.wb_sarrow, R.drawable.wb_darrow, R.drawable.wb_oval, R.drawable.wb_rectangle, R.drawable.wb_triangle, R.drawable.wb_stamp_arrow, R.drawable.wb_stamp_cross, R.drawable.wb_stamp_tick, R.drawable.wb_text, R.drawable.wb_laser_pointer};
    /**
     * Only the labels are shown; the width sent to the page is the list index plus one, so index 4
     * ("5px") sends "5".
     */
    private static final String[] pixelSizes = {"1px", "2px", "3px", "4px", "5px", "7px", "8px", "9px", "10px"};

    /**
     * Static so the static IM handlers can update sessions while no fragment exists; entries are
     * matched by sessionId ignoring case.
     */
    public static List<WhiteboardItem> wbSessions = new ArrayList<>();
    /**
     * Id and display name of the session shown in the page; refreshWbNames uses the name to leave
     * the current session out of the switch list.
     */
    public static String currentWbId = "";
    public static String currentWbName = "";
    /**
     * Session ids that received messages while not on screen; an id here is left out of the switch
     * list and is added at most once.
     */
    public static List<String> unreadWbIds = new ArrayList<>();

    /**
     * Set in onAttach; the static helpers reach the views through it, and evalJs does nothing
     * while it is null.
     */
    private static WhiteboardFragment instance = null;

    /**
     * 1 means drawing is on and 0 means off; the drawing tool buttons refuse clicks while it is 0.
     */
    private static int drawMode = 1;
    /**
     * Mirrored into the current item by the ZOOM_IN_OUT event, which shows or hides the action bar
     * with it.
     */
    private static boolean zoomEnabled = true;
    /**
     * Set while the engine reports the connection as down; onPrepareOptionsMenu then disables the
     * draw-mode item.
     */
    private static boolean networkDown = false;
    private static boolean scrollEnabled = false;
    private static int shapeIndex = 0;              //Stores selected shape index
    private static int lineWidthIndex = 0;          //Stores selected pixel size index
    /**
     * Colours are kept as ARGB ints and converted with colorToHex before they reach the page,
     * which drops the alpha byte.
     */
    private static int fontColor, fillColor, lineColor; //stores selected font color, fill color, line color

    private static int fontStyleIndex = 0;          //Stores selected font style(Regular, Bold, Italic, Bold-Italic)

    private static int fontNameIndex = 0;           //Stores selected font name (Arial, Time new roman etc...)
    private static int fontSizeIndex = 0;

    /**
     * Null until setSession or openWbSession picks a contact; it decides whether presence checks
     * apply to the toolbar.
     */
    private static Contact currentConversation = null;

    private RelativeLayout rootLayout;

    private WhiteboardWebView webView;
    private ImageView shapeButton, fillColorButton, fontPickerButton, lineColorButton, fontColorButton;
    private ImageView zoomButton, deleteButton, scrollButton;
    private TextView endIndicator, loadingIndicator, pixelText;
    /**
     * A flag becomes true when a colour is accepted from the picker; the next click on that button
     * then resets the colour to black instead of opening the picker.
     */
    private boolean fillEnabled = false, lineEnabled = false, fontEnabled = false;
    /**
     * Rebuilt by refreshWbNames before each use; positions in the switch dialog index into this
     * list.
     */
    private List<String> wbNames = null;
    private WhiteboardItem currentWb = null;
    private AlertDialog popupDialog = null;
    private ColorPickerDialogFragment colorPicker = null;
    /**
     * Directory where snapshots, PDFs and saved histories are written; its .txt files are offered
     * for loading.
     */
    private File wbDir = new File(FileUtils2.getWhiteboardDir());
    /**
     * Found in onResume from the engine's call list; when set, the Sessions menu item is shown and
     * isUserOnline allows editing without a conversation.
     */
    private CallInfo currentCall = null;
    /**
     * Set by load or SSL errors and cleared when a page starts; while set, canEditWb returns false
     * and onPageFinished shows the error page.
     */
    private boolean loadFailed = false;

    public WhiteboardFragment() {
        contentType = ScreenType.Whiteboard;
    }

    /**
     * Combines the static reference with the fragment's active state so static callers can tell
     * whether the page is on screen.
     */
    public static boolean isInstanceActive() {
        return instance == null ? false : instance.isCurrentlyActive();
    }

    /**
     * Requires the user's own presence to be other than Offline. With no conversation but a
     * current call it returns true; otherwise only a one-to-one contact whose presence is not
     * "offline" counts, so group conversations give false.
     */
    private boolean isUserOnline() {
        boolean res = false;
        boolean wbEnabled = MainActivity.accountInfo.presence != MOCA_USER_PRESENCE.Offline;
        if(wbEnabled && currentConversation == null && currentCall != null)
            return true;
        if(wbEnabled) {
            if(currentConversation.isGroup == false && currentConversation.presence.equalsIgnoreCase("offline") == false)
                res = true;
        }
        return res;
    }

    /**
     * A failed load always blocks editing; with no conversation or a group conversation editing is
     * allowed; a one-to-one conversation also needs both the user and the contact to be online.
     */
    private boolean canEditWb() {
        if(loadFailed == true)
            return false;
        if(currentConversation == null || currentConversation.isGroup == true)
            return true;
        return MainActivity.accountInfo.presence == MOCA_USER_PRESENCE.Offline ? false :
                currentConversation.presence.equalsIgnoreCase("offline") ? false : true;
    }

    public static void evalJs(final String js) {
        evalJsIfActive(js, false);
    }

    /**
     * The script is posted to the WebView with a 10 ms delay so it runs on the view's thread; the
     * runnable reads instance.webView when it runs, not when it is posted. Without force, scripts
     * are dropped while the fragment is not active, and evalJs always passes false.
     */
    private static void evalJsIfActive(final String js, boolean force) {
        if(instance == null)
            return;
        if(force == false && instance.isCurrentlyActive() == false)
            return;

        if(instance.webView == null)
            return;

        instance.webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                instance.webView.evaluateJavascript(js, null);
            }
        }, 10);
    }

    /**
     * Uses the system display density and truncates, so with a density of 2.0, 950 dp gives 1900
     * px and 0.5 density of 3 dp gives 1.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * A non-empty group conference id selects the group key, otherwise the mobile number is the
     * key; an existing contact is returned first, and only on a miss is one created.
     */
    private static Contact findOrCreateConversation(String groupConfId, String mobileNo) {
        Contact conversation = null;
        boolean groupChat = TextUtils.isEmpty(groupConfId) == false;
        String key = groupChat ? AppController.toGroupKey(groupConfId) : mobileNo;

        conversation = AppController.getInstance().findContact(key);
        if(conversation == null) {
            if(groupChat)
                conversation = AppController.getInstance().getOrCreateContact(null,null, groupConfId);
            else
                conversation = AppController.getInstance().getOrCreateContact(mobileNo,null, null);
        }
        return conversation;
    }

    /**
     * Returns true only when the message equals the fixed end marker, which stops onWbImReceived
     * from treating it as drawing data. With a matching call and a live fragment the session is
     * marked ended and the UI updated at once; without a call only the flag is set, and the next
     * ordinary message clears it.
     */
    private static boolean handleStatusMessage(String sessionId, MOCA_IM im) {
        if(im.message.equals("RW5k") == false)
            return false;

        CallInfo call = AppController.getInstance().findCall(sessionId, sessionId);
        WhiteboardItem item = findWbSession(sessionId);
        if(call != null) {
            if(getInstance() != null && item != null) {
                item.mobileNo = im.mobileno;
                getInstance().markRemoteEnded(item);
            }
        } else {
            if(item != null) {
                item.mobileNo = im.mobileno;
                item.remoteEnded = true;
            }
        }

        return true;
    }

    /**
     * Returns true only for the fixed delete marker, the same string the delete button sends. The
     * item is flagged so restoreWbState clears its canvas when it is shown later; if it is shown
     * now the DELETE_SHAPES event clears history and canvas immediately.
     */
    private static boolean handleDeleteMessage(String sessionId, MOCA_IM im) {
        if(im.message.equals("RGVsZXRl") == false)
            return false;

        WhiteboardItem item = findWbSession(sessionId);
        if(item != null) {
            item.shapesDeleted = true;
        }

        if(getInstance() != null && currentWbId.equalsIgnoreCase(sessionId))
            sendStateEvent(WhiteboardEvent.DELETE_SHAPES, sessionId, null);

        return true;
    }

    /**
     * Entries keep the IM id so onWbMessageReceived can find the message to replay by id.
     */
    public static void addHistoryEntry(String id, String msg, List<WhiteboardEntry> list) {
        WhiteboardEntry entry = new WhiteboardEntry();
        entry.imId = id;
        entry.message = msg;
        list.add(entry);
    }

    /**
     * Control markers are checked first and return early, so end and delete messages are never
     * stored in history or replayed as drawing data.
     */
    public static void onWbImReceived(String sessionId, MOCA_IM im) {
        if(sessionId == null || im == null)
            return;

        boolean isNew = false;
        Contact conversation = null;

        if(handleStatusMessage(sessionId, im))
            return;

        if(handleDeleteMessage(sessionId, im))
            return;

        WhiteboardItem item = findWbSession(sessionId);
        if(item != null) {
            // A message arriving for a session marked ended means the peer is drawing again:
            // history and canvas are cleared, and END_RECEIVED with the flag now false re-enables
            // the toolbar.
            if (item.remoteEnded == true) {
                item.remoteEnded = false;
                removeWbSession(item.sessionId, true);
                evalJs(" DeleteallShapes( '" + escapeJs(item.sessionId) + "' )");
                sendStateEvent(WhiteboardEvent.END_RECEIVED, item.sessionId, null);
            }

            addHistoryEntry(im.imId, im.message, item.history);
            item.mobileNo = im.mobileno;
            item.unread = true;
        } else {
            // A message for a live conference marks that conference call with the "wb" feature
            // once and opens its chat; other messages look up or create the chat contact from the
            // group id or sender.
            if(im.isLiveConf) {
                CallInfo conferenceCall = AppController.getInstance().findCall(im.gid, im.gid);
                if(conferenceCall.features.contains("wb") == false)
                    conferenceCall.features.add("wb");
                conversation = AppController.getInstance().createConferenceChat(conferenceCall, conferenceCall.displayName);
            } else {
                conversation = findOrCreateConversation(im.gid, im.mobileno);
            }
            if(conversation != null) {
                isNew = true;
                item = new WhiteboardItem();
                List<WhiteboardEntry> list = item.history;
                item.isGroup = conversation.isGroup;
                item.groupId = im.gid;
                item.mobileNo = im.mobileno;
                item.sessionId = sessionId;
                item.title = conversation.displayName;

                addHistoryEntry(im.imId, im.message, list);
                item.history = list;
                item.unread = true;
                item.liveConf = im.isLiveConf;
                wbSessions.add(item);

                // A call entry is created for the new session with the session id as both session
                // and call id; only non-conference sessions are typed WB and added to the call
                // list, while live conferences just get an incoming direction.
                CallInfo call = AppController.getInstance().createCallSession(conversation.mobileNo, item.title, true);
                call.sessionId = call.callId = item.sessionId;
                call.displayName = item.title;
                call.isConference = item.isGroup;
                call.groupId = item.groupId;
                if(im.isLiveConf) {
                    call.direction = CallDirection.Incoming;
                } else{
                    call.callType = CallType.WB;
                    AppController.getInstance().addCall(call);
                }

                // The banner and the active sessions screen are refreshed so the new session shows
                // up without user action.
                ActiveSessionBanner.getInstance().refresh(true);
                if(ActiveSessionsFragment.isActive())
                    ActiveSessionsFragment.getInstance().refreshView();
            }
        }

        // If the session is on screen, only this message is replayed. Otherwise the first unread
        // message adds the id to unreadWbIds, increments the call's unread count when it came from
        // another user and that chat is not open, and notifies only for newly created sessions;
        // later messages skip all of this while the id stays listed.
        if(item != null) {
            if(isInstanceActive() && currentWbId.equalsIgnoreCase(item.sessionId) == true) {
                getInstance().onWbMessageReceived("ReceivedWBMsg", item, im.imId);
            } else {
                if(item.unread == true && unreadWbIds.contains(item.sessionId) == false) {
                    unreadWbIds.add(item.sessionId);
                    if(MainActivity.isOwnUser(im.mobileno) == false) {
                        CallInfo call = null;
                        if(item.isGroup)
                            call = AppController.getInstance().findCall(im.gid, im.gid);
                        else
                            call = AppController.getInstance().findCallByName(im.mobileno);

                        if(call != null) {
                            if (ChatViewController.isCurrentChat(im.mobileno, im.gid) == false)
                                call.unreadChatCount += 1;
                            if (CallViewFragment.isCallActive(call.callId))
                                CallViewFragment.getInstance().refreshCallUi();
                        }
                    }
                    if(isNew && conversation != null) {
                        if (item.isGroup)
                            MainActivity.getInstance().handleNotification(item.sessionId, "groupwbim", null, conversation.groupId, true);
                        else
                            MainActivity.getInstance().handleNotification(item.sessionId, "wbim", conversation.mobileNo, null, true);
                    }
                }
            }
        }
    }

    /**
     * Sessions are matched to the current one by title, ignoring case, and then dropped if their
     * id is unread. Example: sessions A (current), B (unread) and C give [C]; removing by value
     * takes out the first equal title only.
     */
    private void refreshWbNames() {
        wbNames = new ArrayList<>();

        for(int count = 0; count < wbSessions.size(); count++) {
            String wbSessionId = wbSessions.get(count).sessionId;
            String wbName = wbSessions.get(count).title;

            //Don't show the current wb in the wb list.
            if(wbName.equalsIgnoreCase(currentWbName) == false)
                wbNames.add(wbName);
            //Don't show the unread wb in the wb list
            for(int i = 0; i < unreadWbIds.size(); i++){
                if(unreadWbIds.get(i).equalsIgnoreCase(wbSessionId)) {
                    wbNames.remove(wbName);
                    break;
                }
            }
        }
    }

    /**
     * With clearAll the entry stays and only its history is emptied, so the session remains
     * listed; without it the entry is removed. Returns false for an empty id, an empty registry or
     * no match.
     */
    public static boolean removeWbSession(String sessionId, boolean clearAll) {
        if(wbSessions.size() == 0 || TextUtils.isEmpty(sessionId))
            return false;

        for(int index = 0; index < wbSessions.size(); index++) {
            WhiteboardItem wb = wbSessions.get(index);
            if(wb.sessionId.equalsIgnoreCase(sessionId)) {
                if(clearAll) {
                    wb.history.clear();
                    return true;
                } else{
                    wbSessions.remove(index);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The engine writes into errCode, but the buffer is discarded here, so callers only get the
     * status code.
     */
    private MOCA_STATUS_CODE sendWbIm(String sessionId, String message) {
        StringBuffer errCode = new StringBuffer();
        return Moca.instance().sendWbIM(sessionId, message, errCode);
    }

    /**
     * which indexes into a fresh listTxtFiles call, in the same way as the adapter built in
     * onClick. Saved files hold a serialized list of entries that is replayed into the current
     * session without being added to its history. Only the first load records the file name; after
     * that each recorded name is compared with the chosen one, a match shows a notice and each
     * non-matching name reads and replays the chosen file.
     */
    private void onShapeFileChosen(DialogInterface dialog, int which) {
        String fileName = listTxtFiles(wbDir).get(which);
        int i;
        if(currentWb.loadedFiles.size() == 0) {
            currentWb.loadedFiles.add(fileName);
            Object obj =  AppPrefs.readObjectFile(wbDir + "/" + fileName);
            if(obj != null) {
                List<WhiteboardEntry> wbInfo = (List<WhiteboardEntry>) obj;
                if( wbInfo != null)
                {
                    replayHistory(wbInfo);
                }
            }
        } else {
            for (i = 0; i < currentWb.loadedFiles.size(); i++) {
                if(currentWb.loadedFiles.get(i).equalsIgnoreCase(fileName)) {
                    //Display Dialog
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
                    LanguageManager.getLocalized("", "Some of the shapes are already availabe/saved shapes loaded.");
                    alert.setMessage("Some of the shapes are already availabe/saved shapes loaded.");
                    LanguageManager.getLocalized("D27", "OK");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    alert.show();
                } else {
                    Object obj =  AppPrefs.readObjectFile(wbDir + "/" + fileName);
                    if(obj != null) {
                        List<WhiteboardEntry> wbInfo = (List<WhiteboardEntry>) obj;
                        if( wbInfo != null) {
                            replayHistory(wbInfo);
                        }
                    }
                }
            }
        }
    }

    private void onShapeSelected(AdapterView<?> parent, View view, int position, long id) {
        setShape(position);
        showOptionsDialog(false, 0, null);
    }

    /**
     * The index must be within shapeKeys; the SHAPES event stores it in the current item and also
     * re-sends that item's line colour.
     */
    private void setShape(int index) {
        shapeIndex = index;
        shapeButton.setImageResource(shapeIcons[shapeIndex]);
        String shapeKey = shapeKeys[shapeIndex];
        sendStateEvent(WhiteboardEvent.SHAPES, currentWbId, shapeKey);
    }

    private void onLineWidthSelected(AdapterView<?> parent, View view, int position, long id) {
        setLineWidth(position);
        showOptionsDialog(false, 0, null);
    }

    /**
     * Sends the index plus one, so the first entry sends "1".
     */
    private void setLineWidth(int index) {
        lineWidthIndex = index;
        pixelText.setText(pixelSizes[lineWidthIndex]);
        sendStateEvent(WhiteboardEvent.LINE_WIDTH, currentWbId, "" + (lineWidthIndex+1));
    }

    /**
     * The chosen title is mapped back to a session by comparing titles ignoring case, so the first
     * session with that title wins; the dialog is closed before the switch.
     */
    private void onWbSessionSelected(AdapterView<?> parent, View view, int position, long id) {
        String selectedName = wbNames.get(position);
        String selectedId = null;
        WhiteboardItem wb = null;
        for(int count = 0; count < wbSessions.size(); count++) {
            wb = wbSessions.get(count);

            if(wb.title.equalsIgnoreCase(selectedName)) {
                selectedId = wb.sessionId;
                showOptionsDialog(false, 0, null);
                break;
            }
        }

        if(TextUtils.isEmpty(selectedId) == false) {
            openWbSession(selectedId);
        }

    }

    /**
     * Indexes are stored before the events are sent because each FONT_* case copies the static
     * index into the current item; the strings sent are the spinner labels themselves.
     */
    private void onFontOkClicked(Spinner fontSize, Spinner fontName, Spinner fontStyle, View view) {
        fontSizeIndex = fontSize.getSelectedItemPosition();
        fontNameIndex = fontName.getSelectedItemPosition();
        fontStyleIndex = fontStyle.getSelectedItemPosition();
        sendStateEvent(WhiteboardEvent.FONT_NAME, currentWbId, fontName.getSelectedItem().toString());
        sendStateEvent(WhiteboardEvent.FONT_STYLE, currentWbId, fontStyle.getSelectedItem().toString());
        sendStateEvent(WhiteboardEvent.FONT_SIZE, currentWbId, fontSize.getSelectedItem().toString());
        showOptionsDialog(false, 0, null);
    }

    private void onFontCancelClicked(View view) {
        showOptionsDialog(false, 0, null);
    }

    /**
     * The dialog title decides which colour changes, by substring: "Select Fill Color" contains
     * "Fill". A cancelled picker leaves every colour and flag unchanged.
     */
    private void onColorChosen(String title, boolean accepted, ThemeManager.ThemeType type, boolean alternate, boolean changeTitle) {
        if(accepted) {
            int primaryColor = type.getPrimaryColor();
            String hexCode = colorToHex(primaryColor);
            if(title.contains("Fill")) {
                fillColor = primaryColor;
                sendStateEvent(WhiteboardEvent.FILL_COLOR, currentWbId, hexCode);
                fillColorButton.setColorFilter(primaryColor);
                fillEnabled = true;
            } else if(title.contains("Line")) {
                lineColor = primaryColor;
                sendStateEvent(WhiteboardEvent.LINE_COLOR, currentWbId, hexCode);
                lineColorButton.setColorFilter(primaryColor);
                lineEnabled = true;
            } else if(title.contains("Font")) {
                fontColor = primaryColor;
                sendStateEvent(WhiteboardEvent.FONT_COLOR, currentWbId, hexCode);
                fontColorButton.setColorFilter(primaryColor);
                fontEnabled = true;
            }
        }
    }

    /**
     * The client is detached first, so the static error page is no longer handled by
     * WhiteboardViewClient; the menu is rebuilt to reflect the failed state.
     */
    private void showServerError() {
        webView.setWebViewClient(null);
        MainActivity.getInstance().invalidateOptionsMenu();
        StringBuffer html = new StringBuffer().append("<html><body><center><h1> </h1>")
                .append("<h2>Server not found</h2>")
                .append("<h5>If you are unable to load any pages, check your device's data or Wi-Fi connection.</h5>")
                .append("</center></body></html>");
        webView.loadData(html.toString(), "text/html", "UTF-8");
    }

    /**
     * The order matters: the page is told to end the old session before the static ids change,
     * then to change and start the new one, after which tool state and history are pushed. Any
     * exception stops the switch without a message.
     */
    public static void openWbSession(String sessionId) {
        try {
            WhiteboardItem wb = findWbSession(sessionId);
            if(wb == null) {
                return;
            }

            sendStateEvent(WhiteboardEvent.END_SESSION, currentWbId, null);
            currentConversation = findOrCreateConversation(wb.groupId, wb.mobileNo);
            currentWbId = sessionId;
            currentWbName = currentConversation.displayName;
            getInstance().currentWb = wb;
            sendStateEvent(WhiteboardEvent.CHANGE_SESSION, currentWbId, null);
            sendStateEvent(WhiteboardEvent.START_SESSION, currentWbId, MainActivity.accountInfo.displayName);
            MainActivity.getInstance().showTitle("Whiteboard", currentConversation.displayName);
            getInstance().restoreWbState(wb);
            getInstance().replayHistory(wb.history);
        } catch (Exception e) {
        }
    }

    //Utility method for replaying history
    private void replayHistory(List<WhiteboardEntry> wbInfo) {
        if( wbInfo != null)
        {
            for(int j = 0; j < wbInfo.size(); j++) {
                String m = wbInfo.get(j).message;
                sendStateEvent(WhiteboardEvent.RECEIVED_MSG, currentWbId, m);
            }
        }
    }

    public static WhiteboardFragment getInstance() {
        return instance;
    }

    /**
     * Returns the first session whose id matches ignoring case, or null for an empty id or empty
     * registry.
     */
    public static WhiteboardItem findWbSession(String sessionId) {
        if(TextUtils.isEmpty(sessionId) || wbSessions.size() <= 0)
            return null;

        for(int count = 0; count < wbSessions.size(); count++) {
            WhiteboardItem wb = wbSessions.get(count);

            if(wb.sessionId.equalsIgnoreCase(sessionId)) {
                return  wb;
            }
        }

        return null;
    }

    /**
     * Example: chat id "42" gives "sid_c42" for a contact and "sid_g42" for a group; onResume
     * tells one-to-one sessions apart by the "sid_c" prefix.
     */
    public static String buildSessionId(String chatId, boolean isGroup) {
        return "sid_" + (isGroup ? ("g" + chatId) : ("c" + chatId));
    }

    /**
     * The engine returns the new session id in the buffer on success; any other status gives null,
     * which setSession treats as a failed start.
     */
    public static String startWbSession(String contactName, String groupConfId) {
        String wbSessionId = null;
        StringBuffer errCode = new StringBuffer();

        boolean groupChat = TextUtils.isEmpty(groupConfId) == false;
        MOCA_STATUS_CODE res = groupChat ? Moca.instance().startGroupWb(groupConfId, errCode) : Moca.instance().startWb(contactName, errCode);
        if(res == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            wbSessionId = errCode.toString();
        }

        return wbSessionId;
    }

    /**
     * The call entry is removed only if it has already ended; the page is told to end the session
     * before it is removed from or cleared in the registry.
     */
    public static void endSession(String sessionId, boolean clearAll) {
        CallInfo call = AppController.getInstance().findCall(sessionId, null);
        if(call != null && call.isEnded()) {
            AppController.getInstance().removeCall(sessionId);
        }
        sendStateEvent(WhiteboardEvent.END_SESSION, sessionId, null);
        removeWbSession(sessionId, clearAll);
    }

    /**
     * The item's saved tool state is copied into the statics first, because the sendStateEvent
     * cases copy the statics back into the item; pushing first would overwrite the saved values.
     * Buttons are then repainted and each setting is sent to the page.
     */
    public void restoreWbState(WhiteboardItem wb) {
        if(wb == null)
            return;
        shapeIndex = wb.shapeIndex;
        lineWidthIndex = wb.lineWidthIndex;
        fillColor = wb.fillColor;
        lineColor = wb.lineColor;
        fontNameIndex = wb.fontNameIndex;
        fontSizeIndex = wb.fontSizeIndex;
        fontStyleIndex = wb.fontStyleIndex;
        fontColor = wb.fontColor;
        drawMode = wb.drawMode;
        zoomEnabled = wb.zoomEnabled;
        scrollEnabled = wb.scrollable;
        webView.setScrollX(wb.scrollX);
        webView.setScrollY(wb.scrollY);
        MainActivity.getInstance().invalidateOptionsMenu();

        shapeButton.setImageResource(shapeIcons[shapeIndex]);
        pixelText.setText(pixelSizes[lineWidthIndex]);
        fillColorButton.setColorFilter(fillColor);
        fontColorButton.setColorFilter(fontColor);
        lineColorButton.setColorFilter(lineColor);
        sendStateEvent(WhiteboardEvent.SHAPES, wb.sessionId, shapeKeys[shapeIndex]);
        // fillState holds the text "true" or "false"; when fill is off the fill colour is reset to
        // black and only the off state is sent.
        if(wb.fillState.equalsIgnoreCase("false")) {
            fillColor = Color.BLACK;
            fillColorButton.setColorFilter(Color.BLACK);
            sendStateEvent(WhiteboardEvent.CHANGE_FILL_COLOR, currentWbId, wb.fillState);
        } else {
            fillColorButton.setColorFilter(fillColor);
            sendStateEvent(WhiteboardEvent.CHANGE_FILL_COLOR, currentWbId, wb.fillState);
            sendStateEvent(WhiteboardEvent.FILL_COLOR, wb.sessionId, colorToHex(fillColor));
        }
        sendStateEvent(WhiteboardEvent.LINE_WIDTH, wb.sessionId, "" + (lineWidthIndex+1));
        sendStateEvent(WhiteboardEvent.LINE_COLOR, wb.sessionId, colorToHex(lineColor));
        sendStateEvent(WhiteboardEvent.FONT_NAME, wb.sessionId, fontNames[fontNameIndex]);
        sendStateEvent(WhiteboardEvent.FONT_SIZE, wb.sessionId, fontSizes[fontSizeIndex]);
        sendStateEvent(WhiteboardEvent.FONT_STYLE, wb.sessionId, fontStyles[fontStyleIndex]);
        sendStateEvent(WhiteboardEvent.FONT_COLOR, wb.sessionId, colorToHex(fontColor));
        // Re-evaluates the toolbar and the ended indicator from the item's remoteEnded flag.
        sendStateEvent(WhiteboardEvent.END_RECEIVED, wb.sessionId, "");
        sendStateEvent(WhiteboardEvent.ZOOM_IN_OUT, currentWbId, null);
        sendStateEvent(WhiteboardEvent.DRAW_MODE, wb.sessionId, drawMode == 0 ? "off" : "on");
        // Non-scrollable sessions are set up directly instead of through SCROLLABLE, which would
        // change draw mode.
        if(wb.scrollable == true) {
            sendStateEvent(WhiteboardEvent.SCROLLABLE, wb.sessionId, null);
        } else {
            getInstance().scrollButton.setColorFilter(Color.BLACK);
            getInstance().webView.setScrollable(false);
        }
        // Pending disabled, deleted-shapes and group-deleted states are applied last so they
        // override the toolbar enabling done above.
        if(wb.disabled == true)
            sendStateEvent(WhiteboardEvent.GROUP_DISABLED, wb.sessionId,"" + wb.disabled);
        if(wb.shapesDeleted == true)
            sendStateEvent(WhiteboardEvent.DELETE_SHAPES, wb.sessionId, "");
        if(currentWb.groupDeleted == true)
            sendStateEvent(WhiteboardEvent.GROUP_DELETED, currentWb.sessionId, "");
    }

    /**
     * Alpha is dropped and hex digits are lower case, so 0xFF3366CC gives "#3366cc".
     */
    private String colorToHex(int colorValue){
        return String.format("#%02x%02x%02x", Color.red(colorValue), Color.green(colorValue), Color.blue(colorValue));
    }

    //Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if(value == null)
            return null;
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; "it's" becomes "it\'s".
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * The canvas size is fixed in the query string, and the page callbacks recognise the canvas by
     * the "WBCanvas.php?canvaswidth" substring, so the parameter must directly follow the script
     * name.
     */
    private String buildWbUrl() {
        String wbUrl = MainActivity.accountInfo.wbUrl;
        wbUrl += "?canvaswidth=950&canvasheight=552";
        wbUrl = CallManager.appendSecureParams(wbUrl);
        return wbUrl;
    }

    /**
     * An empty URL shows the built-in error page instead of loading.
     */
    private void loadWbPage() {
        int width = rootLayout.getWidth();
        int height = rootLayout.getHeight();
        String w = width+"";
        w = dpToPx(950) + "";
        String h = height+"";
        h = dpToPx(552) + "";
        String url = buildWbUrl();
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        } else {
            showServerError();
        }
    }

    /**
     * Central dispatcher from state changes to page calls. Id and data are escaped for
     * single-quoted JavaScript strings, and a null value becomes "null" in the call text. Cases
     * that only touch native UI return early; the rest fall through to evalJs at the end, which
     * runs only while the fragment is active.
     */
    public static void sendStateEvent(WhiteboardEvent eventType, String wbId, String wbData) {
        WhiteboardItem info = findWbSession(wbId);
        String js = "";
        String jsId = escapeJs(wbId);
        String jsData = escapeJs(wbData);

        switch(eventType) {
            case START_SESSION:
                js = "StartWBSession( '" + jsId + "', '" + jsData + "' )";
                break;
            // For groups, a set remoteEnded flag means one participant left: a toast names them,
            // the flag is cleared and the toolbar is left alone. For one-to-one sessions, only the
            // shown session updates, disabling the toolbar and showing the indicator while the
            // flag is set.
            case END_RECEIVED:
                if(info != null) {
                    if(info.isGroup) {
                        if (info.remoteEnded)  {
                            if(TextUtils.isEmpty(info.mobileNo) == false) {
                                ToastHelper.showToastWithDuration(LanguageManager.formatString("W82", "%s has left from %s WB Conference", CallHelper.getDisplayName(info.mobileNo), info.title), -1);
                            }
                            info.remoteEnded = false;
                            return;
                        }
                        getInstance().setToolbarEnabled(true);
                        getInstance().endIndicator.setVisibility(View.GONE);
                    } else {
                        if(currentWbId.equalsIgnoreCase(wbId)) {
                            getInstance().setToolbarEnabled(!info.remoteEnded);
                            getInstance().endIndicator.setVisibility(info.remoteEnded ? View.VISIBLE : View.GONE);
                            LanguageManager.getLocalized("", "Remote party has ended the WB Session");
                            getInstance().endIndicator.setText("Remote party has ended the WB Session");
                        }
                    }
                }
                return;
            // Unlike the other setters, LINE_COLOR sends nothing when the session is unknown.
            case LINE_COLOR:
                if(info != null) {
                    info.lineColor = lineColor;
                    js = "ChangeLineColor( '" + jsId + "', '" + jsData + "' )";
                } else {
                    return;
                }
                break;
            case FONT_STYLE:
                if(info != null) {
                    info.fontStyleIndex = fontStyleIndex;
                }
                js = "ChangeFontStyle( '" + jsId + "', '" + jsData + "' )";
                break;
            case FONT_NAME:
                if(info != null) {
                    info.fontNameIndex = fontNameIndex;
                }
                js = "ChangeFontName( '" + jsId + "', '" + jsData + "' )";
                break;
            case FONT_SIZE:
                if(info != null) {
                    info.fontSizeIndex = fontSizeIndex;
                }
                js = "ChangeFontSize( '" + jsId + "', '" + jsData + "' )";
                break;
            case LINE_WIDTH:
                if(info != null) {
                    info.lineWidthIndex = lineWidthIndex;
                }
                js = "ChangeLineWidth( '" + jsId + "', '" + jsData + "' )";
                break;
            case FILL_COLOR:
                if(info != null) {
                    info.fillColor = fillColor;
                }
                js = "ChangeFillColor( '" + jsId + "', '" + jsData + "' )";
                break;
            case CHANGE_FILL_COLOR:
                if(info != null) {
                    info.fillState = wbData;
                }
                js = "ChangeFill( '" + jsId + "', '" + jsData + "' )";
                break;
            case FONT_COLOR:
                if(info != null) {
                    info.fontColor = fontColor;
                }
                js = "ChangeFontColor( '" + jsId + "', '" + jsData + "' )";
                break;
            // Sends the shape and then the item's stored line colour as two separate scripts, and
            // returns without reaching the shared evalJs at the end.
            case SHAPES:
                if(info != null) {
                    info.shapeIndex = shapeIndex;
                    String hexCode = getInstance().colorToHex(info.lineColor);
                    evalJs("ShapeToDraw( '" + jsData + "', '" + jsId + "' )");
                    evalJs("ChangeLineColor( '" + jsId + "', '" + escapeJs(hexCode) + "' )");
                }
                return;
            case DRAW_MODE:
                if(info != null) {
                    info.drawMode = drawMode;
                }
                js = "WBDrawMode( '" + jsId + "', '" + jsData + "' )";
                break;
            // wbData is the raw drawing message taken from history or an incoming IM.
            case RECEIVED_MSG:
                js = "ReceivedWBMsg( '" + jsId + "', '" + jsData + "' )";
                break;
            // No script is sent; the stored flag only shows or hides the action bar.
            case ZOOM_IN_OUT:
                if(info != null) {
                    info.zoomEnabled = zoomEnabled;
                    MainActivity.getInstance().setActionBarVisible(info.zoomEnabled);
                }
                return;
            case END_SESSION:
                js = "EndWBSession( '" + jsId + "' )";
                break;
            // Clears the pending-delete flag, empties history so a later replay cannot redraw the
            // shapes, then clears the canvas.
            case DELETE_SHAPES:
                if(info != null) {
                    info.shapesDeleted = false;
                }
                removeWbSession(wbId, true);
                js = " DeleteallShapes( '" + jsId + "' )";
                break;
            case CHANGE_SESSION:
                js = "ChangeSession( '" + jsId + "' )";
                break;
            // Turning scroll on forces draw mode off in the page and in the static, but leaves the
            // item's drawMode untouched, so turning scroll off can restore it. Example: draw on,
            // scroll on gives drawMode 0 while the item keeps 1; scroll off sets drawMode back to
            // 1 and sends "on".
            case SCROLLABLE:
                if(info != null) {
                    info.scrollable = scrollEnabled;
                    getInstance().scrollButton.setColorFilter(info.scrollable ? MainActivity.getSecondaryColor() : Color.BLACK);
                    getInstance().webView.setScrollable(info.scrollable);
                    if(scrollEnabled) {
                        if(drawMode != 0) {
                            drawMode = 0;
                            evalJs("WBDrawMode( '" + escapeJs(info.sessionId) + "', 'off' )");
                        }
                    }
                    else {
                        drawMode = info.drawMode;
                        sendStateEvent(WhiteboardEvent.DRAW_MODE, info.sessionId, drawMode == 0 ? "off" : "on");
                    }
                }
                MainActivity.getInstance().invalidateOptionsMenu();

                return;
            case GROUP_DELETED:
                if(info == null)
                    return;
                info.groupDeleted = true;
                if(currentWbId.equalsIgnoreCase(wbId)) {
                    getInstance().setToolbarEnabled(false);
                    getInstance().endIndicator.setVisibility(View.VISIBLE);
                    getInstance().endIndicator.setText(LanguageManager.formatString("", "'%s' group deleted", info.title));
                }
                return;
            // wbData carries either the network state ("connected" or "disconnected") or a group
            // state ("enabled" or "disabled"), so it must not be null. Reconnecting reloads the
            // page, and onPageFinished then restores and replays it.
            case GROUP_DISABLED:
                if(wbData.equalsIgnoreCase("connected")) {
                    getInstance().setToolbarEnabled(true);
                    networkDown = false;
                    if (getInstance() != null) {
                        getInstance().webView.reload();
                    }
                }else if(wbData.equalsIgnoreCase("disconnected")){
                    getInstance().setToolbarEnabled(false);
                    networkDown = true;
                    LanguageManager.getLocalized("W81", "WB session is inactive due to network connection");
                    ToastHelper.showToastWithDuration("WB session is inactive due to network connection", -1);
                }
                if(info != null && info.isGroup) {
                    if(wbData.equalsIgnoreCase("enabled")) {
                        info.disabled = false;
                    } else if(wbData.equalsIgnoreCase("disabled")) {
                        info.disabled = true;
                    }
                    if(currentWbId.equalsIgnoreCase(wbId) && getInstance() != null) {
                        getInstance().setToolbarEnabled(!info.disabled);
                        getInstance().endIndicator.setVisibility(info.disabled ? View.VISIBLE : View.GONE);
                        getInstance().endIndicator.setText(LanguageManager.formatString("", "'%s' group disabled", info.title));
                    }
                }
                return;
            default:
                return;
        }
        evalJs(js);
    }

    public boolean isRestricted() {
        return false;
    }

    /** After the engine comes back, the session list and the menu that counts it are rebuilt. */
    public void refreshListIfDirty() {
        refreshWbNames();
        MainActivity.getInstance().invalidateOptionsMenu();
    }

    /**
     * For non-group conversations the requested state is combined with isUserOnline, so a caller
     * asking for true can still get a disabled toolbar. While disabled, the touch listener
     * consumes every touch so the page cannot be drawn on; the zoom and scroll buttons are never
     * disabled here.
     */
    private void setToolbarEnabled(boolean enabled) {
        if(currentConversation == null || currentConversation.isGroup != true) {
            enabled = enabled && isUserOnline();
        }
        shapeButton.setEnabled(enabled);
        pixelText.setEnabled(enabled);
        fillColorButton.setEnabled(enabled);
        fontColorButton.setEnabled(enabled);
        fontPickerButton.setEnabled(enabled);
        lineColorButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        final boolean finalEnabled = enabled;
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return finalEnabled == true ? false : true;
            }
        });
        MainActivity.getInstance().invalidateOptionsMenu();

    }

    /**
     * Setting the flag before the event lets END_RECEIVED disable the toolbar and show the ended
     * text.
     */
    public void markRemoteEnded(WhiteboardItem wbInfo) {
        if(wbInfo != null) {
            wbInfo.remoteEnded = true;
            sendStateEvent(WhiteboardEvent.END_RECEIVED, wbInfo.sessionId, null);
        }
    }

    /**
     * Returning false leaves console messages to the WebView's default handling.
     */
    private class WhiteboardChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return false;
        }
    }

    private class WhiteboardViewClient extends WebViewClient {

        //Handles Whiteboard Events reported from APP
        private boolean handleWbUrl(String url) {
            boolean isWbUrl = false;
            String[] tokens = url.split("_");

            if(tokens.length == 0 || tokens[0].contains("wbmsg") == false)
                return isWbUrl;

            isWbUrl = true;
            int start = url.indexOf('_') + 1;
            int sessionEnd = url.indexOf('#');
            String sessionId = url.substring(start, sessionEnd);
            String payload = url.substring(url.lastIndexOf('#') + 1);
            StringBuffer errCode = new StringBuffer();
            WhiteboardItem item = WhiteboardFragment.findWbSession(sessionId);
            if(item != null) {
                // Only payloads the engine accepts are stored in history; a subscription failure
                // shows the subscription prompt, and other failures switch the current line colour
                // to the accent colour.
                MOCA_STATUS_CODE res = sendWbIm(item.sessionId, payload);
                if (res == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    List<WhiteboardEntry> list = item.history;
                    addHistoryEntry(errCode.toString(), payload, list);
                    item.history = list;
                } else if(res == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED) {
                    AppUtils.showSubscriptionRequired();
                }else {
                    //Technical error
                    sendStateEvent(WhiteboardEvent.LINE_COLOR, currentWbId, colorToHex(ContextCompat.getColor(MainActivity.getInstance(), R.color.colorAccentIndigo)));
                }
            }

            return isWbUrl;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                if(url.contains("WBCanvas.php?canvaswidth")) {
                    loadingIndicator.setVisibility(View.GONE);
                    sendStateEvent(WhiteboardEvent.START_SESSION, currentWbId, MainActivity.accountInfo.displayName);
                    restoreWbState(currentWb);
                    List<WhiteboardEntry> list = currentWb.history;
                    replayHistory(list);
                }
            } catch (Exception e) {
            }

            // With a current session, the toolbar is enabled only if the peer has not ended it and
            // canEditWb agrees; with no session, canEditWb alone decides.
            boolean enabled = false;
            if(TextUtils.isEmpty(currentWbId) == false) {
                WhiteboardItem wb = findWbSession(currentWbId);
                if(wb != null) {
                    enabled = wb.remoteEnded == false;
                    if(enabled == true)  //Enable only when remote user online
                        enabled = canEditWb();
                }
            } else {
                enabled = canEditWb();
            }
            setToolbarEnabled(enabled);
            if(loadFailed == true) {
                showServerError();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadFailed = false;
            if(url.contains("WBCanvas.php?canvaswidth")) {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            loadFailed = true;
            if(error != null) {
               LanguageManager.getLocalized("W83", "Unable to load WB. Try again later.");
               ToastHelper.showToastWithDuration("Unable to load WB. Try again later.", -1);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            loadFailed = true;
            AppUtils.showSslErrorDialog(contentType, handler);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            try {
                if(handleWbUrl(url)) {
                    handled = true;
                } else {
                    if (url.startsWith("mocawbservices://")) {
                        handled = true;
                    }
                }
            } catch (Exception e) {
                handled = false;
            }
            return handled;
        }
    }

    private void bindViews(View rootView) {
        // Colours start as black on every view creation, before restoreWbState applies a session's
        // saved colours.
        fillColor = lineColor = fontColor = Color.BLACK;
        rootLayout = (RelativeLayout)rootView.findViewById(R.id.wbfRlWBRoot);
        HorizontalScrollView hsvToolbar = (HorizontalScrollView)rootView.findViewById(R.id.wbfHsvWBToolbar);
        shapeButton = (ImageView)rootView.findViewById(R.id.wbfIvShapes);
        pixelText = (TextView)rootView.findViewById(R.id.wbfTvPixel);
        endIndicator = (TextView)rootView.findViewById(R.id.wbfTvEndIndicator);
        loadingIndicator = (TextView)rootView.findViewById(R.id.wbfTvIndicator);
        lineColorButton = (ImageView)rootView.findViewById(R.id.wbfIvLineColor);
        fontColorButton = (ImageView)rootView.findViewById(R.id.wbfIvFontColor);
        fontPickerButton = (ImageView)rootView.findViewById(R.id.wbfIvFontPicker);
        fillColorButton = (ImageView)rootView.findViewById(R.id.wbfIvFillColor);
        zoomButton = (ImageView)rootView.findViewById(R.id.wbfIvZoomInOut);
        scrollButton = (ImageView)rootView.findViewById(R.id.wbfIvScroll);
        deleteButton = (ImageView)rootView.findViewById(R.id.wbfIvDeleteShapes);
        webView = (WhiteboardWebView)rootView.findViewById(R.id.wbfWvLoadWB);

        // The whiteboard page needs JavaScript for the evalJs calls and DOM storage; WebView zoom
        // is off.
        WebSettings webSettings =  webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);

        hsvToolbar.setBackgroundColor(MainActivity.getHighlightColor());
        webView.setBackgroundColor(Color.WHITE);
        lineColorButton.setColorFilter(Color.WHITE);

        shapeButton.setOnClickListener(this);
        pixelText.setOnClickListener(this);
        fillColorButton.setOnClickListener(this);
        fontPickerButton.setOnClickListener(this);
        fontColorButton.setOnClickListener(this);
        lineColorButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        scrollButton.setOnClickListener(this);

        shapeButton.setImageResource(shapeIcons[shapeIndex]);
        pixelText.setText(pixelSizes[lineWidthIndex]);
        fillColorButton.setColorFilter(fillColor);
        fontColorButton.setColorFilter(fontColor);
        lineColorButton.setColorFilter(lineColor);

        // Both clients are attached last, after all views exist, since their callbacks touch the
        // toolbar views.
        webView.setWebViewClient(new WhiteboardViewClient());
        webView.setWebChromeClient(new WhiteboardChromeClient());

    }

    /**
     * The WebView is switched to a software layer so its drawing cache can be read; a null cache
     * gives null, and callers then save nothing.
     */
    public Bitmap captureCanvas() {
        webView.setDrawingCacheEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.buildDrawingCache();
        Bitmap b = webView.getDrawingCache();
        if(b == null)
            return null;
        b = Bitmap.createBitmap(b);
        return b;
    }

    /**
     * Only the "ReceivedWBMsg" action is handled. For the shown session, every history entry whose
     * IM id matches the command ignoring case is replayed; for other sessions the id is marked
     * unread only while the app is in the foreground.
     */
    public void onWbMessageReceived(String functionName, WhiteboardItem wbInfo, String command) {

        switch(functionName) {
            case "ReceivedWBMsg": {
                boolean onWb = currentWbId.equalsIgnoreCase(wbInfo.sessionId);
                if(onWb) {
                    wbInfo.unread = false;
                    for(int count = 0; count < wbInfo.history.size(); count++) {
                        WhiteboardEntry history = wbInfo.history.get(count);
                        if (history.imId.equalsIgnoreCase(command)) {
                            String m = history.message;
                            sendStateEvent(WhiteboardEvent.RECEIVED_MSG, wbInfo.sessionId, m);
                        }
                    }
                } else {
                    if(wbInfo.unread == true && unreadWbIds.contains(wbInfo.sessionId) == false && MainActivity.getInstance().isInBackground(false) == false) {
                        unreadWbIds.add(wbInfo.sessionId);
                    }
                }
            }
            break;
        }

    }

    /**
     * A Contact starts a new engine session and returns early if that fails; a WhiteboardItem
     * reopens an existing one. A session not yet registered is created from the conversation, the
     * session is marked read, and a WB call entry is added when no active call id matches it.
     */
    public void setSession(Object data) {
        if(data instanceof Contact) {
            currentConversation = (Contact) data;
            currentConversation.normalize();
            currentWbName = currentConversation.displayName;
            currentWbId = startWbSession(currentConversation.mobileNo, currentConversation.groupId);
            currentWb = findWbSession(currentWbId);
            if(TextUtils.isEmpty(currentWbId))
                return;
        } else if(data instanceof WhiteboardItem) {
            WhiteboardItem wb = (WhiteboardItem) data;
            currentWb = wb;
            currentWbId = wb.sessionId;
            currentConversation = findOrCreateConversation(wb.groupId, wb.mobileNo);
            MainActivity.getInstance().setWidgetInfo(currentConversation);
            currentWbName = currentWb.title;
        }

        if(currentWb == null && currentConversation != null) {
            WhiteboardItem wb = new WhiteboardItem();
            currentWb = wb;
            wb.sessionId = currentWbId;
            wb.mobileNo = currentConversation.mobileNo;
            wb.groupId = currentConversation.groupId;
            wb.isGroup = currentConversation.isGroup;
            wb.title = currentConversation.displayName;
            wb.liveConf = currentConversation.isMeeting;
            wbSessions.add(wb);
        }

        if(currentWb != null && currentWb.unread)
            currentWb.unread = false;

        boolean found = false;
        List<String> sessionIds = AppController.getInstance().getActiveCallIds();
        for(String id : sessionIds) {
            if(id.equals(currentWb.sessionId)) {
                found = true;
                break;
            }
        }
        if(found == false || sessionIds.size() == 0) {
            CallInfo call = AppController.getInstance().createCallSession(currentWb.mobileNo, currentWb.title, true);
            call.sessionId = call.callId = currentWb.sessionId;
            call.displayName = currentWb.title;
            call.isConference = currentWb.isGroup;
            call.groupId = currentWb.groupId;
            call.callType = CallType.WB;
            AppController.getInstance().addCall(call);
        }
    }

    /**
     * Returns names, not paths, of files ending in ".txt" directly in dirPath; an unreadable or
     * missing directory gives an empty list.
     */
    public List<String> listTxtFiles(File dirPath) {
        File file = dirPath;
        File[] listOfFiles = file.listFiles();
        List<String> strings = new ArrayList<>();
        File f;

        if(listOfFiles != null){
            for (int i = 0; i < listOfFiles.length; i++) {
                f = listOfFiles[i];
                if(f.isDirectory() == true) {
                    listTxtFiles(f);
                } else {
                    String fileName = f.getName();
                    if(fileName.endsWith(".txt")) {
                        strings.add(fileName);
                    }
                }
            }
        }

        return strings;
    }

    /**
     * The PDF page is the size of the bitmap in pixels, drawn on a white background. A write error
     * deletes the file and the path is still returned, so notifySaved checks that the file exists.
     */
    private File buildPdf(Bitmap bMap, String fileName) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        // create a new document
        PdfDocument document = new PdfDocument();
        // crate a page description
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bMap.getWidth(), bMap.getHeight(), 1).create();

        // start a page
        PdfDocument.Page page = document.startPage(pageInfo);
        // draw the snapshot on the page
        Canvas pageCanvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ffffff"));
        pageCanvas.drawPaint(paint);
        // The scaled copy has the same size as the source, so the snapshot is drawn at full size
        // on a page of exactly that size.
        bMap = Bitmap.createScaledBitmap(bMap, bMap.getWidth(), bMap.getHeight(), true);
        paint.setColor(Color.BLUE);
        pageCanvas.drawBitmap(bMap, 0, 0, null);
        // finish the page
        document.finishPage(page);

        // write the document content
        String targetPdf = FileUtils2.getWhiteboardDir() + fileName + "_WB.pdf";
        File filePath = new File(targetPdf);
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            document.writeTo(out);
        } catch (IOException e) {
            filePath.delete();
        }
        // close the document
        document.close();
        return filePath;
    }

    /**
     * Files are named by the current time in milliseconds, so snapshots do not overwrite each
     * other; an I/O error returns null and notifySaved then does nothing.
     */
    public File saveSnapshotFile(Bitmap b) {
        String path = FileUtils2.getWhiteboardDir() + "WB_" + System.currentTimeMillis() + ".png";
        File f = new File(path);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            return null;
        }
        return f;
    }

    /**
     * Nothing is posted for a null or missing file. The file is opened through the FileProvider
     * with read permission granted; the title comes from the extension, and only snapshots get the
     * picture preview. Callers pass id 1 for snapshots and 2 for PDFs, so each kind replaces its
     * own earlier notification.
     */
    private void notifySaved(File f, Bitmap b, int notifId) {
        if(f != null && f.exists() == true) {
            String path = f.getPath();
            String title = "";

            NotificationManager notifManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = FileProvider.getUriForFile(MainActivity.getInstance(), (MainActivity.getInstance().getPackageName() + ".provider"), f);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "*/*");

            if (path.endsWith(".png") == true) {
                title = "Whiteboard snapshot is taken";
            } else {
                title = "Whiteboard PDF file is created";
            }
            PendingIntent pIntent = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(getActivity()).setContentTitle(title).setContentIntent(pIntent)
                    .setSmallIcon(R.drawable.app_icon);
            if (title.contains("snapshot"))
                builder = builder.setLargeIcon(b).setStyle(new Notification.BigPictureStyle().bigPicture(b));
            Notification notif = builder.build();
            notifManager.notify(notifId, notif);
        }
    }

    /**
     * Only one-to-one conversations react: a matching contact takes the new presence text, then
     * the toolbar is re-evaluated, which checks presence through isUserOnline.
     */
    public void onConfChanged(String confId, String state) {
        if(currentConversation != null && currentConversation.isGroup != true) {
            if(currentConversation.mobileNo.equalsIgnoreCase(confId)) {
                if (state != null)
                     currentConversation.presence = state;
            }
            setToolbarEnabled(true);
        }
    }

    /**
     * Any open dialog is always dismissed first, so calling with show false or type 0 is how
     * callers close it. Types: 1 shapes, 2 line widths, 3 session switch list, 4 font picker, 5
     * import/export.
     */
    private void showOptionsDialog(boolean show, int dialogType, String title) {
        String[] items;
        if(popupDialog != null) {
            if(popupDialog.isShowing())
                popupDialog.dismiss();
            popupDialog = null;
        }

        if(show == false || title == null || dialogType == 0) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout =  inflater.inflate(R.layout.whiteboard_dialog, null);
        TextView tvTitle = (TextView)dialogLayout.findViewById(R.id.wbdTvDialogTitle);
        ListView listView = (ListView)dialogLayout.findViewById(R.id.wbdLvList);

        LinearLayout llFontPicker = (LinearLayout)dialogLayout.findViewById(R.id.wbdLlFontPickerContainer);
        LinearLayout llImportExportContainer = (LinearLayout)dialogLayout.findViewById(R.id.wbdLlImportExportContainer);
        LinearLayout llBtnContainer = (LinearLayout)dialogLayout.findViewById(R.id.wbdBtnContainer);
        Button btnCancel = (Button)dialogLayout.findViewById(R.id.wbdBtnCancel);
        Button btnOk = (Button)dialogLayout.findViewById(R.id.wbdBtnOk);
        Spinner fontNameSpinner = (Spinner)dialogLayout.findViewById(R.id.wbdSpFontName);
        Spinner fontStyleSpinner = (Spinner)dialogLayout.findViewById(R.id.wbdSpFontStyle);
        Spinner fontSizeSpinner = (Spinner)dialogLayout.findViewById(R.id.wbdSpFontSize);

        tvTitle.setBackgroundColor(MainActivity.getSecondaryColor());
        llBtnContainer.setBackgroundColor(MainActivity.getThemeColorPrimary());
        btnCancel.setBackground(null);
        btnOk.setBackground(null);
        listView.setBackgroundColor(MainActivity.getThemeColorPrimary());
        llFontPicker.setBackgroundColor(MainActivity.getThemeColorPrimary());
        llImportExportContainer.setBackgroundColor(MainActivity.getThemeColorPrimary());

        // The list serves types 1 to 3; type 4 shows the font spinners with OK and Cancel, and
        // type 5 shows the import/export entries.
        listView.setVisibility(dialogType == 4 || dialogType == 5 ? View.GONE : View.VISIBLE);
        llFontPicker.setVisibility(dialogType == 4 ? View.VISIBLE : View.GONE);
        llImportExportContainer.setVisibility(dialogType == 5 ? View.VISIBLE : View.GONE);
        llBtnContainer.setVisibility(dialogType == 4 ? View.VISIBLE : View.GONE);

        AdapterView.OnItemClickListener itemClickListener = null;

        switch(dialogType) {

            case 1:
                tvTitle.setText(title);
                listView.setAdapter(new WhiteboardListAdapter(getActivity(), shapeIcons, shapeLabels, true));
                itemClickListener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onShapeSelected(parent, view, position, id);
                    }
                };
                listView.setOnItemClickListener(itemClickListener);
                break;

            case 2:
                tvTitle.setText(title);
                listView.setAdapter(new WhiteboardListAdapter(getActivity(), null, pixelSizes, true));
                itemClickListener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onLineWidthSelected(parent, view, position, id);
                    }
                };
                listView.setOnItemClickListener(itemClickListener);
                break;

            case 3:

                refreshWbNames();
                // The count in the title is the filtered list size, so two other read sessions
                // give "WB Active List(2)".
                tvTitle.setText(title + "(" + wbNames.size() + ")");
                items = new String[wbNames.size()];
                if(wbSessions.size() != 0) {
                    for(int count = 0; count < items.length; count++) {
                        items[count] = wbNames.get(count);
                    }
                }
                listView.setAdapter(new WhiteboardListAdapter(getActivity(), null, items, true));
                itemClickListener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onWbSessionSelected(parent, view, position, id);
                    }
                };
                listView.setOnItemClickListener(itemClickListener);
                break;

            case 4:

                tvTitle.setText(title);

                // Always true for type 4, because the visibility rules above show the font picker
                // for that type.
                if(llFontPicker.getVisibility() == View.VISIBLE) {
                    //Initialize the font name, font size and font style spinner
                    ArrayAdapter<CharSequence> aaFontName = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, fontNames);
                    ArrayAdapter<CharSequence> aaFontSize = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, fontSizes);
                    ArrayAdapter<CharSequence> aaFontStyle = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, fontStyles);

                    aaFontName.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    aaFontSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    aaFontStyle.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    fontNameSpinner.setAdapter(aaFontName);
                    fontStyleSpinner.setAdapter(aaFontStyle);
                    fontSizeSpinner.setAdapter(aaFontSize);

                    // Spinners open at the stored indexes, so the picker shows the last confirmed
                    // font.
                    fontSizeSpinner.setSelection(fontSizeIndex);
                    fontNameSpinner.setSelection(fontNameIndex);
                    fontStyleSpinner.setSelection(fontStyleIndex);

                    btnCancel.setOnClickListener((v) -> {
                        onFontCancelClicked(v);
                    });

                    btnOk.setOnClickListener((v) -> {
                        onFontOkClicked(fontSizeSpinner, fontNameSpinner, fontStyleSpinner, v);
                    });

                }

                break;

            case 5:
                tvTitle.setText(title);
                TextView tvSaveToPdf, tvLoadShape, tvSaveToText;
                tvSaveToPdf = (TextView)dialogLayout.findViewById(R.id.wbdTvSaveToPDF);
                tvSaveToText = (TextView)dialogLayout.findViewById(R.id.wbdTvSaveToText);
                tvLoadShape = (TextView)dialogLayout.findViewById(R.id.wbdTvLoadShapeFile);

                // These entries route to the fragment's onClick, which handles PDF export, history
                // save and file loading.
                tvSaveToPdf.setOnClickListener(this);
                tvSaveToText.setOnClickListener(this);
                tvLoadShape.setOnClickListener(this);
                break;

        }

        builder.setView(dialogLayout);
        popupDialog = builder.create();
        popupDialog.show();

        // Width is set after show because the dialog's window attributes are applied once it is
        // shown; the height follows the content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(popupDialog.getWindow().getAttributes());
        lp.width = ScreenUtils.dpToPx(380);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        popupDialog.getWindow().setAttributes(lp);
    }

    /**
     * Any existing picker is dismissed first so only one is open; the title is passed to
     * onColorChosen, which uses it to decide which colour changes.
     */
    private void showColorDialog(boolean show, int color, String title){
        if(colorPicker != null)
        {
            colorPicker.dismiss();
            colorPicker = null;
        }
        if(show == false)
            return;

        colorPicker = new ColorPickerDialogFragment(true);
        colorPicker.showDialog(color, false, 3, 2, title);
        colorPicker.setColorListener((accepted, type, alternateText, isLight) -> {
            onColorChosen(title, accepted, type, alternateText, isLight);
        });
        colorPicker.show(MainActivity.getInstance().getFragmentManagerHost(), "colorpicker");
        AppUtils.hideKeyboard();
    }

    public static void setInstance(WhiteboardFragment fragment) {
        instance = fragment;
    }

    @Override
    public void onAttach(Context context) {
        // The static reference is set before anything else so static IM handlers can reach this
        // fragment as soon as it is attached.
        setInstance(this);
        super.onAttach(context);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Landscape is forced while the whiteboard is shown; onPause releases it, and onResume and
        // configuration changes force it again.
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        View rootView = inflater.inflate(R.layout.whiteboard_fragment, container, false);

        //  Get references to all the Views in layout
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;

        switch(item.getItemId()) {
            // Sends the end marker to the peer before ending the engine session, removes the "wb"
            // feature from a live conference, drops the session from the registry, then navigates:
            // guests go to the call view, others to the chat list or the conversation.
            case R.id.action_wb_end:
            {
                WhiteboardItem wb = findWbSession(currentWbId);
                if(wb != null) {
                    sendWbIm(wb.sessionId,"RW5k");
                    Moca.instance().endWb(wb.sessionId);
                    if(wb.liveConf) {
                        //If the wb has started from the conference, disable the wb
                        CallInfo conferenceCall = AppController.getInstance().findCall(wb.sessionId, wb.sessionId);
                        if(conferenceCall != null && conferenceCall.isConference) {
                            if(conferenceCall.features.contains("wb"))
                                conferenceCall.features.remove("wb");
                        }
                    }
                    endSession(currentWbId, false);

                    if(MainActivity.accountInfo.guest.isOn == false) {
                        if(currentWb.groupDeleted || currentWb.liveConf) {
                            MainActivity.getInstance().showScreen(ScreenType.Chats);
                        }else {
                            MainActivity.getInstance().showScreen(ScreenType.ChatView, currentConversation);
                        }
                    }else{
                        MainActivity.getInstance().showScreen(ScreenType.CallView, currentWbId);
                    }

                    LanguageManager.getLocalized("W84", "WB session ended");
                    ToastHelper.showToastWithDuration("WB session ended", -1);
                }
            }
            break;
            case R.id.action_wb_draw_mode:
            {
                // The option sent is computed from the old mode, so drawing on (1) sends "off",
                // sets the mode to 0 and retitles the item "Draw On". Changing draw mode also
                // turns scrolling off.
                String wbOption = drawMode == 1 ? "off" : "on";
                drawMode = drawMode == 1 ? 0 : 1;
                String text = drawMode == 0 ? "Draw On" : "Draw Off";
                String languageKey = drawMode == 0 ? "V265" : "V266";
                LanguageManager.getLocalized(languageKey, text);
                item.setTitle(text);
                sendStateEvent(WhiteboardEvent.DRAW_MODE, currentWbId, wbOption);

                WhiteboardItem wb = findWbSession(currentWbId);

                if(scrollEnabled)
                {
                    scrollEnabled = false;
                    if(wb != null) {
                        wb.scrollable = false;
                        scrollButton.setColorFilter(Color.BLACK);
                        webView.setScrollable(wb.scrollable);
                    }
                }
            }
            break;
            case R.id.action_wb_expand:
            {
                MainActivity.getInstance().setActionBarVisible(false);
            }
            break;
            case R.id.action_wb_snapshot:
            {
                // Notification id 1 is used, so a new snapshot notification replaces the previous
                // one.
                Bitmap b = captureCanvas();
                if(b != null) {
                    File file = saveSnapshotFile(b);
                    notifySaved(file, b, 1);
                }
            }
            break;
            case R.id.action_wb_count:
            {
                showOptionsDialog(true, 3, "WB Active List");
            }
            break;
            case R.id.action_wb_sessions:
            {
                CallHelper.showConferenceMenu(true, "whiteboard", currentCall);
            }
            break;
            case R.id.action_wb_import_export:
            {
                showOptionsDialog(true, 5, "Import/Export");
            }
            break;
            case R.id.action_wb_reinvite:
            {
                // Requires a whiteboard subscription; clears history and canvas and clears the
                // ended flag, so END_RECEIVED re-enables the toolbar.
                if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Whiteboard)) {
                    WhiteboardItem wb = findWbSession(currentWbId);
                    if (wb != null) {
                        wb.remoteEnded = false;
                        removeWbSession(wb.sessionId, true);
                        evalJs(" DeleteallShapes( '" + escapeJs(wb.sessionId) + "' )");
                        sendStateEvent(WhiteboardEvent.END_RECEIVED, wb.sessionId, null);
                    }
                } else {
                    AppUtils.showSubscriptionRequired();
                }
            }
            break;
            default:
                res = super.onOptionsItemSelected(item);
            break;
        }
        return res;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        showOptionsDialog(false, 0, null);
        if(colorPicker != null) {
            if(colorPicker.isDialogShowing())
                colorPicker.dismiss();
            colorPicker = null;
        }
        AppUtils.dismissDialog();
        CallHelper.showConferenceMenu(false, "", null);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The count excludes the current and unread sessions, and the menu item is hidden when
        // none remain.
        refreshWbNames();
        int count = wbNames.size();
        menu.findItem(R.id.action_wb_count).setVisible(count != 0);
        String countTitle = "Whiteboards(" + count + ")";
        LanguageManager.getLocalized("D288", countTitle);
        menu.findItem(R.id.action_wb_count).setTitle(countTitle);
        menu.findItem(R.id.action_wb_expand).setVisible(false);
        LanguageManager.getLocalized("D289", "End");
        menu.findItem(R.id.action_wb_end).setTitle("End").setVisible(true);
        LanguageManager.getLocalized("", "Sessions");
        menu.findItem(R.id.action_wb_sessions).setTitle("Sessions").setVisible(currentCall != null);

        WhiteboardItem wb = findWbSession(currentWbId);
        // Reinvite appears only for one-to-one sessions the peer has ended.
        if(wb != null && wb.isGroup == false) {
            LanguageManager.getLocalized("D311", "Reinvite");
            menu.findItem(R.id.action_wb_reinvite).setTitle("Reinvite");
            menu.findItem(R.id.action_wb_reinvite).setVisible(wb.remoteEnded);
        }
        menu.findItem(R.id.action_wb_expand).setVisible(false);
        menu.findItem(R.id.action_wb_draw_mode).setVisible(true);

        // Draw mode cannot be toggled when there is no session, the group is deleted or disabled,
        // the peer has ended, the network is down, or canEditWb refuses.
        boolean disabled = wb == null || wb.groupDeleted || wb.disabled || wb.remoteEnded || networkDown;
        if(disabled == false)
            disabled = !canEditWb();
        menu.findItem(R.id.action_wb_draw_mode).setEnabled(!disabled);

        String text = drawMode == 0 ? "Draw On" : "Draw Off";
        String languageKey = drawMode == 0 ? "V265" : "V266";
        LanguageManager.getLocalized(languageKey, text);
        menu.findItem(R.id.action_wb_draw_mode).setTitle(text);
    }

    @Override
    public void onResume() {
        // The subtitle uses the session title, falling back to the contact name. For one-to-one
        // sessions ("sid_c" prefix) the call is found by mobile number, otherwise by session id,
        // and an ended call is ignored.
        super.onResume();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if(currentWb != null) {
            String subTitle;
            if(currentWb.groupDeleted == false) {
                if(TextUtils.isEmpty(currentWb.title)) {
                    subTitle = currentConversation.displayName;
                } else {
                    if(currentCall == null) {
                        if(currentWb.sessionId.startsWith("sid_c"))
                            currentCall = AppController.getInstance().findCallByName(currentWb.mobileNo);
                        else
                            currentCall = AppController.getInstance().findCall(currentWb.sessionId, currentWb.sessionId);
                        if(currentCall != null && currentCall.isEnded())
                            currentCall = null;
                    }
                    subTitle = currentWb.title;
                }
            } else {
                subTitle = currentWb.title;
            }
            MainActivity.getInstance().applyTitleAndHide(true, "Whiteboard", subTitle);
        }
        // Opening the whiteboard counts as reading the call's pending messages.
        if(currentCall != null)
            currentCall.unreadChatCount = 0;
        // Each resume reloads the page after 500 ms, and onPageFinished then restores tool state
        // and replays history.
        rootLayout.postDelayed(() -> loadWbPage(), 500);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.wbfIvShapes:
            {
                // Each drawing tool button refuses with a toast while draw mode is off; zoom,
                // scroll and delete have no such check.
                if(drawMode == 0) {
                    LanguageManager.getLocalized("", "Draw mode is off");
                    ToastHelper.showToastWithDuration("Draw mode is off", -1);
                    return;
                }
                String title = "Select Shape";
                LanguageManager.getLocalized("D261", title);
                showOptionsDialog(true, 1, title);
            }
            break;
            case R.id.wbfTvPixel:
            {
                if(drawMode == 0) {
                    LanguageManager.getLocalized("", "Draw mode is off");
                    ToastHelper.showToastWithDuration("Draw mode is off", -1);
                    return;
                }
                String title = "Select Pixel";
                LanguageManager.getLocalized("D269", title);
                showOptionsDialog(true, 2, title);
            }
            break;
            case R.id.wbfIvFillColor:
            {
                if(drawMode == 0) {
                    LanguageManager.getLocalized("", "Draw mode is off");
                    ToastHelper.showToastWithDuration("Draw mode is off", -1);
                    return;
                }

                // The second click turns fill off and sends "false"; the first sends "true" before
                // the picker opens, and fillEnabled only becomes true once a colour is accepted.
                if(fillEnabled){
                    fillColor = Color.BLACK;
                    fillColorButton.setColorFilter(fillColor);
                    sendStateEvent(WhiteboardEvent.CHANGE_FILL_COLOR, currentWbId, "false");
                    fillEnabled = false;
                } else {
                    sendStateEvent(WhiteboardEvent.CHANGE_FILL_COLOR, currentWbId, "true");
                    showColorDialog(true, fillColor, "Select Fill Color");
                }

            }
            break;
            case R.id.wbfIvFontColor:
            {
                if(drawMode == 0) {
                    LanguageManager.getLocalized("", "Draw mode is off");
                    ToastHelper.showToastWithDuration("Draw mode is off", -1);
                    return;
                }

                if(fontEnabled){
                    fontColor = Color.BLACK;
                    fontColorButton.setColorFilter(fontColor);
                    sendStateEvent(WhiteboardEvent.FONT_COLOR, currentWbId, "#000000");
                    fontEnabled = false;
                } else {
                    showColorDialog(true, fontColor,"Select Font Color");
                }

            }
            break;
            case R.id.wbfIvFontPicker:
            {
                if(drawMode == 0) {
                    LanguageManager.getLocalized("", "Draw mode is off");
                    ToastHelper.showToastWithDuration("Draw mode is off", -1);
                    return;
                }
                showOptionsDialog(true, 4, "Font Picker");
            }
            break;
            case R.id.wbfIvLineColor:
            {
                if(drawMode == 0) {
                    LanguageManager.getLocalized("", "Draw mode is off");
                    ToastHelper.showToastWithDuration("Draw mode is off", -1);
                    return;
                }

                if(lineEnabled){
                    lineColor = Color.BLACK;  //Set the line color to default - Black
                    lineColorButton.setColorFilter(lineColor);
                    sendStateEvent(WhiteboardEvent.LINE_COLOR, currentWbId, "#000000");
                    lineEnabled = false;
                } else {
                    showColorDialog(true, lineColor, "Select Line Color");
                }
            }
            break;
            case R.id.wbfIvZoomInOut:
            {
                zoomEnabled = !zoomEnabled;
                sendStateEvent(WhiteboardEvent.ZOOM_IN_OUT, currentWbId, null);
            }
            break;
            case R.id.wbfIvScroll: {
                scrollEnabled = !scrollEnabled;
                sendStateEvent(WhiteboardEvent.SCROLLABLE, currentWbId, null);
            }
            break;
            case R.id.wbfIvDeleteShapes:
            {
                WhiteboardItem wb = findWbSession(currentWbId);
                if(wb != null) {
                    // The delete marker tells the peer to clear, and handleDeleteMessage handles
                    // it on their side; local history and canvas are cleared whether or not a
                    // session was found.
                    sendWbIm(wb.sessionId, "RGVsZXRl");
                }
                sendStateEvent(WhiteboardEvent.DELETE_SHAPES, currentWbId, null);
            }
            break;

            case R.id.wbdTvSaveToPDF: {
                Bitmap b = captureCanvas();
                if(b != null) {
                    // Image export is named by session name, so exporting the same session again
                    // overwrites its PDF.
                    File file = buildPdf(b, currentWbName);
                    notifySaved(file, null, 2);
                    showOptionsDialog(false, 0, null);
                }
            }
            break;

            case R.id.wbdTvSaveToText: {
                WhiteboardItem wb = findWbSession(currentWbId);
                if(wb == null || wb.history == null)
                    return;
                // The whole history list is written as an object file named after the session,
                // which onShapeFileChosen later reads back and replays.
                String path = FileUtils2.getWhiteboardDir() + currentWbName + "_WB.txt";
                LogUtils.log(logTag, "wbHistory.wbInfo size: " + wb.history.size());
                AppPrefs.writeObjectFile(path, wb.history);
                showOptionsDialog(false, 0, null);
            }
            break;

            case R.id.wbdTvLoadShapeFile: {
                // The directory is listed again for each use, and the chosen position is resolved
                // against a fresh listing in onShapeFileChosen; with no .txt files nothing is
                // shown and the options dialog just closes.
                if(listTxtFiles(wbDir).size() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
                    LanguageManager.getLocalized("", "Export");
                    builder.setTitle("Export");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
                    int length = listTxtFiles(wbDir).size();
                    for (int i = 0; i < length; i++) {
                        LogUtils.log(logTag, "fileNames:" + listTxtFiles(wbDir).get(i));
                        arrayAdapter.add(listTxtFiles(wbDir).get(i));

                    }
                    builder.setAdapter(arrayAdapter, (dialog, which) -> {
                        onShapeFileChosen(dialog, which);
                    });
                    builder.show();
                }
                showOptionsDialog(false, 0,null);
            }
            break;
        }
    }
}
