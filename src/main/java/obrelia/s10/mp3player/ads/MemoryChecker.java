/*
 * Decides whether the app's heap is too low for loading ads, using two thresholds that are read
 * once from the ad config and cached in static fields. The free amount counts both unused space in
 * the allocated heap and heap the runtime can still grow into, and each check is logged through
 * EventTracker.
 */
package obrelia.s10.mp3player.ads;

import android.content.Context;

public class MemoryChecker {

    private static int lowMemoryPercent = -1;
    private static int lowMemoryValue = -1;

    private MemoryChecker() {
    }

    public static MemoryChecker getInstance() {
        return MemoryChecker.InstanceHolder.instance;
    }

    public boolean isMemoryLow(Context context) {
        try {
            Runtime runtime = Runtime.getRuntime();
            // Example: a maximum of 256 MB, a total of 200 MB and 40 MB free give 256 - (200 - 40)
            // = 96 MB available.
            long freeMemory = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
            com.obrobex.baseadlib.log.EventTracker
                    .getInstance().log(context, "free memory(MM):" + (float)freeMemory / 1024 / 1024);
            // Converts megabytes to bytes. Memory is low only when the free amount is at or below
            // this value and also below the percentage of the maximum. With a value of 100 MB and
            // 50 percent, 96 MB free out of 256 MB (37.5 percent) is low; with 30 percent it is
            // not.
            long lowMemoryThreshold = getLowMemoryValue(context) * 1024 * 1024;
            if (freeMemory > lowMemoryThreshold) {
                return false;
            }
            else {
                long maxMemory = runtime.maxMemory();
                com.obrobex.baseadlib.log.EventTracker.getInstance().log(context,
                        "max memory(MM):" + (float)maxMemory / 1024 / 1024);
                if (maxMemory != 0 &&
                        (double) freeMemory / maxMemory * 100 < getLowMemoryPercent(context)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            // Any error, including one from the config or the logger, makes the check report
            // memory as not low.
            e.printStackTrace();
        }
        return false;
    }

    private int getLowMemoryPercent(Context context) {
        // -1 means not read yet; the first value read is kept for the life of the process.
        if (lowMemoryPercent == -1) {
            lowMemoryPercent = com.obrobex.baseadlib.util.AdConfigUtil.getLowMemoryPercent(context);
            com.obrobex.baseadlib.log.EventTracker.getInstance().log(context, "low_memory_percent:" + lowMemoryPercent);
        }
        return lowMemoryPercent;
    }

    private int getLowMemoryValue(Context context) {
        if (lowMemoryValue == -1) {
            lowMemoryValue = com.obrobex.baseadlib.util.AdConfigUtil.getLowMemoryValue(context);
            com.obrobex.baseadlib.log.EventTracker.getInstance().log(context, "low_memory_value:" + lowMemoryValue);
        }
        return lowMemoryValue;
    }

    private static final class InstanceHolder {
        private static final MemoryChecker instance = new MemoryChecker();
    }
}
