/*
 * Holds a location with coordinates, map zoom and optional place names, and converts it to and
 * from the text used in chat messages. Incoming text counts as a location when it starts with a
 * fixed app-specific prefix or when it is "<im>" XML. In both cases parseLocation and
 * isLocationMessage pass it to parseLocationFields, which reads the lat, lgn, zoom and name tags
 * and decodes the text first when it finds no lat tag. toXml writes the same tags for sending,
 * resolveAddress fills the place names from the platform Geocoder, and the address methods render
 * those names. A single current location is kept in a static slot, written by setCurrent and read
 * by getCurrent.
 */
package com.pelvino.triton.apputils;

import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.pelvino.triton.ChatHelper.ChatMessage;
import com.pelvino.triton.MainActivity;

import java.util.List;

public class LocationInfo {
    /**
     * Both coordinates use -1 as the missing value: parseLocationFields gives -1 for an unparsable
     * number, and buildStaticMapUrl returns null for it.
     */
    public double latitude;
    public double longitude;
    /**
     * The default of 15 matches the fallback in parseLocationFields and buildStaticMapUrl; toXml
     * leaves out the zoom tag when zoom is zero or negative.
     */
    public int zoom = 15;

    /**
     * Static, so one location is shared across the process; it stays null until setCurrent is
     * called.
     */
    private static LocationInfo currentLocation;

    /**
     * Text that starts with this prefix counts as a location message without any tag check.
     */
    private static final String locationPrefix = "[" + MainActivity.getAppNameVariant(1) + "_app_location]";

    private String localName;
    private String cityName;
    private String stateName;
    private String countryName;

    /**
     * Created on the first resolveAddress call and reused by every instance after that.
     */
    private static Geocoder geocoder;
    static {
        geocoder = null;
        currentLocation = null;
    }

    public LocationInfo(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static LocationInfo parseLocationMessage(String text) {
        return parseLocation(false, text);
    }

    public static LocationInfo parseLocation(boolean isSender, String encodedXml) {
        LocationInfo locationInfo = null;
        if (TextUtils.isEmpty(encodedXml)) {
            return locationInfo;
        }
        if (encodedXml.startsWith(locationPrefix)) {
            return parseLocationText(encodedXml.replace(locationPrefix, ""), false);
        }
        // When isSender is true this "<im>" check is skipped, so the sender's own XML is still
        // parsed. Prefixed text has already been accepted above, with every occurrence of the
        // prefix removed.
        if (!isSender && (!MessageHelper.isImXml(encodedXml))) {
            return locationInfo;
        }
        return parseLocationText(encodedXml, false);
    }

    public static LocationInfo getCurrent() {
        return currentLocation;
    }

    /**
     * The prefix alone returns true. Otherwise the text must start with "<im>" and pass the verify
     * pass of parseLocationFields, which only checks that the tags exist and never parses the
     * coordinates.
     */
    public static boolean isLocationMessage(ChatMessage chatMessage, String text) {
        boolean isLocation = false;
        if (TextUtils.isEmpty(text)) {
            return isLocation;
        }
        if (text.startsWith(locationPrefix)) {
            return true;
        }
        if (!MessageHelper.isImXml(text)) {
            return isLocation;
        }
        return (parseLocationFields(chatMessage, text, true) != null);
    }

    public static boolean isLocationText(String text) {
        return isLocationMessage(null, text);
    }

    /**
     * Returns null when the lat or lgn tag is missing even after decoding. With verify true, a
     * placeholder at (-1, -1) marks a match in place of a parsed result. Any exception ends
     * parsing and returns what was built so far: null before construction, or an instance with
     * some names unset after it.
     */
    private static LocationInfo parseLocationFields(ChatMessage chatMessage, String encodedXml, boolean verify) {
        LocationInfo  locationInfo = null;
        try {
            String xml = encodedXml;
            String lat = StringUtils.extractTagValue(xml, "lat");
            // No lat tag is found, so the text is treated as encoded and decoded, with the message
            // as context, before tags are read again.
            if (TextUtils.isEmpty(lat)) {
                xml = AppUtils.decodeBase64Text(chatMessage, xml);
            }
            if (TextUtils.isEmpty(xml)) {
                return locationInfo;
            }
            if (verify) {
                if (xml.contains("<lat>") && xml.contains("lgn")) {
                    locationInfo = new LocationInfo(-1, -1);
                }
                return locationInfo;
            }
            String latitude = StringUtils.extractTagValue(xml, "lat");
            String longitude = StringUtils.extractTagValue(xml, "lgn");
            // A missing tag gives null. A tag that is present but unparsable becomes -1, so
            // <lat>abc</lat> gives latitude -1.
            if (latitude == null || longitude == null) return locationInfo;
            final double parsedLatitude = StringUtils.toDouble(latitude, -1);
            final double parsedLongitude = StringUtils.toDouble(longitude, -1);
            String zoom = StringUtils.extractTagValue (xml, "zoom");
            // A missing or unparsable zoom falls back to 15.
            final int parsedZoom = StringUtils.toInt(zoom, 15);

            locationInfo = new LocationInfo(parsedLatitude, parsedLongitude);
            locationInfo.zoom = parsedZoom;

            locationInfo.localName = StringUtils.extractTagValue(xml, "local");
            locationInfo.cityName = StringUtils.extractTagValue(xml, "city");
            locationInfo.stateName = StringUtils.extractTagValue(xml, "state");
            locationInfo.countryName = StringUtils.extractTagValue(xml, "country");

        } catch (Exception ex) {

        }
        return locationInfo;
    }

    private static LocationInfo parseLocationText(String message, boolean verify) {
        return parseLocationFields(null, message, verify);
    }

    public static void setCurrent(LocationInfo currentLocation) {
        LocationInfo.currentLocation = currentLocation;
    }

    /**
     * Example: local "Soho", city "London", country "UK" and no state give "<b>Soho,
     * </b><b>London</b><br/>UK". The country goes on a new line whether or not a state comes
     * before it.
     */
    public String toHtmlAddress() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(localName)) sb.append("<b>").append(TextUtils.htmlEncode(localName)).append(", ").append("</b>");
        if (!TextUtils.isEmpty(cityName)) sb.append("<b>").append(TextUtils.htmlEncode(cityName)).append("</b>");
        if (!TextUtils.isEmpty(stateName)) sb.append("<br/>").append(TextUtils.htmlEncode(stateName)).append(", ");
        if (!TextUtils.isEmpty(countryName)) {
            if (TextUtils.isEmpty(stateName)) sb.append("<br/>");
            sb.append(TextUtils.htmlEncode(countryName));
        }
        return sb.toString();
    }

    /**
     * Example: local "Soho" and city "London" give "Soho, London".
     */
    public String toShortAddress() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(localName)) sb.append(localName).append(", ");
        if (!TextUtils.isEmpty(cityName)) sb.append(cityName);
        return sb.toString();
    }

    /**
     * Names are appended without escaping, under the same tag names parseLocationFields reads. The
     * finished XML goes through AppUtils.encodeBase64 before it is returned.
     */
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<location>");
        sb.append("<lat>").append(latitude).append("</lat>");
        sb.append("<lgn>").append(longitude).append("</lgn>");
        if (zoom > 0) {
            sb.append("<zoom>").append(zoom).append("</zoom>");
        }
        if (!TextUtils.isEmpty(localName)) sb.append("<local>").append(localName).append("</local>");
        if (!TextUtils.isEmpty(cityName)) sb.append("<city>").append(cityName).append("</city>");
        if (!TextUtils.isEmpty(stateName)) sb.append("<state>").append(stateName).append("</state>");
        if (!TextUtils.isEmpty(countryName)) sb.append("<country>").append(countryName).append("</country>");
        sb.append("</location>");
        return AppUtils.encodeBase64(sb.toString(), true);
    }

    /**
     * Works from its parameters, not from the instance fields. Example: (51.5, -0.12, 0) takes
     * zoom 15 and gives "...center=51.5,-0.12&zoom=15&size=200x200&sensor=false".
     */
    public String buildStaticMapUrl(double latitude, double longitude, int zoom) {
        if (latitude == -1 || longitude == -1) {
            return null;
        }
        if (zoom <= 0) {
            zoom = 15;
        }
        // A map URL configured on the account takes priority and gets only latitude and longitude;
        // zoom and size are dropped.
        if (!TextUtils.isEmpty(MainActivity.accountInfo.staticMapUrl)) {
            return MainActivity.accountInfo.staticMapUrl + "?latitude=" + latitude + "&longitude=" + longitude;
        }
        String url = "http://maps.google.com/maps/api/staticmap?center=" + latitude + "," + longitude + "&zoom=" + zoom +"&size=200x200&sensor=false";
        return url;
    }

    /**
     * Returns false only when each coordinate is -1 or 0. Example: (-1, 0) gives false, while (0,
     * 10) gives true.
     */
    public boolean hasCoordinates() {
        if ((latitude == -1 || latitude == 0) && (longitude == -1 || longitude == 0)) return false;
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        return sb.toString();
    }

    /**
     * The fields change only when the Geocoder returns at least one non-null address, and each
     * name may then become null if the address lacks that part. Any exception, including a failed
     * lookup, is swallowed and leaves the names as they were.
     */
    public void resolveAddress() {
        try {
            if (geocoder == null) geocoder = new Geocoder(MainActivity.getInstance());
            // Asks for at most one result, and getFromLocation blocks while the lookup runs.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() != 0) {
                Address address = addresses.get(0);
                if (address != null) {
                    localName = address.getSubLocality();
                    cityName = address.getLocality();
                    stateName = address.getAdminArea();
                    countryName = address.getCountryName();
                }
            }
        } catch (Exception e) {
        }
    }
}
