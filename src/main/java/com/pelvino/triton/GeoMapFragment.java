/*
 * Shows a Google Map with location markers and lets the user pick a location to share back to the
 * chat. Marker data lives in a static list that outlives the fragment. Chat messages fill it
 * through addMarker, and so do the add and remove inputs, the device's own location and a
 * camera-tracking share entry. Drawing happens from that list once onMapReady hands over the
 * GoogleMap. Entries are keyed by their user string, so adding one first removes an earlier entry
 * with the same user. The share menu action reads the camera entry or else the device location,
 * stores it with the seek bar zoom through LocationInfo.setCurrent, and pops back to the previous
 * screen.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.LocationInfo;
import com.pelvino.triton.apputils.LocationState;
import com.pelvino.triton.apputils.MarkerInfo;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * onClick serves the add and remove buttons and the selected-user label; onMapReady is called back
 * from the getMapAsync request made in onCreateView.
 */
public class GeoMapFragment extends BaseChatFragment implements View.OnClickListener, OnMapReadyCallback {

    private MapView mapView;
    private GoogleMap googleMap;
    private RelativeLayout mRlRoot;
    private LinearLayout gmfLlInputLayout;
    private EditText gmfEtUserid;
    private EditText gmfEtUsername;
    private EditText gmfEtLat;
    private EditText gmfETLng;
    private Button gmfBtnAddMarker;
    private Button gmfBtnRemoveMarker;
    private CheckBox gmfCbShowAllMarker;
    private CheckBox gmfCbShowSelfMarker;
    private LinearLayout gmfLlFooter;
    private LocationService locationTracker;
    private SeekBar gmfSbZoom;
    private TextView loadingView;
    private Geocoder geocoder;
    private TextView gmfTvSelectedUser;

    /**
     * Palette cycled by nextMarkerColor; only the hue of each entry reaches the map icon.
     */
    private final String[] markerColors = new String[]{"#FFEB3B", "#E91E63", "#673AB7", "#00796B", "#FF9800", "#388E3C", "#795548", "#03A9F4", "#9C27B0", "#FF3D00"};
    /**
     * Grows by one per colored marker and is wrapped with modulo to pick a palette slot.
     */
    private int colorIndex = 0;

    /**
     * Static, so entries survive the fragment being recreated and can be filled by addMarker while
     * no map exists. Its order matters: the marker list dialog shows entries in this order and
     * maps a clicked position straight back to an index here.
     */
    private static final ArrayList<MarkerInfo> markers = new ArrayList<MarkerInfo>();
    /**
     * Single reused object for the device location; loadCurrentLocation clears and refills it, and
     * the zoom seek bar centers on its coordinates.
     */
    private final MarkerInfo  selfMarker = new MarkerInfo();

    /**
     * Mirrors the seek bar, which also starts at 15, and is attached to any location shared from
     * the menu.
     */
    private int zoomLevel = 15;
    /**
     * Written by setContact; nothing else in this class reads it.
     */
    private static ChatHelper.Contact pendingContact = null;
    private AlertDialog markerListDialog;

    public GeoMapFragment() {
        contentType = ChatHelper.ScreenType.GeoMapView;
    }


    /**
     * Static setter used by onAttach and onDetach to track the fragment currently attached.
     */
    private static void setInstance(GeoMapFragment geoMapFragment) {
        instance = geoMapFragment;
    }

    private static GeoMapFragment instance;

    /**
     * Closes and forgets any open dialog first, so a false argument simply hides it and a true one
     * rebuilds it from the current list contents.
     */
    private void showMarkerList(boolean show) {
        if (markerListDialog != null) {
            if (markerListDialog.isShowing()) {
                markerListDialog.dismiss();
            }
            markerListDialog = null;
        }

        if (!show) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(),
                ThemeManager.isDark()
                        ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                        : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        View layout = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.geomap_marker_listview, null);

        // Each row reads "user - title"; an empty title shows as "Un Named", e.g. user "2" with no
        // title gives "2 - Un Named".
        ArrayList<String> strArrayList = new ArrayList<String>();
        for (MarkerInfo markerInfo : markers) {
            if (TextUtils.isEmpty(markerInfo.title)) {
                strArrayList.add(markerInfo.user+" - "+"Un Named");
            } else {
                strArrayList.add(markerInfo.user+ " - "+ markerInfo.title);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1,
                strArrayList);

        ListView lv = (ListView) layout.findViewById(R.id.gmlLvMarkerlist);
        TextView tvTitle=(TextView)layout.findViewById(R.id.gmlTvTitle);
        tvTitle.setBackgroundColor(MainActivity.getTabColor(false));
        lv.setAdapter(adapter);

        // The clicked position is used as an index into markers, so rows must stay in the order
        // they were built from that list.
        lv.setOnItemClickListener((parent, view, position, id) -> onMarkerSelected(parent, view, position, id));

        builder.setView(layout);

        markerListDialog = builder.create();
        markerListDialog.show();
        ThemeManager.getInstance().tintWindow(markerListDialog.getWindow());

    }

    /**
     * Draws every entry but the last without moving the camera, skipping those whose user is
     * "self" in that loop, then draws the last entry and moves the camera to it. The last element
     * is read without a size check, so the callers here pass only a non-empty list.
     */
    private void showAllMarkers(ArrayList<MarkerInfo> markers) {
        for (int i = 0; i < markers.size() - 1; i++) {
            MarkerInfo markerInfo  = markers.get(i);
            if (!markerInfo.user.equals("self")) {
                markerInfo.marker = addMapMarker(markerInfo, false);
            }
        }
        // we only move the camera to the last marker in the array
        MarkerInfo markerInfo  = markers.get(markers.size() - 1);
        markerInfo.marker = addMapMarker(markerInfo, true);
    }


    /**
     * Entry point for chat messages that carry a location; messages without one are ignored. The
     * earlier entry for the same user is removed first, so the new entry replaces it and goes to
     * the end of the list. Nothing is drawn here; drawing waits until showAllMarkers runs.
     */
    public static void addMarker(ChatHelper.ChatMessage chatMessage) {
        if (chatMessage != null && chatMessage.location != null) {
            MarkerInfo marker = MarkerInfo.fromShare(chatMessage);
            GeoMapFragment.removeMarker(marker);
            markers.add(marker);
        }
    }

    /**
     * Rebuilds the self entry from the tracker's latest fix, reverse-geocodes it for the toolbar
     * subtitle, draws it with the default icon and optionally flies the camera to it. Any
     * exception, such as a map that is not ready yet, is swallowed by the outer catch, and the
     * zoom seek bar then stays hidden.
     */
    private void loadCurrentLocation( boolean animateToLocation) {
        try {
            Location location = locationTracker.getLocation();
            // Coordinates are overwritten only when the fix has them, so a missing fix leaves
            // whatever values clear sets.
            selfMarker.clear();
            if (LocationState.hasCoordinates(location)) {
                selfMarker.latitude = location.getLatitude();
                selfMarker.longitude = location.getLongitude();
            }
            selfMarker.title = "self";
            selfMarker.user = "self";
            // Geocoder can throw IOException when its service is unreachable. That counts as no
            // result, so the marker, title and zoom steps after it still run.
            List<Address> addresses = null;
            try {
                // Asks for at most one address for the self coordinates.
                addresses = geocoder.getFromLocation(selfMarker.latitude, selfMarker.longitude, 1);
            } catch (IOException e) {
            }
            if (addresses != null &&  addresses.size() != 0) {
                Address address = addresses.get(0);
                selfMarker.subLocality = address.getSubLocality();
                selfMarker.locality = address.getLocality();
                selfMarker.adminArea = address.getAdminArea();
                selfMarker.street = address.getCountryName();
            }
            LatLng selfLatLng = new LatLng(selfMarker.latitude, selfMarker.longitude);
            String youTitle = LanguageManager.getLocalized("V394","You");
            // Must run before the new map marker is assigned, because removal calls remove on
            // selfMarker's current map marker; doing it later would erase the marker just drawn.
            // It also takes the self entry out of the list, so the add below does not duplicate
            // it.
            removeSelfMarker();
            selfMarker.marker = googleMap.addMarker( new MarkerOptions()
                    .position(selfLatLng)
                    .snippet(String.format("%s,%s", selfMarker.latitude,  selfMarker.longitude))
                    .title(youTitle)

            );


            // App name as title, the geocoded address of the self entry as subtitle.
            MainActivity.getInstance().showTitle(MainActivity.getAppName(), selfMarker.formatAddress(false, 4));

            markers.add(selfMarker);

            // Centers first, then animates to zoom 18, so the zoom animation starts from the self
            // position.
            if (animateToLocation) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(selfLatLng));
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selfLatLng, 18.0F));
            }
            // The zoom seek bar appears only once a self marker is placed, since its handler
            // centers on selfMarker.
            gmfSbZoom.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the input and footer widgets, colors them from MainActivity's theme values and
     * wires their listeners; the input row and footer start hidden.
     */
    private void bindViews(View view) {
        mRlRoot       = (RelativeLayout) view.findViewById(R.id.mRlRoot);
        gmfLlInputLayout = (LinearLayout) view.findViewById(R.id.gmfLlInputLayout);
        gmfLlFooter = (LinearLayout) view.findViewById(R.id.gmfLlFooter);
        gmfEtUserid = (EditText) view.findViewById(R.id.gmfEtUserid);
        gmfEtUsername = (EditText) view.findViewById(R.id.gmfEtUsername);
        gmfEtLat = (EditText) view.findViewById(R.id.gmfEtLat);
        gmfETLng = (EditText) view.findViewById(R.id.gmfETLng);
        gmfBtnAddMarker = (Button) view.findViewById(R.id.gmfBtnAddMarker);
        gmfBtnRemoveMarker = (Button) view.findViewById(R.id.gmfBtnRemoveMarker);
        gmfCbShowAllMarker = (CheckBox) view.findViewById(R.id.gmfCbShowAllMarker);
        gmfCbShowAllMarker.setTextColor(MainActivity.getDisplayNameColor());
        gmfCbShowSelfMarker = (CheckBox) view.findViewById(R.id.gmfCbShowSelfMarker);
        gmfTvSelectedUser=(TextView)view.findViewById(R.id.gmfTvSelectedUser);
        gmfCbShowAllMarker.setTextColor(MainActivity.getDisplayNameColor());
        gmfCbShowSelfMarker.setTextColor(MainActivity.getDisplayNameColor());
        gmfTvSelectedUser.setTextColor(MainActivity.getDisplayNameColor());
        gmfLlFooter.setBackgroundColor(MainActivity.getThemeColorAccent());
        Drawable imgDrawable= ImageUtils.getTintedDrawable(R.drawable.drop_down, Color.WHITE,MainActivity.getLastMsgTextColor());
        gmfTvSelectedUser.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,imgDrawable ,null);

        gmfLlInputLayout.setVisibility(View.GONE);
        gmfLlFooter.setVisibility(View.GONE);

        gmfBtnAddMarker.setOnClickListener(this);
        gmfBtnRemoveMarker.setOnClickListener(this);
        // Leaving the user id field can fill in preset values; see fillPresetUser.
        gmfEtUserid.setOnFocusChangeListener((v, hasFocus) -> fillPresetUser(v, hasFocus));
        gmfTvSelectedUser.setOnClickListener(this);
        gmfCbShowAllMarker.setOnCheckedChangeListener((buttonView, isChecked) -> onShowAllChanged(buttonView, isChecked));
        gmfCbShowSelfMarker.setOnCheckedChangeListener((buttonView, isChecked) -> onShowSelfChanged(buttonView, isChecked));

    }

    /**
     * Turns the next palette entry into a default marker icon of the same hue. With colorIndex 12,
     * 12 % 10 selects index 2; colorToHSV yields its hue in degrees, which defaultMarker accepts.
     */
    private BitmapDescriptor nextMarkerColor() {
        float[] hsv = new float[3];
        int color = Color.parseColor(markerColors[colorIndex % markerColors.length]);
        Color.colorToHSV(color, hsv);
        colorIndex++;
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }


    public static GeoMapFragment getInstance() {
        return instance;
    }

    public static boolean isActive() {
        return isMapActive();
    }

    /**
     * False when no fragment is attached; otherwise defers to isCurrentlyActive.
     */
    public static boolean isMapActive() {
        return (instance == null? false : instance.isCurrentlyActive());
    }

    /**
     * When focus leaves the user id field and it holds "1" to "4", fills the name, latitude and
     * longitude fields with fixed values for that id; any other id leaves them untouched.
     */
    private void fillPresetUser(View view, boolean hasFocus) {
        if (!hasFocus) {
            if (gmfEtUserid.getText().toString().equalsIgnoreCase("1")) {
                gmfEtUsername.setText("AAA");
                gmfEtLat.setText("10.22");
                gmfETLng.setText("100.22");
            }
            if (gmfEtUserid.getText().toString().equalsIgnoreCase("2")) {
                gmfEtUsername.setText("BBB");
                gmfEtLat.setText("15.22");
                gmfETLng.setText("105.22");
            }
            if (gmfEtUserid.getText().toString().equalsIgnoreCase("3")) {
                gmfEtUsername.setText("CCC");
                gmfEtLat.setText("20.22");
                gmfETLng.setText("110.22");
            }
            if (gmfEtUserid.getText().toString().equalsIgnoreCase("4")) {
                gmfEtUsername.setText("DDD");
                gmfEtLat.setText("25.22");
                gmfETLng.setText("115.22");
            }
        }
    }

    /**
     * Draws one entry with the next palette color, its coordinates as snippet and its title as
     * caption; callers store the returned Marker in the entry so later removal can take it off the
     * map. Moving the camera here zooms to level 5.
     */
    private Marker addMapMarker( MarkerInfo markerInfo, boolean moveCameraToMarker) {
        LatLng markerlatlng = new LatLng(markerInfo.latitude, markerInfo.longitude);
        Marker marker = googleMap.addMarker( new MarkerOptions().position(markerlatlng).snippet(String.format("%s,%s", markerInfo.latitude, markerInfo.longitude)).title(markerInfo.title).icon(nextMarkerColor()));
        if (moveCameraToMarker) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(markerlatlng));
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerlatlng, 5F));
        }
        return marker;
    }

    /**
     * Checking redraws every list entry when any exist. Unchecking wipes all drawn markers with
     * clear, which leaves the list itself intact, and redraws just the self marker when its
     * checkbox is still on.
     */
    private void onShowAllChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (markers.size() > 0) {
                showAllMarkers(markers);
            }
        } else {
            if (!gmfCbShowSelfMarker.isChecked()) {
                googleMap.clear();
            } else {
                googleMap.clear();
                loadCurrentLocation(false);
            }
        }
    }

    /**
     * Checking reloads and centers on the device location; unchecking removes the self entry and
     * its map marker.
     */
    private void onShowSelfChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            loadCurrentLocation(true);
        } else {
            removeSelfMarker();
        }
    }

    // represents a position the user has panned to, but not actually selected.
    private void updateShareMarker(CameraPosition cameraPosition) {
        // Searches from the end for the camera entry and removes it before adding a fresh one at
        // the camera target, so repeated camera moves do not pile up entries. It never gets a map
        // Marker; the share menu action reads it as data.
        for (int i = markers.size() - 1; i >= 0; i--) {
            MarkerInfo markerInfo  = markers.get(i);
            if (markerInfo != null && markerInfo.user.equals("Share any Location")
                    && markerInfo.title.equals("Any Location")
                    ) {
                if (markerInfo.marker != null) {
                    markerInfo.marker.remove();
                }
                markers.remove(markerInfo);
                break;
            }
        }
        MarkerInfo markerInfo  = new MarkerInfo();
        markerInfo.latitude = cameraPosition.target.latitude;
        markerInfo.longitude = cameraPosition.target.longitude;
        markerInfo.user = "Share any Location";
        markerInfo.title = "Any Location";
        markers.add(markerInfo);
    }

    /**
     * Position indexes markers directly. The chosen entry is copied, the original, matched by
     * user, is removed with its map marker, and the copy is drawn with a camera move and appended,
     * so the selected entry moves to the end of the list.
     */
    private   void onMarkerSelected(AdapterView<?> parent, View view, int position, long id) {
        MarkerInfo markerInfo  = markers.get(position);
        MarkerInfo selectedMarker = new MarkerInfo();
        selectedMarker.latitude = markerInfo.latitude;
        selectedMarker.longitude = markerInfo.longitude;
        selectedMarker.title = markerInfo.title;
        selectedMarker.user = markerInfo.user;

        // remove any previous marker if has
        GeoMapFragment.removeMarker(selectedMarker);
        selectedMarker.marker = addMapMarker(selectedMarker, true);
        markers.add(selectedMarker);
        markerListDialog.dismiss();
        // Label shows the title, or "Unnamed" for an empty one.
        if (!TextUtils.isEmpty(selectedMarker.title)) {
            gmfTvSelectedUser.setText(selectedMarker.title);
        } else {
            LanguageManager.getLocalized("V404", "Unnamed");
            gmfTvSelectedUser.setText("Unnamed");
        }
    }

    /**
     * Stores the map and, when the tracker reports a provider, redraws the stored entries and
     * loads the device location; errors are swallowed. It runs from onMapReady and again on each
     * onResume with permission, so markers are drawn again each time.
     */
    private void setupMap(GoogleMap googleMap) {
        try {
            this.googleMap = googleMap;
            // 1 is GoogleMap.MAP_TYPE_NORMAL.
            googleMap.setMapType(1);
            if (locationTracker.isProviderAvailable()) {
                if (markers.size() != 0) {
                    showAllMarkers(markers);
                }
                loadCurrentLocation(true);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Matches on user alone and removes only the first match, taking its map marker off too; the
     * loop breaks right after removing because the list has shifted. An exception leads to a toast
     * instead of propagating.
     */
    private static void removeMarker( MarkerInfo markerInfo) {
        try {
            for (int i = 0; i < markers.size(); i++) {
                MarkerInfo marker = markers.get(i);
                if (marker.user.equals(markerInfo.user)  ) {
                    if (marker.marker != null) {
                        marker.marker.remove();
                    }
                    markers.remove(marker);
                    break;
                }
            }
        } catch (Exception e) {
            LanguageManager.getLocalized("W134","Unable to remove" );
            ToastHelper.showToastWithDuration("Unable to remove",-1);
        }
    }

    /**
     * Builds a probe entry carrying only user "self" so removeMarker can find the real self entry
     * by user.
     */
    private void removeSelfMarker() {
        MarkerInfo markerInfo  = new MarkerInfo();
        markerInfo.user = "self";
        GeoMapFragment.removeMarker(markerInfo);
    }

    /**
     * MapView needs onCreate before getMapAsync, and the fragment forwards onResume, onPause and
     * onDestroy to it itself. The map arrives later through onMapReady.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.geo_map_fragment, container, false);
        setHasOptionsMenu(false);
        bindViews(rootView);
        loadingView = (TextView) rootView.findViewById(R.id.gmfTvLoading);
        loadingView.setVisibility(View.VISIBLE);

        mapView = (MapView) rootView.findViewById(R.id.gmfMap);
        gmfSbZoom = (SeekBar) rootView.findViewById(R.id.gmfSbZoom);

        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        mapView.onResume();
        MapsInitializer.initialize(getActivity());
        // Created here so setupMap, the share action and onResume can read the location later.
        locationTracker = new LocationService(getActivity(),null);
        geocoder = new Geocoder(getActivity());
        mRlRoot.setBackgroundColor(MainActivity.getThemeColorPrimary());
        LocationService.promptIfDisabled(getActivity());


        // Hidden until loadCurrentLocation succeeds; progress 15 matches the initial zoomLevel.
        gmfSbZoom.setVisibility(View.GONE);
        gmfSbZoom.setProgress(15);
        gmfSbZoom.setOnSeekBarChangeListener(

                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Ignores programmatic changes, so only user drags move the camera.
                        if (!fromUser) {
                            return;
                        }
                        LatLng currentLocation = new LatLng(selfMarker.latitude, selfMarker.longitude);
                        zoomLevel = progress;
                        // Recenters on the self coordinates at the chosen zoom, e.g. dragging to
                        // 12 gives zoom level 12 around the device position.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, progress));
                    }
                });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The first camera entry wins: if its coordinates are valid they are stored with the
        // current zoom and the screen is popped, and either way the action is consumed. With no
        // such entry it falls back to the tracker's location and shows a toast when that has no
        // coordinates.
        if (item.getItemId() == R.id.action_share) {
            for (MarkerInfo markerInfo : markers) {
                if (markerInfo.user.equals("Share any Location")) {
                    LocationInfo locationInfo = new LocationInfo(markerInfo.latitude, markerInfo.longitude);
                    if (locationInfo.hasCoordinates()) {
                        locationInfo.zoom = zoomLevel;
                        LocationInfo.setCurrent(locationInfo);
                        MainActivity.getInstance().onBackPressed();
                    }
                    return true;
                }
            }

            Location currentLocation = null;
            if (locationTracker != null) {
                currentLocation = locationTracker.getLocation();
            }
            if (LocationState.hasCoordinates(currentLocation)) {
                LocationInfo locationInfo=new LocationInfo(currentLocation.getLatitude(), currentLocation.getLongitude());
                locationInfo.zoom = zoomLevel;
                LocationInfo.setCurrent(locationInfo);
                MainActivity.getInstance().onBackPressed();
            } else {
                LanguageManager.getLocalized("W133","Unable to share location" );
                ToastHelper.showToastWithDuration("Unable to share location",-1);
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isShareEnabled() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        // Registers before the base attach so getInstance finds this fragment.
        setInstance(this);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Clears only when this is still the registered one, so a newer fragment attached in the
        // meantime stays registered.
        if (instance == this) {
            setInstance(null);
        }
        super.onDetach();
    }

    /**
     * Only ChatHelper.Contact values are kept, and they are refreshed at once. Anything else is
     * ignored.
     */
    public void setContact(Object contact) {
        if (contact instanceof ChatHelper.Contact) {
            GeoMapFragment.pendingContact = (ChatHelper.Contact) contact;
            GeoMapFragment.pendingContact.normalize();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the marker dialog, which was built on MainActivity and would otherwise stay open
        // while the map is paused.
        showMarkerList(false);
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        // Ends the MapView's lifecycle together with the fragment's view.
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Clears the subtitle; loadCurrentLocation sets it again once an address is known.
        MainActivity.getInstance().showTitle(MainActivity.getAppName(), null);
        Permission permission = Permission.ACCESS_FINE_LOCATION;
        // Checks without prompting; the permission is requested explicitly only when missing.
        final boolean hasPermission = PermissionHelper.checkPermission(permission, false);
        if (hasPermission) {
            locationTracker.getLocation();
            // googleMap is null until onMapReady has run, so the first setup then happens there
            // instead.
            if (googleMap != null) {
                setupMap(googleMap);
            }
        } else {
            PermissionHelper.requestPermissions(2018, permission);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Hides the loading text, draws the map, then listens for camera moves so each pan updates
        // the share entry.
        loadingView.setVisibility(View.GONE);
        setupMap(googleMap);
        googleMap.setOnCameraChangeListener(cameraPosition -> updateShareMarker(cameraPosition));

    }

    @Override
    public void onClick(View view) {
        MarkerInfo statusMas  = new MarkerInfo();
        switch (view.getId()) {
            case R.id.gmfBtnAddMarker:
                // Empty or non-numeric text makes parseDouble throw NumberFormatException, which
                // is not caught here.
                statusMas.latitude = Double.parseDouble(gmfEtLat.getText().toString());
                statusMas.longitude = Double.parseDouble(gmfETLng.getText().toString());
                statusMas.title = gmfEtUsername.getText().toString();
                statusMas.user = gmfEtUserid.getText().toString();
                // Replaces an earlier entry for the same user id before drawing and appending the
                // new one.
                GeoMapFragment.removeMarker(statusMas);
                statusMas.marker = addMapMarker(statusMas, true);
                markers.add(statusMas);
                break;
            case R.id.gmfBtnRemoveMarker:
                // Only the user id is needed, since removeMarker matches on it alone.
                statusMas.user = gmfEtUserid.getText().toString();
                GeoMapFragment.removeMarker(statusMas);
                break;
            case R.id.gmfTvSelectedUser:
                // Opens the list of stored entries so one can be picked and centered on.
                showMarkerList(true);
                LanguageManager.getLocalized("D237","All marker ");
                ToastHelper.showToastWithDuration("All marker ", -1);
                break;
        }
    }
}
