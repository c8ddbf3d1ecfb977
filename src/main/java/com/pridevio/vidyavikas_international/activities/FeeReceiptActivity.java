/*
 * Shows one invoice's receipt. onCreate sends the intent's invoice_id extra to the fee-receipt
 * script by GetRequestTask, and the answer reaches showReceipt on the main thread. showReceipt
 * fills the id, date and total lines from the answer's invoice object and lists each of its fees.
 * Failed or unsuccessful answers are toasted by successfulAnswer and leave the views untouched.
 */
package com.pridevio.vidyavikas_international.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pridevio.vidyavikas_international.BaseActivity;
import com.pridevio.vidyavikas_international.R;
import com.pridevio.vidyavikas_international.ResponseListener;
import com.pridevio.vidyavikas_international.constants.ApiEndpoints;
import com.pridevio.vidyavikas_international.network.GetRequestTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The receipt of the invoice given as the extra invoice_id: its id, date, each fee paid and the total. */
public class FeeReceiptActivity extends BaseActivity {
    TextView invoice_id, date, total;
    ListView fees;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_receipt);
        invoice_id = findViewById(R.id.receipt_invoice_id);
        date = findViewById(R.id.receipt_date);
        total = findViewById(R.id.receipt_total);
        fees = findViewById(R.id.receipt_items);
        JSONObject request = new JSONObject();
        try {
            // Without the extra, getStringExtra gives null, and JSONObject.put with a null value
            // removes the key, so the request then carries no invoice_id.
            request.put("invoice_id", getIntent().getStringExtra("invoice_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new GetRequestTask(this, request, appConfig.getBaseUrl() + ApiEndpoints.FEE_RECEIPT, new ResponseListener() {
            @Override
            public void onFeeDetailsReceived(String response) {
                showReceipt(response);
            }
        }).execute();
    }

    void showReceipt(String response) {
        try {
            JSONObject answer = successfulAnswer(response);
            if (answer == null) {
                return;
            }
            // The header lines are set before the fees array is read. A malformed fees array
            // therefore leaves them filled while the list gets no adapter.
            JSONObject invoice = answer.getJSONObject("invoice");
            invoice_id.setText("Invoice: " + invoice.getString("invoice_id"));
            date.setText("Date: " + invoice.getString("date"));
            total.setText("Total: " + invoice.getString("total"));
            JSONArray paid = invoice.getJSONArray("fees");
            ArrayList<String> rows = new ArrayList<>();
            for (int i = 0; i < paid.length(); i++) {
                JSONObject fee = paid.getJSONObject(i);
                // For example, fee_head "Tuition Fee", term_name "Term 1" and amount "5000" give
                // the row "Tuition Fee/ Term 1: 5000".
                rows.add(fee.getString("fee_head") + "/ " + fee.getString("term_name") + ": " + fee.getString("amount"));
            }
            fees.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
