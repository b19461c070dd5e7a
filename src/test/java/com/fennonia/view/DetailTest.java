/*
 * Tests the place detail screen reached from the main list: pictures, taglines and the info tab,
 * the fallback when a place folder has no tags.txt, hidden labels for empty fields, the favourite
 * heart and how the list and drawer count follow it, and the directions intent. openDetail takes
 * the real route, tapping a list row and starting DetailActivity with the intent the tap produced.
 * It keeps the main activity's controller in main so a test can bring that activity back to the
 * front.
 */
package com.fennonia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.fennonia.db.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DetailTest extends AppTest {

    /**
     * Set by openDetail; a second call replaces it, so only the latest main activity can be
     * resumed.
     */
    private ActivityController<OneDayOutingActivity> main;

    /** Taps row position of the places list and opens the detail screen it asks for. */
    private DetailActivity openDetail(int position) {
        main = Robolectric.buildActivity(OneDayOutingActivity.class).setup();
        OneDayOutingActivity activity = main.get();
        idle(activity, 500);
        // The list is tapped only after onBackPressed and a second of frames, the same order
        // BannerTest uses before the banner shows.
        activity.onBackPressed();
        idle(activity, 1000);
        ListView list = placeList(activity);
        // Positions count from the first adapter row; openDetail(2) reaches Nandi Hills in the
        // first test.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Pausing and stopping the main activity sends it to the background, so restart, start and
        // resume can later run its return path.
        main.pause().stop();
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailShowsThePicturesTaglinesAndInfoOfThePlace() {
        DetailActivity detail = openDetail(2);
        idle(detail, 100);
        assertEquals("Nandi Hills", text(detail, R.id.desc_title));
        assertEquals("An old hill fortress north of the city, famous for sunrise above the clouds"
                + " and cool breezes.", text(detail, R.id.desc_view));
        ViewPager pager = (ViewPager) detail.findViewById(R.id.picture_big);
        assertEquals(2, pager.getAdapter().getCount());
        // The picture pager's parent is sized to half the screen height.
        assertEquals(detail.getResources().getDisplayMetrics().heightPixels / 2,
                ((View) pager.getParent()).getLayoutParams().height);
        assertEquals("Sunrise above the clouds", text(detail, R.id.desc_tagline));
        // The tab words fit on one line each and the description has room on the screen.
        assertEquals(1, ((Button) detail.findViewById(R.id.btn_desc)).getLineCount());
        assertEquals(1, ((Button) detail.findViewById(R.id.btn_info)).getLineCount());
        assertTrue(detail.findViewById(R.id.desc_view).getGlobalVisibleRect(new Rect()));
        // After the swipe the tagline is the place title, the same text the untagged test expects
        // on every page.
        pager.setCurrentItem(1);
        idle(detail, 1000);
        assertEquals("Nandi Hills", text(detail, R.id.desc_tagline));

        Button info = (Button) detail.findViewById(R.id.btn_info);
        info.performClick();
        assertEquals(1, ((ViewFlipper) detail.findViewById(R.id.flipper)).getDisplayedChild());
        // The selected info tab's text takes the theme primary colour.
        assertEquals(detail.getResources().getColor(R.color.odo_theme_primary_color),
                info.getCurrentTextColor());
        assertEquals("Sunrise, Cycling, Fort", text(detail, R.id.desc_type));
        assertEquals("The gates open at six; reach before sunrise on weekends.",
                text(detail, R.id.desc_friendly_advice));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.desc_getting_there_label).getVisibility());
        detail.findViewById(R.id.btn_desc).performClick();
        assertEquals(0, ((ViewFlipper) detail.findViewById(R.id.flipper)).getDisplayedChild());
    }

    /**
     * Static because Robolectric builds UntaggedDetailActivity through its no-argument constructor
     * and cannot hand it an asset manager; the test sets it before building the activity.
     */
    private static AssetManager untaggedAssets;

    /** The detail screen of an app whose place folders hold pictures but no tags.txt. */
    public static class UntaggedDetailActivity extends DetailActivity {
        @Override
        public AssetManager getAssets() {
            // Every asset this activity opens comes from the zip built in the test, not the app's
            // assets.
            return untaggedAssets;
        }
    }

    @Test
    public void withoutATagsFileEachPictureShowsTheTitle() throws Exception {
        // The main activity is started first so the detail screen finds what the app sets up on
        // launch.
        startApp();
        File apk = File.createTempFile("untagged", ".zip");
        apk.deleteOnExit();
        // The zip holds only the two pictures of one place, copied from the real assets under an
        // assets/ prefix, so tags.txt is absent.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String picture : new String[] { "1.jpg", "2.jpg" }) {
                out.putNextEntry(new ZipEntry("assets/places/Nandi Hills/" + picture));
                RuntimeEnvironment.getApplication().getAssets()
                        .open("places/Nandi Hills/" + picture).transferTo(out);
            }
        }
        // The no-argument constructor and addAssetPath are hidden from the public SDK, so both are
        // reached by reflection; addAssetPath makes the zip's assets/ entries readable.
        untaggedAssets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(untaggedAssets, apk.getPath());
        DetailActivity detail = Robolectric.buildActivity(UntaggedDetailActivity.class,
                new Intent().putExtra(DetailActivity.EXTRA_CURSOR_ID, 3)).setup().get();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.picture_big);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Nandi Hills", text(detail, R.id.desc_tagline));
        pager.setCurrentItem(1);
        idle(detail, 1000);
        assertEquals("Nandi Hills", text(detail, R.id.desc_tagline));
    }

    @Test
    public void emptyAdviceAndDirectionsHideTheirLabels() {
        // Row 4's place has empty friendly advice but directions, row 6's the reverse, so each
        // screen hides exactly one label.
        DetailActivity lepakshi = openDetail(4);
        lepakshi.findViewById(R.id.btn_info).performClick();
        assertEquals(View.GONE, lepakshi.findViewById(R.id.desc_friendly_advice_label).getVisibility());
        assertEquals(View.VISIBLE, lepakshi.findViewById(R.id.desc_getting_there_label).getVisibility());

        DetailActivity ranganathittu = openDetail(6);
        ranganathittu.findViewById(R.id.btn_info).performClick();
        assertEquals(View.GONE, ranganathittu.findViewById(R.id.desc_getting_there_label).getVisibility());
        assertEquals(View.VISIBLE, ranganathittu.findViewById(R.id.desc_friendly_advice_label).getVisibility());
    }

    @Test
    public void theHeartTogglesTheFavouriteAndTheListFollowsOnReturn() {
        DetailActivity detail = openDetail(1);
        ImageButton heart = (ImageButton) detail.findViewById(R.id.btn_add_fav);
        heart.performClick();
        // The drawable is checked by the resource it was made from, so a filled heart means the
        // tap took effect.
        assertEquals(R.drawable.like, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // Reads through the same singleton helper, so the tap must have written to the database
        // before performClick returned.
        Cursor cursor = DatabaseHelper.getDatabaseHelper(detail).executeRawQuery(
                "SELECT favourites FROM Places WHERE place_name = ?", new String[] { "Ramadevara Betta" });
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));

        // Bringing the stopped main activity back must refresh it: row 1 shows the heart and the
        // drawer's third entry, Favourites, counts one.
        main.restart().start().resume();
        OneDayOutingActivity activity = main.get();
        assertEquals("Ramadevara Betta|50 km|Trek, Rock climbing|true", rows(activity).get(1));
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals("1", text((ViewGroup) drawer.getAdapter().getView(2, null, drawer), 2));

        // A second tap on the same screen clears the favourite, leaving no row in Places marked.
        heart.performClick();
        assertEquals(R.drawable.left_menu_favourites_normal,
                shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertEquals(0, DatabaseHelper.getDatabaseHelper(detail).executeRawQuery(
                "SELECT _id FROM Places WHERE favourites = 1", null).getCount());
    }

    @Test
    public void theMapButtonAsksForDirectionsToThePlace() {
        DetailActivity detail = openDetail(0);
        detail.findViewById(R.id.btn_map).performClick();
        Intent directions = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The data URI ends with daddr set to the first row's latitude and longitude.
        assertEquals("http://maps.google.com/maps?&daddr=12.8003,77.5770", directions.getDataString());
    }
}
