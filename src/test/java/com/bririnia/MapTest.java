/*
 * Tests MainControleur's map and friend list against the stub server. Positions are written
 * straight to the event port in the same line format ExService uses, and the test then reads the
 * markers, their info window text and the last camera update from the map. It also covers the
 * friend list's centring arrow and this device's position, sent both by the my-location button and
 * by ExService.
 */
package com.bririnia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bririnia.controler.MainControleur;
import com.bririnia.util.Config;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Friends on the map and in the list, and this device's position. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Rule
    public AppHost host = new AppHost("no");

    private static GoogleMap map(MainControleur main) {
        // The tests read markers and the latest camera update back from this map.
        return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static String label(GoogleMap map, Marker marker) {
        // Builds the info window view for a marker and reads its snippet text.
        return ((TextView) map.getInfoWindowAdapter().getInfoContents(marker).findViewById(R.id.snippet))
                .getText().toString();
    }

    private static Location gps(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void friendsShownWithSpeedAboveTenAndCameraFittedOnce() throws Exception {
        // Writes two positions before AMINE logs in, so the first position load already finds
        // them.
        try (Socket socket = new Socket("127.0.0.1", 18092)) {
            // Sarra at 5 m/s (18 km/h), Leila at 2 m/s (7 km/h)
            new PrintWriter(socket.getOutputStream(), true).println(
                    "36.8189;10.1658;" + AppHost.SARRA + ";5;gps\n36.7525;10.2084;351234000000004;2;gps");
        }
        // Gives the stub server time to take in the lines before the login reads them.
        Thread.sleep(200);
        MainControleur main = host.main(AppHost.AMINE);
        GoogleMap map = map(main);
        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        assertEquals("Sarra", markers.get(0).getTitle());
        // The icon is the file name sent by the position service.
        assertEquals("1femme.png", markers.get(0).getIcon());
        assertTrue(label(map, markers.get(0)).contains("Sarra"));
        // Only speeds above 10 km/h are shown: 18 is, 7 is not, so the second label has no speed
        // and shows the last message time instead.
        assertTrue(label(map, markers.get(0)).contains("vitesse = 18KMH"));
        assertFalse(label(map, markers.get(1)).contains("vitesse"));
        assertTrue(label(map, markers.get(1)).contains("dernier message"));
        CameraUpdate camera = map.getCameraUpdate();
        // The camera fits both markers: the south-west corner takes the lower latitude, 36.7525,
        // and the north-east corner the higher longitude, 10.2084, both from the second position.
        assertEquals(36.7525, camera.bounds.southwest.latitude, 1e-9);
        assertEquals(10.2084, camera.bounds.northeast.longitude, 1e-9);
        // init is false once the camera has been fitted, so the camera is fitted only once.
        assertFalse(main.init);
    }

    @Test
    public void noFriendsLeavesCameraAndShowsNoFriendImage() throws Exception {
        // MEHDI has no friends in the stub data, so there is nothing to fit and init stays true.
        MainControleur main = host.main(AppHost.MEHDI);
        assertTrue(map(main).getMarkers().isEmpty());
        assertNull(map(main).getCameraUpdate());
        assertTrue(main.init);
        main.showFriends(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.errorNoAdd).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.friendListView).getVisibility());
    }

    @Test
    public void friendListTogglesAndArrowCentresOnFriend() throws Exception {
        MainControleur main = host.main(AppHost.AMINE);
        ListView list = (ListView) main.findViewById(R.id.friendListView);
        // friendImage opens the list; row 1 is the second friend.
        main.findViewById(R.id.friendImage).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Row child 1 holds the name text and child 2 is the arrow that is clicked next.
        assertEquals("Leila", ((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0)).getText().toString());
        ((ViewGroup) row).getChildAt(2).performClick();
        CameraUpdate camera = map(main).getCameraUpdate();
        assertEquals(36.7525, camera.target.latitude, 1e-9);
        // The arrow centres the camera on that friend at zoom 19 and closes the list.
        assertEquals(19, camera.zoom, 0);
        assertEquals(View.GONE, list.getVisibility());

        main.findViewById(R.id.friendImage).performClick();
        // Two more clicks open the list and then close it again.
        main.findViewById(R.id.friendImage).performClick();
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void myLocationButtonAndServiceSendPositions() throws Exception {
        MainControleur main = host.main(AppHost.AMINE);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The button sends the last known GPS location, so that location is set first.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps(36.9, 10.3));
        ArrayList<View> button = new ArrayList<>();
        // The button is found by its text inside the map's view.
        main.findViewById(R.id.map).findViewsWithText(button, "Ma position", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        Thread.sleep(300);
        // SARRA has AMINE as a friend, so her position list carries the position AMINE just sent.
        assertTrue(MainControleur.readUrl(Config.positionWs + AppHost.SARRA).contains("\"latitude\":36.9,"));

        // ExService, started by MainControleur, sends each GPS location.
        shadowOf(locations).simulateLocation(gps(36.1, 10.1));
        // Two locations in a row; the server must end up holding the last one, 36.2 and 10.2, so
        // the sends keep their order.
        AppHost.runFor(200);
        shadowOf(locations).simulateLocation(gps(36.2, 10.2));
        AppHost.runFor(300);
        String positions = MainControleur.readUrl(Config.positionWs + AppHost.SARRA);
        assertTrue(positions, positions.contains("\"latitude\":36.2,\"longitude\":10.2"));
    }
}
