/*
 * Mutable record of the engine's connection, registration, licence and server-error flags, plus a
 * service-unavailable counter, address-book sync status and meeting flag. reset() returns every
 * field to its declared default, and toString() builds a compact one-line summary.
 */
package com.pelvino.tritonsdk;

public class MocaEngineState {

    protected boolean connected = false;
    protected boolean transportFailed = false;
    protected boolean networkFailed = false;
    protected boolean licenseExpired = false;
    public boolean registered = false;
    public boolean wifiPreferred = true;
    public boolean certFailed = false;
    public boolean versionNotSupported = false;
    public int serviceUnavailableCount = 0;
    public boolean serverBusy = false;
    public String addrBookSyncStatus = "None";
    public boolean meetingEnabled = false;

    /**
     * These values must match the field initialisers, including wifiPreferred true and
     * addrBookSyncStatus "None", so that a reset object reads the same as a new one.
     */
    protected void reset() {
        connected = false;
        transportFailed = false;
        networkFailed = false;
        licenseExpired = false;
        registered = false;
        wifiPreferred = true;
        certFailed = false;
        versionNotSupported = false;
        serviceUnavailableCount = 0;
        serverBusy = false;
        addrBookSyncStatus = "None";
        meetingEnabled = false;
    }

    /**
     * connected, registered, WifiPreferred and addrBookSyncStatus are always printed; failure
     * flags appear only when set, and the counter only when non-zero. A new object prints
     * MOCA_ENGINE{connected:false, registered:false, WifiPreferred:true, addrBookSyncStatus:None},
     * and meetingEnabled is never printed.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MOCA_ENGINE{");
        sb.append("connected:").append(connected);
        if (transportFailed) {
            sb.append(", TRANSPORT_FAILED");
        }
        if (networkFailed) {
            sb.append(", NETWORK_FAILED");
        }
        if (licenseExpired) {
            sb.append(", LICENSE_EXPIRED");
        }
        sb.append(", registered:").append(registered);
        sb.append(", WifiPreferred:").append(wifiPreferred);
        if (certFailed) {
            sb.append(", CERT_FAILED");
        }
        if (versionNotSupported) {
            sb.append(", VERSION_NOT_SUPPORTED");
        }
        if (serviceUnavailableCount != 0) {
            sb.append(", serviceUnavailableCount=").append(serviceUnavailableCount);
        }
        if (serverBusy) {
            sb.append(", SERVER_BUSY");
        }
        sb.append(", addrBookSyncStatus:").append(addrBookSyncStatus);
        sb.append('}');
        return sb.toString();
    }
}
