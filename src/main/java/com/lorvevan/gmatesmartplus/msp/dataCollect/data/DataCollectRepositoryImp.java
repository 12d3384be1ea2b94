/*
 * Serialises the params with Gson on the caller's thread, then posts them once on a new background
 * thread. Failures go to callBack.onFail: synchronously when no address is set, otherwise from the
 * background thread.
 */
package com.lorvevan.gmatesmartplus.msp.dataCollect.data;

import com.google.gson.Gson;
import com.lorvevan.gmatesmartplus.com.BaseCallBack;
import com.lorvevan.gmatesmartplus.msp.dataCollect.DataCollectResultParams;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts the result params as JSON to the data-collection server. The server's address is a
 * setting: the system property {@value #URL_PROPERTY}; when it is not set nothing is sent.
 */
public class DataCollectRepositoryImp {
    public static final String URL_PROPERTY = "gmate.datacollect.url";

    public void saveResultData(final DataCollectResultParams params, final BaseCallBack callBack) {
        // The property is read on every call, so setting it later takes effect on the next send.
        final String address = System.getProperty(URL_PROPERTY);
        if (address == null || address.length() == 0) {
            callBack.onFail("no data-collection server set (" + URL_PROPERTY + ")");
            return;
        }
        // Gson writes the private fields under their own names. Serialising before the thread
        // starts means the thread only sends the fixed bytes.
        final byte[] body = new Gson().toJson(params).getBytes(StandardCharsets.UTF_8);
        // A new thread is started for each send; nothing is queued or retried.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(address).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // Connecting and reading each give up after 10 seconds and end in the
                    // exception branch.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(body);
                    out.close();
                    // Reading the response code finishes the request.
                    int code = conn.getResponseCode();
                    // Any 2xx status counts as success and calls nothing; 201 passes, while 404 or
                    // 500 reports failure.
                    if (code / 100 != 2) {
                        callBack.onFail("HTTP " + code);
                    }
                } catch (Exception e) {
                    callBack.onFail(e.toString());
                } finally {
                    // Runs on success and on failure alike, releasing the connection.
                    if (conn != null) conn.disconnect();
                }
            }
        }, "DataCollectSend").start();
    }
}
