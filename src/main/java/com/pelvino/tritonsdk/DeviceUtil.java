/*
 * Static helpers that read device facts and swallow failures into fallback values such as -1, an
 * empty string or false. Total memory comes from /proc/meminfo and the CPU maximum frequency from
 * running cat on a sysfs file; both are cached after the first successful read. Other helpers
 * format the DNS servers as XML, read the display size, convert dp to pixels, hide the keyboard
 * and check a minimum length. The DNS, screen-size and dp helpers use the shared MocaImpl.context,
 * so it must be set before they run.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DeviceUtil {

    public final static String TAG = "w";
    /**
     * 0 means not read yet; dpToPx fills it on first use and keeps it afterwards.
     */
    private static float density = 0.0f;
    /**
     * -1 marks "not read or read failed", so a failed read is attempted again on every call.
     */
    private static long cachedCpuFrequency = -1;
    private static long cachedMemoryTotal = -1;

    public static long readTotalMemory() {
        if (cachedMemoryTotal != -1) {
            return cachedMemoryTotal;
        }

        RandomAccessFile reader = null;
        String load = "";
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            // Only the first line is read. If the file is empty, readLine returns null and the
            // following call throws; the catch leaves the cache at -1. A line with no digits also
            // makes parseLong throw.
            load = reader.readLine();
            // keep only the digits of the first line
            cachedMemoryTotal = Long.parseLong(load.replaceAll("[^0-9]", ""));
        } catch (Exception ex) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ignored) {
            }
        }
        return cachedMemoryTotal;
    }


    public static long readCpuMaxFrequency() {
        if (cachedCpuFrequency != -1) {
            return cachedCpuFrequency;
        }
        ProcessBuilder cmd;
        String result = "";

        String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
        InputStream in = null;
        Process process = null;
        try {
            StringBuilder sb = new StringBuilder();
            cmd = new ProcessBuilder(args);
            byte[] buffer = new byte[1024];

            try {
                // If the process cannot start, the uncached -1 is returned at once.
                process = cmd.start();
            } catch (Exception ign) {
                return cachedCpuFrequency;
            }

            try {
                in = process.getInputStream();
                // new String(buffer) converts the whole 1024-byte buffer, and the zero bytes after
                // a short read are at or below a space, so trim() strips them before parsing.
                while (in.read(buffer) != -1) {
                    sb.append(new String(buffer));
                }
                result = sb.toString().trim();
                // Passes -1 as the default, the same value that marks the cache as empty.
                cachedCpuFrequency = StringUtils.parseLongOrDefault(result, -1);
            } catch (Exception ignore) {
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (Exception ignore) {
        }
        return cachedCpuFrequency;
    }

    /**
     * Wraps one dnsserver element per address in a dnsservers element; two servers A and B give
     * <dnsservers><dnsserver>A</dnsserver><dnsserver>B</dnsserver></dnsservers>. The result is an
     * empty string when no address is found or when any call throws.
     */
    protected static String getDnsServersXml() {
        StringBuilder sb = new StringBuilder();
        try {
            ConnectivityManager cm;
            NetworkInfo ni;
            cm = (ConnectivityManager) MocaImpl.context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            List<String> dnsServers = new ArrayList<>();
            // On API 23 and later only the active network is read. Older releases walk every
            // network and keep only those that report connected, appending addresses in order with
            // no de-duplication.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network net = cm.getActiveNetwork();
                LinkProperties linkProperties;
                if (net != null) {
                    linkProperties = cm.getLinkProperties(net);
                    if (linkProperties != null) {
                        for (InetAddress ia : linkProperties.getDnsServers()) {
                            String ipAddr = ia.getHostAddress();
                            if (!TextUtils.isEmpty(ipAddr)) {
                                dnsServers.add(ipAddr);
                            }
                        }
                    }
                }
            } else {
                LinkProperties linkProperties;
                Network[] networks = cm.getAllNetworks();
                for (Network network : networks) {
                    ni = cm.getNetworkInfo(network);
                    if (ni == null || !ni.isConnected()) {
                        continue;
                    }
                    linkProperties = cm.getLinkProperties(network);

                    if (null != linkProperties) {
                        for (InetAddress ia : linkProperties.getDnsServers()) {
                            String ipAddr = ia.getHostAddress();
                            if (!TextUtils.isEmpty(ipAddr)) {
                                dnsServers.add(ipAddr);
                            }
                        }
                    }
                }
            }
            if (dnsServers.size() != 0) {
                sb.append("<dnsservers>");
                for (String s : dnsServers) {
                    sb.append("<dnsserver>").append(s).append("</dnsserver>");
                }
                sb.append("</dnsservers>");
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    protected static int[] getScreenSize() {
        // Index 0 holds the width and index 1 the height; both stay -1 if the window service or
        // display cannot be read.
        int[] result = new int[]{-1, -1};
        try {
            Display display = ((WindowManager) MocaImpl.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics displaymetrics = new DisplayMetrics();
            display.getMetrics(displaymetrics);
            result[0] = displaymetrics.widthPixels;
            result[1] = displaymetrics.heightPixels;
        } catch (Exception ignore) {

        }
        return result;
    }

    protected static int dpToPx(int dp) {
        if (density == 0.0f) {
            density = MocaImpl.context.getResources().getDisplayMetrics().density;
        }
        // Rounds half up for positive values: 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75,
        // truncated to 26.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Returns true only when the window has a focused view and the hide request was issued. No
     * focus, or any exception, gives false.
     */
    public static boolean hideKeyboard(Context context, Window window) {
        try {
            View view = window.getCurrentFocus();
            if (null != view) {

                IBinder tk = view.getWindowToken();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tk, 0);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasMinLength(String user) {
        if (TextUtils.isEmpty(user)) {
            return false;
        }
        // "abcd" gives false and "abcde" gives true; null and empty text also give false.
        return user.length() >= 5;
    }
}
