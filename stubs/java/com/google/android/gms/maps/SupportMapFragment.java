// Stand-in for Google Play services maps' SupportMapFragment (the maps library isn't served): a plain FrameLayout whose GoogleMap keeps its state in memory.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(getActivity());
        }
        return new FrameLayout(getActivity());
    }

    /**
     * Null until the fragment's view has been created, as with the real map.
     */
    public GoogleMap getMap() {
        return map;
    }
}
