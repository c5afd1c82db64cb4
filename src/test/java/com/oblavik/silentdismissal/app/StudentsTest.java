/*
 * Checks the students screen from the signed-in drawer. A row's details show grade and class with
 * the status on a second line. Deleting through the action mode asks for confirmation, then
 * removes the student from the server, the Students table and the list. Adding a student toasts on
 * empty input, shows the server's refusal for a wrong code and returns to a three-row list on
 * success.
 */
package com.oblavik.silentdismissal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.model.Student;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The students, removing them and adding one. */
public class StudentsTest extends AppDriver {

    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    @Test
    public void selectedStudentIsRemovedAfterConfirming() throws Exception {
        launchSignedIn();
        drawer(4);
        assertEquals(2, list().getCount());
        // Row 0 is built straight from the adapter to read its second line: school details, then
        // the status after a line break.
        TextView details = list().getAdapter().getView(0, null, list()).findViewById(android.R.id.text2);
        assertEquals("First, Onecl, Onecf\nNot Dismissed", details.getText().toString());

        // Tapping a row opens an action mode whose delete item asks for confirmation.
        tapRow(0);
        SilentDismissalFragment students = (SilentDismissalFragment) screen();
        assertNotNull(students.mActionMode);
        students.mActionMode.getMenu().performIdentifierAction(R.id.students_menu_delete, 0);
        idle();
        assertEquals(activity.getString(R.string.students_delete_n), dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);

        // Only student 30 remains everywhere.
        assertFalse(school.parent(EMAIL).students.contains(25L));
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "Students", "_id = 25"));
        assertEquals(1, list().getCount());
        assertEquals(30, ((Student) list().getItemAtPosition(0)).getId());

        tapRow(0);
        students.mActionMode.getMenu().performIdentifierAction(R.id.students_menu_delete, 0);
        idle();
        // The second removal is confirmed and one main-looper task runs; the screen is then paused
        // and the server stopped before the rest runs.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.pause();
        school.stop();
        idle();
        // The row for 30 must still be gone from Students after the pause and the stopped server.
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "Students", "_id = 30"));
    }

    @Test
    public void addStudentSendsCodeAndReference() throws Exception {
        launchSignedIn();
        drawer(4);
        click(R.id.students_btn_add_student);
        assertTrue(screen() instanceof AddStudentFragment);

        click(R.id.add_student_btn);
        // Both empty fields are reported in one toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Student reference and code is empty"));

        type(R.id.add_student_et_student_ref, "1004");
        type(R.id.add_student_et_student_code, "WRONG");
        click(R.id.add_student_btn);
        assertEquals("No student matches this reference and code.", dialogMessage());

        // FINN21 is the code that matches reference 1004, linking student 21.
        type(R.id.add_student_et_student_code, "FINN21");
        click(R.id.add_student_btn);
        assertEquals(activity.getString(R.string.add_student_n_success), dialogMessage());
        assertTrue(school.parent(EMAIL).students.contains(21L));
        assertTrue(screen() instanceof StudentsFragment);
        // Three rows: the two from sign-in plus student 21.
        assertEquals(3, list().getCount());
    }
}
