/*
 * Robolectric tests of Fees_Act against a FeeServer started fresh for each test, with the
 * logged-in student written to SchoolParent by AppHarness.logIn. Each test opens the screen and
 * runs the main looper until the server's answers arrive. It then checks the year spinner, the
 * toast, or the rows, compared as AppHarness.rows joins each row's visible texts. The years,
 * amounts and statuses expected come from the FeeServer's data for the given school and student
 * ids.
 */
package com.pridevio.vidyavikas_international;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import feeserver.FeeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FeeScreenTest {
    private FeeServer server;

    /**
     * Each test gets a new server, and startServer also sets base.url to it, so every request from
     * the screen reaches this server.
     */
    @Before
    public void startServer() throws Exception {
        server = AppHarness.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void opensWithTheYearsAndListsTheFirstYearsFeesAfterTheLoadingView() throws Exception {
        AppHarness.logIn("1", "102");
        Fees_Act activity = Robolectric.buildActivity(Fees_Act.class).setup().get();
        assertEquals("VIEW FEE", activity.getSupportActionBar().getTitle().toString());
        // The loading view shows first while the list is still empty, before any fee rows arrive.
        AppHarness.waitUntil("loading view", () -> activity.shim_lay.getVisibility() == View.VISIBLE);
        assertEquals(0, activity.fees_lview.getChildCount());
        // Student 102 of school 1 has three years, and the first is selected on opening.
        assertEquals(3, activity.academic_year_spinner.getCount());
        assertEquals("2020-2021", activity.academic_year_spinner.getSelectedItem());
        assertEquals("2022-2023", activity.academic_year_spinner.getItemAtPosition(2));

        // Both first-year rows are due at a school with a gateway, so each ends in Pay. The first
        // has total 5000 and balance 2000.
        AppHarness.waitUntil("fee rows", () -> activity.fees_lview.getChildCount() == 2);
        assertEquals(View.GONE, activity.shim_lay.getVisibility());
        assertEquals(Arrays.asList(
                "Tuition Fee/ Term 1 | Date: 10-06-2020 | Total: 5000 | Balance: 2000 | Due | Pay",
                "Transport Fee/ Term 1 | Date: 10-06-2020 | Total: 1500 | Balance: 1500 | Due | Pay"),
                AppHarness.rows(activity.fees_lview));
    }

    @Test
    public void aYearWithNothingDueMovesOnToTheNextYear() throws Exception {
        AppHarness.logIn("1", "101");
        Fees_Act activity = Robolectric.buildActivity(Fees_Act.class).setup().get();
        // Student 101 owes nothing in the first year, so the screen moves on to the next. Checking
        // that the first fee_dts_id is "13" makes sure the two rows are that year's and not an
        // earlier list.
        AppHarness.waitUntil("year 8 rows", () -> activity.fees_lview.getChildCount() == 2
                && activity.feeList.get(0).getFee_dts_id().equals("13"));
        assertEquals("2021-2022", activity.academic_year_spinner.getSelectedItem());
        // The paid row has no Pay text, because the adapter hides the button unless the status is
        // "2".
        assertEquals(Arrays.asList(
                "Tuition Fee/ Term 1 | Date: 10-06-2021 | Total: 6000 | Balance: 0 | Paid",
                "Tuition Fee/ Term 2 | Date: 10-11-2021 | Total: 6000 | Balance: 6000 | Due | Pay"),
                AppHarness.rows(activity.fees_lview));
    }

    @Test
    public void aSchoolWithoutAGatewayShowsNoPayButton() throws Exception {
        AppHarness.logIn("2", "201");
        Fees_Act activity = Robolectric.buildActivity(Fees_Act.class).setup().get();
        AppHarness.waitUntil("fee rows", () -> activity.fees_lview.getChildCount() == 1);
        // School 2's gateway status is "No", so its due row gets no Pay button.
        assertEquals("No", activity.gateway_status);
        assertEquals(Arrays.asList("Tuition Fee/ Term 1 | Date: 15-06-2020 | Total: 4000 | Balance: 4000 | Due"),
                AppHarness.rows(activity.fees_lview));
    }

    @Test
    public void choosingAYearWithNoFeesSaysNoDataFound() throws Exception {
        AppHarness.logIn("1", "102");
        Fees_Act activity = Robolectric.buildActivity(Fees_Act.class).setup().get();
        AppHarness.waitUntil("fee rows", () -> activity.fees_lview.getChildCount() == 2);
        // Position 2 is 2022-2023, which has no fees; the list empties and the toast follows.
        activity.academic_year_spinner.setSelection(2);
        AppHarness.waitForToast("No Data Found!");
        assertTrue(activity.feeList.isEmpty());
    }

    @Test
    public void offlineSaysNotConnected() throws Exception {
        AppHarness.logIn("1", "102");
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkChecker reports offline, and the toast is already shown
        // once setup returns.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(Fees_Act.class).setup();
        assertEquals("Your not connected to internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noAnswerFromTheServerSaysPleaseRetry() throws Exception {
        AppHarness.logIn("1", "102");
        // Nothing listens on that port, so the request fails and the screen toasts Please Retry,
        // the text BaseActivity.successfulAnswer shows for an empty answer.
        AppHarness.pointAtNoServer();
        Robolectric.buildActivity(Fees_Act.class).setup();
        AppHarness.waitForToast("Please Retry");
    }

    @Test
    public void aSchoolTheServerLacksShowsItsStatus() throws Exception {
        AppHarness.logIn("99", "101");
        Fees_Act activity = Robolectric.buildActivity(Fees_Act.class).setup().get();
        // The server's status text is toasted as it is, and no years are loaded into the spinner.
        AppHarness.waitForToast("School not found");
        assertEquals(0, activity.academic_year_spinner.getCount());
    }

    @Test
    public void homeGoesBack() {
        AppHarness.logIn("1", "102");
        Fees_Act activity = Robolectric.buildActivity(Fees_Act.class).setup().get();
        // The home button finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
