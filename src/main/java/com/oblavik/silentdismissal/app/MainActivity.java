/*
 * Hosts the signed-in parent's screens. One content area swaps SilentDismissalFragment subclasses,
 * a navigation drawer picks among them, and a background task refills the local SQLite tables of
 * students, dismissal options, their links and locations from the server. On a first start, a
 * stored parent decides between the dismissal screen and the login screen. After recreation, the
 * parent, the option-description map and the network-error visibility come back from the saved
 * bundle. Screen changes made here end in fragmentMovedIn, which sets the drawer lock, the up
 * indicator and the title from whether a parent is signed in and from the back stack depth. A
 * progress counter, a session-expired local broadcast and the logout dialog all feed into one
 * logout path, which clears the parent and returns to login.
 */
package com.oblavik.silentdismissal.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.model.DismissalLocation;
import com.oblavik.silentdismissal.model.DismissalOption;
import com.oblavik.silentdismissal.model.Parent;
import com.oblavik.silentdismissal.model.Student;
import com.oblavik.silentdismissal.util.HelperUtils;
import com.oblavik.silentdismissal.web.ServiceCallTask;
import com.oblavik.silentdismissal.web.ServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The activity is its own listener for three things: drawer row clicks, fragment back stack
 * changes and the refresh button in the network error view.
 */
public class MainActivity extends SilentDismissalActivity implements
        AdapterView.OnItemClickListener,
        FragmentManager.OnBackStackChangedListener, View.OnClickListener {

    /**
     * Maps an option id to its description text. It is filled while each server reply is parsed
     * and kept across recreation through the saved bundle. Entries are only added or overwritten,
     * never removed, so descriptions from earlier fetches stay until the activity is created
     * fresh.
     */
    private HashMap<Long, String> mDismissalOptionDescription;
    /**
     * Registered in onCreate and unregistered in onDestroy on the same local broadcast manager.
     */
    private SessionExpiredReceiver mSessionExpiredReceiver;
    private LocalBroadcastManager mBroadcastManager;

    DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    private TextView mDrawerEmailTextView;
    private TextView mDrawerNameTextView;
    private View mProgressView;
    private View mNetworkErroView;
    private ImageView mDrawerLogo;
    private TextView mNetworkErrorTextView;
    private ImageButton mRefreshButton;

    /**
     * Non-null only while a fetch is in flight. refetchStudentsData uses it as a guard so at most
     * one fetch runs at a time. cleanUp, onError and onDestroy set it back to null.
     */
    private GetStudentsDataTask getStudentsDataTask;

    /**
     * The signed-in parent. Null means no one is logged in, which keeps the drawer locked closed
     * and makes refetchStudentsData do nothing.
     */
    private Parent mParentUser;
    private static final String ROTATION_EXTRA_NETWORK_ERROR_VISIBILITY = "ROTATION_EXTRA_NETWORK_ERROR_VISIBILITY";
    private static final String ROTATION_EXTRA_PARENT_USER = "ROTATION_EXTRA_PARENT_USER";
    private static final String ROTATION_EXTRA_OPTIONS_MAP = "ROTATION_EXTRA_OPTIONS_MAP";
    /**
     * Number of showProgressBar calls not yet matched by hideProgressBar. The progress view stays
     * visible while this is above zero.
     */
    private int mProgressCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // Created empty before the bundle check so a first start has a map to fill; on recreation
        // it is replaced by the saved one.
        mDismissalOptionDescription = new HashMap<Long, String>();

        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.main_navigation_drawer_layout);
        mDrawerEmailTextView = (TextView) findViewById(R.id.main_navigation_drawer_txt_email);
        mDrawerNameTextView = (TextView) findViewById(R.id.main_navigation_drawer_txt_name);
        mNetworkErrorTextView = (TextView) findViewById(R.id.main_txt_network_error);
        mDrawerLogo = (ImageView) findViewById(R.id.main_navigation_img_logo);
        mDrawerList = (ListView) findViewById(R.id.main_navigation_list);
        mProgressView = findViewById(R.id.main_progress);
        mNetworkErroView = findViewById(R.id.main_network_failed);
        mRefreshButton = (ImageButton) findViewById(R.id.main_btn_refresh);

        //prevents clicks from "falling through" to the fragment beneath the drawer
        findViewById(R.id.main_navigation_drawer_vg_header).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the header, so nothing under it receives
                // the event.
                return true;
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                0 /* "open drawer" description for accessibility */,
                0 /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Asks the framework to rebuild the options menu after each drawer state change.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
                // If a text field has focus when the drawer opens, the soft keyboard is hidden so
                // it does not stay over the drawer.
                if (getCurrentFocus() != null && getCurrentFocus() instanceof EditText) {
                    InputMethodManager methodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    methodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerList.setAdapter(new NavigationAdapter());
        mDrawerList.setOnItemClickListener(this);

        getFragmentManager().addOnBackStackChangedListener(this);

        // Runs on every creation, including after rotation, so the logo shows only in portrait.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            mDrawerLogo.setVisibility(View.GONE);
        } else {
            mDrawerLogo.setVisibility(View.VISIBLE);
        }

        //if it is the first run
        if (savedInstanceState == null) {
            // A parent row in the database means an earlier login is still stored; without one,
            // the login screen is shown.
            Parent parent = Parent.getParentFromDatabase(mSilentDismissalDatabase);

            if (parent != null) {
                // Passing true wipes the database, reinserts this parent and starts a fetch, so
                // students and options are requested fresh from the server on every cold start
                // with a stored login.
                setParent(parent, true);

                DismissalFragment dismissalFragment = DismissalFragment.newInstance();
                navigateToFragment(dismissalFragment);
            } else {
                showLoginFragment();
            }
        } else {
            //populate our member variables
            mDismissalOptionDescription = (HashMap<Long, String>) savedInstanceState.getSerializable(ROTATION_EXTRA_OPTIONS_MAP);
            // The parent and map come from the bundle instead of the database or network.
            // setParent is then called with false, so nothing is truncated or refetched after a
            // rotation.
            mParentUser = (Parent) savedInstanceState.getSerializable(ROTATION_EXTRA_PARENT_USER);

            //update the UI
            if (mParentUser != null) {
                setParent(mParentUser, false);
            }

            // The fragment manager restores the content fragment itself, so only the drawer lock,
            // up indicator and title have to be reapplied here.
            if (getCurrentFragment() != null) {
                fragmentMovedIn(getCurrentFragment());
            }

            // Only the visible case is restored; any other saved value leaves the error view as
            // the layout defines it.
            int visibility = savedInstanceState.getInt(ROTATION_EXTRA_NETWORK_ERROR_VISIBILITY);
            if (visibility == View.VISIBLE) {
                mNetworkErroView.setVisibility(View.VISIBLE);
            }
        }

        mSessionExpiredReceiver = new SessionExpiredReceiver();
        // While this activity exists, a session-expired broadcast sent through the local manager
        // leads to logout.
        mBroadcastManager.registerReceiver(mSessionExpiredReceiver, new IntentFilter(SilentDismissal.ACTION_SESSION_EXPIRED));
        mRefreshButton.setOnClickListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //write our simple stuff to the bundle
        outState.putSerializable(ROTATION_EXTRA_PARENT_USER, mParentUser);
        outState.putSerializable(ROTATION_EXTRA_OPTIONS_MAP, mDismissalOptionDescription);
        outState.putSerializable(ROTATION_EXTRA_NETWORK_ERROR_VISIBILITY, mNetworkErroView.getVisibility());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Added in onCreate, so it is removed here to stop back stack callbacks reaching a
        // destroyed activity.
        getFragmentManager().removeOnBackStackChangedListener(this);

        if (getStudentsDataTask != null) {
            // Cancels any fetch still running and clears the guard reference.
            getStudentsDataTask.cancel(true);
            getStudentsDataTask = null;
        }
        mBroadcastManager.unregisterReceiver(mSessionExpiredReceiver);
    }

    /**
     * Checks run in order. While progress is visible, every item goes straight to the superclass.
     * With any back stack entry, the item acts as back. Only at the root, and only when the drawer
     * indicator is enabled, does the drawer toggle get to handle the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While we're refreshing, do not allow any
        //  navigation
        if (mProgressView.getVisibility() == View.VISIBLE) {
            return super.onOptionsItemSelected(item);
        }
        if (this.getFragmentManager().getBackStackEntryCount() >= 1) {
            // This is the home button
            onBackPressed();
            return super.onOptionsItemSelected(item);
        }
        if (mDrawerToggle.isDrawerIndicatorEnabled()
                && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The parent is cleared first so that fragmentMovedIn, reached through navigateToFragment,
     * locks the drawer closed for the login screen.
     */
    private void showLoginFragment() {
        mParentUser = null;
        LoginFragment loginFragment = LoginFragment.newInstance();
        navigateToFragment(loginFragment);
    }

    public Parent getParentUser() {
        return mParentUser;
    }

    /**
     * Used after a fresh login, so it always truncates and refetches.
     */
    public void setParent(Parent parent) {
        setParent(parent, true);
    }

    /**
     * refetchData is true for a new or stored login and false after recreation. The order matters:
     * the parent is assigned first so the fetch can read its token, the database is truncated
     * next, and the parent row is inserted after the truncation so it is not wiped. The parent
     * must be non-null, since both the header update and insert dereference it.
     */
    public void setParent(Parent parent, boolean refetchData) {
        this.mParentUser = parent;
        updateHeaderForParent();

        if (refetchData) {
            mSilentDismissalApplication.truncateDatabase();
            //save the parent to the db
            parent.insert(getSilentDismissalDatabase());
            refetchStudentsData();
        }
    }

    /**
     * Requires a non-null parent. A missing first or last name becomes an empty string, and trim
     * drops the extra space. For example, first name "X" with no last name gives "X " and is shown
     * as "X".
     */
    public void updateHeaderForParent() {
        mDrawerEmailTextView.setText(mParentUser.getUsername());
        String name = (mParentUser.getFirstName() != null ? mParentUser.getFirstName() : "") + " "
                + (mParentUser.getLastName() != null ? mParentUser.getLastName() : "");
        mDrawerNameTextView.setText(name.trim());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The drawer closes on any row, even when the click then leads nowhere.
        mDrawerLayout.closeDrawers();

        switch (position) {
            case 0:
                //if we are not already on the dismiss screen
                if (!(getCurrentFragment() instanceof DismissalFragment)) {
                    if (isCurrentFragmentReadyToMoveOut()) {
                        DismissalFragment dismissalFragment = DismissalFragment.newInstance();
                        navigateToFragment(dismissalFragment);
                    }
                }
                break;

            case 1:
                if (!(getCurrentFragment() instanceof DismissalMethodsFragment)) {
                    if (isCurrentFragmentReadyToMoveOut()) {
                        DismissalMethodsFragment dismissalMethodsFragment = DismissalMethodsFragment.newInstance();
                        navigateToFragment(dismissalMethodsFragment);
                    }
                }
                break;
            case 4:
                if (!(getCurrentFragment() instanceof StudentsFragment)) {
                    if (isCurrentFragmentReadyToMoveOut()) {
                        StudentsFragment studentsFragment = StudentsFragment.newInstance();
                        navigateToFragment(studentsFragment);
                    }
                }
                break;
            case 5:
                if (!(getCurrentFragment() instanceof ManageProfileFragment)) {
                    if (isCurrentFragmentReadyToMoveOut()) {
                        ManageProfileFragment manageProfileFragment = ManageProfileFragment.newInstance();
                        navigateToFragment(manageProfileFragment);
                    }
                }
                break;
            case 6:
                if (!(getCurrentFragment() instanceof ChangePasswordFragment)) {
                    if (isCurrentFragmentReadyToMoveOut()) {
                        ChangePasswordFragment changePasswordFragment = ChangePasswordFragment.newInstance();
                        navigateToFragment(changePasswordFragment);
                    }
                }
                break;
            case 8:
                if (!(getCurrentFragment() instanceof AboutFragment)) {
                    if (isCurrentFragmentReadyToMoveOut()) {
                        AboutFragment aboutFragment = AboutFragment.newInstance();
                        navigateToFragment(aboutFragment);
                    }
                }
                break;

            // This only shows a confirmation; the logout itself runs from the dialog's positive
            // button. Unlike the screen cases, this case checks for a missing current fragment
            // before asking it.
            case 2:
                //check to make sure the fragment isn't doing anything quirky
                if (getCurrentFragment() != null && !getCurrentFragment().readyToMoveOut()) {
                    break;
                }
                DialogFragment newFragment = new LogoutDialogFragment();
                newFragment.show(getFragmentManager(), null);
                break;
        }
    }

    /**
     * A named static class, so Android can recreate the confirmation after a rotation.
     */
    public static class LogoutDialogFragment extends DialogFragment {
        /**
         * The positive button casts the host activity to MainActivity, so this dialog works only
         * when shown from this activity. The cancel button just dismisses it.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(android.R.string.dialog_alert_title)
                    .setMessage(getString(R.string.main_n_logout))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((MainActivity) getActivity()).logout();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * An action mode open on the current fragment takes the press first. Otherwise, one back stack
     * entry is popped, or with an empty stack the default back handling runs. Either step happens
     * only if the current fragment agrees to move out. A current fragment must be present.
     */
    @Override
    public void onBackPressed() {
        if (getCurrentFragment().mActionMode != null) {
            getCurrentFragment().mActionMode.finish();
        } else if (getFragmentManager().getBackStackEntryCount() > 0) {
            if (isCurrentFragmentReadyToMoveOut()) {
                getFragmentManager().popBackStack();
            }
        } else {
            if (isCurrentFragmentReadyToMoveOut()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        SilentDismissalFragment fragment = (SilentDismissalFragment) getFragmentManager().findFragmentById(
                R.id.main_content);
        fragment.onMovedIn();
        fragmentMovedIn(fragment);
    }

    /**
     * Only the refresh button is registered here. If a fetch is already running, no new one
     * starts, but the error view is still hidden.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_btn_refresh:
                refetchStudentsData();
                mNetworkErroView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Screens that need student data trigger a fetch when the Students table has no rows. The
     * fetch runs in the background, so the new fragment can appear before the data, and it is
     * reloaded later from cleanUp. Entries pushed under CURRENT_STACK_NAME are popped inclusively
     * before the replace, so a drawer choice starts without those entries under it.
     */
    private void navigateToFragment(SilentDismissalFragment fragment) {
        if (fragment.requiresStudentData()) {
            Cursor cursor = this.mSilentDismissalDatabase.query("Students",
                    null, null, null, null, null, null);
            if (cursor.getCount() <= 0) {
                refetchStudentsData();
            }
            cursor.close();
        }

        if (mNetworkErroView.getVisibility() == View.VISIBLE) {
            mNetworkErroView.setVisibility(View.GONE);
        }

        getFragmentManager().popBackStack(SilentDismissalFragment.CURRENT_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getFragmentManager().beginTransaction()
                .replace(R.id.main_content, fragment)
                .commit();

        // Called directly because a replace without addToBackStack does not change the back stack
        // and so does not trigger onBackStackChanged.
        fragmentMovedIn(fragment);
    }

    /**
     * With a parent, the drawer is unlocked, and its indicator shows only at the root; with one or
     * more back stack entries, the up arrow is shown instead. Without a parent, the drawer stays
     * locked closed and home is enabled only when there is something to pop. A title of 0 means
     * the fragment has none, so the app name is used.
     */
    public void fragmentMovedIn(SilentDismissalFragment silentDismissalFragment) {
        if (mParentUser != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerToggle.setDrawerIndicatorEnabled(getFragmentManager().getBackStackEntryCount() < 1);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(getFragmentManager().getBackStackEntryCount() > 0);
            getSupportActionBar().setHomeButtonEnabled(getFragmentManager().getBackStackEntryCount() > 0);
        }

        if (silentDismissalFragment.getTitle() != 0) {
            setTitle(silentDismissalFragment.getTitle());
        } else {
            setTitle(R.string.app_name);
        }
    }

    public void fragmentMovedOut(SilentDismissalFragment silentDismissalFragment) {
    }

    /**
     * Does nothing without a parent or while a fetch is running. The token is read now and held by
     * the task, so a later change of parent does not affect a fetch already started.
     */
    public void refetchStudentsData() {
        if (getStudentsDataTask == null && mParentUser != null) {
            getStudentsDataTask = new GetStudentsDataTask(mParentUser.getToken());
            getStudentsDataTask.execute();
        }
    }

    /**
     * Posts the parent's token and rebuilds the local tables from the reply. Parsing runs in
     * handleServerResponseInBackground. Afterwards, postServiceExecute or a non-token onError runs
     * cleanUp, which releases the guard and the progress count taken in onPreExecute.
     */
    private class GetStudentsDataTask extends ServiceCallTask implements ServiceHelper.GetStudentsData {
        private String token;

        public GetStudentsDataTask(String token) {
            super(MainActivity.this, SERVICE_URL);
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Paired with the hideProgressBar in cleanUp.
            showProgressBar();
        }

        @Override
        protected boolean isStubbed() {
            return false;
        }

        @Override
        protected String getStubbedResponse() {
            // A canned reply in the shape the parser below reads. It has top-level flags and
            // limits, a students object keyed by id where each student carries its own option map,
            // and a locations object keyed by id.
            return "{\"isError\":0,\"errorMsg\":\"No Errors\",\"setreason\":1,\"enterdismissal\":1,\"hourlimit\":0,\"minutelimit\":0,\"students\":{\"25\":{\"sid\":\"25\",\"fname\":\"Anna\",\"lname\":\"Testa\",\"grade\":\"First\",\"class\":\"Onecl, Onecf\",\"currentoption\":-1,\"status\":\"Not Dismissed\",\"studentoptions\":{\"-1\":\"Normal Dismissal\",\"-2\":\"Carpool Only\",\"-3\":\"Alternate Carpool\",\"-5\":\"Absent\",\"-6\":\"Early Departure\",\"1\":\"Bus: 777\",\"21\":\"Carpool: 5005\"}},\"33\":{\"sid\":\"33\",\"fname\":\"Ben\",\"lname\":\"Mock\",\"grade\":\"Second\",\"class\":\"Twocl, Twocf\",\"currentoption\":-1,\"status\":\"Not Dismissed\",\"studentoptions\":{\"-1\":\"Normal Dismissal\",\"-2\":\"Carpool Only\",\"-3\":\"Alternate Carpool\",\"-5\":\"Absent\",\"-6\":\"Early Departure\",\"1\":\"Bus: 777\",\"21\":\"Carpool: 5005\"}},\"31\":{\"sid\":\"31\",\"fname\":\"Dana\",\"lname\":\"Field\",\"grade\":\"Second\",\"class\":\"Twocl, Twocf\",\"currentoption\":-1,\"status\":\"Not Dismissed\",\"studentoptions\":{\"-1\":\"Normal Dismissal\",\"-2\":\"Carpool Only\",\"-3\":\"Alternate Carpool\",\"-5\":\"Absent\",\"-6\":\"Early Departure\",\"1\":\"Bus: 777\",\"21\":\"Carpool: 5005\"}},\"30\":{\"sid\":\"30\",\"fname\":\"Eva\",\"lname\":\"Stub\",\"grade\":\"Second\",\"class\":\"Twocl, Twocf\",\"currentoption\":-1,\"status\":\"Not Dismissed\",\"studentoptions\":{\"-1\":\"Normal Dismissal\",\"-2\":\"Carpool Only\",\"-3\":\"Alternate Carpool\",\"-5\":\"Absent\",\"-6\":\"Early Departure\",\"1\":\"Bus: 777\",\"21\":\"Carpool: 5005\",\"13\":\"Bus: Hippo\",\"16\":\"Daycare Van: Happy Kids\"}},\"21\":{\"sid\":\"21\",\"fname\":\"Finn\",\"lname\":\"Sample\",\"grade\":\"First\",\"class\":\"Not Assigned\",\"currentoption\":-1,\"status\":\"Not Dismissed\",\"studentoptions\":{\"-1\":\"Normal Dismissal\",\"-2\":\"Carpool Only\",\"-3\":\"Alternate Carpool\",\"-5\":\"Absent\",\"-6\":\"Early Departure\",\"1\":\"Bus: 777\",\"21\":\"Carpool: 5005\",\"13\":\"Bus: Hippo\",\"16\":\"Daycare Van: Happy Kids\"}}},\"locations\":{\"1\":{\"lid\":\"1\",\"location\":\"Pick Up\",\"nlat\":\"33.011079\",\"slat\":\"33.010501\",\"elon\":\"-83.919825\",\"wlon\":\"-83.921504\"},\"2\":{\"lid\":\"2\",\"location\":\"North\",\"nlat\":\"1\",\"slat\":\"4\",\"elon\":\"3\",\"wlon\":\"2\"},\"4\":{\"lid\":\"4\",\"location\":\"East\",\"nlat\":\"33.007372\",\"slat\":\"33.007162\",\"elon\":\"-83.912407\",\"wlon\":\"-83.91309\"}}}";
        }

        @Override
        public List<NameValuePair> getPostParams() {
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // The token is the only parameter sent.
            params.add(new BasicNameValuePair(TOKEN, token));

            return params;
        }

        /**
         * Parent settings are saved first, then the four tables are emptied and rebuilt from the
         * response. Any exception, including a non-numeric id, is turned into JSON_ERROR.
         * Rows inserted before the exception stay in the tables.
         */
        @Override
        public void handleServerResponseInBackground(String serverResponse) {
            super.handleServerResponseInBackground(serverResponse);

            try {
                JSONObject responseJson = new JSONObject(serverResponse);

                // The flags arrive as integers, and only 1 counts as allowed, so 0 or any other
                // value stores false.
                mParentUser.setAllowedToSetDismissalReason(HelperUtils.JSONObject.getInt(responseJson, ResponseJSON.ALLOWED_TO_SET_DISMISSAL_REASON) == 1);
                mParentUser.setAllowedToEnterDismissal(HelperUtils.JSONObject.getInt(responseJson, ResponseJSON.ALLOWED_TO_ENTER_DISMISSAL) == 1);

                mParentUser.setHourLimit(HelperUtils.JSONObject.getInt(responseJson, ResponseJSON.HOUR_LIMIT));
                mParentUser.setMinuteLimit(HelperUtils.JSONObject.getInt(responseJson, ResponseJSON.MINUTE_LIMIT));

                mParentUser.update(mSilentDismissalDatabase);

                // Parents are not in this list, so the stored login survives the wipe while the
                // four data tables start empty.
                mSilentDismissalDatabase.delete("Students", null, null);
                mSilentDismissalDatabase.delete("DismissalOptions", null, null);
                mSilentDismissalDatabase.delete("StudentDismissalOptions", null, null);
                mSilentDismissalDatabase.delete("DismissalLocations", null, null);

                JSONObject studentsRootObject = responseJson.getJSONObject(ResponseJSON.Students.NAMESPACE);

                Iterator<String> studentsIterator = studentsRootObject.keys();
                while (studentsIterator.hasNext()) {
                    // The object keys are used only to reach each entry. The student id is read
                    // from the ID field inside the entry and must parse as an int; otherwise the
                    // catch below turns the failure into JSON_ERROR.
                    String key = studentsIterator.next();
                    JSONObject studentObject = studentsRootObject.getJSONObject(key);

                    Student student = new Student(
                            Integer.parseInt(HelperUtils.JSONObject.getString(studentObject, ResponseJSON.Students.ID)),
                            HelperUtils.JSONObject.getString(studentObject, ResponseJSON.Students.FIRST_NAME),
                            HelperUtils.JSONObject.getString(studentObject, ResponseJSON.Students.LAST_NAME),
                            HelperUtils.JSONObject.getString(studentObject, ResponseJSON.Students.GRADE),
                            HelperUtils.JSONObject.getString(studentObject, ResponseJSON.Students.CLASS),
                            HelperUtils.JSONObject.getString(studentObject, ResponseJSON.Students.STATUS),
                            HelperUtils.JSONObject.getInt(studentObject, ResponseJSON.Students.CURRENT_OPTION)
                    );

                    student.insert(mSilentDismissalDatabase);

                    JSONObject dismissalOptionsRootObject = studentObject.getJSONObject(ResponseJSON.Students.StudentOptions.NAMESPACE);
                    Iterator<String> optionsIterator = dismissalOptionsRootObject.keys();
                    while (optionsIterator.hasNext()) {
                        String optionsKey = optionsIterator.next();

                        // Option ids are the keys of the student's option map, parsed as longs.
                        // Negative keys such as -1 are accepted like positive ones.
                        DismissalOption dismissalOption = new DismissalOption(Long.parseLong(optionsKey), dismissalOptionsRootObject.getString(optionsKey));
                        dismissalOption.insert(mSilentDismissalDatabase);

                        // When several students list the same option id, the description read last
                        // overwrites the earlier one.
                        mDismissalOptionDescription.put(dismissalOption.getId(), dismissalOption.getDescription());

                        // Looks up an existing link for this student and option pair, so a second
                        // entry with the same student id does not add a duplicate link row.
                        Cursor cursor = mSilentDismissalDatabase.query("StudentDismissalOptions",
                                null,
                                "studentId= ? AND optionId= ?",
                                new String[]{String.valueOf(student.getId()), String.valueOf(dismissalOption.getId())},
                                null,
                                null,
                                null);

                        if (cursor.getCount() == 0) {
                            ContentValues cv = new ContentValues();
                            cv.put("optionId", dismissalOption.getId());
                            cv.put("studentId", student.getId());
                            mSilentDismissalDatabase.insert("StudentDismissalOptions", "studentId", cv);
                        }

                        cursor.close();
                    }
                }

                JSONObject locationsRootObject = responseJson.getJSONObject(ResponseJSON.Locations.NAMESPACE);
                Iterator<String> locationsIterator = locationsRootObject.keys();
                while (locationsIterator.hasNext()) {
                    String locationKey = locationsIterator.next();
                    JSONObject locationObject = locationsRootObject.getJSONObject(locationKey);
                    // All four bounds are parsed as doubles. A value that cannot be read aborts
                    // the rest of the locations.
                    DismissalLocation dismissalLocation = new DismissalLocation(
                            HelperUtils.JSONObject.getLong(locationObject, ResponseJSON.Locations.ID),
                            HelperUtils.JSONObject.getString(locationObject, ResponseJSON.Locations.NAME),
                            HelperUtils.JSONObject.getDouble(locationObject, ResponseJSON.Locations.NORTH_LATITUDE),
                            HelperUtils.JSONObject.getDouble(locationObject, ResponseJSON.Locations.SOUTH_LATITUDE),
                            HelperUtils.JSONObject.getDouble(locationObject, ResponseJSON.Locations.WEST_LONGITUDE),
                            HelperUtils.JSONObject.getDouble(locationObject, ResponseJSON.Locations.EAST_LONGITUDE));
                    dismissalLocation.insert(mSilentDismissalDatabase);
                }
            } catch (Exception e) {
                // These fields move the task onto its error path. onError below treats JSON_ERROR
                // like any other non-token error: it shows the inline network error with the
                // exception's message.
                this.isError = true;
                this.errorException = e;
                this.errorMsg = e.getLocalizedMessage();
                this.errorCode = ServiceHelper.GenericErrorCodes.JSON_ERROR;
            }
        }

        @Override
        public boolean onError(int errorCode, String errorMsg, Exception e) {
            boolean result = false;
            // INVALID_TOKEN is left to the base task, which logs out; the task reference is
            // cleared so the next login can fetch again. Every other error shows the inline
            // network error with its message and returns true.
            if (errorCode == ServiceHelper.GenericErrorCodes.INVALID_TOKEN) {
                getStudentsDataTask = null;
                result = super.onError(errorCode, errorMsg, e);
            } else {
                mNetworkErroView.setVisibility(View.VISIBLE);
                mNetworkErrorTextView.setText(errorMsg);
                // cleanUp also hides progress and reloads the current fragment, so the screen
                // shows whatever rows were written before the failure.
                cleanUp();
                result = true;
            }

            return result;
        }

        @Override
        public void postServiceExecute(String serverResponse) {
            // Releases the guard, hides progress and reloads the current screen from the rebuilt
            // tables.
            cleanUp();
        }

        /**
         * Must run once per fetch, since it balances the showProgressBar from onPreExecute. The
         * reload is skipped when no fragment is in the content area.
         */
        private void cleanUp() {
            getStudentsDataTask = null;
            hideProgressBar();

            if (getCurrentFragment() != null) {
                getCurrentFragment().reloadData();
            }
        }
    }

    /**
     * Deleting the parent row means the next cold start shows the login screen. The progress count
     * is forced to zero so an unfinished fetch cannot keep the progress view up. hideProgressBar
     * then takes 0 to -1, clamps it back to 0, hides the view and, with the parent now null, locks
     * the drawer closed.
     */
    private void logout() {
        if (mParentUser != null) {
            mParentUser.delete(mSilentDismissalDatabase);
            mParentUser = null;
        }
        showLoginFragment();

        // Reset progress
        mProgressCount = 0;
        hideProgressBar();
    }

    /**
     * Nine fixed rows. Positions 3 and 7 are dividers and every other row is an icon and label
     * item, matching the cases in onItemClick.
     */
    private class NavigationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 9;
        }

        @Override
        public boolean areAllItemsEnabled() {
            //the divider rows are not enabled
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // The divider rows at 3 and 7 cannot be clicked, so onItemClick never receives those
            // positions from a tap.
            return (position != 3 && position != 7);
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no data and are identified only by position.
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so every call inflates a fresh view for either layout.
            View view;

            switch (position) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 8:
                    view = getLayoutInflater().inflate(R.layout.navigation_item, parent, false);

                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                    ImageView icon = (ImageView) view.findViewById(R.id.navigation_item_img);

                    textView.setText(stringResourceForNavigationItem(position));
                    icon.setImageResource(imageResourceForNavigationItem(position));
                    break;

                default:
                    //navigation item divider
                    view = getLayoutInflater().inflate(R.layout.navigation_item_divider, parent, false);
                    break;
            }

            return view;
        }

        /**
         * Returns 0 for divider positions; getView calls it only for item positions.
         */
        private int imageResourceForNavigationItem(int position) {
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.drawable.ic_navigation_dismissal;
                    break;
                case 1:
                    resId = R.drawable.ic_navigation_method;
                    break;
                case 2:
                    resId = R.drawable.ic_navigation_logout;
                    break;
                case 4:
                    resId = R.drawable.ic_navigation_students;
                    break;
                case 5:
                    resId = R.drawable.ic_navigation_profile;
                    break;
                case 6:
                    resId = R.drawable.ic_navigation_accounts;
                    break;
                case 8:
                    resId = R.drawable.ic_navigation_about;
                    break;
            }
            return resId;
        }

        /**
         * Same position mapping as the icon lookup, with 0 for divider positions.
         */
        private int stringResourceForNavigationItem(int position) {
            int resId = 0;

            switch (position) {
                case 0:
                    resId = R.string.navigation_item_dismiss;
                    break;
                case 1:
                    resId = R.string.navigation_item_method;
                    break;
                case 2:
                    resId = R.string.navigation_item_logout;
                    break;
                case 4:
                    resId = R.string.navigation_item_students;
                    break;
                case 5:
                    resId = R.string.navigation_item_profile;
                    break;
                case 6:
                    resId = R.string.navigation_item_account;
                    break;
                case 8:
                    resId = R.string.navigation_item_about;
                    break;
            }

            return resId;
        }
    }

    /**
     * Returns null before any fragment has been placed in the content area. The cast assumes only
     * SilentDismissalFragment subclasses are put there.
     */
    private SilentDismissalFragment getCurrentFragment() {
        SilentDismissalFragment fragment = (SilentDismissalFragment) getFragmentManager().findFragmentById(
                R.id.main_content);
        return fragment;
    }

    /**
     * Requires a current fragment; the drawer and back paths that call it expect one to be
     * present.
     */
    private boolean isCurrentFragmentReadyToMoveOut() {
        return getCurrentFragment().readyToMoveOut();
    }

    /**
     * Ignores the broadcast when no one is logged in, so repeated expiries do not show the login
     * screen again.
     */
    private class SessionExpiredReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mParentUser != null) {
                logout();
            }
        }
    }

    /**
     * Exposes the activity's database, which setParent uses for the parent insert.
     */
    public SQLiteDatabase getSilentDismissalDatabase() {
        return mSilentDismissalDatabase;
    }

    /**
     * Each call must be matched by one hideProgressBar call. The drawer is locked closed here until
     * the last hideProgressBar, which sets the lock mode as fragmentMovedIn does.
     */
    public void showProgressBar() {
        mProgressCount++;

        // The drawer is locked on every call, even when progress is already showing.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mProgressView.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        // Decrement, then clamp. From 2 it goes to 1 and the view stays. From 1 it goes to 0 and
        // the view hides. An extra call at 0 gives -1, which is clamped to 0, so the count never
        // goes negative.
        mProgressCount = Math.max(0, --mProgressCount);
        if (mProgressCount == 0) {
            mProgressView.setVisibility(View.GONE);
            // Restores the lock mode fragmentMovedIn would choose: unlocked with a parent, locked
            // closed without one.
            mDrawerLayout.setDrawerLockMode(mParentUser != null ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public String getDismissalOptionDescription(long optionId) {
        // Ids missing from the map, including every id before the first fetch completes, give an
        // empty string instead of null.
        return mDismissalOptionDescription.containsKey(optionId) ? mDismissalOptionDescription.get(optionId) : "";
    }
}
