package com.unity3d.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The game's helper that ApkPatch names its zips with.
 */
public class ToolHelper {

    /**
     * The installed package's versionName, or null when the package is not found.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The device's primary ABI, e.g. arm64-v8a.
     */
    public static String getAbi() {
        return Build.SUPPORTED_ABIS[0];
    }
}
