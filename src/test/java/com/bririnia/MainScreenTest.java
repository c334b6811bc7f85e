/*
 * Tests MainControleur's screen with the update flag set to "yes": the visibility toggle and its
 * stored state, the connection check that hides the toggle, the update and info dialogs, the chat
 * and configuration toasts, back handling with timer cleanup, and the public readUrl and geocoding
 * calls.
 */
package com.bririnia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bririnia.controler.DataBase;
import com.bririnia.controler.MainControleur;
import com.bririnia.util.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Visibility, connection check, dialogs, buttons, back and public calls. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public AppHost host = new AppHost("yes");

    @Test
    public void toggleSendsVisibilityAndStaysWithoutServer() throws Exception {
        MainControleur main = host.main(AppHost.AMINE);
        ToggleButton toggle = (ToggleButton) main.findViewById(R.id.switcherButton);
        // The toggle starts checked; one click sends the change and stores "NA" as the state.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // A plain sleep gives the background send time to reach the server without running the
        // main looper.
        Thread.sleep(300);
        assertFalse(toggle.isChecked());
        DataBase db = new DataBase(main);
        assertEquals("NA", db.getStatet(db.init()));
        // SARRA's position list no longer holding AMINE shows that the server received the change.
        assertFalse(MainControleur.readUrl(Config.positionWs + AppHost.SARRA).contains("Amine"));

        host.server.stop();
        // With the server down, the click leaves the toggle unchecked and the stored state
        // unchanged.
        toggle.performClick();
        assertFalse(toggle.isChecked());
        assertEquals("NA", db.getStatet(db.init()));
    }

    @Test
    public void noNetworkHidesToggleUntilBackOnline() throws Exception {
        MainControleur main = host.main(AppHost.AMINE);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        View toggle = main.findViewById(R.id.switcherButton);
        TextView info = (TextView) main.findViewById(R.id.textView1);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Waits a little over one second so the connection check sees the change.
        AppHost.runFor(1100);
        assertEquals(View.INVISIBLE, toggle.getVisibility());
        assertEquals("problème de connexion", info.getText().toString());

        shadowOf(cm).setActiveNetworkInfo(network);
        AppHost.runFor(1100);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertEquals(View.GONE, info.getVisibility());
        // Once the network is back, the toggle shows again and is still checked.
        assertTrue(((ToggleButton) toggle).isChecked());
    }

    private static List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                titles.add(String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getTitle()));
            }
        }
        return titles;
    }

    @Test
    public void updateDialogShownOnceAndInfoUntilSeen() throws Exception {
        host.main(AppHost.AMINE);
        // Both dialogs show at start because the flag is "yes"; the titles keep their trailing
        // space.
        assertEquals(Arrays.asList("Mise à jour ! ", "Info ! "), shownTitles());
        AlertDialog info = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The last dialog still showing is the info one, the second title.
            if (dialog.isShowing()) {
                info = (AlertDialog) dialog;
            }
        }
        // Confirming the info dialog marks it as seen; after every dialog is dismissed and another
        // second passes, neither comes back, so the update dialog also shows only once.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        AppHost.runFor(1100);
        assertEquals(new ArrayList<String>(), shownTitles());
    }

    @Test
    public void failedSetupClosesTheScreenCleanly() throws Exception {
        // No account is stored, so the id read at setup is not a number.
        ActivityController<MainControleur> controller = Robolectric.buildActivity(MainControleur.class).create();
        // The id cannot be read, so the screen finishes itself instead of throwing, and destroy
        // must still go through.
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void buttonsToastAndBackReturnsToMapThenClosesWithItsTimers() throws Exception {
        // Counts live java.util.Timer threads, which are named "Timer-" followed by a number,
        // before and after, so timers from elsewhere do not skew the result.
        int timers = timerThreads();
        MainControleur main = host.main(AppHost.AMINE);
        // MainControleur adds three timers.
        assertEquals(timers + 3, timerThreads());
        // Called directly with a null View, since the test only checks the toast.
        main.chat(null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("la Messagerie"));
        main.configuration(null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("la configuration"));

        EditText key = (EditText) main.findViewById(R.id.key_search);
        key.setText("Sa");
        main.showFriends(null);
        // The first back press closes the friend list and clears the search text; the second
        // leaves the map and finishes the activity.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.friendListView).getVisibility());
        assertEquals("", key.getText().toString());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Calling after here destroys the activity now; the rule calls after again at the end, so
        // after must cope with a stopped server and an activity already destroyed.
        host.after();
        // Gives the timer threads time to end.
        Thread.sleep(200);
        assertEquals(timers, timerThreads());
    }

    /**
     * Matches on the thread name and checks isAlive, so threads that have ended are not counted.
     */
    private static int timerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void publicCalls() throws Exception {
        MainControleur main = host.main(AppHost.AMINE);
        // An unknown path reads as "[]", the same answer as no data.
        assertEquals("[]", MainControleur.readUrl(Config.host + "/nothing/here"));
        // AMINE's first friend in the stub data has idUser 2.
        assertTrue(MainControleur.readUrl(Config.positionWs + AppHost.AMINE).startsWith("[{\"idUser\":2"));

        // Robolectric's geocoder finds no address unless a test sets one on the very instance.
        assertEquals("Waiting for Location", main.geocoding(36.8, 10.18));
    }
}
