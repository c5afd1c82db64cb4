/*
 * Exercises the dismissal-method screen opened from drawer row 1: selecting students in its list,
 * picking a way home from the dialog it offers, the alternate-carpool form, and the disabled
 * screen shown when the parent may not set a reason. Offered options are compared as sorted
 * arrays, so only which options appear matters, not their order in the dialog. Results are checked
 * both on the SchoolServer's student records and on the list's rows.
 */
package com.oblavik.silentdismissal.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.model.Student;

import java.util.Arrays;

import org.junit.Test;

/** Setting how students go home, and an alternate carpool. */
public class DismissalMethodsTest extends AppDriver {

    /**
     * These options are offered when both seeded students count, as in the nothing-selected test.
     * A single student's own options are added to them, as for Eva below.
     */
    private static final String[] COMMON = {"Normal Dismissal", "Carpool Only", "Alternate Carpool", "Absent", "Early Departure", "Bus: 777", "Carpool: 5005"};

    private Student row(int position) {
        return (Student) ((ListView) activity.findViewById(android.R.id.list)).getItemAtPosition(position);
    }

    /**
     * Reads the labels of the latest dialog's items and sorts them, so a comparison with sorted()
     * ignores the dialog's order.
     */
    private String[] offered() {
        CharSequence[] items = shadowOf(dialog()).getItems();
        String[] offered = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            offered[i] = items[i].toString();
        }
        Arrays.sort(offered);
        return offered;
    }

    private static String[] sorted(String... options) {
        String[] copy = options.clone();
        Arrays.sort(copy);
        return copy;
    }

    private void pick(String option) {
        // Clicks the dialog item whose label equals option.
        shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf(option));
        idle();
    }

    @Test
    public void selectedStudentGetsPickedMethod() throws Exception {
        launchSignedIn();
        drawer(1);
        SilentDismissalFragment methods = (SilentDismissalFragment) screen();

        // As the assertions show, tapping row 0 starts the action mode, and its toggle-select
        // action then leaves only row 1 selected.
        tapRow(0);
        assertNotNull(methods.mActionMode);
        methods.mActionMode.getMenu().performIdentifierAction(R.id.methods_menu_toggle_select, 0);
        idle();
        assertFalse(row(0).checked);
        assertTrue(row(1).checked);

        click(R.id.dismissal_method_btn);
        // With only row 1 selected, the dialog offers the seven common options plus that student's
        // two own ones, nine in all.
        String[] eva = Arrays.copyOf(COMMON, 9);
        eva[7] = "Bus: Hippo";
        eva[8] = "Daycare Van: Happy Kids";
        assertArrayEquals(sorted(eva), offered());
        pick("Bus: Hippo");

        // Only the selected student 30 gets the new option on the server; student 25 keeps its -1.
        assertEquals(13, school.student(30).currentOption);
        assertEquals(-1, school.student(25).currentOption);
        // Picking an option ends the action mode, and the row's second text line now starts with
        // the new option's description.
        assertNull(methods.mActionMode);
        assertEquals(13, row(1).getCurrentOption());
        assertTrue(((ListView) activity.findViewById(android.R.id.list)).getAdapter().getView(1, null, null)
                .<android.widget.TextView>findViewById(android.R.id.text2).getText().toString().startsWith("Bus: Hippo\n"));
    }

    @Test
    public void nothingSelectedConfirmsThenOffersOptionsCommonToAll() throws Exception {
        launchSignedIn();
        drawer(1);
        click(R.id.dismissal_method_btn);
        // With nothing selected the screen asks for confirmation first, and accepting it applies
        // the choice to every student.
        assertEquals(activity.getString(R.string.dismissal_method_e_empty_selection), dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);

        assertArrayEquals(sorted(COMMON), offered());
        pick("Absent");
        assertEquals(-5, school.student(25).currentOption);
        assertEquals(-5, school.student(30).currentOption);
    }

    @Test
    public void withoutStudentsConfirmingOffersNoOption() throws Exception {
        // Clearing the server's list before launch leaves the parent with no students, so after
        // confirming there is no option to offer and a message is shown instead.
        school.parent(EMAIL).students.clear();
        launchSignedIn();
        drawer(1);
        click(R.id.dismissal_method_btn);
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(activity.getString(R.string.dismissal_options_e_none_available), dialogMessage());
    }

    @Test
    public void alternateCarpoolNamesStudentsAndSendsNumber() throws Exception {
        launchSignedIn();
        drawer(1);
        // Both rows are selected, and picking Alternate Carpool opens a form instead of sending at
        // once.
        tapRow(0);
        tapRow(1);
        click(R.id.dismissal_method_btn);
        pick("Alternate Carpool");

        assertTrue(screen() instanceof AlternateCarpoolSelectionFragment);
        // The header joins the selected students' full names with ", " in list order, e.g. "Anna
        // Testa, Eva Stub".
        assertEquals(activity.getString(R.string.alternate_carpool_txt_header, "Anna Testa, Eva Stub"), text(R.id.alternate_carpool_selection_txt_header));
        type(R.id.alternate_carpool_selection_et_carpool_number, "77");
        click(R.id.alternate_carpool_selection_btn);

        // Sending stores option -3 and the typed number on the server. The screen then goes back
        // to the methods list, where the first row's status includes the number.
        assertEquals(-3, school.student(25).currentOption);
        assertEquals("77", school.student(30).carpool);
        assertTrue(screen() instanceof DismissalMethodsFragment);
        assertEquals("Not Dismissed (alternate carpool 77)", row(0).getStatus());
    }

    @Test
    public void withoutPermissionListIsDisabledWithMessage() throws Exception {
        // With the reason permission turned off before launch, the list is disabled, the button
        // hidden and the header explains why.
        school.parent(EMAIL).setReason = false;
        launchSignedIn();
        drawer(1);

        assertFalse(activity.findViewById(android.R.id.list).isEnabled());
        assertFalse(shown(R.id.dismissal_method_btn));
        assertEquals(activity.getString(R.string.dismissal_method_e_not_allowed), text(R.id.dismissal_method_txt_header));
    }
}
