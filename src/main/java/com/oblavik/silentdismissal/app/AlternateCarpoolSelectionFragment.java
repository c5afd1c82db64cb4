/*
 * Lets the parent send one alternate carpool number for a group of students. newInstance copies
 * the given list, onSaveInstanceState stores it under "mStudents" and onCreate restores it, so the
 * header can list the names after recreation. A button tap or any editor action on the number
 * field starts a SetDismissalTask unless one is already pending. The task posts the token, the
 * fixed dismissal id, the number and the joined student ids. Success pops the screen and refetches
 * student data, and success, error and cancel all end in cleanUp, which clears the pending task
 * and hides the progress bar.
 */
package com.oblavik.silentdismissal.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.model.Student;
import com.oblavik.silentdismissal.web.ServiceCallTask;
import com.oblavik.silentdismissal.web.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AlternateCarpoolSelectionFragment extends SilentDismissalFragment implements View.OnClickListener, TextView.OnEditorActionListener {	
    private ArrayList<Student> mStudents;
    
    public static AlternateCarpoolSelectionFragment newInstance(ArrayList<Student> students) {
    	AlternateCarpoolSelectionFragment fragment = new AlternateCarpoolSelectionFragment();
    	// Copies the list, so later adds or removals on the caller's list do not change which
    	// students this screen sends.
    	fragment.mStudents = new ArrayList<Student>(students);
    	
    	return fragment;
    }


    @SuppressWarnings("unchecked")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// The saved list is read only on recreation; a fresh fragment keeps the list set in
    	// newInstance.
    	if(savedInstanceState != null)
    		mStudents = (ArrayList<Student>) savedInstanceState.getSerializable("mStudents");
    }

    private TextView mHeader;
    private EditText mCarpoolNumberEditText;
    private Button mUpdateButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alternate_carpool_selection, container, false);

        mHeader = (TextView) v.findViewById(R.id.alternate_carpool_selection_txt_header);
        mUpdateButton = (Button) v.findViewById(R.id.alternate_carpool_selection_btn);
        mCarpoolNumberEditText = (EditText) v.findViewById(R.id.alternate_carpool_selection_et_carpool_number);

        // Builds the header only for a non-empty list, putting a comma and space only between
        // neighbours, so three students give "A, B, C". The joined text passes through
        // Html.fromHtml before it is formatted into the header string.
        if(mStudents != null && !mStudents.isEmpty()) {
        	StringBuilder names = new StringBuilder();
        	
        	for(int i = 0; i < mStudents.size(); i++) {
        		Student student = mStudents.get(i);
        		names.append(student.getFullName());
        		
        		if(i < (mStudents.size() - 1)) {
        			names.append(", ");
        		}
        	}
        	
        	mHeader.setText(getString(R.string.alternate_carpool_txt_header, Html.fromHtml(names.toString())));
        }
                
        mUpdateButton.setOnClickListener(this);
        mCarpoolNumberEditText.setOnEditorActionListener(this);
        
        return v;
    }
    
    @Override
    public void onResume() {
    	super.onResume();

        mCarpoolNumberEditText.requestFocus();
        // SHOW_FORCED keeps the keyboard up until it is explicitly hidden, which onPause does when
        // an EditText has focus.
        getInputMethodManager().toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    

	@Override
	public void onPause() {
		super.onPause();

		if(getActivity().getCurrentFocus() != null && (getActivity().getCurrentFocus() instanceof EditText)) {
			getInputMethodManager().hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
	}

    private SetDismissalTask mSetDismissalTask;
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	if(mSetDismissalTask != null)
    		mSetDismissalTask.cancel(true);
    }
    
    @Override
    public boolean readyToMoveOut() {
    	// While a request is in flight the screen reports that it is not ready to be left;
    	// otherwise the base class decides.
    	if(mSetDismissalTask != null)
    		return false;
    	
    	return super.readyToMoveOut();
    }
    
    @Override
    public int getTitle() {
    	return R.string.alternate_carpool_selection_title;
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable("mStudents", mStudents);
	}


	@Override
    public void onClick(View view) {
		// -3 is the dismissal id used for an alternate carpool. Nothing is sent while a request is
		// pending.
		if(mSetDismissalTask == null)
    		mSetDismissalTask = (SetDismissalTask) new SetDismissalTask(getMainActivity().getParentUser().getToken(), mStudents, 
    				-3L, mCarpoolNumberEditText.getText().toString()).execute();
    }


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Treats every editor action on the number field as a button tap and reports it as handled
		// by returning true.
		onClick(v);
		return true;
	}
    
    private class SetDismissalTask extends ServiceCallTask implements ServiceHelper.SetExplicitDismissal {
		private String mToken;
		private String mCarpoolId;
		private ArrayList<Student> mStudents;
		private long mDismissalId;
		
		public SetDismissalTask(String token, ArrayList<Student> students, long dismissalId, String carpoolId) {
			super(getActivity(), SERVICE_URL);
			mToken = token;
			mCarpoolId = carpoolId;
			mStudents = students;
			mDismissalId = dismissalId;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			getMainActivity().showProgressBar();
		}
		
		@Override
		public boolean onError(int errorCode, String errorMsg, Exception ex) {
			// Shows errorMsg in a dialog only when the base handler did not take the error.
			// cleanUp runs after that, and true is returned either way.
			if(!super.onError(errorCode, errorMsg, ex))
				showDialog(errorMsg);
			
			cleanUp();
			return true;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			cleanUp();
		}

		@Override
		public void postServiceExecute(String json) {
			getFragmentManager().popBackStack();
			getMainActivity().refetchStudentsData();
			
			cleanUp();
		}
		
		private void cleanUp() {
			mSetDismissalTask = null;
			
			getMainActivity().hideProgressBar();
		}

		@Override
		public List<NameValuePair> getPostParams() {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair(TOKEN, mToken));

			StringBuilder idsBuilder = new StringBuilder();
			// Follows each id with a comma, so ids 4 and 7 produce "4,7,", and an empty list sends
			// an empty string.
			for(Student student : mStudents) {
				idsBuilder.append(student.getId() + ",");
			}
			
			nvps.add(new BasicNameValuePair(EXPLICIT_ID, String.valueOf(mDismissalId)));
			nvps.add(new BasicNameValuePair(ALTERNATE_CAR_POOL_ID, mCarpoolId));
			nvps.add(new BasicNameValuePair(STUDENT_ID, idsBuilder.toString()));

			return nvps;
		}
    }
}
