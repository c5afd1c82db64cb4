/*
 * Shows the students and the dismissal locations, draws each location as a rectangle on a map, and
 * lets a user with permission check students and send a dismissal for them while the device is
 * inside the selected rectangle. reloadData starts LoadDismissalDataTask, which reads the
 * DismissalLocations and Students tables from the activity's database, refills the shared lists,
 * marks every student checked and selects the first location. A student's checked state lives both
 * in Student.checked and in mCheckedStudentsList, and each toggle path updates both. The dismiss
 * button checks the device's position and starts DismissStudentTask, which posts the token,
 * location id and student ids and then asks the activity to refetch. Each task is held in a field
 * that is cleared when it ends, and a dismissal starts only while that field is null.
 */
package com.oblavik.silentdismissal.app;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.model.DismissalLocation;
import com.oblavik.silentdismissal.model.Student;
import com.oblavik.silentdismissal.view.ObservableListView;
import com.oblavik.silentdismissal.web.ServiceCallTask;
import com.oblavik.silentdismissal.web.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers itself for list item clicks, map clicks and readiness, spinner selection, the dismiss
 * button and swipe refresh, so the callbacks below are wired in onCreateView and onMapReady.
 */
public class DismissalFragment extends SilentDismissalFragment implements
		AdapterView.OnItemClickListener, GoogleMap.OnMapClickListener, OnMapReadyCallback,
		AdapterView.OnItemSelectedListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	private ObservableListView mListView;
	/**
	 * mPlaceHolderPoolView is a blank list header with the pool's height; it is passed with the
	 * pool view and the list to QuickReturnListViewCallbacks.
	 */
	private View mPoolView, mPlaceHolderPoolView, mHeaderView;
	/**
	 * This list object backs mStudentAdapter, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private ArrayList<Student> mStudentsList;
	private ArrayList<DismissalLocation> mLocationList;
	private ArrayAdapter<Student> mStudentAdapter;
	private ArrayAdapter<DismissalLocation> mLocationAdapter;
	private MapFragmentInScrollContainer mMapFragment;
	private GoogleMap mMapView;
	private Spinner mLocationSpinner;
	private ImageButton mDismissButton;
	private LoadDismissalDataTask mLoadDismissalDataTask;
	private QuickReturnListViewCallbacks mCallbacks;
	private DismissStudentTask mDismissStudentTask;
	private DismissalLocation currentDismissalLocation;
	/**
	 * Students that a dismissal will send; it holds Student objects from mStudentsList and is
	 * matched by contains and remove.
	 */
	private ArrayList<Student> mCheckedStudentsList;
	private SwipeRefreshLayout mSwipeToRefreshLayout;

	public static DismissalFragment newInstance() {
		DismissalFragment fragment = new DismissalFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The lists come back from the keys written in onSaveInstanceState, which lets onResume
		// skip reloading when both students and locations are non-empty.
		if (savedInstanceState != null) {
			mStudentsList = (ArrayList<Student>) savedInstanceState
					.getSerializable("mStudentsList");
			mCheckedStudentsList = (ArrayList<Student>) savedInstanceState
					.getSerializable("mCheckedStudentsList");
			mLocationList = (ArrayList<DismissalLocation>) savedInstanceState
					.getSerializable("mLocationList");
		} else {
			mStudentsList = new ArrayList<Student>();
			mCheckedStudentsList = new ArrayList<Student>();
			mLocationList = new ArrayList<DismissalLocation>();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dimissal_fragment, container,
				false);

		mListView = (ObservableListView) view.findViewById(android.R.id.list);
		mSwipeToRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.dismissal_fragment_swipe);
		mLocationSpinner = (Spinner) view
				.findViewById(R.id.dismissal_fragment_location_spinner);

		mHeaderView = view
				.findViewById(R.id.dismissal_fragment_vg_header_view);
		mPoolView = view.findViewById(R.id.dismissal_fragment_vg_pool);
		mDismissButton = (ImageButton) view
				.findViewById(R.id.dismissal_fragment_btn_dismiss);

		mPlaceHolderPoolView = new View(getActivity());
		mPlaceHolderPoolView.setLayoutParams(new ListView.LayoutParams(
				ListView.LayoutParams.MATCH_PARENT, (int) getResources()
						.getDimension(
								R.dimen.dismissal_fragment_vg_pool_height)));

		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		((ViewGroup) mHeaderView.getParent()).removeView(mHeaderView);

		// List rows carry AbsListView layout parameters, so the header's parameters from its old
		// parent are replaced.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));

		mCallbacks = new QuickReturnListViewCallbacks(mPoolView,
				mPlaceHolderPoolView, mListView);

		mListView.setCallbacks(mCallbacks);

		mSwipeToRefreshLayout.setOnRefreshListener(this);

		// Both headers are added before setAdapter and are not selectable, so they can't be
		// clicked. They add two rows ahead of the students in the list's positions, but not in the
		// adapter's.
		mListView.addHeaderView(mHeaderView, null, false);
		mListView.addHeaderView(mPlaceHolderPoolView, null, false);

		mStudentAdapter = new ArrayAdapter<Student>(getActivity(),
				R.layout.dismissal_student_check_item, android.R.id.text1,
				mStudentsList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// getView receives adapter positions, which the header rows don't shift, so
				// indexing mStudentsList directly finds the right student.
				final Student student = mStudentsList.get(position);

				CheckBox checkBox = (CheckBox) view
						.findViewById(R.id.dismissal_student_check_item_cb);
				TextView line1 = (TextView) view
						.findViewById(android.R.id.text1);
				TextView line2 = (TextView) view
						.findViewById(android.R.id.text2);

				line1.setText(Html.fromHtml(student.getFullName()));
				line2.setText(student.getStatus());

				// Rows are recycled, so each branch sets the listener, the check state, the
				// visibility and both strike flags, or a reused row would keep another student's
				// values.
				boolean allowed = isAllowedToEnterDismissal();
				if (allowed) {
					// setChecked below also runs this listener, with the value already in
					// student.checked, so the flag and the list still agree afterwards.
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							student.checked = isChecked;
							// Kept in step with the flag, as onItemClick does, because the
							// dismissal sends this list.
							if (isChecked) {
								if (!mCheckedStudentsList.contains(student)) {
									mCheckedStudentsList.add(student);
								}
							} else {
								mCheckedStudentsList.remove(student);
							}
							notifyDataSetChanged();
						}
					});

					// A checked student is shown plain and an unchecked one struck through.
					// Because every loaded student starts checked, a struck line means the student
					// is left out.
					if (student.checked) {
						checkBox.setChecked(true);
						line1.setPaintFlags(line1.getPaintFlags()
								& ~Paint.STRIKE_THRU_TEXT_FLAG);
						line2.setPaintFlags(line2.getPaintFlags()
								& ~Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						checkBox.setChecked(false);
						line1.setPaintFlags(line1.getPaintFlags()
								| Paint.STRIKE_THRU_TEXT_FLAG);
						line2.setPaintFlags(line2.getPaintFlags()
								| Paint.STRIKE_THRU_TEXT_FLAG);
					}

					checkBox.setVisibility(View.VISIBLE);
				} else {
					// Without permission the listener is removed before the box is hidden, so a
					// recycled row can't toggle a student.
					checkBox.setOnCheckedChangeListener(null);
					checkBox.setVisibility(View.GONE);
					line1.setPaintFlags(line1.getPaintFlags()
							& ~Paint.STRIKE_THRU_TEXT_FLAG);
					line2.setPaintFlags(line2.getPaintFlags()
							& ~Paint.STRIKE_THRU_TEXT_FLAG);
				}

				return view;
			}
		};
		mListView.setAdapter(mStudentAdapter);
		mStudentAdapter.notifyDataSetChanged();

		mLocationAdapter = new ArrayAdapter<DismissalLocation>(getActivity(),
				android.R.layout.simple_spinner_item, mLocationList);
		mLocationAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mLocationSpinner.setAdapter(mLocationAdapter);
		mLocationSpinner.setOnItemSelectedListener(this);
		mLocationAdapter.notifyDataSetChanged();

		// Runs after each layout pass, when mPoolView has its measured height; before layout
		// getHeight gives 0. The listener is never removed.
		mListView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						mCallbacks.onScrollChanged();
						mCallbacks
								.setQuickReturnHeight(mPoolView.getHeight());
					}
				});

		mListView.setOnItemClickListener(this);
		mDismissButton.setOnClickListener(this);

		// getMapAsync calls onMapReady once the map exists. Until then mMapView is null, which is
		// why every map use checks it.
		mMapFragment = MapFragmentInScrollContainer.newInstance();
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.dismissal_fragment_vg_header_view, mMapFragment)
				.commit();

		mMapFragment.setScrollView(mListView);
		mMapFragment.getMapAsync(this);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mMapView != null) {
			mMapView.setMyLocationEnabled(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mMapView != null) {
			mMapView.setMyLocationEnabled(true);
		}

		// On the first resume both lists are empty, so data is loaded. After a restore with both
		// lists filled, only the button visibility is refreshed. With no locations in the
		// database, every resume reloads.
		if (!mStudentsList.isEmpty() && !mLocationList.isEmpty()) {
			mDismissButton
					.setVisibility(isAllowedToEnterDismissal() ? View.VISIBLE
							: View.GONE);
		} else {
			reloadData();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the tasks' cleanUp
		// runs and results are not applied.
		if (mLoadDismissalDataTask != null) {
			mLoadDismissalDataTask.cancel(true);
		}

		if (mDismissStudentTask != null) {
			mDismissStudentTask.cancel(true);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("mStudentsList", mStudentsList);
		outState.putSerializable("mCheckedStudentsList", mCheckedStudentsList);
		outState.putSerializable("mLocationList", mLocationList);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (isAllowedToEnterDismissal()) {
			// getItemAtPosition takes the two header rows into account, unlike the raw position.
			Student student = (Student) parent.getItemAtPosition(position);
			student.checked = !student.checked;
			if (student.checked) {
				// The contains guard keeps a student from being listed twice and its id from being
				// sent twice.
				if (!mCheckedStudentsList.contains(student)) {
					mCheckedStudentsList.add(student);
				}
			} else {
				mCheckedStudentsList.remove(student);
			}
			mStudentAdapter.notifyDataSetChanged();
		}
	}

	private boolean isAllowedToEnterDismissal() {
		return getMainActivity().getParentUser().isAllowedToEnterDismissal();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Moves the camera to the chosen location, then repaints so that this rectangle gets the
		// active colors.
		setCurrentDismissalLocation((DismissalLocation) parent
				.getItemAtPosition(position));

		paintLocationsOnMap();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean readyToMoveOut() {
		// Returns false while a dismissal is in flight; otherwise the superclass decides.
		return mDismissStudentTask != null ? false : super.readyToMoveOut();
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// Tapping the map re-centres the camera on the selected location.
		if (currentDismissalLocation != null) {
			setCurrentDismissalLocation(currentDismissalLocation);
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMapView = map;
		mMapView.setOnMapClickListener(this);
		mMapView.setMyLocationEnabled(true);
		// The data may have loaded before the map was ready, so locations are painted and the
		// camera is centred here as well.
		paintLocationsOnMap();

		if (currentDismissalLocation != null) {
			setCurrentDismissalLocation(currentDismissalLocation);
		}

	}

	/**
	 * location must be non-null whenever the map is ready. The camera centres on its coordinates
	 * at zoom 15.
	 */
	public void setCurrentDismissalLocation(DismissalLocation location) {
		currentDismissalLocation = location;
		if (mMapView != null) {
			mMapView.animateCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(location.getLatitude(), location.getLongitude()),
					15));
		}
	}

	@Override
	public void reloadData() {
		// The cancelled load's cleanUp sees that the field already holds the new task and leaves
		// it.
		if (mLoadDismissalDataTask != null) {
			mLoadDismissalDataTask.cancel(true);
		}

		mDismissButton
				.setVisibility(isAllowedToEnterDismissal() ? View.VISIBLE
						: View.GONE);
		mLoadDismissalDataTask = (LoadDismissalDataTask) new LoadDismissalDataTask()
				.execute();
	}

	private void paintLocationsOnMap() {
		if (mMapView != null) {
			// clear removes the earlier polygons so repaints don't stack. Each rectangle's corners
			// go NW, NE, SE, SW from the location's bounds.
			mMapView.clear();

			if (!mLocationList.isEmpty()) {
				for (DismissalLocation loc : mLocationList) {
					// With no location selected, equals(null) is false and every rectangle uses
					// the disabled colors; the disabled fill color is also used as their stroke.
					boolean isCurrent = loc.equals(currentDismissalLocation);
					mMapView
							.addPolygon(new PolygonOptions()
									.add(new LatLng(loc.getNorthLatitude(), loc.getWestLongitude()),
											new LatLng(loc.getNorthLatitude(), loc.getEastLongitude()),
											new LatLng(loc.getSouthLatitude(), loc.getEastLongitude()),
											new LatLng(loc.getSouthLatitude(), loc.getWestLongitude()))
									.fillColor(getResources().getColor(isCurrent ? R.color.map_location_fill_color : R.color.map_disabled_location_fill_color))
									.strokeColor(getResources().getColor(isCurrent ? R.color.map_location_stroke_color : R.color.map_disabled_location_fill_color))
									.strokeWidth(3.f));
				}

			}
		}
	}

	@Override
	public void onClick(View v) {
		if (mCheckedStudentsList.isEmpty()) {
			Toast.makeText(getActivity(),
					getMainActivity()
							.getString(R.string.main_e_students_dismiss_empty),
					Toast.LENGTH_LONG).show();
		} else {
			// A dismissal is sent only when none is pending, the map is ready, a location is
			// selected and the device has a location fix. Otherwise nothing is sent and no message
			// is shown.
			if (mDismissStudentTask == null && mMapView != null && currentDismissalLocation != null && mMapView.getMyLocation() != null) {
				// getMyLocation is called again here, after the null check above.
				Location location = mMapView.getMyLocation();
				double currentLat = location.getLatitude();
				double currentLong = location.getLongitude();

				// Check if it's inside the rectangle
				if (currentLat < currentDismissalLocation.getNorthLatitude()
						&& currentLat > currentDismissalLocation.getSouthLatitude()
						&& currentLong < currentDismissalLocation.getEastLongitude()
						&& currentLong > currentDismissalLocation.getWestLongitude()) {

					// The task gets mCheckedStudentsList itself, not a copy, and the field blocks
					// further dismissals until cleanUp clears it.
					mDismissStudentTask = (DismissStudentTask) new DismissStudentTask(
							getMainActivity().getParentUser().getToken(),
							mCheckedStudentsList, currentDismissalLocation.getId())
							.execute();
				} else {
					Toast.makeText(getActivity(),
							getMainActivity().getString(R.string.dismissal_e_outside, currentDismissalLocation.getName()), Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	@Override
	public void onRefresh() {
		// The swipe indicator is stopped at once; the activity's refetchStudentsData does the
		// refresh.
		if (mSwipeToRefreshLayout.isRefreshing()) {
			mSwipeToRefreshLayout.setRefreshing(false);
		}

		getMainActivity().refetchStudentsData();
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and alone touch the shared lists and
	 * adapters. doInBackground fills only this task's own result lists.
	 */
	private class LoadDismissalDataTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<Student> studentsResult;
		private ArrayList<DismissalLocation> locationResult;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			getMainActivity().showProgressBar();

			// The lists are emptied before the query starts, so the screen shows nothing until the
			// results arrive.
			mStudentsList.clear();
			mCheckedStudentsList.clear();
			mStudentAdapter.notifyDataSetChanged();

			mLocationList.clear();
			mLocationAdapter.notifyDataSetChanged();

			studentsResult = new ArrayList<Student>();
			locationResult = new ArrayList<DismissalLocation>();
		}

		@Override
		protected Void doInBackground(Void... params) {

			SQLiteDatabase db = getMainActivity().getSilentDismissalDatabase();

			Cursor cursor = db.query("DismissalLocations", null, null, null,
					null, null, null);
			// A cancelled load stops reading rows early; its partial results are dropped because
			// onPostExecute doesn't run.
			while (cursor.moveToNext() && !isCancelled()) {

				locationResult.add(new DismissalLocation(cursor.getLong(cursor
						.getColumnIndex("_id")), cursor.getString(cursor
						.getColumnIndex("name")), cursor.getDouble(cursor
						.getColumnIndex("nlat")), cursor.getDouble(cursor
						.getColumnIndex("slat")), cursor.getDouble(cursor
						.getColumnIndex("wlon")), cursor.getDouble(cursor
						.getColumnIndex("elon"))));
			}
			cursor.close();

			cursor = db.query("Students", null, null, null, null, null, null);
			while (cursor.moveToNext() && !isCancelled()) {
				Student student = new Student(cursor.getLong(cursor
						.getColumnIndex("_id")), cursor.getString(cursor
						.getColumnIndex("first_name")), cursor.getString(cursor
						.getColumnIndex("last_name")), cursor.getString(cursor
						.getColumnIndex("grade")), cursor.getString(cursor
						.getColumnIndex("schoolClass")), cursor.getString(cursor
						.getColumnIndex("status")), cursor.getInt(cursor
						.getColumnIndex("currentOption")));

				studentsResult.add(student);
			}

			cursor.close();

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			cleanUp();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			mStudentsList.addAll(studentsResult);
			// Every loaded student starts checked, so by default a dismissal covers them all until
			// some are unchecked.
			mCheckedStudentsList.addAll(studentsResult);
			mLocationList.addAll(locationResult);
			mLocationAdapter.notifyDataSetChanged();
			mStudentAdapter.notifyDataSetChanged();

			// The first location becomes current; with none loaded, currentDismissalLocation keeps
			// its earlier value.
			if (mLocationList.size() > 0) {
				setCurrentDismissalLocation(mLocationList.get(0));
				paintLocationsOnMap();
			}

			cleanUp();
		}

		private void cleanUp() {
			getMainActivity().hideProgressBar();
			// A load cancelled by reloadData ends after the next one has been assigned, so only the
			// task still held in the field clears it.
			if (mLoadDismissalDataTask == this) {
				mLoadDismissalDataTask = null;
			}
		}
	}

	/**
	 * Posts the dismissal through ServiceCallTask. The error, cancel and success callbacks each
	 * call cleanUp, which clears mDismissStudentTask so another dismissal can start and
	 * readyToMoveOut stops blocking.
	 */
	private class DismissStudentTask extends ServiceCallTask implements
			ServiceHelper.DismissStudent {
		private String mToken;
		private long mLocationId;
		private ArrayList<Student> mStudents;

		public DismissStudentTask(String token, ArrayList<Student> students,
				long locationId) {
			super(DismissalFragment.this.getActivity(), SERVICE_URL);
			mToken = token;
			mLocationId = locationId;
			mStudents = students;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			getMainActivity().showProgressBar();
		}

		@Override
		public boolean onError(int status, String errorTitle, Exception ex) {
			// Try to handle common errors first
			if (!super.onError(status, errorTitle, ex)) {
				// Fallback, give up and show what went wrong
				showDialog(errorTitle);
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
		public void postServiceExecute(String payload) {
			// On success it confirms with a dialog and asks the activity to refetch student data.
			showDialog(getMainActivity().getString(
					R.string.dismissal_fragment_n_dismissed));
			getMainActivity().refetchStudentsData();

			cleanUp();
		}

		private void cleanUp() {
			mDismissStudentTask = null;
			getMainActivity().hideProgressBar();
		}

		@Override
		public List<NameValuePair> getPostParams() {

			// Ids are joined with a trailing comma: students 12 and 7 give "12,7,". onClick never
			// starts a task with an empty list, so this value is never empty.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(TOKEN, mToken));

			StringBuilder stringBuilder = new StringBuilder();
			for (Student student : mStudents) {
				stringBuilder.append(student.getId() + ",");
			}

			params.add(new BasicNameValuePair(LOCATION_ID, String
					.valueOf(mLocationId)));
			params.add(new BasicNameValuePair(STUDENT_ID, stringBuilder
					.toString()));
			return params;
		}

	}

}
