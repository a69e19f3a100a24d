package gov.drasato.rocv;

import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Home training screen: makes sure a set is selected, loads it in the background, and opens the
 * study or challenge modes.
 */
public class TrainActivity extends ROCVActivity implements View.OnClickListener {
	private UpdateSetTask mUpdateSetTask = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check if this activity is being recreated (e.g. through rotation).
		TrainActivity oldActivity = (TrainActivity) getLastNonConfigurationInstance();
		// On a configuration change the previous instance is handed back. Its running load task is
		// reattached so the result still reaches this activity.
		if (oldActivity != null) {
			// Get a reference to this Activity's Async task.
			mUpdateSetTask = oldActivity.mUpdateSetTask;

			// If the reference to the Async Task already exists, re-attach
			// it to this Activity.
			if (mUpdateSetTask != null) {
				mUpdateSetTask.attach(this);
			}
		}

		setContentView(R.layout.train);

		findViewById(R.id.home_btnStudy).setOnClickListener(this);
		findViewById(R.id.home_btnTimedSignature).setOnClickListener(this);
		findViewById(R.id.home_btnVehicleDiscrimination).setOnClickListener(this);
	}

	// Make sure selected set is set
	public void onStart() {
		super.onStart();

		// If there isn't a selected set, select the first one in the db
		if (app.getPref().getString(ROCV.PREF_SET, null) == null) {
			String allVehID = null;
			// Takes the first row the query returns. Without ORDER BY, that row is whatever SQLite
			// yields first.
			SQLiteCursor cur = (SQLiteCursor) app.getUserDB().rawQuery("SELECT _id FROM sets", null);
			if (cur.moveToFirst())
				allVehID = cur.getString(0);

			// Only update the pref if a valid _id was actually pulled out of the database, else don't change it so we'll try again.
			if (allVehID != null)
				app.getPref().edit().putString(ROCV.PREF_SET, allVehID).commit();

			cur.close();
		}
		// A new load runs on every start, so set changes made elsewhere are picked up when the
		// user comes back.
		mUpdateSetTask = new UpdateSetTask(this);
		mUpdateSetTask.execute();
	}

	public void onResume() {
		super.onResume();

		ImageView seal = (ImageView) findViewById(R.id.home_imgSeal);
		// Each branch code picks a seal. Any other value leaves the image unchanged.
		int branch = app.getPref().getInt(ROCV.PREF_BRANCH, BRANCH_ARMY);

		switch (branch) {
		case BRANCH_ARMY:
			seal.setImageResource(R.drawable.seal_army);
			break;
		case BRANCH_NAVY:
			seal.setImageResource(R.drawable.seal_navy);
			break;
		case BRANCH_AIR_FORCE:
			seal.setImageResource(R.drawable.seal_airforce);
			break;
		case BRANCH_MARINES:
			seal.setImageResource(R.drawable.seal_marines);
			break;
		}
	}

	public void onDestroy() {
		super.onDestroy();
		if (mUpdateSetTask != null)
			mUpdateSetTask.detach();
		mUpdateSetTask = null;
		System.gc();
	}

	public void onPause() {
		app.clearCacheCallbacks();
		super.onPause();
	}

	/**
	 * Detaches the task so it does not hold this instance. The new instance reattaches it in
	 * onCreate.
	 */
	public Object onRetainNonConfigurationInstance() {
		if (mUpdateSetTask != null)
			mUpdateSetTask.detach();

		return this;
	}

	public void onClick(View view) {
		// All three modes need a loaded set with a non-empty item string. The check runs first
		// because the set may still be null while the task is loading.
		if (app.getCurSet() == null || app.getCurSet().getItemString().length() < 1) {
			Toast.makeText(getApplicationContext(), getString(R.string.setup_invalid_set), Toast.LENGTH_LONG).show();
			return;
		}
		switch (view.getId()) {
		case R.id.home_btnStudy:
			if (app.getPref().getBoolean(ROCV.SETTING_STUDY_COMPARE, false))
				startActivity(new Intent(this, CompareActivity.class));
			else
				startActivity(new Intent(this, StudyActivity.class));
			break;
		case R.id.home_btnTimedSignature:
			// A challenge needs a distractor distinct from the target, so at least two vehicles
			// are required.
			if (app.getCurSet().getList().size() < 2)
				Toast.makeText(getApplicationContext(), getString(R.string.not_enough_vehicles), Toast.LENGTH_LONG).show();
			else
				startActivity(new Intent(this, TimedChallengePortalActivity.class));
			break;
		case R.id.home_btnVehicleDiscrimination:
			if (app.getCurSet().getList().size() < 2)
				Toast.makeText(getApplicationContext(), getString(R.string.not_enough_vehicles), Toast.LENGTH_LONG).show();
			else
				startActivity(new Intent(this, VehicleDiscPortalActivity.class));
			break;
		}
	}

	// Async task to load the currently selected set from the user db.
	private static class UpdateSetTask extends AsyncTask<Void, Void, Void> {

		private String mSelectedSetID = null;
		private VehicleSet mCurSet = null;
		private TrainActivity mActivity = null;
		private SQLiteDatabase mUserDB = null;
		private ROCVApplication mApp = null;

		public UpdateSetTask(TrainActivity activity) {
			this.attach(activity);
		}

		@Override
		protected void onPreExecute() {
			if (isAttached()) {
				// Preference, database and application references are captured on the UI thread
				// before the background step. doInBackground then never touches the activity,
				// which may be detached.
				mSelectedSetID = mActivity.app.getPref().getString(ROCV.PREF_SET, null);
				mUserDB = mActivity.app.getUserDB();
				mApp = mActivity.app;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// If there is a selected set.
			if (mSelectedSetID != null) {
				SQLiteCursor selectedSetCursor = (SQLiteCursor) mUserDB.rawQuery("SELECT * FROM sets WHERE _id=?", new String[] { mSelectedSetID });

				// If a set with the id exists, use it to create set object.
				if (selectedSetCursor.moveToFirst())
					mCurSet = new VehicleSet(selectedSetCursor);

				selectedSetCursor.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			// mApp is set only in onPreExecute when attached. This stores the loaded set, or null
			// if no row matched the ID.
			mApp.setCurSet(mCurSet);
			mUserDB = null;
		}

		public boolean isAttached() {
			return mActivity != null;
		}

		public void detach() {
			this.mActivity = null;
		}

		public void attach(TrainActivity activity) {
			this.mActivity = activity;
		}
	}
}
