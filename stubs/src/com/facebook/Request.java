// Stand-in for the Facebook SDK 3's Request, which can't be had here: executeAsync sends the call
// to the in-process StandInGraph off the main thread and, as the real SDK does, hands the Response
// to the callback on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        mGraphPath = graphPath;
        mParameters = parameters == null ? new Bundle() : new Bundle(parameters);
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    public void executeAsync() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = StandInGraph.call(mHttpMethod, mGraphPath, mParameters);
                final Response response = new Response(
                        answer == null ? null : GraphObject.Factory.create(answer));
                if (mCallback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onCompleted(response);
                        }
                    });
                }
            }
        }, "graph-request").start();
    }
}
