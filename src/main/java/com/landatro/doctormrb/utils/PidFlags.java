/*
 * Keeps three independent sets of per-pid boolean flags that alternate each time they are read.
 * register arms the first and second sets for a pid and registerThird arms the third, each
 * starting at true. A toggle call returns the current value and flips it, so successive calls give
 * true, false, true. A pid that was never registered always yields false and is not added.
 */
package com.landatro.doctormrb.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 按 pid 记录的标志，每次查询时返回当前值并翻转
 */
public class PidFlags {
    private static Map<String, AtomicBoolean> firstFlags;

    private static Map<String, AtomicBoolean> secondFlags;

    private static Map<String, AtomicBoolean> thirdFlags;

    /**
     * Set when the class loads; refreshStamp replaces it with the current time.
     */
    private static String stamp = "" + System.currentTimeMillis();

    public static void register(String pid) {
        if (firstFlags == null) {
            firstFlags = new HashMap<>();
        }
        // Registering again resets both flags to true, whatever they held.
        firstFlags.put(pid, new AtomicBoolean(true));
        if (secondFlags == null) {
            secondFlags = new HashMap<>();
        }
        secondFlags.put(pid, new AtomicBoolean(true));
    }

    public static void registerThird(String pid){
        if (thirdFlags == null) {
            thirdFlags = new HashMap<>();
        }
        thirdFlags.put(pid, new AtomicBoolean(true));
    }

    public static boolean toggleFirst(String pid) {
        boolean res;
        if (firstFlags != null && firstFlags.containsKey(pid)) {
            AtomicBoolean flag = firstFlags.get(pid);
            res = flag.get();
            // Stores the opposite of the value just returned, so the next call sees the flipped
            // value.
            flag.set(!res ? true : false);
        } else {
            res = false;
        }
        return res;
    }

    public static boolean toggleSecond(String pid) {
        boolean res;
        if (secondFlags != null && secondFlags.containsKey(pid)) {
            AtomicBoolean flag = secondFlags.get(pid);
            res = flag.get();
            flag.set(!res ? true : false);
        } else {
            res = false;
        }
        return res;
    }

    public static boolean toggleThird(String pid) {
        boolean res;
        if (thirdFlags != null && thirdFlags.containsKey(pid)) {
            AtomicBoolean flag = thirdFlags.get(pid);
            res = flag.get();
            flag.set(!res ? true : false);
        } else {
            res = false;
        }
        return res;
    }

    public static void refreshStamp() {
        stamp = "" + System.currentTimeMillis();
    }
}
