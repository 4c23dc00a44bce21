/*
 * Selects one news entry from a JSON feed for this platform, keeps it in static fields for later
 * getter calls, and fetches the server time through HttpConnector. info_parse walks news_list,
 * takes the first entry whose platform is common or android and whose end date has not passed, and
 * stores its id, title, text and start and end times as strings. The getters then read those
 * fields, returning the previous selection or null until one is made. The time request is
 * asynchronous: actual_time_request starts it, is_requesting is polled until it returns "0", and
 * actual_time_get then gives the server time.
 */
package com.welrovo.artemis;

import android.app.NativeActivity;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News {
    private static final String LOG_TAG            = News.class.getSimpleName();
    private static final boolean DEBUG_FLAG        = false;

    private static String _newsID;
    private static String _newsTitle;
    private static String _newsBody;
    private static String _newsStartTime;
    private static String _newsEndTime;
    private static String _actualTime              = null;
    private static boolean _requesting             = false;

    private static boolean withinThePeriod(long nowDate, long endDate) {
        // Example: with now 1000, an end of 999 gives false, while an end of 0 or below becomes
        // 1000 and qualifies; a now of 0 rejects every entry.
        if (nowDate == 0) return false; // UNIX時間取得失敗
        if (endDate <= 0) endDate = nowDate; // end_dateの記載が無い場合
        return (nowDate <= endDate); // 現在時刻が終了日時以前であればtrue
    }

    private static long getUNIXTimeFromFormat(String dateTime) {
        // "年/月/日/時/分/秒" 形式の日時をミリ秒に変換
        Calendar cal     = Calendar.getInstance();
        String[] dateArg = dateTime.split("/");
        // Fields use the device's default time zone; clear() zeroes milliseconds and anything left
        // unset. A non-numeric part is only logged and yields the cleared calendar's time, while
        // fewer than six parts throws ArrayIndexOutOfBoundsException, which info_parse does not
        // catch.
        cal.clear();
        try {
            cal.set(
                    Integer.parseInt(dateArg[0]),     // year
                    Integer.parseInt(dateArg[1]) - 1, // month -1
                    Integer.parseInt(dateArg[2]),     // date
                    Integer.parseInt(dateArg[3]),     // hour
                    Integer.parseInt(dateArg[4]),     // minute
                    Integer.parseInt(dateArg[5])      // second
            );
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return cal.getTimeInMillis();
    }

    private static long getUNIXTimeFromKey(JSONObject newsObj, String dateKey) {
        // Stays 0 when the key is absent or unreadable, which withinThePeriod treats as having no
        // end date.
        long time = 0;
        if(newsObj.has(dateKey)) {
            try {
                String dateTime   = newsObj.getString(dateKey);
                time              = getUNIXTimeFromFormat(dateTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return time;
    }

    public static String info_parse(NativeActivity activity, String arg) {
        debugLog("info_parse");

        // 引数からデータを取得
        String[] arguments = arg.split("<SPLIT>");
        String result_json = arguments[0];
        // The argument is the JSON text and the current time in milliseconds joined by <SPLIT>; a
        // missing separator or a non-numeric time throws here, before any JSON is read.
        long now_time_msec = Long.parseLong(arguments[1]);

        // json解析：サーバーから受け取ったデータを解析
        boolean news_selected       = false;
        final String COMMON_PLATFORM= "common";

        try {
            JSONObject jsonObject = new JSONObject(result_json);
            JSONArray news_list= jsonObject.getJSONArray("news_list");
            // Entries are scanned in feed order and the first match wins; the start date is stored
            // but plays no part in the choice.
            for (int i = 0; i < news_list.length(); i++) {
                JSONObject newsObj = news_list.getJSONObject(i);
                String platform    = newsObj.getString("platform");

                // 実行プラットフォームがandroidの者か、プラットフォーム定義がcommon（汎用性がある）の者
                if(platform.equals(COMMON_PLATFORM) || platform.equals("android")) {
                    long start_time_msec = getUNIXTimeFromKey(newsObj, "start_date");
                    long end_time_msec   = getUNIXTimeFromKey(newsObj, "end_date");

                    // 場合に応じてニュースを表示する対象に選択
                    if( withinThePeriod(now_time_msec, end_time_msec) == true )
                    {
                        // A missing id, title or text throws JSONException and gives "1", with any
                        // fields assigned before it already holding the new values.
                        _newsID        = newsObj.getString("id");
                        _newsTitle     = newsObj.getString("title");
                        _newsBody      = newsObj.getString("text");
                        _newsStartTime = String.valueOf(start_time_msec);
                        _newsEndTime   = String.valueOf(end_time_msec);
                        news_selected  = true;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Return codes: "0" an entry was selected, "1" malformed JSON or a missing required
            // key, "2" no entry matched.
            return "1";
        }
        if(news_selected == false) {
            return "2";
        }
        debugLog(" id: " + _newsID + ", title: " + _newsTitle + ", body: " + _newsBody);
        return "0";
    }

    public static String id_get(NativeActivity activity, String arg) {
        debugLog("id_get");
        return _newsID;
    }

    public static String title_get(NativeActivity activity, String arg) {
        debugLog("title_get");
        return _newsTitle;
    }

    public static String body_get(NativeActivity activity, String arg) {
        debugLog("body_get");
        return _newsBody;
    }

    public static String start_time_get(NativeActivity activity, String arg) {
        debugLog("start_time_get");
        return _newsStartTime;
    }

    public static String end_time_get(NativeActivity activity, String arg) {
        debugLog("end_time_get");
        return _newsEndTime;
    }

    public static String actual_time_request(NativeActivity activity, String arg) {
        debugLog("actual_time_request");
        // Both flags are set before the request starts so a poll right after this call sees a
        // request in progress and no old time.
        _requesting = true;
        _actualTime = null;
        // arg is the URL; if HttpConnector already has a task, begin drops this call and neither
        // callback below runs.
        HttpConnector.begin(arg, new HttpConnector.Listener() {
            @Override
            public void onSuccess(String result, long requestTime) {
                debugLog("onSuccess");
                debugLog("result -> " + result + ", requestTime -> " + requestTime);
                // requestTime is the server's Date header in milliseconds, or 0 if that header was
                // missing.
                _actualTime = String.valueOf(requestTime);
                _requesting = false;
            }
            @Override
            public void onFailure(String reason, int responseCode) {
                debugLog("onFailure");
                debugLog("reason -> " + reason + ", responseCode -> " + responseCode);
                // On failure _actualTime stays null, so actual_time_get reports "0".
                _requesting = false;
            }
        });

        return "0";
    }

    public static String actual_time_get(NativeActivity activity, String arg) {
        debugLog("actual_time_get");
        if(_actualTime != null)  return _actualTime;
        else                     return "0";
    }

    public static String is_requesting(NativeActivity activity, String arg) {
        debugLog("is_requesting");
        // "1" while a request is outstanding, "0" once either callback has run.
        return String.valueOf(_requesting ? 1 : 0);
    }

    private static void debugLog(String log) {
    }
}
