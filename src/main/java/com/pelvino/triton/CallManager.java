/*
 * Shows a web map of the user's and contacts' locations in a WebView and keeps a static list of
 * location pins that it mirrors into the page by running JavaScript commands such as AddPin,
 * MovePin, UpdatePin, ShowPin and DeletePin. Pin changes go through sendPinCommand, which reads
 * the command from each pin's country code, updates the shared list and then scripts the page.
 * Scripts reach the page only while the attached instance, held in a static field from onAttach to
 * onDetach, has a loaded map. After each page load onPageFinished replays the stored pins, and the
 * filter dialogs and text filter re-send pins one at a time through a delayed handler chain. A
 * static location callback publishes the device position when enough time has passed or the user
 * has moved far enough, moves the Self pin, and re-arms a periodic refresh whose interval and
 * distance come from refreshLocationSettings.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.LocationState;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.StringUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fragment that owns the map WebView; pin state is mostly static so the static methods can update
 * pins while no instance is attached, and the current instance is reached through the static
 * instance field.
 */
public class CallManager extends BaseChatFragment implements CompoundButton.OnCheckedChangeListener {

    private WebView webView;
    private SeekBar zoomBar;
    private LinearLayout footerLayout;
    private CheckBox  showAllMarkerBox;
    private TextView  loadingText;
    private AlertDialog presenceDialog;
    private AlertDialog markerListDialog;
    /**
     * Set by loadMap when the Self pin had no valid coordinates for the page URL; the location
     * callback clears it and shows the Self pin once a real position arrives.
     */
    private boolean coordsMissing = false;
    /**
     * Becomes true once the location callback has moved the Self marker; after that, fixes
     * reported with isOn true re-show the pin, and onPageFinished shows it again after a reload.
     */
    private boolean selfPinShown = false;

    /**
     * Built afresh on every show and set back to null on dismissal, so at most one filter popup
     * exists.
     */
    private PopupMenu2 filterMenu = null;
    private final List<PopupMenu2.MenuItem2> filterItems = new ArrayList<>();
    /**
     * Drives the sendNextPin chains; the no-argument Handler binds to the Looper of the thread
     * that constructs the fragment.
     */
    private final Handler handler = new Handler();
    /**
     * True only after loadMap found location services on and a map URL; evaluateScript sends
     * nothing while it is false.
     */
    private boolean mapEnabled = false;
    /**
     * Set by onReceivedError for main-frame errors and by SSL errors, reset at each page start and
     * map load; all scripts are blocked while it is true.
     */
    private boolean loadFailed = false;
    /**
     * Last text passed to filterByText; filterPins checks it to decide whether a call without text
     * filtering may fall back to showing all markers.
     */
    private String filterText = "";

    /**
     * Command names stored in a pin's country code; sendPinCommand compares them with equals, so
     * they must match exactly, case included.
     */
    public static String addMapAction = "Add Map";
    public static String movePinAction = "Move Pin";
    public static String updatePinAction = "Update Pin";

    /**
     * Created lazily by loadMap or refreshLocationSettings and never cleared here; it feeds
     * positions to locationListener.
     */
    public static LocationService locationHelper = null;

    /**
     * Every known pin, including the one with locality Self, looked up by locality with case
     * ignored. Static, so it outlives the fragment and is replayed into each newly loaded page.
     */
    private static final ArrayList<LocationState> pins = new ArrayList<>();

    /**
     * Locality or mobile number of a pin waiting to be centred; cleared when showPendingPin finds
     * a matching pin or setPendingTarget replaces it.
     */
    private static String          pendingShowName = null;
    /**
     * Static view reference set in setupViews and cleared in onDestroyView, so the static label
     * update skips a destroyed view.
     */
    private static TextView filterView = null;

    /**
     * Pins currently offered in the marker list, never Self; the list dialog sorts it in place and
     * onMarkerSelected indexes into it by list position.
     */
    private static final ArrayList<LocationState> filteredPins = new ArrayList<>();
    /**
     * Orders pins by region text ignoring case, which is the name shown in the marker list.
     */
    private static class ByNameComparator implements Comparator<LocationState> {
        @Override
        public int compare(LocationState lhs, LocationState rhs) {
            return lhs.getRegion().compareToIgnoreCase(rhs.getRegion());
        }
    }

    /**
     * Publishing thresholds replaced by refreshLocationSettings: minDistanceMeters is compared
     * with a distance in metres and intervalSeconds is multiplied by 1000 for milliseconds.
     */
    private static int minDistanceMeters = 10;
    private static int intervalSeconds = 15;
    /**
     * True only while location updates are enabled in settings and on the device; scheduleRefresh
     * queues nothing while it is false.
     */
    private static boolean locationEnabled = false;

    /**
     * Lookup by locality used for Self and for every sendPinCommand action that needs an existing
     * pin.
     */
    public static LocationState findPin(String value) { return findPinById(value, true); }

    /**
     * Linear scan returning the first pin whose locality equals name ignoring case; null for an
     * empty name, an empty list or no match.
     */
    public static LocationState findPinById(String name, boolean strict) {
        if (!TextUtils.isEmpty(name) && pins.size() > 0) {
            for (int i = 0; i < pins.size(); i++) {
                LocationState pin = pins.get(i);
                if (pin.getLocality().equalsIgnoreCase(name))
                    return pin;
            }
        }
        return null;
    }

    /**
     * Returns the first pin, in list order, whose region starts with name; unlike the locality
     * lookup this check is case sensitive. Null for an empty name or no match.
     */
    public static LocationState findPinByName(String name) {
        if (!TextUtils.isEmpty(name) && pins.size() != 0) {
            for (int i = 0; i < pins.size(); i++) {
                LocationState pin = pins.get(i);
                if (pin.getRegion().startsWith(name))
                    return pin;
            }
        }
        return null;
    }

    /**
     * Appends the map's secure parameters as a query string, using ? if the URL has none yet and &
     * otherwise. Each pair is written as key=value& and the last & is then deleted. Example:
     * base?userId=Self with params a=1 and b=2 gives base?userId=Self&a=1&b=2, in the key set's
     * iteration order. With no params the URL comes back unchanged.
     */
    public static String appendSecureParams(String mapUrl) {
        StringBuilder builder = new StringBuilder(mapUrl);
        Map<String, String> params = Moca.instance().getSecureParams("map");
        Set<String> keys = params.keySet();
        if (keys.size() != 0) {
            if (!mapUrl.contains("?"))
                builder.append("?");
            else
                builder.append("&");
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = params.get(key);
                builder.append(key);
                builder.append("=");
                builder.append(value);
                builder.append("&");
            }
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    /** Escapes a value so it can be placed inside a single-quoted JavaScript string. */
    private static String escapeJs(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again; a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Bridges page events to the fragment: load progress toggles the loading text and failure
     * flag, a finished load replays the pins, and link clicks are turned into chat sessions or
     * swallowed.
     */
    private class MapViewClient extends WebViewClient {
        private boolean handleMapUrl(String url) {
            String[] parts = url.split("userid_");
            if (parts.length < 2)
                return false;
            if (parts[1].equalsIgnoreCase("Self")) {
                ChatHelper.AccountInfo info = MainActivity.accountInfo;
                parts[1] = info.getLoginId();
            } else if (!parts[0].contains("mocalocationservices://"))
                return false;
            String locationName = parts[1];
            // Own ids are used as they are; other ids go through the app controller's name lookup.
            if (!isSelf(locationName))
                locationName = AppController.getInstance().getLocationName(parts[1]);
            if (TextUtils.isEmpty(locationName))
                locationName = parts[1];
            AppController appController = AppController.getInstance();
            ChatHelper.Contact chatThread = appController.findContact(locationName);
            if (chatThread == null)
                return false;
            MainActivity.getInstance().startChatSession(MainActivity.getInstance(), chatThread, null);
            return true;
        }

        /**
         * After the map page loads, removes the page's own Self marker, sets the starting zoom and
         * replays the stored pins; a failed load shows the connection error page instead.
         */
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingText.setVisibility(View.GONE);
            if (mapEnabled && !loadFailed) {
                MainActivity.getInstance().invalidateOptionsMenu();
                zoomBar.setVisibility(View.VISIBLE);
                footerLayout.setVisibility(View.GONE);
                // runScript drops this DeletePin while the fragment is inactive, whereas the zoom
                // and UpdatePin calls below use the override and are sent anyway.
                runScript(("DeletePin( 'Self' )"));
                evaluateScript("SetZoom(17)", true);

                // Becomes true at the Self entry and stays true, so pins without valid coordinates
                // are skipped only while they come before Self in the list; after it they are
                // still moved, updated and followed by SetZoom(15).
                boolean removeSelf = false;

                for (int i = 0; i < pins.size(); i++) {
                    String js;
                    LocationState pin = pins.get(i);
                    if (!removeSelf && pin.getLocality().equalsIgnoreCase("Self"))
                        removeSelf = true;
                    // Example: with pins A without coordinates, then Self, then B without
                    // coordinates, A is skipped, while B gets MovePin, UpdatePin if it has a
                    // provider, and then SetZoom(15) through the evaluate call at the end of the
                    // loop.
                    if (!MocaSettings.MOCA_LOCATION.isValid(pin.getLatitude(), pin.getLongitude())) {
                        if (!removeSelf) continue;
                        js = "MovePin( '" + escapeJs(pin.getLocality()) + "','" + escapeJs(pin.getLatitude()) + "','" + escapeJs(pin.getLongitude()) + "','" + escapeJs(pin.getProvider()) + "','" + escapeJs(pin.getRegion()) + "')";
                        runScript(js);
                        if (TextUtils.isEmpty(pin.getProvider()))
                            continue;
                        js = "UpdatePin( '" + escapeJs(pin.getLocality()) + "','" + escapeJs(pin.getProvider()) + "')";
                        evaluateScript(js, true);
                        js = "SetZoom(15)";
                    } else {
                        js = "MovePin( '" + escapeJs(pin.getLocality()) + "','" + escapeJs(pin.getLatitude()) + "','" + escapeJs(pin.getLongitude()) + "','" + escapeJs(pin.getProvider()) + "','" + escapeJs(pin.getRegion()) + "')";
                        runScript(js);
                        // Pins with valid coordinates get MovePin and, when they carry a provider,
                        // an UpdatePin sent by the shared evaluate call below; without a provider
                        // nothing more is sent.
                        if (!TextUtils.isEmpty(pin.getProvider()))
                            js = "UpdatePin( '" + escapeJs(pin.getLocality()) + "','" + escapeJs(pin.getProvider()) + "')";
                        else
                            continue;
                    }
                    evaluateScript(js, true);
                }
                // Rebuilds the marker list without re-sending pins, though ticking an unticked
                // show-all box in there re-enters with sending on.
                showAllMarkers(false);
                if (selfPinShown)
                    runScript(("ShowPin( 'Self' )"));
                // A pin requested before the page was ready is centred now that its marker exists.
                applyPendingShow();
            } else {
                // onReceivedError or onReceivedSslError set loadFailed during this load, so the
                // connection message replaces the map page.
                if (loadFailed)
                    showErrorPage(true);
                footerLayout.setVisibility(View.GONE);
                zoomBar.setVisibility(View.GONE);
            }
        }

        /**
         * Each new load clears the failure flag, so the error toast can show again and scripts are
         * allowed once more.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingText.setVisibility(View.VISIBLE);
            loadFailed = false;
        }

        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only the first error of a load shows a toast. Only errors for the main page mark
            // the load as failed.
            if (request != null && !request.isForMainFrame())
                return;
            if (error != null && !loadFailed)
                ToastHelper.showToastWithDuration(LanguageManager.getLocalized("W122", "Unable to load map. Try again later."), -1);
            loadFailed = true;
        }

        /**
         * Any SSL error marks the load failed, which blocks scripts; the choice to proceed or
         * cancel is passed to the app's SSL dialog with this screen's type.
         */
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            loadFailed = true;
            AppUtils.showSslErrorDialog(contentType, handler);
        }

        /**
         * Chat links are tried first; tel, sms, mailto, geo:0,0?q= and location-scheme links are
         * consumed without loading and the back history is cleared. Any other URL, or any
         * exception while checking, returns false and loads in the WebView.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (handleMapUrl(url))
                    return true;
                if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:") || url.startsWith("geo:0,0?q=")) {
                    view.clearHistory();
                    return true;
                }
                if (url.startsWith("mocalocationservices://") || url.startsWith("ucclocationservices://") || url.startsWith("maps:")) {
                    view.clearHistory();
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }
    }

    /**
     * Set in onAttach and cleared in onDetach only by the fragment that holds it, so an older
     * instance detaching does not clear a newer one.
     */
    private static CallManager     instance = null;

    /**
     * Marks the fragment as the contact map screen; the same type is handed to the SSL error
     * dialog.
     */
    public CallManager() {
        contentType = ChatHelper.ScreenType.ContactMap;
    }

    public static CallManager getInstance() {
        return instance;
    }
    /**
     * False whenever no instance is attached, so static callers can test this before touching
     * instance.
     */
    public static boolean isFragmentActive() {
        return (instance != null ? instance.isCurrentlyActive() : false);
    }
    /**
     * True for an id MainActivity reports as the user's own, or for the literal Self in any case.
     */
    private boolean isSelf(String user) {
        return (MainActivity.isOwnUser(user) || user.equalsIgnoreCase("Self"));
    }

    /**
     * Sends a script only while the fragment is active; used for marker changes that may be
     * skipped while the screen is hidden.
     */
    private static void runScript(String js) {
        evaluateScript(js, false);
    }

    /**
     * Drops the script when no instance is attached, when the fragment is inactive and the
     * override is off, or when the map is disabled, missing or failed. The script runs 10 ms later
     * on the WebView, and instance and view are checked again because the fragment can detach in
     * between. Scripts posted one after another keep that order, so a MovePin runs before an
     * UpdatePin sent after it.
     */
    private static void evaluateScript(String script, boolean overrideActive) {
        if (instance == null || (!overrideActive && !instance.isCurrentlyActive()))
            return;
        if (instance.webView == null || !instance.mapEnabled || instance.loadFailed)
            return;
        instance.webView.postDelayed(() -> {
            if (instance != null && instance.webView != null)
                instance.webView.evaluateJavascript(script, null);
        }, 10);
    }

    private void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Relies on showMarkerListDialog having sorted filteredPins itself, so list position p is
     * filteredPins entry p. A pin without valid coordinates shows a toast and leaves the dialog
     * open; otherwise the pin is centred and the dialog closes.
     */
    private void onMarkerSelected(AdapterView<?> parent, View v, int position, long id) {
        LocationState pin = filteredPins.get(position);
        if (!MocaSettings.MOCA_LOCATION.isValid(pin.getLatitude(), pin.getLongitude())) {
            ToastHelper.showToastWithDuration(LanguageManager.getLocalized("W70", "Contact location is not available."), -1);
            return;
        }
        pin.setCountryCode ("Show Map");
        sendPinCommand(pin);
        markerListDialog.dismiss();
    }

    /**
     * The chosen label is lowercased and used as a presence filter that filterPins compares with
     * each pin's provider ignoring case; no name text is passed, so only presence decides.
     */
    private void onPresenceSelected(List presences, DialogInterface di, int pos) {
        String presence = (String)presences.get(pos);
        if (presence != null)
            presence = presence.toLowerCase();
        filterPins(true, null, presence);
    }
    /**
     * Acts only when the popup closed on a real item: presence opens the presence chooser and all
     * shows every marker. The popup is disposed of in every case.
     */
    private void onFilterMenuItem(int pos, boolean closed, PopupMenu2.MenuItem2 item) {
        if (closed && item != null) {
            switch (item.key) {
                case "presence":
                    showPresenceDialog(true);
                    MainActivity.getInstance().invalidateOptionsMenu();
                    break;
                case "all":
                    showAllMarkers(true);
                    MainActivity.getInstance().invalidateOptionsMenu();
                    break;
            }
        }
        showFilterMenu(false);
    }

    /**
     * One step of the sendNextPin chain: sends the pin's provider as UpdatePin, then schedules the
     * next pin from the same list.
     */
    private void updatePinAndNext(LocationState pin, boolean del, ArrayList pins) {
        pin.setCountryCode(updatePinAction);
        sendPinCommand(pin);
        sendNextPin(del, pins);
    }

    /**
     * One step of the chain for pins that are not updated: with move on, which here means an
     * offline pin, the marker is moved; with move off the marker is deleted from the page while
     * the stored pin stays in the list. Then the next pin is scheduled.
     */
    private void deletePinAndNext(LocationState pin, boolean del, ArrayList pins) {
        pin.setCountryCode(del ? movePinAction : "Delete Only Map");
        sendPinCommand(pin);
        sendNextPin(del, pins);
    }

    /**
     * Saves location as enabled, asks for device location if it is off, reconfigures the service
     * from the saved poll interval and minimum distance, passing 15 and 10 as fallbacks, and loads
     * the map with start following whether tracking is running.
     */
    private void onEnableLocationClicked(LinearLayout lyUserLocation, View v) {
        lyUserLocation.setVisibility(View.GONE);
        ChatHelper.UserSettings state = SettingsManager.getInstance().getPrefs();
        state.location.enabled = true;
        SettingsManager.getInstance().savePrefs();
        LocationService.promptIfDisabled(MainActivity.getInstance());
        ChatHelper.LocationSettings settings = state.location;
        LocationService.configure(settings.enabled, StringUtils.toLong(settings.pollInterval.getValue(), 15), StringUtils.toLong(state.location.minDistance.getValue(), 10));
        loadMap(LocationService.isTracking());
    }

    /**
     * Does nothing when the filter matched no pins, so the marker list never opens empty.
     */
    private void onFilterClicked(View v) {
        if (filteredPins.size() > 0)
            showMarkerListDialog(true);
    }

    /**
     * Any queued refresh is removed first, so at most one is pending. A delay of zero or less, or
     * locationEnabled false, only cancels. Example: intervalSeconds 15 queues a refresh 15000 ms
     * later.
     */
    public static void scheduleRefresh(long delayMs) {
        scheduleHandler.removeCallbacks(refreshRunnable);
        if (delayMs > 0 && locationEnabled) {
            scheduleHandler.postDelayed(refreshRunnable, delayMs);
        }
    }

    /**
     * Shared by every LocationService created here; its last published position and time live in
     * this one static object and survive across fragments.
     */
    public static LocationService.LocationCallback locationListener = new LocationService.LocationCallback() {
        private double lastLat = 0;
        private double lastLng = 0;
        // -1 before the first publish, which makes the first elapsed time larger than any interval
        // so the first valid fix is published at once.
        private long lastTime = -1;

        // Records time and position before publishing, which resets both the interval and the
        // distance checks.
        private void publish(String reason, double lat, double lng) {
            lastTime = System.currentTimeMillis();
            lastLat = lat;
            lastLng = lng;
            Moca.instance().publishLocation(""+lat, ""+lng);
        }

        @Override
        public void onLocationResult(boolean success, Location location, boolean isOn) {

            double lat = 0;
            double lng = 0;

            if (location != null) {
                lat = location.getLatitude();
                lng = location.getLongitude();
            }

            // Rescheduled before any check, so the periodic refresh keeps running even when this
            // fix is missing or invalid.
            scheduleRefresh(intervalSeconds * 1000);
            if (location == null || !MocaSettings.MOCA_LOCATION.isValid("" + lat, "" + lng))
                return;
            ChatHelper.AccountInfo info = MainActivity.accountInfo;
            // Publishing needs an active, registered account. Example: with a 15 s interval and a
            // last publish 10 s ago, a move of 0.02 km is 20 m, above a 10 m minimum, so it is
            // published; a 5 m move is not.
            if (info.IsActive && info.isRegistered) {
                long nowTs = System.currentTimeMillis();
                long elapsed = (nowTs - lastTime);
                boolean intervalElapsed = elapsed > (intervalSeconds * 1000);
                if (intervalElapsed)
                    publish("Time-"+elapsed, lat, lng);
                else {
                    double dMeters = LocationState.distanceKm(lastLat, lastLng, lat, lng) * 1000.0;
                    if (dMeters > minDistanceMeters)
                        publish("duration-"+dMeters, lat, lng);
                }
            }

            // The Self pin is fetched, or created if missing, without passing coordinates; its
            // stored coordinates are replaced below only if the new fix differs.
            LocationState selfPin = getOrUpdateSelfPin(null, null);
            if (selfPin.isCoordinateChanged("" + lat, "" + lng)) {
                selfPin.setLatitude(""+lat);
                selfPin.setLongitude(""+lng);
                // instance is non-null inside this block because the active check requires it.
                if (isFragmentActive()) {
                    runScript("MovePin( '" + escapeJs(selfPin.getLocality()) + "','" + escapeJs(selfPin.getLatitude()) + "','" + escapeJs(selfPin.getLongitude()) + "','" + escapeJs(selfPin.getProvider()) + "','" + escapeJs(selfPin.getRegion()) + "')");
                    // While the pin has not been shown yet, or the fix came from a refresh with
                    // isOn false, the view centres only if the map loaded without Self
                    // coordinates, and that flag is cleared so it happens once. Otherwise every
                    // changed live fix re-centres on Self.
                    if (!instance.selfPinShown || !isOn) {
                        if (instance.coordsMissing) {
                            instance.coordsMissing = false;
                            runScript(("ShowPin( 'Self' )"));
                        }
                    } else
                        runScript(("ShowPin( 'Self' )"));
                    instance.selfPinShown = true;
                }
            }
        }
    };

    /**
     * Static handler bound to the thread that loads this class; refreshRunnable re-runs the
     * location callback with the helper's last position and isOn false. locationHelper is set
     * before any refresh can be queued, because scheduleRefresh queues only while locationEnabled
     * is true and that is set only after the helper exists.
     */
    private static final Handler scheduleHandler = new Handler();
    private static final Runnable refreshRunnable = () -> {
        ChatHelper.AccountInfo info = MainActivity.accountInfo;
        if (info.IsActive && info.isRegistered)
            locationListener.onLocationResult(true, locationHelper.getLocation(), false);
    };

    /**
     * Always disposes of an open popup first; with show true it builds the All and Presence items
     * anew and shows the popup at the top end, 150 dp wide on normal or small screens and 200 dp
     * otherwise.
     */
    private void showFilterMenu(boolean show) {
        if (filterMenu != null) {
            if (filterMenu.isShowing())
                filterMenu.dismiss();
            filterMenu = null;
        }
        if (!show)
            return;
        filterItems.clear();
        filterItems.add(new PopupMenu2.MenuItem2("all", -1, LanguageManager.getLocalized("", "All")));
        filterItems.add(new PopupMenu2.MenuItem2("presence", -1, LanguageManager.getLocalized("D5", "Presence")));
        FragmentActivity act = getActivity();
        filterMenu = new PopupMenu2(act, -1, null, null);
        filterMenu.setItems(filterItems, (pos, closed, item) -> onFilterMenuItem(pos, closed, item));
        filterMenu.setWidth(ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 150 : 200));
        filterMenu.setItemPadding(ScreenUtils.dpToPx(35));
        filterMenu.setCancelableOnTouchOutside(true);
        filterMenu.setGravity(Gravity.TOP|Gravity.END);
        filterMenu.setTitleEnabled(false);
        filterMenu.show();
    }

    /**
     * Disposes of any open list, then with show true sorts filteredPins and lists the region names
     * in that order.
     */
    private void showMarkerListDialog(boolean show) {
        if (markerListDialog != null) {
            if (markerListDialog.isShowing())
                markerListDialog.dismiss();
            markerListDialog = null;
        }
        if (!show)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(), ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        View dialogView = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.geomap_marker_listview, null);
        // Not a copy: sorting this reorders filteredPins, which keeps list positions in step with
        // onMarkerSelected.
        ArrayList sortedPins = filteredPins;
        Collections.sort(sortedPins, new ByNameComparator());  // sort list
        ArrayList names = new ArrayList();
        Iterator iterator = sortedPins.iterator();
        while (iterator.hasNext()) {
            LocationState pin = (LocationState)iterator.next();
            names.add(pin.getRegion());
        }

        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, names);
        ListView markerList = (ListView)dialogView.findViewById(R.id.gmlLvMarkerlist);
        TextView title = (TextView)dialogView.findViewById(R.id.gmlTvTitle);
        title.setBackgroundColor(MainActivity.getTabColor(false));
        title.setText("All Marker");
        markerList.setAdapter(adapter);
        markerList.setOnItemClickListener((parent, view, pos, id) -> onMarkerSelected(parent, view, pos, id));
        builder.setView(dialogView);
        markerListDialog = builder.create();
        markerListDialog.show();
        ThemeManager.getInstance().tintWindow(markerListDialog.getWindow());
    }

    /**
     * An existing dialog is dismissed and dropped only when it is showing. The four localized
     * labels are listed as Online, Offline, Away and Busy, and each row's text takes the
     * display-name colour.
     */
    private void showPresenceDialog(boolean show) {
        if (presenceDialog != null && presenceDialog.isShowing()) {
            presenceDialog.dismiss();
            presenceDialog = null;
        }
        if (!show)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(), ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle(LanguageManager.getLocalized("D5", "Presence"));
        List presences = new ArrayList();
        presences.add(LanguageManager.getLocalized("D8", "Online"));
        presences.add(LanguageManager.getLocalized("D11", "Offline"));
        presences.add(LanguageManager.getLocalized("D10", "Away"));
        presences.add(LanguageManager.getLocalized("D9", "Busy"));
        ArrayAdapter adapter = new ArrayAdapter(MainActivity.getInstance(), android.R.layout.simple_list_item_single_choice, presences) {
            @Override
            public View getView(int pos, View v, ViewGroup parent) {
                super.getView(pos, v, parent);
                View view = super.getView(pos, v, parent);
                ((CheckedTextView) view.findViewById(android.R.id.text1)).setTextColor(MainActivity.getDisplayNameColor());
                return view;
            }
        };
        builder.setAdapter(adapter, (di, pos) -> onPresenceSelected(presences, di, pos));
        presenceDialog = builder.create();
        presenceDialog.show();
        ThemeManager.getInstance().tintWindow(presenceDialog.getWindow());
    }

    /**
     * Lets the map page's own history consume Back first; false means the WebView had no earlier
     * page.
     */
    public boolean handleBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Finds or creates the pin with locality Self. A new pin takes the account's display name as
     * region and presence as provider and is appended to pins; an existing pin gets its presence
     * refreshed and is marked ready. Coordinates are written only when the given ones differ from
     * those stored.
     */
    public static LocationState getOrUpdateSelfPin(String lat, String lng) {
        LocationState myPin = findPin("Self");
        if (myPin == null) {
            myPin = new LocationState();
            myPin.setLocality("Self");
            myPin.setRegion(MainActivity.accountInfo.displayName);
            myPin.setProvider(MainActivity.accountInfo.presence + "");
            pins.add(myPin);
        }
        else {
            myPin.setProvider(MainActivity.accountInfo.presence + "");
            myPin.setReady(true);
        }
        if (myPin.isCoordinateChanged(lat, lng)) {
            myPin.setLatitude(lat);
            myPin.setLongitude(lng);
        }
        return myPin;
    }

    /**
     * Applies the command held in the pin's country code to the stored pins and then to the page.
     * Every script goes through runScript, so while the fragment is inactive the list still
     * changes but the page does not, and the next onPageFinished replays the stored pins. Unknown
     * commands do nothing.
     */
    public static void sendPinCommand(LocationState location) {
        String action = location.getCountryCode ();
        String locality = location.getLocality();
        String js;
        // Adding a new locality stores this object itself and retries the pending show, since the
        // waiting name may match it now. Adding a known locality only copies the coordinates onto
        // the stored pin and re-adds it as ready, keeping its region.
        if (action.equals(addMapAction)) {
            LocationState pin = findPinById(locality, true);
            if (pin == null) {
                runScript("AddPin( '" + escapeJs(location.getLocality()) + "','" + escapeJs(location.getLatitude()) + "','" + escapeJs(location.getLongitude()) + "','" + escapeJs(location.getRegion()) + "','" + location.isReady() + "')");
                pins.add(location);
                showPendingPin();
                return;
            }
            pin.setLatitude(location.getLatitude());
            pin.setLongitude(location.getLongitude());
            js = "AddPin( '" + escapeJs(pin.getLocality()) + "','" + escapeJs(pin.getLatitude()) + "','" + escapeJs(pin.getLongitude()) + "','" + escapeJs(pin.getRegion()) + "','" + "true" + "')";
            runScript(js);
            return;
        }
        // Show needs a stored pin. Delete Map drops the stored pin and its marker and does nothing
        // when absent; Delete Only Map removes the marker but keeps the stored pin for later
        // filters.
        if (action.equals("Show Map")) {
            if (findPinById(locality, true) == null) return;
            js = "ShowPin( '" + escapeJs(locality) + "' )";
        } else if (action.equals("Delete Map")) {
            if (!removePin(locality)) return;
            js = "DeletePin( '" + escapeJs(locality) + "' )";
        } else if (action.equals("Delete Only Map"))
            js = "DeletePin( '" + escapeJs(locality) + "' )";
        else if (action.equals(movePinAction)) {
            LocationState pin = findPinById(locality, true);
            if (pin == null) return;
            pin.setLatitude(location.getLatitude());
            pin.setLongitude(location.getLongitude());
            js = "MovePin( '" + escapeJs(location.getLocality()) + "','" + escapeJs(location.getLatitude()) + "','" + escapeJs(location.getLongitude()) + "','" + escapeJs(location.getProvider()) + "','" + escapeJs(location.getRegion()) + "')";
        } else if (action.equals("Locate PinByAddr")) {
            LocationState pin = findPinById(locality, true);
            if (pin == null) return;
            pin.setPostalCode(location.getPostalCode());
            pin.setSubArea(location.getSubArea());
            pin.setCached(location.isCached());
            js = "LocatePinbyAddr( '" + escapeJs(location.getLocality()) + "','" + escapeJs(location.getPostalCode()) + "','" + escapeJs(location.getSubArea()) + "','" + location.isCached() + "')";
        } else if (action.equals("Update DisplayName")) {
            LocationState pin = findPinById(locality, true);
            if (pin == null) return;
            pin.setRegion(location.getRegion());
            js = "UpdateDisplayName( '" + escapeJs(location.getLocality()) + "','" + escapeJs(location.getRegion()) + "')";
        } else if (action.equals(updatePinAction)) {
            LocationState pin = findPinById(locality, true);
            if (pin == null) return;
            if (TextUtils.isEmpty(location.getProvider()))
                return;

            pin.setProvider(location.getProvider());
            js = "UpdatePin( '" + escapeJs(location.getLocality()) + "','" + escapeJs(location.getProvider()) + "')";
        } else {
            return;
        }
        runScript(js);
    }

    /**
     * Removes the first pin whose locality equals locality ignoring case; returns false for an
     * empty list, an empty locality or no match.
     */
    private static boolean removePin(String locality) {
        if (pins.size() == 0 || TextUtils.isEmpty(locality)) return false;
        for (int i = 0; i < pins.size(); i++) {
            LocationState pin = pins.get(i);
            if (pin.getLocality().equalsIgnoreCase(locality)) {
                pins.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the last pin off the given list, so the list empties from the end, one pin per step;
     * Self is skipped at once. With move off, or a provider equal to offline ignoring case, the
     * pin is deleted or moved 50 ms later; otherwise MovePin goes out at 25 ms and UpdatePin at 50
     * ms. Each 50 ms step starts the next, and the chain stops once the fragment is inactive.
     * Example: A then B, both online, sends B's move and update, then A's about 50 ms later.
     */
    private void sendNextPin(final boolean move, final ArrayList<LocationState> pins) {
        if (pins.size() == 0 || !isFragmentActive())
            return;

        // The caller's list shrinks here; setFilteredPins copies its entries into filteredPins
        // first, so emptying this list leaves the marker list intact.
        final LocationState pin = pins.remove(pins.size() -1);
        if (pin.getLocality().equalsIgnoreCase("self")) {
            sendNextPin(move, pins);
            return;
        }

        Runnable runnable = ((!move|| pin.getProvider().equalsIgnoreCase("offline"))) ?
            () -> deletePinAndNext(pin, move, pins) :
            () -> updatePinAndNext(pin, move, pins);
        handler.postDelayed(runnable, 50);
        if (!move || pin.getProvider().equalsIgnoreCase("offline"))
            return;
        Runnable movePinTask = () -> {
            pin.setCountryCode(movePinAction);
            sendPinCommand(pin);
        };
        handler.postDelayed(movePinTask, 25);
    }

    /**
     * Package-visible entry to the pending-show step, used after a page load.
     */
    static void applyPendingShow() {
        showPendingPin();
    }

    /**
     * Names are matched by locality, and names other than "Self" fall back to a country-name
     * prefix match. The pending name is
     * cleared only once a pin is found, so it waits for a later AddPin.
     */
    private static void showPendingPin() {
        // The Show Map command goes through runScript, which reaches the page only while the
        // fragment is active.
        if (TextUtils.isEmpty(pendingShowName))
            return;
        LocationState pin = findPin(pendingShowName);
        if (pin == null && !pendingShowName.equalsIgnoreCase("Self"))
            pin = findPinByName(pendingShowName);
        if (pin != null) {
            pendingShowName = null;
            pin.setCountryCode ("Show Map");
            sendPinCommand(pin);
        }
    }

    /**
     * Shows the count, for example Filter (3) for three pins; skipped while no view is attached.
     */
    private static void updateFilterLabel() {
        if (filterView != null)
            filterView.setText("Filter (" + filteredPins.size() + ")");
    }

    /**
     * Rebuilds the marker list from every stored pin except Self. With showPin on, the pins are
     * re-sent through sendNextPin on a new list, so pins itself is untouched. Ticking an unticked
     * box calls onCheckedChanged, which re-enters here with showPin on; the nested call finds the
     * box ticked and goes no deeper. So a call with showPin off and the box unticked still
     * re-sends the pins.
     */
    public void showAllMarkers(boolean showPin) {
        ArrayList filterList = new ArrayList();
        for (int i = 0; i < pins.size(); i++) {
            LocationState pin = pins.get(i);
            if (!pin.getLocality().equalsIgnoreCase("self"))
                filterList.add(pin);
        }
        setFilteredPins(filterList);
        if (showPin)
            sendNextPin(true, filterList);
        if (showAllMarkerBox != null && !showAllMarkerBox.isChecked())
            showAllMarkerBox.setChecked(true);
    }

    /**
     * Finds and themes the views, enables JavaScript, DOM storage and geolocation while turning
     * off WebView zoom, and wires the zoom bar, checkboxes, filter label and enable-location
     * button. If location is off in settings a prompt is shown and the map waits for its button;
     * otherwise the map loads right away.
     */
    private void setupViews(View v) {
        RelativeLayout rlRoot = (RelativeLayout) v.findViewById(R.id.cmfRlRoot);
        LinearLayout lyUserLocation = (LinearLayout)v.findViewById(R.id.cmfLlLocation);
        TextView tvUserLocation = (TextView)v.findViewById(R.id.cmfTvLocation);
        loadingText = (TextView)v.findViewById(R.id.cmfTvLoading);
        Button btnUserLocation = (Button)v.findViewById(R.id.cmfBtnOk);
        footerLayout = (LinearLayout)v.findViewById(R.id.cmfLlFooter);
        CheckBox cbShowSelfMarker = (CheckBox) v.findViewById(R.id.cmfCbShowSelfMarker);
        showAllMarkerBox = (CheckBox)v.findViewById(R.id.cmfCbShowAllMarker);
        filterView = (TextView)v.findViewById(R.id.cmfTvSelectedUser);

        showAllMarkerBox.setOnCheckedChangeListener(this);
        footerLayout.setBackgroundColor(ThemeManager.isDark() ? MainActivity.getSecondaryColor() : MainActivity.getThemeColorPrimary());
        showAllMarkerBox.setTextColor(MainActivity.getDisplayNameColor());
        cbShowSelfMarker.setTextColor(MainActivity.getDisplayNameColor());
        filterView.setTextColor(MainActivity.getDisplayNameColor());
        Drawable dropDown = ImageUtils.getTintedDrawable(R.drawable.drop_down, -1, MainActivity.getLastMsgTextColor());
        filterView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, dropDown, null);
        cbShowSelfMarker.setOnCheckedChangeListener(this);
        filterView.setText(LanguageManager.getLocalized("", "Filter"));
        footerLayout.setVisibility(View.GONE);
        zoomBar = (SeekBar)v.findViewById(R.id.cmfSbZoom);

        webView = (WebView) v.findViewById(R.id.amWvLoadMap);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setSupportZoom(false);
        webView.setWebViewClient(new MapViewClient());
        webView.setBackgroundColor(MainActivity.getThemeColorAccent());
        loadingText.setTextColor(MainActivity.getDisplayNameColor());
        rlRoot.setBackgroundColor(MainActivity.getThemeColorAccent());

        zoomBar.setVisibility(View.GONE);
        // Starts hidden at 15; only drags by the user send SetZoom, with the override so they go
        // out even while inactive.
        zoomBar.setProgress(15);
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    evaluateScript("SetZoom(" + progress + ")", true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ChatHelper.UserSettings state = SettingsManager.getInstance().getPrefs();
        if (!state.location.enabled) {
            lyUserLocation.setVisibility(View.VISIBLE);
            tvUserLocation.setText(LanguageManager.getLocalized("", "Do you want enable the location?"));
            btnUserLocation.setText(LanguageManager.getLocalized("D27", "OK"));
            lyUserLocation.setBackgroundColor(MainActivity.getThemeColorPrimary());
            btnUserLocation.setBackgroundColor(MainActivity.getHighlightColor());
        } else {
            lyUserLocation.setVisibility(View.GONE);
            LocationService.promptIfDisabled(MainActivity.getInstance());
            loadMap(true);
        }
        btnUserLocation.setOnClickListener(v2 -> onEnableLocationClicked(lyUserLocation, v2));
        filterView.setOnClickListener(v2 -> onFilterClicked(v2));
    }

    /**
     * Building the views may already start the map load; the Map title is set afterwards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_map_fragment, container, false);
        setupViews(v);
        MainActivity.getInstance().showTitle(LanguageManager.getLocalized("V179", "Map"), null);
        return v;
    }

    /**
     * Filter opens the popup and location opens the location settings screen; other items go to
     * the base fragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_filter:
                showFilterMenu(true);
                break;
            case R.id.action_location:
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Settings, SettingsFragment.toMap("type", "location"));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private static void setInstance(CallManager fragment) {
        instance = fragment;
    }

    /**
     * Registers this fragment as the static instance before the base attach runs.
     */
    @Override
    public void onAttach(Context context) {
        setInstance(this);
        super.onAttach(context);
    }

    /**
     * Clears the static label only if this fragment is still the current instance, so a newer
     * fragment's label is kept.
     */
    @Override
    public void onDestroyView() {
        if (instance == this)
            filterView = null;
        super.onDestroyView();
    }

    /**
     * Same guard as onDestroyView: only the fragment held in instance clears it.
     */
    @Override
    public void onDetach() {
        if (instance == this)
            setInstance(null);
        super.onDetach();
    }

    /**
     * Stores the text so later presence or reset calls know a text filter is set, then filters by
     * it.
     */
    public void filterByText(boolean filterByText, String text) {
        filterText = text;
        filterPins(filterByText, filterText, null);
    }

    /**
     * With filterByText off, filteredPins stays empty unless there is no stored text and no
     * presence, in which case all markers are shown. With it on, non-Self pins split into matches
     * and the rest: a pin matches when its provider equals presence ignoring case, or when its
     * lowercased region contains name as given. Matches become the marker list and are moved and
     * updated on the page, the rest have their markers deleted but stay stored, and both chains
     * run side by side on the handler.
     */
    private void filterPins(boolean filterByText, String name, String presence) {
        filteredPins.clear();
        if (!filterByText) {
            if (TextUtils.isEmpty(filterText) && presence == null)
                showAllMarkers(true);
        } else {
            ArrayList filterList = new ArrayList();
            ArrayList pinList = new ArrayList();
            if (pins.size() > 0) {
                for (int i = 0; i < pins.size(); i++) {
                    LocationState pin = pins.get(i);
                    if (!pin.getLocality().equalsIgnoreCase("self")) {
                        boolean addPin = (!TextUtils.isEmpty(presence) && presence.equalsIgnoreCase(pin.getProvider()));
                        if (!addPin && !TextUtils.isEmpty(name))
                            addPin = (pin.getRegion().toLowerCase().contains(name));
                        if (addPin)
                            filterList.add(pin);
                        else
                            pinList.add(pin);
                    }
                }
            }
            // Unticking fires onCheckedChanged, which acts only on a tick, so this does not
            // re-show all markers.
            if (showAllMarkerBox.isChecked())
                showAllMarkerBox.setChecked(false);
            if (filterList.size() == 0 && filteredPins.size() > 0)
                filteredPins.clear();
            setFilteredPins(filterList);
            sendNextPin(true, filterList);
            sendNextPin(false, pinList);
        }
        updateFilterLabel();
    }

    /**
     * Copies pins into filteredPins and appends a repeat number to a region equal, ignoring case,
     * to the previous entry's. Only adjacent entries are compared and the new region stays on the
     * stored pin. Example: Ann, ann, Ann become Ann, ann(1), Ann(2).
     */
    private void setFilteredPins(ArrayList pins) {
        filteredPins.clear();
        String lastRegion = null;
        int lastRepeat = 0;
        for (int i = 0; i < pins.size(); i++) {
            LocationState pin = (LocationState)pins.get(i);
            lastRepeat = pin.getRegion().equalsIgnoreCase(lastRegion) ? lastRepeat + 1 : 0;
            lastRegion = pin.getRegion();
            if (lastRepeat > 0)
                pin.setRegion(pin.getRegion() + "(" + lastRepeat + ")");
            filteredPins.add(pin);
        }
        updateFilterLabel();
    }

    /**
     * Closes every dialog and popup so none outlives the paused screen.
     */
    @Override
    public void onPause() {
        AppUtils.dismissDialog();
        showFilterMenu(false);
        showPresenceDialog(false);
        showMarkerListDialog(false);
        super.onPause();
    }

    /**
     * Shows the location settings item with its localized title.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = (menu.findItem(R.id.action_location).setVisible(true));
        item.setTitle(LanguageManager.getLocalized("V213", "Location Settings"));
    }

    /**
     * Asks for fine location permission when not granted; when granted but device location is off,
     * a toast says so.
     */
    @Override
    public void onResume() {
        super.onResume();
        Permission p = Permission.ACCESS_FINE_LOCATION;
        if (!PermissionHelper.checkPermission(p, false))
            PermissionHelper.requestPermissions(2018, p);
        else if (!LocationService.isLocationEnabled(this.getActivity())) {
            ToastHelper.showToastWithDuration(LanguageManager.getLocalized("", "Device location server is not enabled"), -1);
        }
    }

    /**
     * Shows the not-found page when the account has location services off or no map URL. Otherwise
     * the map is enabled, the Self pin takes the current fix when start is set, and the position
     * is published for an active, registered account. Contact locations are requested, and the
     * page URL carries the Self locality and coordinates plus the secure params.
     */
    public void loadMap(boolean start) {
        ChatHelper.AccountInfo accountInfo = MainActivity.accountInfo;
        String mapUrl = accountInfo.mapUrl;
        if (!accountInfo.locationServicesOn || TextUtils.isEmpty(mapUrl)) {
            mapEnabled = false;
            showErrorPage(false);
            return;
        }

        // A fresh client is needed because showErrorPage removes it.
        webView.setWebViewClient(new MapViewClient());
        mapEnabled = true;
        loadFailed = false;
        if (locationHelper == null)
            locationHelper = new LocationService(getActivity(), locationListener);

        LocationState selfPin = null;
        if (start) {
            Location location = locationHelper.getLocation();
            if (location != null)
                selfPin = getOrUpdateSelfPin("" + location.getLatitude(), "" + location.getLongitude());
        }
        // A missing fix or invalid coordinates fall back to the coordinates saved in app prefs.
        if (selfPin == null || !MocaSettings.MOCA_LOCATION.isValid(selfPin.getLatitude(), selfPin.getLongitude())) {
            String[] coords = AppPrefs.getLocation();
            selfPin = getOrUpdateSelfPin(coords[0], coords[1]);
        }
        if (start && MainActivity.accountInfo.IsActive && MainActivity.accountInfo.isRegistered && !TextUtils.isEmpty(selfPin.getLatitude()))
            Moca.instance().publishLocation(selfPin.getLatitude(), selfPin.getLongitude());
        // The page names the contacts' pins by their location ids; a pin's link opens a chat through them.
        Moca.instance().getContactsLocation();

        // Example: base with Self at 1.5 and 2.5 becomes
        // base?userId=Self&latitude=1.5&longitude=2.5, and the secure params are then added after
        // an &.
        mapUrl = mapUrl + "?userId=" + selfPin.getLocality() + "&latitude=" + selfPin.getLatitude() + "&longitude=" + selfPin.getLongitude();
        mapUrl = appendSecureParams(mapUrl);
        // When true, the location callback shows Self as soon as a valid position arrives.
        coordsMissing = !MocaSettings.MOCA_LOCATION.isValid(selfPin.getLatitude(), selfPin.getLongitude());
        final String finalUrl = mapUrl;
        // The load is posted 10 ms later on the WebView rather than run now.
        webView.postDelayed(() -> loadUrl(finalUrl), 10);
    }

    /**
     * The client is removed first so this static page causes no map callbacks, failure flags or
     * pin replay. network true gives the connection hint; false gives Server not found.
     */
    private void showErrorPage(boolean network) {
        webView.setWebViewClient(null);
        loadingText.setVisibility(View.GONE);
        MainActivity.getInstance().invalidateOptionsMenu();
        String middle;
        if (network)
            middle = "<h5>If you are unable to load any pages, check your device's data or Wi-Fi connection.</h5>";
        else
            middle = "<h2>Server not found</h2>";
        String html = "<html><body><center><h1> </h1>" + middle + "</center></body></html>";
        webView.loadData(html, "text/html", "UTF-8");
    }

    /**
     * The Self box centres the Self pin on every change, ticked or not; the all box acts only when
     * ticked.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
            case R.id.cmfCbShowSelfMarker:
                pendingShowName = "Self";
                showPendingPin();
                break;
            case R.id.cmfCbShowAllMarker:
                if (isChecked) {
                    showAllMarkers(true);
                    MainActivity.getInstance().invalidateOptionsMenu();
                }
                break;
        }
    }

    /**
     * Static so it can run without the fragment: reconfigures the location service and reloads the
     * thresholds with 10 m and 15 s as fallbacks. When location and sending updates are both on,
     * it creates the helper if needed, takes locationEnabled from the device state and queues a
     * refresh. Otherwise locationEnabled goes false; a refresh already queued still runs once, and
     * its rescheduling then only cancels, ending the cycle.
     */
    public static void refreshLocationSettings() {
        ChatHelper.UserSettings state = SettingsManager.getInstance().getPrefs();
        if (isFragmentActive())
            LocationService.promptIfDisabled(MainActivity.getInstance());
        ChatHelper.LocationSettings settings = state.location;
        LocationService.configure(settings.enabled, StringUtils.toLong(settings.pollInterval.getValue(), 15), StringUtils.toLong(state.location.minDistance.getValue(), 10));
        minDistanceMeters = StringUtils.toInt(state.location.minDistance.getValue(), 10);
        intervalSeconds = StringUtils.toInt(state.location.pollInterval.getValue(), 15);
        if (state.location.enabled && state.location.sendUpdates) {

            if (locationHelper == null) {
                locationHelper = new LocationService(MainActivity.getInstance(), locationListener);
            }
            locationEnabled = LocationService.isLocationEnabled(MainActivity.getInstance());
            scheduleRefresh(intervalSeconds * 1000);
        } else
            locationEnabled = false;
    }

    /**
     * Remembers a contact's mobile number or a pin's locality as the pin to centre once it exists;
     * any other target clears the request. Nothing is shown here; showPendingPin runs when a page
     * finishes loading or a new pin is added.
     */
    public static void setPendingTarget(Object target) {
        pendingShowName = null;
        String contact = (target instanceof ChatHelper.Contact ? ((ChatHelper.Contact)target).mobileNo : (target instanceof LocationState ? ((LocationState)target).getLocality() : null));
        if (contact == null) return;
        pendingShowName = contact;
    }

    public void setMapVisible(boolean visible) {
    }

    /**
     * Sets every stored pin, Self included, to the localized Offline presence and sends UpdatePin
     * for each; runScript drops these while the fragment is inactive, though the stored providers
     * still change.
     */
    public static void markAllOffline() {
        if (pins.size() == 0) return;
        for (int i = 0; i < pins.size(); i++) {
            LocationState pin = pins.get(i);
            pin.setProvider(LanguageManager.getLocalized("D11", "Offline"));
            pin.setCountryCode(updatePinAction);
            runScript("UpdatePin( '" + escapeJs(pin.getLocality()) + "','" + escapeJs(pin.getProvider()) + "')");
        }
    }
}
