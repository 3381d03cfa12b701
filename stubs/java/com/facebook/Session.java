// Stand-in for the Facebook SDK's Session: there is no Facebook sign-in here, so a session opens at
// once as the stand-in user with a stand-in access token. The stand-in Graph data is
// festival/facebook.json beside the Parse server that the manifest names (com.parse.SERVER_URL).
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.UUID;

public class Session {

    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;
    private static final String GRAPH_DATA_PATH = "../festival/facebook.json";

    private static Session activeSession;

    private final Context context;
    private final String accessToken;
    private final Date expirationDate;

    private Session(Context context, String accessToken, Date expirationDate) {
        this.context = context;
        this.accessToken = accessToken;
        this.expirationDate = expirationDate;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /** Signs in as the stand-in user: a session with a new access token becomes the active one. */
    public static Session openActiveSession(Context context) {
        return openActiveSession(context, "stand-in-" + UUID.randomUUID(),
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
    }

    /** Reopens, as the active session, a session whose access token was kept. */
    public static Session openActiveSession(Context context, String accessToken, Date expirationDate) {
        activeSession = new Session(context.getApplicationContext(), accessToken, expirationDate);
        return activeSession;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final Date getExpirationDate() {
        return expirationDate;
    }

    URL getGraphDataUrl() throws IOException {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return new URL(new URL(info.metaData.getString("com.parse.SERVER_URL")), GRAPH_DATA_PATH);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
    }
}
