/*
 * Gives one yes/no root verdict by running three independent checks in turn and stopping at the
 * first that finds a sign: build tags, then file paths, then installed packages. Only the package
 * check uses the Context passed to the constructor.
 */
package com.caldavia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Looks for signs that the device is rooted: an su binary on one of the usual paths, a build
 * signed with test keys, or a known root-manager app installed.
 */
public class RootChecker {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/su",
            "/system/bin/failsafe/su", "/system/sd/xbin/su", "/system/usr/we-need-root/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su",
            "/cache/su", "/dev/su", "/system/app/Superuser.apk"
    };

    private static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su",
            "com.noshufou.android.su.elite", "com.koushikdutta.superuser", "com.thirdparty.superuser",
            "com.yellowes.su", "com.kingroot.kinguser", "com.kingo.root", "com.smedialink.oneclickroot",
            "com.zhiqupk.root.global", "com.alephzain.framaroot", "me.weishu.kernelsu"
    };

    private final Context context;

    public RootChecker(Context context) {
        this.context = context;
    }

    /**
     * Ordered from a single string test to file probes to package lookups; the short-circuit ||
     * skips the remaining checks once one returns true.
     */
    public boolean isRooted() {
        return hasTestKeys() || hasSuBinary() || hasRootManager();
    }

    private boolean hasTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    private boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            // Any one existing path is enough, and exists() is also true for a directory of that
            // name.
            if (new File(path).exists())
                return true;
        }
        return false;
    }

    private boolean hasRootManager() {
        // With no Context the package check reports no root, leaving the verdict to the other two
        // checks.
        if (context == null)
            return false;
        PackageManager pm = context.getPackageManager();
        for (String name : ROOT_PACKAGES) {
            try {
                // Flags 0 asks for no extra package detail; only whether the lookup throws
                // NameNotFoundException matters.
                pm.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }
}
