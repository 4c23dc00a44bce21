/*
 * Reports whether the device looks unmodified by trying to launch su and by checking four package
 * names through PackageManager, and can show a toast telling the user the app cannot start.
 */
package com.welrovo.artemis;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.io.IOException;

public final class RootChecker {

	public static boolean pass(Context context) {
        PackageManager pkg = context.getPackageManager();
        // True only when su cannot be started and none of the four packages is installed; && stops
        // at the first check that finds something.
        return su() && pkg(pkg, "com.noshufou.android.su") && pkg(pkg, "eu.chainfire.supersu") &&
               pkg(pkg, "com.android.vending.billing.InAppBillingService.LOCK") &&
               pkg(pkg, "cc.madkite.freedom");
	}

    private static boolean su() {
        try {
            // If su starts, the process is destroyed at once and counts as a failed check; an
            // IOException means su could not be run.
            Runtime.getRuntime().exec("su").destroy();
            return false;
        } catch (IOException e) { e.printStackTrace(); }
        return true;
    }

    private static boolean pkg(PackageManager pkg, String packageName) {
        try {
            //指定したアプリがインストールされているか、されている場合はFalseを返す
            pkg.getApplicationInfo(packageName, 0);
            // getApplicationInfo succeeds only for an installed package, so reaching here means
            // the check fails.
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static void info(Context context) {
        // The message tells the user the device could not be judged genuine and the app cannot
        // start.
        Toast.makeText(context, "お使いの端末が正規の状態と判断できませんでした。アプリは起動できません。", Toast.LENGTH_LONG).show();
    }

	private RootChecker() {
	}
}
