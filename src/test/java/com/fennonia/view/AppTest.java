package com.fennonia.view;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import com.fennonia.db.DatabaseHelper;
import com.fennonia.stubs.StandInWebServer;
import com.fennonia.util.Constants;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android would, each test on fresh data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshApp() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Constants.AD_BANNER = null;
        Constants.AD_BANNER_URI = null;
        Constants.AD_ANIMATING_BANNER = null;
        StandInWebServer.start();
    }

    static OneDayOutingActivity startApp() {
        OneDayOutingActivity activity = Robolectric.buildActivity(OneDayOutingActivity.class)
                .setup().get();
        idle(500);
        return activity;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static ListView placeList(OneDayOutingActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The list's rows as "name|distance|type|heart shown". */
    static List<String> rows(OneDayOutingActivity activity) {
        ListView list = placeList(activity);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            rows.add(text(row, 1) + "|" + text(row, 2) + "|" + text(row, 3) + "|"
                    + (row.getChildAt(4).getVisibility() == View.VISIBLE));
        }
        return rows;
    }

    static String text(ViewGroup group, int child) {
        return ((TextView) group.getChildAt(child)).getText().toString();
    }
}
