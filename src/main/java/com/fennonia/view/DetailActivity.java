/*
 * Shows one row of the Places table: its name, description and extra info, a swipeable gallery of
 * asset images with a tagline per image, and buttons that toggle the favourite flag, open map
 * directions and start a Facebook event. onCreate first loads the row named by the intent extra
 * into fields, then wires the buttons and builds the pager, whose adapter reads images and
 * tags.txt from the asset folder named after the place title, so init must run before the adapter
 * is created. The Facebook button opens or reuses the active session, and the status callback asks
 * for create_event permission and, once it is granted, opens the event screen with the title and
 * description.
 */
package com.fennonia.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.fennonia.db.DatabaseHelper;
import com.fennonia.util.DebugLog;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class DetailActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra key holding the Places row _id; when the extra is absent, 0 is used.
     */
    public static final String EXTRA_CURSOR_ID = "cursor_id";

    /**
     * Screen height in pixels, set in onCreate; the gallery container is sized to half of it.
     */
    private int mScreenHeight = 0;

    /**
     * Column values of the loaded place, filled by init; mTitle also names the asset folder and
     * replaces empty taglines.
     */
    private String mDescription, mTitle, mType, mFriendlyAdvice, mGettingThere, mGoogleIdAddress;

    private int mCursorId;

    private ViewFlipper flipper;
    /**
     * One tagline per gallery image, filled by the adapter constructor from tags.txt in image
     * order; entries without a line stay null until a page event replaces them with the title.
     */
    private String[] tagLines;

    private ImageButton btnFav;
    private Button btnDescription, btnInfo;
    private ViewPager viewPager;

    /**
     * Mirrors the favourites column; toggleFavourite flips it only after writing the database.
     */
    private boolean isFavourite;

    /**
     * One callback instance, added to the active Facebook session each time createSession runs.
     */
    private SessionStatusCallback statusCallback = new SessionStatusCallback();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_page);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        mScreenHeight = metrics.heightPixels;
        mCursorId = getIntent().getIntExtra(EXTRA_CURSOR_ID, 0);
        getActionBar().hide();
        // Loads the row before anything below reads mTitle, mDescription or isFavourite; its view
        // lookup works because setContentView already ran.
        init();

        btnDescription = (Button) findViewById(R.id.btn_desc);
        btnInfo = (Button) findViewById(R.id.btn_info);
        btnFav = (ImageButton) findViewById(R.id.btn_add_fav);

        btnDescription.setOnClickListener(this);
        findViewById(R.id.btn_fb_event).setOnClickListener(this);
        btnInfo.setOnClickListener(this);
        btnFav.setOnClickListener(this);

        final ImageButton btnMap = (ImageButton) findViewById(R.id.btn_map);
        btnMap.setOnClickListener(this);

        updateFavBtn();

        flipper = (ViewFlipper) findViewById(R.id.flipper);
        // Starts on the description tab; it needs btnDescription and btnInfo assigned above
        // because it changes their enabled state and colours.
        updateDescriptionView();
        viewPager = (ViewPager) findViewById(R.id.picture_big);
        viewPager.setAdapter(new ODOPageAdapter(this));

        // The pager's parent is assumed to sit in a LinearLayout, as the cast requires; a
        // 1920-pixel-high screen gives it a height of 960 pixels.
        final View parent = (View) viewPager.getParent();
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent.getLayoutParams();
        params.height = mScreenHeight / 2;
        parent.setLayoutParams(params);

        final CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A blank tagline is replaced with the title and kept in the array, so later
                // visits to the page show the title directly.
                if (tagLines[position] == null || tagLines[position].trim().length() == 0) {
                    tagLines[position] = mTitle;
                }
                ((TextView) findViewById(R.id.desc_tagline)).setText(tagLines[position]);
            }

            @Override
            public void onPageScrolled(int position, float arg1, int arg2) {
                // Same fallback while dragging; position is the page at the left of the scroll
                // offset, so the caption follows that page during the swipe.
                if (tagLines[position] == null || tagLines[position].trim().length() == 0) {
                    tagLines[position] = mTitle;
                }

                if (tagLines != null && tagLines.length > 0) {
                    ((TextView) findViewById(R.id.desc_tagline))
                            .setText(tagLines[position]);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // Facebook
        try {
            // Hashes each signing certificate of this package with SHA and logs it in Base64, the
            // key hash form used when registering an app with Facebook; failures only print the
            // stack trace.
            PackageInfo info = getPackageManager()
                    .getPackageInfo(getPackageName(),
                            PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                DebugLog.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    private void init() {
        // Selects the Places row whose _id equals the intent extra; mCursorId is an int, so only
        // digits go into the string.
        final String query = "SELECT * FROM Places WHERE _id=" + mCursorId;
        final Cursor cursor = DatabaseHelper.getDatabaseHelper(this).executeRawQuery(
                query, null);
        // Columns below are read from the first row by name.
        cursor.moveToFirst();
        mDescription = cursor.getString(cursor.getColumnIndex("place_description"));
        mType = cursor.getString(cursor.getColumnIndex("detail_type"));
        mFriendlyAdvice = cursor.getString(cursor.getColumnIndex("friendly_advice"));
        mGettingThere = cursor.getString(cursor.getColumnIndex("direction"));
        mTitle = cursor.getString(cursor.getColumnIndex("place_name"));
        ((TextView) findViewById(R.id.desc_title)).setText(mTitle);

        mGoogleIdAddress = cursor.getString(cursor.getColumnIndex("google_identity"));
        // Any nonzero stored value counts as a favourite; the cursor is closed only after every
        // column has been read.
        isFavourite = cursor.getInt(cursor.getColumnIndex("favourites")) != 0;
        cursor.close();
    }

    /**
     * Opens Google Maps directions with google_identity as the destination: spaces become '+' and
     * Uri.encode leaves '+' and ',' unescaped, so "Main St, Town" is sent as "Main+St,+Town".
     */
    private void showDirection() {
        final Intent intent = new Intent(
                android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?&daddr="
                        + Uri.encode(mGoogleIdAddress.replace(' ', '+'), "+,")));
        startActivity(intent);
    }

    /**
     * Filled like icon when the place is a favourite, the normal menu icon otherwise.
     */
    private void updateFavBtn() {
        btnFav.setImageResource(isFavourite ? R.drawable.like
                : R.drawable.left_menu_favourites_normal);
    }

    /**
     * Shows flipper child 0 and disables its own tab button so the active tab cannot be pressed
     * again, giving it the theme colour; updateInfoView does the reverse.
     */
    private void updateDescriptionView() {
        flipper.setDisplayedChild(0);
        final TextView descView = (TextView) findViewById(R.id.desc_view);
        descView.setText(mDescription);
        btnDescription.setEnabled(false);
        btnInfo.setEnabled(true);
        btnDescription.setTextColor(getResources().getColor(R.color.odo_theme_primary_color));
        btnInfo.setTextColor(getResources().getColor(R.color.secondary_text_color));
    }

    /**
     * Shows flipper child 1 with type, friendly advice and directions; the advice and directions
     * sections, label and text, are hidden when their value is null or empty.
     */
    private void updateInfoView() {
        flipper.setDisplayedChild(1);
        final TextView typeView = (TextView) findViewById(R.id.desc_type);
        typeView.setText(mType);

        final TextView friendlyAdviceView = (TextView) findViewById(R.id.desc_friendly_advice);
        friendlyAdviceView.setText(mFriendlyAdvice);

        if (mFriendlyAdvice == null || mFriendlyAdvice.equals("")) {
            findViewById(R.id.desc_friendly_advice_label).setVisibility(View.GONE);
            friendlyAdviceView.setVisibility(View.GONE);
        }

        final TextView getttingThereView = (TextView) findViewById(R.id.desc_getting_there);
        getttingThereView.setText(mGettingThere);
        if (mGettingThere == null || mGettingThere.equals("")) {
            findViewById(R.id.desc_getting_there_label).setVisibility(View.GONE);
            getttingThereView.setVisibility(View.GONE);
        }

        btnDescription.setEnabled(true);
        btnInfo.setEnabled(false);
        btnDescription.setTextColor(getResources().getColor(R.color.secondary_text_color));
        btnInfo.setTextColor(getResources().getColor(R.color.odo_theme_primary_color));
    }

    /**
     * Reacts to session changes: an opened session lacking create_event requests that publish
     * permission, and an opened or token-updated session that has it opens the event screen.
     */
    private class SessionStatusCallback implements Session.StatusCallback {

        public void call(Session session, SessionState state, Exception exception) {
            if (session != null && session.getState() == SessionState.OPENED
                    && !session.getPermissions().contains("create_event")) {
                final Session.OpenRequest openRequest = new Session.OpenRequest(DetailActivity.this);
                openRequest.setPermissions("create_event");
                session.requestNewPublishPermissions(new Session.NewPermissionsRequest(
                        DetailActivity.this, "create_event"));
            } else if (session != null
                    && (session.getState() == SessionState.OPENED || session.getState() == SessionState.OPENED_TOKEN_UPDATED)
                    && session.getPermissions().contains("create_event")) {
                createFBEvent();
            }
        }

    }

    /**
     * Builds every ImageView up front in the constructor and hands the same instances to the
     * pager, so all decoded bitmaps of the place stay in memory together.
     */
    private class ODOPageAdapter extends PagerAdapter {

        private ArrayList<ImageView> views = new ArrayList<ImageView>();

        ODOPageAdapter(final Context context) {
            InputStream is = null;
            final Resources res = context.getResources();
            final AssetManager am = res.getAssets();
            String[] fileList = null;
            try {
                // Lists the files of the asset folder places/<title>.
                fileList = am.list("places/" + mTitle);
            } catch (final IOException e1) {
                e1.printStackTrace();
            }

            final ArrayList<String> imageNames = new ArrayList<String>();

            for (int i = 0; i < fileList.length; i++) {
                // Skips the tags file and any name containing "thumb"; the remaining files become
                // gallery images in listed order.
                if (!fileList[i].equals("tags.txt") && !fileList[i].contains("thumb")) {
                    imageNames.add(fileList[i]);
                }
            }

            // Sized to the image count so tagline i pairs with image i; readLine returns null past
            // the end of the file, leaving null entries for images without a line.
            tagLines = new String[imageNames.size()];
            try {
                final InputStream stream = context.getAssets().open("places/" + mTitle + "/tags.txt");
                final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

                for (int i = 0; i < tagLines.length; i++) {
                    tagLines[i] = reader.readLine();
                }
                reader.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }

            // An image that fails to open is skipped, so views can hold fewer entries than
            // tagLines.
            for (final String imageName : imageNames) {
                try {
                    final String imagePath = "places/" + mTitle + "/" + imageName;
                    is = context.getAssets().open(imagePath);
                    final Bitmap picture = BitmapFactory.decodeStream(is);
                    final ImageView view = new ImageView(context);

                    view.setImageBitmap(picture);
                    view.setScaleType(ImageView.ScaleType.FIT_XY);
                    views.add(view);
                } catch (final IOException ex) {
                    ex.printStackTrace();
                } finally {
                    // Closes the stream after each image, whether decoding succeeded or not.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Removes the page from the pager; the view stays in views and instantiateItem can add it
         * again.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);

        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getCount() {
            return views.size();
        }

        /**
         * Adds the prebuilt view for this position and returns it as the page key, which
         * isViewFromObject matches by identity.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            final View myView = views.get(position);
            ((ViewPager) container).addView(myView);

            return myView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to read.
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; ids with no case are ignored.
        switch (view.getId()) {
            case R.id.btn_desc:
                updateDescriptionView();
                break;
            case R.id.btn_fb_event:

                // createSession may start a login; an already open session opens the event screen
                // now, otherwise statusCallback does so once the session opens with the
                // permission.
                final Session session = createSession();
                if (session.isOpened()) {
                    createFBEvent();
                }
                break;
            case R.id.btn_info:
                updateInfoView();
                break;
            case R.id.btn_add_fav:
                toggleFavourite();
                break;
            case R.id.btn_map:
                showDirection();
                break;
        }

    }

    /**
     * Writes the inverted flag to this row first, then flips the field and icon; with isFavourite
     * true, 0 is stored and the normal icon shown.
     */
    private void toggleFavourite() {
        final ContentValues values = new ContentValues();
        values.put("favourites", isFavourite ? 0 : 1);
        final String where = "_id =?";
        final String args[] = {
                Integer.toString(mCursorId)
        };
        DatabaseHelper.getDatabaseHelper(this).update("Places", values, where, args);
        isFavourite = !isFavourite;
        updateFavBtn();
    }

    /**
     * Reuses the active session unless it is missing or closed, in which case a new one built with
     * the app id from resources becomes active; a session not yet open starts a read login, and
     * the status callback is attached on every call.
     */
    private Session createSession() {
        // start Facebook Login
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        Session activeSession = Session.getActiveSession();
        if (activeSession == null || activeSession.getState().isClosed()) {
            activeSession = new Session.Builder(this).setApplicationId(getString(R.string.app_id))
                    .build();
            Session.setActiveSession(activeSession);
        }
        if (!activeSession.isOpened()) {
            final Session.OpenRequest openRequest = new Session.OpenRequest(this);
            activeSession.openForRead(openRequest);
        }
        if (activeSession != null) {
            activeSession.addCallback(statusCallback);
        }

        return activeSession;

    }

    /**
     * Passes title and description as the "name" and "desc" extras.
     */
    private void createFBEvent() {
        final Intent intent = new Intent(this, FacebookEventActivity.class);
        intent.putExtra("name", mTitle);
        intent.putExtra("desc", mDescription);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the login result to the active session so it can finish opening and notify the
        // status callback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }
}
