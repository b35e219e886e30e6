/*
 * Works out the device's current network connection and keeps it in a NetworkDetails object.
 * refreshNetworkInfo first tries the WiFi address from WifiManager. If that address is not usable,
 * it scans all interfaces, takes the first whose kept address passes isUsableAddress, and replaces
 * networkDetails with it. It then checks mobile data through TelephonyManager and
 * ConnectivityManager to fill operator fields and decide the result. isConnected reads the flag
 * left by the last refresh, and static helpers read the active network's extra info and match IPv4
 * text against a regex.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

class NetworkMonitor {

    private static final String TAG = "u";
    private final Context context;

    /**
     * Replaced rather than updated when refreshNetworkInfo falls back to the interface scan, so
     * callers must reread this field after each refresh instead of keeping a reference.
     */
    public NetworkDetails networkDetails;

    public NetworkMonitor(Context context) {
        this.context = context;
        networkDetails = new NetworkDetails();
    }

    /**
     * An inner class, so every instance is tied to its NetworkMonitor; listInterfaces builds one
     * per network interface.
     */
    public class NetworkDetails {
        public String interfaceName = "";
        public String displayName = "";
        public String ipAddress = "";
        public String connectionType = "";
        private String bssid = "";
        private String macAddress = "";
        private String networkOperatorCode = "";
        public String operatorName = "";
        private String simOperatorCode = "";
        private String simOperatorName = "";
        public int networkType = 0;
        public boolean roaming = false;
        public boolean connected;

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Reflects only the last refreshNetworkInfo; before any refresh, connected is false by
     * default.
     */
    public boolean isConnected() {
        if (networkDetails == null) {
            return false;
        }
        return networkDetails.connected;
    }

    /**
     * Maps a TelephonyManager network type to a generation label. LTE is the only type giving
     * "4G", and any type not listed, including unknown, gives an empty string.
     */
    private String getNetworkGeneration(int type) {

        switch (type) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return "";
        }
    }

    /**
     * Returns null when context is null, when the connectivity lookup throws, or when there is no
     * active network or extra info. Otherwise it returns the extra info with every double quote
     * removed, so "Home" in quotes becomes Home.
     */
    public static String getNetworkExtraInfo(Context context) {
        ConnectivityManager cm;
        NetworkInfo activeNetworkInfo = null;

        if (null == context) {
            return null;
        }

        try {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetworkInfo = cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }

        String extraInfo = null;

        if (null != activeNetworkInfo) {
            extraInfo = activeNetworkInfo.getExtraInfo();
        }

        if (null != extraInfo) {
            extraInfo = extraInfo.replace("\"", "");
        }

        return extraInfo;
    }

    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$"
    );

    /**
     * Rejects null, blank, loopback and all-zero addresses. Text matching the IPv4 regex is
     * accepted without a lookup, and any other text is accepted only if InetAddress.getByName
     * yields an IPv6 address. A hostname may make getByName query DNS, and any exception gives
     * false.
     */
    private boolean isUsableAddress(String address) {
        if (null == address || address.trim().isEmpty()) {
            return false;
        }
        if (address.equals("::1") || address.equals("127.0.0.1")
                || address.equals("0.0.0.0") || address.equals("127.0.0.0")) {
            return false;
        }
        if (isIpv4Address(address)) {
            return true;
        }
        try {
            // skip addresses of dummy interfaces
            if (address.contains("dummy")) {
                return false;
            }

            InetAddress ia = InetAddress.getByName(address);
            if (ia instanceof Inet6Address) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Reads the int most significant byte first: 0x0A00A8C0 gives 10.0.168.192.
     */
    private String ipToString(int addr) {
        return ((addr >> 24) & 0xFF) + "." +
                ((addr >> 16) & 0xFF) + "." +
                ((addr >> 8) & 0xFF) + "." +
                (addr & 0xFF);
    }

    private static boolean isIpv4Address(final String input) {
        return IPV4_PATTERN.matcher(input).matches();
    }

    private String reverseIpAddress(int addr) {
        String[] ipAddrParts = ipToString(addr).split("\\.");
        if (ipAddrParts.length == 4) {
            return ipAddrParts[3] + "." + ipAddrParts[2] + "." + ipAddrParts[1] + "." + ipAddrParts[0];
        }
        return "0.0.0.0";
    }

    /**
     * Builds one entry per interface with its name and display name. When an interface has several
     * addresses, only the last one enumerated stays in ipAddress, and an interface with none keeps
     * an empty string. An exception part way through ends the scan and returns the entries
     * collected so far.
     */
    private List<NetworkDetails> listInterfaces() {
        List<NetworkDetails> results = new ArrayList<>();
        NetworkInterface networkInterface;
        try {
            Enumeration enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                networkInterface = (NetworkInterface) enumNetworkInterfaces.nextElement();
                Enumeration enumInetAddress = networkInterface.getInetAddresses();
                NetworkDetails networkDetails = new NetworkDetails();
                networkDetails.interfaceName = networkInterface.getName();
                networkDetails.displayName = networkInterface.getDisplayName();
                while (enumInetAddress.hasMoreElements()) {
                    InetAddress inetAddress = (InetAddress) enumInetAddress.nextElement();
                    networkDetails.ipAddress = inetAddress.getHostAddress();
                }
                results.add(networkDetails);
            }
        } catch (Exception e) {
        }
        return results;
    }

    public boolean refreshNetworkInfo() {
        boolean result = false;
        // connected and ipAddress are cleared first, so a refresh that finds no usable address
        // leaves the object disconnected with no address. connectionType and the other fields keep
        // their old values.
        networkDetails.connected = false;
        String dataState = "";
        networkDetails.ipAddress = "";
        try {
            if (null != context) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // A disabled WiFi radio, or an address that reverses to a loopback or zero value,
                // moves on to the interface scan.
                if (wifiManager.isWifiEnabled()) {
                    String wifiIpAddr = reverseIpAddress(wifiInfo.getIpAddress());
                    if (isUsableAddress(wifiIpAddr)) {
                        networkDetails.connectionType = "WiFi";
                        networkDetails.ipAddress = wifiIpAddr;
                        networkDetails.bssid = wifiInfo.getBSSID();
                        networkDetails.macAddress = wifiInfo.getMacAddress();
                        networkDetails.displayName = wifiInfo.getSSID();
                        networkDetails.connected = true;
                        return true;
                    }
                }
            }

            // no usable WiFi address: take the first interface with a usable address
            List<NetworkDetails> nis = listInterfaces();
            for (NetworkDetails nx: nis) {
                if (!isUsableAddress(nx.ipAddress)) {
                    continue;
                }
                // The previous details object is dropped here, so WiFi and operator fields from
                // earlier refreshes are not carried over.
                networkDetails = nx;
                networkDetails.ipAddress = nx.ipAddress;
                networkDetails.connected = true;
                result = true;
                break;
            }

            boolean connected = false;
            // Mobile data is checked only when an interface address was found; with none, false is
            // returned without consulting telephony.
            if (result) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (null != tm) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    // True when the mobile network is connected or connecting, whichever interface
                    // was chosen above.
                    connected = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
                    switch (tm.getDataState()) {
                        case TelephonyManager.DATA_CONNECTED:
                            dataState = "DATA_CONNECTED";
                            break;
                        case TelephonyManager.DATA_CONNECTING:
                            dataState = "DATA_CONNECTING";
                            break;
                        case TelephonyManager.DATA_DISCONNECTED:
                            dataState = "DATA_DISCONNECTED";
                            break;
                        case TelephonyManager.DATA_SUSPENDED:
                            dataState = "DATA_SUSPENDED";
                            break;
                    }
                }
                // Operator details and a generation label such as "3G" or "4G" are filled only
                // while mobile data is connected or connecting.
                if (connected) {
                    networkDetails.networkOperatorCode = tm.getNetworkOperator();
                    networkDetails.operatorName = tm.getNetworkOperatorName();
                    networkDetails.simOperatorCode = tm.getSimOperator();
                    networkDetails.simOperatorName = tm.getSimOperatorName();
                    networkDetails.networkType = tm.getNetworkType();
                    networkDetails.roaming = tm.isNetworkRoaming();
                    networkDetails.connectionType = getNetworkGeneration(networkDetails.networkType);
                }
                // When mobile is not connected and the data state is known but not DATA_CONNECTED,
                // the outcome rests on rechecking the chosen address. An empty data state, as when
                // tm is null, or DATA_CONNECTED falls through to return result, which is true
                // here.
                if (!connected && !TextUtils.isEmpty(dataState) && !dataState.equals("DATA_CONNECTED")) {
                    if (isUsableAddress(networkDetails.ipAddress)) {
                        networkDetails.connected = true;
                        return true;
                    }
                    networkDetails.connected = false;
                    return false;
                }
            }
            return result;
        } catch (Exception e) {
        }
        return result;
    }
}
