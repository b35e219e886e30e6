package com.pelvino.triton.apputils;

import android.location.Location;

/**
 * One pin on the shared map page: coordinates as text, locality as the pin id, region as the
 * shown name, provider as the presence, and the country code field as the pending map action.
 */
public class LocationState {
    private String latitude = "";
    private String longitude = "";
    private String locality = "";
    private String region = "";
    private String provider = "";
    private String countryCode = "";
    private String postalCode = "";
    private String subArea = "";
    private boolean cached;
    private boolean ready;

    /**
     * Great-circle distance between two points, in kilometres.
     */
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * A fix counts when it exists and is not at 0,0.
     */
    public static boolean hasCoordinates(Location location) {
        return location != null && (location.getLatitude() != 0 || location.getLongitude() != 0);
    }

    /**
     * True when either coordinate differs from the stored one and both new ones are given.
     */
    public boolean isCoordinateChanged(String lat, String lng) {
        if (lat == null || lng == null) {
            return false;
        }
        return !lat.equals(latitude) || !lng.equals(longitude);
    }

    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
    public String getLocality() { return locality; }
    public void setLocality(String locality) { this.locality = locality; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }
    public String getProvider() { return provider; }
    public void setProvider(String provider) { this.provider = provider; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public String getSubArea() { return subArea; }
    public void setSubArea(String subArea) { this.subArea = subArea; }
    public boolean isCached() { return cached; }
    public void setCached(boolean cached) { this.cached = cached; }
    public boolean isReady() { return ready; }
    public void setReady(boolean ready) { this.ready = ready; }
}
