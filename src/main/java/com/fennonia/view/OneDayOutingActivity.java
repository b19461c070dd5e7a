/*
 * Shows a list of places from the local database and lets the user narrow it by distance and place
 * type, search it by name, or switch through a navigation drawer to nearby places, favourites and
 * an about page. Filters are picked on a sliding-up panel, either by tapping a dot or by dragging
 * one of two pointer images kept in separate windows; when a pointer is released it snaps to a dot
 * through justifyPointer, then updatePlaceList re-queries and updateListCount refreshes the
 * summary. Nearby mode runs from the drawer through mLocationClient.connect, onConnected,
 * setLocation and two NearByTask runs, which write a nearby column; the list loads after the
 * second run finishes. mDistanceIndex, mActivityIndex, state and mFilterBarEnabled are shared by
 * the handlers and decide how clicks and the back key behave. The pointer LayoutParams and the dot
 * lists exist only after the task posted from onCreate has run, and every panel method that
 * positions pointers needs them.
 */
package com.fennonia.view;

import android.app.ActionBar;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SearchView.OnCloseListener;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationClient;
import com.fennonia.db.DatabaseHelper;
import com.fennonia.util.Constants;
import com.fennonia.util.DebugLog;
import com.fennonia.util.GMapUtils;
import com.fennonia.util.Utilities;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The activity is its own listener for button clicks, search text, search close, location client
 * callbacks and list item clicks, so each of those callbacks is one of the methods below.
 */
public class OneDayOutingActivity extends FragmentActivity implements
		OnClickListener, OnQueryTextListener, OnCloseListener,
		ConnectionCallbacks, OnConnectionFailedListener, OnItemClickListener {

	
	
	private static final String TAG = "OneDayOutingActivity";
	private SearchView mSearchView;
	private RelativeLayout mActionBarlayout;
	/**
	 * Child FLIPPER_CHILD_LIST holds the place list and child FLIPPER_CHILD_ABOUT the about page;
	 * the drawer's about item and the back key switch between them.
	 */
	private ViewFlipper mViewFlipper;
	private ListFragment fragment;
	/**
	 * One adapter serves places, search, nearby and favourites; each mode swaps its cursor with
	 * changeCursor rather than building a new adapter.
	 */
	private ODOListAdapter adapter;
	private static final int FLIPPER_CHILD_LIST = 0;
	private static final int FLIPPER_CHILD_ABOUT = 1;

	/**
	 * Static so that the static ODOListAdapter can inflate rows; it is assigned in onCreate before
	 * the adapter is created.
	 */
	private static LayoutInflater inflator;

	private MenuItem mSearchMenuItem;

	private SlidingUpPanelLayout mSlidingLayout;
	private LinearLayout pushBar;

	private LocationClient mLocationClient;

	private WindowManager mWindowManager;
	/**
	 * Pointer images placed in their own application windows over the two filter bars; they are
	 * dragged to choose a filter and snap to a dot on release.
	 */
	private ImageView mDistancePointer, mActivityPointer;
	/**
	 * The code treats x and y of these window params as offsets from the screen centre, which is
	 * why positions are computed by subtracting half the screen size. Both stay null until the
	 * task posted in onCreate runs.
	 */
	private LayoutParams mDistancePointerLP,
			mActivityPointerLP;
	/**
	 * Horizontal distance between the centres of the first two place-type dots, measured once on
	 * the first panel expand; a released pointer snaps to a dot only if its centre is within half
	 * this gap.
	 */
	private int mPointerGap;
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * Vertical window offset for the distance pointer, recomputed in resetDistancePanel from the
	 * bar line's on-screen position.
	 */
	private int mDistanceBarCenterY;
	/**
	 * Right edge of the distance bar line on screen; TouchListener stops both pointers a tenth of
	 * the screen width short of it.
	 */
	private int mFilterEndX;

	/**
	 * Dots in layout order, filled once by initFilter, so a list index is also the index into the
	 * Constants filter arrays and the value kept in mDistanceIndex or mActivityIndex.
	 */
	private ArrayList<ImageView> distanceDots = new ArrayList<ImageView>(5);
	private ArrayList<ImageView> activityDots = new ArrayList<ImageView>(5);

	private ProgressDialog mProgressDialog;

	/**
	 * Drawer row drawn highlighted by NDAdapter; drawer clicks set it and setPlaceView resets it
	 * to 0.
	 */
	private int mNDSelectedIndex = 0;

	private enum STATE {
		PLACES, NEARBY, FAVOURITES, ABOUT
	};

	/**
	 * Current mode; onBackPressed returns to the places view from FAVOURITES or NEARBY before
	 * handling anything else.
	 */
	private STATE state;
	private DrawerLayout drawerLayout;

	// Navigation Drawer(ND)
	private ListView mNavigationDrawer;

	/**
	 * Main-thread handler; onCreate posts the pointer window setup through it so that setup runs
	 * after onCreate has returned.
	 */
	Handler mHandler = new Handler();

	/**
	 * Index 0 on either axis means no filter on that axis; updatePlaceList chooses its query from
	 * which of the two indices are nonzero.
	 */
	private int mDistanceIndex = 0;
	private int mActivityIndex = 0;
	/**
	 * True while the panel reports slide offset 0, the state in which the pointers are shown; list
	 * clicks, opening the search and the back key then collapse the panel first.
	 */
	public boolean mFilterBarEnabled;
	/**
	 * Counts finished NearByTask runs; the nearby list loads when the count reaches 2, and the
	 * count goes back to 0 after that.
	 */
	private int nearbyCount = 0;

	/**
	 * Set by AdvReceiver once a banner is ready. The banner appears only when this flag and
	 * panelCollapsed are both true, and whichever of the two is set second is the one that makes
	 * it visible.
	 */
	private boolean adAvailable = false;
	private AdvReceiver mAdvReceiver;
	/**
	 * Set when the panel first collapses; nothing in this class sets it back to false.
	 */
	private boolean panelCollapsed = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

	
		DebugLog.d(TAG, "Starting OneDayOutingActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Starts DownloadService every time the activity is created.
		Intent intent = new Intent(this, DownloadService.class);
		startService(intent);

		// The activity is both the connection callback and the failure listener; connect() is
		// called only when the nearby drawer item is chosen.
		mLocationClient = new LocationClient(this, this, this);

		// Full screen size in pixels, used to turn on-screen coordinates into the centre-relative
		// window offsets of the pointers.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mScreenHeight = metrics.heightPixels;
		mScreenWidth = metrics.widthPixels;

		inflator = getLayoutInflater();

		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		pushBar = (LinearLayout) findViewById(R.id.push_bar);

		mNavigationDrawer = (ListView) findViewById(R.id.left_drawer);
		mNavigationDrawer.setAdapter(new NDAdapter());
		mNavigationDrawer.setOnItemClickListener(new NDItemClickListener());

		mViewFlipper = (ViewFlipper) findViewById(R.id.main_flipper);

		findViewById(R.id.btn_fb).setOnClickListener(this);
		findViewById(R.id.btn_mail).setOnClickListener(this);
		findViewById(R.id.filter_layout).setOnClickListener(this);

		// Custom action bar layout; its child 1 is the title text that each mode rewrites and that
		// search hides.
		mActionBarlayout = (RelativeLayout) inflator.inflate(
				R.layout.odo_action_bar, null);

		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mDistancePointer = new ImageView(this);
		mDistancePointer.setImageResource(R.drawable.place_filter_selector);
		mActivityPointer = new ImageView(this);
		mActivityPointer.setImageResource(R.drawable.place_filter_selector);

		mSlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		mSlidingLayout.setDragView(pushBar);
		mSlidingLayout.setPanelSlideListener(new SlidePanelListener());

		// Pointer windows are added from a posted task rather than inline, and stay invisible
		// until makeVirtualDotsVisible finds that a pointer has been given a nonzero y.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mDistancePointerLP = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						LayoutParams.TYPE_APPLICATION,
						LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSPARENT);
				mWindowManager.addView(mDistancePointer, mDistancePointerLP);

				mActivityPointerLP = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						LayoutParams.TYPE_APPLICATION,
						LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSPARENT);
				mWindowManager.addView(mActivityPointer, mActivityPointerLP);

				mDistancePointer
						.setOnTouchListener(new DistanceDotTouchListener());
				mActivityPointer
						.setOnTouchListener(new ActivityDotTouchListener());
				mDistancePointer.setVisibility(View.INVISIBLE);
				mActivityPointer.setVisibility(View.INVISIBLE);

				// initFilter fills distanceDots and activityDots; resetDistancePanel,
				// justifyPointer and onPanelExpanded index into them, so they are empty until this
				// task has run.
				initFilter();
			}
		});
		
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Opening the drawer closes an open search and collapses the filter panel, so only the
		// drawer is active.
		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this,
				drawerLayout, R.drawable.ic_launcher, R.string.app_name,
				R.string.app_name) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				closeSearchIfOpen();
				mSlidingLayout.collapsePane();
			}
		};

		drawerLayout.setDrawerListener(mDrawerToggle);

		// CHECKSTYLE:OFF
		getActionBar().setCustomView(mActionBarlayout);
		ActionBar.LayoutParams lp = (ActionBar.LayoutParams) mActionBarlayout.getLayoutParams();
		// Clears only the horizontal gravity bits and adds LEFT; for example a CENTER gravity
		// keeps its vertical centring but becomes left-aligned. The params are then applied again
		// with setCustomView.
		lp.gravity = lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK
				| Gravity.LEFT;
		// set the gravity in ActionBar.LayoutParams

		getActionBar().setCustomView(mActionBarlayout, lp);
		// CHECKSTYLE:ON
		findViewById(R.id.btn_navigation).setOnClickListener(this);

		// An IOException from createDatabase is only printed, and the activity goes on using
		// whatever data the helper holds.
		DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper(this);
		try {
			dbHelper.createDatabase(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Rewrites rows whose place_type holds the longer label to the shorter one before any list
		// query runs; on later starts no rows match, so the update changes nothing.
		ContentValues cv = new ContentValues();
		// CHECKSTYLE:OFF
		cv.put("place_type", "Hills & Advntr");
		// CHECKSTYLE:ON
		dbHelper.update("Places", cv, "place_type=?",
				new String[] { "Adventure & Hills" });

		fragment = (ListFragment) getFragmentManager().findFragmentById(
				R.id.list_fragment);
		// Initial cursor ordered by distance; updatePlaceList replaces it straight away with the
		// query for the current indices, which are both 0 at this point.
		adapter = new ODOListAdapter(this, dbHelper.getPlaceList(null, null,
				null, null, null, null, "distance"),
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		updatePlaceList();
		// The footer is added before setListAdapter because older platform versions of ListView
		// accept footers only before an adapter is set.
		View footerView = new View(this);
		fragment.getListView().addFooterView(footerView);
		fragment.setListAdapter(adapter);
		fragment.getListView().setOnItemClickListener(this);
		fragment.getListView().setDividerHeight(20);
		fragment.setEmptyText(getString(R.string.messag_list_empty));
		state = STATE.PLACES;
		// After 100 ms the panel is expanded and the push bar is reset; onPanelExpanded then
		// positions both pointers over their current dots.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mSlidingLayout.expandPane();
				updatePushBar();
			}
		}, 100);

		// Unregistered in onDestroy. Without a still banner the banner view starts hidden, and
		// AdvReceiver can show it later.
		IntentFilter filter = new IntentFilter(ADV_DOWNLOAD_INTENT);
		registerReceiver(mAdvReceiver = new AdvReceiver(), filter);
		AdvBannerView view = (AdvBannerView) findViewById(R.id.bannerview);
		if (Constants.AD_BANNER == null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles the banner broadcast by preferring the animated banner over the still one and
	 * marking an ad available. The view is shown at once only if the panel has already collapsed;
	 * otherwise onPanelCollapsed shows it later. The click listener that opens the banner link is
	 * attached even when neither banner exists.
	 */
	class AdvReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			AdvBannerView view = (AdvBannerView) findViewById(R.id.bannerview);
			if (Constants.AD_ANIMATING_BANNER != null) {
				view.mMovie = Constants.AD_ANIMATING_BANNER;
				adAvailable = true;
				if (panelCollapsed) {
					view.setVisibility(View.VISIBLE);
				}
			} else if (Constants.AD_BANNER != null) {
				view.setImageBitmap(Constants.AD_BANNER);
				adAvailable = true;
				if (panelCollapsed) {
					view.setVisibility(View.VISIBLE);
				}
			}

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(Constants.AD_BANNER_URI));
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Action for the banner-ready broadcast; a sender must use exactly this string for AdvReceiver
	 * to run.
	 */
	public static final String ADV_DOWNLOAD_INTENT = "com.fennonia.ADV_DOWNLOAD";

	/**
	 * Writes the adapter's row count into push bar child 2, formatted through the string resource;
	 * the empty footer is not counted because the count comes from the cursor adapter, not the
	 * list view.
	 */
	private void updateListCount() {
		((TextView) pushBar.getChildAt(2)).setText(String.format(
				getString(R.string.info_filter_count), adapter.getCount()));
	}

	/**
	 * Picks one of four queries from the two indices. With neither set it loads all places; with
	 * only the type set it binds the type as a parameter; with only the distance set it uses the
	 * DB_QUERY_DISTANCE entry as the where clause; with both it joins that clause and the type
	 * literal with AND. For example, distance 2 and type 0 uses DB_QUERY_DISTANCE[2] alone. Every
	 * branch orders by distance.
	 */
	private void updatePlaceList() {
		DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper(this);
		Cursor cursor = null;
		if (mDistanceIndex == 0 && mActivityIndex == 0) {
			cursor = dbHelper.getPlaceList("Places", null, null, null, null,
					null, "distance");
		} else if (mDistanceIndex == 0) {
			cursor = dbHelper.getPlaceList(
					"Places",
					null,
					"place_type=?",
					new String[] { Constants.PLACETYPE_FILTER[mActivityIndex] },
					null, null, "distance");
		} else if (mActivityIndex == 0) {
			cursor = dbHelper.getPlaceList("Places", null,
					Constants.DB_QUERY_DISTANCE[mDistanceIndex], null, null,
					null, "distance");
		} else {
			cursor = dbHelper.getPlaceList("Places", null,
					Constants.DB_QUERY_DISTANCE[mDistanceIndex] + " AND "
							+ "place_type='"
							+ Constants.PLACETYPE_FILTER[mActivityIndex] + "'",
					null, null, null, "distance");
		}

		// CursorAdapter.changeCursor closes the cursor it replaces, so earlier cursors are not
		// left open.
		adapter.changeCursor(cursor);
		adapter.notifyDataSetChanged();

	}

	/**
	 * Each filter item is a LinearLayout of a label, a dot and a second label. Both labels get the
	 * same text, and the item at the current index gets the selector image and bold labels. Item
	 * counts come from the layout, so each Constants array must have at least as many entries.
	 */
	private void initFilter() {
		RelativeLayout distanceFilter = (RelativeLayout) findViewById(R.id.distance_filter);
		// The bar line gets a tenth of the screen width as padding on each side, the same tenth
		// TouchListener uses as the left limit for dragging.
		distanceFilter.getChildAt(0).setPadding(mScreenWidth / 10, 0,
				mScreenWidth / 10, 0);
		LinearLayout distanceList = (LinearLayout) distanceFilter
				.getChildAt(1);
		for (int i = 0; i < distanceList.getChildCount(); i++) {
			LinearLayout distanceItem = (LinearLayout) distanceList
					.getChildAt(i);
			((TextView) distanceItem.getChildAt(0))
					.setText(Constants.DISTANCE_FILTER[i]);
			((TextView) distanceItem.getChildAt(2))
					.setText(Constants.DISTANCE_FILTER[i]);
			ImageView dot = (ImageView) distanceItem.getChildAt(1);
			dot.setOnClickListener(new FilterClickListener());
			distanceDots.add(dot);
			if (i == mDistanceIndex) {
				dot.setImageResource(R.drawable.place_filter_selector);
				hightlightFilter((TextView) distanceItem.getChildAt(0),
						(TextView) distanceItem.getChildAt(2));
			}
		}

		RelativeLayout placeTypeFilter = (RelativeLayout) findViewById(R.id.place_type_filter);
		placeTypeFilter.getChildAt(0).setPadding(mScreenWidth / 10, 0,
				mScreenWidth / 10, 0);
		LinearLayout placeTypeList = (LinearLayout) placeTypeFilter
				.getChildAt(1);
		for (int i = 0; i < placeTypeList.getChildCount(); i++) {
			LinearLayout placeTypeItem = (LinearLayout) placeTypeList
					.getChildAt(i);
			((TextView) placeTypeItem.getChildAt(0))
					.setText(Constants.PLACETYPE_FILTER[i]);
			((TextView) placeTypeItem.getChildAt(2))
					.setText(Constants.PLACETYPE_FILTER[i]);
			ImageView dot = (ImageView) placeTypeItem.getChildAt(1);
			dot.setOnClickListener(new FilterClickListener());
			activityDots.add(dot);
			if (i == mActivityIndex) {
				dot.setImageResource(R.drawable.place_filter_selector);
				hightlightFilter((TextView) placeTypeItem.getChildAt(0),
						(TextView) placeTypeItem.getChildAt(2));
			}
		}

	}

	/**
	 * A tap on a dot gives the previously chosen dot the tapped dot's size as its minimum, moves
	 * the index to the tapped dot's list position, and lets the matching reset method move the
	 * pointer window over it. The list is then re-queried and the count refreshed.
	 */
	private class FilterClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			if (distanceDots.contains(v)) {
				ImageView view = distanceDots.get(mDistanceIndex);
				mDistanceIndex = distanceDots.indexOf(v);
				view.setMinimumHeight(distanceDots.get(mDistanceIndex)
						.getHeight());
				view.setMinimumWidth(distanceDots.get(mDistanceIndex)
						.getWidth());
				resetDistancePanel();

			} else if (activityDots.contains(v)) {
				ImageView view = activityDots.get(mActivityIndex);
				mActivityIndex = activityDots.indexOf(v);
				view.setMinimumHeight(activityDots.get(mActivityIndex)
						.getHeight());
				view.setMinimumWidth(activityDots.get(mActivityIndex)
						.getWidth());
				resetActivityPanel();

			}

			updatePlaceList();
			updateListCount();
		}

	}

	/**
	 * Bolds both labels of the chosen item; the reset methods call removeFilterHighlight on the
	 * whole bar first, so only one item stays bold.
	 */
	private void hightlightFilter(TextView label, TextView bgLabel) {
		label.setTypeface(Typeface.create("", Typeface.BOLD));
		bgLabel.setTypeface(Typeface.create("", Typeface.BOLD));
	}

	private void removeFilterHighlight(LinearLayout parentView) {
		for (int i = 0; i < parentView.getChildCount(); i++) {
			LinearLayout item = (LinearLayout) parentView.getChildAt(i);
			((TextView) item.getChildAt(0)).setTypeface(Typeface.create("",
					Typeface.NORMAL));
			((TextView) item.getChildAt(2)).setTypeface(Typeface.create("",
					Typeface.NORMAL));
		}
	}

	/**
	 * Look of the collapsed panel: the arrow turns 180 degrees, child 0 shows the place-type
	 * label, and child 2 shows the distance label with " km" added unless index 0 is chosen. This
	 * overwrites the count that updateListCount writes into the same view.
	 */
	private void updatePullBar() {
		((ImageView) pushBar.getChildAt(1)).setRotation(180);
		pushBar.getChildAt(0).setVisibility(View.VISIBLE);
		((TextView) pushBar.getChildAt(0))
				.setText(Constants.PLACETYPE_FILTER[mActivityIndex]);
		((TextView) pushBar.getChildAt(2))
				.setText(Constants.DISTANCE_FILTER[mDistanceIndex]
						+ (mDistanceIndex == 0 ? "" : " km"));

	}

	/**
	 * Look of the expanded panel: the arrow turns back to 0 and the type label is hidden while
	 * keeping its space.
	 */
	private void updatePushBar() {
		((ImageView) pushBar.getChildAt(1)).setRotation(0);
		pushBar.getChildAt(0).setVisibility(View.INVISIBLE);
	}

	private class SlidePanelListener implements PanelSlideListener {

		@Override
		public void onPanelSlide(View panel, float slideOffset) {
			DebugLog.i(TAG, "onPanelSlide, offset " + slideOffset);
			if (slideOffset > 0.9) {
				updatePushBar();
			}

			if (slideOffset != 0) {
				makeVirtualDotsInvisible();
				if (slideOffset == 1) {
					updatePullBar();
				}
				mFilterBarEnabled = false;
			} else {
				makeVirtualDotsVisible();
				updateListCount();
				mFilterBarEnabled = true;

			}
		}

		@Override
		public void onPanelExpanded(View panel) {
			DebugLog.i(TAG, "onPanelExpanded");
			updatePushBar();
			resetDistancePanel();
			resetActivityPanel();
			makeVirtualDotsVisible();
			distanceDots.get(mDistanceIndex).setImageResource(
					R.drawable.place_filter_rounded);
			activityDots.get(mActivityIndex).setImageResource(
					R.drawable.place_filter_rounded);
			if (mPointerGap == 0) {
				Rect rect1 = new Rect();
				Rect rect2 = new Rect();
				activityDots.get(0).getGlobalVisibleRect(rect1);
				activityDots.get(1).getGlobalVisibleRect(rect2);
				mPointerGap = rect2.centerX() - rect1.centerX();
			}

		}

		@Override
		public void onPanelCollapsed(View panel) {
			DebugLog.i(TAG, "onPanelCollapsed");
			panelCollapsed = true;
			if (adAvailable) {
				findViewById(R.id.bannerview).setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void onPanelAnchored(View panel) {
			DebugLog.i(TAG, "onPanelAnchored");
		}
	}

	/**
	 * A y of 0 means resetDistancePanel has not placed the pointer yet. Only the distance
	 * pointer's y is checked, and both pointers follow that result.
	 */
	private void makeVirtualDotsVisible() {
		if (mDistancePointerLP.y != 0) {
			mDistancePointer.setVisibility(View.VISIBLE);
			mActivityPointer.setVisibility(View.VISIBLE);
		}
	}

	private void makeVirtualDotsInvisible() {
		mDistancePointer.setVisibility(View.INVISIBLE);
		mActivityPointer.setVisibility(View.INVISIBLE);
	}

	/**
	 * The dot first takes the pointer's size as its minimum, then its on-screen centre becomes the
	 * pointer's x. For example, on a 1080-pixel-wide screen a dot centred at 300 gives x = 300 -
	 * 540 = -240. The y is taken from the bar line only while it is still 0, so later calls move
	 * the pointer only horizontally.
	 */
	private void resetDistancePanel() {
		ImageView dot = distanceDots.get(mDistanceIndex);

		Rect rect = new Rect();
		dot.setMinimumHeight(mDistancePointer.getHeight());
		dot.setMinimumWidth(mDistancePointer.getWidth());
		dot.getGlobalVisibleRect(rect);
		// CHECKSTYLE:OFF
		int midX = rect.centerX() - mScreenWidth / 2;
		ImageView barLine = (ImageView) findViewById(R.id.filter_line);
		barLine.getGlobalVisibleRect(rect);
		// For example, a bar line centred at 600 on a 1920-pixel-tall screen, measuring 4 pixels
		// high, gives 600 - 960 - 4 = -364.
		mDistanceBarCenterY = rect.centerY() - mScreenHeight / 2
				- barLine.getMeasuredHeight();
		mFilterEndX = rect.right;
		LinearLayout layout = (LinearLayout) dot.getParent();
		LinearLayout l = (LinearLayout) layout.getParent();
		removeFilterHighlight(l);
		hightlightFilter((TextView) layout.getChildAt(0),
				(TextView) layout.getChildAt(2));
		mDistancePointerLP.x = midX;
		if (mDistancePointerLP.y == 0) {
			mDistancePointerLP.y = mDistanceBarCenterY;
		}
		mWindowManager.updateViewLayout(mDistancePointer, mDistancePointerLP);
		// CHECKSTYLE:ON
	}

	/**
	 * Works like resetDistancePanel for the place-type bar, but it does not update mFilterEndX, so
	 * dragging on both bars is limited by the distance bar's right edge.
	 */
	private void resetActivityPanel() {
		ImageView dot = activityDots.get(mActivityIndex);
		Rect rect = new Rect();

		dot.setMinimumHeight(mActivityPointer.getHeight());
		dot.setMinimumWidth(mActivityPointer.getWidth());
		dot.getGlobalVisibleRect(rect);
		// CHECKSTYLE:OFF
		int midX = rect.centerX() - mScreenWidth / 2;
		mActivityPointerLP.x = midX;
		LinearLayout layout = (LinearLayout) dot.getParent();
		LinearLayout l = (LinearLayout) layout.getParent();
		removeFilterHighlight(l);
		hightlightFilter((TextView) layout.getChildAt(0),
				(TextView) layout.getChildAt(2));

		ImageView barLine = (ImageView) findViewById(R.id.type_filter_line);
		barLine.getGlobalVisibleRect(rect);
		int midY = rect.centerY() - mScreenHeight / 2
				- barLine.getMeasuredHeight();
		if (mActivityPointerLP.y == 0) {
			mActivityPointerLP.y = midY;
		}
		mWindowManager
				.updateViewLayout(mActivityPointer, mActivityPointerLP);
		// CHECKSTYLE:ON
	}

	/**
	 * Drag handler shared by both pointers. A press records the touch point and, when aPosX is 0
	 * after reset(), seeds aPosX from the window's current x. Each move adds the change in x to
	 * aPosX and moves the window only while its centre stays inside the limits. Vertical motion
	 * builds up in aPosY but is never applied, so the pointers move only sideways. It always
	 * returns true to keep receiving the gesture.
	 */
	private class TouchListener implements OnTouchListener {
		private static final int INVALID_POINTER_ID = -1;
		private float aLastTouchX;
		private float aLastTouchY;
		protected float aPosX;
		private float aPosY;
		private int mActivePointerId = INVALID_POINTER_ID;

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			LayoutParams lp = (LayoutParams) view.getLayoutParams();

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {

				DebugLog.d(TAG, "action down");

				mActivePointerId = event.getPointerId(0);
				final float x = event.getX(mActivePointerId);
				final float y = event.getY(mActivePointerId);

				// Remember where we started (for dragging)
				aLastTouchX = x;
				aLastTouchY = y;

				if (aPosX == 0) {
					aPosX = lp.x;
				}

				break;
			}

			case MotionEvent.ACTION_MOVE: {

				final int pointerIndexMove = event
						.findPointerIndex(mActivePointerId);
				DebugLog.d(TAG, "action move");
				final float xMove = event.getX(pointerIndexMove);
				final float yMove = event.getY(pointerIndexMove);

				// Calculate the distance moved
				final float dx = xMove - aLastTouchX;
				final float dy = yMove - aLastTouchY;

				aPosX += dx;
				aPosY += dy;

				DebugLog.d(TAG, "we moved");
				// Keep the pointer inside the filter bar
				if (((mScreenWidth / 2) + aPosX > (mScreenWidth / 10))
						&& ((mScreenWidth / 2) + aPosX < (mFilterEndX - (mScreenWidth / 10)))) {
					lp.x = (int) aPosX;
				}

				mWindowManager.updateViewLayout(view, lp);

				break;
			}
			case MotionEvent.ACTION_UP: {
				DebugLog.d(TAG, "action up");
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				mActivePointerId = INVALID_POINTER_ID;
				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {

				// The action's index bits hold which finger lifted; if it was the tracked finger,
				// tracking moves to the other of the first two fingers.
				final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = event.getPointerId(pointerIndex);
				if (pointerId == mActivePointerId) {
					// This was our active pointer going up. Choose a new
					// active pointer and adjust accordingly.
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					mActivePointerId = event.getPointerId(newPointerIndex);

				}
				break;
			}
			}

			return true;
		}

		/**
		 * Called after each release so the next drag seeds its position from the window again.
		 */
		protected void reset() {
			aPosX = 0;
			aPosY = 0;
			aLastTouchX = 0;
			aLastTouchY = 0;
		}

	}

	private class DistanceDotTouchListener extends TouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// The base handler runs first, so on release lp.x holds the last dragged position.
			// That x is turned back into a screen position, snapped to a dot, and the pointer is
			// moved exactly over that dot before the list is re-queried.
			super.onTouch(view, event);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP: {

				LayoutParams lp = (LayoutParams) view.getLayoutParams();
				// For example, lp.x = -240 on a 1080-pixel-wide screen gives 300.
				int mid = lp.x + mScreenWidth / 2;
				mDistanceIndex = justifyPointer(mid, mDistancePointerLP,
						distanceDots, mDistanceIndex);
				resetDistancePanel();
				reset();
				updatePlaceList();
				updateListCount();

				break;
			}
			}
			return true;
		}
	}

	private class ActivityDotTouchListener extends TouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Same release flow as the distance pointer, using the place-type dots and index.
			super.onTouch(view, event);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP: {

				LayoutParams lp = (LayoutParams) view.getLayoutParams();
				int mid = lp.x + mScreenWidth / 2;
				mActivityIndex = justifyPointer(mid, mActivityPointerLP,
						activityDots, mActivityIndex);
				resetActivityPanel();
				reset();
				updatePlaceList();
				updateListCount();
				break;
			}
			}
			return true;
		}
	}

	// Returns the index of the dot nearest to ax, or currentIndex if none is close enough
	private int justifyPointer(int ax, LayoutParams pointer,
			ArrayList<ImageView> points, int currentIndex) {
		// Scans the dots in order and takes the first whose centre lies within half of
		// mPointerGap. For example, with a gap of 120, ax 300 and centres at 180 and 300, dot 0 is
		// 120 away (more than 60) and dot 1 is 0 away, so index 1 is returned. If no dot is close
		// enough, currentIndex comes back and the caller puts the pointer back over the old dot.
		int index = currentIndex;
		for (int i = 0; i < points.size(); i++) {
			View dotView = points.get(i);
			Rect dotRect = new Rect();
			dotView.getGlobalVisibleRect(dotRect);
			int gap = Math.abs(ax - dotRect.centerX());
			if (gap <= mPointerGap / 2) {
				points.get(index).setMinimumHeight(dotView.getHeight());
				points.get(currentIndex).setMinimumWidth(dotView.getWidth());
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Returns to places mode. It clears nearby display, re-queries with the current filters,
	 * rebuilds the drawer adapter so row 0 is highlighted and the favourites count is fresh, and
	 * shows search and the filter button again. It needs mSearchView, which the menu callbacks
	 * set.
	 */
	private void setPlaceView() {

		adapter.setNearBy(false);
		updatePlaceList();
		updateListCount();
		state = STATE.PLACES;
		mNDSelectedIndex = 0;
		mNavigationDrawer.setAdapter(new NDAdapter());
		adapter.notifyDataSetChanged();
		((TextView) mActionBarlayout.getChildAt(1)).setText(R.string.places);
		mSearchView.setVisibility(View.VISIBLE);
		findViewById(R.id.filter_layout).setVisibility(View.VISIBLE);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mAdvReceiver);
		// The pointer windows exist once the task posted in onCreate has run.
		if (mActivityPointerLP != null) {
			mWindowManager.removeView(mDistancePointer);
			mWindowManager.removeView(mActivityPointer);
		}
		// Disconnecting and closing the shared database helper come after the windows are removed;
		// the helper is looked up again here rather than kept in a field.
		mLocationClient.disconnect();
		DatabaseHelper.getDatabaseHelper(this).close();
	}

	/**
	 * Runs every time the menu is prepared, so the search view is fetched again and its listeners
	 * attached again. Opening search collapses the filter panel if it is showing, closes the
	 * drawer, and hides the title and filter button; onClose and closeSearchIfOpen bring them
	 * back.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mSearchMenuItem = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) mSearchMenuItem.getActionView();
		// The platform's internal search button id is found by name because it is not in the
		// public R class.
		int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
		ImageView v = (ImageView) mSearchView.findViewById(searchImgId);
		v.setImageResource(R.drawable.search);
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnCloseListener(this);
		mSearchView.setOnSearchClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mFilterBarEnabled) {
					mSlidingLayout.collapsePane();
				}
				if (drawerLayout.isDrawerOpen(Gravity.START)) {
					drawerLayout.closeDrawer(Gravity.START);
				}
				mActionBarlayout.getChildAt(1).setVisibility(View.GONE);
				findViewById(R.id.filter_layout).setVisibility(View.GONE);
			}
		});
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Links the search view to the searchable configuration of this activity and recolours the
	 * platform's internal search plate and text; the null checks skip recolouring on layouts that
	 * lack those internal views.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.one_day_outing, menu);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		mSearchView = (SearchView) menu.findItem(R.id.action_search)
				.getActionView();
		mSearchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));
		int searchPlateId = mSearchView.getContext().getResources()
				.getIdentifier("android:id/search_plate", null, null);

		View searchPlate = mSearchView.findViewById(searchPlateId);
		if (searchPlate != null) {
			searchPlate.setBackgroundColor(Color.WHITE);
			int searchTextId = searchPlate.getContext().getResources()
					.getIdentifier("android:id/search_src_text", null, null);
			TextView searchText = (TextView) searchPlate
					.findViewById(searchTextId);
			if (searchText != null) {
				searchText.setTextColor(getResources().getColor(
						R.color.odo_theme_primary_color));
				searchText.setHintTextColor(Color.WHITE);
			}
		}

		return true;
	}

	@Override
	protected void onStart() {
		// The cursor is requeried and the drawer adapter rebuilt so that favourite changes made on
		// other screens show up here.
		super.onStart();
		if (adapter != null && adapter.getCursor() != null) {
			adapter.getCursor().requery();
		}
		if (mNavigationDrawer != null) {
			mNavigationDrawer.setAdapter(new NDAdapter());
		}
	}

	@Override
	public void onClick(View v) {
		// The app-scheme page link is tried first. If no app handles it, startActivity throws and
		// the catch opens the web page instead. Mail uses a chooser with a preset recipient and
		// subject, and the navigation button toggles the drawer.
		switch (v.getId()) {
		case R.id.btn_fb:
			try {
				// CHECKSTYLE:OFF
				Intent myIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("fb://page/100000000000000"));
				startActivity(myIntent);
				// CHECKSTYLE:ON
			} catch (Exception e) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.facebook.com/ExamplePage"));
				startActivity(myIntent);
			}
			break;

		case R.id.btn_mail:

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(
					android.content.Intent.EXTRA_EMAIL,
					new String[] { "feedback@mail.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Feedback");
			startActivity(Intent.createChooser(emailIntent, "Feedback"));

			break;
		case R.id.btn_navigation:
			if (!drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.openDrawer(Gravity.START);
			} else {
				drawerLayout.closeDrawer(Gravity.START);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Search ignores the filter indices and queries names directly. One character matches names
	 * that start with it and longer text matches anywhere; for example "a" becomes like 'a%' and
	 * "lake" becomes like '%lake%'. Empty or null text leaves the list empty through a null cursor
	 * and returns false.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		boolean isTextLength = true;
		Cursor cursor;

		if (newText != null && newText.length() > 0) {
			isTextLength = true;
			// Double single quotes so the text stays inside the SQL literal
			String escapedText = newText.replace("'", "''");
			if (newText.length() == 1) {
				newText = "SELECT * FROM Places where place_name like '"
						+ escapedText + "%'";
			} else {
				newText = "SELECT * FROM Places where place_name like '%"
						+ escapedText + "%'";
			}

			cursor = DatabaseHelper.getDatabaseHelper(this).executeRawQuery(
					newText, null);
			adapter.changeCursor(cursor);
			adapter.notifyDataSetChanged();
		} else {
			isTextLength = false;
			adapter.changeCursor(null);
			adapter.notifyDataSetChanged();
		}

		return isTextLength;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return true;
	}

	@Override
	public boolean onClose() {
		setPlaceView();
		mActionBarlayout.getChildAt(1).setVisibility(View.VISIBLE);
		findViewById(R.id.filter_layout).setVisibility(View.VISIBLE);
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		if (mFilterBarEnabled) {
			mSlidingLayout.collapsePane();
		} else if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else {
			Intent intent = new Intent(getApplicationContext(),
					DetailActivity.class);
			intent.putExtra("cursor_id", (Integer) v.getTag());
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		if (state == STATE.FAVOURITES || state == STATE.NEARBY) {
			setPlaceView();
		} else if (mFilterBarEnabled) {
			mSlidingLayout.collapsePane();
		} else if (!mSearchView.isIconified()) {
			closeSearchIfOpen();
		} else if (mViewFlipper.getDisplayedChild() == FLIPPER_CHILD_ABOUT) {
			mViewFlipper.setDisplayedChild(FLIPPER_CHILD_LIST);
			setPlaceView();
		} else if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * newView fills the row as well as creating it, and CursorAdapter then calls bindView for that
	 * same row, so both methods carry the same binding steps.
	 */
	private static class ODOListAdapter extends CursorAdapter {

		/**
		 * When true, the distance column shows the nearby column written by NearByTask instead of
		 * distance.
		 */
		private boolean isNearyByMode;

		public ODOListAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		public void setNearBy(boolean flag) {
			isNearyByMode = flag;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			DebugLog.d(TAG, "ODOListAdapter::bindView");
			RelativeLayout list_Item = (RelativeLayout) view;
			TextView title = (TextView) list_Item.getChildAt(1);
			TextView distance = (TextView) list_Item.getChildAt(2);
			TextView type = (TextView) list_Item.getChildAt(3);
			// CHECKSTYLE:OFF
			View like = list_Item.getChildAt(4);

			// A favourites value of 1 shows the like marker; any other value hides it and frees
			// its space.
			int fav = cursor.getInt(cursor.getColumnIndex("favourites"));
			if (fav == 1) {
				like.setVisibility(View.VISIBLE);
			} else {
				like.setVisibility(View.GONE);
			}

			title.setText(cursor.getString(cursor.getColumnIndex("place_name")));
			if (isNearyByMode) {
				distance.setText(cursor.getString(cursor
						.getColumnIndex("nearby")) + " km");
			} else {
				distance.setText(cursor.getString(cursor
						.getColumnIndex("distance")) + " km");
			}
			type.setText(cursor.getString(cursor.getColumnIndex("detail_type")));
			ImageView tumbView = (ImageView) list_Item.getChildAt(0);
			// The image is cleared before decoding so that a reused row never keeps the previous
			// place's picture; when no asset exists the stream is null and the row stays without
			// an image.
			tumbView.setImageBitmap(null);
			InputStream is = getImageInputStream(context, title.getText(),
					cursor);
			Bitmap tumbImage = BitmapFactory.decodeStream(is);
			closeImageInputStream(is);
			tumbView.setImageBitmap(tumbImage);
			// The row id from column 0 becomes the view tag that onItemClick passes on as
			// cursor_id.
			list_Item.setTag(cursor.getInt(0));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			DebugLog.d(TAG, "ODOListAdapter::newView()");
			RelativeLayout list_Item = (RelativeLayout) inflator.inflate(
					R.layout.list_item, null);
			TextView title = (TextView) list_Item.getChildAt(1);
			TextView distance = (TextView) list_Item.getChildAt(2);
			TextView type = (TextView) list_Item.getChildAt(3);
			// CHECKSTYLE:OFF
			View like = list_Item.getChildAt(4);

			int fav = cursor.getInt(cursor.getColumnIndex("favourites"));
			if (fav == 1) {
				like.setVisibility(View.VISIBLE);
			} else {
				like.setVisibility(View.GONE);
			}

			title.setText(cursor.getString(cursor.getColumnIndex("place_name")));
			if (isNearyByMode) {
				distance.setText(cursor.getString(cursor
						.getColumnIndex("nearby")) + " km");
			} else {
				distance.setText(cursor.getString(cursor
						.getColumnIndex("distance")) + " km");
			}
			type.setText(cursor.getString(cursor.getColumnIndex("detail_type")));
			ImageView tumbView = (ImageView) list_Item.getChildAt(0);
			tumbView.setImageBitmap(null);
			InputStream is = getImageInputStream(context, title.getText(),
					cursor);
			Bitmap tumbImage = BitmapFactory.decodeStream(is);
			closeImageInputStream(is);
			tumbView.setImageBitmap(tumbImage);
			list_Item.setTag(cursor.getInt(0));
			return list_Item;
		}

		/**
		 * Thumbnails are asset files named thumbs/ plus the place title plus .jpg; a missing file
		 * gives null rather than an exception.
		 */
		private InputStream getImageInputStream(Context context,
				CharSequence title, Cursor cursor) {
			InputStream is = null;
			try {
				// CHECKSTYLE:OFF
				is = context.getAssets().open("thumbs/" + title + ".jpg");
				// CHECKSTYLE:ON
			} catch (IOException e) {
			}
			return is;
		}

		private void closeImageInputStream(InputStream is) {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * The origin is "latitude,longitude". The google_identity of every row is gathered in cursor
	 * order, then each batch is joined with '|', its last '|' is cut off, spaces become '+' and
	 * '&' becomes "and". For example, ids A, B and C give "A|B|C|", which becomes "A|B|C".
	 */
	private void setLocation(Location loc) {

		String origins = loc.getLatitude() + "," + loc.getLongitude();
		DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper(this);
		Cursor c = dbHelper.getPlaceList("Places",
				new String[] { "google_identity" }, null, null, null, null,
				null);
		c.moveToFirst();
		// Place ids are split into two batches, set1 for the first 26 rows and set2 for the rest,
		// and each batch goes to its own distance-matrix request.
		String[] set1 = new String[Math.min(c.getCount(), 26)];
		String[] set2 = new String[Math.max(c.getCount() - 26, 0)];
		int i = 0;
		do {
			if (i < 26) {
				set1[i] = c.getString(c.getColumnIndex("google_identity"));
			} else {
				set2[i - 26] = c.getString(c.getColumnIndex("google_identity"));
			}
			i++;
		} while (c.moveToNext());
		c.close();

		adapter.setNearBy(true);
		StringBuffer buff = new StringBuffer();
		StringBuffer buff2 = new StringBuffer();

		for (String temp : set1) {
			buff.append(temp).append("|");
		}
		// CHECKSTYLE:OFF
		for (String temp : set2) {
			buff2.append(temp).append("|");
		}
		// CHECKSTYLE:ON
		new NearByTask().execute(origins.replace(' ', '+'), buff.toString()
				.substring(0, buff.length() - 1).replace(' ', '+')
				.replaceAll("&", "and"), "1");
		new NearByTask().execute(origins.replace(' ', '+'), buff2.toString()
				.substring(0, Math.max(buff2.length() - 1, 0)).replace(' ', '+')
				.replaceAll("&", "and"), "27");
	}

	private class NearByTask extends AsyncTask<String, Void, Integer> {

		@Override
		// CHECKSTYLE:OFF
		protected Integer doInBackground(String... params) {
			// Parameters are origin, destinations and starting _id. Each distance is written to
			// the next _id, so the results must come back in the order the destinations were sent.
			// For example, 1500 m is stored as 1, and 0 stays 0, which the nearby query skips.
			ArrayList<Integer> distanceList = GMapUtils.getDistanceMatrix(
					params[0], params[1]);
			int i = Integer.valueOf(params[2]);
			for (Integer distance : distanceList) {
				ContentValues cv = new ContentValues();
				// Distances come back as whole metres and are stored as whole kilometres by
				// integer division, so 49999 m is saved as 49. The nearby list shows rows under 50
				// km and skips 0 (no distance), so anything closer than 1 km is saved as 1.
				cv.put("nearby", distance > 0 && distance < 1000 ? 1 : Math.abs(distance / 1000));
				DatabaseHelper.getDatabaseHelper(OneDayOutingActivity.this)
						.update("Places", cv, "_id =?",
								new String[] { Integer.toString(i++) });

			}
			return i;
		}
		// CHECKSTYLE:ON

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Runs on the main thread once per task. Only the second completion loads rows with
			// nearby below 50 and not 0, sorted nearest first, and dismisses the progress dialog
			// that drawer item 1 created.
			nearbyCount++;
			if (nearbyCount == 2) {
				Cursor cursor = DatabaseHelper.getDatabaseHelper(
						OneDayOutingActivity.this).getPlaceList("Places", null,
						"nearby < ? AND nearby != 0",
						new String[] { Integer.toString(50) }, null, null,
						"nearby");
				adapter.changeCursor(cursor);
				adapter.notifyDataSetChanged();
				mProgressDialog.dismiss();
				nearbyCount = 0;
			}

		}

	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {

	}

	@Override
	public void onConnected(Bundle arg0) {
		try {
			// Any exception here, including a null last location reaching setLocation, shows the
			// GPS dialog, returns to places mode and dismisses the progress dialog.
			setLocation(mLocationClient.getLastLocation());
		} catch (Exception e) {
			ODOInfoDialog
					.newInstance(this, 1,
							getString(R.string.message_alert_gps_disabled),
							false).show(getSupportFragmentManager(), null);
			setPlaceView();
			mProgressDialog.dismiss();
		}

	}

	@Override
	public void onDisconnected() {

	}

	private void closeSearchIfOpen() {

		// Acts only when the search view is expanded: it collapses it, returns to places mode and
		// shows the title again.
		if (!mSearchView.isIconified()) {
			mSearchView.onActionViewCollapsed();
			setPlaceView();
			mActionBarlayout.getChildAt(1).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Drawer rows come from Constants.ND_ITEMS and ND_PICS. Each call inflates a new row without
	 * reusing convertView, and the selected row gets the primary colours, the selected icon and
	 * the inverse background.
	 */
	private class NDAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return Constants.ND_ITEMS.length;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
					R.layout.nd_item, null);
			ImageView imageView = (ImageView) layout.getChildAt(0);
			TextView
			// CHECKSTYLE:OFF
			nd_title = (TextView) layout.findViewById(R.id.nd_label), // CHECKSTYLE:ON
			nd_fav_count = (TextView) layout.findViewById(R.id.fav_count);
			imageView.setImageResource(Constants.ND_PICS[position]);
			nd_title.setText(Constants.ND_ITEMS[position]);
			nd_title.setTextColor(getResources().getColor(R.color.odo_theme_secondary_color));
			nd_fav_count.setTextColor(getResources().getColor(R.color.odo_theme_secondary_color));
			layout.setBackgroundColor(getResources().getColor(R.color.nd_background));
			// Row 2 counts favourites with a query that returns one row per favourite, so the
			// cursor's row count is the number shown; rebuilding the adapter in onStart and
			// setPlaceView keeps it current.
			if (position == 2) {
				String query = "SELECT favourites FROM Places where favourites = "
						+ 1;
				Cursor cursor = DatabaseHelper
						.getDatabaseHelper(OneDayOutingActivity.this)
						.executeRawQuery(query, null);
				cursor.moveToFirst();
				nd_fav_count.setText(Integer.toString(cursor.getCount()));
				cursor.close();
				nd_fav_count.setVisibility(View.VISIBLE);
			}
			if (position == mNDSelectedIndex) {
				nd_title
						.setTextColor(getResources().getColor(R.color.odo_theme_primary_color));
				nd_fav_count.setTextColor(getResources().getColor(R.color.odo_theme_primary_color));
				imageView
						.setImageResource(Constants.ND_PICS_SELCTED[position]);
				layout.setBackgroundColor(getResources().getColor(R.color.nd_background_inverse));
			}

			return layout;
		}
	}
	// Navigation Drawer(ND)
	private class NDItemClickListener implements OnItemClickListener {

		/**
		 * Highlights the chosen row and closes any open search before switching modes. When search
		 * was open, closing it runs setPlaceView, which moves the highlight back to row 0.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			mNDSelectedIndex = position;
			((BaseAdapter) mNavigationDrawer.getAdapter())
					.notifyDataSetChanged();
			closeSearchIfOpen();

			switch (position) {
			case 0:
				state = STATE.PLACES;
				// Loads the unfiltered list ordered by distance; the filter indices keep their
				// values and apply again at the next updatePlaceList.
				adapter.changeCursor(DatabaseHelper.getDatabaseHelper(
						OneDayOutingActivity.this).getPlaceList(null, null,
						null, null, null, null, "distance"));
				adapter.notifyDataSetChanged();
				((TextView) mActionBarlayout.getChildAt(1))
						.setText(R.string.places);
				mSearchView.setVisibility(View.VISIBLE);
				findViewById(R.id.filter_layout).setVisibility(View.VISIBLE);
				adapter.setNearBy(false);
				break;
			case 1:
				state = STATE.NEARBY;
				// Without a network the dialog is shown and the view returns to places. Otherwise
				// a progress dialog that cannot be cancelled stays up until the second NearByTask
				// finishes or onConnected fails, and connect() starts that chain.
				if (!Utilities
						.checkInternetAvailable(OneDayOutingActivity.this)) {
					ODOInfoDialog dialog = ODOInfoDialog
							.newInstance(
									OneDayOutingActivity.this,
									0,
									getResources()
											.getString(
													R.string.error_network_unavailable),
									false);
					dialog.show(getSupportFragmentManager(), "d");
					setPlaceView();

					break;
				}

				drawerLayout.closeDrawer(Gravity.START);
				mProgressDialog = new ProgressDialog(OneDayOutingActivity.this);
				mProgressDialog.setMessage(String.format(
						getString(R.string.message_progress_nearby),
						Integer.valueOf(50)));
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				mLocationClient.connect();

				((TextView) mActionBarlayout.getChildAt(1))
						.setText(R.string.nearby);
				mSearchView.setVisibility(View.INVISIBLE);
				findViewById(R.id.filter_layout).setVisibility(View.GONE);

				break;
			case 2:
				// Shows rows with favourites = 1 ordered by distance, and hides search and the
				// filter button while this mode is active.
				state = STATE.FAVOURITES;
				adapter.changeCursor(DatabaseHelper.getDatabaseHelper(
						OneDayOutingActivity.this).getPlaceList("Places", null,
						"favourites=?", new String[] { Integer.toString(1) },
						null, null, "distance"));
				adapter.notifyDataSetChanged();
				((TextView) mActionBarlayout.getChildAt(1))
						.setText(R.string.favourites);
				mSearchView.setVisibility(View.INVISIBLE);
				adapter.setNearBy(false);
				findViewById(R.id.filter_layout).setVisibility(View.GONE);
				break;

			case 3:
				state = STATE.ABOUT;
				// The about page replaces the list in the flipper; search is hidden, but the
				// filter button is left as it was.
				mViewFlipper.setDisplayedChild(FLIPPER_CHILD_ABOUT);
				mSearchView.setVisibility(View.INVISIBLE);
				((TextView) mActionBarlayout.getChildAt(1))
						.setText(R.string.about);
				break;
			}

			// Every choice other than about returns the flipper to the list if the about page is
			// showing.
			if (position != 3) {
				if (mViewFlipper.getDisplayedChild() == FLIPPER_CHILD_ABOUT) {
					mViewFlipper.setDisplayedChild(FLIPPER_CHILD_LIST);
				}
			}
			drawerLayout.closeDrawers();

		}
	}

}
