// Stand-in for the Facebook SDK 3's Session, which can't be had here: sign-in and permissions
// against the in-process StandInGraph. As with the real sign-in, the result reaches the status
// callbacks later, on the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;

    private final String mApplicationId;
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private final List<String> mPermissions = new ArrayList<String>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;

    private Session(String applicationId) {
        mApplicationId = applicationId;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(mPermissions));
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void addCallback(StatusCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    /** Signs in the stand-in user with the read permissions asked for. */
    public void openForRead(final OpenRequest request) {
        // Unlike the SDK's openForRead, which starts the Facebook login activity and needs its
        // result passed to onActivityResult, this stub grants the requested permissions with no
        // login screen.
        mState = SessionState.OPENING;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAccessToken = StandInGraph.signIn(mApplicationId);
                mPermissions.addAll(request.mPermissions);
                changeState(SessionState.OPENED);
            }
        });
    }

    /** Grants the publish permissions asked for. */
    public void requestNewPublishPermissions(final NewPermissionsRequest request) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPermissions.addAll(request.mPermissions);
                changeState(SessionState.OPENED_TOKEN_UPDATED);
            }
        });
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data) {
        // Always false in this stub, while the SDK's method handles the login result for its own
        // request code and then returns true.
        return false;
    }

    private void changeState(SessionState state) {
        mState = state;
        for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            callback.call(this, state, null);
        }
    }

    public static class Builder {
        private String mApplicationId;

        /**
         * The context is ignored here, whereas the SDK's Builder can read the application id from
         * the manifest when none is set.
         */
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(mApplicationId);
        }
    }

    public static class OpenRequest {
        private final List<String> mPermissions = new ArrayList<String>();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(String... permissions) {
            mPermissions.clear();
            mPermissions.addAll(Arrays.asList(permissions));
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> mPermissions;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            mPermissions = Arrays.asList(permissions);
        }
    }
}
