/*
 * Dialog that lists the dismissal options every given student has in common, read from the local
 * database, and reports the tapped option to a listener. newInstance puts the student list and
 * database straight into fields, and onCreateDialog builds a SQL query from them. The listener
 * comes from setListener; without one a tap only closes the dialog. The dialog also dismisses
 * itself on pause.
 */
package com.oblavik.silentdismissal.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.model.DismissalOption;
import com.oblavik.silentdismissal.model.Student;

import java.util.ArrayList;

public class DismissalOptionsDialogFragment extends DialogFragment implements
		DialogInterface.OnClickListener {

	public interface DismissalOptionsSelectedListener {
		void onDismissalOptionSelected(DismissalOptionsDialogFragment dialog,
				DismissalOption dismissalOption);
	}

	private ArrayList<Student> mStudentsList;
	private SQLiteDatabase mDatabase;
	private DismissalOptionsSelectedListener mListener;
	private ArrayList<DismissalOption> mDismissalOptions;

	public static DismissalOptionsDialogFragment newInstance(
			ArrayList<Student> studentsList, SQLiteDatabase database) {
		DismissalOptionsDialogFragment dialog = new DismissalOptionsDialogFragment();
		dialog.mStudentsList = studentsList;
		dialog.mDatabase = database;
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstance) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.student_menu_dismiss));
		// options shared by all selected students
		StringBuilder query = new StringBuilder();
		// For students 4 and 7 this builds: SELECT _id,description FROM DismissalOptions,(SELECT
		// optionId FROM StudentDismissalOptions WHERE studentId = 4 INTERSECT SELECT optionId FROM
		// StudentDismissalOptions WHERE studentId = 7) WHERE _id = optionId.
		query.append("SELECT ")
			 .append("_id")
			 .append(",")
			 .append("description")
			 .append(" FROM ")
			 .append("DismissalOptions")
			 .append(",(");
		for (int i = 0; i < mStudentsList.size(); i++){
			query.append("SELECT ")
				 .append("optionId")
				 .append(" FROM ")
				 .append("StudentDismissalOptions")
				 .append(" WHERE ")
				 .append("studentId")
				 .append(" = ")
				 .append(mStudentsList.get(i).getId());
			if (i != mStudentsList.size() - 1){
				query.append(" INTERSECT ");
			}
		}
		// With no students there is nothing to intersect: this subquery keeps the SQL valid and
		// gives no option.
		if (mStudentsList.isEmpty()) {
			query.append("SELECT optionId FROM StudentDismissalOptions WHERE 0");
		}
		query.append(")")
			 .append(" WHERE ")
			 .append("_id")
			 .append(" = ")
			 .append("optionId");
		Cursor cursor = mDatabase.rawQuery(query.toString(), null);
		if (cursor.getCount() > 0) {
			CharSequence[] options = new CharSequence[cursor.getCount()];
			mDismissalOptions = new ArrayList<DismissalOption>(cursor.getCount());
			while (cursor.moveToNext()) {
				DismissalOption dismissalOption = new DismissalOption(
						cursor.getLong(cursor.getColumnIndex("_id")), 
						cursor.getString(cursor.getColumnIndex("description")));
				mDismissalOptions.add(dismissalOption);
				// Each item's index is its cursor position, the same index it gets in
				// mDismissalOptions, which onClick relies on.
				options[cursor.getPosition()] = dismissalOption.getDescription();
			}
			cursor.close();
			builder.setItems(options, this);
		} else {
			// An empty result with more than one student means no option is common to all of them;
			// with one student it means that student has none.
			if (mStudentsList.size() > 1){
				builder.setMessage(getString(R.string.dismissal_options_e_none_common_to_all));
			}else{
				builder.setMessage(getString(R.string.dismissal_options_e_none_available));
			}
			cursor.close();
		}
		builder.setNegativeButton(android.R.string.cancel, this);
		return builder.create();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog does not outlive a pause, so it is never restored with empty fields.
		dismiss();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_NEUTRAL:
		case DialogInterface.BUTTON_NEGATIVE:
		case DialogInterface.BUTTON_POSITIVE:
			// a dialog button, not an option item
			break;
		// Item taps arrive with which set to the item's index, the same order as
		// mDismissalOptions.
		default:
			if (mListener != null) {
				mListener.onDismissalOptionSelected(this,mDismissalOptions.get(which));
			}
		}
		// Allowing state loss lets the dialog close even after its state has been saved.
		this.dismissAllowingStateLoss();
	}

	public void setListener(DismissalOptionsSelectedListener listener) {
		mListener = listener;
	}
}
