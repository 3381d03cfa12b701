package com.quarotor.events.application;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.quarotor.events.R;
import com.quarotor.events.model.Message;
import com.quarotor.events.model.Migration;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The app's Application: sets up the local store, Parse and the image loader, and tells the push
 * receiver whether the friend finder is on screen.
 */
public class TownsquareEvents extends Application {

    public boolean isOnFriendFinderScreen = false;

    // Where the friends' profile pictures are asked for, from the manifest's meta-data facebook_graph_url.
    public String facebookGraphUrl;

    @Override
    public void onCreate() {
        super.onCreate();

        RealmConfiguration config = new RealmConfiguration.Builder(this)
                .schemaVersion(3)
                .migration(new Migration())
                .build();
        Realm.setDefaultConfiguration(config);

        ParseObject.registerSubclass(Message.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getMetaData("com.parse.SERVER_URL"))
                .build());
        // The broadcast channel: pushes reach the installation, and it gets the channel list that
        // BandFragment and Show.addToSchedule add the artist channels to.
        ParsePush.subscribeInBackground("");

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        facebookGraphUrl = getMetaData("facebook_graph_url");
    }

    // A server's address from the manifest's meta-data.
    private String getMetaData(String name) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
