/*
 * Parses a fee-details reply and rebuilds the activity's fee screen from it by writing straight
 * into Fees_Act's package fields. It hides the shimmer, records the gateway status and data,
 * clears and refills feeList, and sets a fresh adapter. In mode "1", which the spinner sends while
 * fee_api is 0, it sets fee_api to 1 so later picks use mode "2". It may also chain a second
 * getFeeDetails call for the year at index 1. Any parsing failure is caught and printed, and
 * whatever was already cleared stays cleared.
 */
package com.pridevio.vidyavikas_international;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pridevio.vidyavikas_international.adapters.FeeListAdapter;
import com.pridevio.vidyavikas_international.models.FeeItem;

import org.json.JSONArray;
import org.json.JSONObject;

class FeeDetailsRunnable implements Runnable {
    final FeeDetailsListener listener;
    final String response;

    FeeDetailsRunnable(FeeDetailsListener listener, String response) {
        this.listener = listener;
        this.response = response;
    }

    public void run() {
        // The loader is hidden first so it goes away even when the reply fails to parse or reports
        // a non-success status.
        this.listener.activity.shim_lay.setVisibility(View.GONE);
        try {
            JSONObject jsonObject = new JSONObject(this.response);
            if (jsonObject.getString("status").equals("success")) {
                // This is reset on every successful reply, and initiatePayment later sets it from
                // the single fee being paid.
                this.listener.activity.total_amt = 0.0d;
                JSONArray dataArray = jsonObject.getJSONArray("feeDetails");
                // isNull(0) is also true for an empty array, because org.json treats an
                // out-of-range index as null. So in mode "1" an empty year, or one whose first
                // entry is null, falls back to the year at index 1. Unlike the later check, this
                // one does not require yearCode to be the year at index 0.
                if (dataArray.isNull(0) && this.listener.mode.equals("1")) {
                    this.listener.activity.fee_api = 1;
                    NetworkChecker networkChecker = new NetworkChecker(this.listener.activity);
                    if (networkChecker.isConnected()) {
                        try {
                            JSONObject details = new JSONObject();
                            details.put("school_id", this.listener.activity.school_id);
                            details.put("student_id", this.listener.activity.s_id);
                            // Moving the spinner to index 1 keeps the displayed year in step with
                            // the chained request. That request uses mode "2", so it can never
                            // chain again.
                            this.listener.activity.academic_year_spinner.setSelection(1);
                            // If fewer than two years were loaded, get(1) throws
                            // IndexOutOfBoundsException and the catch below only logs it.
                            details.put("academic_year", this.listener.activity.year_code.get(1));
                            this.listener.activity.getFeeDetails(details, this.listener.activity.appConfig.getBaseUrl() + "get-fee-details.php", this.listener.activity.year_code.get(1), "2");
                        } catch (Exception e) {
                            Log.e("Exception", e.toString());
                        }
                    } else {
                        Toast.makeText(this.listener.activity, "Your not connected to internet", Toast.LENGTH_SHORT).show();
                    }
                }
                // gateway_details is expected to be either the literal false or an object. Any
                // other value makes getJSONObject throw, and the outer catch then skips rebuilding
                // the list.
                if (jsonObject.get("gateway_details").equals(Boolean.FALSE)) {
                    this.listener.activity.gateway_status = "No";
                } else {
                    this.listener.activity.gateway_status = "Yes";
                    this.listener.activity.gateway_data = jsonObject.getJSONObject("gateway_details");
                }
                // The three lists are cleared before refilling so entries from a previously viewed
                // year never mix with this one.
                this.listener.activity.feeList.clear();
                this.listener.activity.selected_fee.clear();
                this.listener.activity.selected_amt.clear();
                if (dataArray.length() == 0) {
                    // This lets an existing adapter show the now-empty list. Before any list has
                    // been shown, the adapter is still null.
                    if (this.listener.activity.feeListAdapter != null) {
                        this.listener.activity.feeListAdapter.notifyDataSetChanged();
                    }
                    // Both branches show the same toast for any index of 0 or more. A yearCode
                    // that is not in year_code gives index -1 and shows nothing.
                    if (this.listener.activity.year_code.indexOf(this.listener.yearCode) > 0) {
                        Toast.makeText(this.listener.activity, "No Data Found!", Toast.LENGTH_SHORT).show();
                    } else if (this.listener.activity.year_code.indexOf(this.listener.yearCode) == 0) {
                        Toast.makeText(this.listener.activity, "No Data Found!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The balances of all terms are summed so the mode "1" check below can tell
                    // whether the year is fully paid.
                    double total_balance = 0;
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject object = dataArray.getJSONObject(i);
                        FeeItem item = new FeeItem();
                        item.setFee_dts_id(object.getString("fee_dts_id"));
                        item.setTitle(object.getString("fee_head") + "/ " + object.getString("term_name"));
                        item.setDate(object.getString("term_date"));
                        item.setGateway_status(this.listener.activity.gateway_status);
                        item.setTotal_amt(object.getString("total_fee"));
                        total_balance += object.getDouble("balance");
                        // Status "1" marks a fully paid term and "2" marks one with money due. For
                        // balances 0 and 250.5, the items get "1" and "2" and total_balance ends
                        // at 250.5.
                        if (object.getDouble("balance") == 0) {
                            item.setStatus("1");
                        } else {
                            item.setStatus("2");
                        }
                        item.setBalance(object.getString("balance"));
                        this.listener.activity.feeList.add(item);
                    }
                    // Only a mode "1" reply may jump ahead. If the requested year is the one at
                    // index 0 and nothing is owed (total_balance 0 or less), the year at index 1
                    // is loaded with mode "2", so the chain stops there.
                    if (this.listener.mode.equals("1")) {
                        this.listener.activity.fee_api = 1;
                        if (total_balance <= 0 && this.listener.yearCode.equals(this.listener.activity.year_code.get(0))) {
                            try {
                                JSONObject details = new JSONObject();
                                details.put("school_id", this.listener.activity.school_id);
                                details.put("student_id", this.listener.activity.s_id);
                                details.put("academic_year", this.listener.activity.year_code.get(1));
                                this.listener.activity.academic_year_spinner.setSelection(1);
                                this.listener.activity.getFeeDetails(details, this.listener.activity.appConfig.getBaseUrl() + "get-fee-details.php", this.listener.activity.year_code.get(1), "2");
                            } catch (Exception e) {
                                Log.e("Exception", e.toString());
                            }
                        }
                    }
                    // A new adapter is built and set on each reply rather than notifying the old
                    // one. setListener routes the adapter's callbacks, such as initiatePayment, to
                    // the activity.
                    this.listener.activity.feeListAdapter = new FeeListAdapter(this.listener.activity, this.listener.activity.feeList);
                    this.listener.activity.feeListAdapter.setListener(this.listener.activity);
                    this.listener.activity.fees_lview.setAdapter(this.listener.activity.feeListAdapter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
