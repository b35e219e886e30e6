/*
 * Caches the CPU maximum frequency and total memory read through DeviceUtil in static fields. It
 * raises the public threshold from 10 to 15 when both readings reach 1000000.
 */
package com.pelvino.tritonsdk;

public class DeviceSpecs {

    private static long cpuFrequency = -1;
    private static long memoryTotal = -1;
    public static int threshold = 10;
    private static boolean highMemory;

    /**
     * This method only ever raises threshold to 15 and never lowers it back.
     */
    public static void refreshLevel() {
        detectDeviceSpecs();
        if (highMemory) {
            threshold = 15;
        }
    }

    public static int getThreshold() {
        return threshold;
    }

    public static long getCpuFrequency() {
        return cpuFrequency;
    }

    public static long getMemoryTotal() {
        return memoryTotal;
    }

    private static void detectDeviceSpecs() {
        try {
            // Detection runs again only while both values are still -1, so once either read
            // succeeds the first readings are kept.
            if (cpuFrequency != -1 || memoryTotal != -1) {
                return;
            }
            cpuFrequency = DeviceUtil.readCpuMaxFrequency();
            memoryTotal = DeviceUtil.readTotalMemory();
            // Both readings must reach 1000000: for example, 1800000 and 900000 leave highMemory
            // false and threshold unchanged.
            highMemory = (cpuFrequency >= 1000000 && memoryTotal >= 1000000);
            if ((cpuFrequency >= 1200000 && memoryTotal > 1200000)) {
            }
            if (cpuFrequency >= 2000000 && memoryTotal >= 2000000) {

            }
        } catch (Exception e) {
        }
    }
}
