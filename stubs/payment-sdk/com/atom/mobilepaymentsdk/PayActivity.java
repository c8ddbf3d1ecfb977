/*
 * STAND-IN for the payment gateway SDK's PayActivity, which no package registry serves.
 * It takes no payment: it reads the extras it is given and returns at once with the extras
 * that the app's onActivityResult reads. It answers "not paid" (f_code "F") unless a test's
 * own call to answerPaid(true) sets it to paid (f_code "Ok").
 */
package com.atom.mobilepaymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {
    private static boolean paid = false;

    /** For tests only: whether the next payments succeed. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String[] keys = {"f_code", "mer_txn", "amt", "date"};
        String[] values = {paid ? "Ok" : "F", request.getStringExtra("txnid"),
                request.getStringExtra("amt"), request.getStringExtra("date")};
        setResult(RESULT_OK, new Intent()
                .putExtra("status", paid ? "success" : "failed")
                .putExtra("responseKeyArray", keys)
                .putExtra("responseValueArray", values));
        finish();
    }
}
