package com.quarotor.events.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.fragment.BandFragment;
import com.quarotor.events.fragment.JoinScavengerHuntFragment;
import com.quarotor.events.fragment.LineupMyScheduleFragment;
import com.quarotor.events.fragment.MapFragment;
import com.quarotor.events.fragment.WebFragment;
import com.quarotor.events.model.Artist;
import com.quarotor.events.model.Sponsorship;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Random;

/**
 * Utility class for functionality that can be reused throughout the app
 */

public class Utility {

    /**
     * Returns -1, 0 or 1. Parts are compared numerically, so "1.2.10" > "1.2.9". A non-numeric
     * part at the first difference throws NumberFormatException.
     */
    public static Integer versionCompare(String version1, String version2) {
        String[] vals1 = version1.split("\\.");
        String[] vals2 = version2.split("\\.");
        int i=0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i<vals1.length&&i<vals2.length&&vals1[i].equals(vals2[i])) {
            i++;
        }
        // compare first non-equal ordinal number
        if (i<vals1.length && i<vals2.length) {
            // Parts that differ only as text can compare equal, so "1.02" vs "1.2" returns 0.
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        }
        // the strings are equal or one string is a substring of the other
        // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
        else {
            // A longer version with an equal prefix counts as greater, even "1.2.0" over "1.2".
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    //***************************************************************************************************
    public static int pixelsFromDP(Context context, float dips) {

        // With a null context the result is 1.
        int pixels = 1;
        if(context != null) {
            final float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before truncation rounds half up for positive values. For example, 3 dp
            // at density 2.625 gives 8.375, which becomes 8.
            pixels = (int) (dips * scale + 0.5f);
            // Small positive sizes never collapse to 0 (0.3 dp at density 1 becomes 1). Negative
            // results are left as they are.
            if (pixels < 1 && pixels >= 0) {
                pixels = 1;
            }
        }
        return pixels;
    }

    //***************************************************************************************************
    public static void setEnabledAll(View v, boolean enable)
    {
        v.setEnabled(enable);
        v.setFocusable(enable);
        v.setClickable(enable);

        if (v instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); i++)
                setEnabledAll(vg.getChildAt(i), enable);
        }
    }

    //***************************************************************************************************
    //Picks a random sponsor for the given location, or null if there is none
    public static Sponsorship chooseRandomSponsorForLocation(String spokenLocation, Realm realm) {

        // Location must match exactly. Any matching sponsor is equally likely.
        RealmResults<Sponsorship> sponsors = realm.where(Sponsorship.class).equalTo("location", spokenLocation).findAll();
        Sponsorship theSponsor = null;
        if(sponsors.size()>0) {
            Random rand = new Random();
            int randomIndex = rand.nextInt(sponsors.size());
            theSponsor = sponsors.get(randomIndex);
        }
        return theSponsor;
    }

    public static void deepLink(String url, String title, MenuActivity parentActivity, Realm realm) {

        //Check to see if it's an HTTP link
        if (url.startsWith("http")) {

            // "external=yes" must be the very end of the URL to open outside the app.
            if(url.endsWith("external=yes")) {

                //Open an external web page
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                parentActivity.startActivity(i);

            } else {

                //Open an embedded in-app WebView
                parentActivity.webViewURL = url;

                if (title != null) {
                    parentActivity.changeTitle(title.toUpperCase());
                } else {
                    parentActivity.changeTitle("Web");
                }

                WebFragment wf = new WebFragment();
                parentActivity.changeFragment(wf);

            }


        } else {

            //Otherwise to be an app link
            if (url.startsWith("app://")) {

                //Remove/replace "app://" prefix to be able to compare correctly
                String[] urlArray = url.split("app://");

                if (urlArray.length == 2) {

                    //Action following app://
                    String urlAction = urlArray[1];
                    if (urlAction.equals("atoz")) {

                        //Go to the Lineup Tab of the Lineup/My Schedule page
                        LineupMyScheduleFragment lmf = new LineupMyScheduleFragment();

                        Bundle args = new Bundle();
                        args.putInt("selectedIndex", 0);
                        lmf.setArguments(args);

                        parentActivity.changeFragment(lmf);
                    } else if (urlAction.equals("when")) {

                        //Go to the When Tab of the Lineup/My Schedule page
                        LineupMyScheduleFragment lmf = new LineupMyScheduleFragment();

                        Bundle args = new Bundle();
                        args.putInt("selectedIndex", 1);
                        lmf.setArguments(args);

                        parentActivity.changeFragment(lmf);
                    } else if (urlAction.equals("where")) {

                        //Go to the Where Tab of the Lineup/My Schedule page
                        LineupMyScheduleFragment lmf = new LineupMyScheduleFragment();

                        Bundle args = new Bundle();
                        args.putInt("selectedIndex", 2);
                        lmf.setArguments(args);

                        parentActivity.changeFragment(lmf);
                    } else if (urlAction.equals("tickets")) {

                        //Go to the Get Tickets page
                        parentActivity.changeTitle("Get Tickets");

                        //Open an embedded in-app WebView
                        parentActivity.webViewURL = parentActivity.getString(R.string.tickets_url);
                        WebFragment wf = new WebFragment();

                        parentActivity.changeFragment(wf);
                    } else if (urlAction.equals("news")) {

                        //Go to the News page
                        parentActivity.changeTitle("News");

                        //Open an embedded in-app WebView
                        parentActivity.webViewURL = parentActivity.getString(R.string.news_url);
                        WebFragment wf = new WebFragment();

                        parentActivity.changeFragment(wf);
                    } else if (urlAction.equals("map")) {

                        //Go to the Festival Map
                        MapFragment mf = new MapFragment();
                        parentActivity.changeFragment(mf);
                    } else if (urlAction.equals("scavengerhunt")) {

                        //Go to Join Scavenger Hunt
                        JoinScavengerHuntFragment jshf = new JoinScavengerHuntFragment();
                        parentActivity.changeFragment(jshf);
                    }

                    //What follows this action is the value... first look at artist
                    if (urlAction.startsWith("artist/")) {
                        String[] artistUrlArray = urlAction.split("artist/");

                        if (artistUrlArray.length > 0) {

                            // Because urlAction starts with the separator, a non-empty split has
                            // an empty first element and the id at index 1. For "artist/42" the
                            // parts are "" and "42".
                            String artistId = artistUrlArray[1];


                            RealmResults<Artist> artists = realm.where(Artist.class).equalTo("id", artistId).findAll();

                            //Want to make sure we only find one artist
                            if (artists.size() == 1) {

                                Artist anArtist = artists.first();
                                BandFragment bf = new BandFragment();
                                Bundle args = new Bundle();
                                args.putString("bandId", anArtist.getId());
                                args.putString("bandTitle", anArtist.getTitle());
                                bf.setArguments(args);
                                parentActivity.changeFragment(bf);
                            }
                        }
                    }

                    //Now do same for "when"
                    if (urlAction.startsWith("when/")) {

                        String[] whenUrlArray = urlAction.split("when/");

                        if (whenUrlArray.length > 0) {

                            //Go to the When Tab of the Lineup/My Schedule page
                            LineupMyScheduleFragment lmf = new LineupMyScheduleFragment();

                            Bundle args = new Bundle();
                            args.putInt("selectedIndex", 1);
                            // The text after "when/" must be an integer, or parseInt throws.
                            args.putInt("selectedWhenIndex", Integer.parseInt(whenUrlArray[1]));
                            lmf.setArguments(args);

                            parentActivity.changeFragment(lmf);
                        }
                    }

                    //... so if they are trying to go to a specific day/stage
                    if (urlAction.startsWith("where/")) {

                        String[] whereUrlArray = urlAction.split("where/");

                        if (whereUrlArray.length > 0) {

                            //Go to the Where Tab of the Lineup/My Schedule page
                            LineupMyScheduleFragment lmf = new LineupMyScheduleFragment();

                            Bundle args = new Bundle();
                            args.putInt("selectedIndex", 2);
                            // The text after "where/" must be an integer, or parseInt throws.
                            args.putInt("selectedWhereIndex", Integer.parseInt(whereUrlArray[1]));
                            lmf.setArguments(args);

                            parentActivity.changeFragment(lmf);
                        }
                    }

                }

            }


        }

    }

    //Builds an artist deep link from a spoken response, or returns null if no artist matches
    public static String generateDeepLink(String spokenResponse) {

        //1st, check all artists to see if AT LEAST one with the word in its title
        Realm realm = Realm.getDefaultInstance();
        // Case-insensitive substring match on the whole phrase comes first. The first result wins.
        RealmResults<Artist> artists = realm.where(Artist.class).contains("title", spokenResponse, false).findAll();

        //If there are any artists
        String url = null;
        if(artists.size()>0) {
            Artist theArtist = artists.first();
            //Start the URL with app://artist/ID
            String artistId = theArtist.getId();
            url = "app://artist/" + artistId;
            realm.close();
        } else {

            //Otherwise...
            //2nd, split up the string into individual words
            String[] wordArray = spokenResponse.toLowerCase().split(" ");

            //3rd, if the word is not a filler word, then loop through all artists to see if any of them contain that word
            //When one matches one of the words, return that ID
            for(int i = 0; i < wordArray.length; i++){

                String word = wordArray[i];
                // Filler words are skipped because they would match many titles.
                if(!word.equals("the") && !word.equals("a") && !word.equals("an") && !word.equals("&") && !word.equals("and") && !word.equals("to") && !word.equals("band")){

                    artists = realm.where(Artist.class).contains("title", word, false).findAll();

                    //If there are any artists
                    if(artists.size()>0) {
                        Artist theArtist = artists.first();

                        //Start the URL with app://artist/ID
                        String artistId = theArtist.getId();
                        url = "app://artist/" + artistId;

                        realm.close();
                        return url;
                    }
                }
            }

            // Reached only when no word matched, so the method returns null. The Realm is closed
            // on every path.
            realm.close();
        }

        return url;
    }



}
