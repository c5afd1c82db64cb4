/*
 * Runs the sign-up screen for a new parent account. onCreateView wires the buttons and text fields
 * to this fragment as listener. A tap on the create button, or any editor action in the student
 * code field, goes through createAccount: it validates the form, then starts at most one
 * NewAccountsTask. The task posts the form values, builds a Parent from the token in the reply,
 * and on success hands it to MainActivity and swaps in DismissalFragment. The newAccountsTask
 * field holds the request in flight, and while it is set the fragment refuses to be navigated away
 * from.
 */
package com.oblavik.silentdismissal.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.model.Parent;
import com.oblavik.silentdismissal.web.ServiceCallTask;
import com.oblavik.silentdismissal.web.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewAccountFragment extends SilentDismissalFragment
        implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {

    private static final String TAG = "NewAccountFragment";
    private Button mShowPasswordButton, mCreateAccountButton;
    private EditText mFirstNameEditText,
            mLastNameEditText,
            mPasswordEditText,
            mUsernameEditText,
            mSchoolCodeEditText,
            mDomainCodeEditText,
            mStudentCode, mStudentReferenceCode;

    /**
     * Non-null only while a request is in flight. Every end path of the task clears it through
     * cleanUp, and createAccount and readyToMoveOut both read it.
     */
    private NewAccountsTask newAccountsTask;

    public static NewAccountFragment newInstance() {
        NewAccountFragment newAccountFragment = new NewAccountFragment();
        return newAccountFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.new_account, container, false);

        mShowPasswordButton = (Button) view.findViewById(R.id.new_account_btn_show_password);
        mCreateAccountButton = (Button) view.findViewById(R.id.new_account_btn);
        mPasswordEditText = (EditText) view.findViewById(R.id.new_account_et_password);
        mUsernameEditText = (EditText) view.findViewById(R.id.new_account_et_email);
        mFirstNameEditText = (EditText) view.findViewById(R.id.new_account_et_first_name);
        mLastNameEditText = (EditText) view.findViewById(R.id.new_account_et_last_name);
        mSchoolCodeEditText = (EditText) view.findViewById(R.id.new_account_et_school_code);
        mDomainCodeEditText = (EditText) view.findViewById(R.id.new_account_et_domain_code);
        mStudentCode = (EditText) view.findViewById(R.id.new_account_et_student_code);
        mStudentReferenceCode = (EditText) view.findViewById(R.id.new_account_et_student_ref);


        mShowPasswordButton.setOnClickListener(this);
        mCreateAccountButton.setOnClickListener(this);
        mPasswordEditText.addTextChangedListener(this);
        // Only the student code field gets an editor listener, so its keyboard action key submits
        // the form.
        mStudentCode.setOnEditorActionListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts focus on the first field and opens the soft keyboard each time the screen comes
        // back to the foreground.
        mFirstNameEditText.requestFocus();
        getInputMethodManager().showSoftInput(mFirstNameEditText, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard only when the focused view is an EditText, so it does not stay open
        // over the next screen.
        if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus() instanceof EditText)
            getInputMethodManager().hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (newAccountsTask != null) {
            // Cancels the running request with interruption and drops the reference so the task is
            // not reused.
            newAccountsTask.cancel(true);
            newAccountsTask = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_account_btn_show_password) {
            // An input type of exactly TYPE_CLASS_TEXT means the password is shown. Any other
            // value, including the password variation set in the layout or below, is treated as
            // hidden, and the click switches it to plain text.
            switch (mPasswordEditText.getInputType()) {
                case InputType.TYPE_CLASS_TEXT:
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mShowPasswordButton.setText(R.string.new_account_btn_show_password_show);
                    break;
                default:
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    mShowPasswordButton.setText(R.string.new_account_btn_show_password_hide);
                    break;
            }
            // Changing the input type can move the cursor, so it is put back at the end of the
            // text.
            mPasswordEditText.setSelection(mPasswordEditText.getText().length());
        } else if (v.getId() == R.id.new_account_btn) {
            createAccount();
        }
    }

    @Override
    public int getTitle() {
        return R.string.new_account_title;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The show or hide button is visible only while the password has at least one character,
        // so it disappears again when the field is cleared.
        if (s != null && s.length() >= 1)
            mShowPasswordButton.setVisibility(View.VISIBLE);
        else
            mShowPasswordButton.setVisibility(View.GONE);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns true for every action id, so the event is always consumed and the default action
        // never runs.
        createAccount();
        return true;
    }

    @Override
    public boolean readyToMoveOut() {
        // Returns false while a request is running, which blocks moveToFragment and
        // replaceFragment until cleanUp clears the task.
        return newAccountsTask == null ? super.readyToMoveOut() : false;
    }

    /**
     * Collects one line per failed check into a single toast and returns true only when nothing
     * was added. Username, school code, domain and the student fields are trimmed before testing,
     * but the password is not, so a password of spaces passes. First and last name are optional.
     * For example, an empty username and an empty school code give a toast with two lines.
     */
    private boolean validateFields() {
        StringBuilder errorMessage = new StringBuilder();

        if (mUsernameEditText.getText().toString().trim().length() <= 0)
            errorMessage.append("- " + getString(R.string.new_account_e_invalid_email) + "\n");

        if (mPasswordEditText.getText().length() <= 0)
            errorMessage.append("- " + getString(R.string.new_account_e_field_empty, getString(R.string.login_fragment_et_password)) + "\n");

        if (mSchoolCodeEditText.getText().toString().trim().length() <= 0)
            errorMessage.append("- " + getString(R.string.new_account_e_field_empty,
                    getString(R.string.new_account_txt_school_code)) + "\n");

        if (mDomainCodeEditText.getText().toString().trim().length() <= 0)
            errorMessage.append("- " + getString(R.string.new_account_e_invalid_domain) + "\n");

        // A missing student code and a missing reference code produce the same single message.
        if (mStudentCode.getText().toString().trim().length() <= 0 ||
                mStudentReferenceCode.getText().toString().trim().length() <= 0) {
            errorMessage.append("- " + getString(R.string.new_account_e_field_empty,
                    getString(R.string.new_account_txt_student_reference)) + "\n");
        }

        if (errorMessage.length() > 0) {
            Toast.makeText(getActivity(), getString(R.string.new_account_e_message,
                    errorMessage.toString()), Toast.LENGTH_LONG).show();
        }

        return errorMessage.length() == 0;
    }

    private void createAccount() {

        // Validation runs first, so a second tap while a request is running still shows any errors
        // but starts no new task.
        if (validateFields() && newAccountsTask == null) {

            // The constructor takes last name before first name, and the reference code before the
            // student code.
            newAccountsTask = new NewAccountsTask(mLastNameEditText.getText().toString(),
                    mFirstNameEditText.getText().toString(),
                    mUsernameEditText.getText().toString(),
                    mPasswordEditText.getText().toString(),
                    mSchoolCodeEditText.getText().toString(),
                    mDomainCodeEditText.getText().toString(),
                    mStudentReferenceCode.getText().toString(),
                    mStudentCode.getText().toString());

            newAccountsTask.execute();
        }
    }

    private class NewAccountsTask extends ServiceCallTask implements ServiceHelper.NewAccount {

        private String mLastName, mFirstName, mUsername, mPassword,
                mSchoolCode, mSchoolDomain, mStudentReference, mStudentCode;

        private Parent mParent;

        public NewAccountsTask(String lastName, String firstName, String username,
                               String password, String schoolCode, String schoolDomain, String studentReference, String studentCode) {
            // Calls getActivity() while the task is being built, so the fragment must be attached
            // when createAccount runs.
            super(getActivity(), SERVICE_URL);

            this.mLastName = lastName;
            this.mFirstName = firstName;
            this.mUsername = username;
            this.mPassword = password;
            this.mSchoolCode = schoolCode;
            this.mSchoolDomain = schoolDomain;
            this.mStudentReference = studentReference;
            this.mStudentCode = studentCode;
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
            return "{\"isError\":0,\"errorMsg\":\"No Errors\",\"token\":\"ZMXKI5\"}";
        }

        @Override
        public void handleServerResponseInBackground(String serverResponse) {
            super.handleServerResponseInBackground(serverResponse);
            try {
                JSONObject resultJSONObject = new JSONObject(serverResponse);
                // The new Parent gets id 0 and the token from the reply. The other fields are what
                // the user typed.
                mParent = new Parent(0L, mUsername, mFirstName, mLastName, resultJSONObject.getString(ResponseJSON.TOKEN),
                        mSchoolCode, mSchoolDomain);
            } catch (JSONException e) {
                // On a parse failure mParent stays null, so postServiceExecute skips navigation.
                isError = true;
                errorException = e;
                errorCode = ServiceHelper.GenericErrorCodes.JSON_ERROR;
            }
        }

        @Override
        public boolean onError(int errorCode, String errorMsg, Exception e) {
            // Clears the task and the progress bar before the error is shown. The dialog is shown
            // only when the base handler reports that it did not handle the error, and returning
            // true reports it handled either way.
            cleanUp();
            if (!super.onError(errorCode, errorMsg, e)) {
                showDialog(errorMsg);
            }
            return true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            cleanUp();
        }

        @Override
        public void postServiceExecute(String serverResponse) {
            // cleanUp has to run before replaceFragment. Otherwise readyToMoveOut would still see
            // the task and the move to DismissalFragment would be ignored.
            cleanUp();
            if (mParent != null) {
                getMainActivity().setParent(mParent);
                replaceFragment(DismissalFragment.newInstance());
            }
        }

        /**
         * Shared end step for success, error and cancellation, so the fragment becomes navigable
         * again and the progress bar is hidden.
         */
        private void cleanUp() {
            newAccountsTask = null;
            getMainActivity().hideProgressBar();
        }

        @Override
        public List<NameValuePair> getPostParams() {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair(USERNAME, mUsername));
            // The password is sent under both PASSWORD1 and PASSWORD2, the same value under both
            // keys.
            nameValuePairs.add(new BasicNameValuePair(PASSWORD1, mPassword));
            nameValuePairs.add(new BasicNameValuePair(PASSWORD2, mPassword));

            // Names are left out of the request when empty. All other fields are always sent,
            // since validation has already required them.
            if (mFirstName != null && mFirstName.length() > 0) {
                nameValuePairs.add(new BasicNameValuePair(FIRST_NAME, mFirstName));
            }
            if (mLastName != null && mLastName.length() > 0) {
                nameValuePairs.add(new BasicNameValuePair(LAST_NAME, mLastName));
            }

            nameValuePairs.add(new BasicNameValuePair(SCHOOL_CODE, mSchoolCode));
            nameValuePairs.add(new BasicNameValuePair(DOMAIN, mSchoolDomain));
            nameValuePairs.add(new BasicNameValuePair(STUDENT_CODE, mStudentCode));
            nameValuePairs.add(new BasicNameValuePair(STUDENT_REFERENCE, mStudentReference));

            return nameValuePairs;
        }
    }

}
