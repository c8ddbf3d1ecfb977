/*
 * Shows the logged-in student's past payments as a plain list. onCreate reads school_id and
 * student_id from the SchoolParent database and sends them by GetRequestTask to the fee-history
 * script. The listener passes the answer to showPayments on the main thread. showPayments leaves
 * failed or unsuccessful answers to BaseActivity.successfulAnswer, which toasts them, and turns
 * each payment object into a three-line row.
 */
package com.pridevio.vidyavikas_international.activities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pridevio.vidyavikas_international.BaseActivity;
import com.pridevio.vidyavikas_international.R;
import com.pridevio.vidyavikas_international.ResponseListener;
import com.pridevio.vidyavikas_international.constants.ApiEndpoints;
import com.pridevio.vidyavikas_international.network.GetRequestTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** Fee history: the logged-in student's past payments, one row each. */
public class Collections extends BaseActivity {
    ListView history_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collections);
        history_list = findViewById(R.id.history_list);
        JSONObject request = new JSONObject();
        try {
            // Any failure here, such as a missing table or no row, lands in the catch below. The
            // request is then sent with whatever fields were already put, possibly none.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("SchoolParent"), null);
            Cursor query = db.rawQuery("select school_id,student_id from SchoolParent", null);
            // Only the first row of SchoolParent is read.
            query.moveToFirst();
            request.put("school_id", query.getString(query.getColumnIndex("school_id")));
            request.put("student_id", query.getString(query.getColumnIndex("student_id")));
            query.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        new GetRequestTask(this, request, appConfig.getBaseUrl() + ApiEndpoints.FEE_HISTORY, new ResponseListener() {
            @Override
            public void onFeeDetailsReceived(String response) {
                showPayments(response);
            }
        }).execute();
    }

    /**
     * Runs on the main thread. For example, a payment with invoice_id 1, a date and amount 2000
     * becomes "Invoice 1", the date and "Amount: 2000" on three lines. An empty payments array
     * still sets an empty adapter after the toast.
     */
    void showPayments(String response) {
        try {
            JSONObject answer = successfulAnswer(response);
            if (answer == null) {
                return;
            }
            JSONArray payments = answer.getJSONArray("payments");
            ArrayList<String> rows = new ArrayList<>();
            for (int i = 0; i < payments.length(); i++) {
                JSONObject payment = payments.getJSONObject(i);
                rows.add("Invoice " + payment.getString("invoice_id") + "\n" + payment.getString("date")
                        + "\nAmount: " + payment.getString("amount"));
            }
            if (rows.isEmpty()) {
                Toast.makeText(this, "No Data Found!", Toast.LENGTH_SHORT).show();
            }
            history_list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
