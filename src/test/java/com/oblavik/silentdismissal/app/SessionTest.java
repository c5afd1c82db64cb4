/*
 * Checks that a token replaced on the server makes the next refresh show a session-expired dialog
 * and return to login, and that signing in again downloads the students anew.
 */
package com.oblavik.silentdismissal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.oblavik.silentdismissal.R;

import org.junit.Test;

/** The session expires when the parent signs in elsewhere. */
public class SessionTest extends AppDriver {

    @Test
    public void expiredSessionLogsOutAndNextLoginFetchesData() throws Exception {
        launchSignedIn();
        // The server now holds a different token for EMAIL, so the stored one is refused.
        school.parent(EMAIL).token = "signed-in-elsewhere";
        refresh();

        assertEquals(activity.getString(R.string.app_e_session_expired), dialogMessage());
        assertTrue(screen() instanceof LoginFragment);

        login("demo", EMAIL, PASSWORD);
        assertTrue(screen() instanceof DismissalFragment);
        // Two students again: the new login fetched them.
        assertEquals(2, DatabaseUtils.queryNumEntries(db(), "Students"));
    }
}
