/*
 * Shows a student's fees per academic year and takes a payment through PayActivity. onCreate reads
 * the student's identity from a local SQLite table and requests the academic years. The year
 * spinner then requests fee details, which FeeDetailsListener and FeeDetailsRunnable turn back
 * into this activity's list, gateway fields and fee_api flag. A payment runs in order:
 * initiatePayment posts a request, sendPaymentData opens PayActivity, onActivityResult forwards
 * the gateway reply, and sendPaymentVerification opens the receipt or reloads this screen. Pending
 * merchant transaction ids live in mertxn and are mirrored to the "mer_txns" preference.
 */
package com.pridevio.vidyavikas_international;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.atom.mobilepaymentsdk.PayActivity;
import com.pridevio.vidyavikas_international.activities.Collections;
import com.pridevio.vidyavikas_international.activities.FeeReceiptActivity;
import com.pridevio.vidyavikas_international.adapters.FeeListAdapter;
import com.pridevio.vidyavikas_international.callbacks.ResponseCallback;
import com.pridevio.vidyavikas_international.constants.ApiEndpoints;
import com.pridevio.vidyavikas_international.models.FeeItem;
import com.pridevio.vidyavikas_international.network.GetRequestTask;
import com.pridevio.vidyavikas_international.network.PostRequestTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fees_Act extends BaseActivity implements FeeListAdapter.FeeListAdapterListener {
    Spinner academic_year_spinner;
    ListView fees_lview;
    FeeListAdapter feeListAdapter;
    /**
     * This is the amount of the fee being paid. initiatePayment sets it, and FeeDetailsRunnable
     * resets it to 0.
     */
    double total_amt = 0.0;
    ArrayList<FeeItem> feeList;
    /**
     * year_code and year_value are parallel lists filled in getFeeYears. The id and the label at
     * the same index describe one year, and a spinner position indexes both.
     */
    ArrayList<String> year_code;
    /**
     * After initiatePayment each list holds exactly one entry. Both are joined into
     * comma-separated strings for the payment request and for verification.
     */
    ArrayList<String> selected_fee = new ArrayList<>(), selected_amt = new ArrayList<>();
    /**
     * trns_id is filled from the payment request's reply and sent back with verification.
     * gateway_status becomes "Yes" or "No" once a fee-details reply arrives.
     */
    String mute_status="",uemail ="",uname="", trns_id ="",selected_fee_id ="", ulogin="", gateway_status ="";
    String s_id,school_id;
    /**
     * These are the gateway credentials from the fee-details reply. startPayment and
     * initiatePayment read them and need this non-null, which holds only after a reply whose
     * gateway_details was an object.
     */
    JSONObject gateway_data=null;
    /**
     * onCreate rebuilds this from the data directory before appending DB_NAME, so repeated
     * creations do not stack the name.
     */
    private static String DB_PATH = "";
    private static String DB_NAME = "SchoolParent";
    SQLiteDatabase myDataBase;
    /**
     * This stays 0 until a mode "1" reply arrives. After that the spinner sends mode "2", which
     * never triggers the automatic jump to the next year.
     */
    int fee_api=0;
    LinearLayout shim_lay;
    ArrayList<String> year_value;
    Button payNow;
    SharedPreferences sharedPreferences;
    /**
     * Holds merchant transaction ids that were started but not yet verified. They are restored
     * from and saved to the "mer_txns" preference as List.toString text.
     */
    List<String> mertxn = new ArrayList<>();
    /**
     * This is the id of the payment started from this instance, and it lives only in memory. It is
     * removed from mertxn once verification answers.
     */
    String lastmertxn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fees_);
        academic_year_spinner = findViewById(R.id.academic_year);
        fees_lview = findViewById(R.id.fees_list);
        shim_lay = findViewById(R.id.shimmerFrame);
        payNow = findViewById(R.id.paynow);
        year_code = new ArrayList<>();
        year_value = new ArrayList<>();
        sharedPreferences=getSharedPreferences("Users",MODE_PRIVATE);
        String stored_txns = sharedPreferences.getString("mer_txns", "");
        // Stored text looks like "[A1, B2]": stripping the brackets and splitting on ", " gives A1
        // and B2. Requiring a length over 2 skips both "" and "[]".
        if (stored_txns.length() > 2) {
            mertxn.addAll(Arrays.asList(stored_txns.substring(1, stored_txns.length() - 1).split(", ")));
        }
        ActionBar actionBar=getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.ab_bg)));
        actionBar.setTitle("VIEW FEE");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
        actionBar.setDisplayShowTitleEnabled(true);
        try {
            // Both branches reach the app's databases directory. Before API 17, it is found as the
            // parent of the files directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DB_PATH = this.getApplicationInfo().dataDir + "/databases/";
            }
            else
            {
                DB_PATH = getFilesDir().getParentFile().getPath() + "/databases/";
            }
            DB_PATH = DB_PATH+DB_NAME;

            myDataBase = SQLiteDatabase.openOrCreateDatabase(DB_PATH, null);

            // The table has the same name as the database, and only its first row is read.
            String qry = "select uemail,student_name,mute,ulogin,school_id,student_id from "+ DB_NAME;

            Cursor query = myDataBase.rawQuery(qry, null);
            // If the table is empty, moveToFirst fails and getString throws. The catch then leaves
            // s_id and school_id null and the user fields empty.
            query.moveToFirst();

            uemail = query.getString(query.getColumnIndex("uemail"));
            uname = query.getString(query.getColumnIndex("student_name"));
            mute_status = query.getString(query.getColumnIndex("mute"));
            ulogin = query.getString(query.getColumnIndex("ulogin"));
            s_id = query.getString(query.getColumnIndex("student_id"));
            school_id = query.getString(query.getColumnIndex("school_id"));

            query.close();
            myDataBase.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The list is created before any network call, so later fee replies always find one to
        // clear.
        feeList = new ArrayList<>();

        NetworkChecker networkChecker=new NetworkChecker(this);
        if (networkChecker.isConnected()){
            try{
                JSONObject request = new JSONObject();
                request.put("school_id",school_id);
                // Only school_id is sent. The reply fills the year spinner, and selecting a year
                // there starts the fee fetches.
                getFeeYears(request, appConfig.getBaseUrl() + "get-academic-years.php");
            }
            catch (Exception e){
                Log.e("Exception",e.toString());
            }
        }else {
            Toast.makeText(Fees_Act.this,"Your not connected to internet",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fee_history, menu);
        // The item uses a custom action view, so clicks are set on that view. Tapping it opens
        // Collections instead of reaching onOptionsItemSelected.
        final LinearLayout new_view = (LinearLayout)menu.findItem(R.id.fee_history).getActionView();
        new_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Fees_Act.this,Collections.class));
            }
        });
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The home-as-up arrow acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the school's academic years and wires up the spinner. Each successful call replaces
     * both year lists and the spinner's adapter and listener.
     */
    private void getFeeYears(JSONObject request, String url) {
        GetRequestTask getRequestTask = new GetRequestTask(Fees_Act.this, request, url, new ResponseListener() {
            @Override
            public void onFeeDetailsReceived(String jsonResponse) {
                Log.e("fee_details",jsonResponse);
                if (jsonResponse != null && !jsonResponse.equals("")) {
                    try {
                        JSONObject jObjres = new JSONObject(jsonResponse);
                        String status = jObjres.getString("status");
                        if (status.equals("success")) {
                            JSONArray yearArray = jObjres.getJSONArray("academicYears");
                            // Both lists are cleared first so a repeated reply does not append
                            // duplicate years.
                            year_code.clear();
                            year_value.clear();
                            for (int i = 0; i < yearArray.length(); i++) {
                                JSONObject year = yearArray.getJSONObject(i);
                                year_code.add(year.getString("academic_year_id"));
                                year_value.add(year.getString("academic_year"));
                            }
                            // The adapter shows year_value labels, so a spinner position maps to
                            // the year_code entry at the same index.
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(Fees_Act.this, android.R.layout.simple_dropdown_item_1line, year_value);
                            academic_year_spinner.setAdapter(spinnerArrayAdapter);

                            academic_year_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // The two branches differ only in mode. It is "1" while
                                    // fee_api is 0, which lets FeeDetailsRunnable jump to the next
                                    // year, and "2" afterwards.
                                    if (fee_api == 0) {
                                        NetworkChecker networkChecker = new NetworkChecker(Fees_Act.this);
                                        if (networkChecker.isConnected()) {
                                            try {
                                                JSONObject details = new JSONObject();
                                                details.put("school_id", school_id);
                                                details.put("student_id", s_id);
                                                details.put("academic_year", year_code.get(position));
                                                getFeeDetails(details, appConfig.getBaseUrl() + "get-fee-details.php",year_code.get(position),"1");
                                            } catch (Exception e) {
                                                Log.e("Exception", e.toString());
                                            }
                                        } else {
                                            Toast.makeText(Fees_Act.this, "Your not connected to internet", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        NetworkChecker networkChecker = new NetworkChecker(Fees_Act.this);
                                        if (networkChecker.isConnected()) {
                                            try {
                                                JSONObject details = new JSONObject();
                                                details.put("school_id", school_id);
                                                details.put("student_id", s_id);
                                                details.put("academic_year", year_code.get(position));
                                                getFeeDetails(details, appConfig.getBaseUrl() + "get-fee-details.php",year_code.get(position),"2");
                                            } catch (Exception e) {
                                                Log.e("Exception", e.toString());
                                            }
                                        } else {
                                            Toast.makeText(Fees_Act.this, "Your not connected to internet", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }

                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                        } else {
                            // Any non-success status text is shown as it is.
                            Toast.makeText(Fees_Act.this, status, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(Fees_Act.this, "Please Retry", Toast.LENGTH_SHORT).show();
                }
            }
        });
        getRequestTask.execute();

    }
    /**
     * Shows the shimmer loader, which FeeDetailsRunnable hides when it handles the reply; a null
     * or empty reply leaves the loader visible. mode and yearCode travel inside the listener so
     * the reply is handled with the values of its own request.
     */
    final void getFeeDetails(JSONObject details, String url, final String yearCode,final String mode) {
        shim_lay.setVisibility(View.VISIBLE);
        new GetRequestTask(Fees_Act.this, details, url, new FeeDetailsListener(this, mode, yearCode)).execute();
    }
    /**
     * Opens PayActivity with the merchant credentials and hash keys from gateway_data, plus this
     * payment's amount, date and transaction id. Request code 1 is what onActivityResult checks
     * for. gateway_data must be non-null, because only JSONException is caught.
     */
    private void startPayment(String amount,String date,String mer_txn,String phone,String email){
        try {
            Intent intentProduct = new Intent(this, PayActivity.class);
            intentProduct.putExtra("merchantId", gateway_data.getString("login"));
            intentProduct.putExtra("txnscamt", "0");
            intentProduct.putExtra("loginid",gateway_data.getString("login")); //Same as merchant id
            intentProduct.putExtra("password", gateway_data.getString("password"));
            intentProduct.putExtra("prodid", gateway_data.getString("product_id"));
            intentProduct.putExtra("txncurr", "INR");
            intentProduct.putExtra("clientcode", "007");
            intentProduct.putExtra("custacc", gateway_data.getString("account_number"));
            intentProduct.putExtra("amt", amount);
            intentProduct.putExtra("txnid", mer_txn);
            intentProduct.putExtra("date", date);
            intentProduct.putExtra("customerEmailID", email);
            intentProduct.putExtra("ru", "https://payment.atomtech.in/mobilesdk/param");
            intentProduct.putExtra("customerMobileNo",phone);
            // The student's email and name are carried in two optional user fields.
            intentProduct.putExtra("optionalUdf9", uemail);
            intentProduct.putExtra("optionalUdf10",uname);
            intentProduct.putExtra("discriminator", "All"); //This is to show All Option
            intentProduct.putExtra("signature_request", gateway_data.getString("request_hash_key"));
            intentProduct.putExtra("signature_response", gateway_data.getString("response_hash_key"));
            startActivityForResult(intentProduct, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Called through FeeListAdapter's listener for one fee. It replaces the selection with that
     * single fee, then posts a payment request to the school server before the gateway opens.
     */
    @Override
    public void initiatePayment(int pos, String amount, String m, String ems, String refer_fd, String fee_dts_id) {
        selected_fee.clear();
        selected_amt.clear();
        selected_fee_id = fee_dts_id;
        selected_fee.add(fee_dts_id);
        selected_amt.add(amount);
        // This parse runs outside the try, so a non-numeric amount throws before any request.
        // "1500" becomes 1500.0, which the amt field sends, while the original string goes on to
        // the gateway.
        total_amt = Double.parseDouble(amount);
        NetworkChecker networkChecker = new NetworkChecker(Fees_Act.this);
        if (networkChecker.isConnected()) {
            try {
                Date d = new Date();
                // tm, in yyyyMMddHHmmss form, is appended to uemail to propose a merchant
                // transaction id, but the server's reply supplies the id actually used. dt is the
                // gateway's date format and is also passed to startPayment.
                SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
                String tm = s.format(d);
                SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                String dt = dtf.format(d);
                JSONObject details = new JSONObject();
                details.put("date", dt);
                details.put("surcharge", "NO");
                details.put("CardNumber", "");
                details.put("prod", gateway_data.getString("product_id"));
                details.put("clientcode", "001");
                details.put("mmp_txn", "");
                details.put("signature", "");
                details.put("udf5", "");
                details.put("amt", total_amt+"");
                details.put("udf6", "");
                details.put("udf3", "");
                details.put("merchant_id",gateway_data.getString("login"));
                details.put("udf4", "");
                details.put("udf1", "");
                details.put("udf2", "");
                details.put("auth_code", "");
                details.put("discriminator", "All");
                details.put("mer_txn", uemail+tm);
                details.put("bank_txn", "");
                details.put("udf9", "");
                details.put("ipg_txn_id", "");
                details.put("bank_name", "");
                details.put("desc", "");
                details.put("f_code", "");
                details.put("school_id", school_id);
                details.put("student_id", s_id);
                // List.toString gives "[123]" for one fee, and stripping brackets and spaces
                // leaves "123". Several ids would become "1,2".
                details.put("fee_dts_id", selected_fee.toString().replace("[", "").replace("]", "").replace(" ", ""));
                details.put("amounts", selected_amt.toString().replace("[", "").replace("]", "").replace(" ", ""));
                // The raw amount string and dt reach startPayment through the request callback.
                sendPaymentData(details, appConfig.getBaseUrl() + ApiEndpoints.PAYMENT_REQUEST,amount,dt);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(Fees_Act.this, "Please check your internet connectivity !", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives PayActivity's reply as parallel key and value arrays and copies each pair into a
     * JSON object. It then adds the student, transaction and selected-fee fields and posts the
     * object for verification. It ignores other request codes or a missing intent, and stops if
     * either array is absent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1 && intent != null) {
            String[] returnKeySet = intent.getStringArrayExtra("responseKeyArray");
            String[] returnValueSet = intent.getStringArrayExtra("responseValueArray");
            if (returnKeySet == null || returnValueSet == null) {
                return;
            }
            String fcode = "";
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < returnKeySet.length; i++) {
                String returnedKey = returnKeySet[i];
                // f_code is captured only for the log line below.
                if (returnedKey.equals("f_code")) {
                    fcode = returnValueSet[i];
                }

                try {
                    jsonObject.put(returnKeySet[i],returnValueSet[i]);
                    Log.e("dtaaar", returnKeySet[i] + " resValue : " + returnValueSet[i] + fcode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                jsonObject.put("school_id",school_id);
                jsonObject.put("student_id",s_id);
                // This id comes from sendPaymentData's reply and stays empty if this instance
                // never received one.
                jsonObject.put("transaction_id",trns_id);
                jsonObject.put("fee_dts_id", selected_fee.toString().replace("[", "").replace("]", "").replace(" ", ""));
                jsonObject.put("amounts", selected_amt.toString().replace("[", "").replace("]", "").replace(" ", ""));

                sendPaymentVerification(jsonObject, appConfig.getBaseUrl() + ApiEndpoints.PAYMENT_VERIFICATION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Posts the payment request. On status 1 it keeps the server's transaction id and opens the
     * gateway with the server's mer_txn, phone and email. It also records mer_txn as pending, in
     * memory and in preferences. Any other status does nothing visible, and an empty reply shows a
     * retry toast.
     */
    public void sendPaymentData(JSONObject request, String url, final String amount, final String date){
        PostRequestTask postRequestTask = new PostRequestTask(Fees_Act.this, request, url, new ResponseCallback() {
            @Override
            public void onResponseReceived(String s) {
                Log.e("Transaction_Sending",""+request);
                Log.e("Transaction_Response",s);
                if (!s.equals("")) {
                    try {
                        JSONObject jso = new JSONObject(s);
                        int status = jso.getInt("status");
                        if (status == 1){
                            trns_id = jso.getString("transaction_id");
                            String mer_txn = jso.getString("mer_txn");
                            String phone = jso.getString("residence_phone");
                            String email = jso.getString("parent_email");
                            startPayment(amount,date,mer_txn,phone,email);
                            lastmertxn = mer_txn;
                            mertxn.add(mer_txn);
                            // The list is saved as List.toString text, the format onCreate parses
                            // back.
                            sharedPreferences.edit().putString("mer_txns",mertxn.toString()).apply();
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(Fees_Act.this, "Please try again", Toast.LENGTH_SHORT).show();
                }
            }
        });
        postRequestTask.execute();
    }
    /**
     * Posts the gateway reply for verification, and either outcome drops lastmertxn from the
     * pending list. On status 1 it opens FeeReceiptActivity with the invoice id. On any other
     * status it restarts this screen and reports a failure or cancellation.
     */
    public void sendPaymentVerification(JSONObject request, String url){
        PostRequestTask postRequestTask = new PostRequestTask(Fees_Act.this, request, url, new ResponseCallback() {
            @Override
            public void onResponseReceived(String s) {
                Log.e("SucessResponse",s);
                try {
                    JSONObject js = new JSONObject(s);
                    int status = js.getInt("status");
                    if (status == 1){
                        mertxn.remove(lastmertxn);
                        // An emptied list is stored as "" rather than "[]", and onCreate's length
                        // check skips both.
                        if (mertxn.size()==0)
                        {
                            sharedPreferences.edit().putString("mer_txns","").apply();
                        }else {
                            sharedPreferences.edit().putString("mer_txns",mertxn.toString()).apply();
                        }
                        String invoice_id = js.getString("invoice_id");
                        finish();
                        Intent intent = new Intent(getApplicationContext(),FeeReceiptActivity.class).putExtra("invoice_id",invoice_id);
                        startActivity(intent);
                    }
                    else
                    {
                        mertxn.remove(lastmertxn);
                        if (mertxn.size()==0)
                        {
                            sharedPreferences.edit().putString("mer_txns","").apply();
                        }else {
                            sharedPreferences.edit().putString("mer_txns",mertxn.toString()).apply();
                        }
                        // Relaunching with the intent that started this activity, without
                        // animation, reloads the years and fees from scratch.
                        startActivity(getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                        finish();
                        sharedPreferences.edit().putString("mer_txns",mertxn.toString()).apply();
                        Toast.makeText(Fees_Act.this,"Transaction failed / Cancelled by You",Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        postRequestTask.execute();
    }
}
