/*
 * Launches the app through its package launch intent, runs the service the activity started, lets
 * two seconds of frames pass, then writes a PNG of the decor view and prints each list row. It
 * relies on AppTest's freshApp setup and its runStartedService, idle and rows helpers.
 */
package com.fennonia.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start: runs the app under Robolectric as Android would, saves a picture of the
 * window to target/start-screen.png and prints the list's rows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fennonia.view");
        // The class comes from the launch intent, so the launcher entry in the manifest must name
        // OneDayOutingActivity or the cast fails.
        OneDayOutingActivity activity = (OneDayOutingActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().get();
        runStartedService(activity);
        idle(activity, 2000);

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture is as large as the
        // window.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        OutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("Places:");
        for (String row : rows(activity)) {
            System.out.println("  " + row);
        }
        System.out.println("Picture of the window: " + file.getAbsolutePath());
    }
}
