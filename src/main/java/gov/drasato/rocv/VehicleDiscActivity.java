/*
 * Runs a two-choice vehicle discrimination block. Each trial shows a vehicle name and two images
 * at one aspect, one of that target and one of a distractor, and the user taps the match.
 * startBlock builds the whole trial list up front. doTrial loads and draws the current trial, and
 * userSelection scores a tap and, after a feedback delay, posts either the next doTrial or
 * endBlock through the Handler. On a configuration change the old instance is retained and its
 * trials, counters and bitmaps are copied into the new one, which redraws the current trial.
 * endBlock stores the score in the sets table and in the in-memory set before opening the feedback
 * screen, while back opens that screen in pause mode.
 */
package gov.drasato.rocv;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public class VehicleDiscActivity extends ROCVActivity implements View.OnClickListener {
	/**
	 * A trial picks an aspect with nextInt(8), so this array must keep exactly eight entries.
	 */
	static final String[] ASPECTS = { "F", "RF", "R", "RR", "RE", "LR", "L", "LF" };

	private boolean mBlockStarted = false;
	VehicleDiscActivity mOldActivity;
	HashMap<String, Vehicle> mNameCache;

	Handler mHandler;

	private ArrayList<Trial> mTrials;
	private int mMaxTrials;
	private int mTrialNumber;
	private boolean mTakeInput;
	private Bitmap mBitmapTarget;
	private Bitmap mBitmapDist;
	/**
	 * The number of passes through the set. onCreate overwrites the constructor's 3 with the
	 * stored length index plus one.
	 */
	private int setMultiplier;
	private int mCorrect;
	/**
	 * Milliseconds before the next step, longer after a wrong answer so the feedback stays
	 * visible.
	 */
	private long feedbackCorrectDelay, feedbackIncorrectDelay;

	Random mRandom;
	BitmapFactory.Options options;

	public VehicleDiscActivity() {
		mBitmapTarget = null;
		mBitmapDist = null;
		setMultiplier = 3;
		mTrialNumber = 0;
		mCorrect = 0;
		feedbackCorrectDelay = 800L;
		feedbackIncorrectDelay = 3000L;
		mRandom = new Random();
		options = new BitmapFactory.Options();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an initialized target cache the activity closes at once and builds nothing.
		if (!app.isTargetCacheInitialized()) {
			finish();
		} else {
			setContentView(R.layout.vehicle_disc);
			// For example, a stored index of 2 gives 3 passes.
			setMultiplier = app.getPref().getInt(ROCV.PREF_VD_LENGTH, 2) + 1;
			mHandler = new Handler();
			findViewById(R.id.vehicle_disc_image1).setOnClickListener(this);
			findViewById(R.id.vehicle_disc_image2).setOnClickListener(this);
			// This is the instance returned by onRetainNonConfigurationInstance when the activity
			// is recreated, for example on rotation.
			mOldActivity = (VehicleDiscActivity) getLastNonConfigurationInstance();
			if (mOldActivity != null) {
				mBlockStarted = mOldActivity.mBlockStarted;
				mTrials = mOldActivity.mTrials;
				mTrialNumber = mOldActivity.mTrialNumber;
				mMaxTrials = mOldActivity.mMaxTrials;
				mNameCache = mOldActivity.mNameCache;
				mBitmapTarget = mOldActivity.mBitmapTarget;
				mBitmapDist = mOldActivity.mBitmapDist;
				mCorrect = mOldActivity.mCorrect;
				mTakeInput = mOldActivity.mTakeInput;
				// After the last answer no trial is left, so the block ends.
				if (mTrialNumber < mMaxTrials) restoreTrial();
				else endBlock();
				// The reference is dropped so the old instance is not kept alive by this one.
				mOldActivity = null;
			} else {
				loadNameCache();
				mTrials = new ArrayList<Trial>();
			}
			if (!mBlockStarted)
				startBlock();
		}
	}

	private void restoreTrial() {
		doTrial();
	}

	/**
	 * Maps each hash in the current set to its long name and target_type family. startBlock,
	 * doTrial and userSelection rely on every hash having an entry.
	 */
	private void loadNameCache() {
		mNameCache = new HashMap<String, Vehicle>();
		ArrayList<String> vehicleSet = app.getCurSet().getList();
		for (String s : vehicleSet) {
			Cursor cur = app.getContentResolver().query(Targets.TARGETS_URI, new String[] { "long_name", "target_type" }, "hash=?", new String[] { s }, null);
			if (cur.moveToFirst())
				mNameCache.put(s, new Vehicle(cur.getString(0), cur.getString(1)));
			cur.close();
		}
	}

	private void startBlock() {
		findViewById(R.id.vehicle_disc_root).setVisibility(View.INVISIBLE);
		// Cloned so that shuffling does not reorder the set's own list.
		ArrayList<String> vehicleSet = (ArrayList<String>) app.getCurSet().getList().clone();
		// Each pass makes every vehicle the target once, in a new order, so there are
		// setMultiplier times set-size trials, e.g. 3 * 4 = 12.
		for (int i = 0; i < setMultiplier; i++) {
			Collections.shuffle(vehicleSet);
			for (String s : vehicleSet) {
				String targetFamily = mNameCache.get(s).family;
				ArrayList<String> distractorSet = (ArrayList<String>) vehicleSet.clone();
				distractorSet.remove(s);
				Collections.shuffle(distractorSet);
				// Prefer a distractor from the target's family, keeping at least one candidate
				for (String d : new ArrayList<String>(distractorSet)) {
					// Example: distractors shuffled to [C, B, D], with only B in the target's
					// family. C is dropped (3 left), B is kept, and D is dropped (2 left), leaving
					// [B]. With no family match, every candidate but the last one is dropped. The
					// set needs at least two vehicles or get(0) has nothing to return.
					if (distractorSet.size() > 1) {
						if (!mNameCache.get(d).family.equals(targetFamily))
							distractorSet.remove(d);
					}
				}
				// The target index 0 or 1 picks the slot the target is drawn in.
				mTrials.add(new Trial(s, distractorSet.get(0), ASPECTS[mRandom.nextInt(8)], mRandom.nextBoolean() ? 0 : 1));
			}
		}
		mMaxTrials = mTrials.size();
		mBlockStarted = true;
		mTrialNumber = 0;
		// The root stays hidden until the first trial is drawn, 2 seconds later.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				doTrial();
				findViewById(R.id.vehicle_disc_root).setVisibility(View.VISIBLE);
			}
		}, 2000L);
	}

	private void doTrial() {
		// Requires mTrialNumber to be below mMaxTrials.
		Trial curTrial = mTrials.get(mTrialNumber);
		Cursor imageCursor = app.getContentResolver().query(Targets.IMAGES_URI, new String[] { "data" }, "target_hash=? AND aspect=?", new String[] { curTrial.getTarget(),
				curTrial.getAspect() }, null);
		if (imageCursor.moveToFirst()) {
			InputStream is = new ByteArrayInputStream(imageCursor.getBlob(0));
			mBitmapTarget = BitmapFactory.decodeStream(is, null, options);
		}
		imageCursor.close();
		imageCursor = app.getContentResolver().query(Targets.IMAGES_URI, new String[] { "data" }, "target_hash=? AND aspect=?", new String[] { curTrial.getDistractor(),
				curTrial.getAspect() }, null);
		if (imageCursor.moveToFirst()) {
			InputStream is = new ByteArrayInputStream(imageCursor.getBlob(0));
			mBitmapDist = BitmapFactory.decodeStream(is, null, options);
		}
		imageCursor.close();
		// Index 0 puts the target in image1 and the distractor in image2; index 1 swaps them.
		switch (curTrial.getTargetIndex()) {
		case 0:
			((ImageButton) findViewById(R.id.vehicle_disc_image1)).setImageBitmap(mBitmapTarget);
			((ImageButton) findViewById(R.id.vehicle_disc_image2)).setImageBitmap(mBitmapDist);
			break;
		case 1:
			((ImageButton) findViewById(R.id.vehicle_disc_image1)).setImageBitmap(mBitmapDist);
			((ImageButton) findViewById(R.id.vehicle_disc_image2)).setImageBitmap(mBitmapTarget);
			break;
		}
		((TextView) findViewById(R.id.vehicle_disc_name)).setText(mNameCache.get(curTrial.getTarget()).name);
		String desc = getString(R.string.vehicle_disc_instructions);
		// Shown 1-based, e.g. " (1 of 12)" on the first trial.
		String tInfo = String.format(" (%d of %d)", mTrialNumber + 1, mMaxTrials);
		((TextView) findViewById(R.id.vehicle_disc_desc)).setText(desc + " " + tInfo);
		findViewById(R.id.vehicle_disc_feedback).setVisibility(View.INVISIBLE);
		findViewById(R.id.vehicle_disc_feedback1).setVisibility(View.INVISIBLE);
		findViewById(R.id.vehicle_disc_feedback2).setVisibility(View.INVISIBLE);
		// Taps are accepted only after the trial is fully drawn, and userSelection clears the flag
		// again.
		mTakeInput = true;
	}

	public void onBackPressed() {
		pause();
	}

	/**
	 * Reports progress to the feedback screen in pause mode without writing anything to the
	 * database.
	 */
	public void pause() {
		int length = app.getPref().getInt(ROCV.PREF_VD_LENGTH, 2);
		int correct = mCorrect;
		int total = mMaxTrials;
		Intent i = new Intent(this, FeedbackActivity.class);
		i.putExtra(ROCV.SETTING_FB_TYPE, "Vehicle Discrimination");
		String params = app.getCurSet().getName() + ", " + getResources().getStringArray(R.array.challenge_length_items)[length];
		i.putExtra(ROCV.SETTING_FB_PARAMS, params);
		i.putExtra(ROCV.SETTING_FB_TOTAL, total);
		i.putExtra(ROCV.SETTING_FB_ATTEMPTED, mTrialNumber);
		i.putExtra(ROCV.SETTING_FB_CORRECT, correct);
		i.putExtra(ROCV.SETTING_FB_PAUSE, true);
		startActivityForResult(i, 0);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK means the attempt is discarded; any other result leaves the activity on its
		// current trial.
		if (resultCode == RESULT_OK) {
			Toast.makeText(this, "Challenge attempt discarded.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * The stored length is the preference index, not the multiplier.
	 */
	public void endBlock() {
		int length = app.getPref().getInt(ROCV.PREF_VD_LENGTH, 2);
		int correct = mCorrect;
		int total = mMaxTrials;
		VehicleSet set = app.getCurSet();
		ContentValues values = new ContentValues();
		values.put("last_vd_total", total);
		values.put("last_vd_correct", correct);
		values.put("last_vd_length", length);
		set.setVDLastTotal(total);
		set.setVDLastCorrect(correct);
		set.setVDLastLength(length);
		app.getUserDB().update("sets", values, "_id=?", new String[] { Integer.toString(set.getID()) });
		Intent i = new Intent(this, FeedbackActivity.class);
		i.putExtra(ROCV.SETTING_FB_TYPE, "Vehicle Discrimination");
		String params = app.getCurSet().getName() + ", " + getResources().getStringArray(R.array.challenge_length_items)[length];
		i.putExtra(ROCV.SETTING_FB_PARAMS, params);
		i.putExtra(ROCV.SETTING_FB_TOTAL, total);
		i.putExtra(ROCV.SETTING_FB_ATTEMPTED, mTrialNumber);
		i.putExtra(ROCV.SETTING_FB_CORRECT, correct);
		// True only when every trial has been answered.
		i.putExtra(ROCV.SETTING_FB_COMPLETED, mTrialNumber == mMaxTrials);
		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}

	public Object onRetainNonConfigurationInstance() {
		// The steps this instance has queued are dropped, since the new instance restores the trial.
		mHandler.removeCallbacksAndMessages(null);
		return this;
	}

	private void userSelection(int sel) {
		mTakeInput = false;
		Trial curTrial = mTrials.get(mTrialNumber);
		ImageView v = null;
		ImageView v2 = null;
		boolean correct = false;
		TextView feedback = (TextView) findViewById(R.id.vehicle_disc_feedback);
		// sel is the tapped slot, 0 or 1, compared against the target's slot.
		if (sel == curTrial.getTargetIndex()) {
			feedback.setText("Correct!");
			mCorrect++;
			correct = true;
			v = (ImageView) findViewById(sel != 0 ? R.id.vehicle_disc_feedback2 : R.id.vehicle_disc_feedback1);
		} else {
			String distractorName = mNameCache.get(curTrial.getDistractor()).name;
			feedback.setText("Incorrect, you selected the " + distractorName);
			correct = false;
			// On a wrong tap the correct mark goes on the other slot, where the target is, and v2
			// marks the tapped slot as incorrect.
			v = (ImageView) findViewById(sel != 1 ? R.id.vehicle_disc_feedback2 : R.id.vehicle_disc_feedback1);
			v2 = (ImageView) findViewById(sel != 1 ? R.id.vehicle_disc_feedback1 : R.id.vehicle_disc_feedback2);
		}
		v.setVisibility(View.VISIBLE);
		v.setImageResource(R.drawable.correct);
		if (v2 != null) {
			v2.setVisibility(View.VISIBLE);
			v2.setImageResource(R.drawable.incorrect);
		}
		findViewById(R.id.vehicle_disc_feedback).setVisibility(View.VISIBLE);
		// Advanced before the delay so that a rotation during feedback, which drops the queued
		// step, restores at the next trial or ends the block.
		mTrialNumber++;
		if (mTrialNumber < mMaxTrials)
			mHandler.postDelayed(new Runnable() {
				public void run() {
					doTrial();
				}
			}, correct ? feedbackCorrectDelay : feedbackIncorrectDelay);
		else
			mHandler.postDelayed(new Runnable() {
				public void run() {
					endBlock();
				}
			}, correct ? feedbackCorrectDelay : feedbackIncorrectDelay);
	}

	public void onClick(View v) {
		// Taps during the feedback delay or before the first trial is drawn are ignored.
		if (mTakeInput) {
			switch (v.getId()) {
			case R.id.vehicle_disc_image1:
				userSelection(0);
				break;
			case R.id.vehicle_disc_image2:
				userSelection(1);
				break;
			}
		}
	}

	/**
	 * One trial: the target hash, the distractor hash, the aspect code and the slot that holds the
	 * target.
	 */
	static class Trial {

		String mTarget;
		String mDistractor;
		String mAspect;
		int mTargetIndex;
		/**
		 * Never assigned.
		 */
		ArrayList<String> mOptions;

		public Trial(String target, String distractor, String aspect, int tIndex) {
			mTarget = target;
			mDistractor = distractor;
			mAspect = aspect;
			mTargetIndex = tIndex;
		}

		public String getTarget() {
			return mTarget;
		}

		public String getDistractor() {
			return mDistractor;
		}

		public int getTargetIndex() {
			return mTargetIndex;
		}

		public String getAspect() {
			return mAspect;
		}
	}

	/**
	 * name is shown on screen and in feedback, while family drives distractor selection in
	 * startBlock.
	 */
	private static class Vehicle {

		public Vehicle(String longName, String type) {
			name = longName;
			family = type;
		}

		public String name;
		public String family;
	}

}
