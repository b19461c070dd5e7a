/*
 * Checks a fresh start: the nine shipped places are listed nearest first with their row text, the
 * application's lifecycle callbacks see start then resume, and database changes outlive the
 * activity that made them.
 */
package com.fennonia.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.fennonia.db.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTest {

    @Test
    public void firstStartListsTheShippedPlacesNearestFirst() {
        List<String> rows = rows(startApp());
        assertEquals(9, rows.size());
        assertEquals("Bannerghatta National Park|22 km|Safari, Zoo, Butterfly park|false", rows.get(0));
        assertEquals("Belur|220 km|Temple, Sculpture|false", rows.get(8));
    }

    @Test
    public void theApplicationIsToldTheActivityStartedThenResumed() {
        final List<String> events = new ArrayList<String>();
        // Registered before startApp so the callbacks see this launch. Only start and resume
        // record anything, so other lifecycle calls leave no trace.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    public void onActivityCreated(Activity activity, Bundle state) { }
                    public void onActivityStarted(Activity activity) { events.add("started"); }
                    public void onActivityResumed(Activity activity) { events.add("resumed"); }
                    public void onActivityPaused(Activity activity) { }
                    public void onActivityStopped(Activity activity) { }
                    public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                    public void onActivityDestroyed(Activity activity) { }
                });
        startApp();
        assertEquals("[started, resumed]", events.toString());
    }

    @Test
    public void aLaterStartKeepsTheDatabaseAndItsChanges() {
        // Built with its own controller so it can be paused, stopped and destroyed before the
        // second start.
        ActivityController<OneDayOutingActivity> first =
                Robolectric.buildActivity(OneDayOutingActivity.class).setup();
        // Marks _id 9 as a favourite, which the last row shows to be Belur. After the first
        // activity is destroyed, a new start still reads its flag as true.
        DatabaseHelper.getDatabaseHelper(first.get()).update("Places", favourite(), "_id = 9", null);
        first.pause().stop().destroy();

        List<String> rows = rows(startApp());
        assertEquals(9, rows.size());
        assertEquals("Belur|220 km|Temple, Sculpture|true", rows.get(8));
    }
}
