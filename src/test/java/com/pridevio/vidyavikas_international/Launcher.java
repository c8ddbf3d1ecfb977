package com.pridevio.vidyavikas_international;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import feeserver.FeeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the app here, Robolectric playing the device: the fee-server stand-in on 127.0.0.1, the
 * logged-in student (-Dschool.id, -Dstudent.id), then the fee screen. Once the screen has settled (no
 * request unanswered, nothing left on the main looper) it prints the screen's rows, or its last toast
 * when it shows none, and draws it to target/fee-screen.png. Not part of the test run:
 * mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /** The app's background requests that have not yet handed their answer to the main looper. */
    private final AtomicInteger requests = new AtomicInteger();

    @Test
    public void start() throws Exception {
        // Defaults are school 1 and student 101. The server is stopped in the finally block below,
        // even when a wait times out.
        FeeServer server = AppHarness.startServer();
        try {
            AppHarness.logIn(System.getProperty("school.id", "1"), System.getProperty("student.id", "101"));
            // Every AsyncTask goes through here. The count rises before the task is queued and
            // falls once its run, which posts the answer, is over.
            ShadowPausedAsyncTask.overrideExecutor(request -> {
                // Counted before queueing, so a request never looks finished before it starts.
                requests.incrementAndGet();
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    try {
                        request.run();
                    } finally {
                        requests.decrementAndGet();
                    }
                });
            });
            Fees_Act activity = Robolectric.buildActivity(Fees_Act.class).setup().get();
            // Both checks are needed. With no request in flight the looper can still hold work,
            // and an empty looper can still have a request about to post its answer.
            AppHarness.waitUntil("the fee screen to settle", () -> requests.get() == 0
                    && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            System.out.println("Year: " + activity.academic_year_spinner.getSelectedItem());
            List<String> rows = AppHarness.rows(activity.fees_lview);
            for (String row : rows) {
                System.out.println("Fee: " + row);
            }
            // The toast is printed only when no rows show.
            if (rows.isEmpty() && ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            View screen = activity.getWindow().getDecorView();
            // The decor view has a size only after setup lays it out. A zero size would make
            // createBitmap throw.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // Relative to the working directory, so the target directory must already exist.
            File png = new File("target/fee-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
