/*
 * Drives the profile and password screens of a signed-in app through the drawer, typing into their
 * fields and tapping their buttons as a user would. Each test goes through three stages: a local
 * validation error shown as a toast, a rejected current password shown in a dialog, and an
 * accepted change. The accepted change is then read back from the SchoolServer's parent record
 * and, for the profile, from the local Parent row and the drawer's name and e-mail lines.
 */
package com.oblavik.silentdismissal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.model.Parent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/** Managing the profile and changing the password. */
public class AccountTest extends AppDriver {

    @Test
    public void profileChangeIsSentStoredAndShown() throws Exception {
        launchSignedIn();
        // The server's parent record is kept from before the save because its username and first
        // name are asserted to change to what the app sent.
        SchoolServer.Parent parent = school.parent(EMAIL);
        // Drawer row 5 opens the manage-profile screen, whose fields start filled from the
        // signed-in parent.
        drawer(5);
        assertEquals("Jane", text(R.id.manage_profile_et_first_name));
        assertEquals(EMAIL, text(R.id.manage_profile_et_email));

        // With the e-mail cleared and no current password typed, a single save gives one toast
        // that names both problems.
        type(R.id.manage_profile_et_email, "");
        click(R.id.manage_profile_btn_save);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("Current password is empty") && toast.contains("Enter your e-mail address"));

        type(R.id.manage_profile_et_first_name, "Janet");
        type(R.id.manage_profile_et_email, "janet@mail.example");
        // With a wrong current password the form passes the local checks, and the server's
        // rejection comes back as a dialog message.
        type(R.id.manage_profile_et_current_password, "wrong");
        click(R.id.manage_profile_btn_save);
        assertEquals("The current password is wrong.", dialogMessage());

        type(R.id.manage_profile_et_current_password, PASSWORD);
        click(R.id.manage_profile_btn_save);
        assertEquals(activity.getString(R.string.manage_profile_success), dialogMessage());
        assertEquals("janet@mail.example", parent.username);
        assertEquals("Janet", parent.firstName);
        // The new address is also stored in the local Parent row, and the drawer joins the new
        // first name with the unchanged last name, "Janet Doe".
        Parent stored = Parent.getParentFromDatabase(db());
        assertEquals("janet@mail.example", stored.getUsername());
        assertEquals("Janet Doe", text(R.id.main_navigation_drawer_txt_name));
        assertEquals("janet@mail.example", text(R.id.main_navigation_drawer_txt_email));
    }

    @Test
    public void passwordChangeNeedsMatchingFieldsAndCurrentPassword() throws Exception {
        launchSignedIn();
        // Drawer row 6 opens the change-password screen, which shows the signed-in username.
        drawer(6);
        assertEquals(EMAIL, text(R.id.change_password_txt_username));

        type(R.id.change_password_et_current_password, PASSWORD);
        type(R.id.change_password_et_new_password, "new-one");
        // A confirmation that differs from the new password is caught locally with a toast, before
        // anything is sent.
        type(R.id.change_password_et_confirm_password, "new-two");
        click(R.id.change_password_btn_change);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(activity.getString(R.string.change_password_e_match)));

        type(R.id.change_password_et_current_password, "wrong");
        type(R.id.change_password_et_confirm_password, "new-one");
        click(R.id.change_password_btn_change);
        assertEquals("The current password is wrong.", dialogMessage());

        type(R.id.change_password_et_current_password, PASSWORD);
        // The button is tapped twice before the main looper runs, so both clicks land before any
        // result is delivered. The test then expects the success dialog and the server to hold the
        // new password.
        View change = activity.findViewById(R.id.change_password_btn_change);
        change.performClick();
        change.performClick();
        idle();
        assertEquals(activity.getString(R.string.change_password_n_success), dialogMessage());
        assertEquals("new-one", school.parent(EMAIL).password);
    }
}
