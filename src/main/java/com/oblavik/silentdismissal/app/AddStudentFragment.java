/*
 * Collects a student code and reference and posts them with the parent's token to the service to
 * add a student. The button and the code field's editor action both lead to addStudent, which
 * validates the fields and starts one AddStudentTask at a time. mAddStudentsTask is the shared
 * marker that blocks repeats, makes readyToMoveOut return false and is cancelled in onDestroy. On
 * success the task shows a confirmation, pops this fragment and asks the activity to refetch
 * student data. On error or cancel it clears the marker and hides the progress bar.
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

public class AddStudentFragment extends SilentDismissalFragment implements View.OnClickListener, TextView.OnEditorActionListener {
	public static AddStudentFragment newInstance() {
		return new AddStudentFragment();
	}

	private EditText mStudentCode;
	private EditText mStudentReference;
	private Button mAddStudentButton;
	
	/**
	 * Non-null only while a request is in flight; set in addStudent and cleared by the task's
	 * cleanUp or by onDestroy.
	 */
	private AddStudentTask mAddStudentsTask;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.add_student, container, false);

		mAddStudentButton = (Button)v.findViewById(R.id.add_student_btn);
		mStudentCode = (EditText)v.findViewById(R.id.add_student_et_student_code);
		mStudentReference = (EditText)v.findViewById(R.id.add_student_et_student_ref);
		
		mAddStudentButton.setOnClickListener(this);
		mStudentCode.setOnEditorActionListener(this);
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Focus and keyboard go to the reference field, while the editor action listener sits on
		// the code field.
		mStudentReference.requestFocus();
		getInputMethodManager().showSoftInput(mStudentReference, 0);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Hides the keyboard only when an EditText holds focus, because the window token is taken
		// from the focused view.
		if(getActivity().getCurrentFocus() != null && (getActivity().getCurrentFocus() instanceof EditText)) {
			getInputMethodManager().hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(mAddStudentsTask != null) {
			mAddStudentsTask.cancel(true);
			mAddStudentsTask = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_student_btn) {
			addStudent();
		}
	}
	
	@Override
	public boolean readyToMoveOut() {
		if(mAddStudentsTask != null) {
			return false;
		}
		
		return super.readyToMoveOut();
	}

	@Override
	public int getTitle() {
		return R.string.add_student_title;
	}

	private boolean validateFields() {
		StringBuilder errors = new StringBuilder();

		// Either field being blank after trimming yields a single message, which names the
		// reference field. The toast lists the collected errors, and a false return stops the
		// request.
		if (mStudentReference.getText().toString().trim().length() <= 0 || mStudentCode.getText().toString().trim().length() <= 0) {
			errors.append("- " + getString(R.string.new_account_e_field_empty, getString(R.string.new_account_txt_student_reference)) + "\n");
		} 

		if (errors.length() > 0) {
			Toast.makeText(getActivity(), getString(R.string.new_account_e_message, errors.toString()), Toast.LENGTH_LONG).show();
		}

		return errors.length() == 0;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		addStudent();
		// Returning false leaves the editor's default handling of the action in place.
		return false;
	}

	private void addStudent() {
		// Not while a request is pending, so a second tap or editor action sends nothing.
		if (validateFields() && mAddStudentsTask == null) {
			mAddStudentsTask = (AddStudentTask) new AddStudentTask(getMainActivity().getParentUser().getToken(), 
					mStudentCode.getText().toString(), mStudentReference.getText().toString()).execute();
		}
	}
	
	private class AddStudentTask extends ServiceCallTask implements ServiceHelper.AddStudent {
		private String mToken;
		private String mStudentCode;
		private String mStudentReference;
		
		private AddStudentTask(String token, String studentCode, String studentRef) {
			super(getActivity(), SERVICE_URL);
			mToken = token;
			mStudentCode = studentCode;
			mStudentReference = studentRef;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			getMainActivity().showProgressBar();
		}
		
		@Override
		public boolean onError(int errorCode, String errorMsg, Exception ex) {
			// Clears the pending state first, then shows errorMsg in a dialog only when the base
			// handler did not take the error; true is returned either way.
			cleanUp();
			
			if(!super.onError(errorCode, errorMsg, ex)) {
				showDialog(errorMsg);
			}
			
			return true;
		}

		@Override
		public void postServiceExecute(String json) {
			cleanUp();
			showDialog(getString(R.string.add_student_n_success));
			
			// Leaves this screen, then asks the activity to reload student data.
			getFragmentManager().popBackStack();
			getMainActivity().refetchStudentsData();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			cleanUp();
		}
		
		private void cleanUp() {
			mAddStudentsTask = null;
			
			getMainActivity().hideProgressBar();
		}

		@Override
		public List<NameValuePair> getPostParams() {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair(TOKEN, mToken));
			nvps.add(new BasicNameValuePair(STUDENT_CODE, mStudentCode));
			nvps.add(new BasicNameValuePair(STUDENT_REFERENCE, mStudentReference));
			return nvps;
		}
	}
}
