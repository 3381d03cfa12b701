package com.quarotor.events.fragment;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;

import com.quarotor.events.R;
import com.quarotor.events.activity.MenuActivity;
import com.quarotor.events.adapter.CalendarAdapter;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Lists the events of the iCalendar feed at R.string.calendar_url. The feed is downloaded and
 * parsed in the background on every view creation; a feed that cannot be read gives an empty list.
 * Events with a URL open it in the WebFragment.
 */
public class CalendarFragment extends Fragment {

    private View parentView;
    private MenuActivity parentActivity;
    private ListView listView;
    private ProgressBar progressBar;
    private CalendarAdapter mAdapter;
    private List<VEvent> events = new ArrayList<VEvent>();
    private AsyncCalendarData calendarTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        parentView = inflater.inflate(R.layout.calendar, container, false);

        setUpViews();

        calendarTask = new AsyncCalendarData();
        calendarTask.execute(new String[]{getString(R.string.calendar_url)});

        return parentView;
    }

    private void setUpViews() {
        parentActivity = (MenuActivity) getActivity();

        progressBar = (ProgressBar) parentView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        listView = (ListView) parentView.findViewById(R.id.listView);

        mAdapter = new CalendarAdapter(getActivity().getApplicationContext());
        listView.setAdapter(mAdapter);
        loadData();

        // Only rows whose event carries a URL show an arrow, and only those open a page.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VEvent event = events.get(position);
                if (event != null && event.getUrl() != null && event.getUrl().getValue() != null) {
                    parentActivity.webViewURL = event.getUrl().getValue();
                    parentActivity.changeFragment(new WebFragment());
                }
            }
        });
    }

    private void loadData() {
        if (mAdapter != null) {
            mAdapter.setData(events);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Downloads the feed and returns the events of every calendar in it, in feed order. Any
     * failure, whether in the download or in the parse, returns an empty list.
     */
    private class AsyncCalendarData extends AsyncTask<String, Void, List<VEvent>> {

        @Override
        protected List<VEvent> doInBackground(String... params) {

            List<VEvent> result = new ArrayList<VEvent>();

            try {
                URL u = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "EventsApp/1.0");

                InputStream in = new BufferedInputStream(conn.getInputStream());
                String icalText = getResponseText(in);
                in.close();

                List<ICalendar> icals = Biweekly.parse(icalText).all();
                for (ICalendar ical : icals) {
                    result.addAll(ical.getEvents());
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.clear();
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<VEvent> result) {
            super.onPostExecute(result);

            // The view may be gone by the time the download finishes.
            if (parentView == null) {
                return;
            }

            events = result;
            loadData();
            progressBar.setVisibility(View.GONE);
        }

        private String getResponseText(InputStream inStream) {
            // An empty body has no token, so the scanner is asked first.
            Scanner scanner = new Scanner(inStream, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (calendarTask != null) {
            calendarTask.cancel(true);
            calendarTask = null;
        }

        listView.setAdapter(null);
        listView.setOnItemClickListener(null);

        listView = null;
        mAdapter = null;
        progressBar = null;
        parentView = null;
        parentActivity = null;
    }
}
