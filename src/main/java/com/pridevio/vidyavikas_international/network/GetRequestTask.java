/*
 * Runs one HTTP GET off the main thread and delivers the body back on it. doInBackground
 * form-encodes the JSON object's fields into the query string, opens the connection and reads it
 * through readBody. Any exception, and any status but 200, becomes "". onPostExecute passes the
 * result to the listener. formFields and readBody are package-level helpers that PostRequestTask
 * reuses for its body and its answer.
 */
package com.pridevio.vidyavikas_international.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pridevio.vidyavikas_international.ResponseListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

/** Sends the object's fields to the url as a GET query and hands the answer's body, "" on failure, to the listener. */
public class GetRequestTask extends AsyncTask<Void, Void, String> {
    private final JSONObject fields;
    private final String url;
    private final ResponseListener listener;

    public GetRequestTask(Context context, JSONObject fields, String url, ResponseListener listener) {
        this.fields = fields;
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            String query = formFields(fields);
            // With no fields the bare url is used, so it gets no trailing "?". For example,
            // school_id 1 and student_id 102 give url?school_id=1&student_id=102.
            HttpURLConnection connection = (HttpURLConnection) new URL(query.isEmpty() ? url : url + "?" + query).openConnection();
            return readBody(connection);
        } catch (Exception e) {
            // Every exception ends here, so callers see failure only as the same "" that readBody
            // returns for a non-200 status.
            Log.e("GetRequestTask", url + ": " + e);
            return "";
        }
    }

    @Override
    protected void onPostExecute(String response) {
        listener.onFeeDetailsReceived(response);
    }

    /** The object's fields, url-encoded as a form. */
    static String formFields(JSONObject fields) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (form.length() > 0) {
                form.append('&');
            }
            // Key and value are each percent-encoded in UTF-8, so "&" or "=" inside a value cannot
            // split the form, and a space becomes "+".
            form.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(fields.optString(key), "UTF-8"));
        }
        return form.toString();
    }

    /** The answer's body, or "" when the server does not answer 200 OK. */
    static String readBody(HttpURLConnection connection) throws IOException {
        try {
            // A non-200 status returns "" without reading the body, and the finally block still
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies in chunks of up to 4096 bytes until read returns -1 at the end of the
                // stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The bytes are decoded only after all have arrived, so a multi-byte UTF-8 character
            // split across two chunks stays whole.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
