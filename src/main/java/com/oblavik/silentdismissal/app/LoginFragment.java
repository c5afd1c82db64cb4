/*
 * Shows a sign-in form of username, password, school code and domain, and sends it to the service
 * through an inner background task. On a fresh start, onResume fills the school fields with values
 * read through ServiceCallTask. It also chooses whether the school section or a button to reveal
 * it is shown, and which field's keyboard action submits. After rotation it restores those two
 * visibilities from onSaveInstanceState instead. login() validates the fields, which also points
 * the service base URL at the entered school and domain, then starts LoginTask; on success the
 * returned Parent is stored in the activity and this screen is replaced by the dismissal screen.
 */
package com.oblavik.silentdismissal.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.model.Parent;
import com.oblavik.silentdismissal.util.HelperUtils;
import com.oblavik.silentdismissal.web.ServiceCallTask;
import com.oblavik.silentdismissal.web.ServiceHelper;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends SilentDismissalFragment implements View.OnClickListener, TextView.OnEditorActionListener {

    // Rejects any input chunk that contains a non-alphanumeric character.
    private static InputFilter SCHOOL_INPUT_FILTER = new InputFilter() {
        // Returning "" drops the whole inserted chunk, not only the bad characters, while
        // returning null keeps the source as typed. Example: pasting "ab-1" inserts nothing, while
        // "ab1" is accepted.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }
    };
    private EditText mPasswordEditText;
    private EditText mUsernameEditText;
    private EditText mSchoolCodeEditText;
    private EditText mDomainCodeEditText;
    private Button mLoginButton;
    private Button mNewAccountButton;
    private Button mChangeSchoolDetails;
    private View mSchoolDetailsLayout;
    /**
     * True when onCreate received a saved state, which makes onResume restore the saved
     * visibilities rather than read the stored school details.
     */
    private boolean mIsFromRotation;
    /**
     * Kept from onCreate because onResume reads the saved visibilities from it; it is read only
     * when mIsFromRotation is true, so it is non-null whenever used.
     */
    private Bundle mSavedInstanceState;

    /**
     * Non-null only while a login request runs. It guards against repeated submits and, through
     * readyToMoveOut, against leaving the screen; LoginTask.cleanUp resets it.
     */
    private LoginTask loginTask;

    public static LoginFragment newInstance() {
        LoginFragment loginFragment = new LoginFragment();
        return loginFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mIsFromRotation = savedInstanceState != null;
        mSavedInstanceState = savedInstanceState;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);

        mLoginButton = (Button) view.findViewById(R.id.login_fragment_btn_login);
        mUsernameEditText = (EditText) view.findViewById(R.id.login_fragment_et_username);
        mPasswordEditText = (EditText) view.findViewById(R.id.login_fragment_et_password);
        mSchoolCodeEditText = (EditText) view.findViewById(R.id.login_fragment_et_school_code);
        mDomainCodeEditText = (EditText) view.findViewById(R.id.login_fragment_et_domain_code);
        mNewAccountButton = (Button) view.findViewById(R.id.login_fragment_btn_new_account);
        mChangeSchoolDetails = (Button) view.findViewById(R.id.login_fragment_btn_change_school_details);
        mSchoolDetailsLayout = view.findViewById(R.id.login_fragment_vg_school_details);

        mLoginButton.setOnClickListener(this);
        mNewAccountButton.setOnClickListener(this);
        mChangeSchoolDetails.setOnClickListener(this);

        // The filter keeps no state, so one static instance serves both school fields.
        mSchoolCodeEditText.setFilters(new InputFilter[]{SCHOOL_INPUT_FILTER});
        mDomainCodeEditText.setFilters(new InputFilter[]{SCHOOL_INPUT_FILTER});

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On a fresh start the stored school code and domain decide the layout. If either is
        // missing, the school section opens and the domain field's keyboard action submits. If
        // both exist, the section hides behind the change button and the password field submits.
        if (!mIsFromRotation) {
            // A null default means nothing is stored, which the null checks below rely on.
            String schoolCode = ServiceCallTask.getSchoolCode(getActivity(), null);
            String domain = ServiceCallTask.getSchoolDomain(getActivity(), null);

            if (schoolCode != null) mSchoolCodeEditText.setText(schoolCode);
            if (domain != null) mDomainCodeEditText.setText(domain);

            if (schoolCode == null || domain == null) {
                mPasswordEditText.setOnEditorActionListener(null);
                mDomainCodeEditText.setOnEditorActionListener(this);

                mChangeSchoolDetails.setVisibility(View.GONE);
                mSchoolDetailsLayout.setVisibility(View.VISIBLE);
            } else {
                mPasswordEditText.setOnEditorActionListener(this);
                mDomainCodeEditText.setOnEditorActionListener(null);

                mChangeSchoolDetails.setVisibility(View.VISIBLE);
                mSchoolDetailsLayout.setVisibility(View.GONE);
            }
        } else {
            // The defaults match a first-time layout, with the change button gone and the school
            // section visible. Any stored value other than VISIBLE maps to GONE, so INVISIBLE is
            // never restored.
            int changeSchoolDetailsVisibility = mSavedInstanceState.getInt("mChangeSchoolDetails.visibility", View.GONE);
            mChangeSchoolDetails.setVisibility(changeSchoolDetailsVisibility == View.VISIBLE ? View.VISIBLE : View.GONE);

            int schoolDetailsLayoutVisibility = mSavedInstanceState.getInt("mSchoolDetailsLayout.visibility", View.VISIBLE);
            mSchoolDetailsLayout.setVisibility(schoolDetailsLayoutVisibility == View.VISIBLE ? View.VISIBLE : View.GONE);

            // The new views get the editor listener on the field that ends the form, as above.
            mPasswordEditText.setOnEditorActionListener(mSchoolDetailsLayout.getVisibility() == View.VISIBLE ? null : this);
            mDomainCodeEditText.setOnEditorActionListener(mSchoolDetailsLayout.getVisibility() == View.VISIBLE ? this : null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the keyboard only when an EditText holds focus.
        if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus() instanceof EditText) {
            getInputMethodManager().hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A request still running when the fragment is destroyed is cancelled and its reference
        // dropped.
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.login, menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The views exist only after onCreateView, so these checks cover a save made before the
        // view was built; onResume then falls back to its defaults.
        if (mChangeSchoolDetails != null) {
            outState.putInt("mChangeSchoolDetails.visibility", mChangeSchoolDetails.getVisibility());
        }

        if (mSchoolDetailsLayout != null) {
            outState.putInt("mSchoolDetailsLayout.visibility", mSchoolDetailsLayout.getVisibility());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_fragment_btn_new_account:
                moveToFragment(NewAccountFragment.newInstance());
                break;
            case R.id.login_fragment_btn_login:
                login();
                break;
            // Reveals the school section and moves the submitting keyboard action from the
            // password field to the domain field, the same state onResume sets when details are
            // missing. LoginTask.onError also reaches this case through
            // onClick(mChangeSchoolDetails).
            case R.id.login_fragment_btn_change_school_details:
                mPasswordEditText.setOnEditorActionListener(null);
                mDomainCodeEditText.setOnEditorActionListener(this);

                mChangeSchoolDetails.setVisibility(View.GONE);
                mSchoolDetailsLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.login_menu_forgot_password:
                moveToFragment(ForgotPasswordFragment.newInstance());
                break;
            case R.id.login_menu_about:
                moveToFragment(AboutFragment.newInstance());
                break;
        }

        // The item is still passed to the superclass after navigating, and its return value is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    private void login() {
        // The null check stops a second submit, such as a double tap or the key-down and key-up of
        // a hardware Enter, from starting a parallel request.
        if (validateFields() && loginTask == null) {
            if (getActivity().getCurrentFocus() != null)
                getInputMethodManager().hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            // Only username, password and school code go to the task; the domain reaches the
            // request only through the base URL that validateFields has just updated.
            loginTask = (LoginTask) new LoginTask(mUsernameEditText.getText().toString(), mPasswordEditText.getText().toString(), mSchoolCodeEditText.getText().toString()).execute();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action submits, whatever its actionId, and returning true consumes it. The
        // listener is attached only to the field that ends the visible form.
        login();
        return true;
    }

    /**
     * Collects one line per problem so that a single toast lists them all. The password is not
     * trimmed, so a password of spaces passes while a username of spaces fails. Example: an empty
     * username and password give two lines, each prefixed with "- ".
     */
    private boolean validateFields() {
        StringBuilder builder = new StringBuilder();
        if (mUsernameEditText.getText().toString().trim().length() <= 0) {
            builder.append("- " + getString(R.string.new_account_e_invalid_email) + "\n");
        }
        if (mPasswordEditText.getText().length() <= 0) {
            builder.append("- " + getString(R.string.new_account_e_field_empty, getString(R.string.login_fragment_et_password)) + "\n");
        }
        if (mSchoolCodeEditText.getText().toString().trim().length() <= 0) {
            builder.append("- " + getString(R.string.new_account_e_field_empty, getString(R.string.login_fragment_et_school_code)) + "\n");
        }
        if (mDomainCodeEditText.getText().toString().trim().length() <= 0) {
            builder.append("- " + getString(R.string.new_account_e_field_empty, getString(R.string.login_fragment_et_domain_code)) + "\n");
        }

        // Each validation points the service base URL at the trimmed school code and domain, even
        // when other fields failed. If building the URL throws, it is reset with nulls and the
        // failure becomes another error line.
        try {
            ServiceCallTask.updateBaseURL(getActivity(), mSchoolCodeEditText.getText().toString().trim(), mDomainCodeEditText.getText().toString().trim());
        } catch (MalformedURLException e) {
            try {
                ServiceCallTask.updateBaseURL(getActivity(), null, null);
            } catch (MalformedURLException ignored) {
            }
            builder.append("- " + getString(R.string.login_fragment_e_invalid_url) + "\n");
        }

        if (builder.length() > 0) {
            Toast.makeText(getActivity(), getString(R.string.new_account_e_message, builder.toString()), Toast.LENGTH_LONG).show();
        }

        // True only when no error line was added.
        return !(builder.length() > 0);
    }

    @Override
    public boolean readyToMoveOut() {
        // Navigation away is refused while a login request is in flight.
        return loginTask != null ? false : super.readyToMoveOut();
    }

    /**
     * Runs one sign-in request. onPreExecute shows the progress bar, the response is parsed into
     * mParent in the background, and then onError or postServiceExecute runs; each of these calls
     * cleanUp first.
     */
    private class LoginTask extends ServiceCallTask implements ServiceHelper.SignIn {

        private String mUsername;
        private String mPassword;
        private String mSchoolCode;

        /**
         * Set only when parsing succeeds; postServiceExecute treats null as no login.
         */
        private Parent mParent;

        private LoginTask(String username, String password, String schoolCode) {
            // Takes the activity when the task is built, which happens in login() while the
            // fragment is attached.
            super(LoginFragment.this.getActivity(), SERVICE_URL);
            mUsername = username;
            mPassword = password;
            mSchoolCode = schoolCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            getMainActivity().showProgressBar();
        }

        @Override
        protected boolean isStubbed() {
            return false;
        }

        @Override
        protected String getStubbedResponse() {
            return "{\"isError\":0,\"errorMsg\":\"No Errors\",\"token\":\"sclv57\",\"fname\":\"Jane\",\"lname\":\"Doe\"}";
        }

        @Override
        public void handleServerResponseInBackground(String serverResponse) {
            super.handleServerResponseInBackground(serverResponse);

            try {
                JSONObject resultJSONObject = new JSONObject(serverResponse);
                // The first and last names go through HelperUtils, while the token uses
                // JSONObject.getString, which throws JSONException when the key is absent, so a
                // response without a token fails as a JSON error. The id is 0, and the school code
                // fills two arguments.
                mParent = new Parent(0L, mUsername, HelperUtils.JSONObject.getString(resultJSONObject, ResponseJSON.FIRST_NAME), HelperUtils.JSONObject.getString(resultJSONObject, ResponseJSON.LAST_NAME), resultJSONObject.getString(ResponseJSON.TOKEN), mSchoolCode, mSchoolCode);
            } catch (JSONException e) {
                // Marks the task failed with JSON_ERROR. mParent stays null, so postServiceExecute
                // does not navigate.
                isError = true;
                errorException = e;
                errorCode = ServiceHelper.GenericErrorCodes.JSON_ERROR;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Releases the guard and hides the progress bar when the task is cancelled.
            cleanUp();
        }

        @Override
        public boolean onError(int errorCode, String errorMsg, Exception e) {
            // Called first so the guard is released on every error path, including the early
            // return below.
            cleanUp();

            // An unknown host while online usually means the school details are wrong
            if (errorCode == ServiceHelper.GenericErrorCodes.COMMUNICATION_ERROR) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                // Requires both an active network and an UnknownHostException. Any other
                // communication error falls through to the generic handling below.
                if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting() && e instanceof UnknownHostException) {
                    showDialog(getString(R.string.login_e_unknown_host));
                    // Opens the school section through the change button's click handling, unless
                    // it is already shown.
                    if (mSchoolDetailsLayout.getVisibility() != View.VISIBLE)
                        onClick(mChangeSchoolDetails);
                    return true;
                }
            }

            // Local dialogs are used only when the superclass did not handle the error. Code 3
            // gets an alert whose message has clickable links and a neutral button to the
            // forgot-password screen; any other code shows errorMsg in a plain dialog.
            if (!super.onError(errorCode, errorMsg, e)) {
                if (errorCode == 3) {
                    final Activity activity = getActivity();

                    // No dialog is built while the activity is finishing or restricted.
                    if (!activity.isFinishing() && !activity.isRestricted()) {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.setNeutralButton(R.string.login_fragment_btn_forgot_password, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    moveToFragment(ForgotPasswordFragment.newInstance());
                                }
                            });

                            SpannableString spannableString = new SpannableString(errorMsg);
                            Linkify.addLinks(spannableString, Linkify.ALL);
                            builder.setMessage(spannableString);

                            AlertDialog dialog = builder.create();

                            dialog.show();
                            // The message view can be looked up only after show(), and without
                            // LinkMovementMethod the Linkify spans are not clickable. Any
                            // exception here falls back to a toast with the plain message.
                            TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                            messageView.setMovementMethod(LinkMovementMethod.getInstance());
                        } catch (Exception e1) {
                            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    showDialog(errorMsg);
                }
            }

            // The error is reported as handled in every case.
            return true;
        }

        @Override
        public void postServiceExecute(String serverResponse) {
            cleanUp();

            if (mParent != null) {
                getMainActivity().setParent(mParent);
                replaceFragment(DismissalFragment.newInstance());
            }
        }

        /**
         * Shared by the cancel, error and success paths. Clearing loginTask re-enables login() and
         * lets readyToMoveOut defer to the superclass again.
         */
        private void cleanUp() {
            loginTask = null;

            getMainActivity().hideProgressBar();
        }

        @Override
        public ArrayList<String> getSensitiveParams() {
            // Copies the base list and adds PASSWORD, so the password post parameter is listed as
            // sensitive alongside the inherited entries.
            ArrayList<String> params = new ArrayList<>(super.getSensitiveParams());
            params.add(PASSWORD);
            return params;
        }

        @Override
        public List<NameValuePair> getPostParams() {
            // The parameters are sent in the order username, password, school code; the domain is
            // not one of them.
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair(USERNAME, mUsername));
            params.add(new BasicNameValuePair(PASSWORD, mPassword));
            params.add(new BasicNameValuePair(SCHOOL_CODE, mSchoolCode));
            return params;
        }
    }

}
