/*
 * Fills the new-account form from the login screen and checks three outcomes. A matching student
 * reference and code creates the parent on the school server and signs straight in. The password
 * button toggles between plain and masked text. Errors stop at the form: a blank field gives a
 * toast and a refused student gives the server's dialog. Each test calls fillForm, which leaves
 * the form full but unsent.
 */
package com.oblavik.silentdismissal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.text.InputType;
import android.widget.EditText;

import com.oblavik.silentdismissal.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/** Creating an account. */
public class NewAccountTest extends AppDriver {

    /**
     * The student reference is fixed at 1003 and only the code varies, so studentCode chooses
     * between success and refusal.
     */
    private void fillForm(String studentCode) {
        launch();
        click(R.id.login_fragment_btn_new_account);
        assertTrue(screen() instanceof NewAccountFragment);
        type(R.id.new_account_et_first_name, "Sam");
        type(R.id.new_account_et_last_name, "Stub");
        type(R.id.new_account_et_email, "sam@mail.example");
        type(R.id.new_account_et_password, "pw123");
        type(R.id.new_account_et_school_code, "demo");
        type(R.id.new_account_et_domain_code, "school");
        type(R.id.new_account_et_student_ref, "1003");
        type(R.id.new_account_et_student_code, studentCode);
    }

    @Test
    public void createsAccountWithStudentAndSignsIn() {
        // Reference 1003 with code EVA30 matches the student with id 30, looked up below.
        fillForm("EVA30");
        click(R.id.new_account_btn);

        SchoolServer.Parent created = school.parent("sam@mail.example");
        assertEquals("pw123", created.password);
        assertTrue(created.students.contains(30L));
        assertTrue(screen() instanceof DismissalFragment);
        // After sign-in the new parent's name is in the drawer and student 30 is the only row
        // downloaded into Students.
        assertEquals("Sam Stub", text(R.id.main_navigation_drawer_txt_name));
        assertEquals("Eva", studentColumn(30, "first_name"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "Students"));
    }

    @Test
    public void showHidePasswordButtonSwitchesInputType() {
        fillForm("EVA30");
        EditText password = (EditText) activity.findViewById(R.id.new_account_et_password);
        assertTrue(shown(R.id.new_account_btn_show_password));

        click(R.id.new_account_btn_show_password);
        // Shown: the plain text class with no password variation, and the button offers Hide.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        assertEquals("Hide", text(R.id.new_account_btn_show_password));

        click(R.id.new_account_btn_show_password);
        // Hidden again: the password variation is OR-ed back onto the text class.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertEquals("Show", text(R.id.new_account_btn_show_password));
    }

    @Test
    public void emptyFieldsGiveToastAndServerRefusalGivesDialog() {
        fillForm("WRONG");
        // One blank field is enough to stop sending; the toast names it.
        type(R.id.new_account_et_email, "");
        click(R.id.new_account_btn);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Enter your e-mail address"));

        type(R.id.new_account_et_email, "sam@mail.example");
        click(R.id.new_account_btn);
        // With every field filled, the request reaches the server, which refuses the code. No
        // parent exists for the address, and the form stays open.
        assertEquals("No student matches this reference and code.", dialogMessage());
        assertEquals(null, school.parent("sam@mail.example"));
        assertTrue(screen() instanceof NewAccountFragment);
    }
}
