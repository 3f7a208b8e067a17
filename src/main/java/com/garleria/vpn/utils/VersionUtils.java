/*
 * Classifies the build by device features and package-name suffix. A package ending in
 * ".tv.amazon" also ends in ".amazon", so isFireTV is true for it too. isAndroidVersion is true
 * only when none of the three checks match.
 */
package com.garleria.vpn.utils;

import com.garleria.vpn.AppObj;

public class VersionUtils {
    public static boolean isAndroidTV() {
        return AppObj.getGlobalContext().getPackageManager().hasSystemFeature("android.hardware.type.television")
                || AppObj.getGlobalContext().getPackageManager().hasSystemFeature("android.software.leanback");
    }

    public static boolean isFireTV() {
        return AppObj.getGlobalContext().getPackageName().endsWith(".amazon");
    }

    public static boolean isChinaVersion() {
        return AppObj.getGlobalContext().getPackageName().endsWith(".china");
    }

    public static boolean isFireTVLeanback() {
        return AppObj.getGlobalContext().getPackageName().endsWith(".tv.amazon");
    }

    public static boolean isAndroidVersion() {
        return !isAndroidTV() && !isFireTVLeanback() && !isFireTV();
    }
}
