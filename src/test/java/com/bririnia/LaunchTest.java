/*
 * Checks where Bienvenu routes on a first and a later launch, and what the account row holds after
 * a successful or a failed login.
 */
package com.bririnia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bririnia.controler.DataBase;
import com.bririnia.controler.LoginProgresse;
import com.bririnia.controler.MainControleur;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Launch routing and login. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule
    public AppHost host = new AppHost("no");

    @Test
    public void firstLaunchLogsInThenNextLaunchGoesStraightToMain() throws Exception {
        host.device(AppHost.AMINE);
        Activity main = host.launch();
        assertTrue(main instanceof MainControleur);
        DataBase db = new DataBase(main);
        // init returns the existing row's id here, since LoginProgresse already created the row.
        int id = db.init();
        assertEquals("ok", db.getSubscribe(id));
        assertEquals(AppHost.AMINE, db.getiemi(id));
        assertEquals(18092, db.getPortEvent(id));

        // On the second launch in the same test, the stored "ok" sends Bienvenu straight to
        // MainControleur, so opened gains two names, not three.
        host.launch();
        assertEquals(Arrays.asList("Bienvenu", "LoginProgresse", "MainControleur", "Bienvenu",
                "MainControleur"), host.opened);
    }

    @Test
    public void unknownDeviceShowsFailureAndStaysUnsubscribed() throws Exception {
        // An id the stub server has no login for, so the answer is no object and LoginProgresse
        // stays on screen.
        host.device("000000000000000");
        Activity login = host.launch();
        assertTrue(login instanceof LoginProgresse);
        assertTrue(((TextView) login.findViewById(R.id.loginMsg)).getText().toString().startsWith("Echec"));
        assertEquals(View.GONE, login.findViewById(R.id.loginProgress).getVisibility());
        DataBase db = new DataBase(login);
        // The failed login never called subscribe, so whatever row init finds or creates is not
        // "ok".
        assertNotEquals("ok", db.getSubscribe(db.init()));
    }
}
