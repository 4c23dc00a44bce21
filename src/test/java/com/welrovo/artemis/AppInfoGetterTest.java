/*
 * Checks AppInfoGetter's entry points against a Robolectric NativeActivity. Each entry point is a
 * static method that takes the activity and a string argument and answers with a string. The tests
 * cover the package name, a string resource looked up by name, a device ID hashed from the DRM
 * unique ID, and root detection through an installed package, followed by RootChecker's toast. The
 * last test covers a three-button rating dialog whose answer is read through a separate call. The
 * dialog test idles the main looper after opening and after each tap, so that work posted there
 * runs before the checks.
 */
package com.welrovo.artemis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.Toast;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowMediaDrm;

@RunWith(RobolectricTestRunner.class)
public class AppInfoGetterTest {
    /**
     * Built without any lifecycle calls, which is enough for context lookups; JUnit makes a new
     * instance for every test, so each test gets a fresh activity.
     */
    private final NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).get();

    @Test
    public void packageNameIsTheAppsOwn() {
        assertEquals("jp.co.nordatra.clocksmp", AppInfoGetter.getPackageName(activity, ""));
    }

    @Test
    public void resourceStringIsFoundByName() {
        assertEquals("Clocks", AppInfoGetter.getResourceString(activity, "app_name"));
        assertThrows(Resources.NotFoundException.class,
                () -> AppInfoGetter.getResourceString(activity, "no_such_string"));
    }

    @Test
    @Config(shadows = ShadowMediaDrm.class)
    public void deviceIdIsTheSha256OfTheDrmUniqueId() throws Exception {
        // The shadow reads device.id when it is called, so setting the property here fixes the ID.
        // The expected value is the SHA-256 of its UTF-8 bytes as 64 hex digits; %064x restores
        // leading zeros that BigInteger would drop.
        System.setProperty("device.id", "device-42");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("device-42".getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%064x", new BigInteger(1, digest)), AppInfoGetter.getDeviceUUID(activity, ""));
    }

    @Test
    public void deviceIdIsEmptyWithoutADrmDevice() {
        // This test has no ShadowMediaDrm config, and it expects an empty ID rather than an
        // exception.
        assertEquals("", AppInfoGetter.getDeviceUUID(activity, ""));
    }

    @Test
    public void aListedPackageMakesTheDeviceRooted() {
        PackageInfo su = new PackageInfo();
        su.packageName = "eu.chainfire.supersu";
        // A package with that name installed in the shadow package manager is what should make
        // isRootDevice answer "1".
        shadowOf(activity.getPackageManager()).installPackage(su);
        assertEquals("1", AppInfoGetter.isRootDevice(activity, ""));

        // RootChecker.info is expected to show a long toast whose text holds the fixed fragment
        // checked below.
        RootChecker.info(activity);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("アプリは起動できません"));
    }

    @Test
    @Config(qualifiers = "ar")
    public void ratingDialogGivesTheTappedButton() {
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
        String[] labels = {"Yes", "Later", "No"};
        for (int answer = 0; answer < 3; answer++) {
            // The argument is the message, then the positive, neutral and negative labels,
            // separated by commas; answers 0, 1 and 2 map to those buttons in that order.
            AppInfoGetter.openAppRatingCheckWin(activity, "Rate us?,Yes,Later,No");
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Rate us?", shadowOf(dialog).getMessage());
            for (int i = 0; i < 3; i++) {
                assertEquals(labels[i], dialog.getButton(buttons[i]).getText());
            }
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());
            // Opening a dialog is expected to reset the result to "-1", even after an earlier pass
            // stored 0 or 1. Back must not dismiss the dialog, so the result stays "-1" until a
            // button is tapped.
            assertEquals("-1", AppInfoGetter.getAppRatingCheckWinRet(activity, ""));

            dialog.getButton(buttons[answer]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            // The stored result is the tapped button's index; for example, neutral gives "1".
            assertEquals(String.valueOf(answer), AppInfoGetter.getAppRatingCheckWinRet(activity, ""));
        }
    }
}
