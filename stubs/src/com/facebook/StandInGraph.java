// Part of the Facebook SDK 3 stand-in: an in-process Graph API in place of Facebook's servers,
// which can't be reached here. It signs in one stand-in user, stores each event posted to
// /me/events under a new id, records each POST /{event}/invited/{user} for a stored event, and
// lists a few made-up friends and places for the pickers. A run reads back what was posted with
// getEventIds, getEvent and getInvited.
package com.facebook;

import android.os.Bundle;
import android.text.TextUtils;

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

    private static final String[] FRIENDS = {
            "{'id':'200001','name':'Asha Rao'}", "{'id':'200002','name':'Vikram Shetty'}",
            "{'id':'200003','name':'Meera Iyer'}", "{'id':'200004','name':'Rahul Gowda'}"
    };

    private static final String[] PLACES = {
            "{'id':'300001','name':'Cubbon Park','location':{'latitude':12.9763,'longitude':77.5929}}",
            "{'id':'300002','name':'Lalbagh West Gate','location':{'latitude':12.9507,'longitude':77.5848}}",
            "{'id':'300003','name':'Mysore Palace','location':{'latitude':12.3052,'longitude':76.6552}}",
            "{'id':'300004','name':'Nandi Hills Car Park','location':{'latitude':13.3700,'longitude':77.6830}}"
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
                if (TextUtils.isEmpty(params.getString("name")) || params.getString("start_time") == null) {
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
        return graphObjects(FRIENDS);
    }

    public static List<JsonGraphObject> places() {
        return graphObjects(PLACES);
    }

    private static List<JsonGraphObject> graphObjects(String[] jsons) {
        List<JsonGraphObject> objects = new ArrayList<JsonGraphObject>();
        try {
            for (String json : jsons) {
                objects.add(GraphObject.Factory.create(new JSONObject(json)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return objects;
    }
}
