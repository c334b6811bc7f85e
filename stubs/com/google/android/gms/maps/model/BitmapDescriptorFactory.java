/*
 * Stand-in for Google Play services' BitmapDescriptorFactory: an icon is the name of its asset,
 * which GoogleMap.addMarker opens.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    public static String fromAsset(String assetName) {
        return assetName;
    }
}
