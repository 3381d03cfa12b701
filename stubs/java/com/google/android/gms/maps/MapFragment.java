// Stand-in for Google Play services maps' MapFragment (the maps library isn't served): the framework-fragment map, which the app only looks up to remove.
package com.google.android.gms.maps;

import android.app.Fragment;

public class MapFragment extends Fragment {
}
