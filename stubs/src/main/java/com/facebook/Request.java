/* Stand-in for the Facebook SDK 3 (a sign-in service): a Graph API request. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.Map;

/** The "me" request: answers on the main thread with the session's user, or an error. */
public class Request {
    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * Returns void and makes no network call, unlike the SDK, which returns a RequestAsyncTask;
     * the answer is posted to the main looper and built from the session's user map.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (session == null || !session.isOpened()) {
                    callback.onCompleted(null, new Response(new FacebookRequestError("no open session")));
                    return;
                }
                final Map<String, Object> me = session.getUser();
                callback.onCompleted(new GraphUser() {
                    @Override
                    public String getId() {
                        return (String) me.get("id");
                    }

                    @Override
                    public String getFirstName() {
                        return (String) me.get("first_name");
                    }

                    @Override
                    public String getLastName() {
                        return (String) me.get("last_name");
                    }

                    @Override
                    public Map<String, Object> asMap() {
                        return me;
                    }
                }, new Response(null));
            }
        });
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
