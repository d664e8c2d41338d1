/*
 * Runs as a single Robolectric test. It starts TestApp's server, logs in through TestApp to obtain
 * the MainActivity, then prints the fragment held in R.id.container and each item of the left
 * drawer's adapter. The server is stopped in a finally block, so a failed login or lookup still
 * shuts it down. The optional screenshot draws the window's decor view at a fixed 480 by 800
 * pixels into a PNG.
 */
package com.telvavan.infoviewsims;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the program here, doing the host's part: the backend stand-in, then LoginActivity under Robolectric,
 * logging in with -Dsims.user / -Dsims.password (the seed user by default). Prints which screen shows and its
 * drawer rows; -Dsims.screenshot=FILE.png saves the screen as a picture. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        TestApp.startServer();
        System.out.println("backend stand-in: " + TestApp.server.baseUrl());
        try {
            MainActivity main = TestApp.login(System.getProperty("sims.user", TestApp.USER),
                    System.getProperty("sims.password", TestApp.PASSWORD));
            TestApp.waitUntil(() -> true);
            Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.container);
            System.out.println("activity: " + main.getClass().getSimpleName());
            System.out.println("screen: " + (screen == null ? "-" : screen.getClass().getSimpleName()));
            ListAdapter rows = ((ListView) main.findViewById(R.id.left_drawer)).getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                System.out.println("drawer row: " + rows.getItem(i));
            }
            // Both an unset and an empty property skip the screenshot.
            String png = System.getProperty("sims.screenshot");
            if (png != null && !png.isEmpty()) {
                save(main, png);
                System.out.println("screenshot: " + png);
            }
        } finally {
            TestApp.stopServer();
        }
    }

    private static void save(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the 480 by 800 size whatever the window reports, and the layout call
        // that follows gives the views their bounds so draw has something to paint.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
