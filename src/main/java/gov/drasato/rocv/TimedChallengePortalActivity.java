/*
 * Runs the setup screen for a timed challenge on the current vehicle set. Two spinners choose a
 * length index and a time-limit index, and each change refreshes a summary of the item count and
 * estimated duration. On resume the screen also shows the set's last recorded result. Both indexes
 * are read from preferences in onCreate and written back in onPause, so the next visit starts from
 * the same selections; the launch button opens the challenge screen.
 */
package gov.drasato.rocv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class TimedChallengePortalActivity extends ROCVActivity implements View.OnClickListener {

	/**
	 * Holds the spinner position, not a count: the number of items is (length + 1) times the set
	 * size.
	 */
	private int length;
	private int respondTime;

	public void onResume() {
		super.onResume();
		updateLast();
		updateInfo();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timed_signature_portal);

		findViewById(R.id.timed_signature_portal_launch_button).setOnClickListener(this);

		// Set name
		String setName = app.getCurSet().getName();
		((TextView) findViewById(R.id.timed_signature_portal_set_text)).setText(setName);

		// Setup Spinner: challenge length
		Spinner spinnerLength = (Spinner) findViewById(R.id.timed_signature_portal_length_spinner);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.challenge_length_items, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLength.setAdapter(adapter);

		spinnerLength.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				length = position;
				updateInfo();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Defaults to position 2 when nothing is stored. The field is assigned here as well as in
		// the listener, so the updateInfo call in onResume has a value before any selection event
		// arrives.
		length = app.getPref().getInt(ROCV.PREF_TC_LENGTH, 2);
		spinnerLength.setSelection(length);

		// Setup Spinner: time limit
		Spinner spinnerTime = (Spinner) findViewById(R.id.timed_signature_portal_time_spinner);

		adapter = ArrayAdapter.createFromResource(this, R.array.challenge_time_items, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTime.setAdapter(adapter);

		spinnerTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				respondTime = position;
				updateInfo();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		respondTime = app.getPref().getInt(ROCV.PREF_TC_TIME, 2);
		spinnerTime.setSelection(respondTime);
	}

	protected void updateLast() {
		String line1, line2;
		VehicleSet set = app.getCurSet();

		// A total of -1 marks a set with no recorded attempt.
		if (set.getTCLastTotal() != -1) {
			// The cast to float before dividing keeps the fraction, e.g. 7 correct of 10 gives
			// "7/10 70.0%".
			line1 = String.format("%d/%d %.1f%%", set.getTCLastCorrect(), set.getTCLastTotal(), (float) (set.getTCLastCorrect() * 100)
					/ set.getTCLastTotal());

			// The stored time-limit index is mapped through challenge_time_item_values, where -1
			// means untimed.
			int lastTimeLimit = getResources().getIntArray(R.array.challenge_time_item_values)[set.getTCLastTimeLimit()];
			String timeStr = (lastTimeLimit == -1) ? "Untimed" : lastTimeLimit + " sec";
			line2 = getResources().getStringArray(R.array.challenge_length_items)[set.getTCLastLength()] + ", " + timeStr;
		} else {
			line1 = getResources().getString(R.string.no_previous);
			line2 = "";
		}

		((TextView) findViewById(R.id.timed_signature_portal_last_text)).setText(line1);
		((TextView) findViewById(R.id.timed_signature_portal_last_text2)).setText(line2);
	}

	protected void updateInfo() {
		int setSize = app.getCurSet().getList().size();
		int[] times = getResources().getIntArray(R.array.challenge_time_item_values);
		int actualTime = times[respondTime];

		String line1 = (length + 1) * setSize + " Items";
		String line2;
		if (actualTime < 0)
			line2 = getResources().getString(R.string.unlimited_time);
		else {
			// Example: length index 2, a set of 5 vehicles and 10 seconds per item give 3 * 5 = 15
			// items, and 15 * 10 / 60 = 2.5, which rounds to 3, so the text is "~3 minutes". A
			// result of 90 shows as "~1.5 hours".
			int time = Math.round((length + 1) * setSize * actualTime / 60f);
			if (time == 1)
				line2 = "~1 minute";
			else if (time < 60)
				line2 = "~" + time + " minutes";
			else if (time == 60)
				line2 = "~1 hour";
			else
				line2 = String.format("~%.1f hours", (float) time / 60);
		}
		((TextView) findViewById(R.id.timed_signature_portal_info_text)).setText(line1);
		((TextView) findViewById(R.id.timed_signature_portal_info_text2)).setText(line2);
	}

	public void onPause() {
		super.onPause();

		// Saved on every pause so the next onCreate restores the same spinner positions.
		app.getPref().edit().putInt(ROCV.PREF_TC_LENGTH, length).commit();
		app.getPref().edit().putInt(ROCV.PREF_TC_TIME, respondTime).commit();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.timed_signature_portal_launch_button:
			startActivity(new Intent(this, TimedChallengeActivity.class));
			overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out_slow);
			break;
		}
	}
}
