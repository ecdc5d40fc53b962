// Stand-in for the maker's framework (not served by any registry): asks the PackageManager
// whether a package is installed.
package com.tormerio.app.utils;

import android.content.pm.PackageManager;

import com.tormerio.app.framework.HSApplication;

public class HSInstallationUtils {

    public static boolean isAppInstalled(String packageName) {
        try {
            HSApplication.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
