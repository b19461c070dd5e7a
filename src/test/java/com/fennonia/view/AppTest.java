/*
 * Base for the app's Robolectric tests: freshApp clears static state that would otherwise carry
 * over between tests in one JVM, and the static helpers start the main activity, run its started
 * service, advance the main looper while drawing frames, and read rows, titles and text from the
 * view tree. Most helpers find views by child index, so they depend on each layout's child order;
 * a reordered layout shows up as a ClassCastException or wrong text.
 */
package com.fennonia.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SearchView;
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
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android would, each test on fresh data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshApp() throws Exception {
        // Each test is a new process: no database helper from the last one, no banner.
        Field instance = DatabaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // sInstance is private and static, so it is cleared by reflection; otherwise the helper
        // from an earlier test would still hold that test's application context.
        instance.set(null, null);
        // The banner fields are static too; a banner left by one test would appear in the next.
        Constants.AD_BANNER = null;
        Constants.AD_BANNER_URI = null;
        Constants.AD_ANIMATING_BANNER = null;
        StandInWebServer.start();
        // An installed app is signed; Robolectric's package has no signature until given one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.fennonia.view").signatures =
                new Signature[] { new Signature("0a0b0c") };
    }

    /**
     * setup takes the activity through its lifecycle until it is visible; half a second of frames
     * then lets posted work run.
     */
    static OneDayOutingActivity startApp() {
        OneDayOutingActivity activity = Robolectric.buildActivity(OneDayOutingActivity.class)
                .setup().get();
        idle(activity, 500);
        return activity;
    }

    /** Runs the service that the activity started, as Android would. */
    static void runStartedService(Activity activity) {
        // Takes the next service intent the activity recorded, so each started service is run at
        // most once.
        Intent service = shadowOf(activity).getNextStartedService();
        // onHandleIntent is called directly on the test thread, so the service's work is done
        // before this returns.
        Robolectric.buildService(DownloadService.class, service).create().get()
                .onHandleIntent(service);
    }

    /** Lets the main looper run for millis, drawing a frame every 16 ms as a display would. */
    static void idle(Activity activity, long millis) {
        View window = activity.getWindow().getDecorView();
        // The canvas is sized once from the decor view; drawing the window each step runs onDraw
        // code such as AdvBannerView's movie loop.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888));
        // Steps in 16 ms slices, rounding the time up: millis 100 gives 7 steps (0, 16, ... 96),
        // 112 ms in all.
        for (long frame = 0; frame < millis; frame += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        // Looks only at fields declared on the owner's own class; an inherited field throws
        // NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static ListView placeList(OneDayOutingActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The list's rows as "name|distance|type|heart shown". */
    static List<String> rows(OneDayOutingActivity activity) {
        ListView list = placeList(activity);
        List<String> rows = new ArrayList<String>();
        // Footer views follow the data rows in the adapter, so subtracting them leaves only place
        // rows.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            // Each row is built fresh with no convertView, whether or not it is on screen;
            // children 1 to 3 hold the texts and child 4 the heart.
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            rows.add(text(row, 1) + "|" + text(row, 2) + "|" + text(row, 3) + "|"
                    + (row.getChildAt(4).getVisibility() == View.VISIBLE));
        }
        return rows;
    }

    static void clickDrawer(OneDayOutingActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // performItemClick needs a view, so a freshly built row view stands for the tapped entry.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, 0);
        idle(activity, 1000);
    }

    static String title(OneDayOutingActivity activity) {
        // The action bar's custom view holds the title text as its second child.
        return text((ViewGroup) activity.getActionBar().getCustomView(), 1);
    }

    static SearchView searchView(OneDayOutingActivity activity) throws Exception {
        return (SearchView) field(activity, "mSearchView");
    }

    /** Taps dot index of the filter bar filterId. */
    static void tapDot(OneDayOutingActivity activity, int filterId, int index) {
        // The filter bar's second child holds one item per dot, and each item's second child is
        // the view that takes the click.
        ViewGroup items = (ViewGroup) ((ViewGroup) activity.findViewById(filterId)).getChildAt(1);
        ((ViewGroup) items.getChildAt(index)).getChildAt(1).performClick();
        idle(activity, 100);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The values that mark a place as a favourite. */
    static ContentValues favourite() {
        ContentValues values = new ContentValues();
        // A favourites value of 1 is what the queries in DetailTest treat as a favourite.
        values.put("favourites", 1);
        return values;
    }

    static String text(ViewGroup group, int child) {
        return ((TextView) group.getChildAt(child)).getText().toString();
    }
}
