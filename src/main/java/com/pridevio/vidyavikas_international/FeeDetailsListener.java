/*
 * Handles the reply to one fee-details request and keeps the activity, request mode and year code
 * it was made with. A non-empty reply goes to FeeDetailsRunnable after a delay, and a null or
 * empty one shows a retry toast.
 */
package com.pridevio.vidyavikas_international;

import android.os.Handler;
import android.widget.Toast;

class FeeDetailsListener implements ResponseListener {
    final Fees_Act activity;
    final String mode;
    final String yearCode;

    FeeDetailsListener(Fees_Act activity, String mode, String yearCode) {
        this.activity = activity;
        this.mode = mode;
        this.yearCode = yearCode;
    }

    public void onFeeDetailsReceived(String response) {
        if (response != null && !response.equals("")) {
            // The delay is the loader_delay string resource parsed as milliseconds, so a
            // non-numeric value throws NumberFormatException. The no-argument Handler binds to the
            // calling thread's Looper.
            new Handler().postDelayed(new FeeDetailsRunnable(this, response), Long.parseLong(this.activity.getString(R.string.loader_delay)));
            return;
        }
        Toast.makeText(this.activity, "Please Retry", Toast.LENGTH_SHORT).show();
    }
}
