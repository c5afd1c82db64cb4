/*
 * Lets the signed-in parent change their password, showing the username and taking the current,
 * new and confirmation passwords. The button and the confirmation field's editor action both go
 * through onClick, which validates the fields and starts one ChangePasswordTask at a time.
 * changePasswordTask marks the pending request, keeps readyToMoveOut false and is cancelled in
 * onDestroy. The task posts the token and all three passwords. On success it shows a confirmation
 * dialog and the user stays on this screen; on error it shows the message unless the base handler
 * took it.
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
import com.oblavik.silentdismissal.web.ServiceCallTask;
import com.oblavik.silentdismissal.web.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChangePasswordFragment extends SilentDismissalFragment implements TextView.OnEditorActionListener, View.OnClickListener {
	public static ChangePasswordFragment newInstance() {
		return new ChangePasswordFragment();
	}
	
	@Override
	public boolean requiresStudentData() {
		return false;
	}

	private TextView mUsernameTextView;
	private EditText mCurrentPasswordEditText;
	private EditText mNewPasswordEditText;
	private EditText mConfirmPasswordEditText;
	private Button mChangePasswordButton;
	
	/**
	 * Non-null only between onClick starting a request and the task's cleanUp or onDestroy
	 * clearing it.
	 */
	private ChangePasswordTask changePasswordTask;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.change_password, container, false);
		
		mUsernameTextView = (TextView) v.findViewById(R.id.change_password_txt_username);
		mCurrentPasswordEditText = (EditText) v.findViewById(R.id.change_password_et_current_password);
		mNewPasswordEditText = (EditText) v.findViewById(R.id.change_password_et_new_password);
		mConfirmPasswordEditText = (EditText) v.findViewById(R.id.change_password_et_confirm_password);
		mChangePasswordButton = (Button) v.findViewById(R.id.change_password_btn_change);
		
		mChangePasswordButton.setOnClickListener(this);
		mConfirmPasswordEditText.setOnEditorActionListener(this);
		
		// The username is set only on first creation; after recreation the view restores it, as
		// the layout has it keep its text.
		if(savedInstanceState == null)
			mUsernameTextView.setText(getMainActivity().getParentUser().getUsername());
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		mCurrentPasswordEditText.requestFocus();
		getInputMethodManager().showSoftInput(mCurrentPasswordEditText, 0);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if(getActivity().getCurrentFocus() != null && (getActivity().getCurrentFocus() instanceof EditText)) {
			getInputMethodManager().hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(changePasswordTask != null) {
			changePasswordTask.cancel(true);
			changePasswordTask = null;
		}
	}



	@Override
	public int getTitle() {
		return R.string.change_password_title;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Routes the editor action through the button's click path, so both share validation and
		// the pending-request check. Returning false keeps the editor's default handling of the
		// action.
		onClick(mChangePasswordButton);
		return false;
	}

	@Override
	public void onClick(View v) {
		// The request is sent only after validation passes, and not while one is pending. Values go
		// out untrimmed.
		if(validateFields() && changePasswordTask == null) {
			changePasswordTask = (ChangePasswordTask) new ChangePasswordTask(
					getMainActivity().getParentUser().getToken(), 
					mCurrentPasswordEditText.getText().toString(), 
					mNewPasswordEditText.getText().toString(), 
					mConfirmPasswordEditText.getText().toString()).execute();
		}
	}

	@Override
	public boolean readyToMoveOut() {
		if(changePasswordTask != null)
			return false;
		
		return super.readyToMoveOut();
	}

	private boolean validateFields() {
		StringBuilder errors = new StringBuilder();

		// Each check appends its own line, so several problems show together in one toast. For
		// example, a blank new password with a filled confirmation gives both the empty-field line
		// and the mismatch line.
		if (mCurrentPasswordEditText.getText().toString().trim().length() <= 0) {
			errors.append("- " + getString(R.string.new_account_e_field_empty, getString(R.string.change_password_et_current_password)) + "\n");
		} 

		if (mNewPasswordEditText.getText().toString().trim().length() <= 0) {
			errors.append("- " + getString(R.string.new_account_e_field_empty, getString(R.string.change_password_et_new_password)) + "\n");
		} 

		if (mConfirmPasswordEditText.getText().length() <= 0) {
			errors.append("- " + getString(R.string.new_account_e_field_empty, getString(R.string.change_password_et_confirm_password)) + "\n");
		}

		// Compares the exact strings, so "abc" and "abc " differ even though both pass the
		// emptiness checks.
		if (!mConfirmPasswordEditText.getText().toString().equals(mNewPasswordEditText.getText().toString())) {
			errors.append("- " + getString(R.string.change_password_e_match)) ;
		}


		if (errors.length() > 0) {
			Toast.makeText(getActivity(), getString(R.string.new_account_e_message, errors.toString()), Toast.LENGTH_LONG).show();
		}

		return errors.length() == 0;
	}
	
	private class ChangePasswordTask extends ServiceCallTask implements ServiceHelper.ChangePassword {
		private String mToken;
		private String mCurrentPassword;
		private String mNewPassword;
		private String mConfirmPassword;

		private ChangePasswordTask(String token, String currentPassword, String newPassword, String confirmPassword) {
			super(getActivity(), SERVICE_URL);
			mToken = token;
			mCurrentPassword = currentPassword;
			mNewPassword = newPassword;
			mConfirmPassword = confirmPassword;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			getMainActivity().showProgressBar();
		}
		
		@Override
		public boolean onError(int errorCode, String errorMsg, Exception ex) {
			// Clears the pending state before the error is reported, so a new attempt can start
			// while the dialog is up. True is returned whether or not the base class handled the
			// error.
			cleanUp();
			
			if(!super.onError(errorCode, errorMsg, ex)) {
				showDialog(errorMsg);
			}
			
			return true;
		}
		
		@Override
		public void postServiceExecute(String json) {
			// On success only a dialog is shown; the fields keep their text and the fragment stays
			// where it is.
			cleanUp();
			showDialog(getString(R.string.change_password_n_success));
		}
		
		private void cleanUp() {
			changePasswordTask = null;
			
			getMainActivity().hideProgressBar();
		}

		@Override
		public List<NameValuePair> getPostParams() {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair(TOKEN, mToken));
			nvps.add(new BasicNameValuePair(PASSWORD, mCurrentPassword));
			nvps.add(new BasicNameValuePair(NEW_PASSWORD, mNewPassword));
			nvps.add(new BasicNameValuePair(CONFIRM_PASSWORD, mConfirmPassword));
			return nvps;
		}
	}
}
