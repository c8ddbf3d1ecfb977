/*
 * Robolectric tests of the fee history list and the full-screen showcase view, each run against a
 * fresh FeeServer. The history test first pays a fee through AppHarness.payFirstFee, so the server
 * has one payment to list. It then opens history from a new fee screen's menu action and checks
 * the row that Collections shows.
 */
package com.pridevio.vidyavikas_international;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.atom.mobilepaymentsdk.PayActivity;
import com.pridevio.vidyavikas_international.activities.Collections;

import feeserver.FeeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HistoryAndShowcaseTest {
    private FeeServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHarness.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
        // PayActivity's answer is set by a static call, so it is reset after each test, which
        // keeps a paid answer from carrying into the next one.
        PayActivity.answerPaid(false);
    }

    @Test
    public void theHistoryMenuOpensTheStudentsPastPayments() throws Exception {
        AppHarness.logIn("1", "102");
        PayActivity.answerPaid(true);
        Fees_Act paid = AppHarness.payFirstFee();
        // Waits until the paid screen starts another activity after the payment result.
        AppHarness.waitUntil("the receipt", () -> shadowOf(paid).peekNextStartedActivity() != null);

        // A second fee screen is opened, whose menu offers the history action.
        Fees_Act activity = Robolectric.buildActivity(Fees_Act.class).setup().get();
        AppHarness.waitUntil("the history action", () -> activity.findViewById(R.id.fee_history_action) != null);
        activity.findViewById(R.id.fee_history_action).performClick();
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(Collections.class.getName(), history.getComponent().getClassName());

        ListView list = Robolectric.buildActivity(Collections.class, history).setup().get().findViewById(R.id.history_list);
        AppHarness.waitUntil("history rows", () -> list.getChildCount() == 1);
        // The one row is invoice 1, dated today, for the 2000 balance that was paid.
        assertEquals(Arrays.asList("Invoice 1\n" + LocalDate.now() + "\nAmount: 2000"), AppHarness.rows(list));
    }

    @Test
    public void noPastPaymentsSaysNoDataFound() throws Exception {
        // Student 201 of school 2 has no past payments, so the history list is empty.
        AppHarness.logIn("2", "201");
        Robolectric.buildActivity(Collections.class).setup();
        AppHarness.waitForToast("No Data Found!");
    }

    @Test
    public void theFullScreenViewOpensFromItsIntent() {
        // A position of 1 and a showcase extra are enough for the pager to appear and the screen
        // to stay open.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenViewActivity.class)
                .putExtra("position", 1).putExtra("showcase", "Annual day");
        FullScreenViewActivity activity = Robolectric.buildActivity(FullScreenViewActivity.class, intent).setup().get();
        assertTrue(activity.findViewById(R.id.pager) instanceof ViewPager);
        assertFalse(activity.isFinishing());
    }
}
