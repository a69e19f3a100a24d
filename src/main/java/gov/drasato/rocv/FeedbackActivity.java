/*
 * Shows the results of a run from counts and text passed in the launching Intent: total, attempted
 * and correct numbers, a percentage, and a title built from the run type. A pause flag chooses
 * between a paused screen with a resume button and a finished screen that says whether the run was
 * completed or aborted. Resume, and back on a paused screen, finish with RESULT_CANCELED, while
 * dismiss finishes with RESULT_OK, so the caller can tell continuing from ending.
 */
package gov.drasato.rocv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/** This class represents the activity used to display feedback */
public class FeedbackActivity extends ROCVActivity implements View.OnClickListener {

    private boolean mPause;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Setup UI
        setContentView(R.layout.feedback);
        
        Intent i = this.getIntent();
        mPause = i.getBooleanExtra(ROCV.SETTING_FB_PAUSE, false);
        
        int total, attempted, correct;
        // Each count defaults to -1 when its extra is missing.
        total = i.getIntExtra(ROCV.SETTING_FB_TOTAL, -1);
        attempted = i.getIntExtra(ROCV.SETTING_FB_ATTEMPTED, -1);
        correct = i.getIntExtra(ROCV.SETTING_FB_CORRECT, -1);
        
        // Both ratios are computed before any display; when attempted and correct are both 0 the
        // first is NaN. Example: total 10, attempted 8 and correct 6 give 0.75 and 0.6.
        float percentAttempted = (float) correct / (float) attempted;
        float percentTotal = (float) correct / (float) total;
        
        String type, params;
        boolean complete;
        type = i.getStringExtra(ROCV.SETTING_FB_TYPE);
        params = i.getStringExtra(ROCV.SETTING_FB_PARAMS);
        complete = i.getBooleanExtra(ROCV.SETTING_FB_COMPLETED, false);
        
        // Update the UI
        if (!mPause) {
            this.findViewById(R.id.feedback_btn_resume).setVisibility(View.GONE);
        }
        else {
            this.findViewById(R.id.feedback_btn_resume).setOnClickListener(this);
        }
        ((TextView) this.findViewById(R.id.feedback_title)).setText(type + (mPause ? 
            this.getString(R.string.fb_title_paused) : this.getString(R.string.fb_title_finished)));
        if (!mPause) {
            ((TextView) this.findViewById(R.id.feedback_info1)).setText(this.getString(
                R.string.fb_info_prefix) + (complete ? this.getString(R.string.fb_completed) : 
                this.getString(R.string.fb_aborted)));
        }
        else {
            ((TextView) this.findViewById(R.id.feedback_info1)).setText(this.getString(
                R.string.fb_in_progress));
        }
        ((TextView) this.findViewById(R.id.feedback_info2)).setText(params);
        ((TextView) this.findViewById(R.id.feedback_total_num)).setText("" + total);
        ((TextView) this.findViewById(R.id.feedback_attempted_num)).setText("" + attempted);
        ((TextView) this.findViewById(R.id.feedback_correct_num)).setText("" + correct);
        // NaN shows the not-available string. When some items were not attempted, both percentages
        // go through the resource format (75.0 and 60.0 in the example); when all were attempted
        // only one is shown, such as 75.0%.
        if (!Float.isNaN(percentAttempted)) {
            if (total != attempted) {
                ((TextView) this.findViewById(R.id.feedback_percentCorrect)).setText(
                    String.format(this.getString(R.string.fb_pct_correct_format), 100f * percentAttempted,
                        100f * percentTotal));
            }
            else {
                ((TextView) this.findViewById(R.id.feedback_percentCorrect)).setText(
                    String.format("%.1f%%", 100f * percentAttempted));
            }
        }
        else {
            ((TextView) this.findViewById(R.id.feedback_percentCorrect)).setText(this.getString(
                R.string.na));
        }
        
        // Set up callbacks
        this.findViewById(R.id.feedback_btn_dismiss).setOnClickListener(this);
    }
    
    /** Called when the physical back key is pressed while this activity is in focus */
    @Override
    public void onBackPressed() {
        // Back on a paused screen acts like resume; otherwise it finishes without setting a
        // result.
        if (mPause) {
            this.setResult(RESULT_CANCELED);
        }
        this.finish();
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Called when a button inside this activity is tapped */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback_btn_resume:
                this.setResult(RESULT_CANCELED);
                this.finish();
                this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.feedback_btn_dismiss:
                this.setResult(RESULT_OK);
                this.finish();
                this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }
}
