/*
 * Stand-in for Google Play services' GoogleMap: it draws nothing and keeps what it is given (the
 * markers, the last camera update, the info window adapter) so that what the screen shows can be
 * read.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    Context context;
    private final UiSettings uiSettings = new UiSettings(this);
    private final List<Marker> markers = new ArrayList<Marker>();
    private boolean myLocationEnabled;
    private CameraUpdate cameraUpdate;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    Button myLocationButton;

    public void setPadding(int left, int top, int right, int bottom) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        showMyLocationButton();
    }

    void showMyLocationButton() {
        if (myLocationButton != null) {
            boolean shown = myLocationEnabled && uiSettings.myLocationButtonEnabled;
            myLocationButton.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    void myLocationButtonClick() {
        if (myLocationButtonClickListener != null) {
            myLocationButtonClickListener.onMyLocationButtonClick();
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    /** The device's last known GPS location while my-location is enabled, else null. */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void animateCamera(CameraUpdate update) {
        cameraUpdate = update;
    }

    public CameraUpdate getCameraUpdate() {
        return cameraUpdate;
    }

    public void clear() {
        markers.clear();
    }

    /** Opens the marker's icon asset, as the real map does, so a missing asset fails here. */
    public Marker addMarker(MarkerOptions options) {
        try {
            context.getAssets().open(options.getIcon()).close();
        } catch (IOException e) {
            throw new IllegalArgumentException("No marker icon " + options.getIcon(), e);
        }
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }
}
