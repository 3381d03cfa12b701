package com.quarotor.events;


import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.fragment.BandFragment;
import com.quarotor.events.model.Show;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmResults;

/** What the line-up, schedule, band and alert tests share: the app with its line-up imported. */
public abstract class FestivalScreens extends AppSandbox {

    protected Realm realm;
    protected ActivityController<MenuActivity> controller;

    /** Starts MenuActivity and waits until the line-up import has landed and linked its venues. */
    protected MenuActivity startWithLineup() {
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        realm = Realm.getDefaultInstance();
        waitUntil("the line-up import", () -> {
            RealmResults<Show> shows = realm.where(Show.class).findAll();
            return shows.size() == 15 && shows.first().getVenueTitle() != null;
        });
        return controller.get();
    }

    /** Closes the screens as leaving the app would, so their listeners don't outlive the test. */
    @After
    public void closeApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (realm != null) {
            realm.close();
        }
    }

    /** Opens a band page as a push's artist link does. */
    protected static void openBand(ActivityController<MenuActivity> controller, String artistId) {
        controller.newIntent(new Intent(controller.get(), MenuActivity.class)
                .putExtra("com.parse.Data", "{\"url\":\"app://artist/" + artistId + "\"}"));
        waitUntil("the band page", () -> screen(controller.get()) instanceof BandFragment
                && artistId.equals(BandFragment.bandId) && screen(controller.get()).getView() != null);
    }

    /** The texts the view shows after the next frame, in order, each with its line breaks as "|". */
    protected static List<String> texts(View view) {
        runFor(100);
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace("\n", "|"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
