/*
 * Recreates the activity, as rotation does, and checks what comes back. The signed-in screen
 * returns with its drawer name, network-error banner and student list. Open confirmation dialogs
 * return and their buttons still work, and the login screen keeps which fields were revealed.
 * After a recreate every lookup must go through the new activity.
 */
package com.oblavik.silentdismissal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.web.ServiceCallTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** What comes back when the activity is recreated, as on rotation. */
public class RecreateTest extends AppDriver {

    /**
     * controller.get() returns the new instance; without reassigning activity the helpers would
     * keep reading the destroyed one.
     */
    private void recreate() {
        controller.recreate();
        activity = controller.get();
        idle();
    }

    @Test
    public void signedInStateListsAndNetworkErrorComeBack() throws Exception {
        launchSignedIn();
        // A stopped server makes refresh() fail and raise the network banner; a new server starts
        // before the recreate, and Students is emptied so the two listed rows can't be read back
        // from the database.
        school.stop();
        refresh();
        school = schoolserver.SchoolServer.start();
        db().delete("Students", null, null);

        recreate();

        assertTrue(screen() instanceof DismissalFragment);
        assertEquals("Jane Doe", text(R.id.main_navigation_drawer_txt_name));
        // The description for option -1 must still resolve in the new activity.
        assertEquals("Normal Dismissal", activity.getDismissalOptionDescription(-1));
        assertTrue(shown(R.id.main_network_failed));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Header views count as list items, so they are subtracted to leave the two students.
        assertEquals(2, list.getCount() - list.getHeaderViewsCount());
    }

    @Test
    public void confirmationsComeBackAndStillWork() throws Exception {
        launchSignedIn();
        drawer(4);
        tapRow(0);
        ((SilentDismissalFragment) screen()).mActionMode.getMenu().performIdentifierAction(R.id.students_menu_delete, 0);
        idle();
        // Recreates while the delete confirmation is open; it must return with the same message.
        recreate();
        assertEquals(activity.getString(R.string.students_delete_n), dialogMessage());
        press(AlertDialog.BUTTON_NEGATIVE);

        drawer(1);
        // The method button with nothing selected gives the empty-selection error.
        click(R.id.dismissal_method_btn);
        recreate();
        assertEquals(activity.getString(R.string.dismissal_method_e_empty_selection), dialogMessage());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Dismissing that error leaves the selection mode open.
        assertNotNull(((SilentDismissalFragment) screen()).mActionMode);

        drawer(2);
        // The logout confirmation from position 2 must still log out after a recreate.
        recreate();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void loginFieldVisibilityComesBack() throws Exception {
        ServiceCallTask.updateBaseURL(RuntimeEnvironment.getApplication(), "demo", "school");
        launch();
        click(R.id.login_fragment_btn_change_school_details);

        recreate();

        assertTrue(screen() instanceof LoginFragment);
        assertTrue(shown(R.id.login_fragment_vg_school_details));
        assertFalse(shown(R.id.login_fragment_btn_change_school_details));
    }
}
