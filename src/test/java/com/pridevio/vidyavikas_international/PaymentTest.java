package com.pridevio.vidyavikas_international;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.atom.mobilepaymentsdk.PayActivity;
import com.pridevio.vidyavikas_international.activities.FeeReceiptActivity;

import feeserver.FeeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.LocalDate;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private FeeServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHarness.startServer();
        AppHarness.logIn("1", "102");
    }

    @After
    public void stopServer() {
        server.stop();
        PayActivity.answerPaid(false);
    }

    private static String firstRowAfterReload() throws InterruptedException {
        Fees_Act activity = Robolectric.buildActivity(Fees_Act.class).setup().get();
        AppHarness.waitUntil("fee rows", () -> activity.fees_lview.getChildCount() == 2);
        return AppHarness.rows(activity.fees_lview).get(0);
    }

    private static String text(FeeReceiptActivity receipt, int id) {
        return ((TextView) receipt.findViewById(id)).getText().toString();
    }

    @Test
    public void aPaidPaymentOpensItsReceiptAndPaysTheFee() throws Exception {
        PayActivity.answerPaid(true);
        Fees_Act activity = AppHarness.payFirstFee();
        AppHarness.waitUntil("the receipt", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent receiptIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeeReceiptActivity.class.getName(), receiptIntent.getComponent().getClassName());
        assertEquals("1", receiptIntent.getStringExtra("invoice_id"));
        assertTrue(activity.isFinishing());

        FeeReceiptActivity receipt = Robolectric.buildActivity(FeeReceiptActivity.class, receiptIntent).setup().get();
        AppHarness.waitUntil("the invoice", () -> text(receipt, R.id.receipt_total).length() > 0);
        assertEquals("Invoice: 1", text(receipt, R.id.receipt_invoice_id));
        assertEquals("Date: " + LocalDate.now(), text(receipt, R.id.receipt_date));
        assertEquals("Total: 2000", text(receipt, R.id.receipt_total));
        assertEquals(Arrays.asList("Tuition Fee/ Term 1: 2000"),
                AppHarness.rows((ListView) receipt.findViewById(R.id.receipt_items)));

        assertEquals("Tuition Fee/ Term 1 | Date: 10-06-2020 | Total: 5000 | Balance: 0 | Paid", firstRowAfterReload());
    }

    @Test
    public void anUnpaidAnswerRestartsTheScreenAndLeavesTheBalance() throws Exception {
        Fees_Act activity = AppHarness.payFirstFee();
        AppHarness.waitForToast("Transaction failed / Cancelled by You");
        assertTrue(activity.isFinishing());
        assertEquals(Fees_Act.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertEquals("Tuition Fee/ Term 1 | Date: 10-06-2020 | Total: 5000 | Balance: 2000 | Due | Pay",
                firstRowAfterReload());
    }

    @Test
    public void aFeeWithPaiseLeftIsDueAndIsPaidInFull() throws Exception {
        AppHarness.logIn("1", "103");
        PayActivity.answerPaid(true);
        Fees_Act activity = AppHarness.payFirstFee();
        assertEquals(Arrays.asList("Tuition Fee/ Term 1 | Date: 10-06-2020 | Total: 5000.5 | Balance: 0.5 | Due | Pay"),
                AppHarness.rows(activity.fees_lview));
        AppHarness.waitUntil("the receipt", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("1", shadowOf(activity).getNextStartedActivity().getStringExtra("invoice_id"));
    }

    @Test
    public void aPaymentKeepsThePendingTransactionsOfAnEarlierSession() throws Exception {
        SharedPreferences users = RuntimeEnvironment.getApplication().getSharedPreferences("Users", Context.MODE_PRIVATE);
        users.edit().putString("mer_txns", "[parent102@example.com20260101093000]").commit();
        AppHarness.payFirstFee();
        AppHarness.waitForToast("Transaction failed / Cancelled by You");
        assertEquals("[parent102@example.com20260101093000]", users.getString("mer_txns", ""));
    }

    @Test
    public void aPaymentRequestTheServerRefusesOrNeverAnswersStartsNoPayment() throws Exception {
        Fees_Act activity = Robolectric.buildActivity(Fees_Act.class).setup().get();
        AppHarness.waitUntil("fee rows", () -> activity.fees_lview.getChildCount() == 2);
        activity.initiatePayment(0, "2001", "", "", "", "21");
        AppHarness.waitUntil("the server's answer", () -> !ShadowLog.getLogsForTag("Transaction_Response").isEmpty());
        assertEquals("{\"status\":0}", ShadowLog.getLogsForTag("Transaction_Response").get(0).msg);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        AppHarness.pointAtNoServer();
        activity.fees_lview.getChildAt(0).findViewById(R.id.fee_pay).performClick();
        AppHarness.waitForToast("Please try again");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aReceiptOfAnUnknownInvoiceShowsTheServersStatus() throws Exception {
        Intent intent = new Intent().putExtra("invoice_id", "999");
        Robolectric.buildActivity(FeeReceiptActivity.class, intent).setup();
        AppHarness.waitForToast("Invoice not found");
    }
}
