package com.fennonia.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

public class GMapUtils {

    private static final String TAG = "GMapUtils";
    private static final String DISTANCE_MATRIX_URL =
            "http://maps.googleapis.com/maps/api/distancematrix/json";

    /**
     * Asks the Distance Matrix service for the distance from origins ("lat,lng") to each
     * '|'-separated destination. Returns metres, one entry per destination in order, 0 where the
     * service gives no distance. Returns an empty list when the service can't be read.
     */
    public static ArrayList<Integer> getDistanceMatrix(String origins, String destinations) {
        ArrayList<Integer> distances = new ArrayList<Integer>();
        try {
            URL url = new URL(DISTANCE_MATRIX_URL + "?origins=" + origins + "&destinations="
                    + destinations.replace("|", "%7C") + "&sensor=false");
            InputStream is = url.openStream();
            String body;
            try {
                body = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
            } finally {
                is.close();
            }
            JSONArray elements = new JSONObject(body).getJSONArray("rows").getJSONObject(0)
                    .getJSONArray("elements");
            for (int i = 0; i < elements.length(); i++) {
                JSONObject distance = elements.getJSONObject(i).optJSONObject("distance");
                distances.add(distance == null ? 0 : distance.getInt("value"));
            }
        } catch (IOException e) {
            DebugLog.e(TAG, "Distance matrix unavailable: " + e);
        } catch (JSONException e) {
            DebugLog.e(TAG, "Distance matrix unreadable: " + e);
        }
        return distances;
    }
}
