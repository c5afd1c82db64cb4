/*
 * Checks the screens reached from the login menu and the signed-in drawer. Forgot-password takes
 * the stored school and keeps typed text across pause and resume. The about screen's report button
 * wraps an e-mail intent in a chooser, with a username line only when signed in. Each drawer entry
 * opens its fragment and title, and logout clears the stored parent and locks the drawer. Drawer
 * entries are picked by position with drawer(n), so the positions used here are tied to the order
 * of the nine-row navigation list.
 */
package com.oblavik.silentdismissal.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.model.Parent;
import com.oblavik.silentdismissal.util.Logger;
import com.oblavik.silentdismissal.web.ServiceCallTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The forgot-password and about screens, the drawer and logging out. */
public class NavigationTest extends AppDriver {

    @Test
    public void forgotPasswordFromLoginMenuFocusesEmailAndFillsSchool() throws Exception {
        ServiceCallTask.updateBaseURL(RuntimeEnvironment.getApplication(), "demo", "school");
        launch();
        // The menu item is fired directly; idle() then runs the queued screen change.
        shadowOf(activity).clickMenuItem(R.id.login_menu_forgot_password);
        idle();

        assertTrue(screen() instanceof ForgotPasswordFragment);
        // The e-mail field takes focus, while the school fields come filled from the stored base
        // URL.
        assertTrue(activity.findViewById(R.id.forgot_password_et).isFocused());
        assertEquals("demo", text(R.id.forgot_password_et_school_code));
        assertEquals("school", text(R.id.forgot_password_et_domain));
        assertEquals("Forgot password", activity.getTitle().toString());

        type(R.id.forgot_password_et_school_code, "other");
        // Pausing and resuming must not reload the stored school over what the user typed.
        controller.pause().resume();
        assertEquals("other", text(R.id.forgot_password_et_school_code));
    }

    @Test
    public void reportErrorSendsFeedbackWithUserDeviceAndLog() throws Exception {
        launchSignedIn();
        // Position 8 is the about entry, the last of the nine drawer rows.
        drawer(8);
        assertTrue(screen() instanceof AboutFragment);
        click(R.id.about_btn_report_error);

        // The report goes through a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Signed in, the body opens with a Username line for EMAIL followed directly by the
        // Android line; from the login menu it starts at Android.
        assertTrue(body, body.startsWith("Username:" + EMAIL + "\nAndroid:"));
        // The attachment is the log file Logger writes, as a file URI built from its path.
        assertEquals(Uri.parse("file://" + Logger.diskLogFile), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void reportFromLoginMenuHasNoUsernameLine() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.login_menu_about);
        idle();
        click(R.id.about_btn_report_error);

        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Android:"));
    }

    @Test
    public void drawerOpensEachScreenAndLogoutReturnsToLogin() throws Exception {
        launchSignedIn();
        // Each row holds a drawer position, the expected fragment class and the expected title;
        // position 0 comes last to end on the dismissal screen.
        Object[][] items = {
                {1, DismissalMethodsFragment.class, "Dismissal methods"}, {4, StudentsFragment.class, "Students"},
                {5, ManageProfileFragment.class, "Manage profile"}, {6, ChangePasswordFragment.class, "Change password"},
                {8, AboutFragment.class, "About"}, {0, DismissalFragment.class, "Silent Dismissal"}};
        for (Object[] item : items) {
            drawer((Integer) item[0]);
            assertEquals(item[1], screen().getClass());
            assertEquals(item[2], activity.getTitle().toString());
        }
        // The list has nine rows, so every position from 0 to 8 exists.
        assertEquals(9, ((android.widget.ListView) activity.findViewById(R.id.main_navigation_list)).getAdapter().getCount());

        // Position 2 asks for confirmation before logging out.
        drawer(2);
        assertEquals(activity.getString(R.string.main_n_logout), dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(screen() instanceof LoginFragment);
        // Logout removes the parent from both the database and the activity, locks the drawer
        // closed on the login screen and hides the progress view.
        assertNull(Parent.getParentFromDatabase(db()));
        assertNull(activity.getParentUser());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.mDrawerLayout.getDrawerLockMode(GravityCompat.START));
        assertFalse(shown(R.id.main_progress));
    }
}
