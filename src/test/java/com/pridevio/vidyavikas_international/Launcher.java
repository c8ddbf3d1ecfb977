package com.pridevio.vidyavikas_international;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import feeserver.FeeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app here, Robolectric playing the device: the fee-server stand-in on 127.0.0.1, the
 * logged-in student (-Dschool.id, -Dstudent.id), then the fee screen, whose contents it prints and
 * draws to target/fee-screen.png. Not part of the test run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        FeeServer server = AppHarness.startServer();
        try {
            AppHarness.logIn(System.getProperty("school.id", "1"), System.getProperty("student.id", "101"));
            Fees_Act activity = Robolectric.buildActivity(Fees_Act.class).setup().get();
            AppHarness.waitUntil("the fee list", () -> ShadowToast.getTextOfLatestToast() != null
                    || activity.shim_lay.getVisibility() == View.GONE && activity.fees_lview.getChildCount() > 0);
            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            System.out.println("Year: " + activity.academic_year_spinner.getSelectedItem());
            for (String row : AppHarness.rows(activity.fees_lview)) {
                System.out.println("Fee: " + row);
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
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
