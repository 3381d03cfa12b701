package com.quarotor.events.model;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.fragment.BandFragment;
import com.quarotor.events.fragment.JoinScavengerHuntFragment;
import com.quarotor.events.fragment.LineupMyScheduleFragment;
import com.quarotor.events.fragment.MapFragment;
import com.quarotor.events.fragment.WebFragment;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.RealmClass;

@RealmClass
public class LineupPromo extends RealmObject {
    private String title;
    private String image;
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    // Opens web links in the browser or a web fragment, and app:// links in the matching screen
    public static void   deepLink(String url, LineupPromo lineupPromo, MenuActivity parentActivity,Realm realm){
        if (url.startsWith("http")) {
            // Only URLs whose last characters are exactly external=yes leave the app, through
            // ACTION_VIEW.
            if( url.endsWith("external=yes")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                parentActivity.startActivity(i);
            }else {
                // The target address travels on the activity field rather than in fragment
                // arguments, and it is assigned before the WebFragment is shown.
                parentActivity.webViewURL = url;
                if (lineupPromo != null) {
                    // The promo title is upper-cased for the title bar, and a null promo gets the
                    // fixed "Web" title.
                    parentActivity.changeTitle(lineupPromo.getTitle().toUpperCase());
                } else {
                    parentActivity.changeTitle("Web");
                }

                WebFragment bf = new WebFragment();
                parentActivity.changeFragment(bf);

            }


        } else if (url.startsWith("app://")) {

            String[] urlArray = url.split("app://");
            if (urlArray.length == 2) {

                String urlAction = urlArray[1];

                // The exact actions atoz, when and where open the schedule screen with
                // selectedIndex 0, 1 and 2 respectively.
                if (urlAction.equals("atoz")){
                    LineupMyScheduleFragment lmf = new LineupMyScheduleFragment();

                    Bundle args = new Bundle();
                    args.putInt("selectedIndex", 0);
                    lmf.setArguments(args);
                    parentActivity.changeFragment(lmf);
                }else if (urlAction.equals("when")){
                    LineupMyScheduleFragment lmf = new LineupMyScheduleFragment();

                    Bundle args = new Bundle();
                    args.putInt("selectedIndex", 1);
                    lmf.setArguments(args);
                    parentActivity.changeFragment(lmf);
                }else if (urlAction.equals("where")){
                    LineupMyScheduleFragment lmf = new LineupMyScheduleFragment();

                    Bundle args = new Bundle();
                    args.putInt("selectedIndex", 2);
                    lmf.setArguments(args);
                    parentActivity.changeFragment(lmf);
                }else if (urlAction.equals("tickets")){
                    // Tickets and news reuse the web screen with an address taken from string
                    // resources instead of from the link.
                    parentActivity.changeTitle("Get Tickets");
                       parentActivity.webViewURL = parentActivity.getString(R.string.tickets_url);

                    WebFragment bf = new WebFragment();
                    parentActivity.changeFragment(bf);
                }else if (urlAction.equals("news")){
                    parentActivity.changeTitle("News");
                       parentActivity.webViewURL = parentActivity.getString(R.string.news_url);

                    WebFragment bf = new WebFragment();
                    parentActivity.changeFragment(bf);
                }else if (urlAction.equals("map")){
                    com.quarotor.events.fragment.MapFragment mf = new com.quarotor.events.fragment.MapFragment();
                    parentActivity.changeFragment(mf);
                }else if (urlAction.equals("scavengerhunt")){
                    JoinScavengerHuntFragment jshf = new JoinScavengerHuntFragment();
                    parentActivity.changeFragment(jshf);
                }

                // This is a separate if, not part of the chain above, because prefixed actions
                // never equal a fixed action. For example, "artist/42".split("artist/") gives ["",
                // "42"], while a bare "artist/" yields fewer pieces and is skipped.
                if (urlAction.startsWith("artist/")){
                    String[] artistUrlArray = urlAction.split("artist/");
                    if (artistUrlArray.length > 1){
                        String artistId = artistUrlArray[1];
                        RealmResults<Artist> artists = realm.where(Artist.class).equalTo("id", artistId).findAll();
                        // Only a single exact match opens the band page. No match, or several
                        // artists sharing the id, leaves the current screen unchanged.
                        if(artists.size() == 1){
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

                // The text after when/ must be an integer: "when/3" opens the when tab
                // (selectedIndex 1) with selectedWhenIndex 3. Non-numeric text makes parseInt
                // throw NumberFormatException.
                if (urlAction.startsWith("when/")){
                    String[] whenUrlArray = urlAction.split("when/");
                    if (whenUrlArray.length > 1){

                        LineupMyScheduleFragment lmf = new LineupMyScheduleFragment();

                        Bundle args = new Bundle();
                        args.putInt("selectedIndex", 1);
                        args.putInt("selectedWhenIndex", Integer.parseInt(whenUrlArray[1]));
                        lmf.setArguments(args);
                        parentActivity.changeFragment(lmf);
                    }
                }

                // This follows the same pattern as when/, opening the where tab (selectedIndex 2)
                // with selectedWhereIndex parsed from the link.
                if (urlAction.startsWith("where/")){
                    String[] whereUrlArray = urlAction.split("where/");
                    if (whereUrlArray.length > 1){
                        LineupMyScheduleFragment lmf = new LineupMyScheduleFragment();

                        Bundle args = new Bundle();
                        args.putInt("selectedIndex", 2);
                        args.putInt("selectedWhereIndex", Integer.parseInt(whereUrlArray[1]));
                        lmf.setArguments(args);
                        parentActivity.changeFragment(lmf);
                    }
                }

            }
        }
    }

}
