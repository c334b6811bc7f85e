/*
 * Drives the invitation flow through the stub server: a helper sends invitations straight to the
 * server, then the test logs a device in and reads the badge, the list rows and the dialogs. Each
 * test gets a new AppHost and so a new StubServer.
 */
package com.bririnia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bririnia.controler.MainControleur;
import com.bririnia.util.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The invitations badge, list, message, accept and refuse. */
@RunWith(RobolectricTestRunner.class)
public class InvitationTest {

    @Rule
    public AppHost host = new AppHost("no");

    private static void invite(String from, int to, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // Sends the same message the given number of times, from the device id in from to user
            // id to; "%20" is a URL-encoded space, which comes back as "salut Amine".
            MainControleur.readUrl(Config.sendInvitationWs + from + "/" + to + "/salut%20Amine");
        }
    }

    private static String badge(MainControleur main) {
        ImageView badge = (ImageView) main.findViewById(R.id.imageView2);
        // Compares the drawable's resource name instead of the image, using the resource id that
        // Robolectric records for each drawable it creates.
        return main.getResources().getResourceEntryName(shadowOf(badge.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void badgeCountsNoneSomeAndMoreThanFive() throws Exception {
        // The badge follows the invitation count: none, then 2, then 2 + 4 = 6, which is more than
        // five and shows the "plus" icon.
        assertEquals("ic_social_invitation", badge(host.main(AppHost.AMINE)));
        invite(AppHost.MEHDI, 1, 2);
        // Each main call opens a new Bienvenu and MainControleur, which read the count afresh from
        // the server.
        assertEquals("ic_icons_invi_2", badge(host.main(AppHost.AMINE)));
        invite(AppHost.MEHDI, 1, 4);
        assertEquals("ic_icons_invi_plus", badge(host.main(AppHost.AMINE)));
    }

    @Test
    public void listShowsMessageThenAcceptAndRefuse() throws Exception {
        invite(AppHost.MEHDI, 1, 1);
        // A second sender, so the list has two rows.
        invite("351234000000006", 1, 1);
        MainControleur main = host.main(AppHost.AMINE);
        main.findViewById(R.id.imageView2).performClick();
        AppHost.runFor(200);
        ListView list = (ListView) main.findViewById(R.id.friendListView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());

        // getView builds a fresh row from the adapter; in its layout, child 1 opens the message,
        // child 2 accepts and child 3 refuses.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        row.getChildAt(1).performClick();
        Dialog msg = ShadowDialog.getLatestDialog();
        assertEquals("salut Amine", ((TextView) msg.findViewById(R.id.msg)).getText().toString());

        // Accepting makes each of the two devices see the other in the position service and takes
        // the row out of the list.
        row.getChildAt(2).performClick();
        AppHost.runFor(300);
        assertTrue(MainControleur.readUrl(Config.positionWs + AppHost.AMINE).contains("Mehdi"));
        assertTrue(MainControleur.readUrl(Config.positionWs + AppHost.MEHDI).contains("Amine"));
        assertEquals(1, list.getAdapter().getCount());

        row = (ViewGroup) list.getAdapter().getView(0, null, list);
        // The one row left comes from the second sender; refusing it empties the server's list
        // without adding a friend, and the screen swaps the list for errorNoInvit.
        row.getChildAt(3).performClick();
        AppHost.runFor(300);
        assertEquals("[]", MainControleur.readUrl(Config.invitationWs + AppHost.AMINE));
        assertFalse(MainControleur.readUrl(Config.positionWs + AppHost.AMINE).contains("Salma"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.errorNoInvit).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void refuseAndAcceptTellWhenTheServerFails() throws Exception {
        invite(AppHost.MEHDI, 1, 1);
        MainControleur main = host.main(AppHost.AMINE);
        main.findViewById(R.id.imageView2).performClick();
        AppHost.runFor(200);
        ListView list = (ListView) main.findViewById(R.id.friendListView);
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        // With the server stopped, each click shows a failure toast right away, before any runFor,
        // and the second toast carries the failure text.
        host.server.stop();
        row.getChildAt(3).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        AppHost.runFor(300);
        row.getChildAt(2).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Echec , ressayer s'il vous plait !", ShadowToast.getTextOfLatestToast());
    }
}
