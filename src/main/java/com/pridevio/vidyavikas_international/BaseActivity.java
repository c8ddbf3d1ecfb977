package com.pridevio.vidyavikas_international;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {
    protected AppConfig appConfig = new AppConfig();

    /** The server's answer if its status is success; else null, after a toast of "Please Retry" (no answer) or the status. */
    protected JSONObject successfulAnswer(String response) throws JSONException {
        // "" is what the request tasks hand over for no answer, a status other than 200 or a
        // thrown error. A null response would throw here.
        if (response.equals("")) {
            Toast.makeText(this, "Please Retry", Toast.LENGTH_SHORT).show();
            return null;
        }
        JSONObject answer = new JSONObject(response);
        // A body that is not JSON or has no status throws JSONException. Callers catch it, and no
        // toast shows.
        String status = answer.getString("status");
        if (!status.equals("success")) {
            Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
            return null;
        }
        return answer;
    }
}
