/*
 * Runs a timed multiple-choice quiz over the current vehicle set. startBlock builds every trial up
 * front, doTrial shows each trial's image and sorted answer buttons, and userSelection scores a
 * tap or a timeout and then schedules the next trial or endBlock after a feedback delay. A
 * ProgressRunnable posted on the activity's Handler ticks every UPDATE_DELAY ms, adds real elapsed
 * time to timeElapsed and fires timeOut once that passes trialTimeLimit. On a configuration change
 * the whole activity is retained, and the new instance copies its fields and re-queues the pending
 * step. endBlock saves the score to the user database and to the set, then opens the feedback
 * screen; pressing back opens that screen as a pause instead.
 */
package gov.drasato.rocv;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

/**
 * Implements OnClickListener itself so the six answer buttons share onClick, which maps each
 * button id to a 1-based choice.
 */
public class TimedChallengeActivity extends ROCVActivity implements View.OnClickListener {
	
	/**
	 * Milliseconds between timer ticks; each tick reposts itself at the previous tick's uptime
	 * plus this.
	 */
	static final long UPDATE_DELAY = 200;
	/**
	 * Button status values: ALL_BUTTONS shows all six, NO_BUTTONS hides all, and 1 to 6 means only
	 * that button is shown, as applyButtonStatus records in mButtonStatus.
	 */
	static final int ALL_BUTTONS = 0;
	static final int NO_BUTTONS = -1;
	/**
	 * Aspect codes matched against the aspect column of image rows; startBlock picks one at random
	 * for each trial.
	 */
	static final String[] ASPECTS = { "F", "RF", "R", "RR", "RE", "LR", "L", "LF" };
	
	Handler mHandler;
	ProgressRunnable mProgressRunnable;
	
	ProgressBar mProgressBar;
	TextView mProgressText;
	
	/**
	 * True while a trial's timer should be counting; retained across rotation so onCreate knows
	 * whether to restart the tick chain.
	 */
	boolean mTimerActive = true;
	/**
	 * Set once startBlock has built the trials, so a recreated activity does not build them again.
	 */
	boolean mBlockStarted = false;
	/**
	 * True from doTrial until the first selection or timeout, which is how userSelection accepts
	 * only one answer per trial.
	 */
	boolean mTrialStarted = false;
	/**
	 * Set between onPause and onResume; doTrial then leaves the timer unstarted, and onResume
	 * attaches and reposts it.
	 */
	boolean mPaused = false;
	/**
	 * Last decoded image, kept so the retained state can redisplay it after rotation.
	 */
	Bitmap mBitmap = null;
	/**
	 * Current button status, needed because applyButtonStatus only hides the other buttons when
	 * coming from ALL_BUTTONS.
	 */
	int mButtonStatus = ALL_BUTTONS;
	
	/**
	 * Previous instance from getLastNonConfigurationInstance, cleared once its fields are copied.
	 */
	TimedChallengeActivity mOldActivity;
	
	ArrayList<Trial> mTrials;
	/**
	 * Uptime in ms of the last answer; onCreate uses it to reschedule the next step after
	 * rotation.
	 */
	long mSelectionTime = 0;
	
	/**
	 * Number of passes through the set; onCreate sets it to the length preference index plus one.
	 */
	int setMultiplier = 3;
	/**
	 * Index of the current trial, and after each answer the count of trials answered.
	 */
	int mTrialNumber = 0;
	int mCorrect = 0;
	private int mMaxTrials;
	String mTargetName;
	/**
	 * Maps a target hash to its long name and type, loaded once per challenge by loadNameCache.
	 */
	HashMap<String, Vehicle> mNameCache;
	
	/**
	 * Replaced in onCreate from the time preference; a negative value means no limit.
	 */
	long trialTimeLimit = 15000;	// Milliseconds
	
	/**
	 * Pause after a correct answer before the next trial; a wrong answer waits the longer delay so
	 * the correct button stays visible.
	 */
	long feedbackCorrectDelay = 800;
	long feedbackIncorrectDelay = 3000;
	
	Random mRandom = new Random();
	
	/**
	 * Decode options that tag image bitmaps as high density.
	 */
	BitmapFactory.Options options;
	
	/**
	 * Whether a time limit applies; false when the configured limit is negative, which also hides
	 * the progress views.
	 */
	boolean mTimer;
	
	/**
	 * Milliseconds counted in the current trial, grown by ProgressRunnable ticks and zeroed by
	 * doTrial.
	 */
	long timeElapsed = 0;
	
	public TimedChallengeActivity() {
		super();
		options = new BitmapFactory.Options();
		options.inDensity = DisplayMetrics.DENSITY_HIGH;
	}
	
	/**
	 * Sets up the screen, then either copies state from a retained earlier instance or starts a
	 * fresh challenge, and finally re-queues whichever step was pending: the timer tick, the next
	 * trial or endBlock, and startBlock if no block exists yet.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* Cancel timed challenge if no targets have been downloaded */
		if (!app.isTargetCacheInitialized()) {
			// finish does not stop onCreate from continuing, so the else branch is what keeps the
			// rest from running without a target cache.
			finish();
		} else {
			setContentView(R.layout.timed_signature);
			
			// The length preference is an index; for example the default 2 gives 3 passes through
			// the set.
			setMultiplier = app.getPref().getInt(ROCV.PREF_TC_LENGTH, 2) + 1;
			int timeLimitIndex = app.getPref().getInt(ROCV.PREF_TC_TIME, 2);
			// The time preference indexes a resource array of seconds, so a value of 15 gives
			// 15000 ms.
			trialTimeLimit = (getResources().getIntArray(R.array.challenge_time_item_values))[timeLimitIndex] * 1000;

			if (trialTimeLimit < 0) {
				mTimer = false;
			} else {
				mTimer = true;
			}
			
			mHandler = new Handler();

			mProgressBar = (ProgressBar)findViewById(R.id.timed_signature_progress);
			mProgressText = (TextView)findViewById(R.id.timed_signature_progress_text);
			
			findViewById(R.id.timed_signature_button1).setOnClickListener(this);
			findViewById(R.id.timed_signature_button2).setOnClickListener(this);
			findViewById(R.id.timed_signature_button3).setOnClickListener(this);
			findViewById(R.id.timed_signature_button4).setOnClickListener(this);
			findViewById(R.id.timed_signature_button5).setOnClickListener(this);
			findViewById(R.id.timed_signature_button6).setOnClickListener(this);

			/* Restore state */
			if (savedInstanceState != null) {
				// timeElapsed and the countdown text come from the saved bundle, while everything
				// else comes from the retained instance below.
				timeElapsed = savedInstanceState.getLong("timeElapsed");
				((TextView)findViewById(R.id.timed_signature_progress_text)).setText(savedInstanceState.getString("progressText"));
			}
			
			// Non-null only when the previous instance returned itself from
			// onRetainNonConfigurationInstance during a configuration change.
			mOldActivity = (TimedChallengeActivity)getLastNonConfigurationInstance();
			
			if (mOldActivity != null) {
				/* Restore old state */
				mProgressRunnable = mOldActivity.mProgressRunnable;
				// attach points the shared runnable at this instance and restarts its clock, so
				// time when no instance existed is not counted.
				mProgressRunnable.attach(this);
				mTimerActive = mOldActivity.mTimerActive;
				mButtonStatus = mOldActivity.mButtonStatus;
				mBlockStarted = mOldActivity.mBlockStarted;
				mTrialStarted = mOldActivity.mTrialStarted;
				mTrials = mOldActivity.mTrials;
				mTrialNumber = mOldActivity.mTrialNumber;
				mMaxTrials = mOldActivity.mMaxTrials;
				mSelectionTime = mOldActivity.mSelectionTime;
				mNameCache = mOldActivity.mNameCache;
				mBitmap = mOldActivity.mBitmap;
				mCorrect = mOldActivity.mCorrect;

				/* Restore GUI state */
				((ImageView)findViewById(R.id.timed_signature_image)).setImageBitmap(mBitmap);
				// After the last answer no trial is left to label.
				if (mTrialNumber < mMaxTrials) updateButtonLabels();
				
				mOldActivity = null;
			} else {
				/* Starting a new challenge */
				loadNameCache();
				mTrials = new ArrayList<Trial>();
				mProgressRunnable = new ProgressRunnable(this);
			}
			
			if (!mTimer) {
				findViewById(R.id.timed_signature_progress).setVisibility(View.GONE);
				findViewById(R.id.timed_signature_progress_text).setVisibility(View.GONE);
			}
			
			// The new views show every button, so the saved status is applied from ALL_BUTTONS.
			int buttonStatus = mButtonStatus;
			mButtonStatus = ALL_BUTTONS;
			applyButtonStatus(buttonStatus);
			
			/* If we were in the middle of a trial, queue up the ProgressBar updater */
			if (mTimerActive && mTimer) {
				// postIfNone avoids starting a second tick chain; onRetainNonConfigurationInstance
				// cleared mPostedSelf, so this does post after rotation.
				mProgressRunnable.postIfNone(mHandler);
			}

			/* If we're waiting for a trial to start, post doTrial(), or endBlock() after the last */
			if (!mTrialStarted) {
				// The old instance's pending step was removed on retain, so it is rescheduled
				// relative to the answer time using the longer feedback delay, since which delay
				// applied is not kept; a time already past runs at once.
				mHandler.postAtTime(new Runnable() {
					public void run() {
						if (mTrialNumber < mMaxTrials) doTrial();
						else endBlock();
					}
				}, mSelectionTime + feedbackIncorrectDelay);
			}
			
			/* If we're at the start of the block, start the block */
			if (!mBlockStarted) {
				startBlock();
			} 
		}
	}
	
	/**
	 * Name and type of one target, read from the long_name and target_type columns.
	 */
	private static class Vehicle {
		public Vehicle(String n, String f) {
			name = n;
			family = f;
		}
		
		public String name;
		public String family;
	}

	/**
	 * Queries the targets provider once per hash in the current set; only hashes with a matching
	 * row get an entry, and each cursor is closed after its first row is read.
	 */
	private void loadNameCache() {
		mNameCache = new HashMap<String, Vehicle>();

		ArrayList<String> vehicleSet = app.getCurSet().getList();
		for (String s : vehicleSet) {
			Cursor cur = app.getContentResolver().query(Targets.TARGETS_URI, new String[] { "long_name",
					"target_type" }, "hash=?", new String[] { s }, null);
			if (cur.moveToFirst())
				mNameCache.put(s, new Vehicle(cur.getString(0), cur.getString(1)));
			cur.close();
		}
	}
	
	/**
	 * Builds every trial of the challenge at once: for each of setMultiplier passes the set is
	 * reshuffled, and each vehicle becomes one target with up to five distractors. N vehicles
	 * therefore give N times setMultiplier trials; for example, 10 vehicles and 3 passes give 30.
	 */
	private void startBlock() {
		
		/* Hide the screen until the first trial is shown */
		findViewById(R.id.timed_signature_root).setVisibility(View.INVISIBLE);

		// Cloned so shuffling does not reorder the set's own list.
		ArrayList<String> vehicleSet = (ArrayList<String>)app.getCurSet().getList().clone();
		
		for (int i = 0; i < setMultiplier; i++) {
			Collections.shuffle(vehicleSet);
			
			for (String s : vehicleSet) {
				String targetFamily = mNameCache.get(s).family;
				
				// Distractors are every other vehicle in this pass, and at most five of them are
				// used.
				ArrayList<String> distractorSet = (ArrayList<String>) vehicleSet.clone();
				distractorSet.remove(s);

				int maxIndex = distractorSet.size();
				if (maxIndex > 5) maxIndex = 5;

				Collections.shuffle(distractorSet);
				// Walks a copy so removal is allowed, dropping vehicles of a different type in
				// shuffled order until only maxIndex remain, so same-type vehicles are kept first.
				// For example, 7 candidates with 3 of the target's type leave those 3 plus the 2
				// others that come last. If too few others exist the list stays longer, and
				// subList below takes the first maxIndex.
				for (String d : new ArrayList<String>(distractorSet)) {
					if (distractorSet.size() > maxIndex && !mNameCache.get(d).family.equals(targetFamily)) {
						distractorSet.remove(d);
					}
				}
				ArrayList<String> options = new ArrayList<String>();
				options.add(mNameCache.get(s).name);
				for (String t : distractorSet.subList(0, maxIndex)) {
					options.add(mNameCache.get(t).name);
				}
				// Options are shown alphabetically, so the target's button position is found
				// afterward by name.
				Collections.sort(options);
				int targetIndex = options.indexOf(mNameCache.get(s).name);
				
				// nextInt(8) covers each index of ASPECTS.
				String aspect = ASPECTS[mRandom.nextInt(8)];
				mTrials.add(new Trial(s, aspect, options, targetIndex));
			}
		}
		
		mMaxTrials = mTrials.size();
		mBlockStarted = true;
		mTrialNumber = 0;

		// The screen hidden above is shown together with the first trial after two seconds.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				doTrial();
				findViewById(R.id.timed_signature_root).setVisibility(View.VISIBLE);
			}
		}, 2000);
	}
	
	/**
	 * Labels the six buttons from the current trial's options, blanking and hiding those past the
	 * option count; it never makes a button visible, so callers must show the buttons first.
	 */
	private void updateButtonLabels() {
		Trial curTrial = mTrials.get(mTrialNumber);

		int numOptions = curTrial.mOptions.size();
		Log.v("ROCV", "numOptions = " + numOptions);
		
		((Button)findViewById(R.id.timed_signature_button1)).setText(curTrial.mOptions.get(0));
		((Button)findViewById(R.id.timed_signature_button2)).setText(numOptions >= 2 ? curTrial.mOptions.get(1) : "");
		((Button)findViewById(R.id.timed_signature_button3)).setText(numOptions >= 3 ? curTrial.mOptions.get(2) : "");
		((Button)findViewById(R.id.timed_signature_button4)).setText(numOptions >= 4 ? curTrial.mOptions.get(3) : "");
		((Button)findViewById(R.id.timed_signature_button5)).setText(numOptions >= 5 ? curTrial.mOptions.get(4) : "");
		((Button)findViewById(R.id.timed_signature_button6)).setText(numOptions >= 6 ? curTrial.mOptions.get(5) : "");

		if (numOptions < 6) findViewById(R.id.timed_signature_button6).setVisibility(View.INVISIBLE);
		if (numOptions < 5) findViewById(R.id.timed_signature_button5).setVisibility(View.INVISIBLE);
		if (numOptions < 4) findViewById(R.id.timed_signature_button4).setVisibility(View.INVISIBLE);
		if (numOptions < 3) findViewById(R.id.timed_signature_button3).setVisibility(View.INVISIBLE);
		if (numOptions < 2) findViewById(R.id.timed_signature_button2).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows the current trial: loads its image by target hash and aspect, resets buttons and
	 * labels, hides feedback, writes the "n of N" text and restarts the timer from zero. If no
	 * image row matches, the previous image stays on screen.
	 */
	private void doTrial() {
		Trial curTrial = mTrials.get(mTrialNumber);
		
		Cursor imageCursor = app.getContentResolver().query(Targets.IMAGES_URI,
				new String[] { "data" }, 
				"target_hash=? AND aspect=?",
				new String[] { curTrial.getTarget(), curTrial.getAspect() }, 
				null);
		
		if (imageCursor.moveToFirst()) {
			InputStream is = new ByteArrayInputStream(imageCursor.getBlob(0));
			mBitmap = BitmapFactory.decodeStream(is, null, options);

			((ImageView)findViewById(R.id.timed_signature_image)).setImageBitmap(mBitmap);
		}

		imageCursor.close();
		
		// Buttons are shown first because labelling only hides the unused ones.
		applyButtonStatus(ALL_BUTTONS);
		updateButtonLabels();
		findViewById(R.id.timed_signature_feedback).setVisibility(View.INVISIBLE);

		String desc = getString(R.string.timed_challenge_instructions);
		String tInfo = String.format(" (%d of %d)", mTrialNumber + 1, mMaxTrials);
		((TextView)findViewById(R.id.timed_signature_desc)).setText(desc + " " + tInfo);

		if (mTimer) {
			timeElapsed = 0;
			// While paused the timer stays off; onResume restarts the tick chain.
			if (!mPaused) startTime();
		}
		mTrialStarted = true;
	}

	/**
	 * Changes button visibility from mButtonStatus to newStatus. For 1 to 6, the other buttons are
	 * hidden only when coming from ALL_BUTTONS, since from any other status they are taken as
	 * already hidden. Values outside -1 to 6 change nothing but are still stored.
	 */
	private void applyButtonStatus(int newStatus) {

		switch (newStatus) {
		case NO_BUTTONS:
			findViewById(R.id.timed_signature_button1).setVisibility(View.INVISIBLE);
			findViewById(R.id.timed_signature_button2).setVisibility(View.INVISIBLE);
			findViewById(R.id.timed_signature_button3).setVisibility(View.INVISIBLE);
			findViewById(R.id.timed_signature_button4).setVisibility(View.INVISIBLE);
			findViewById(R.id.timed_signature_button5).setVisibility(View.INVISIBLE);
			findViewById(R.id.timed_signature_button6).setVisibility(View.INVISIBLE);
			break;
		case ALL_BUTTONS:
			findViewById(R.id.timed_signature_button1).setVisibility(View.VISIBLE);
			findViewById(R.id.timed_signature_button2).setVisibility(View.VISIBLE);
			findViewById(R.id.timed_signature_button3).setVisibility(View.VISIBLE);
			findViewById(R.id.timed_signature_button4).setVisibility(View.VISIBLE);
			findViewById(R.id.timed_signature_button5).setVisibility(View.VISIBLE);
			findViewById(R.id.timed_signature_button6).setVisibility(View.VISIBLE);
			break;
		case 1:
			findViewById(R.id.timed_signature_button1).setVisibility(View.VISIBLE);
			if (mButtonStatus == ALL_BUTTONS) {
				findViewById(R.id.timed_signature_button2).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button3).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button4).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button5).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button6).setVisibility(View.INVISIBLE);
			}
			break;
		case 2:
			findViewById(R.id.timed_signature_button2).setVisibility(View.VISIBLE);
			if (mButtonStatus == ALL_BUTTONS) {
				findViewById(R.id.timed_signature_button1).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button3).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button4).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button5).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button6).setVisibility(View.INVISIBLE);
			}
			break;
		case 3:
			findViewById(R.id.timed_signature_button3).setVisibility(View.VISIBLE);
			if (mButtonStatus == ALL_BUTTONS) {
				findViewById(R.id.timed_signature_button1).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button2).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button4).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button5).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button6).setVisibility(View.INVISIBLE);
			}
			break;
		case 4:
			findViewById(R.id.timed_signature_button4).setVisibility(View.VISIBLE);
			if (mButtonStatus == ALL_BUTTONS) {
				findViewById(R.id.timed_signature_button1).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button2).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button3).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button5).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button6).setVisibility(View.INVISIBLE);
			}
			break;
		case 5:
			findViewById(R.id.timed_signature_button5).setVisibility(View.VISIBLE);
			if (mButtonStatus == ALL_BUTTONS) {
				findViewById(R.id.timed_signature_button1).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button2).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button3).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button4).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button6).setVisibility(View.INVISIBLE);
			}
			break;
		case 6:
			findViewById(R.id.timed_signature_button6).setVisibility(View.VISIBLE);
			if (mButtonStatus == ALL_BUTTONS) {
				findViewById(R.id.timed_signature_button1).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button2).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button3).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button4).setVisibility(View.INVISIBLE);
				findViewById(R.id.timed_signature_button5).setVisibility(View.INVISIBLE);
			}
			break;
		}

		mButtonStatus = newStatus;
	}
	
	/**
	 * Detaching makes pending ticks do nothing and stop reposting, so the trial's clock halts
	 * while paused.
	 */
	@Override
	public void onPause() {
		mProgressRunnable.detach();
		mPaused = true;
		super.onPause();
	}
	
	/**
	 * attach restarts the clock from now, so the paused interval is not added to timeElapsed.
	 */
	@Override
	public void onResume() {
		mProgressRunnable.attach(this);
		mPaused = false;
		// Without a time limit the timer never runs, or it would time the trial out at once.
		if (mTimer) mProgressRunnable.postIfNone(mHandler);
		super.onResume();
	}
	
	/**
	 * Back opens the feedback screen as a pause rather than leaving the challenge directly.
	 */
	@Override
	public void onBackPressed() {
		pause();
	}
	
	/**
	 * Pause a timed challenge activity and go to the feedback screen.
	 */
	public void pause() {
		// The length and time preferences are indices into the same resource arrays onCreate uses,
		// turned here into display labels.
		int length = app.getPref().getInt(ROCV.PREF_TC_LENGTH, 2);
		int timeLimit = app.getPref().getInt(ROCV.PREF_TC_TIME, 2);
		int correct = mCorrect;
		int total = mMaxTrials;
		
		Intent i = new Intent(this, FeedbackActivity.class);
		i.putExtra(ROCV.SETTING_FB_TYPE, "Timed Challenge");
		int actualTime = (getResources().getIntArray(R.array.challenge_time_item_values))[timeLimit];
		String params =
			app.getCurSet().getName() + ", " + 
			(getResources().getStringArray(R.array.challenge_length_items))[length] + ", " + 
			(actualTime > 0 ? (actualTime + " sec") : "No time limit");
		i.putExtra(ROCV.SETTING_FB_PARAMS, params);
		i.putExtra(ROCV.SETTING_FB_TOTAL, total);			// Total number of questions
		i.putExtra(ROCV.SETTING_FB_ATTEMPTED, mTrialNumber);		// Number attempted
		i.putExtra(ROCV.SETTING_FB_CORRECT, correct);				// Number correct
		i.putExtra(ROCV.SETTING_FB_PAUSE, true);				// This is not the end of the challenge
		
		// Started for a result so onActivityResult can end the challenge; while the feedback
		// screen is up, onPause keeps the timer stopped.
		startActivityForResult(i, 0);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK from the feedback screen discards the attempt and closes the challenge; any
		// other result returns to the trial in progress.
		if (resultCode == RESULT_OK) {
			Toast.makeText(this, "Challenge attempt discarded.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Records the score on the set object and in its row of the sets table, stops the timer, and
	 * replaces this activity with the feedback screen. The stored length and time limit are
	 * preference indices, not trial counts or seconds.
	 */
	public void endBlock() {
		int length = app.getPref().getInt(ROCV.PREF_TC_LENGTH, 2);
		int timeLimit = app.getPref().getInt(ROCV.PREF_TC_TIME, 2);
		int correct = mCorrect;
		int total = mMaxTrials;
		VehicleSet set = app.getCurSet();
		ContentValues values = new ContentValues();
		values.put("last_tc_total", total);
		values.put("last_tc_correct", correct);
		values.put("last_tc_time_limit", timeLimit);
		values.put("last_tc_length", length);
		set.setTCLastTotal(total);
		set.setTCLastCorrect(correct);
		set.setTCLastLength(length);
		set.setTCLastTimeLimit(timeLimit);
		app.getUserDB().update("sets", values,
				"_id=?", new String[] { Integer.toString(set.getID()) });

		stopTime();
		Intent i = new Intent(this, FeedbackActivity.class);
		i.putExtra(ROCV.SETTING_FB_TYPE, getString(R.string.timed_challenge_type));
		int actualTime = getResources().getIntArray(R.array.challenge_time_item_values)[timeLimit];
		String params =
			app.getCurSet().getName() + ", " + 
			(getResources().getStringArray(R.array.challenge_length_items))[length] + ", " + 
			(actualTime > 0 ? (actualTime + " sec") : getString(R.string.no_time_limit));

		i.putExtra(ROCV.SETTING_FB_PARAMS, params);		// Feedback context description
		i.putExtra(ROCV.SETTING_FB_TOTAL, total);			// Total number of questions
		i.putExtra(ROCV.SETTING_FB_ATTEMPTED, mTrialNumber);		// Number attempted
		i.putExtra(ROCV.SETTING_FB_CORRECT, correct);				// Number correct
		i.putExtra(ROCV.SETTING_FB_COMPLETED, mTrialNumber == mMaxTrials);	// All questions completed?
		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		// Finishing here means leaving the feedback screen does not return to the finished
		// challenge.
		finish();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The whole activity is retained so onCreate in the new instance can copy its fields. The
		// steps this instance has queued are dropped, since the new instance queues its own.
		mHandler.removeCallbacksAndMessages(null);
		// Cleared so postIfNone in the new instance posts the tick again, since the removal above
		// dropped any queued tick.
		mProgressRunnable.mPostedSelf = false;
		return this;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the elapsed time and countdown text go into the bundle; the rest travels with the
		// retained instance.
		outState.putLong("timeElapsed", timeElapsed);
		outState.putString("progressText", (String)((TextView)findViewById(R.id.timed_signature_progress_text)).getText());
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * One question: the target's hash, its aspect code, the alphabetically sorted option names and
	 * the index of the target's name among them.
	 */
	static class Trial {
		String mTarget;
		String mAspect;
		ArrayList<String> mOptions;
		int mTargetIndex;
		
		public Trial(String target, String aspect, ArrayList<String> options, int tIndex) {
			mTarget = target;
			mAspect = aspect;
			mOptions = options;
			mTargetIndex = tIndex;
		}
		
		public String getTarget() {
			return mTarget;
		}
		public ArrayList<String> getOptions() {
			return mOptions;
		}
		public int getTargetIndex() {
			return mTargetIndex;
		}

		public String getAspect() {
			return mAspect;
		}
	}
	
	/**
	 * Scores one answer, where sel is the 1-based button or NO_BUTTONS on timeout. Only the first
	 * call per trial counts: it stops the timer, leaves only the correct button visible beside the
	 * feedback text, and queues the next trial or endBlock after the correct or incorrect delay.
	 */
	private void userSelection(int sel) {
		if (mTrialStarted) {
			mTrialStarted = false;
			
			Trial curTrial = mTrials.get(mTrialNumber);

			TextView feedback = (TextView)findViewById(R.id.timed_signature_feedback);
			
			stopTime();

			applyButtonStatus(curTrial.getTargetIndex() + 1);

			boolean correct;
			// Options are 0-based and buttons 1-based, so target index 2 is button 3; NO_BUTTONS
			// gives -2, which never matches, so a timeout counts as wrong.
			if (sel - 1 == curTrial.getTargetIndex()) {
				feedback.setText(getString(R.string.timed_challenge_correct));
				mCorrect++;
				correct = true;
			} else {
				feedback.setText(getString(R.string.timed_challenge_incorrect));
				correct = false;
			}
			
			findViewById(R.id.timed_signature_feedback).setVisibility(View.VISIBLE);
			
			// Uptime clock, the same time base that postAtTime uses in onCreate.
			mSelectionTime = SystemClock.uptimeMillis();
			
			// Advanced before the delay so a rotation during feedback already points at the next
			// trial.
			mTrialNumber++;
			
			if (mTrialNumber < mMaxTrials) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						doTrial();
					}
				}, correct ? feedbackCorrectDelay : feedbackIncorrectDelay);
			} else {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						endBlock();
					}
				}, correct ? feedbackCorrectDelay : feedbackIncorrectDelay);
			}
		}
	}
	
	/**
	 * Attaches unless paused, restarts the clock, and posts a tick only if none is queued, so a
	 * tick left over from before stopTime continues instead of a second chain starting.
	 */
	private void startTime() {
		if (!mPaused) {
			mProgressRunnable.attach(this);
		}
		mProgressRunnable.reset();
		mProgressRunnable.postIfNone(mHandler);
		mTimerActive = true;
	}
	
	/**
	 * Detaches without removing a queued tick; that tick runs once, sees it is detached, and ends
	 * the chain.
	 */
	private void stopTime() {
		mProgressRunnable.detach();
		mTimerActive = false;
	}
	
	/**
	 * Maps each button id to its 1-based position for userSelection.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.timed_signature_button1:
			userSelection(1);
			break;
		case R.id.timed_signature_button2:
			userSelection(2);
			break;
		case R.id.timed_signature_button3:
			userSelection(3);
			break;
		case R.id.timed_signature_button4:
			userSelection(4);
			break;
		case R.id.timed_signature_button5:
			userSelection(5);
			break;
		case R.id.timed_signature_button6:
			userSelection(6);
			break;
		}
	}
	
	/**
	 * Called from a tick once the limit passes; empties the bar and shows the timeout text before
	 * scoring the trial as unanswered.
	 */
	private void timeOut() {
		mProgressBar.setProgress(0);
		mProgressText.setText(getString(R.string.timed_challenge_timeout));
		userSelection(NO_BUTTONS);
	}
	
	/**
	 * Timer tick shared across activity instances. It is static and holds its activity in
	 * mActivity so a retained runnable can be re-pointed with attach; mPostedSelf tracks whether a
	 * tick is queued.
	 */
	static class ProgressRunnable implements Runnable {
		TimedChallengeActivity mActivity = null;
		boolean mAttached = false;
		boolean mPostedSelf = false;
		
		long lastTime = 0;

		public ProgressRunnable(TimedChallengeActivity parent) {
			lastTime = SystemClock.uptimeMillis();
			attach(parent);
		}
		
		/**
		 * Adds the real time since the last tick rather than UPDATE_DELAY, since posted runnables
		 * can run late. For example, with a 15000 ms limit and 6000 ms elapsed, progress is 40,
		 * the bar shows 60 and the text shows 9.0s. Past the limit it calls timeOut and does not
		 * repost.
		 */
		public void run() {
			// Cleared first, since this run is the queued tick.
			mPostedSelf = false;
			if (mAttached) {
				// Increment time elapsed, since update is approximate
				long now = SystemClock.uptimeMillis();
				mActivity.timeElapsed += now - lastTime;
				lastTime = now;
				
				// Check for timeout condition
				if (mActivity.timeElapsed > mActivity.trialTimeLimit) {
					mActivity.timeOut();
				} else {
					int progress = (int)(mActivity.timeElapsed * 100 / mActivity.trialTimeLimit);
					double secRemaining = (mActivity.trialTimeLimit - mActivity.timeElapsed) / 1000.0;
					mActivity.mProgressBar.setProgress(100 - progress);
					mActivity.mProgressText.setText(String.format("%.1fs", secRemaining));
					
					// Schedule the next update
					mActivity.mHandler.postAtTime(this, lastTime + UPDATE_DELAY);
					mPostedSelf = true;
				}
			}
		}
		
		public void reset() {
			lastTime = SystemClock.uptimeMillis();
		}
		
		public void postIfNone(Handler h) {
			if (!mPostedSelf) h.postAtTime(this, lastTime + UPDATE_DELAY);
		}
		
		/**
		 * Resets lastTime so the time spent detached is not counted.
		 */
		private void attach(TimedChallengeActivity activity) {
			mActivity = activity;
			lastTime = SystemClock.uptimeMillis();
			mAttached = true;
		}
		
		public boolean isAttached() {
			return mAttached;
		}
		
		/**
		 * Later ticks see mAttached false and stop without reposting.
		 */
		public void detach() {
			mActivity = null;
			mAttached = false;
		}
	}
	
}
