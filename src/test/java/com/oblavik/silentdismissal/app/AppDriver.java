package com.oblavik.silentdismissal.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.model.Parent;
import com.oblavik.silentdismissal.web.ServiceCallTask;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import schoolserver.SchoolServer;

/**
 * Shared setup of the app tests: the school-server stand-in on this machine, the app started as
 * Android starts it, and a user's taps. AsyncTasks run their background work at once, and their
 * results come through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {

    static final String EMAIL = "jane@mail.example", PASSWORD = "secret1";

    SchoolServer school;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startSchool() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        school = SchoolServer.start();
    }

    @After
    public void stopSchool() {
        school.stop();
    }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Starts the app with the seeded parent stored as signed in, as after an earlier login. */
    MainActivity launchSignedIn() throws Exception {
        SilentDismissal app = (SilentDismissal) RuntimeEnvironment.getApplication();
        ServiceCallTask.updateBaseURL(app, "demo", "school");
        SchoolServer.Parent parent = school.parent(EMAIL);
        parent.token = "token-1";
        new Parent(0L, EMAIL, parent.firstName, parent.lastName, parent.token, "demo", "school")
                .insert(app.getSilentDimissalDatabase());
        app.closeDb();
        return launch();
    }

    /** Logs in on the login screen with the given details. */
    void login(String schoolCode, String email, String password) {
        type(R.id.login_fragment_et_school_code, schoolCode);
        type(R.id.login_fragment_et_domain_code, "school");
        type(R.id.login_fragment_et_username, email);
        type(R.id.login_fragment_et_password, password);
        click(R.id.login_fragment_btn_login);
    }

    /** Pulls the current screen's list down to refresh it. */
    void refresh() {
        ((SwipeRefreshLayout.OnRefreshListener) screen()).onRefresh();
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    SQLiteDatabase db() {
        return activity.getSilentDismissalDatabase();
    }

    /** The value of one column of the Students table for one student. */
    String studentColumn(long id, String column) {
        return DatabaseUtils.stringForQuery(db(), "SELECT " + column + " FROM Students WHERE _id = ?", new String[]{String.valueOf(id)});
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps a row of the drawer's navigation list. */
    void drawer(int position) {
        ListView list = (ListView) activity.findViewById(R.id.main_navigation_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Taps a row (by its position among the list's items, headers excluded) of the screen's list. */
    void tapRow(int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        int at = position + list.getHeaderViewsCount();
        list.performItemClick(null, at, list.getItemIdAtPosition(at));
        idle();
    }

    Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.main_content);
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String dialogMessage() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }
}
