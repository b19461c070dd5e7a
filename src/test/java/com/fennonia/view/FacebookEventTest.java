/*
 * Tests the event form opened from a detail screen: the prefilled name, time and privacy, the
 * invite and location pickers, posting through the action bar item, and the dialogs for a created
 * and a refused event. openForm, pick and create drive the screens, and StandInGraph is read back
 * to check what was posted. create and the refusal test poll with real sleeps between looper
 * steps, because the result dialog may appear only after more than looper time passes.
 */
package com.fennonia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.StandInGraph;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FacebookEventTest extends AppTest {

    /** Taps the Facebook button on the first place's detail screen; returns the one form opened. */
    private static FacebookEventActivity openForm() {
        startApp();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("cursor_id", 1)).setup().get();
        detail.findViewById(R.id.btn_fb_event).performClick();
        idle(detail, 100);
        Intent form = shadowOf(detail).getNextStartedActivity();
        // A second started activity would mean one tap launched more than one form.
        assertNull(shadowOf(detail).getNextStartedActivity());
        return Robolectric.buildActivity(FacebookEventActivity.class, form).setup().get();
    }

    /** Opens a picker and taps the given rows of its list. */
    private static ViewGroup pick(FacebookEventActivity form, int pickerId, int... rows) {
        form.findViewById(pickerId).performClick();
        // The picker is whichever fragment sits in fragment_container after the tap.
        Fragment picker = form.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The support library wraps the picker's own view in a NoSaveStateFrameLayout.
        ViewGroup view = (ViewGroup) ((ViewGroup) picker.getView()).getChildAt(0);
        // In the picker view, child 0 is the control callers tap to confirm and child 1 the list
        // of choices.
        ListView list = (ListView) view.getChildAt(1);
        for (int row : rows) {
            list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        }
        return view;
    }

    /** Creates the event and waits for the "event created" dialog; returns the stored event's id. */
    private static String create(FacebookEventActivity form) throws Exception {
        // Counting first lets the check below demand exactly one new event.
        int before = StandInGraph.getEventIds().size();
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_event));
        String created = form.getString(R.string.info_message_fb_event_created);
        // At most 200 rounds of 20 ms sleep plus 20 ms of looper time, about four seconds of
        // sleep; it stops early only when the latest dialog shows the created message.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(20);
            idle(form, 20);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()
                    && created.equals(String.valueOf(shadowOf(dialog).getMessage()))) {
                break;
            }
        }
        List<String> ids = StandInGraph.getEventIds();
        // If the dialog never came, the loop runs out and this count check fails instead.
        assertEquals(before + 1, ids.size());
        return ids.get(ids.size() - 1);
    }

    @Test
    public void theFacebookButtonLeadsToAPostedEventWithItsInvites() throws Exception {
        FacebookEventActivity form = openForm();
        assertEquals("Outing to Bannerghatta National Park", text(form, R.id.event_name));
        assertEquals("08:00 AM", text(form, R.id.start_time));
        assertEquals("Friends", text(form, R.id.privacy));

        // A second pick replaces the first.
        pick(form, R.id.people_invited, 1).getChildAt(0).performClick();
        idle(form, 100);
        pick(form, R.id.people_invited, 0, 2).getChildAt(0).performClick();
        idle(form, 100);
        assertEquals("2 people invited", text(form, R.id.people_invited));
        // The location picker needs no confirm tap: one row tap sets the location.
        pick(form, R.id.fb_location, 0);
        idle(form, 100);
        assertEquals("Lalbagh West Gate", text(form, R.id.fb_location));

        String id = create(form);
        Bundle event = StandInGraph.getEvent(id);
        assertEquals("Outing to Bannerghatta National Park", event.getString("name"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The default start is tomorrow at 08:00 by the local calendar; only the first 16
        // characters are compared, so seconds and any zone suffix are ignored.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime())
                + " 08:00", event.getString("start_time").substring(0, 16));
        assertTrue(event.getString("description").startsWith("A national park on the city's"));
        assertTrue(event.getString("description").endsWith("get the App from www.tripplanner.example"));
        assertEquals("FRIENDS", event.getString("privacy_type"));
        assertEquals("Lalbagh West Gate", event.getString("location"));
        assertEquals("[200001, 200003]", StandInGraph.getInvited(id).toString());

        // Confirming the created dialog finishes the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(form, 100);
        assertTrue(form.isFinishing());
    }

    @Test
    public void aRefusedEventSaysSoAndKeepsTheForm() throws Exception {
        FacebookEventActivity form = openForm();
        ((TextView) form.findViewById(R.id.event_name)).setText("");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_event));
        // At most 50 rounds, about a second of sleep, ending once any alert dialog exists.
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            idle(form, 20);
        }
        assertEquals(form.getString(R.string.error_fb_event_not_created),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After a refusal the progress view is gone again and the form stays open.
        assertEquals(View.GONE, form.findViewById(R.id.progress).getVisibility());
        assertFalse(form.isFinishing());
    }

    @Test
    public void theChosenDateTimeAndPrivacyArePostedWithoutPlaceOrInvites() throws Exception {
        FacebookEventActivity form = openForm();
        form.findViewById(R.id.start_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2027, Calendar.MARCH, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.start_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 20:05 on a 24-hour clock shows as 08:05 PM and is posted as 20:05.
        time.updateTime(20, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("08:05 PM", text(form, R.id.start_time));
        form.findViewById(R.id.privacy).performClick();
        idle(form, 100);
        // Item 0 is OPEN, the first entry of Constants.FB_EVENT_PRIVACY, shown as Public.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Public", text(form, R.id.privacy));

        String id = create(form);
        Bundle event = StandInGraph.getEvent(id);
        assertEquals("2027-03-14 20:05", event.getString("start_time").substring(0, 16));
        assertEquals("OPEN", event.getString("privacy_type"));
        // Nothing was picked, so no location key is posted and no one is invited.
        assertFalse(event.containsKey("location"));
        assertEquals(0, StandInGraph.getInvited(id).size());

        // Opens the privacy chooser again after posting and picks item 2 with no assertion, so the
        // test fails only if that choice throws.
        form.findViewById(R.id.privacy).performClick();
        idle(form, 100);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    }
}
