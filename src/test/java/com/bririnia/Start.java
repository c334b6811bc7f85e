package com.bririnia;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bririnia.controler.MainControleur;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the host launches the app for the first user of the server replacement and
 * prints what the main screen shows. Run by `mvn -B test -Dtest=Start`, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost("yes");
        host.before();
        MainControleur main = host.main(AppHost.AMINE);
        AppHost.runFor(3000);
        GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();
        System.out.println("== Main screen of " + AppHost.AMINE);
        for (Marker marker : map.getMarkers()) {
            TextView label = (TextView) map.getInfoWindowAdapter().getInfoContents(marker)
                    .findViewById(R.id.snippet);
            System.out.println("marker " + marker.getIcon() + " at " + marker.getPosition().latitude
                    + ", " + marker.getPosition().longitude + ": " + label.getText());
        }
        ImageView badge = (ImageView) main.findViewById(R.id.imageView2);
        System.out.println("invitations badge: " + main.getResources().getResourceEntryName(
                shadowOf(badge.getDrawable()).getCreatedFromResId()));
        ToggleButton toggle = (ToggleButton) main.findViewById(R.id.switcherButton);
        System.out.println("toggle: " + (toggle.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", " + (toggle.isChecked() ? "visible to friends" : "hidden from friends"));
        TextView info = (TextView) main.findViewById(R.id.textView1);
        System.out.println("textView1: " + (info.getVisibility() == View.VISIBLE ? info.getText() : "(hidden)"));
        host.after();
    }
}
