/*
 * Shows the locally stored students in a multi-select list and deletes the selected ones through a
 * web request, then from the local database. Each resume starts LoadStudentsTask, which clears the
 * shared mStudentsList on the UI thread, reads the Students table in the background and appends
 * the rows back for the adapter. Row taps flip Student.checked and keep mCheckedStudentsList in
 * step, and handleActionMode starts, refreshes or ends the contextual action bar from that list's
 * size. The delete menu item opens DeleteStudentsDialogFragment, whose OK button starts
 * RemoveStudentsTask on its target fragment with the current selection.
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
import com.oblavik.silentdismissal.db.DatabaseTableHelper.Students;
import com.oblavik.silentdismissal.model.Student;
import com.oblavik.silentdismissal.web.ServiceCallTask;
import com.oblavik.silentdismissal.web.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StudentsFragment extends SilentDismissalFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener,SwipeRefreshLayout.OnRefreshListener{
	private ListView mListView;

	private SwipeRefreshLayout mSwipeToRefreshLayout;
	private ImageButton mAddStudentButton;
	private ArrayAdapter<Student> mAdapter;
	/**
	 * Non-null while a delete request is running; readyToMoveOut blocks leaving the screen until
	 * cleanUp sets it back to null.
	 */
	private RemoveStudentsTask mRemoveStudentsTask;
	private LoadStudentsTask mLoadStudentsTask;

	/**
	 * Backing list of mAdapter. Both tasks change it in place, so the adapter must keep this same
	 * instance, and each change is followed by notifyDataSetChanged.
	 */
	private ArrayList<Student> mStudentsList;
	/**
	 * Students whose checked flag is true, in tap order; whether it is empty decides if the action
	 * mode is shown.
	 */
	private ArrayList<Student> mCheckedStudentsList;

	public static StudentsFragment newInstance(){
		StudentsFragment studentsFragment = new StudentsFragment();
		return studentsFragment;
	}
	/**
	 * The lists are created here, before onCreateView, so the adapter built there can wrap an
	 * existing list.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStudentsList = new ArrayList<>();
		mCheckedStudentsList = new ArrayList<>();
	}
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.students, container,false);
		mListView = (ListView) view.findViewById(android.R.id.list);
		mSwipeToRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.students_swipe);
		mAddStudentButton = (ImageButton)view.findViewById(R.id.students_btn_add_student);
		
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// getView keeps the base class's text binding and then sets name, details and avatar
		// itself. Row look comes from Student.checked, not from the ListView's own checked state.
		mAdapter = new ArrayAdapter<Student>(getActivity(), R.layout.student_item,android.R.id.text1, mStudentsList) {
			public View getView(int position, View convertView, ViewGroup parent) {
		        View view = super.getView(position, convertView, parent);
		        
		        Student student = mStudentsList.get(position);
		        
		        TextView name = (TextView) view.findViewById(android.R.id.text1);
		        ImageView avatar = (ImageView) view.findViewById(R.id.student_img_avatar);
		        TextView address = (TextView) view.findViewById(android.R.id.text2);
		               
		        // Html.fromHtml interprets any markup in the name, so tags in it show as
		        // formatting rather than as text.
		        name.setText(Html.fromHtml(student.getFullName()));
		        address.setText(student.getSchoolDetails() + "\n" + student.getStatus());
		        
		        // Both branches set the avatar and the background, because convertView may be a
		        // recycled row that last showed the other state.
		        if(student.checked){
		        	avatar.setImageResource(R.drawable.students_avatar_checked);
		        	view.setBackgroundColor(getResources().getColor(
		        			R.color.list_item_selection_color));
		        } else {
		        	avatar.setImageResource(R.drawable.students_avatar);
		        	view.setBackgroundColor(getResources().getColor(
		        			android.R.color.transparent));
		        }
		        
		        return view;
		    }
		};	
		
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(this);
		
		mSwipeToRefreshLayout.setOnRefreshListener(this);
		
		mAdapter.notifyDataSetChanged();
		
		mAddStudentButton.setOnClickListener(this);
		
		return view;
	}

	/**
	 * Cancelling a running load first means onPostExecute runs only for the newest task, so two
	 * loads never both append to mStudentsList.
	 */
	public void reloadData() {
		if(mLoadStudentsTask!=null){
			mLoadStudentsTask.cancel(true);
		}
		mLoadStudentsTask = (LoadStudentsTask) new LoadStudentsTask()
		.execute();
	}
	
	@Override
	public int getTitle() {
		return R.string.students_title;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Finishing the action mode runs onDestroyActionMode, which clears every selection, so the
		// screen comes back with nothing selected.
		if(mActionMode!=null){
			mActionMode.finish();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// With an empty selection and no action mode, handleActionMode does nothing here; the
		// reload then replaces the list contents.
		handleActionMode();
		reloadData();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(mRemoveStudentsTask!=null) {
			mRemoveStudentsTask.cancel(true);
		}
	}
	@Override
	public boolean readyToMoveOut() {
		// Returns false while a delete request is in progress; otherwise the base class decides.
		return mRemoveStudentsTask != null ? false : super.readyToMoveOut();
	}

	@Override
	public void onClick(View v) {
		// Only the add button is registered with this listener, so any click here opens the
		// add-student screen.
		this.moveToFragment(AddStudentFragment.newInstance());
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// ArrayAdapter returns the same Student object held in mStudentsList, so the flag flipped
		// here is the one getView reads.
		Student student = (Student)parent.getItemAtPosition(position);
		student.checked = !student.checked;
		mAdapter.notifyDataSetChanged();
		if(student.checked){
			mCheckedStudentsList.add(student);
		} else {
			mCheckedStudentsList.remove(student);
		}
		
		handleActionMode();
		
	}

	/**
	 * Starts the action mode on the first selection, invalidates it on later changes, and finishes
	 * it when the selection becomes empty; finishing leads to onDestroyActionMode, which sets
	 * mActionMode back to null.
	 */
	private void handleActionMode() {
		if(mCheckedStudentsList.size()>0){
			if(mActionMode == null){
				mActionMode = getActionBar().startActionMode(new StudentsActionModeCallBack());
			}else {
				mActionMode.invalidate();
			}
		} else if(mActionMode != null){
			mActionMode.finish();
		}
	}
	private class LoadStudentsTask extends AsyncTask<Void, Void, ArrayList<Student>> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getMainActivity().showProgressBar();
			// Clearing on the UI thread before the query keeps the list empty while loading, so
			// the rows added in onPostExecute replace the old ones instead of doubling them.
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
			SQLiteDatabase database = getMainActivity()
					.getSilentDismissalDatabase();
			
			Cursor studentsCursor = database.query(
					Students.TABLE_NAME, null, null, null, null, null, null);
			
			// Cancellation is checked between rows so a superseded load stops reading early; its
			// partial result is dropped because AsyncTask does not call onPostExecute for a
			// cancelled task.
			while (studentsCursor.moveToNext() && !this.isCancelled()) {
				Student student = new Student(studentsCursor.getLong(studentsCursor
						.getColumnIndex(Students._ID)),
						studentsCursor.getString(studentsCursor
								.getColumnIndex(Students.FIRST_NAME)),
						studentsCursor.getString(studentsCursor
								.getColumnIndex(Students.LAST_NAME)),
						studentsCursor.getString(studentsCursor
								.getColumnIndex(Students.GRADE)),
						studentsCursor.getString(studentsCursor
								.getColumnIndex(Students.SCHOOL_CLASS)),
						studentsCursor.getString(studentsCursor
								.getColumnIndex(Students.STATUS)),
						studentsCursor.getInt(studentsCursor
								.getColumnIndex(Students.CURRENT_OPTION)));
				// Fresh rows always start unselected, in step with the selection cleared on pause.
				student.checked = false;
				result.add(student);
			}
			studentsCursor.close();
			
			return result;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Student> result) {
			super.onPostExecute(result);
			mStudentsList.addAll(result);
			mAdapter.notifyDataSetChanged();
			getMainActivity().hideProgressBar();	
			// Setting the field to null marks that no load is running, so the next reloadData has
			// nothing to cancel.
			mLoadStudentsTask= null;
		}
	}
	/**
	 * Sends the parent's token and the selected ids to the service; only in postServiceExecute are
	 * the students taken out of the list and deleted from the local database.
	 */
	private class RemoveStudentsTask extends ServiceCallTask implements
			ServiceHelper.RemoveStudent{

		private String mToken;
		private ArrayList<Student> mStudents;

		
		public RemoveStudentsTask(String token, ArrayList<Student> students) {
			super(StudentsFragment.this.getActivity(),
					SERVICE_URL);
			mToken = token;
			// Copies the list, so a pause or a row tap that changes mCheckedStudentsList while the
			// request runs does not change which students are deleted locally.
			mStudents = new ArrayList<Student>(students);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getMainActivity().showProgressBar();
		}

		@Override
		public boolean onError(int errorCode, String errorMsg, 
				Exception e) {
			// The base onError is tried first, and only when it returns false is the message shown
			// here; cleanUp runs either way so readyToMoveOut stops blocking.
			if(!super.onError(errorCode, errorMsg, e)){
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
			// Each student in the copied list leaves both the adapter's list and the local
			// database before the main activity is asked to refetch.
			for(Student student : mStudents){
				mStudentsList.remove(student);
				student.delete(getMainActivity()
	        			.getSilentDismissalDatabase());
			}
			// The selection is cleared once the removed students are gone.
			mCheckedStudentsList.clear();
			mAdapter.notifyDataSetChanged();
			handleActionMode();
			getMainActivity().refetchStudentsData();
			cleanUp();
		}
		
		private void cleanUp(){
			StudentsFragment.this.mRemoveStudentsTask = null;
			getMainActivity().hideProgressBar();
		}

		@Override
		public List<NameValuePair> getPostParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(TOKEN, mToken));
			
			// Each id is followed by a comma, so ids 4 and 9 are sent as "4,9,".
			StringBuilder builder = new StringBuilder();
			
			for(Student student : mStudents){			
				builder.append(student.getId() + ",");
			}			
			params.add(new BasicNameValuePair(
					STUDENT_REFERENCE,
					builder.toString()));
			return params;
		}
		
	}
	
	private class StudentsActionModeCallBack implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			getActivity().getMenuInflater().inflate(R.menu.students, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
			switch(menuItem.getItemId()) {
				case R.id.students_menu_delete:
					DialogFragment dialog = new DeleteStudentsDialogFragment();
					dialog.setTargetFragment(StudentsFragment.this, 0);
					dialog.show(getFragmentManager(), null);
                    break;
			}
			// After the delete item the selection is still non-empty, so the action mode stays
			// open while the dialog shows; it closes here only when nothing is selected.
			if(mCheckedStudentsList.size() <= 0) {
				mActionMode.finish();
			}
			mAdapter.notifyDataSetChanged();
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			// Both the selection list and each row's checked flag are cleared, since getView reads
			// the flag and not the list.
			mCheckedStudentsList.clear();
			for(Student student : mStudentsList){
				if(student.checked){
					student.checked = false;
				}
			}
			mAdapter.notifyDataSetChanged();
			mActionMode = null;
		}
		
	}

	/**
	 * A named static class, so Android can recreate the confirmation after a rotation. It acts on
	 * its target fragment, the students screen.
	 */
	public static class DeleteStudentsDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(android.R.string.dialog_alert_title)
					.setMessage(getString(R.string.students_delete_n))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The target fragment set in onActionItemClicked supplies the token
							// and the selection; the list is passed as is and the task copies it
							// in its constructor.
							StudentsFragment students = (StudentsFragment) getTargetFragment();
							students.mRemoveStudentsTask = (RemoveStudentsTask) students.new RemoveStudentsTask(
									students.getMainActivity().getParentUser().getToken(),
									students.mCheckedStudentsList
							).execute();
						}
					})
					.setNegativeButton(android.R.string.cancel, null);
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	@Override
	public void onRefresh() {
			// The pull-to-refresh spinner is turned off right away, and the reload is handed to
			// the main activity.
			if(mSwipeToRefreshLayout.isRefreshing()){
				mSwipeToRefreshLayout.setRefreshing(false);
			}
			getMainActivity().refetchStudentsData();
		}
	}
