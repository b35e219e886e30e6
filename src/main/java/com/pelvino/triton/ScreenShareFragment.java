/*
 * Runs the full-screen view of one conference screen-share session. `loadSession` looks up the
 * call and the contact who shares; `onCreateView` then binds the views, sets up the WebView and
 * click handlers, and calls `refreshView`. `refreshView` reads `peer` and `session` without null
 * checks, so `loadSession` must find a call before the view is created. `refreshView` drives the
 * screen from `session.screenShareState`. Accept joins and moves to Connecting, then Connected,
 * which loads `joinUrl`. Reject or hang-up leaves and moves to End, which resets the state and
 * goes back. A static instance, set in `onAttach` and cleared in `onDestroy`, answers
 * `isSessionActive`, and the action bar hides 5 seconds after it is shown.
 */
package com.pelvino.triton;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvino.triton.apputils.AnimatedClickListener;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.VibrationPlayer;
import com.pelvino.triton.apputils.ViewFeedback;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.List;

public class ScreenShareFragment extends BaseFragment implements View.OnClickListener, ViewFeedback.ClickCallback, AnimatedClickListener.AnimationCallback
{
    //region SETUP
    private ChatHelper.Contact   peer    = null;
    private ChatHelper.CallInfo session = null;
    //endregion

    //region INSTANCE
    private static ScreenShareFragment currentInstance = null;
    //endregion

    //region CUSTOM METHODS
    private void    startSharing()
    {
        // Joins the SDK sharing for this session id; any status other than OK leaves
        // `screenShareState` unchanged, so the accept/reject buttons stay as they were.
        MOCA_STATUS_CODE error = Moca.instance().conferenceSharingJoin(this.session.sessionId);

        if  (error != MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            LanguageManager.getLocalized("W107", "Unable to process. Try again later");
            ToastHelper.showToastWithDuration("Unable to process. Try again later", contentType.ordinal());
        }
        else
        {
            // On success the "ss" sound entry for this session id is removed before the state
            // moves on.
            VibrationPlayer.getInstance().removeSound(this.session.sessionId, "ss");
            this.session.screenShareState  = ChatHelper.CallState.Connecting;
            // A Connecting refresh sets the state to Connected and posts the refresh that loads
            // the page.
            refreshView();
        }
    }
    
    /**
     * Returns the most recently attached fragment, or null before any attach or after `onDestroy`.
     */
    public static  ScreenShareFragment  getInstance()
    {
        return(currentInstance);
    }
    
    private void    leaveSharing(String how)
    {
        // Only "reject" and "end" act, and both do the same thing; any other string does nothing.
        switch(how)
        {
            case"reject":
            case"end":
                Moca.instance().conferenceSharingLeave(this.session.sessionId);
                VibrationPlayer.getInstance().removeSound(this.session.sessionId, "ss");
                // With End set, `refreshView` pops this screen if it is the current one.
                this.session.screenShareState  = ChatHelper.CallState.End;
                refreshView();
                break;
        }
    }
    
    /**
     * Enables JavaScript, window opening, plugins, and media that plays without a user gesture for
     * the shared page.
     */
    private void    setupWebView()
    {
        WebSettings settings    = this.webView.getSettings();
        
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setMediaPlaybackRequiresUserGesture(false);
        
        this.webView.setWebChromeClient(new WebChromeClient()
        {
            // Returning false keeps WebView's default console handling; progress updates are
            // ignored.
            @Override public boolean onConsoleMessage(ConsoleMessage consoleMessage)  {return(false);}
            @Override public void onProgressChanged(WebView view, int newProgress)    {}
        });

        this.webView.setWebViewClient(new ScreenShareWebClient());
    }
    
    /**
     * Returns true only while an instance exists and reports itself active. A null or empty id
     * matches any session; otherwise the ids must be equal, so asking for "c2" while "c1" is shown
     * gives false.
     */
    public static      boolean isSessionActive(String sessionId)
    {
        boolean rc  = false;
        
        if  (currentInstance != null && currentInstance.isCurrentlyActive())
        {
            if  (TextUtils.isEmpty(sessionId))
                rc  = true;
            else if ((currentInstance.session != null) && currentInstance.session.sessionId.equals(sessionId))
                rc  = true;
        }
        
        return(rc);
    }
    
    /**
     * Defers page, start and navigation handling to the WebViewClient defaults and reports load
     * errors to the user.
     */
    private class   ScreenShareWebClient    extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return(super.shouldOverrideUrlLoading(view, request));
        }
    
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            String errorText   = "" + error;
            
            // This overload also fires for failed subresources, so one broken image on the page
            // also shows the toast.
            if  (error != null)
            {
                LanguageManager.getLocalized("", "Unable to load page. Try again later.");
                ToastHelper.showToastWithDuration("Unable to load page. Try again later.", -1);
            }
        }
    
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            String  errorText   = "" + error;
            
            // The dialog receives the `SslErrorHandler`; the load stays pending until something on
            // that handler calls proceed or cancel.
            AppUtils.showSslErrorDialog(contentType, handler);
        }
    }
    
    /**
     * Runs through `hideControlsTask`, 5 seconds after the last `showControls`.
     */
    private void    hideControls()
    {
        MainActivity.getInstance().setActionBarVisible(false);
    }
    
    private void    onPopupItemSelected(int position, boolean selected, PopupMenu2.MenuItem2 item)
    {
        // Unselected events do nothing except close the menu below.
        if  (selected)
            switch(item.key)
            {
                case"end"       :   leaveSharing(item.key);                                                 break;
                case"sessions"  :   CallHelper.showConferenceMenu(true, "screenshare", this.session);       break;
                // Flips `videoViewVisible` and passes the new value to the overlay, so the menu
                // label reads the opposite next time.
                case"video view" :  VideoOverlay.setVisible((this.videoViewVisible = !this.videoViewVisible));  break;
            }
        
        // The menu is closed after every event, whether or not an item was chosen.
        showPopupMenu(false);
    }
    
    /**
     * Runs 2 seconds after a Connecting refresh; the state is Connected by then, so this pass
     * shows the WebView and loads `joinUrl`.
     */
    private void    refreshStateDelayed()
    {
        refreshView();
    }
    
    private void    setupClickListeners()
    {
        // The three call buttons get a bounce animation reporting to this fragment; the chat
        // button uses a plain click and goes through `onClick`.
        AnimatedClickListener.setupClickAnimation(this.hangupImage, R.anim.bounce, this);
        AnimatedClickListener.setupClickAnimation(this.acceptImage, R.anim.bounce, this);
        AnimatedClickListener.setupClickAnimation(this.rejectImage, R.anim.bounce, this);
        this.chatNewImage.setOnClickListener(this);
        
        // a short tap on the shared screen brings the controls back
        this.webView.setOnTouchListener(new View.OnTouchListener()
        {
            // Stays -1 until the first ACTION_DOWN.
            private long    downTime    = -1;
            
            @Override public boolean onTouch(View v, MotionEvent event)
            {
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        this.downTime   = System.currentTimeMillis();
                        break;
    
                    case MotionEvent.ACTION_UP:
                        // For example, down at 1000 ms and up at 1150 ms gives 150 < 200, so the
                        // controls show. Returning false below lets the WebView still handle the
                        // touch.
                        if  ((System.currentTimeMillis() - this.downTime) < 200)
                            showControls();
                        break;
                }
        
                return(false);
            }
        });
    }
    
    private static      void    setInstance(ScreenShareFragment instance)
    {
        currentInstance = instance;
    }
    
    private void    showControls()
    {
        MainActivity.getInstance().setActionBarVisible(true);
    
        // Removing the pending hide first makes each call restart the 5-second timer instead of
        // queuing extra hides.
        this.handler.removeCallbacks(this.hideControlsTask);
        this.handler.postDelayed(this.hideControlsTask, 5000);
    }
    
    private void    showPopupMenu(boolean show)
    {
        // Any existing popup is always dismissed and dropped, so false just closes it and true
        // builds a fresh one.
        if  (this.popupMenu != null)
        {
            if  (this.popupMenu.isShowing())
                this.popupMenu.dismiss();
            
            this.popupMenu  = null;
        }
        
        if  (show)
        {
            String  label;
    
            this.menuItems.clear();
            
            // The video toggle appears only for an active video session; its label follows the
            // current overlay visibility.
            if  (this.session.isVideo() && this.session.isActive())
            {
                label   = this.videoViewVisible? "Hide video view":"Show video view";
                
                LanguageManager.getLocalized("", label);
                this.menuItems.add(new PopupMenu2.MenuItem2("video view", -1, label));
            }
            
            LanguageManager.getLocalized("", "Sessions");
            this.menuItems.add(new PopupMenu2.MenuItem2("sessions", -1, "Sessions"));
            LanguageManager.getLocalized("D289", "End");
            this.menuItems.add(new PopupMenu2.MenuItem2("end", -1, "End"));
            
            FragmentActivity    activity    = getActivity();
            
            this.popupMenu  = new PopupMenu2(activity, -1, null, null);
            this.popupMenu.setItems(this.menuItems, (position, selected, item) -> onPopupItemSelected(position, selected, item));
            // The popup is 200 dp wide on normal or small screens, otherwise 260 dp.
            this.popupMenu.setWidth(ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall? 200:260));
            this.popupMenu.setItemPadding(ScreenUtils.dpToPx(10));
            this.popupMenu.setCancelableOnTouchOutside(true);
            this.popupMenu.setGravity(Gravity.TOP | Gravity.END);
            this.popupMenu.setTitleEnabled(false);
            this.popupMenu.show();
        }
    }
    //endregion

    //region CALLBACKS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Binds every view that `refreshView` and the click setup use; these must be set before
        // either runs.
        View    view                = inflater.inflate(R.layout.screen_share_fragment, container, false);
        
        this.headerLayout           = (LinearLayout)    view.findViewById(R.id.ssfLlHeader);
        this.displayNameText        = (TextView)        view.findViewById(R.id.ssfTvDisplayName);
        this.statusText             = (TextView)        view.findViewById(R.id.ssfTvStatus);
        this.acceptRejectHolder     = (LinearLayout)    view.findViewById(R.id.ssfLlAcceptRejectHolder);
        this.acceptImage            = (ImageView)       view.findViewById(R.id.ssfIvAccept);
        this.rejectImage            = (ImageView)       view.findViewById(R.id.ssfIvReject);
        this.chatNewImage           = (ImageView)       view.findViewById(R.id.ssfIvChatNew);
        this.hangupImage            = (ImageView)       view.findViewById(R.id.ssfIvHangup);
        this.webView                = (WebView)         view.findViewById(R.id.ssfWvScreenShare);
    
        // The WebView is configured before `refreshView`, because a Connected state loads the page
        // right away.
        setupWebView();
        setupClickListeners();
        refreshView();
    
        return(view);
    }
    
    /**
     * Clearing the static instance makes `isSessionActive` and `getInstance` report nothing from
     * now on.
     */
    @Override public void   onDestroy()                                                 {setInstance(null); super.onDestroy();}
    /**
     * Undoes the landscape lock set in `onAttach`.
     */
    @Override public void   onDetach()                                                  {super.onDetach(); MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);}
    /**
     * The More item opens the popup menu; other items go to the base class.
     */
    @Override public boolean    onOptionsItemSelected(MenuItem item)                    {if (item.getItemId() == R.id.action_chat_more_menu) {showPopupMenu(true); return(true);} return(super.onOptionsItemSelected(item));}
    /**
     * Closes the popup and any dialog, and cancels the pending hide so the action bar is not
     * changed while paused; `onResume` restarts the timer.
     */
    @Override public void   onPause()                                                   {super.onPause(); showPopupMenu(false); AppUtils.dismissDialog(); this.handler.removeCallbacks(this.hideControlsTask);}
    /**
     * The More icon is tinted white and shown only while the share is Connected; `refreshView`
     * invalidates the menu so this is evaluated again on each state change.
     */
    @Override public void   onPrepareOptionsMenu(Menu menu)                             {Drawable drawable = ImageUtils.getTintedDrawable(R.drawable.ic_more_vertical, Color.WHITE, MainActivity.getTabColor(true)); MenuItem item = menu.findItem(R.id.action_chat_more_menu); LanguageManager.getLocalized("D45", "More"); item.setTitle("More"); menu.findItem(R.id.action_chat_more_menu).setIcon(drawable).setVisible(this.session.screenShareState == ChatHelper.CallState.Connected);}
    
    @Override
    public void onResume()
    {
        // The session is read before `super.onResume`; if it is null, the method returns before
        // the controls are shown or the timer is started.
        ChatHelper.CallInfo  call    = this.session;
        
        super.onResume();

        if  (call == null)
            return;

        // Video calls never show the chat button.
        if  (call.isVideo())
            this.chatNewImage.setVisibility(View.GONE);

        showControls();
    }
    
    /**
     * Only the "end" event runs the view's action; all other events are ignored.
     */
    @Override public void   onEvent(String event, View view)                            {if (event.equals("end")) onActionDone(view);}
    /**
     * The four call or chat views flash first and act through the callback; any other view acts at
     * once.
     */
    @Override public void   onClick(View v)                                             {switch(v.getId()){case R.id.ssfIvAccept:case R.id.ssfIvChatNew:case R.id.ssfIvHangup:case R.id.ssfIvReject: ViewFeedback.flashHighlight(v, 0, this); break; default: onActionDone(v); break;}}
    /**
     * A null or empty URL leaves the WebView unchanged.
     */
    public void             loadPage(String url)                                        {if (!TextUtils.isEmpty(url)) this.webView.loadUrl(url);}

    @Override
    public void onActionDone(View view)
    {
        // Views not listed, including the chat button, have no action here.
        switch(view.getId())
        {
            case R.id.ssfIvAccept   : {startSharing(); break;}
            case R.id.ssfIvReject   : {leaveSharing("reject"); break;}
            case R.id.ssfIvHangup   : {leaveSharing("end"); break;}
        }
    }
    //endregion

    public void loadSession(Object info)
    {
        // The argument must be the conference id String; anything else throws ClassCastException.
        String conferenceId   = (String)info;
        
        // If no call is found, `session` and `peer` keep their previous values.
        if  ((this.session = AppController.getInstance().findCall(conferenceId, null)) != null)
        {
            // The peer is the party that shares its screen; a call's number is the own id in a conference.
            String  sharer  = this.session.getSharerId();

            if  (sharer == null)
                sharer  = this.session.number;

            this.peer  = AppController.getInstance().findContact(sharer);
            
            // The own user is replaced by the self contact even if a contact was found above.
            if  (MainActivity.isOwnUser(sharer))
                this.peer   = ChatHelper.Contact.self(true);
        }
    }
    
    public boolean    isPersistent()  {return(false);}
    /**
     * Hides the WebView on every pass; only the Connected branch shows it again.
     */
    public void refreshView()
    {
        MainActivity.getInstance().invalidateOptionsMenu();
        this.displayNameText.setText(this.peer.displayName);
        this.webView.setVisibility(View.GONE);
        
        switch(this.session.screenShareState)
        {
            // None changes nothing apart from the WebView hidden above.
            case None           :   break;
            case Incoming       :   LanguageManager.getLocalized("D317", "Incoming screen share"); this.statusText.setText("Incoming screen share"); this.acceptRejectHolder.setVisibility(View.VISIBLE); if (this.session.isVideo()) this.chatNewImage.setVisibility(View.GONE); else this.chatNewImage.setVisibility(View.VISIBLE); break;
            // Connecting shows its status and moves to Connected on the refresh two seconds later
            case Connecting     :   LanguageManager.getLocalized("W79", "Connecting..."); this.statusText.setText("Connecting..."); this.acceptRejectHolder.setVisibility(View.GONE); this.session.screenShareState  = ChatHelper.CallState.Connected; new Handler().postDelayed(() -> refreshStateDelayed(), 2000); break;
            // Reached for Connected, including the refresh posted by Connecting, which has
            // already set the state to Connected.
            case Connected      :   LanguageManager.getLocalized("W80", "Connected"); this.statusText.setText("Connected"); this.headerLayout.setVisibility(View.GONE); this.acceptRejectHolder.setVisibility(View.GONE); this.chatNewImage.setVisibility(View.GONE); this.webView.setVisibility(View.VISIBLE); loadPage(this.session.joinUrl); break;
            case Rejected       :
            // Rejected and End act the same. The state is set to None before going back, so a
            // later refresh falls into None and does not press back again.
            case End            :   this.webView.setVisibility(View.GONE);this.acceptRejectHolder.setVisibility(View.GONE); if (MainActivity.isCurrentScreen(ChatHelper.ScreenType.ScreenShare)) {if (this.session.screenShareState != ChatHelper.CallState.None) {this.session.screenShareState  = ChatHelper.CallState.None; MainActivity.getInstance().onBackPressed();}} break;
        }
    }
    /**
     * Registers this as the current instance and locks landscape before the base class attaches.
     */
    @Override public void   onAttach(Context context)  {setInstance(this); MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); super.onAttach(context);}

    //region GLOBALS
    private final Runnable  hideControlsTask                = () -> hideControls();
    /**
     * These views are null until `onCreateView` binds them.
     */
    private LinearLayout    headerLayout;
    private TextView        displayNameText, statusText;
    private LinearLayout    acceptRejectHolder;
    private ImageView       acceptImage, rejectImage, chatNewImage, hangupImage;
    private WebView         webView;
    /**
     * Posts `hideControlsTask` to the thread that created the fragment.
     */
    private final Handler                       handler                  = new Handler();
    /**
     * Starts true; the popup toggle passes each change to the video overlay.
     */
    private boolean                             videoViewVisible        = true;
    /**
     * Null whenever no popup is shown.
     */
    private PopupMenu2                          popupMenu               = null;
    /**
     * Reused list, cleared and refilled each time the popup is built.
     */
    private final   List<PopupMenu2.MenuItem2>  menuItems               = new ArrayList<>();
    
    {contentType = ChatHelper.ScreenType.ScreenShare;}
    //endregion
}
