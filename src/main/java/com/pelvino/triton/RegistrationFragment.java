/*
 * Runs the sign-in screen: a username and password form, a presence picker, a progress panel for
 * SDK start-up, and an in-app web page for the privacy policy. Static notify and show methods let
 * other code push messages to the screen: each opens the Registration screen if it is not showing,
 * then posts the update to the fragment held in the static instance field. The form's state flags
 * are static, so they outlive a single fragment and are read again in onStart. Enter key, IME done
 * and auto-login all go through registerButton's click, which validates the input, hashes the
 * password and calls Moca register.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvino.triton.ChatHelper.AccountInfo;
import com.pelvino.triton.ChatHelper.RegistrationState;
import com.pelvino.triton.ChatHelper.ScreenType;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.MOCA_LOGIN_USER;
import com.pelvino.tritonsdk.MOCA_STATE;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.MOCA_USER_PRESENCE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.List;

public class RegistrationFragment extends BaseChatFragment implements View.OnClickListener, TextView.OnEditorActionListener
{

    public RegistrationFragment()
    {
        // Setting contentType here gives every later use, such as the SSL dialog and the toast
        // duration argument, the Registration type.
        contentType = ScreenType.Registration;
    }

    private RelativeLayout welcomeLayout;
    private WebView welcomeWebView;
    private Button welcomeButton;

    /**
     * Read by onPrepareOptionsMenu to pick the welcome-page menu, so it must be set before that
     * method is called again.
     */
    private boolean inWelcomePage = false;

    /**
     * An empty or null url shows a toast and returns before any view changes. Otherwise it hides
     * the form and shows the web layout. It re-runs onPrepareOptionsMenu with the cached menu,
     * which returns at once if no menu has been cached yet.
     */
    private void showWelcomePage(String url)
    {
        if (TextUtils.isEmpty(url))
        {
            ToastHelper.showToastWithDuration("Page not found", -1);
            return;
        }

        // In the meeting flow the title is reset to the app name, because the page is opened over
        // that flow.
        if (joinByMeeting)
        {
            MainActivity.getInstance().showTitle(MainActivity.getAppName(), null);
        }
        inWelcomePage = true;
        onPrepareOptionsMenu(optionsMenu);
        bodyLayout.setVisibility(View.GONE);
        welcomeButton.setVisibility(View.GONE);
        welcomeLayout.setVisibility(View.VISIBLE);
        // The progress callback is empty, so page loading shows no progress.
        final WebChromeClient wcc = new WebChromeClient()
        {
            public void onProgressChanged(WebView view, int progress)
            {
            }
        };
        welcomeWebView.setWebChromeClient(wcc);
        final WebViewClient wvc = new RegistrationWebViewClient();
        welcomeWebView.setWebViewClient(wvc);

        welcomeWebView.loadUrl(url);
    }

    /**
     * Turns a server reply of the form "<code>:<text>" into a fixed message for known codes. data
     * must not be null, because contains is called on it. For example "-5:anything" becomes
     * "Invalid username", and "ok" (no colon) comes back unchanged.
     */
    private String mapErrorMessage(String data)
    {
        if (data.contains(":"))
        {
            // A limit of -1 keeps trailing empty parts, and the colon is known to be present, so
            // parts[0] always exists and may be the empty string.
            String[] parts = data.split(":", -1);
            switch (parts[0])
            {
                case "-1":
                    data = "Invalid customer or Domain";
                    break;
                case "-2":
                    data = "System error";
                    break;
                case "-3":
                    data = "Customer is disabled";
                    break;
                case "-4":
                    data = "Customer License expired";
                    break;
                case "-5":
                    data = "Invalid username";
                    break;
                case "-6":
                    data = "LoginID is disabled";
                    break;
                case "-9":
                    data = "Invalid Password";
                    break;
                default:
                    // An unlisted negative code keeps only the text after the first colon, so
                    // "-7:Seat limit reached" becomes "Seat limit reached". A code without a
                    // leading minus, such as "12:abc", is returned whole.
                    if (parts[0].startsWith("-"))
                    {
                        data = data.substring(data.indexOf(':') + 1);
                    }
            }
        }
        return data;
    }

    /**
     * Web client for the welcome page. It sends mail links out of the app and passes SSL problems
     * to the shared app dialog.
     */
    private class RegistrationWebViewClient extends WebViewClient
    {
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
        }

        /**
         * Load errors are ignored, so a failed page stays blank with no message.
         */
        public void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError error)
        {
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            super.shouldOverrideUrlLoading(view, url);

            // A mailto link opens in whatever activity handles ACTION_VIEW. Returning true stops
            // the WebView from trying to load it.
            if (url.startsWith("mailto:"))
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                RegistrationFragment.this.startActivity(i);
                return true;
            }

            // Returning false lets the WebView load every other URL itself.
            return false;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
        }

        public void onReceivedSslError(WebView view, final SslErrorHandler handler, android.net.http.SslError error)
        {
            // The handler is passed on unchanged, so AppUtils.showSslErrorDialog decides whether
            // the load goes on or is cancelled.
            AppUtils.showSslErrorDialog(contentType, handler);
        }
    }
    private LinearLayout progressLayout;

    private LinearLayout bodyLayout;
    private TextView infoText;
    private LinearLayout inputsHolder;
    private EditText usernameInput;
    private EditText passwordInput;
    private ImageView clearUsernameIcon;
    private Button registerButton;
    private TextView forgotPasswordText;
    private ProgressBar registeringBar;
    private TextView statusText;
    private TextView termsText;
    private TextView versionText;
    private Button joinByMeetingButton;

    private ProgressBar progressBar;
    private Button initButton;
    private Spinner presenceSpinner;

    private TextView progressMessage;

    /**
     * The fields from here to changeNumberPending are static, so their values survive when the
     * fragment and its views are re-created.
     */
    public static boolean loggedIn = false;

    /**
     * The account that the form pre-fills and may log in automatically. Null means no stored
     * account is offered.
     */
    public static AccountInfo pendingUser = null;

    /**
     * networkConnected and networkReady are always set together in updateUiWithUser. Only
     * networkConnected is also set in onStart, from the listener's isRegistered.
     */
    private static boolean networkConnected = false;
    private static boolean networkReady = false;
    private static boolean joinByMeeting = false;

    private static RegistrationFragment instance = null;

    /**
     * Built by rememberDeletedUser as "displayName(mobileNo)". Cleared by registerUser and reset.
     */
    private static String deletedUserLabel = "";

    /**
     * Once set, onStart re-posts the licence failure every time the screen starts, until reset
     * clears it.
     */
    private static boolean licenseExpired = false;
    /**
     * Once set, validateInput returns the certificate message before any other check, until reset
     * clears it.
     */
    private static boolean certificateError = false;

    public static String versionMessage = null;

    /**
     * handleBack clears one of these two flags depending on which one is set alone.
     */
    private static boolean changingNumber = false;
    private static boolean changeNumberPending = false;

    /**
     * Cached by onPrepareOptionsMenu so that showWelcomePage and handleBack can re-apply the menu
     * later.
     */
    private Menu optionsMenu;

    /**
     * Marks the certificate error, then shows it on the form. If no fragment is active, the
     * Registration screen is opened first and the update waits 250 ms, so the new fragment has
     * time to attach and set instance. Otherwise it waits 1 ms. The posted code skips the update
     * if instance is still null.
     */
    public static void notifyCertificateError()
    {
        certificateError = true;
        long delay = 1;
        if (!isActive())
        {
            MainActivity.getInstance().showScreen(ScreenType.Registration, pendingUser);
            delay = 250;
        }
        MainActivity.getInstance().handler.postDelayed(() -> {
            if (instance != null)
            {
                // Passing false marks the network as not connected, which also disables the
                // register button.
                instance.updateUi(false, 0);
                instance.showFailure(false, "Certificate error. Contact your administrator.");
            }
        }, delay);
    }

    public static void notifyVersionUnsupported(String msg)
    {
        // A null or empty msg falls back to the built-in unsupported-version text. The field is
        // public and keeps the message after the post runs.
        versionMessage = TextUtils.isEmpty(msg) ? "This version is no longer supported. Please download the latest client." : msg;
        long delay = 1;
        if (!isActive())
        {
            MainActivity.getInstance().showScreen(ScreenType.Registration, pendingUser);
            delay = 250;
        }
        MainActivity.getInstance().handler.postDelayed(() -> {
            if (instance != null)
            {
                instance.updateUi(false, 0);
                instance.showFailure(false, versionMessage);
            }
        }, delay);
    }

    /**
     * Unlike the other notify methods, this one passes true to updateUi. The register button
     * therefore stays enabled and the form is shown as connected, with msg below it.
     */
    public static void notifyLoginMessage(final String msg)
    {
        long delay = 1;
        if (!isActive())
        {
            MainActivity.getInstance().showScreen(ScreenType.Registration, pendingUser);
            delay = 250;
        }
        MainActivity.getInstance().handler.postDelayed(() -> {
            if (instance != null)
            {
                instance.updateUi(true, 0);
                instance.showFailure(false, msg);
            }
        }, delay);
    }

    /**
     * Sets licenseExpired before showing the failure, so onStart calls this again each time the
     * screen starts.
     */
    public static void notifyLicenseExpired()
    {
        licenseExpired = true;
        long delay = 1;
        if (!isActive())
        {
            MainActivity.getInstance().showScreen(ScreenType.Registration, pendingUser);
            delay = 250;
        }
        MainActivity.getInstance().handler.postDelayed(() -> {
            if (instance != null)
            {
                instance.updateUi(false, 0);
                instance.showFailure(false, "License Expired. Contact your administrator.");
            }
        }, delay);
    }

    /**
     * While a number change is in progress, the username is locked and the button reads "Change
     * Number". Otherwise the field is editable and the button reads "Login". The password is
     * cleared on both paths.
     */
    private void setUsername(String num)
    {
        usernameInput.setText(num);

        if (changingNumber)
        {
            usernameInput.setEnabled(false);
            passwordInput.setHint("");
            passwordInput.setText("");

            registerButton.setText(LanguageManager.getLocalized("V40", "Change Number"));
        }
        else
        {
            usernameInput.setEnabled(true);

            passwordInput.setText("");

            registerButton.setText(LanguageManager.getLocalized("", "Login"));
        }
    }

    private static void onUsernameChanged(String newMobileNo)
    {
    }

    /**
     * The first parameter is the inflater and the second is the parent container. The view is
     * inflated with attachToRoot false, as a fragment must do.
     */
    @Override
    public View onCreateView(LayoutInflater savedInstanceState, ViewGroup savedViewState, Bundle savedInstance)
    {
        View root = savedInstanceState.inflate(R.layout.registration_fragment, savedViewState, false);

        LinearLayout llRoot = (LinearLayout) root.findViewById(R.id.regfLlRoot);

        welcomeLayout = (RelativeLayout) root.findViewById(R.id.regfRlWelcomePage);
        welcomeWebView = (WebView) root.findViewById(R.id.regfWvWelcomePage);
        welcomeButton = (Button) root.findViewById(R.id.regfBtnWelcomePage);

        progressLayout = (LinearLayout) root.findViewById(R.id.regfLlProgressBar);
        progressMessage = (TextView) root.findViewById(R.id.regfTvProgressMsg);
        progressBar = (ProgressBar) root.findViewById(R.id.regfProgressBar);
        initButton = (Button) root.findViewById(R.id.regfBtnInit);

        infoText = (TextView) root.findViewById(R.id.regfTvInfo1);
        bodyLayout = (LinearLayout) root.findViewById(R.id.regfLlBody);
        inputsHolder = (LinearLayout) root.findViewById(R.id.regfLlInputsHolder);

        usernameInput = (EditText) root.findViewById(R.id.regfEtUsername);
        clearUsernameIcon = (ImageView) root.findViewById(R.id.regfIvClearUsername);
        passwordInput = (EditText) root.findViewById(R.id.regfEtPassword);
        presenceSpinner = (Spinner) root.findViewById(R.id.regfSpPrePresence);
        registerButton = (Button) root.findViewById(R.id.regfBtnRegister);
        forgotPasswordText = (TextView) root.findViewById(R.id.regfTvForgotPassword);
        registeringBar = (ProgressBar) root.findViewById(R.id.regfPbRegistering);
        statusText = (TextView) root.findViewById(R.id.regfTvStatus);
        termsText = (TextView) root.findViewById(R.id.regfTvTermsAndConditions);
        versionText = (TextView) root.findViewById(R.id.regfTvVersion);

        // These four labels fill the presence spinner. registerUser passes the selected label's
        // text to MOCA_USER_PRESENCE.getPresence.
        List<String> dataSet = new ArrayList<>();

        dataSet.add(LanguageManager.getLocalized("D8", "Online"));
        dataSet.add(LanguageManager.getLocalized("D11", "Offline"));
        dataSet.add(LanguageManager.getLocalized("D10", "Away"));
        dataSet.add(LanguageManager.getLocalized("D9", "Busy"));

        MainActivity mainActivity = MainActivity.getInstance();

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, dataSet);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        presenceSpinner.setAdapter(spinnerArrayAdapter);

        usernameInput.setSingleLine();

        passwordInput.setSingleLine();
        // The password input type and the transformation method together mask the typed
        // characters.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        // A URI input type suits usernames in email form, which validateInput requires.
        usernameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);


        SpannableString content = new SpannableString(LanguageManager.getLocalized("", "Forgot password"));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        forgotPasswordText.setText(content);

        progressMessage.setText(LanguageManager.formatString("", "Connecting you to the %s Network", MainActivity.getAppName()));
        statusText.setText("");
        initButton.setVisibility(View.GONE);

        initButton.setOnClickListener(this);
        clearUsernameIcon.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        termsText.setOnClickListener(this);
        termsText.setText(LanguageManager.getLocalized("", "Privacy Policy"));
        termsText.setPaintFlags(termsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordInput.setImeActionLabel(LanguageManager.getLocalized("", "Send"), KeyEvent.KEYCODE_ENTER);

        // Both listeners route to registerButton.performClick, so keyboard submission goes through
        // the same validation and registration steps as a tap.
        passwordInput.setOnEditorActionListener((v, actionId, event) -> onEditorActionSubmit(v, actionId, event));
        passwordInput.setOnKeyListener((v, keyCode, event) -> onEnterKey(v, keyCode, event));

        llRoot.setBackgroundColor(MainActivity.getThemeColorAccent());
        inputsHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
        welcomeLayout.setBackgroundColor(MainActivity.getThemeColorPrimary());
        infoText.setBackgroundColor(MainActivity.getThemeColorPrimary());

        infoText.setText(LanguageManager.formatString("", "All %s sessions including messages, calls and conferences are secured with end-to-end encryption", MainActivity.getAppName()));

        // Runs after the views are bound, because both methods write to views found above.
        showVersion();
        restoreSavedUsername();

        joinByMeetingButton = (Button) root.findViewById(R.id.regfBtnJoinByMeetingId);
        joinByMeetingButton.setOnClickListener(this);

        return root;
    }

    /**
     * Anything that is not an AccountInfo, including null, is ignored, so this never clears
     * pendingUser.
     */
    public void setUser(Object user)
    {
        if (user instanceof AccountInfo)
        {
            pendingUser = (AccountInfo) user;
        }
    }

    /**
     * Shows msg in red and undoes what the register click did: the button is enabled again and the
     * progress bar is hidden.
     */
    public void showError(String msg)
    {
        statusText.setTextColor(Color.RED);
        statusText.setText(msg);
        statusText.setVisibility(View.VISIBLE);

        registerButton.setEnabled(true);
        registeringBar.setVisibility(View.GONE);
    }

    private void autoRegister()
    {
        // Logs in only if the listener's static state says an account was already logged in.
        startRegistration(TritonMocaListener.loginState == RegistrationState.LoggedIn);
    }

    /**
     * The second argument to initMocaClient is true when no stored account exists. The result is
     * passed on with login false, so the MOCA_STATUS_OK case skips its early-return branch and
     * shows the progress spinner.
     */
    private void startRegistration(boolean login)
    {
        initButton.setVisibility(View.GONE);
        MOCA_STATUS_CODE statusCode = MainActivity.getInstance().initMocaClient(login, pendingUser == null);
        updateRegistrationState(statusCode, false, null);
    }

    /**
     * isStarting true means start-up did not get going, so the spinner is swapped for the retry
     * button. For example, MOCA_STATUS_OPERATION_FAILED shows the form plus the retry button, and
     * MOCA_STATUS_NOT_ACTIVATED shows the form plus the spinner.
     */
    public void updateRegistrationState(MOCA_STATUS_CODE status, boolean login, final MOCA_LOGIN_USER user)
    {
        boolean isStarting = true;

        switch (status)
        {
            case MOCA_STATUS_NOT_UNLOCKED:
                statusText.setText(LanguageManager.getLocalized("", "SDK unlock failed"));
                showForm();
                return;
            case MOCA_STATUS_OK:
                // With login requested, no network and no registered listener, the form is shown
                // with the button disabled, and the method returns before the spinner or button
                // changes below.
                if (login && !networkConnected && TritonMocaListener.getInstance() != null && !TritonMocaListener.getInstance().isRegistered())
                {
                    showForm();
                    registerButton.setEnabled(false);

                    // A returning user's display name is shown as the username hint. Focus is
                    // moved to the status text so that neither input grabs the keyboard.
                    if (!AppPrefs.isFirstLaunch() && user != null && !TextUtils.isEmpty(user.mobileNo))
                    {
                        // Any exception from the hint or focus calls is caught and dropped, so the
                        // early return below still happens.
                        try
                        {
                            usernameInput.setHint("" + user.displayName);
                            usernameInput.clearFocus();
                            passwordInput.clearFocus();
                            statusText.requestFocus();
                        } catch (Exception e)
                        {
                        }
                    }
                    return;
                }
                isStarting = false;
                break;
            case MOCA_STATUS_NOT_ACTIVATED:
                statusText.setText(LanguageManager.getLocalized("", "Not Activated"));
                showForm();
                isStarting = false;
                break;
            case MOCA_STATUS_OPERATION_FAILED:
                showForm();
                break;
            default:
                // Any other status code changes only the progress text and then gets the retry
                // button below.
                progressMessage.setText(LanguageManager.getLocalized("W76", "Server not reachable"));
                break;
        }
        if (isStarting)
        {
            progressBar.setVisibility(View.GONE);
            initButton.setVisibility(View.VISIBLE);
        }
        else
        {
            progressBar.setVisibility(View.VISIBLE);
            initButton.setVisibility(View.GONE);
        }
    }

    public static RegistrationFragment getInstance()
    {
        return instance;
    }

    /**
     * False when no fragment has attached yet. Otherwise the base class decides.
     */
    public static boolean isActive()
    {
        if (instance == null)
        {
            return false;
        }

        return instance.isCurrentlyActive();
    }

    /**
     * A stored account with an empty mobile number still counts as new.
     */
    private boolean isNewUser()
    {
        return pendingUser == null || TextUtils.isEmpty(pendingUser.mobileNo);
    }

    public static boolean isJoinByMeeting()
    {
        return joinByMeeting;
    }

    private boolean onEditorActionSubmit(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            // Returning true marks the done action as handled, so the keyboard does not also act
            // on it.
            registerButton.performClick();
            return true;
        }
        return false;
    }

    private boolean onEnterKey(View v, int keyCode, KeyEvent event)
    {
        // Only the key-down event clicks, so a single Enter press submits once and not twice.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
        {
            registerButton.performClick();
            return true;
        }
        return false;
    }

    private void clickRegister()
    {
        registerButton.performClick();
    }

    /**
     * Uses the same open-then-post pattern as the notify methods, but shows msg through showError,
     * in red with the button enabled again.
     */
    public static void showStatusMessage(final String msg)
    {
        long delay = 1;
        if (!isActive())
        {
            MainActivity.getInstance().showScreen(ScreenType.Registration, pendingUser);
            delay = 250;
        }

        MainActivity.getInstance().handler.postDelayed(() -> {
            if (instance != null)
            {
                instance.showError(msg);
            }
        }, delay);
    }

    public static void setChangeNumberPending(boolean changeNumberPending)
    {
        RegistrationFragment.changeNumberPending = changeNumberPending;
    }

    /**
     * After a logout the form shows no stored account to sign in with.
     */
    public static void setShowRegistration(boolean show)
    {
        // Passing false changes nothing.
        if (show)
        {
            pendingUser = null;
        }
    }

    /**
     * Forgets the previous account's licence, certificate, version and number-change state.
     */
    public static void reset()
    {
        // Leaves loggedIn, pendingUser and the network flags as they are.
        licenseExpired = false;
        certificateError = false;
        versionMessage = null;
        changingNumber = false;
        changeNumberPending = false;
        joinByMeeting = false;
        deletedUserLabel = "";
    }

    /**
     * Shows the form for the current network state again, as when the SDK reports that no
     * account is signed in.
     */
    public void refreshState()
    {
        // Reuses the last known connection state rather than asking the SDK again.
        updateUi(networkConnected, -1);
    }

    /**
     * A visible welcome page is closed and the method returns 0: in the meeting flow this goes to
     * Contacts, otherwise back to the form. A number change that is in progress but not pending is
     * cancelled and the method returns 1. Every other case returns 2, after clearing a pending
     * change that has not started.
     */
    public int handleBack()
    {
        if (welcomeLayout != null && welcomeLayout.getVisibility() == View.VISIBLE)
        {
            if (joinByMeeting)
            {
                joinByMeeting = false;
                MainActivity.getInstance().showScreen(ScreenType.Contacts);
            }
            else
            {
                welcomeLayout.setVisibility(View.GONE);
                bodyLayout.setVisibility(View.VISIBLE);

                inWelcomePage = false;
                onPrepareOptionsMenu(optionsMenu);
            }
            return 0;
        }

        if (!changeNumberPending && changingNumber)
        {
            changingNumber = false;
            return 1;
        }

        if (!changingNumber && changeNumberPending)
        {
            changeNumberPending = false;
        }

        return 2;
    }

    /**
     * Hides all three progress indicators and shows the info text and the form. It does not touch
     * the retry button or the status text.
     */
    private void showForm()
    {
        progressLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        registeringBar.setVisibility(View.GONE);

        infoText.setVisibility(View.VISIBLE);
        bodyLayout.setVisibility(View.VISIBLE);
    }

    public void updateUi(boolean status, final int param)
    {
        updateUiWithUser(status, param, pendingUser);
    }

    /**
     * status updates both network flags and enables the register button. When connected and no
     * stored account has a number, a copy of user becomes pendingUser. A deleted account's label
     * then takes priority in the status line.
     */
    public void updateUiWithUser(boolean status, final int param, AccountInfo user)
    {
        networkConnected = status;
        networkReady = status;

        registeringBar.setVisibility(View.GONE);
        registerButton.setEnabled(networkConnected);

        if (networkReady)
        {
            if (isNewUser())
            {
                if (user != null)
                {
                    pendingUser = new AccountInfo(user);
                }
            }

            progressLayout.setVisibility(View.GONE);
            infoText.setVisibility(View.VISIBLE);

            bodyLayout.setVisibility(View.VISIBLE);

            if (isNewUser() && !TextUtils.isEmpty(deletedUserLabel))
            {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(deletedUserLabel + " account has been deleted");
            }
        }
        else
        {
            // infoText is hidden here, but showForm makes it visible again right away.
            progressLayout.setVisibility(View.GONE);

            infoText.setVisibility(View.GONE);

            showForm();
        }
        // Text already in the status line is replaced by a black "Network connected.." message,
        // unless the deleted-account notice is showing. Removing the callback first keeps a single
        // pending clear, so calling this again restarts the 3000 ms timer.
        if (networkConnected && statusText.getText().length() != 0 && !(isNewUser() && !TextUtils.isEmpty(deletedUserLabel)))
        {
            statusText.setTextColor(Color.BLACK);
            statusText.setText(LanguageManager.getLocalized("", "Network connected.."));
            handler.removeCallbacks(clearStatusRunnable);
            handler.postDelayed(clearStatusRunnable, 3000);
        }
    }

    public void showFailure(boolean retry, String msg)
    {
        showForm();
        // server error codes look like "-<code>:<message>"
        boolean serverError = msg.startsWith("-") && msg.contains(":");
        String message = mapErrorMessage(msg);
        statusText.setText(message);
        statusText.setVisibility(View.VISIBLE);
        // retry true swaps the progress panel for the retry button. false hides both the spinner
        // and the retry button.
        if (retry)
        {
            progressLayout.setVisibility(View.GONE);
            initButton.setVisibility(View.VISIBLE);
        }
        else
        {
            progressBar.setVisibility(View.GONE);
            initButton.setVisibility(View.GONE);
        }
        // The mapped text also goes into the progress panel, so it reads correctly if that panel
        // is shown again.
        progressMessage.setText(message);
        if (serverError)
        {
            // Only server-coded failures enable the register button again. Other failures leave it
            // as updateUi last set it.
            registerButton.setEnabled(true);
        }
    }

    /**
     * Posted by updateUiWithUser to clear and hide the status line after the delay.
     */
    private final Runnable clearStatusRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            statusText.setText("");
            statusText.setVisibility(View.GONE);
        }
    };

    /**
     * Created with the fragment, so it posts to the looper of the thread that builds the fragment.
     * Runnables posted here outlive a pause unless removed.
     */
    private final Handler handler = new Handler();

    @Override
    public void onStart()
    {
        super.onStart();

        // The SDK state is read before the network flag changes below, and is used only when no
        // stored account exists.
        MOCA_STATE state = Moca.instance().getMocaState();

        // Only a false flag is refreshed, so a true value stays true even if the listener is no
        // longer registered.
        if (!networkConnected && TritonMocaListener.getInstance() != null)
        {
            networkConnected = TritonMocaListener.getInstance().isRegistered();
        }
        showForm();
        welcomeLayout.setVisibility(View.GONE);

        // The licence failure wins over every other start path. notifyLicenseExpired finds the
        // fragment active and posts with the 1 ms delay.
        if (licenseExpired)
        {
            MainActivity.getInstance().showTitle(MainActivity.getAppName(), null);
            notifyLicenseExpired();
            return;
        }
        // With a stored account, the form is shown as connected. Auto-selection is skipped when no
        // first login time is stored (-1) or the login was a guest login.
        if (pendingUser != null)
        {
            updateUi(true, 1);

            if (changingNumber)
            {
                MainActivity.getInstance().applyTitleAndHide(true, "Change number", "Registered phone number - " + pendingUser.mobileNo);
            }

            if (AppPrefs.getFirstLoginTime() == -1 || AppPrefs.isGuestLogin())
            {
                return;
            }

            // A delay of -1 stops selectUser from clicking register, so a number change never logs
            // in on its own. Otherwise the login fires after 100 ms.
            selectUser(pendingUser, changingNumber ? -1 : 100);
        }
        else
        {
            MainActivity.getInstance().showTitle(MainActivity.getAppName(), null);

            // Unless registration is waiting on the server, start-up is retried after 10 ms
            // through autoRegister.
            if (state != MOCA_STATE.MOCA_STATE_REGISTER_PENDING)
            {
                handler.postDelayed(this::autoRegister, 10);
                updateUi(networkReady, -1);
            }
            else if (networkConnected)
            {
                updateUi(true, -1);
            }
        }
    }

    /**
     * Guest logins never pre-fill the field. The clear icon is shown only when a saved name was
     * written in.
     */
    private void restoreSavedUsername()
    {
        if (AppPrefs.isGuestLogin())
        {
            return;
        }

        String savedUsername = AppPrefs.getPreviousUsername();
        if (!TextUtils.isEmpty(savedUsername))
        {
            usernameInput.setText(savedUsername);
            clearUsernameIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            clearUsernameIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the first failing rule's message, or null when the input passes. The order is:
     * certificate error, a shown multi-login message, empty username, username not a valid email,
     * empty password, then length. The length check counts raw characters, so "abc12" (5) and a
     * 65-character password both fail, while 6 to 64 pass.
     */
    private String validateInput()
    {
        if (certificateError)
        {
            return "Certificate error. Contact your administrator.";
        }

        String errorMessage = statusText.getText().toString();

        if (!TextUtils.isEmpty(errorMessage) && errorMessage.toLowerCase().contains("multi-login"))
            return errorMessage;

        String username = usernameInput.getText().toString();
        String passwd = passwordInput.getText().toString();

        // A username made only of spaces, such as "   ", also counts as empty.
        if (TextUtils.isEmpty(username) || username.trim().length() == 0)
        {
            return "Username is required";
        }

        if (!AppUtils.isValidEmail(username))
        {
            return "Username is invalid";
        }

        if (TextUtils.isEmpty(passwd) || passwd.trim().length() == 0)
        {
            return "Password is required";
        }
        if (passwd.length() < 6 || passwd.length() > 64)
        {
            return "Required valid password";
        }

        return null;
    }

    /**
     * Returns null on success or a message to show. The username is lowercased and used as given
     * from then on. The password goes through AppUtils.md5Hex, and the device name comes from
     * AppUtils.makeSafeKey of the username.
     */
    private String registerUser()
    {
        String errorString = validateInput();

        if (!TextUtils.isEmpty(errorString))
        {
            return errorString;
        }

        String username = usernameInput.getText().toString();
        username = username.toLowerCase();
        String passwd = passwordInput.getText().toString();
        passwd = AppUtils.md5Hex(passwd);
        // A new login attempt drops the deleted-account notice before the server replies.
        deletedUserLabel = "";

        String deviceName = AppUtils.makeSafeKey(username);
        // The spinner always has four items, so there is always a selected item. The label and
        // presence are stored in ChatHelper for later code to read.
        ChatHelper.lastStatus = presenceSpinner.getSelectedItem().toString();
        ChatHelper.lastPresence = MOCA_USER_PRESENCE.getPresence(ChatHelper.lastStatus, null);

        MOCA_STATUS_CODE status = Moca.instance().register(false, username, passwd, deviceName);

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
        {
            if (changingNumber)
            {
                changingNumber = false;
                onUsernameChanged(username);
            }

            AppPrefs.saveGuestLogin(false);
            AppPrefs.savePreviousUsername(username);

            // MainActivity.accountInfo must be non-null on this path. It is changed in place, so
            // other readers of that object see the new username straight away.
            MOCA_LOGIN_USER accountInfo = MainActivity.accountInfo;
            accountInfo.mobileNo = username;
            accountInfo.displayName = username;
            accountInfo.email = username;
            accountInfo.time = System.currentTimeMillis();
            MainActivity.accountInfo.deviceName = deviceName;

            return null;
        }
        else if (Moca.instance().getMocaState() == MOCA_STATE.MOCA_STATE_REGISTER_PENDING)
        {
            return "Required auth code";
        }

        // The status ordinal is put into the text. For example, a status with ordinal 3 gives "Try
        // again later. Err:3".
        errorString = "Try again later. Err:" + status.ordinal();
        return LanguageManager.getLocalized("", errorString);
    }

    public void showVersion()
    {
        // The label is set only if the view has been bound, so this is safe to call before
        // onCreateView.
        if (versionText != null)
            versionText.setText("1.3.15210615");
    }

    @Override
    public void onClick(View v)
    {
        ScreenType nextScreen = null;
        // Cases that return handle everything themselves. Those that break may set nextScreen,
        // which is opened at the end.
        switch (v.getId())
        {
            case R.id.regfTvForgotPassword:
                InputFragment.open(ChatHelper.ProfileAction.ForgotPassword, LanguageManager.getLocalized("", "Forgot password"), usernameInput.getText().toString(), -1);
                nextScreen = (ScreenType.Input);
                break;
            case R.id.regfTvTermsAndConditions:
                showWelcomePage(ChatConfig.getPrivacyPolicyUrl());
                return;
            case R.id.regfBtnJoinByMeetingId:
                nextScreen = ScreenType.JoinMeeting;
                break;
            case R.id.regfBtnInit:
                startRegistration(true);
                return;
            case R.id.regfBtnRegister:
                // The status line is cleared and the button disabled first, so the user can't
                // submit twice while the SDK call runs. showError undoes this on any failure.
                statusText.setText("");

                registerButton.setEnabled(false);
                registeringBar.setVisibility(View.VISIBLE);

                String errorString = validateInput();

                if (TextUtils.isEmpty(errorString))
                {
                    // registerUser runs validateInput again before calling the SDK.
                    errorString = registerUser();
                }

                if (!TextUtils.isEmpty(errorString))
                {
                    ToastHelper.showToastWithDuration(errorString, contentType.ordinal());
                    showError(errorString);
                    return;
                }
                // On success the button stays disabled and the progress bar stays visible, leaving
                // further updates to the later notify or update calls.
                AppUtils.hideKeyboard();
                break;
            case R.id.regfIvClearUsername:
            {
                clearUsernameIcon.setVisibility(View.GONE);
                usernameInput.setText("");
                // Also erases the saved name, so restoreSavedUsername finds nothing on the next
                // view creation.
                AppPrefs.savePreviousUsername("");
                return;
            }
            case R.id.regfBtnWelcomePage:
                welcomeLayout.setVisibility(View.GONE);
                // Closing the welcome page restarts SDK start-up with login requested and shows
                // the form again.
                startRegistration(true);
                showForm();
                break;
        }

        if (nextScreen != null)
            MainActivity.getInstance().showScreen(nextScreen);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        // The key check runs only when event is not null. The done action alone also matches.
        // Returning false lets the default editor handling run as well.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)
        {
            String vResult = validateInput();
            if (!TextUtils.isEmpty(vResult))
            {
                registerButton.performClick();
            }
        }
        return false;
    }

    /**
     * Lists the listener's stored accounts as "1) displayName [mobileNo]", "2) ...", and so on. It
     * returns without a dialog when the list is null or empty.
     */
    private void showRegisteredUsers()
    {
        AccountInfo account = null;
        List<AccountInfo> userList = TritonMocaListener.getInstance().getAccounts();

        if (userList == null || userList.size() == 0)
        {
            return;
        }

        String[] numbers = new String[userList.size()];
        for (int i = 0; i < userList.size(); i++)
        {
            account = userList.get(i);
            numbers[i] = (i + 1) + ") " + account.displayName + " [" + account.mobileNo + "]";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setTitle(LanguageManager.getLocalized("", "Registered users"));
        // The lambda keeps userList, so the tapped index maps straight to the same AccountInfo.
        builder.setItems(numbers, (dialog, which) -> onUserSelected(userList, dialog, which));
        userListDialog = builder.create();
        userListDialog.show();
    }

    /**
     * Dismisses only if the dialog is showing, and drops the reference in all cases so that a
     * later show builds a new dialog.
     */
    private void dismissUserList()
    {
        if (userListDialog != null)
        {
            if (userListDialog.isShowing())
            {
                userListDialog.dismiss();
            }
            userListDialog = null;
        }
    }

    private Dialog userListDialog;

    @Override
    public void onPause()
    {
        // The dialogs are closed before the fragment pauses, so none stays on screen after the
        // activity moves on.
        dismissUserList();
        AppUtils.dismissDialog();
        super.onPause();
    }

    private void selectUser(AccountInfo user, long autoLoginDelay)
    {
        pendingUser = user;
        // The login state is set before the email check, so it changes even when the method
        // returns early.
        TritonMocaListener.loginState = RegistrationState.Registered;
        if (!AppUtils.isValidEmail(pendingUser.email))
        {
            return;
        }
        setUsername(pendingUser.email);

        // Auto-login clicks register after the delay, but only for a positive delay and an account
        // with a mobile number.
        if (autoLoginDelay > 0 && !TextUtils.isEmpty(user.mobileNo))
        {
            handler.postDelayed(this::clickRegister, autoLoginDelay);
        }
    }

    private void onUserSelected(List<AccountInfo> userList, DialogInterface dialog, int which)
    {

        // A new registration in progress is stopped through deactivateMoca before the chosen
        // account takes over, with a 10 ms auto-login.
        if (TritonMocaListener.loginState == RegistrationState.NewRegister)
        {
            MainActivity.getInstance().deactivateMoca();
        }
        AccountInfo user = userList.get(which);
        selectUser(user, 10);
    }

    @Override
    public void onPrepareOptionsMenu(Menu initMenu)
    {
        // A null menu returns without replacing the cached one.
        if (initMenu == null)
        {
            return;
        }

        optionsMenu = initMenu;

        if (inWelcomePage)
        {
            // The call-log menu item is reused as "Skip", shown only in the meeting flow.
            // onOptionsItemSelected sends it to handleBack.
            initMenu.findItem(R.id.action_registered_numbers).setVisible(false);
            optionsMenu.findItem(R.id.action_delete_all).setVisible(false);
            MenuItem mi = optionsMenu.findItem(R.id.action_clear_callLogs).setVisible(joinByMeeting);
            mi.setTitle(LanguageManager.getLocalized("", "Skip")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else
        {
            MOCA_LOGIN_USER accountInfo = MainActivity.accountInfo;
            if (accountInfo != null && !TextUtils.isEmpty(accountInfo.mobileNo) && licenseExpired)
            {
            }
        }
    }

    private static void setInstance(RegistrationFragment instance)
    {
        RegistrationFragment.instance = instance;
    }

    @Override
    public void onAttach(Context context)
    {
        // Set before super.onAttach, so static callers can reach this fragment while it attaches.
        // The field keeps the most recently attached fragment.
        setInstance(this);
        super.onAttach(context);
    }

    /**
     * Saves "displayName(mobileNo)" for the deleted-account notice, then clears pendingUser even
     * if it was already null.
     */
    public static void rememberDeletedUser()
    {
        if (pendingUser != null)
        {
            deletedUserLabel = pendingUser.displayName + "(" + pendingUser.mobileNo + ")";
        }
        pendingUser = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle presses on the action bar items
        switch (item.getItemId())
        {
            case R.id.action_clear_callLogs:
                handleBack();
                break;
            // This item is marked as handled without any action.
            case R.id.action_new_registration:
                break;
            case R.id.action_registered_numbers:
                showRegisteredUsers();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
