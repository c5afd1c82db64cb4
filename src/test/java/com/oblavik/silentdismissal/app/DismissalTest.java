/*
 * Tests the dismissal screen that the signed-in app opens with. The simulated GPS position decides
 * whether the selected location, Pick Up, accepts a dismissal, the map draws the locations as
 * polygons, and only checked rows are sent. A longer list is also scrolled to follow the floating
 * pool bar, and the screen is checked for a parent without permission to enter dismissals.
 */
package com.oblavik.silentdismissal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.PolygonOptions;
import com.oblavik.silentdismissal.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Dismissing students at a pick-up location. */
public class DismissalTest extends AppDriver {

    /** Puts the device at the given position, as its GPS would. */
    private void deviceAt(double latitude, double longitude) {
        // Grants fine location and feeds one GPS fix to the shadow LocationManager; the tests call
        // this before launching.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Lets the screen draw its next frames, laying out the list. */
    private void frame() {
        // Runs the main looper over 100 ms of clock so that posted frame and layout work runs;
        // idle() alone runs only the tasks that are due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private GoogleMap map() {
        // getMapAsync is expected to call back at once here, and the one-slot array carries the
        // map out of the lambda; without that callback the method returns null.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.dismissal_fragment_vg_header_view)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /**
     * Builds a fresh view for the row, offset past the list's headers, so its check box shows the
     * Student's current state rather than that of a child already laid out.
     */
    private CheckBox checkBox(int row) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        int at = row + list.getHeaderViewsCount();
        return (CheckBox) list.getAdapter().getView(at, null, list).findViewById(R.id.dismissal_student_check_item_cb);
    }

    @Test
    public void insideLocationDismissesCheckedStudents() throws Exception {
        // This position counts as inside Pick Up, the location selected at start.
        deviceAt(33.0108, -83.9207);
        launchSignedIn();

        assertEquals("Pick Up", ((Spinner) activity.findViewById(R.id.dismissal_fragment_location_spinner)).getSelectedItem().toString());
        GoogleMap map = map();
        // The selected location is filled in the normal color and the other in the disabled color.
        // The camera centers on the midpoint of the given bounds, e.g. latitude (33.011079 +
        // 33.010501) / 2 = 33.01079.
        assertEquals(2, map.getPolygons().size());
        PolygonOptions pickUp = map.getPolygons().get(0);
        assertEquals(activity.getResources().getColor(R.color.map_location_fill_color), pickUp.getFillColor());
        assertEquals(activity.getResources().getColor(R.color.map_disabled_location_fill_color), map.getPolygons().get(1).getFillColor());
        assertEquals(33.011079, pickUp.getPoints().get(0).latitude, 1e-9);
        assertEquals((33.011079 + 33.010501) / 2, map.getCameraTarget().latitude, 1e-9);
        assertEquals((-83.919825 + -83.921504) / 2, map.getCameraTarget().longitude, 1e-9);
        // Rows start checked, and clicking row 1's box unchecks it, so only student 25 is sent.
        assertTrue(checkBox(0).isChecked());
        checkBox(1).performClick();

        click(R.id.dismissal_fragment_btn_dismiss);

        assertEquals("Pick Up", school.student(25).dismissedAt);
        assertNull(school.student(30).dismissedAt);
        assertEquals(activity.getString(R.string.dismissal_fragment_n_dismissed), dialogMessage());
        // The dismissal is also written to the local Students row as its status.
        assertEquals("Dismissed at Pick Up", studentColumn(25, "status"));
    }

    @Test
    public void outsideLocationOrNothingCheckedSendsNothing() throws Exception {
        // This position lies outside Pick Up, so the dismiss button only shows a toast naming the
        // location.
        deviceAt(33.0072, -83.9127);
        launchSignedIn();

        click(R.id.dismissal_fragment_btn_dismiss);
        assertEquals(activity.getString(R.string.dismissal_e_outside, "Pick Up"), ShadowToast.getTextOfLatestToast());

        // Tapping both rows unchecks them, and with nothing checked the button shows a different
        // toast; the server records no dismissal for either student.
        tapRow(0);
        tapRow(1);
        assertFalse(checkBox(0).isChecked());
        click(R.id.dismissal_fragment_btn_dismiss);
        assertEquals(activity.getString(R.string.main_e_students_dismiss_empty), ShadowToast.getTextOfLatestToast());
        assertNull(school.student(25).dismissedAt);
        assertNull(school.student(30).dismissedAt);
    }

    @Test
    public void poolBarFollowsItsRowThenReturnsWhenScrollingUp() throws Exception {
        // Six more students make the list tall enough to scroll past the placeholder row.
        school.parent(EMAIL).students.addAll(Arrays.asList(21L, 33L, 40L, 41L, 42L, 43L));
        launchSignedIn();
        frame();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        View pool = activity.findViewById(R.id.dismissal_fragment_vg_pool);
        // The placeholder is the list's last header view, and at start the bar sits exactly on its
        // top, below the map.
        View placeholder = list.getChildAt(list.getHeaderViewsCount() - 1);
        float below = pool.getTranslationY();
        assertEquals(placeholder.getTop(), below, 0);
        assertTrue(below >= activity.getResources().getDimension(R.dimen.dismissal_fragment_map_height));

        // While the placeholder is on screen, the bar follows it: a 50 px scroll moves both up by
        // 50.
        list.scrollListBy(50);
        frame();
        assertEquals(below - 50, pool.getTranslationY(), 0);

        // After scrolling past the placeholder by the bar's height, the bar stops at -height,
        // fully hidden.
        list.scrollListBy((int) below + pool.getHeight());
        frame();
        assertEquals(-pool.getHeight(), pool.getTranslationY(), 0);

        // A 20 px scroll back up brings the bar 20 px into view: -height + 20.
        list.scrollListBy(-20);
        frame();
        assertEquals(20 - pool.getHeight(), pool.getTranslationY(), 0);
    }

    @Test
    public void withoutPermissionThereAreNoCheckBoxesNorButton() throws Exception {
        // Without the enter-dismissal permission the button is hidden and the row check boxes stay
        // GONE, even after a tap.
        school.parent(EMAIL).enterDismissal = false;
        launchSignedIn();

        assertFalse(shown(R.id.dismissal_fragment_btn_dismiss));
        assertEquals(View.GONE, checkBox(0).getVisibility());
        tapRow(0);
        assertEquals(View.GONE, checkBox(0).getVisibility());
    }
}
