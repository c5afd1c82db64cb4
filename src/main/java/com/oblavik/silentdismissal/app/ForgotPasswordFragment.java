/*
 * Forgot-password form with email, school code and domain fields. onResume focuses the email
 * field, shows the keyboard and, for a fresh instance, fills both codes from stored values;
 * onPause hides the keyboard again.
 */
package com.oblavik.silentdismissal.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.web.ServiceCallTask;

public class ForgotPasswordFragment extends SilentDismissalFragment {

	/**
	 * True when state was restored, and set after the first fill, so stored codes are written at
	 * most once per instance.
	 */
	private boolean mIsFromRotation;
	private EditText mEmailAddress,mSchoolCode,mDomainCode;
	
	public static ForgotPasswordFragment newInstance(){
		ForgotPasswordFragment fragment = new ForgotPasswordFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsFromRotation = savedInstanceState != null;
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.forgot_password_fragment, container, false);
		mEmailAddress = (EditText) view.findViewById(R.id.forgot_password_et);
		mSchoolCode = (EditText) view.findViewById(R.id.forgot_password_et_school_code);
		mDomainCode = (EditText) view.findViewById(R.id.forgot_password_et_domain);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mEmailAddress.requestFocus();
		getInputMethodManager().showSoftInput(mEmailAddress, 0);
		// Stored codes are filled in only on the first resume of a fresh instance, so neither text
		// the views restored after recreation nor the user's edits are overwritten.
		if (!mIsFromRotation){
			mSchoolCode.setText(ServiceCallTask.getSchoolCode(getActivity(), ""));
			mDomainCode.setText(ServiceCallTask.getSchoolDomain(getActivity(), ""));
			mIsFromRotation = true;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The keyboard is hidden only when the focused view is an EditText, using that view's
		// window token.
		if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus() instanceof EditText){
			getInputMethodManager().hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public int getTitle() {
		return R.string.forgot_password_title;
	}
}
