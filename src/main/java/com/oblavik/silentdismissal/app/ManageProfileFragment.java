/*
 * Lets a signed-in parent change first name, last name and email, confirmed by the current
 * password. On a fresh start onCreateView fills the fields from the activity's current Parent. A
 * tap on the save button validates the fields and starts ManageProfileTask with that parent's
 * token. While the task reference is non-null, further saves and moving away are refused. On
 * success the task writes the new values into the activity's Parent, saves it to the database and
 * refreshes the activity header.
 */
package com.oblavik.silentdismissal.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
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

public class ManageProfileFragment extends SilentDismissalFragment implements TextView.OnEditorActionListener, View.OnClickListener {

    /**
     * Non-null only while a save runs; the task's cleanUp or onDestroy clears it.
     */
    private ManageProfileTask manageProfileTask;

    private EditText mCurrentPasswordEditText;
    private EditText mEmailEditText;
    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private Button mSaveButton;

    public static ManageProfileFragment newInstance() {
        ManageProfileFragment manageProfileFragment = new ManageProfileFragment();
        return manageProfileFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.manage_profile, container, false);

        mCurrentPasswordEditText = (EditText) view.findViewById(R.id.manage_profile_et_current_password);
        mEmailEditText = (EditText) view.findViewById(R.id.manage_profile_et_email);
        mFirstNameEditText = (EditText) view.findViewById(R.id.manage_profile_et_first_name);
        mLastNameEditText = (EditText) view.findViewById(R.id.manage_profile_et_last_name);

        mSaveButton = (Button) view.findViewById(R.id.manage_profile_btn_save);
        mSaveButton.setOnClickListener(this);

        // Fills the fields only on a fresh start, so that after recreation the restored field
        // contents are not overwritten.
        if (savedInstanceState == null) {
            Parent parent = getMainActivity().getParentUser();
            mFirstNameEditText.setText(parent.getFirstName());
            mLastNameEditText.setText(parent.getLastName());
            // The username holds the email, matching the USERNAME parameter sent on save.
            mEmailEditText.setText(parent.getUsername());
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focuses the current-password field and opens the keyboard each time the screen resumes.
        mCurrentPasswordEditText.requestFocus();
        getInputMethodManager().showSoftInput(mCurrentPasswordEditText, 0);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus() instanceof EditText) {
            getInputMethodManager().hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (manageProfileTask != null) {
            manageProfileTask.cancel(true);
            manageProfileTask = null;
        }
    }

    @Override
    public int getTitle() {
        return R.string.manage_profile_title;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the default editor handling in place, so a keyboard action never
        // saves.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Not while a save is pending, so a second tap sends nothing.
        if (validateFields() && manageProfileTask == null) {
            // The token comes from the parent held by the activity; all four field values are
            // passed untrimmed.
            manageProfileTask = (ManageProfileTask) new ManageProfileTask(getMainActivity().getParentUser().getToken(), mCurrentPasswordEditText.getText().toString(), mEmailEditText.getText().toString(), mFirstNameEditText.getText().toString(), mLastNameEditText.getText().toString()).execute();
        }
    }

    /**
     * Only the current password and email are required, and empty names pass. An email made only
     * of spaces fails because it is trimmed here.
     */
    private boolean validateFields() {
        StringBuilder builder = new StringBuilder();
        if (mCurrentPasswordEditText.getText().toString().trim().length() <= 0) {
            builder.append("- " + getString(R.string.new_account_e_field_empty, getString(R.string.change_password_et_current_password)) + "\n");
        }
        if (mEmailEditText.getText().toString().trim().length() <= 0) {
            builder.append("- " + getString(R.string.new_account_e_invalid_email) + "\n");
        }

        if (builder.length() > 0) {
            Toast.makeText(getActivity(), getString(R.string.new_account_e_message, builder.toString()), Toast.LENGTH_LONG).show();
        }

        return !(builder.length() > 0);
    }

    @Override
    public boolean readyToMoveOut() {
        return manageProfileTask != null ? false : super.readyToMoveOut();
    }

    @Override
    public boolean requiresStudentData() {
        return false;
    }

    private class ManageProfileTask extends ServiceCallTask implements ServiceHelper.ChangeAccount {

        private String mToken;
        private String mCurrentPassword;
        private String mEmail;
        private String mFirstName;
        private String mLastName;

        private ManageProfileTask(String token, String currentPassword, String email, String firstName, String lastName) {
            super(ManageProfileFragment.this.getActivity(), SERVICE_URL);
            mToken = token;
            mCurrentPassword = currentPassword;
            mEmail = email;
            mFirstName = firstName;
            mLastName = lastName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            getMainActivity().showProgressBar();
        }

        @Override
        public boolean onError(int errorCode, String errorMsg, Exception e) {
            cleanUp();

            // A plain dialog with errorMsg appears only when the superclass leaves the error
            // unhandled.
            if (!super.onError(errorCode, errorMsg, e)) {
                showDialog(errorMsg);
            }

            return true;
        }

        @Override
        public void postServiceExecute(String serverResponse) {
            cleanUp();

            // Applies the values that were sent to the activity's Parent, persists it with
            // update() and refreshes the header, then confirms with a dialog. The token is left
            // unchanged.
            Parent parent = getMainActivity().getParentUser();
            parent.setFirstName(mFirstName);
            parent.setLastName(mLastName);
            parent.setUsername(mEmail);
            parent.update(getMainActivity().getSilentDismissalDatabase());

            getMainActivity().updateHeaderForParent();
            showDialog(getString(R.string.manage_profile_success));
        }

        private void cleanUp() {
            manageProfileTask = null;

            getMainActivity().hideProgressBar();
        }

        @Override
        public List<NameValuePair> getPostParams() {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair(TOKEN, mToken));
            params.add(new BasicNameValuePair(PASSWORD, mCurrentPassword));
            // The names come from getText().toString(), so they are not null here; the checks
            // would send an empty string in place of null.
            if (mFirstName != null) {
                params.add(new BasicNameValuePair(FIRST_NAME, mFirstName));
            } else {
                params.add(new BasicNameValuePair(FIRST_NAME, ""));
            }
            if (mLastName != null) {
                params.add(new BasicNameValuePair(LAST_NAME, mLastName));
            } else {
                params.add(new BasicNameValuePair(LAST_NAME, ""));
            }
            params.add(new BasicNameValuePair(USERNAME, mEmail));
            return params;
        }
    }

}
