/*
 * Drives the Places screen through the filter dots, the dragged distance pointer, the search view,
 * the drawer and the About page, checking names, push-bar text, titles and the intents started.
 * Rows read back as name, distance, tags and favourite flag separated by bars, as the Favourites
 * test shows. By the titles asserted, drawer entries 0 to 3 are Places, Nearby, Favourites and
 * About. The last test walks back through each open layer until the activity finishes.
 */
package com.fennonia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.fennonia.db.DatabaseHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PlacesScreenTest extends AppTest {

    /**
     * Takes the text before the first bar of each row. A row with no bar makes indexOf give -1 and
     * substring throw.
     */
    private static List<String> names(OneDayOutingActivity activity) {
        List<String> names = new ArrayList<String>();
        for (String row : rows(activity)) {
            names.add(row.substring(0, row.indexOf('|')));
        }
        return names;
    }

    /**
     * Returns the text of the push bar's given child. The tests read child 0 as the chosen place
     * type, and child 2 as a count while filtering or as the chosen distance after back.
     */
    private static String pushBar(OneDayOutingActivity activity, int child) {
        return text((ViewGroup) activity.findViewById(R.id.push_bar), child);
    }

    @Test
    public void filterDotsNarrowTheListAndThePullBarShowsThem() {
        OneDayOutingActivity activity = startApp();
        // Dot 1 of the distance filter leaves two places, and the push bar's count follows.
        tapDot(activity, R.id.distance_filter, 1);
        assertEquals("[Bannerghatta National Park, Ramadevara Betta]", names(activity).toString());
        assertEquals("2 places", pushBar(activity, 2));

        tapDot(activity, R.id.distance_filter, 0);
        tapDot(activity, R.id.place_type_filter, 1);
        assertEquals("[Ramadevara Betta, Nandi Hills]", names(activity).toString());

        // Both filters apply together: distance dot 3 with type dot 2 keeps only Lepakshi and
        // Srirangapatna.
        tapDot(activity, R.id.distance_filter, 3);
        tapDot(activity, R.id.place_type_filter, 2);
        assertEquals("[Lepakshi, Srirangapatna]", names(activity).toString());
        assertEquals("2 places", pushBar(activity, 2));

        // Back closes the filter bar. The push bar then names the chosen type and 150 km instead
        // of a count.
        activity.onBackPressed();
        idle(activity, 1000);
        assertEquals("Heritage", pushBar(activity, 0));
        assertEquals("150 km", pushBar(activity, 2));
    }

    @Test
    public void lettingGoOfTheDraggedPointerNearADotSelectsIt() throws Exception {
        OneDayOutingActivity activity = startApp();
        View pointer = (View) field(activity, "mDistancePointer");
        ViewGroup items = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.distance_filter))
                .getChildAt(1);
        int[] from = new int[2];
        int[] to = new int[2];
        items.getChildAt(0).getLocationOnScreen(from);
        items.getChildAt(2).getLocationOnScreen(to);
        // The gap from the first dot to the third plus 10 px, so the pointer is let go just past
        // the third dot rather than on it.
        float dx = to[0] - from[0] + 10;
        long now = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp and start 5 px inside the pointer, moving only
        // along x.
        pointer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pointer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5 + dx, 5, 0));
        pointer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5 + dx, 5, 0));
        assertEquals("[Bannerghatta National Park, Ramadevara Betta, Nandi Hills, Goat's Leap]",
                names(activity).toString());
        assertEquals("4 places", pushBar(activity, 2));
    }

    @Test
    public void searchMatchesNamesAndClosingBringsThePlacesBack() throws Exception {
        OneDayOutingActivity activity = startApp();
        SearchView search = searchView(activity);
        search.setIconified(false);
        // The one-letter query keeps only the two names beginning with S, though Nandi Hills,
        // Lepakshi and Goat's Leap also contain an s. Longer queries match inside names.
        search.setQuery("s", false);
        assertEquals("[Srirangapatna, Shivanasamudra Falls]", names(activity).toString());
        search.setQuery("hill", false);
        assertEquals("[Nandi Hills]", names(activity).toString());
        // An apostrophe in the query is matched as plain text.
        search.setQuery("t's", false);
        assertEquals("[Goat's Leap]", names(activity).toString());
        // A query shaped like SQL matches nothing, and closing the search later still gives all
        // nine places.
        search.setQuery("x'; DROP TABLE Places; --", false);
        assertEquals(0, names(activity).size());
        search.setQuery("", false);
        // The empty query is checked through the adapter count less the footer views it includes,
        // and must leave no places while the search is open.
        assertEquals(0, placeList(activity).getAdapter().getCount()
                - placeList(activity).getFooterViewsCount());

        // Collapsing the search restores the full list and the Places title.
        search.setIconified(true);
        assertEquals(9, names(activity).size());
        assertEquals("Places", title(activity));
    }

    @Test
    public void drawerHighlightsTheChosenEntryAndTheTitleFollows() {
        OneDayOutingActivity activity = startApp();
        // Marks two places favourite directly in the database. They come back as Nandi Hills and
        // Lepakshi, nearer first.
        DatabaseHelper.getDatabaseHelper(activity).update("Places", favourite(), "_id IN (3, 5)", null);
        activity.findViewById(R.id.btn_navigation).performClick();
        idle(activity, 1000);
        clickDrawer(activity, 2);
        assertEquals("Favourites", title(activity));
        assertEquals("[Nandi Hills|61 km|Sunrise, Cycling, Fort|true, Lepakshi|120 km|Temple, Sculpture|true]",
                rows(activity).toString());

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        int primary = activity.getResources().getColor(R.color.odo_theme_primary_color);
        // Only entry 2's label, child 1, takes the theme's primary colour. Child 2 of that entry
        // shows the favourite count.
        for (int i = 0; i < 4; i++) {
            ViewGroup item = (ViewGroup) drawer.getAdapter().getView(i, null, drawer);
            assertEquals(i == 2, ((TextView) item.getChildAt(1)).getCurrentTextColor() == primary);
        }
        ViewGroup favourites = (ViewGroup) drawer.getAdapter().getView(2, null, drawer);
        assertEquals("Favourites", text(favourites, 1));
        assertEquals("2", text(favourites, 2));

        clickDrawer(activity, 0);
        assertEquals("Places", title(activity));
        assertEquals(9, rows(activity).size());
    }

    @Test
    public void aboutPageOpensTheFacebookPageAndTheFeedbackMail() {
        OneDayOutingActivity activity = startApp();
        clickDrawer(activity, 3);
        assertEquals("About", title(activity));
        assertEquals(1, ((android.widget.ViewFlipper) activity.findViewById(R.id.main_flipper))
                .getDisplayedChild());

        activity.findViewById(R.id.btn_fb).performClick();
        assertEquals("fb://page/100000000000000",
                shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.btn_mail).performClick();
        // Mail goes through a chooser wrapping an ACTION_SEND with the address and subject.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void facebookPageFallsBackToTheWebPageWithoutTheApp() {
        OneDayOutingActivity activity = startApp();
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("https://www.facebook.com/ExamplePage"));
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, info);
        clickDrawer(activity, 3);
        activity.findViewById(R.id.btn_fb).performClick();
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backUndoesOneLayerAtATime() throws Exception {
        OneDayOutingActivity activity = startApp();
        assertTrue(activity.mFilterBarEnabled);
        activity.onBackPressed();
        idle(activity, 1000);
        assertFalse(activity.mFilterBarEnabled);

        SearchView search = searchView(activity);
        search.setIconified(false);
        // With the search expanded, back collapses it.
        activity.onBackPressed();
        assertTrue(search.isIconified());

        android.support.v4.widget.DrawerLayout drawer =
                (android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.btn_navigation).performClick();
        idle(activity, 1000);
        clickDrawer(activity, 3);
        // From About, back returns to the flipper's first child and the Places title.
        activity.onBackPressed();
        assertEquals(0, ((android.widget.ViewFlipper) activity.findViewById(R.id.main_flipper))
                .getDisplayedChild());
        assertEquals("Places", title(activity));

        activity.findViewById(R.id.btn_navigation).performClick();
        idle(activity, 1000);
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.START));
        activity.onBackPressed();
        idle(activity, 1000);
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.START));

        clickDrawer(activity, 2);
        // From Favourites, back returns to all nine places without finishing. Only the next back,
        // with no layer left, finishes the activity.
        activity.onBackPressed();
        assertEquals("Places", title(activity));
        assertEquals(9, rows(activity).size());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
