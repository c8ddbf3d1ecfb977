/*
 * Posts one url-encoded form off the main thread and delivers the body back on it, as
 * GetRequestTask does for GET but through ResponseCallback. It builds the body with
 * GetRequestTask.formFields, writes it, and reads the answer with GetRequestTask.readBody. Any
 * exception or non-200 status therefore yields "".
 */
package com.pridevio.vidyavikas_international.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pridevio.vidyavikas_international.callbacks.ResponseCallback;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Posts the object's fields to the url as a url-encoded form and hands the answer's body, "" on failure, to the callback. */
public class PostRequestTask extends AsyncTask<Void, Void, String> {
    private final JSONObject fields;
    private final String url;
    private final ResponseCallback callback;

    public PostRequestTask(Context context, JSONObject fields, String url, ResponseCallback callback) {
        this.fields = fields;
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // The form is encoded before the connection opens, so an encoding failure sends
            // nothing at all.
            byte[] form = GetRequestTask.formFields(fields).getBytes("UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Closing the stream ends the request body before readBody asks for the status code.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form);
            }
            return GetRequestTask.readBody(connection);
        } catch (Exception e) {
            Log.e("PostRequestTask", url + ": " + e);
            return "";
        }
    }

    @Override
    protected void onPostExecute(String response) {
        callback.onResponseReceived(response);
    }
}
