// Stand-in for the Facebook SDK 3's Response, which can't be had here: the Graph's answer, whose
// graph object is null on an error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final GraphObject mGraphObject;

    Response(GraphObject graphObject) {
        mGraphObject = graphObject;
    }

    public GraphObject getGraphObject() {
        return mGraphObject;
    }
}
