/*
 * Shows the students stored in the local database as a multi-select list and lets a parent who has
 * permission assign a dismissal option to the checked students. LoadStudentsTask reads the
 * Students table off the UI thread into mStudentsList, which backs the adapter. Each click flips a
 * Student's checked flag and mirrors it in mCheckedStudentsList, and handleActionMode starts or
 * ends the contextual action bar to match that list. The button opens
 * DismissalOptionsDialogFragment for the checked students; the chosen option either moves on to
 * alternate carpool selection or runs SetDismissalTask, which posts it to the service and then
 * asks the activity to refetch student data.
 */
package com.oblavik.silentdismissal.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.model.DismissalOption;
import com.oblavik.silentdismissal.model.Student;
import com.oblavik.silentdismissal.web.ServiceCallTask;
import com.oblavik.silentdismissal.web.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DismissalMethodsFragment extends SilentDismissalFragment implements AdapterView.OnItemClickListener,View.OnClickListener,DismissalOptionsDialogFragment.DismissalOptionsSelectedListener,SwipeRefreshLayout.OnRefreshListener {

	/**
	 * mStudentsList is the adapter's backing list, so it is cleared and refilled in place, never
	 * replaced; mCheckedStudentsList holds the same Student objects whose checked flag is true,
	 * and its size decides whether the action mode exists.
	 */
	private ArrayList<Student> mStudentsList,mCheckedStudentsList;
	private ArrayAdapter<Student> mAdapter;
	private ListView mListView;
	private SwipeRefreshLayout mSwipeToRefreshLayout;
	private LoadStudentsTask mLoadStudentsTask;
	private SetDismissalTask mSetDismissalTask;
	private ImageButton mDismissalMethodButton;
	private TextView mHeaderTextView;
	
	public static DismissalMethodsFragment newInstance(){
		DismissalMethodsFragment fragment = new DismissalMethodsFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStudentsList = new ArrayList<Student>();
		mCheckedStudentsList = new ArrayList<Student>();
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	
		View view = inflater.inflate(R.layout.dismissal_method, container, false);
		mListView = (ListView) view.findViewById(android.R.id.list);
		mSwipeToRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.dismissal_method_swipe);
		mHeaderTextView  = (TextView) view.findViewById(R.id.dismissal_method_txt_header);
		mDismissalMethodButton = (ImageButton) view.findViewById(R.id.dismissal_method_btn);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Rows are drawn from each Student's own checked flag rather than the ListView's choice
		// state, so the avatar and background follow whatever onItemClick, toggleSelect and the
		// action mode callback set.
		mAdapter = new ArrayAdapter<Student>(getActivity(), R.layout.student_item, android.R.id.text1,mStudentsList) {
			@Override
			public View getView(int position, View convertView,ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Student student = mStudentsList.get(position);
				TextView name = (TextView) view.findViewById(android.R.id.text1);
				ImageView avatar = (ImageView) view.findViewById(R.id.student_img_avatar);
				TextView address = (TextView) view.findViewById(android.R.id.text2);
				name.setText(Html.fromHtml(student.getFullName()));
				// The second text line is the activity's description of the student's current
				// option, a newline, then the status.
				address.setText(getMainActivity().getDismissalOptionDescription(student.getCurrentOption()) + "\n" + student.getStatus());
				if (student.checked) {
					avatar.setImageResource(R.drawable.students_avatar_checked);
					view.setBackgroundColor(getResources().getColor(R.color.list_item_selection_color));
				}else{
					avatar.setImageResource(R.drawable.students_avatar);
					view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				}
				return view;
			}
		};
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mSwipeToRefreshLayout.setOnRefreshListener(this);
		mAdapter.notifyDataSetChanged();
		mDismissalMethodButton.setOnClickListener(this);
		return view;
		
	}
	
	@Override
	public void reloadData() {
		// An earlier load is cancelled so it cannot also append to mStudentsList; a cancelled task
		// skips onPostExecute, and its onCancelled hides the progress bar.
		if (mLoadStudentsTask != null){
			mLoadStudentsTask.cancel(true);
		}
		mLoadStudentsTask = (LoadStudentsTask) new LoadStudentsTask().execute();
		checkForAccess();
	}
	
	/**
	 * Without the parent user's permission the list is disabled and drawn half transparent, the
	 * dismissal button is removed, and the header shows the not-allowed text instead of the
	 * selection prompt.
	 */
	public void checkForAccess(){
		if (getMainActivity().getParentUser().isAllowedToSetDismissalReason()){
			mListView.setEnabled(true);
			mListView.setAlpha(1f);
			mDismissalMethodButton.setVisibility(View.VISIBLE);
			mHeaderTextView.setText(getString(R.string.dismissal_method_txt_select_students));
		}else{
			mDismissalMethodButton.setVisibility(View.GONE);
			mListView.setEnabled(false);
			mListView.setAlpha(0.5f);
			mHeaderTextView.setText(getString(R.string.dismissal_method_e_not_allowed));
		}
	}
	
	@Override
	public int getTitle() {
		return R.string.dismissal_method_title;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Finishing the action mode runs onDestroyActionMode, which unchecks every student and
		// empties mCheckedStudentsList, so a selection does not survive a pause.
		if (mActionMode != null){
			mActionMode.finish();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// handleActionMode restarts the contextual bar only if checked students remain; reloadData
		// then clears and reloads the list and calls checkForAccess again.
		checkForAccess();
		handleActionMode();
		reloadData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A submission still in flight is cancelled here; its onCancelled then runs cleanUp.
		if (mSetDismissalTask != null){
			mSetDismissalTask.cancel(true);
		}
	}
	
	@Override
	public boolean readyToMoveOut() {
		// Leaving the screen is refused while a submission is pending (mSetDismissalTask
		// non-null); otherwise the superclass decides.
		return mSetDismissalTask != null ? false : super.readyToMoveOut();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Student student = (Student) parent.getItemAtPosition(position);
		student.checked = !student.checked;
		mAdapter.notifyDataSetChanged();
		if (student.checked){
			mCheckedStudentsList.add(student);
		}else{
			mCheckedStudentsList.remove(student);
		}
		handleActionMode();
	}

	@Override
	public void onClick(View v) {
		// With nothing checked, toggleSelect flips every student and so checks them all; the
		// dialog then asks for confirmation, where OK opens the options for every student and
		// Cancel toggles them back to unchecked.
		if (mCheckedStudentsList.isEmpty()){
			toggleSelect();
			DialogFragment dlg = new EmptySelectionDialogFragment();
			dlg.setTargetFragment(this, 0);
			dlg.show(getFragmentManager(), null);
		}else{
			dismissSelectedStudents();
		}
	}
	
	/**
	 * A named static class, so Android can recreate the confirmation after a rotation. It acts on
	 * its target fragment, the dismissal methods screen.
	 */
	public static class EmptySelectionDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstance) {
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The target was set with setTargetFragment in onClick, so it is this screen.
					DismissalMethodsFragment methods = (DismissalMethodsFragment) getTargetFragment();
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						methods.toggleSelect();
						break;
					case DialogInterface.BUTTON_POSITIVE:
						methods.dismissSelectedStudents();
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(getString(R.string.dismissal_method_e_empty_selection));
			builder.setPositiveButton(android.R.string.ok, clickListener);
			builder.setNegativeButton(android.R.string.cancel, clickListener);
			return builder.create();
		}
	}

	private void dismissSelectedStudents(){
		// The dialog receives the live mCheckedStudentsList object, not a copy, plus the database
		// to query; the listener is set after show, and the dialog reads it only when an option is
		// clicked.
		DismissalOptionsDialogFragment dismissalOptionsDialogFragment = DismissalOptionsDialogFragment.newInstance(mCheckedStudentsList,getMainActivity().getSilentDismissalDatabase());
		dismissalOptionsDialogFragment.show(getFragmentManager(),  null);
		dismissalOptionsDialogFragment.setListener(this);
	}
	
	/************** ActionMode **************/
	private class StudentsActionModeCallBack implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			getActivity().getMenuInflater().inflate(R.menu.method_menu,menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
			switch (menuItem.getItemId()) {
				case R.id.methods_menu_toggle_select:
					toggleSelect();
					break;
			}
			// Returns false even when the toggle item was handled.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			// Whether the user closes the bar or finish is called, every flag is cleared and
			// mActionMode is reset to null, so the next handleActionMode starts a fresh action
			// mode.
			mCheckedStudentsList.clear();
			for (Student student : mStudentsList){
				student.checked = false;
			}
			mAdapter.notifyDataSetChanged();
			mActionMode = null;
		}
	}
	
	private void handleActionMode(){
		// Keeps the rule that an action mode exists exactly while mCheckedStudentsList is
		// non-empty; an existing one is only invalidated so its menu is prepared again.
		if (mCheckedStudentsList.size() > 0){
			if (mActionMode == null){
				mActionMode = getActionBar().startActionMode(new StudentsActionModeCallBack());
			}else{
				mActionMode.invalidate();
			}
		}else {
			if (mActionMode != null){
				mActionMode.finish();
			}
		}
	}
	
	private void toggleSelect(){
		// Inverts each student one by one rather than selecting all: with A checked and B
		// unchecked, A is removed and B is added, so the checked list still matches the flagged
		// students.
		for (Student student : mStudentsList){
			student.checked = !student.checked;
			if (student.checked){
				mCheckedStudentsList.add(student);
			}else{
				mCheckedStudentsList.remove(student);
			}
		}
		handleActionMode();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDismissalOptionSelected(DismissalOptionsDialogFragment dialog,DismissalOption dismissalOption) {
		// -3 is the alternate carpool option, which needs a further selection
		if (dismissalOption.getId() == -3L) {
			moveToFragment(AlternateCarpoolSelectionFragment.newInstance(mCheckedStudentsList));
		}else{
			// Any other option is submitted at once with the parent's token, the checked students
			// and the option id; the task reference also blocks readyToMoveOut until it ends.
			mSetDismissalTask = (SetDismissalTask) new SetDismissalTask(getMainActivity().getParentUser().getToken(), mCheckedStudentsList, dismissalOption.getId()).execute();
		}
	}
	
	@Override
	public void onRefresh() {
		// The swipe spinner is stopped straight away; the activity's refetch does the actual
		// refresh.
		if (mSwipeToRefreshLayout.isRefreshing()) {
			mSwipeToRefreshLayout.setRefreshing(false);
		}
		getMainActivity().refetchStudentsData();
	}
	
	/**
	 * onPreExecute empties the shown list on the UI thread, doInBackground builds a separate list
	 * from the Students table, and onPostExecute appends it, so the adapter's list is only changed
	 * on the UI thread.
	 */
	private class LoadStudentsTask extends AsyncTask<Void, Void, ArrayList<Student>> {
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getMainActivity().showProgressBar();
			mStudentsList.clear();
			mAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			getMainActivity().hideProgressBar();
		}
	
		@Override
		protected ArrayList<Student> doInBackground(Void... params) {
			ArrayList<Student> result = new ArrayList<Student>();
			SQLiteDatabase db = getMainActivity().getSilentDismissalDatabase();
			Cursor mainCursor = db.query("Students", null, null, null, null, null, null);
			// The loop stops early once the task is cancelled; the cursor is closed either way.
			while (mainCursor.moveToNext() && !isCancelled()){
				Student student = new Student(
									mainCursor.getLong(mainCursor.getColumnIndex("_id")), 
									mainCursor.getString(mainCursor.getColumnIndex("first_name")), 
									mainCursor.getString(mainCursor.getColumnIndex("last_name")), 
									mainCursor.getString(mainCursor.getColumnIndex("grade")),  
									mainCursor.getString(mainCursor.getColumnIndex("schoolClass")), 
									mainCursor.getString(mainCursor.getColumnIndex("status")), 
									mainCursor.getInt(mainCursor.getColumnIndex("currentOption")));
				student.checked = false;
				result.add(student);
			}
			mainCursor.close();
			return result;
		}
	
		@Override
		protected void onPostExecute(ArrayList<Student> result) {
			super.onPostExecute(result);
			mStudentsList.addAll(result);
			mAdapter.notifyDataSetChanged();
			getMainActivity().hideProgressBar();
			// Clearing the reference means the next reloadData has nothing to cancel.
			mLoadStudentsTask = null;
		}
	}
	
	/**
	 * Posts the chosen option for the students to SERVICE_URL; error, cancellation and success
	 * each end in cleanUp, which clears mSetDismissalTask and hides the progress bar.
	 */
	private class SetDismissalTask extends ServiceCallTask implements ServiceHelper.SetExplicitDismissal {
	
		private long mDismissalId;
		private ArrayList<Student> mStudents;
		private String mToken;
	
		public SetDismissalTask(String token,ArrayList<Student> students, long dismissalId) {
			super(DismissalMethodsFragment.this.getActivity(), SERVICE_URL);
			mToken = token;
			mStudents = students;
			mDismissalId = dismissalId;
		}
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getMainActivity().showProgressBar();
		}
	
		@Override
		public boolean onError(int errorCode, String errorMsg, Exception e) {
			// The superclass gets the first chance to handle the error; only an unhandled one is
			// shown in a dialog, and true is always returned.
			boolean isAnErrorHandled = super.onError(errorCode, errorMsg, e);
			if (!isAnErrorHandled) {
				showDialog(errorMsg);
			}
			cleanUp();
			return true;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			cleanUp();
		}
	
		@Override
		public void postServiceExecute(String serverResponse) {
			// Emptying the checked list makes handleActionMode finish the bar, whose
			// onDestroyActionMode also unchecks every student; the refetch brings the new options
			// back.
			mCheckedStudentsList.clear();
			mAdapter.notifyDataSetChanged();
			handleActionMode();
			getMainActivity().refetchStudentsData();
			cleanUp();
		}
	
		private void cleanUp() {
			mSetDismissalTask = null;
			getMainActivity().hideProgressBar();
		}
	
		@Override
		public List<NameValuePair> getPostParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(TOKEN, mToken));
			StringBuilder builder = new StringBuilder();
			for (Student student : mStudents) {
				// Ids are joined with a trailing comma: students 12 and 15 are sent as "12,15,".
				builder.append(student.getId()+ ",");
			}
			params.add(new BasicNameValuePair(EXPLICIT_ID, String.valueOf(mDismissalId)));
			params.add(new BasicNameValuePair(STUDENT_ID, builder.toString()));
			return params;
		}
	}
}
