/*
 * Checks the Nearby drawer entry against GPS fixes set in Robolectric's LocationManager shadow.
 * After the progress dialog closes, the list must hold only the expected places near the fix,
 * nearest first, cut to name and distance. With no network or no fix, the same choice keeps the
 * Places title and all nine places and shows an alert. The last test calls
 * GMapUtils.getDistanceMatrix directly.
 */
package com.fennonia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.fennonia.db.DatabaseHelper;
import com.fennonia.util.GMapUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class NearbyTest extends AppTest {

    /**
     * Sets the activity's last known GPS location, stamped with the current time, replacing any
     * earlier fix.
     */
    private static void setFix(Context context, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Chooses Nearby in the drawer and waits for the progress dialog to close. */
    private static List<String> chooseNearby(OneDayOutingActivity activity) throws Exception {
        activity.findViewById(R.id.btn_navigation).performClick();
        idle(activity, 1000);
        clickDrawer(activity, 1);
        AlertDialog dialog = (AlertDialog) field(activity, "mProgressDialog");
        // Polls up to 100 rounds of a 50 ms sleep plus idle, about five seconds in all, before the
        // assertion fails on a dialog still showing.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(50);
            idle(activity, 50);
        }
        assertFalse(dialog.isShowing());
        List<String> rows = new ArrayList<String>();
        for (String row : rows(activity)) {
            // Keeps each row up to its second bar, so "Belur|220 km|Temple, Sculpture|false"
            // becomes "Belur|220 km". A row with fewer than two bars makes indexOf give -1 and
            // substring throw.
            rows.add(row.substring(0, row.indexOf('|', row.indexOf('|') + 1)));
        }
        return rows;
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void nearbyListsThePlacesUnder50KmOfTheFixNearestFirst() throws Exception {
        OneDayOutingActivity activity = startApp();
        setFix(activity, 12.9716, 77.5946);
        assertEquals("[Bannerghatta National Park|19 km, Ramadevara Betta|39 km, Nandi Hills|45 km]",
                chooseNearby(activity).toString());
        assertEquals("Nearby", title(activity));

        // Going back to Places and setting a second fix gives a different list, so the Nearby list
        // is worked out again each time the entry is chosen.
        clickDrawer(activity, 0);
        setFix(activity, 12.5223, 76.8970);
        assertEquals("[Srirangapatna|24 km, Ranganathittu Bird Sanctuary|28 km, Shivanasamudra Falls|38 km]",
                chooseNearby(activity).toString());
    }

    @Test
    public void nearbyReachesEveryPlaceOfAListOfMoreThan52() throws Exception {
        OneDayOutingActivity activity = startApp();
        SQLiteDatabase db = DatabaseHelper.getDatabaseHelper(activity).getWritableDatabase();
        // Seven rounds each shift the temp copies' ids up by 9 and append them, leaving 9 × 8 = 72
        // places.
        db.execSQL("CREATE TEMP TABLE copy AS SELECT * FROM Places");
        for (int i = 0; i < 7; i++) {
            db.execSQL("UPDATE copy SET _id = _id + 9");
            db.execSQL("INSERT INTO Places SELECT * FROM copy");
        }
        setFix(activity, 12.9716, 77.5946);
        List<String> rows = chooseNearby(activity);
        // Three places are near this fix and each now appears eight times, giving 24 rows. The
        // last must still be Nandi Hills at 45 km.
        assertEquals(24, rows.size());
        assertEquals("Nandi Hills|45 km", rows.get(23));
    }

    @Test
    public void withoutANetworkNearbySaysSoAndShowsThePlaces() {
        OneDayOutingActivity activity = startApp();
        setFix(activity, 12.9716, 77.5946);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        clickDrawer(activity, 1);
        assertEquals(activity.getString(R.string.error_network_unavailable), latestMessage());
        assertEquals("Places", title(activity));
        assertEquals(9, rows(activity).size());
    }

    @Test
    public void withoutAFixNearbySaysLocationIsDisabledAndShowsThePlaces() throws Exception {
        OneDayOutingActivity activity = startApp();
        // No fix is set here, so the shadow has no last known GPS location.
        assertEquals(9, chooseNearby(activity).size());
        assertEquals(activity.getString(R.string.message_alert_gps_disabled), latestMessage());
        assertEquals("Places", title(activity));
    }

    @Test
    public void distanceMatrixGivesZeroForAnUnreadableDestinationAndKeepsTheOrder() {
        // Destinations are separated by bars. Integer division floors the metres to whole km, so
        // any value from 45000 to 45999 gives 45.
        List<Integer> metres = GMapUtils.getDistanceMatrix("12.9716,77.5946",
                "13.3702,77.6835|null|12.8003,77.5770");
        assertEquals(3, metres.size());
        assertEquals(45, metres.get(0) / 1000);
        assertEquals(0, (int) metres.get(1));
        assertEquals(19, metres.get(2) / 1000);
    }
}
