// Part of the Facebook SDK 3 stand-in: one Graph object (a user, a place or an answer) read from
// its JSON, in place of the SDK's generated proxies.
package com.facebook.model;

import org.json.JSONObject;

public class JsonGraphObject implements GraphUser, GraphPlace {

    private final JSONObject mJson;

    JsonGraphObject(JSONObject json) {
        mJson = json;
    }

    @Override
    public JSONObject getInnerJSONObject() {
        return mJson;
    }

    @Override
    public String getId() {
        return mJson.optString("id", null);
    }

    @Override
    public String getName() {
        return mJson.optString("name", null);
    }
}
