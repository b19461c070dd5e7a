// Part of the Facebook SDK 3 stand-in: an in-process Graph API in place of Facebook's servers,
// which can't be reached here. It signs in one stand-in user, stores each event posted to
// /me/events under a new id, records each POST /{event}/invited/{user} for a stored event, and
// lists a few made-up friends and places for the pickers. A run reads back what was posted with
// getEventIds, getEvent and getInvited.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.JsonGraphObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInGraph {

    private static final String[][] FRIENDS = {
            { "200001", "Asha Rao" }, { "200002", "Vikram Shetty" },
            { "200003", "Meera Iyer" }, { "200004", "Rahul Gowda" }
    };

    /** id, name, latitude, longitude */
    private static final String[][] PLACES = {
            { "300001", "Cubbon Park", "12.9763", "77.5929" },
            { "300002", "Lalbagh West Gate", "12.9507", "77.5848" },
            { "300003", "Mysore Palace", "12.3052", "76.6552" },
            { "300004", "Nandi Hills Car Park", "13.3700", "77.6830" }
    };

    private static final Map<String, Bundle> sEvents = new LinkedHashMap<String, Bundle>();
    private static final Map<String, List<String>> sInvited = new HashMap<String, List<String>>();
    private static int sNextId = 1;
    private static String sAccessToken;

    private StandInGraph() {
    }

    static synchronized String signIn(String applicationId) {
        sAccessToken = "stand-in-token-" + applicationId;
        return sAccessToken;
    }

    /** Answers one Graph call, or null on an error, as the Graph does with an error body. */
    static synchronized JSONObject call(HttpMethod method, String graphPath, Bundle params) {
        String[] path = graphPath.replaceFirst("^/", "").split("/");
        if (method != HttpMethod.POST || sAccessToken == null
                || !sAccessToken.equals(params.getString("access_token"))) {
            return null;
        }
        try {
            if (path.length == 2 && path[0].equals("me") && path[1].equals("events")) {
                if (params.getString("name") == null || params.getString("start_time") == null) {
                    return null;
                }
                String id = "event" + sNextId++;
                sEvents.put(id, new Bundle(params));
                sInvited.put(id, new ArrayList<String>());
                return new JSONObject().put("id", id);
            }
            if (path.length == 3 && path[1].equals("invited") && sEvents.containsKey(path[0])) {
                sInvited.get(path[0]).add(path[2]);
                return new JSONObject().put("success", true);
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    public static synchronized List<String> getEventIds() {
        return new ArrayList<String>(sEvents.keySet());
    }

    public static synchronized Bundle getEvent(String id) {
        return sEvents.get(id);
    }

    public static synchronized List<String> getInvited(String id) {
        return new ArrayList<String>(sInvited.get(id));
    }

    public static List<JsonGraphObject> friends() {
        List<JsonGraphObject> friends = new ArrayList<JsonGraphObject>();
        for (String[] friend : FRIENDS) {
            friends.add(graphObject(friend[0], friend[1]));
        }
        return friends;
    }

    public static List<JsonGraphObject> places() {
        List<JsonGraphObject> places = new ArrayList<JsonGraphObject>();
        for (String[] place : PLACES) {
            JsonGraphObject graphPlace = graphObject(place[0], place[1]);
            try {
                graphPlace.getInnerJSONObject().put("location", new JSONObject()
                        .put("latitude", Double.parseDouble(place[2]))
                        .put("longitude", Double.parseDouble(place[3])));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            places.add(graphPlace);
        }
        return places;
    }

    private static JsonGraphObject graphObject(String id, String name) {
        try {
            return GraphObject.Factory.create(new JSONObject().put("id", id).put("name", name));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
