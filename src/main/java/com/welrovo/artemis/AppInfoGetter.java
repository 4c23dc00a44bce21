/*
 * Static bridge methods that give a native activity device and app details and drive a
 * three-button rating dialog. Every public method takes a context or activity plus one string and
 * returns a string; several ignore that string. The rating dialog works in two steps:
 * openAppRatingCheckWin builds and posts the dialog and returns at once, then
 * getAppRatingCheckWinRet is polled for the choice, the two sharing the static _appRatingRet and
 * _builder.
 */
package com.welrovo.artemis;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.MediaDrm;
import android.os.Build;

import java.security.MessageDigest;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;

public class AppInfoGetter {

    /**
     * Builder for the pending rating dialog; set by openAppRatingCheckWin and set to null by any
     * of its three buttons.
     */
    private static AlertDialog.Builder _builder;
    /**
     * Rating result read by getAppRatingCheckWinRet: -1 while no button has been tapped, then 0, 1
     * or 2 for the positive, neutral or negative button.
     */
    private static int                 _appRatingRet = -1;

    /**
     * The string argument is not used.
     */
    public static String getPackageName(NativeActivity activity, String str) { return activity.getPackageName(); }

    public static String getResourceString(Context context, String name){
        Resources res = context.getResources();
        // Looks up a string resource by name in this app's package; when no such resource exists
        // the id is 0 and getString throws Resources.NotFoundException.
        int id = res.getIdentifier(name, "string", context.getPackageName());
        return res.getString(id);
    }

    /*-----------------------------------------------------------------------------------*
     *
     * UUIDの取得
     *
     *-----------------------------------------------------------------------------------*/
    public static String getDeviceUUID(NativeActivity activity, String str) {
        String uuid;

        MediaDrm drm = null;
        // Fixed scheme UUID that selects the DRM scheme MediaDrm is created for; creation throws
        // if the device does not support that scheme, which the catch below turns into an empty
        // result.
        final UUID ID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

        try {
            // MediaDrmの作成
            drm = new MediaDrm(ID);

            //後にUUIDとして利用するHash値生成
            final byte[] deviceUniqueId = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);

            // The raw device id is hashed with SHA-256 and hex-encoded, so on success the result
            // is 64 lowercase hex characters rather than the raw id.
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            instance.update(deviceUniqueId);
            uuid = new String(Hex.encodeHex(instance.digest()));
        } catch (final Exception e) {
            e.printStackTrace();
            // Any failure along the way gives the caller an empty string instead of an exception.
            uuid = "";
        } finally {
            // 下位互換を考慮しMediaDrmの操作を行っている。
            if (drm != null) {
                // close() exists only from API 28, so older releases must use release() to free
                // the DRM object.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    drm.close();
                } else {
                    drm.release();
                }
            }
        }
        return uuid;
    }

    /*-----------------------------------------------------------------------------------*
     *
     * デバイス端末がrootデバイスかrootデバイスでないかを判定
     *
     *-----------------------------------------------------------------------------------*/
    public static String isRootDevice(NativeActivity activity, String name) {
        // Returns "0" when RootChecker.pass finds no su and none of its listed packages, and "1"
        // otherwise; the name argument is unused.
        if(RootChecker.pass(activity)) return "0";
        else return "1";
    }

    /*-----------------------------------------------------------------------------------*
     *
     * AppRatingのダイアログウィンドウを開く。
     *
     *-----------------------------------------------------------------------------------*/
    public static String openAppRatingCheckWin(final NativeActivity activity, String message_and_buttons) {
        // Reset first so a result left by an earlier dialog is not mistaken for this dialog's
        // answer.
        _appRatingRet = -1;

        // メッセージとボタン文字列に分ける
        String[] message_def = message_and_buttons.split(",", 2);
        // With "Rate now?,Yes,Later,No" the limit of 2 gives message "Rate now?" and
        // "Yes,Later,No"; so the message cannot contain a comma, names past the third are ignored,
        // and fewer than three names throws ArrayIndexOutOfBoundsException.
        String   message     = message_def[0];

        // ボタン文字列
        String[] button_name = message_def[1].split(",");

        _builder = new AlertDialog.Builder(activity);
        _builder.setMessage(message);

        // ダイアルログのボタンがタップされたときのコールバック処理を登録
        _builder.setPositiveButton(button_name[0], new DialogInterface.OnClickListener() {
            // ダイアログのボタンをクリックした時の処理
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _appRatingRet = 0; // レビューする
                _builder      = null;
            }
        });

        _builder.setNeutralButton(button_name[1], new DialogInterface.OnClickListener() {
            // ダイアログのボタンをクリックした時の処理
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _appRatingRet = 1; // あとで
                _builder      = null;
            }
        });

        _builder.setNegativeButton(button_name[2], new DialogInterface.OnClickListener() {
            // ダイアログのボタンをクリックした時の処理
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _appRatingRet = 2; // 評価しない
                _builder      = null;
            }
        });

        // Back press and outside touches cannot dismiss it, so the dialog closes only through one
        // of the three buttons, each of which sets _appRatingRet.
        _builder.setCancelable(false);

        // The dialog must be shown on the UI thread; run reads the static _builder when it
        // executes, after it has been fully configured above.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _builder.create().show();
            }
        });
        // Returns before any button is tapped; callers poll getAppRatingCheckWinRet for the
        // outcome.
        return "";
    }
    /*-----------------------------------------------------------------------------------*
     *
     * AppRatingのダイアログウィンドウの結果取得
     *
     *-----------------------------------------------------------------------------------*/
    public static String getAppRatingCheckWinRet(NativeActivity activity, String str) {
        return String.valueOf(_appRatingRet);
    }
}
