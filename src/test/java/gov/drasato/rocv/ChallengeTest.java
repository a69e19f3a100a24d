/*
 * Drives both challenge activities end to end on top of AppTestBase. launch marks setup complete,
 * opens the train tab, clicks through a portal and starts the challenge, keeping the portal and
 * challenge controllers in fields for later steps. The tests answer trials by reading each trial's
 * target index, move the main looper's clock forward to pass feedback delays and timers, and read
 * results back from the current set's row in the user database. The pause tests back out to the
 * feedback screen and hand its result back by hand. The rotate tests recreate the challenge after
 * its last answer.
 */
package gov.drasato.rocv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ChallengeTest extends AppTestBase {

    /**
     * The six answer buttons in on-screen order. A trial's target index selects the right one, and
     * labels() skips any button that isn't visible.
     */
    private static final int[] BUTTONS = { R.id.timed_signature_button1, R.id.timed_signature_button2,
            R.id.timed_signature_button3, R.id.timed_signature_button4, R.id.timed_signature_button5,
            R.id.timed_signature_button6 };

    /**
     * idleFor moves the main looper's clock forward and runs every task that falls due, so
     * feedback delays and timer ticks happen without real waiting.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Kept so that tests can resume the portal after a challenge ends and recreate the challenge
     * to simulate a rotation.
     */
    private ActivityController<Activity> mPortal;
    private ActivityController<Activity> mChallenge;

    private <T extends Activity> T launch(int trainButton, int launchButton) {
        // Without this flag, the app start would go through setup again instead of reaching the
        // tabs.
        app().getPref().edit().putBoolean(ROCV.SETTING_SETUP_COMPLETE, true).commit();
        TrainActivity train = tab(startApp().get(), "train");
        click(train, trainButton);
        mPortal = startNext();
        click(mPortal.get(), launchButton);
        // The portal is paused as it would be when the challenge covers it. Tests resume it later
        // to check the last-result text.
        mPortal.pause();
        mChallenge = startNext();
        // Runs two seconds of pending main-thread work before the caller asserts on the first
        // trial.
        advance(2000);
        @SuppressWarnings("unchecked")
        T challenge = (T) mChallenge.get();
        return challenge;
    }

    /**
     * Reads the current set's row straight from the user database, so the assertions see what the
     * challenge actually stored rather than an in-memory copy.
     */
    private VehicleSet storedSet() {
        Cursor c = app().getUserDB().rawQuery("SELECT * FROM sets WHERE _id=?",
                new String[] { Integer.toString(app().getCurSet().getID()) });
        c.moveToFirst();
        VehicleSet set = new VehicleSet(c);
        c.close();
        return set;
    }

    /**
     * Only VISIBLE buttons are collected; INVISIBLE and GONE ones are left out.
     */
    private static List<String> labels(TimedChallengeActivity tc) {
        List<String> out = new ArrayList<String>();
        for (int id : BUTTONS) {
            if (tc.findViewById(id).getVisibility() == View.VISIBLE) {
                out.add(((Button) tc.findViewById(id)).getText().toString());
            }
        }
        return out;
    }

    @Test
    public void timedChallengePlaysEveryTrialAndStoresTheResult() {
        TimedChallengeActivity tc = launch(R.id.home_btnTimedSignature,
                R.id.timed_signature_portal_launch_button);
        Activity portal = mPortal.get();
        assertEquals("All Vehicles", text(portal, R.id.timed_signature_portal_set_text));
        assertEquals(portal.getString(R.string.no_previous), text(portal, R.id.timed_signature_portal_last_text));
        assertEquals("15 Items", text(portal, R.id.timed_signature_portal_info_text));
        assertEquals("~3 minutes", text(portal, R.id.timed_signature_portal_info_text2));

        assertEquals("Name this vehicle.  (1 of 15)", text(tc, R.id.timed_signature_desc));
        assertNotNull(((ImageView) tc.findViewById(R.id.timed_signature_image)).getDrawable());
        List<String> options = labels(tc);
        assertEquals(5, options.size());
        // Passing the labels through a TreeSet and comparing the result shows they appear in
        // alphabetical order with no duplicates.
        assertEquals(new ArrayList<String>(new TreeSet<String>(options)), options);
        // With five options, the sixth button is kept in the layout but INVISIBLE.
        assertEquals(View.INVISIBLE, tc.findViewById(R.id.timed_signature_button6).getVisibility());

        // First trial right, second wrong, third timed out, the rest right.
        int right = tc.mTrials.get(0).getTargetIndex();
        click(tc, BUTTONS[right]);
        assertEquals("Correct!", text(tc, R.id.timed_signature_feedback));
        // Waits out the pause after a correct answer before the next trial appears.
        advance(800);
        right = tc.mTrials.get(1).getTargetIndex();
        // (right + 1) % 5 always picks a wrong button among the five shown; for example, right = 4
        // gives button 0.
        click(tc, BUTTONS[(right + 1) % 5]);
        assertEquals("Incorrect", text(tc, R.id.timed_signature_feedback));
        // After a wrong answer, only the correct button stays visible, which points the user to
        // the answer.
        assertEquals(1, labels(tc).size());
        assertEquals(View.VISIBLE, tc.findViewById(BUTTONS[right]).getVisibility());
        // The pause after a wrong answer is longer, at 3000 ms, before trial 3 appears.
        advance(3000);
        assertEquals("Name this vehicle.  (3 of 15)", text(tc, R.id.timed_signature_desc));
        // Five seconds into trial 3, the timer text reads 5.0s and the bar is at 50, halfway
        // through the 10 sec limit that the feedback reports later.
        advance(5000);
        assertEquals("5.0s", text(tc, R.id.timed_signature_progress_text));
        assertEquals(50, ((ProgressBar) tc.findViewById(R.id.timed_signature_progress)).getProgress());
        advance(6000);
        // Another six seconds passes the limit, and the timeout is marked Incorrect like a wrong
        // pick.
        assertEquals("Time is up", text(tc, R.id.timed_signature_progress_text));
        assertEquals("Incorrect", text(tc, R.id.timed_signature_feedback));
        advance(3000);
        // Indexes 3 to 14, meaning trials 4 to 15, are all answered right.
        for (int i = 3; i < 15; i++) {
            click(tc, BUTTONS[tc.mTrials.get(i).getTargetIndex()]);
            advance(800);
        }
        assertTrue(tc.isFinishing());

        VehicleSet set = storedSet();
        // 15 trials with 13 right, because one was wrong and one timed out. The length and
        // time-limit columns hold 2, while the feedback and portal texts show 3 passes and 10 sec
        // for the same run.
        assertEquals(15, set.getTCLastTotal());
        assertEquals(13, set.getTCLastCorrect());
        assertEquals(2, set.getTCLastLength());
        assertEquals(2, set.getTCLastTimeLimit());
        // The last started intent is the feedback screen's. Building FeedbackActivity from it
        // checks what the user is shown.
        Intent result = nextIntent();
        assertTrue(result.getBooleanExtra(ROCV.SETTING_FB_COMPLETED, false));
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, result).setup().get();
        assertEquals("Timed Challenge - Finished", text(feedback, R.id.feedback_title));
        assertEquals("All Vehicles, 3 passes, 10 sec", text(feedback, R.id.feedback_info2));
        // 13 / 15 = 0.8667, shown with one decimal as 86.7%.
        assertEquals("86.7%", text(feedback, R.id.feedback_percentCorrect));
        // A finished run has no resume button.
        assertEquals(View.GONE, feedback.findViewById(R.id.feedback_btn_resume).getVisibility());

        // The portal shows the new stored result once it is resumed.
        mPortal.resume();
        assertEquals("13/15 86.7%", text(portal, R.id.timed_signature_portal_last_text));
        assertEquals("3 passes, 10 sec", text(portal, R.id.timed_signature_portal_last_text2));
    }

    /** Backs out of a challenge, and answers the paused feedback screen with the given button. */
    private FeedbackActivity pause(Activity challenge, int button) {
        // Backing out pauses the challenge and starts the feedback screen in its paused form,
        // which offers resume.
        challenge.onBackPressed();
        ActivityController<FeedbackActivity> feedback = startNext();
        assertEquals(View.VISIBLE, feedback.get().findViewById(R.id.feedback_btn_resume).getVisibility());
        click(feedback.get(), button);
        assertTrue(feedback.get().isFinishing());
        // Robolectric doesn't deliver the result on its own, so the feedback screen's result code
        // and intent are handed to the challenge's onActivityResult.
        returnResult(challenge, feedback.get());
        return feedback.get();
    }

    @Test
    public void pausedTimedChallengeResumesOrIsDiscarded() {
        TimedChallengeActivity tc = launch(R.id.home_btnTimedSignature,
                R.id.timed_signature_portal_launch_button);
        click(tc, BUTTONS[tc.mTrials.get(0).getTargetIndex()]);
        advance(800);
        // One trial was answered before the pause, which is why the paused screen reports 1
        // attempted.
        FeedbackActivity feedback = pause(tc, R.id.feedback_btn_resume);
        assertEquals("Timed Challenge - Paused", text(feedback, R.id.feedback_title));
        assertEquals("1", text(feedback, R.id.feedback_attempted_num));
        // Resume keeps the challenge running, and the next trial can still be answered.
        assertFalse(tc.isFinishing());
        click(tc, BUTTONS[tc.mTrials.get(1).getTargetIndex()]);
        assertEquals("Correct!", text(tc, R.id.timed_signature_feedback));

        // Dismiss finishes the challenge, shows a toast and stores nothing, so the last total
        // keeps the column default of -1.
        pause(tc, R.id.feedback_btn_dismiss);
        assertTrue(tc.isFinishing());
        assertEquals("Challenge attempt discarded.", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, storedSet().getTCLastTotal());
    }

    @Test
    public void untimedChallengeHidesTheTimerAndNeverTimesOut() {
        // Time setting 5 selects the unlimited choice, as the portal text checked below confirms.
        app().getPref().edit().putInt(ROCV.PREF_TC_TIME, 5).commit();
        TimedChallengeActivity tc = launch(R.id.home_btnTimedSignature,
                R.id.timed_signature_portal_launch_button);
        assertEquals(tc.getString(R.string.unlimited_time), text(mPortal.get(), R.id.timed_signature_portal_info_text2));
        // Unlimited mode hides the progress bar.
        assertEquals(View.GONE, tc.findViewById(R.id.timed_signature_progress).getVisibility());
        pause(tc, R.id.feedback_btn_resume);
        // onPause and onResume are called directly to run the lifecycle hooks once more without
        // another controller step.
        tc.onPause();
        tc.onResume();
        // A full minute of clock passes without a timeout, so the feedback line stays INVISIBLE.
        advance(60000);
        assertEquals(View.INVISIBLE, tc.findViewById(R.id.timed_signature_feedback).getVisibility());
        click(tc, BUTTONS[tc.mTrials.get(0).getTargetIndex()]);
        assertEquals("Correct!", text(tc, R.id.timed_signature_feedback));
    }

    @Test
    public void vehicleDiscriminationMarksPicksAndStoresTheResult() {
        VehicleDiscActivity vd = launch(R.id.home_btnVehicleDiscrimination,
                R.id.vehicle_disc_portal_launch_button);
        Activity portal = mPortal.get();
        assertEquals("All Vehicles", text(portal, R.id.vehicle_disc_portal_set_text));
        assertEquals(portal.getString(R.string.no_previous), text(portal, R.id.vehicle_disc_portal_last_text));
        assertEquals("15 Items", text(portal, R.id.vehicle_disc_portal_info_text));

        int[] images = { R.id.vehicle_disc_image1, R.id.vehicle_disc_image2 };
        int[] marks = { R.id.vehicle_disc_feedback1, R.id.vehicle_disc_feedback2 };
        assertNotNull(((ImageButton) vd.findViewById(images[0])).getDrawable());
        assertNotNull(((ImageButton) vd.findViewById(images[1])).getDrawable());
        assertEquals("Tap the named vehicle.  (1 of 15)", text(vd, R.id.vehicle_disc_desc));

        // The first pick wrong, the rest right.
        VehicleDiscActivity.Trial trial = ReflectionHelpers.<List<VehicleDiscActivity.Trial>>getField(vd, "mTrials").get(0);
        // mTrials is read by reflection here because it isn't reachable in VehicleDiscActivity,
        // while the timed test reads tc.mTrials directly.
        String target = app().getTargetCache().get(trial.getTarget()).getName();
        String distractor = app().getTargetCache().get(trial.getDistractor()).getName();
        assertEquals(target, text(vd, R.id.vehicle_disc_name));
        int right = trial.getTargetIndex();
        // images[1 - right] is the other image, the distractor, so this first pick is wrong.
        click(vd, images[1 - right]);
        assertEquals("Incorrect, you selected the " + distractor, text(vd, R.id.vehicle_disc_feedback));
        // Both marks appear, correct on the target and incorrect on the chosen image, checked
        // through the resource each drawable was created from.
        assertEquals(R.drawable.correct, shadowOf(((ImageView) vd.findViewById(marks[right])).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.incorrect, shadowOf(((ImageView) vd.findViewById(marks[1 - right])).getDrawable()).getCreatedFromResId());
        // The pause after a wrong answer is 3000 ms here as well.
        advance(3000);
        for (int i = 1; i < 15; i++) {
            click(vd, images[ReflectionHelpers.<List<VehicleDiscActivity.Trial>>getField(vd, "mTrials").get(i).getTargetIndex()]);
            assertEquals("Correct!", text(vd, R.id.vehicle_disc_feedback));
            advance(800);
        }
        assertTrue(vd.isFinishing());
        VehicleSet set = storedSet();
        assertEquals(15, set.getVDLastTotal());
        // 14 of 15, because only the first pick was wrong; 14 / 15 = 0.9333, shown later as 93.3%.
        assertEquals(14, set.getVDLastCorrect());
        Intent result = nextIntent();
        assertEquals(14, result.getIntExtra(ROCV.SETTING_FB_CORRECT, 0));
        mPortal.resume();
        assertEquals("14/15 93.3%", text(portal, R.id.vehicle_disc_portal_last_text));
        assertEquals("3 passes", text(portal, R.id.vehicle_disc_portal_last_text2));
    }

    @Test
    public void pausedVehicleDiscriminationIsDiscarded() {
        VehicleDiscActivity vd = launch(R.id.home_btnVehicleDiscrimination,
                R.id.vehicle_disc_portal_launch_button);
        // Backing out at the first trial and dismissing leaves the VD columns at -1.
        pause(vd, R.id.feedback_btn_dismiss);
        assertTrue(vd.isFinishing());
        assertEquals(-1, storedSet().getVDLastTotal());
    }

    /** Rotates the challenge after its last answer; the block still ends once, with one result. */
    private void rotateAndEnd() {
        // recreate destroys the challenge and builds it again, as a configuration change such as a
        // rotation would.
        mChallenge.recreate();
        advance(3000);
        assertTrue(mChallenge.get().isFinishing());
        // Exactly one activity start follows, the feedback screen, and then none, so the rebuilt
        // activity doesn't end the block a second time.
        assertEquals(FeedbackActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertNull(nextIntent());
    }

    @Test
    public void timedChallengeRotatedAfterTheLastAnswerEndsOnce() {
        // Length setting 0 gives a five-trial block in this run, which is why the loop answers
        // five trials.
        app().getPref().edit().putInt(ROCV.PREF_TC_LENGTH, 0).commit();
        TimedChallengeActivity tc = launch(R.id.home_btnTimedSignature,
                R.id.timed_signature_portal_launch_button);
        // advance comes before each click, so no clock time has passed after the fifth answer when
        // rotateAndEnd recreates the activity.
        for (int i = 0; i < 5; i++) {
            advance(800);
            click(tc, BUTTONS[tc.mTrials.get(i).getTargetIndex()]);
        }
        rotateAndEnd();
        // All five trials were answered right, and the result was stored once.
        assertEquals(5, storedSet().getTCLastCorrect());
    }

    @Test
    public void vehicleDiscriminationRotatedAfterTheLastAnswerEndsOnce() {
        app().getPref().edit().putInt(ROCV.PREF_VD_LENGTH, 0).commit();
        VehicleDiscActivity vd = launch(R.id.home_btnVehicleDiscrimination,
                R.id.vehicle_disc_portal_launch_button);
        int[] images = { R.id.vehicle_disc_image1, R.id.vehicle_disc_image2 };
        for (int i = 0; i < 5; i++) {
            advance(800);
            // Same pattern as the timed test: each pick is the target image, made after 800 ms of
            // clock.
            click(vd, images[ReflectionHelpers.<List<VehicleDiscActivity.Trial>>getField(vd, "mTrials").get(i).getTargetIndex()]);
        }
        rotateAndEnd();
        assertEquals(5, storedSet().getVDLastCorrect());
    }
}
