// Stand-in for the Facebook SDK 3's GraphObject, which can't be had here: a Graph answer around
// its JSON.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

    JSONObject getInnerJSONObject();

    final class Factory {
        private Factory() {
        }

        public static JsonGraphObject create(JSONObject json) {
            return new JsonGraphObject(json);
        }
    }
}
