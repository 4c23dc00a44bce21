/*
 * Runs one HTTP GET at a time on an AsyncTask and reports either the body and the server's Date
 * header, or a failure category, to a Listener. begin starts a RequestTask and records it in
 * sCurrent; while sCurrent is set, further begin calls are dropped without calling their listener.
 * The task does its work in doInBackground, storing the outcome in fields, and onPostExecute then
 * calls the listener on the main thread and frees the slot; cancel and onCancelled also free it.
 */
package com.welrovo.artemis;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 所定のurlにhttp接続を行います。
 *
 * 複数の接続を同時に走らせることはできません。
 * 同時に接続した場合は無視されます。
 * 先にあるフローが終了してから次の接続が可能になります。
 *
 *
 */
final class HttpConnector
{
    // デバッグ用
    private static final String LOG_TAG                  = HttpConnector.class.getSimpleName();
    private static final boolean ENABLE_DEBUG_LOG        = false;
    private static final boolean DEBUG_FLAG              = false;

    // 実行中のタスク。実行中は次の接続を受け付けない。
    private static RequestTask sCurrent = null;

    /**
     * 所定のurlにhttp接続を行います。
     * Listener: ネットワーク通信のコールバックを受け取るリスナです。
     */
    static void begin(String url, Listener listener)
    {
        // A call arriving while a task is still running is dropped, and its listener is never
        // called.
        if (sCurrent != null)
        {
            debugLog("Cannot run multiple flows at same time.");
            return;
        }
        // The slot is taken before execute so a begin issued right after this one already sees it
        // busy.
        sCurrent = new RequestTask(listener);
        sCurrent.execute(url);
    }

    static void cancel()
    {
        if (sCurrent != null)
        {
            // cancel(true) may interrupt the worker; AsyncTask then calls onCancelled instead of
            // onPostExecute, so the listener gets no callback.
            sCurrent.cancel(true);
            sCurrent = null;
        }
    }

    private HttpConnector() {}  // インスタンス化できません

    private static void debugLog(String log) {}

    static interface Listener {
        /**
         * requestTime is the server's Date header in epoch milliseconds, or 0 when the header is
         * missing or cannot be parsed.
         */
        void onSuccess(String contents, long requestTime);
        /**
         * reason is an InternalError name; responseCode is the HTTP status, or -1 to -3 from
         * openConnection, for ResponseIsNotOk, and 0 for every other reason.
         */
        void onFailure(String reason, int responseCode);
    }

    static private class RequestTask extends AsyncTask<String, String, String>
    {
        private final Listener mListener;
        private HttpURLConnection mConn = null;
        private long mRequestTime = 0;
        /**
         * Stays IncompleteTask unless a step records an error or the body is read; only
         * TaskCompletedWithNoError leads to onSuccess.
         */
        private InternalError mError = InternalError.IncompleteTask;
        private int mErrorCode = 0;

        private enum InternalError {
            IncompleteTask,
            MalformedUrl,
            CannotOpenConnection,
            CannotConnectToServer,
            CannotGetResponse,
            CannotGetDate,
            ResponseIsNotOk,
            IOError,
            TaskCompletedWithNoError,
        };

        private RequestTask(Listener listener)
        {
            mListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            // AsyncTaskのフローとしては、doInBackgroundでエラーの詳細を保存し、
            // onPostExecuteなどでメインスレッドのリスナを呼ぶ。
            mConn = makeConnection(params[0]);
            if (mConn == null) {
                return null;
            }

            // Connect and read each give up after 5 seconds; caching is off so each call goes to
            // the server instead of being served from a cached response.
            mConn.setConnectTimeout(5000);
            mConn.setReadTimeout(5000);
            mConn.setUseCaches(false);
            mConn.addRequestProperty("Cache-Control", "no-cache, no-store");

            ResponseResult result = new ResponseResult();
            final int responseCode = openConnection(mConn, result);
            // Failures inside openConnection return -1, -2 or -3 and also land here, so their
            // recorded error is overwritten with ResponseIsNotOk and the negative value becomes
            // the reported code.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                mConn.disconnect();
                mError = InternalError.ResponseIsNotOk;
                mErrorCode = responseCode;
                return null;
            }
            // The date is kept only after a 200 response; on any other code mRequestTime stays 0.
            mRequestTime = result.responseDate;

            final String body = readBody(mConn);

            mConn.disconnect();
            // A read error keeps IOError so a partial or null body is reported as a failure, not a
            // success.
            if (mError != InternalError.IOError)
                mError = InternalError.TaskCompletedWithNoError;
            return body;
        }

        private HttpURLConnection makeConnection(String url)
        {
            // url処理
            URL urlObject;
            try {
                urlObject = new URL(url);
            } catch (MalformedURLException e) {
                error(e, InternalError.MalformedUrl);
                return null;
            }
            // HttpURLConnection
            HttpURLConnection conn;
            try {
                conn = (HttpURLConnection) urlObject.openConnection();
                conn.setRequestMethod("GET");
            } catch (IOException e) {
                error(e, InternalError.CannotOpenConnection);
                return null;
            }

            return conn;
        }

        /**
         * Returns the HTTP status, or a negative value naming the step that failed, and fills
         * result.responseDate as a second output.
         */
        private int openConnection(HttpURLConnection conn, ResponseResult result)
        {
            try {
                conn.connect();
            } catch (IOException e) {
                error(e, InternalError.CannotConnectToServer);
                return -1;
            }

            int responseCode;
            long responseUTC;

            // responseCode
            try {
                responseCode = conn.getResponseCode();
            } catch (IOException e) {
                error(e, InternalError.CannotGetResponse);
                return -2;
            }

            // Date取得
            try {
                // string readBodyを呼ぶよりも先に取得する必要があります。
                responseUTC = conn.getHeaderFieldDate("Date", 0);
            }
            catch (RuntimeException e) {
                error(e, InternalError.CannotGetDate);
                return -3;
            }
            // A missing or unparsable Date header does not throw; getHeaderFieldDate returns the
            // default 0, which is stored here and later passed to onSuccess.
            result.responseDate = responseUTC;

            return responseCode;
        }

        private String readBody(HttpURLConnection conn)
        {
            InputStream in;
            try {
                in = conn.getInputStream();
            } catch (IOException e) {
                error(e, InternalError.IOError);
                return null;
            }

            // Lines are joined without separators, so a body of "ab\ncd" comes back as "abcd"; the
            // reader uses the platform default charset.
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder builder = new StringBuilder();
            String line;
            try {
                while ((line = reader.readLine()) != null)
                    builder.append(line);
            } catch (IOException e) {
                // A failure partway keeps the text read so far but marks IOError, so
                // doInBackground reports failure.
                error(e, InternalError.IOError);
            }

            try {
                reader.close();
            } catch (IOException e) {
                error(e, InternalError.IOError);
            }

            return builder.toString();
        }

        /**
         * Only the category of the latest failure is kept; the exception itself is discarded.
         */
        private void error(Exception e, InternalError internalError)
        {
            mError = internalError;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the main thread after doInBackground, so listener callbacks arrive on the UI
            // thread.
            if (mError == InternalError.TaskCompletedWithNoError) {
                mListener.onSuccess(result, mRequestTime);
            }
            else {
                mListener.onFailure(mError.name(), mErrorCode);
            }
            // Cleared after the callback, so a begin call made from inside onSuccess or onFailure
            // still finds the slot busy and is dropped.
            sCurrent = null;
        }

        @Override
        protected void onCancelled()
        {
            if (mConn != null)
                mConn.disconnect();
            // Cancellation also frees the slot, unless a newer task already holds it.
            if (sCurrent == this)
                sCurrent = null;
        }

        /**
         * Mutable holder that lets openConnection hand back the Date value alongside its int
         * return; -1 means not set.
         */
        private static class ResponseResult {
            public long responseDate = -1;
        }
    }

}
