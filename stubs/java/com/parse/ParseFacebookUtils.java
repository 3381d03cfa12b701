// Stand-in for Parse's ParseFacebookUtils (Facebook sign-in for Parse users): it signs in with the
// stand-in Facebook session (com.facebook.Session) and links through the real Parse SDK, so the
// signed-in ParseUser is a real one on the local parse-server, whose facebook auth is a stand-in.
package com.parse;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import bolts.Continuation;
import bolts.Task;

public final class ParseFacebookUtils {

    private static final String AUTH_TYPE = "facebook";

    private ParseFacebookUtils() {
    }

    /**
     * Opens the stand-in session, reads the Facebook user's id with a "me" request and logs in
     * with {id, access_token, expiration_date}. The callback is called on the main thread.
     */
    public static void logIn(Collection<String> permissions, Activity activity, final LogInCallback callback) {
        final Session session = Session.openActiveSession(activity);
        Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user == null) {
                    callback.done(null, new ParseException(ParseException.CONNECTION_FAILED,
                            "Facebook sign-in failed: " + response.getError()));
                    return;
                }
                Map<String, String> authData = new HashMap<String, String>();
                authData.put("id", user.getId());
                authData.put("access_token", session.getAccessToken());
                authData.put("expiration_date", dateFormat().format(session.getExpirationDate()));
                ParseUser.logInWithInBackground(AUTH_TYPE, authData).continueWith(new Continuation<ParseUser, Void>() {
                    @Override
                    public Void then(Task<ParseUser> task) {
                        Exception error = task.getError();
                        if (error == null) {
                            callback.done(task.getResult(), null);
                        } else if (error instanceof ParseException) {
                            callback.done(null, (ParseException) error);
                        } else {
                            callback.done(null, new ParseException(error));
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            }
        }).executeAsync();
    }

    /**
     * The active session; for a current user linked earlier (as after a restart) a session is
     * reopened with the access token kept in the user's authData.
     */
    public static Session getSession() {
        Session session = Session.getActiveSession();
        ParseUser user = ParseUser.getCurrentUser();
        if (session == null && user != null && isLinked(user)) {
            Map<String, String> authData = user.getAuthData().get(AUTH_TYPE);
            session = Session.openActiveSession(Parse.getApplicationContext(),
                    authData.get("access_token"), parseDate(authData.get("expiration_date")));
        }
        return session;
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked(AUTH_TYPE);
    }

    /** The stand-in session opens without a sign-in activity, so there is no result to finish. */
    public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Date parseDate(String date) {
        try {
            return date == null ? null : dateFormat().parse(date);
        } catch (java.text.ParseException e) {
            return null;
        }
    }
}
