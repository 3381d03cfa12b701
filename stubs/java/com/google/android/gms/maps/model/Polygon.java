// Stand-in for Google Play services maps' Polygon (the maps library isn't served): a polygon's points and fill colour, kept in memory.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<LatLng> points;
    private int fillColor = Color.TRANSPARENT;

    public Polygon(PolygonOptions options) {
        points = new ArrayList<LatLng>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setStrokeColor(int color) {
    }

    public void setStrokeWidth(float width) {
    }
}
