/*
 * Lets the user filter the artists stored in Realm by their title and sends the chosen artist's id
 * and title back to the calling activity with result code 99. onCreate opens Realm and then calls
 * setupViews, which fills the list. Each text change builds a new adapter, reloads the results and
 * reattaches the click listener. The artists field is shared by loadData, both click listeners and
 * onBackPressed. A Realm change listener is registered only between onResume and onPause, and
 * Realm is closed in onDestroy.
 */
package com.quarotor.events.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import com.quarotor.events.R;
import com.quarotor.events.adapter.SearchAdapter;
import com.quarotor.events.model.Analytics;
import com.quarotor.events.model.Artist;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collection;

public class SearchActivity extends Activity implements OnQueryTextListener {

	private ListView listView;
	/**
	 * Latest query results; a clicked row position indexes straight into this, so it must match
	 * what the adapter was given.
	 */
	private RealmResults<Artist>	artists;

	private SearchView searchView;
	private Realm realm;

	private SearchAdapter searchAdapter;
	
	/**
	 * Starts empty so the Realm listener reload and the back-press event have a value before
	 * anything is typed.
	 */
	private String searchText = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		// Must be opened before setupViews, because setupViews calls loadData, which queries this
		// Realm.
		realm = Realm.getDefaultInstance();
		setupViews();

		searchView = (SearchView) findViewById(R.id.searchView);


		// Collects TextViews at any depth inside the search view, so the nested query field is
		// included and turns white too.
		Collection<TextView> textChildren = findChildrenByClass(searchView, TextView.class);

		// change the color
		for (TextView textChild : textChildren) {
			textChild.setTextColor(Color.WHITE);

		}


		// Keeps the search field expanded instead of collapsed to an icon.
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);
	}


	private void loadData(String searchText) {
		// The false argument makes the title match ignore case, so typing "rock" also matches a
		// title containing "Rock".
		RealmQuery<Artist> query = realm.where(Artist.class).contains("title", searchText, false);

		artists = query.findAll();


		String[] sortFields = { "alphabet", "title" };
		// Orders by alphabet first and then by title where the alphabet values are equal, both
		// ascending.
		artists.sort(sortFields, new boolean[] {true, true});

		// Both callers create the adapter before loading, so the new results reach the list. The
		// listener reload refreshes the current adapter.
		if(searchAdapter != null) {
			searchAdapter.setData(artists);
			searchAdapter.notifyDataSetChanged();
		}
	}

	private void setupViews() {

		listView = (ListView) findViewById(R.id.listView);

		searchAdapter = new SearchAdapter(this);
		listView.setAdapter(searchAdapter);

		loadData("");

		// Item click listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				
				// Uses the same results the adapter was given, so the position selects the artist
				// shown in that row.
				Artist artist = artists.get(position);
				
				Intent i = new Intent();
				i.putExtra("searchToBand", true);
				i.putExtra("bandId", artist.getId());
				i.putExtra("bandTitle", artist.getTitle());
				// Code 99 with the searchToBand, bandId and bandTitle extras tells the caller
				// which band was picked. Focus leaves the search field before the activity
				// finishes.
				setResult(99, i);
				searchView.clearFocus();
				
				
				trackSearchClicked(artist.getTitle());
	    		
				finish();

			}});

	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView's default behaviour.
		return false;
	}

	
	@Override
	public boolean onQueryTextChange(String newText) {
		
		// A fresh adapter is attached before loadData runs, so it receives the new results.
		searchAdapter = new SearchAdapter(this);
		listView.setAdapter(searchAdapter);

		loadData(newText);
		
		// Kept for the Realm listener's reload and the search_opened event sent on back press.
		searchText = newText;
		
		
		// Reattached on every change with the same behaviour as the listener set in setupViews.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				
				Artist artist = artists.get(position);
				
				Intent i = new Intent();
				i.putExtra("searchToBand", true);
				i.putExtra("bandId", artist.getId());
				i.putExtra("bandTitle", artist.getTitle());
				setResult(99, i);
				searchView.clearFocus();
				
				trackSearchClicked(artist.getTitle());
	    		
				finish();

			}});
		
		return false;
	}

	private void trackSearchClicked(String artistTitle) {
		Analytics.getInstance(this).trackEventWithCategory("search_clicked", "search_results_selected", artistTitle);
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    
	    String success = "no";
	    // Reports "yes" when the results for the last typed text are not empty. For example, three
	    // matches for "abc" give action "search_success_yes" with label "abc".
	    if(artists.size() > 0) {
	    	success = "yes";
	    }
	    Analytics.getInstance(this).trackEventWithCategory("search_opened", "search_success_" + success, searchText);
	}
	
	/**
	 * Depth-first search of the whole view tree under viewGroup, gathered into a new list.
	 */
	public static <V extends View> Collection<V> findChildrenByClass(ViewGroup viewGroup, Class<V> clazz) {
		return gatherChildrenByClass(viewGroup, clazz, new ArrayList<V>());
	}

	private static <V extends View> Collection<V> gatherChildrenByClass(ViewGroup viewGroup, Class<V> clazz, Collection<V> childrenFound) {

		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			final View child = viewGroup.getChildAt(i);
			// isAssignableFrom also accepts subclasses, so any view derived from TextView matches
			// TextView.class.
			if (clazz.isAssignableFrom(child.getClass())) {
				childrenFound.add((V)child);
			}
			// A group that matches is both added and searched, so matches nested below it are
			// found too.
			if (child instanceof ViewGroup) {
				gatherChildrenByClass((ViewGroup) child, clazz, childrenFound);
			}
		}

		return childrenFound;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();

		Analytics.getInstance(this).trackScreenWithName("Search Screen");
		// Paired with the removal in onPause, so reloads happen only while the screen is in the
		// foreground.
		realm.addChangeListener(realmListener);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Remove Realm Listener
		realm.removeChangeListener(realmListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The results in artists can't be read after this close.
		realm.close();
	}

	// Realm Listener
	private RealmChangeListener realmListener = new RealmChangeListener() {

		@Override
		public void onChange() {
			// Registered only between onResume and onPause; any Realm change reloads the list with
			// the typed text.
			loadData(searchText);
		}

	};
	
}
