/*
 * Checks whether the package named by Util.KIDS_APP_PACKAGE is installed and opens it, using the
 * package manager of the context given at construction.
 */
package com.calderio.rc.plugin.kidsapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class LaunchKidsApp
{
    private Context context;

    public LaunchKidsApp(Context context) {
        this.context = context;
    }

    public boolean isKidsAppInstalled() {
        try {
            // Only whether the lookup succeeds matters. A missing package throws
            // NameNotFoundException, which is swallowed so the method falls through to false.
            context.getPackageManager().getPackageInfo(Util.KIDS_APP_PACKAGE, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }

    public void launchKidsApp() {
        Intent i = context.getPackageManager().getLaunchIntentForPackage(Util.KIDS_APP_PACKAGE);
        context.startActivity(i);
    }
}
