// Stand-in for Google Play services' LocationClient, which can't be had here. connect() reports
// onConnected on the main looper, as the real client reports later, unless disconnect() comes
// first; getLastLocation() hands on to the platform's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;

public class LocationClient {

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mConnected = new Runnable() {
        @Override
        public void run() {
            mCallbacks.onConnected(null);
        }
    };

    public LocationClient(Context context, ConnectionCallbacks callbacks,
            OnConnectionFailedListener failedListener) {
        mContext = context;
        mCallbacks = callbacks;
    }

    public void connect() {
        mHandler.post(mConnected);
    }

    /** Drops an onConnected not yet reported, as the real client reports none once disconnected. */
    public void disconnect() {
        mHandler.removeCallbacks(mConnected);
    }

    /** The newest last-known location of the platform's providers, null when there is none. */
    public Location getLastLocation() {
        LocationManager manager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
