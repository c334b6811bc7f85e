/*
 * Stand-in for Google Play services' Marker: what the marker was added with.
 */
package com.google.android.gms.maps.model;

public class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getIcon() {
        return options.getIcon();
    }

    public String getSnippet() {
        return options.getSnippet();
    }
}
