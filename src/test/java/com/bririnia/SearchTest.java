package com.bririnia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.bririnia.controler.MainControleur;
import com.bririnia.util.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** User search and sending an invitation, and its failure. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public AppHost host = new AppHost("no");

    @Test
    public void searchListsUsersAndInvitesOne() throws Exception {
        MainControleur main = host.main(AppHost.AMINE);
        EditText key = (EditText) main.findViewById(R.id.key_search);
        ListView list = (ListView) main.findViewById(R.id.friendListView);

        key.onEditorAction(EditorInfo.IME_ACTION_SEND);
        AppHost.runFor(300);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.errorNoResult).getVisibility());

        key.setText("zzz");
        key.onEditorAction(EditorInfo.IME_ACTION_SEND);
        AppHost.runFor(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.errorNoResult).getVisibility());

        key.setText("M");
        key.onEditorAction(EditorInfo.IME_ACTION_SEND);
        AppHost.runFor(300);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());

        ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
        row.getChildAt(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.msgInvitation)).setText("bonjour Salma ? 20/12 #1");
        dialog.findViewById(R.id.send_bt).performClick();
        AppHost.runFor(300);
        assertTrue(MainControleur.readUrl(Config.invitationWs + "351234000000006").contains("bonjour Salma ? 20/12 #1"));
        assertEquals(1, list.getAdapter().getCount());

        host.server.stop();
        row = (ViewGroup) list.getAdapter().getView(0, null, list);
        row.getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.send_bt).performClick();
        assertEquals("Echec , ressayer s'il vous plait !", ShadowToast.getTextOfLatestToast());
    }
}
