// Stand-in for the Facebook SDK's Request: the "me" and "my friends" Graph requests, answered from
// the stand-in Graph data ({"me": {"id", "name"}, "friends": [{"id", "name", "appUser"}, ...]}, see
// Session); "my friends" gives the friends who use the app.
// As with the SDK, a request runs in the background and its callback is called on the main thread.
package com.facebook;

import android.os.AsyncTask;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;
    private final GraphUserCallback userCallback;
    private final GraphUserListCallback userListCallback;

    private Request(Session session, GraphUserCallback userCallback, GraphUserListCallback userListCallback) {
        this.session = session;
        this.userCallback = userCallback;
        this.userListCallback = userListCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, null, callback);
    }

    /**
     * Unlike the SDK, whose executeAsync returns a RequestAsyncTask, this returns nothing and
     * answers from the JSON file at the session's URL rather than from the Graph API.
     */
    public void executeAsync() {
        new AsyncTask<Void, Void, Response>() {
            private GraphUser user;
            private List<GraphUser> users;

            @Override
            protected Response doInBackground(Void... params) {
                if (session == null) {
                    return new Response(new FacebookRequestError(
                            FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION, "No open session"));
                }
                try {
                    JSONObject graph = readGraphData(session.getGraphDataUrl());
                    if (userCallback != null) {
                        user = new StandInGraphUser(graph.getJSONObject("me"));
                    } else {
                        JSONArray friends = graph.getJSONArray("friends");
                        users = new ArrayList<GraphUser>();
                        for (int i = 0; i < friends.length(); i++) {
                            // As the Graph API (v2.0 on) does, only friends who use the app.
                            if (friends.getJSONObject(i).optBoolean("appUser")) {
                                users.add(new StandInGraphUser(friends.getJSONObject(i)));
                            }
                        }
                    }
                    return new Response(null);
                } catch (IOException | JSONException e) {
                    return new Response(new FacebookRequestError(
                            FacebookRequestError.Category.CLIENT, e.toString()));
                }
            }

            @Override
            protected void onPostExecute(Response response) {
                if (userCallback != null) {
                    userCallback.onCompleted(user, response);
                } else {
                    userListCallback.onCompleted(users, response);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static JSONObject readGraphData(URL url) throws IOException, JSONException {
        InputStream in = url.openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    /**
     * Only id and name are filled; the SDK's GraphUser also offers fields such as first name and
     * birthday.
     */
    private static class StandInGraphUser implements GraphUser {
        private final String id;
        private final String name;

        StandInGraphUser(JSONObject json) throws JSONException {
            id = json.getString("id");
            name = json.getString("name");
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
