/*
 * Stand-in for Google Play services' SupportMapFragment (no registry here serves the maps
 * library, and a map is a renderer). Its view holds no map: only the my-location button, shown
 * while my-location is enabled. getMap() gives the GoogleMap stand-in that keeps what it is given.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.context = inflater.getContext();
        FrameLayout view = new FrameLayout(map.context);
        map.myLocationButton = new Button(inflater.getContext());
        map.myLocationButton.setText("Ma position");
        map.myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.myLocationButtonClick();
            }
        });
        map.showMyLocationButton();
        view.addView(map.myLocationButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    public GoogleMap getMap() {
        return map;
    }
}
