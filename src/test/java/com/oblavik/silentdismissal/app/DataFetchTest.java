/*
 * Checks that pulling to refresh fetches the signed-in parent's data again from the SchoolServer
 * and rewrites the local tables to match it. It also checks that a failed fetch shows the
 * network-error panel, and that the panel's refresh button fetches again once the server is back.
 */
package com.oblavik.silentdismissal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.model.Parent;

import org.junit.Test;

import schoolserver.SchoolServer;

/** Fetching the student data again, and its failure. */
public class DataFetchTest extends AppDriver {

    private long count(String table) {
        return DatabaseUtils.queryNumEntries(db(), table);
    }

    @Test
    public void pullToRefreshReplacesLocalTables() throws Exception {
        launchSignedIn();
        SchoolServer.Parent parent = school.parent(EMAIL);
        // The server's data is changed after sign-in so the refresh shows its effect: student 25
        // is dropped, student 21 is added and setting a dismissal reason is no longer allowed.
        parent.students.remove(25L);
        parent.students.add(21L);
        parent.setReason = false;

        refresh();

        // Student 25's row is gone afterwards, so the refresh replaces the tables' rows rather
        // than only adding the new ones.
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "Students", "_id = 25"));
        assertEquals("Finn", studentColumn(21, "first_name"));
        assertEquals(2, count("Students"));
        assertEquals(9, count("DismissalOptions"));
        assertEquals(18, count("StudentDismissalOptions"));
        assertEquals(2, count("DismissalLocations"));
        Parent stored = Parent.getParentFromDatabase(db());
        assertFalse(stored.isAllowedToSetDismissalReason());
        assertTrue(stored.isAllowedToEnterDismissal());
        assertEquals(15, stored.getHourLimit());
        assertEquals(30, stored.getMinuteLimit());
        assertEquals("Bus: Hippo", activity.getDismissalOptionDescription(13));
    }

    @Test
    public void failedFetchShowsNetworkErrorAndRefreshRetries() throws Exception {
        launchSignedIn();
        // With the server stopped, the refresh's request fails.
        school.stop();
        refresh();

        assertTrue(shown(R.id.main_network_failed));
        assertEquals(activity.getString(R.string.app_e_communication), text(R.id.main_txt_network_error));

        // The restarted server is given the token that launchSignedIn set on the old one, plus one
        // more student, so a count of 3 shows that the retry fetched.
        school = SchoolServer.start();
        school.parent(EMAIL).token = "token-1";
        school.parent(EMAIL).students.add(21L);
        click(R.id.main_btn_refresh);

        assertFalse(shown(R.id.main_network_failed));
        assertEquals(3, count("Students"));
        // After a successful retry the navigation drawer is left unlocked.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.mDrawerLayout.getDrawerLockMode(GravityCompat.START));
    }
}
