/*
 * Lets the user fill in and post a Facebook event, optionally with a place and invited friends,
 * through the Facebook SDK's Graph requests. onCreate prepares the form, which defaults to
 * tomorrow at 08:00. The date and time pickers write into the shared startDate Time, and the
 * friend and place picker fragments swap in over the form container and hand back invitee ids and
 * a place name. The create-event menu item then posts the event and, on success, sends one invite
 * request per collected id. A success dialog is shown after the last invite, or at once if there
 * are no invitees.
 */
package com.fennonia.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;
import com.facebook.widget.PlacePickerFragment;
import com.fennonia.util.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class FacebookEventActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Holds only the hour and minute picked for the start. startDate also receives them and is the
	 * value actually posted.
	 */
	private Time startTime;
	/**
	 * The full start date and time sent by createEvent. The date pickers change its day fields and
	 * setTime changes its clock fields.
	 */
	private Time startDate;
	private TextView startDateButton;
	private TextView mStartTimeView;
	private ViewGroup controlsContainer;
	TextView eventName;
	TextView eventDescription;
	private TextView mLocationView;
	private TextView mInviteFriends;

	public static final String CREATE_EVENT_PERMISSION = "create_event";

	String access_token;

	/**
	 * The chosen place's name, sent as the event location. It stays null until a place is picked,
	 * in which case no location parameter is sent.
	 */
	String location;

	String eventId;

	/**
	 * Facebook user ids collected from the friend picker. createEvent sends one invite request for
	 * each entry.
	 */
	private ArrayList<String> mInvitees = new ArrayList<String>();

	/**
	 * Default centre point for the place picker. FBLocationListener replaces the whole object when
	 * a network location fix arrives.
	 */
	Location mPlacePickerLocation = new Location("") {
		{
			setLatitude(12.9667);
			setLongitude(77.5667);
		}
	};

	private FBLocationListener mLocationListener = new FBLocationListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.facebook_event);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		startDate = new Time();
		startDateButton = (TextView) findViewById(R.id.start_date);
		// The start defaults to one day after now.
		startDate.set(System.currentTimeMillis());

		mStartTimeView = (TextView) findViewById(R.id.start_time);
		mStartTimeView.setOnClickListener(new TimeClickListener());
		
		// The day overflow is resolved later by normalize, so Jan 31 becomes monthDay 32 and
		// normalizes to Feb 1.
		startDate.monthDay++;

		startTime = new Time();
		startTime.hour = 8;
		startTime.minute = 0;

		startDateButton.setOnClickListener(new DateClickListener(startDate));

		mPrivacyView = (TextView) findViewById(R.id.privacy);
		mPrivacyView.setOnClickListener(this);
		// The privacy label and the posted privacy value are both indexed by mPrivacyIndex, so the
		// facebook_privacy array and Constants.FB_EVENT_PRIVACY must keep the same order.
		mPrivacyView.setText(getResources().getStringArray(
				R.array.facebook_privacy)[mPrivacyIndex]);
		// normalize(true) fixes the overflowed monthDay and returns the epoch millis that setDate
		// formats.
		setDate(startDateButton, startDate.normalize(true));
		setTime(startTime.hour, startTime.minute);


		eventName = (TextView) findViewById(R.id.event_name);
		eventDescription = (TextView) findViewById(R.id.event_description);

		// The event title is prefilled from the "name" extra of the launching intent.
		eventName.setText("Outing to "+ getIntent().getCharSequenceExtra("name"));
		eventDescription.setText(getIntent().getCharSequenceExtra("desc"));

		mInviteFriends = (TextView) findViewById(R.id.people_invited);
		mInviteFriends.setText(String.format(getString(R.string.fb_event_people_invited), "0"));
		mInviteFriends.setOnClickListener(this);

		controlsContainer = (ViewGroup) findViewById(R.id.main_ui_container);
		mLocationView = (TextView) findViewById(R.id.fb_location);
		mLocationView.setOnClickListener(this);

		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// A single network-provider fix is requested on the main looper, so the listener's field
		// write runs on the UI thread. Until that fix arrives, the place picker uses the fixed
		// default.
		locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,
				mLocationListener,
				Looper.getMainLooper());
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		// After the activity is recreated, a picker fragment may already sit in the container. The
		// form is then hidden and the done listeners are re-attached, because the listeners
		// themselves are not restored.
		Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
		if (fragment != null) {
			controlsContainer.setVisibility(View.GONE);
			if (fragment instanceof FriendPickerFragment) {
				setFriendPickerListeners((FriendPickerFragment) fragment);
			} else if (fragment instanceof PlacePickerFragment) {
				setPlacePickerListeners((PlacePickerFragment) fragment);
			}
		}
		session = Session.getActiveSession();
	}

	/**
	 * Copies the clock time into both startTime and startDate, so the posted start reflects the
	 * last time picked. The label is built from today's Calendar with only hour and minute
	 * replaced. For example, 20:05 displays as "08:05 PM".
	 */
	private void setTime(int hourOfDay, int minute) {
		startTime.hour = hourOfDay;
		startTime.minute = minute;
		startDate.hour = hourOfDay;
		startDate.minute = minute;

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);

		// Java type Formatter is used
		java.text.DateFormat formatter = new SimpleDateFormat("hh:mm aa", Locale.US);
		mStartTimeView.setText(formatter.format(calendar.getTime()));

	}

	/**
	 * Shows an abbreviated weekday, month, day and year for the given millis, formatted in the
	 * device locale by DateUtils.
	 */
	private void setDate(TextView view, long millis) {
		int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
				| DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_WEEKDAY
				| DateUtils.FORMAT_ABBREV_WEEKDAY;
		String dateString = DateUtils.formatDateTime(this, millis, flags);
		view.setText(dateString);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.fb_event_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_create_event:
			createEvent();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	Session session;

	/**
	 * Builds the Graph POST to /me/events from the form and the session token. On success it sends
	 * the invites. The request runs asynchronously, and its callback moves the UI work back onto
	 * the main thread.
	 */
	private void createEvent() {

		Bundle params = new Bundle();
		params.putString("name", eventName.getText().toString());

		// The start is sent as local wall time with a numeric zone offset. In a +0530 zone the
		// default 08:00 start ends in "08:00+0530".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mmZ", Locale.US);
		// normalize(false) turns the date and clock fields set so far into epoch millis for
		// formatting.
		final long startTimeMillis = startDate.normalize(false);
		Date date = new Date(startTimeMillis);
		String start_time = sdf.format(date);

		params.putString("start_time", start_time);
		params.putString("description", eventDescription.getText().toString() +
				"\n\n For more such DIY One Day Outings, get the App from www.tripplanner.example");
		params.putString("access_token", session.getAccessToken());
		// privacy is the static value chosen in PrivacyDialog. It defaults to index 2 of
		// FB_EVENT_PRIVACY.
		params.putString("privacy_type", privacy);
		if (location != null)
			params.putString("location", location);

		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		Request request = new Request(session, "/me/events", params,
				HttpMethod.POST, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						GraphObject graphObject = response.getGraphObject();
						// An error answer has no graph object, and so no id.
						JSONObject innerJSONObject = graphObject == null ? new JSONObject() : graphObject.getInnerJSONObject();
						try {
							// The id of the new event is needed to build each invite path.
							final String eventID = (String) innerJSONObject.get("id");
							runOnUiThread(new Runnable() {
								public void run() {
									findViewById(R.id.progress).setVisibility(View.GONE);
									if (mInvitees != null && mInvitees.size() > 0) {

										// Only the final invitee's request carries
										// LastInviteeCallback, so the success dialog waits on that
										// one request alone. The other requests ignore their
										// results.
										for (int i = 0; i < mInvitees.size(); i++) 
											if (i == mInvitees.size() - 1) 
												inviteFriends(eventID, mInvitees.get(i), new LastInviteeCallback());
											else
											inviteFriends(eventID, mInvitees.get(i), new Request.Callback() {
												@Override
												public void onCompleted(Response response) {
													
												}
											});
									} else
										ODOInfoDialog.newInstance(FacebookEventActivity.this,  0, 
												getString(R.string.info_message_fb_event_created), true).show(getSupportFragmentManager(), null);
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								public void run() {
									findViewById(R.id.progress).setVisibility(View.GONE);
									ODOInfoDialog.newInstance(FacebookEventActivity.this, 1,
											getString(R.string.error_fb_event_not_created), false).show(getSupportFragmentManager(), null);
								}
							});
						}
					}
				});
		request.executeAsync();

	}

	/**
	 * Shows the event-created dialog once the last invite request completes, whatever its outcome.
	 * It posts to the UI thread because request callbacks are not guaranteed to run there.
	 */
	private class LastInviteeCallback implements Request.Callback {
		@Override
		public void onCompleted(Response response) {
			runOnUiThread(new Runnable() {
				public void run() {
					ODOInfoDialog.newInstance(FacebookEventActivity.this,  0, 
							getString(R.string.info_message_fb_event_created), true).show(getSupportFragmentManager(), null);					
				}
			});
		}
	}

	/**
	 * POSTs to /{eventID}/invited/{userId} to invite one user, with the result handed to callBack.
	 */
	private void inviteFriends(String eventID, String userId, Request.Callback callBack) {

		Bundle bundle = new Bundle();
		bundle.putString("access_token", session.getAccessToken());
		Request inviteRequest = new Request(session,
				"/" + eventID + "/invited/" + userId,
				bundle,
				HttpMethod.POST,
				callBack);
		inviteRequest.executeAsync();

	}

	private void setFriendPickerListeners(final FriendPickerFragment fragment) {
		fragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
			@Override
			public void onDoneButtonClicked(PickerFragment<?> pickerFragment) {
				onFriendPickerDone(fragment);
			}
		});
	}

	/**
	 * Pops the picker off the back stack, then restores the action bar and form once the stack is
	 * empty. The selected users' ids replace those in mInvitees and the label shows how many were
	 * selected. An empty or null selection clears the list and shows zero.
	 */
	private void onFriendPickerDone(FriendPickerFragment fragment) {
		final FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (fm.getBackStackEntryCount() == 0) {
					getActionBar().show();
					controlsContainer.setVisibility(View.VISIBLE);
				}
			}
		});

		List<GraphUser> selection = fragment.getSelection();
		if (selection != null && selection.size() > 0) {
			mInvitees.clear();
			for (GraphUser graphUser : selection) {
				mInvitees.add(graphUser.getId());
			}
			mInviteFriends.setText(String.format(getString(R.string.fb_event_people_invited), selection.size()));
		} else {
			mInvitees.clear();
			mInviteFriends.setText(String.format(getString(R.string.fb_event_people_invited), "0"));
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// When a picker covers the form, back pops it and the hidden form and action bar must be
		// brought back here.
		if (controlsContainer.getVisibility() == View.GONE) {
			getActionBar().show();
			controlsContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds an indeterminate progress dialog for any id it is asked for.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Please wait. Creating FB event");

		return progressDialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.people_invited:
			Bundle bundle = new Bundle();
			bundle.putString("access_token", session.getAccessToken());
			// The picker gets the session token in its arguments, and the action bar is hidden
			// while it fills the container.
			FriendPickerFragment friendsPickerFragment = new FriendPickerFragment(bundle);
			getActionBar().hide();
			setFriendPickerListeners(friendsPickerFragment);
			showPickerFragment(friendsPickerFragment);
			break;
		case R.id.privacy:

			PrivacyDialog.newInstance("Privacy").show(getFragmentManager(), null);

			break;

		case R.id.fb_location:
			bundle = new Bundle();
			bundle.putString("access_token", session.getAccessToken());
			PlacePickerFragment placePickerFragment = new PlacePickerFragment(bundle);
			getActionBar().hide();
			// Centres the place search on the network fix if one arrived, otherwise on the fixed
			// default.
			placePickerFragment.setLocation(mPlacePickerLocation);
			setPlacePickerListeners(placePickerFragment);
			showPickerFragment(placePickerFragment);
			break;

		default:
			break;
		}

	}

	/**
	 * Replaces the form with the picker and adds the change to the back stack so back or done can
	 * pop it. Errors reported by the picker are ignored.
	 */
	private void showPickerFragment(PickerFragment<?> fragment) {
		fragment.setOnErrorListener(new PickerFragment.OnErrorListener() {
			@Override
			public void onError(PickerFragment<?> pickerFragment, FacebookException error) {
			}
		});

		final FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit();

		controlsContainer.setVisibility(View.GONE);

		// We want the fragment fully created so we can use it immediately.
		fm.executePendingTransactions();

		// loadData needs the fragment's views, which exist only after executePendingTransactions.
		fragment.loadData(false);
	}

	/**
	 * Choosing a place closes the picker immediately, through the selection-change listener,
	 * without waiting for the done button.
	 */
	private void setPlacePickerListeners(final PlacePickerFragment fragment) {
		fragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
			@Override
			public void onDoneButtonClicked(PickerFragment<?> pickerFragment) {
				onPlacePickerDone(fragment);
			}
		});
		fragment.setOnSelectionChangedListener(new PickerFragment.OnSelectionChangedListener() {
			@Override
			public void onSelectionChanged(PickerFragment<?> pickerFragment) {
				if (fragment.getSelection() != null) {
					onPlacePickerDone(fragment);
				}
			}
		});
	}

	/**
	 * Pops the picker and restores the form when the back stack empties. A non-null selection sets
	 * the location name that createEvent sends.
	 */
	private void onPlacePickerDone(PlacePickerFragment fragment) {
		final FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (fm.getBackStackEntryCount() == 0) {
					getActionBar().show();
					controlsContainer.setVisibility(View.VISIBLE);
				}
			}
		});

		GraphPlace selection = fragment.getSelection();
		if (selection != null) {
			location = selection.getName();
			mLocationView.setText(location);
		}
	}

	/**
	 * Static, so it reaches the activity's state through the static privacy fields and its
	 * activity's label. Choosing an item updates the index, the posted value and the label together.
	 */
	public static class PrivacyDialog extends DialogFragment {

		public static PrivacyDialog newInstance(String title) {
			PrivacyDialog privacyDialog = new PrivacyDialog();

			Bundle args = new Bundle();
			args.putString("title", title);
			privacyDialog.setArguments(args);

			return privacyDialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String title = getArguments().getString("title");

			AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setItems(R.array.facebook_privacy, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mPrivacyIndex = which;
					privacy = Constants.FB_EVENT_PRIVACY[mPrivacyIndex];
					((FacebookEventActivity) getActivity()).mPrivacyView.setText(getResources().getStringArray(R.array.facebook_privacy)[mPrivacyIndex]);
				}
			})
			.create();

			return dialog;
		}
	}

	/**
	 * Static, so the chosen privacy carries over to later instances of this activity in the same
	 * process.
	 */
	private static int mPrivacyIndex = 2;
	private TextView mPrivacyView;

	static String privacy = Constants.FB_EVENT_PRIVACY[mPrivacyIndex];

	/**
	 * Writes a picked date into startDate only when the clicked view is the start-date label. The
	 * hour and minute already set are kept.
	 */
	private class DateListener implements DatePickerDialog.OnDateSetListener {

		TextView mView;

		public DateListener(View view) {
			mView = (TextView) view;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int monthDay) {
			if (mView == startDateButton) {
				startDate.year = year;
				startDate.month = month;
				startDate.monthDay = monthDay;
				setDate(mView, startDate.normalize(true));
			} 
		}
	}

	/**
	 * Opens the date picker preset to the day currently held in the given Time.
	 */
	private class DateClickListener implements View.OnClickListener {

		private Time mTime;

		public DateClickListener(Time time) {
			mTime = time;
		}

		public void onClick(View v) {
			DatePickerDialog dpd = new DatePickerDialog(FacebookEventActivity.this, new DateListener(v),
					mTime.year, mTime.month, mTime.monthDay);
			dpd.setCanceledOnTouchOutside(true);
			dpd.show();
		}
	}
	
	private class TimeListener implements TimePickerDialog.OnTimeSetListener {

		public TimeListener() {	}

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			setTime(hourOfDay, minute);
		}
	}


	/**
	 * Opens a 12-hour time picker preset to the current clock time. The picked value goes through
	 * setTime.
	 */
	private class TimeClickListener implements View.OnClickListener {

		public TimeClickListener() { }

		public void onClick(View v) {
			Time now = new Time();
			now.set(System.currentTimeMillis());
			TimePickerDialog tpd = new TimePickerDialog(FacebookEventActivity.this, new TimeListener(),
					now.hour, now.minute, false);
			tpd.setCanceledOnTouchOutside(true);
			tpd.show();
		}
	}

	private class FBLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			mPlacePickerLocation = location;
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards login and permission results to the active Facebook session so its pending auth
		// requests can finish.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
}
