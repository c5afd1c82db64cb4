/*
 * Drives the login screen and checks each result. A good login stores the parent row with the
 * server's token, fills the drawer and downloads the students. A double tap still ends signed in,
 * and a stored school hides its fields until the change button is pressed. Empty fields are
 * gathered into one toast, and server or host errors show a dialog while the login screen stays.
 * Each test starts from launch(), which brings up the login screen when no parent is stored, and
 * reads results from the database, the views and the school server.
 */
package com.oblavik.silentdismissal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.model.Parent;
import com.oblavik.silentdismissal.web.ServiceCallTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Logging in. */
public class LoginTest extends AppDriver {

    @Test
    public void validLoginStoresParentFetchesDataAndShowsDismissal() {
        launch();
        // Signs in with school code "demo", EMAIL and PASSWORD, which the school server accepts.
        login("demo", EMAIL, PASSWORD);

        assertTrue(screen() instanceof DismissalFragment);
        Parent parent = Parent.getParentFromDatabase(db());
        // The stored token must equal the one the server holds for EMAIL; SessionTest changes that
        // server token to make the stored one stale.
        assertEquals(school.parent(EMAIL).token, parent.getToken());
        assertEquals("Jane Doe", text(R.id.main_navigation_drawer_txt_name));
        // Login alone fills Students; the same count of 2 is expected after the fetches in
        // StartTest and SessionTest.
        assertEquals(2, DatabaseUtils.queryNumEntries(db(), "Students"));
    }

    @Test
    public void loginTappedTwiceWithNoFocusedFieldSignsInOnce() {
        launch();
        type(R.id.login_fragment_et_school_code, "demo");
        type(R.id.login_fragment_et_domain_code, "school");
        type(R.id.login_fragment_et_username, EMAIL);
        type(R.id.login_fragment_et_password, PASSWORD);
        // With no view focused, the login click is pinned to work without a focused field.
        shadowOf(activity).setCurrentFocus(null);
        View button = activity.findViewById(R.id.login_fragment_btn_login);
        // Both clicks land before idle() lets queued work run, so the second tap comes while the
        // first sign-in is still pending.
        button.performClick();
        button.performClick();
        idle();

        assertTrue(screen() instanceof DismissalFragment);
        assertEquals(school.parent(EMAIL).token, Parent.getParentFromDatabase(db()).getToken());
    }

    @Test
    public void storedSchoolIsHiddenUntilAskedAndKeyboardActionLogsIn() throws Exception {
        // Storing the school code and domain before launch gives the login screen a known school,
        // so its fields start hidden and the code is prefilled.
        ServiceCallTask.updateBaseURL(RuntimeEnvironment.getApplication(), "demo", "school");
        launch();
        assertFalse(shown(R.id.login_fragment_vg_school_details));
        assertEquals("demo", text(R.id.login_fragment_et_school_code));

        click(R.id.login_fragment_btn_change_school_details);
        assertTrue(shown(R.id.login_fragment_vg_school_details));
        assertFalse(shown(R.id.login_fragment_btn_change_school_details));

        type(R.id.login_fragment_et_username, EMAIL);
        type(R.id.login_fragment_et_password, PASSWORD);
        ((EditText) activity.findViewById(R.id.login_fragment_et_domain_code)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertTrue(screen() instanceof DismissalFragment);
    }

    @Test
    public void emptyFieldsAreListedInOneToast() {
        launch();
        click(R.id.login_fragment_btn_login);

        // One toast, not one per field: all four missing-field messages must be in its text.
        assertEquals(1, ShadowToast.shownToastCount());
        String toast = ShadowToast.getTextOfLatestToast();
        for (String missing : new String[]{"Enter your e-mail address", "Password is empty", "School code is empty", "Domain is empty"}) {
            assertTrue(toast, toast.contains(missing));
        }
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void wrongPasswordShowsServerMessageWithForgotPassword() {
        launch();
        login("demo", EMAIL, "wrong");

        // The server's own message is shown in a dialog.
        assertEquals("Wrong e-mail or password.", dialogMessage());
        assertTrue(screen() instanceof LoginFragment);
        // The dialog's neutral button opens the forgot-password screen.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(screen() instanceof ForgotPasswordFragment);
    }

    @Test
    public void unknownSchoolHostShowsDialogAndSchoolFields() throws Exception {
        // The stored code "nowhere" leads to a host that can't be found, reported with the app's
        // unknown-host string, not a server message.
        ServiceCallTask.updateBaseURL(RuntimeEnvironment.getApplication(), "nowhere", "school");
        launch();
        assertFalse(shown(R.id.login_fragment_vg_school_details));

        type(R.id.login_fragment_et_username, EMAIL);
        type(R.id.login_fragment_et_password, PASSWORD);
        click(R.id.login_fragment_btn_login);

        assertEquals(activity.getString(R.string.login_e_unknown_host), dialogMessage());
        // After the failure the school fields are shown again so the code can be corrected.
        assertTrue(shown(R.id.login_fragment_vg_school_details));
        assertTrue(screen() instanceof LoginFragment);
    }
}
