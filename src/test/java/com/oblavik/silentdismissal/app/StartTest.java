/*
 * Checks the first screen on start: login when no parent is stored, and when one is, the dismissal
 * screen with the parent's name and e-mail in the drawer and the students downloaded.
 */
package com.oblavik.silentdismissal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.widget.TextView;

import com.oblavik.silentdismissal.R;

import org.junit.Test;

/** Starting the app. */
public class StartTest extends AppDriver {

    @Test
    public void withoutStoredParentShowsLogin() {
        launch();
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void withStoredParentFetchesDataAndShowsDismissal() throws Exception {
        launchSignedIn();
        assertTrue(screen() instanceof DismissalFragment);
        assertEquals("Jane Doe", ((TextView) activity.findViewById(R.id.main_navigation_drawer_txt_name)).getText().toString());
        assertEquals(EMAIL, ((TextView) activity.findViewById(R.id.main_navigation_drawer_txt_email)).getText().toString());
        // Counts through the activity's own database accessor, the one the screens use.
        assertEquals(2, DatabaseUtils.queryNumEntries(activity.getSilentDismissalDatabase(), "Students"));
    }
}
