package com.pridevio.vidyavikas_international;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.atom.mobilepaymentsdk.PayActivity;

import feeserver.FeeServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the device and the login screen do for the app: its server, its logged-in student, its main looper. */
final class AppHarness {
    private AppHarness() {
    }

    /** Starts the fee-server stand-in on a free port and points the app's base.url at it. */
    static FeeServer startServer() throws Exception {
        // Port 0 lets the system pick a free port, so runs do not clash over a fixed one.
        FeeServer server = FeeServer.start(0);
        // Set before any screen starts. AppConfig reads it on each request.
        System.setProperty("base.url", server.baseUrl());
        return server;
    }

    /** Points the app's base.url at a port of this machine where nothing answers. */
    static void pointAtNoServer() throws IOException {
        // Binding port 0 finds a free port. Closing the socket leaves nothing listening there, so
        // connecting fails and the task answers "".
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("base.url", "http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
    }

    /** Writes the logged-in student's row, as the app's login screen does. */
    static void logIn(String schoolId, String studentId) {
        Context context = RuntimeEnvironment.getApplication();
        File path = context.getDatabasePath("SchoolParent");
        // A fresh test app may lack the databases directory, and the database cannot be created
        // without it.
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("create table if not exists SchoolParent (uemail text, student_name text, mute text,"
                + " ulogin text, school_id text, student_id text)");
        // Exactly one row remains, since the screens read only the first.
        db.execSQL("delete from SchoolParent");
        db.execSQL("insert into SchoolParent (uemail, student_name, mute, ulogin, school_id, student_id)"
                + " values (?, ?, ?, ?, ?, ?)", new Object[] {"parent" + studentId + "@example.com",
                "Student " + studentId, "0", "1", schoolId, studentId});
        db.close();
    }

    /** Runs the main looper, its clock moving on, until the condition holds; fails after 20 s. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline uses the wall clock, because idleFor moves the looper's own clock far
        // faster than real time.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Moves the looper clock 100 ms so delayed posts run. The sleep gives the background
            // request thread real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the latest toast is the text. */
    static void waitForToast(String text) throws InterruptedException {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the fee screen, taps Pay on its first row and hands the payment SDK's answer back to the screen. */
    static Fees_Act payFirstFee() throws InterruptedException {
        Fees_Act activity = Robolectric.buildActivity(Fees_Act.class).setup().get();
        // Pay is only tapped once rows have been laid out.
        waitUntil("fee rows", () -> activity.fees_lview.getChildCount() > 0);
        activity.fees_lview.getChildAt(0).findViewById(R.id.fee_pay).performClick();
        ShadowActivity screen = shadowOf(activity);
        // Pay starts the SDK for a result only after the screen's own handling, so this waits for
        // it.
        waitUntil("the payment SDK", () -> screen.peekNextStartedActivityForResult() != null);
        Intent payment = screen.getNextStartedActivityForResult().intent;
        screen.getNextStartedActivity(); // the same start stands in the plain list too: take it off
        // The SDK activity is built from the very intent the screen sent. Whatever result it sets
        // is fed back through receiveResult, as if the user had returned.
        ShadowActivity gateway = shadowOf(Robolectric.buildActivity(PayActivity.class, payment).setup().get());
        screen.receiveResult(payment, gateway.getResultCode(), gateway.getResultIntent());
        return activity;
    }

    /** The texts of a list's laid-out rows, each row's shown texts joined by " | ". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Only laid-out children count, so these are the rows on screen, not the adapter's full
        // count.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden and gone views are skipped with all their children, so a hidden Pay button adds
        // no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
