/*
 * Walks the study and compare screens reached from the train tab. It covers the cue panel for the
 * current vehicle, the gallery and its exploded view, and picking another vehicle through a
 * filtered dialog. It also compares two vehicles whose galleries move together while locked.
 * mTrain keeps the train screen, so a test can press Study again after the compare screen closes.
 * Helpers measure and lay out the galleries at a fixed size before reading the selected image.
 */
package gov.drasato.rocv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class StudyTest extends AppTestBase {

    /**
     * Train screen opened by openStudy; kept so a test can start Study again from it.
     */
    private TrainActivity mTrain;

    private ActivityController<StudyActivity> openStudy() {
        // Setup is marked complete before the app starts.
        app().getPref().edit().putBoolean(ROCV.SETTING_SETUP_COMPLETE, true).commit();
        mTrain = tab(startApp().get(), "train");
        click(mTrain, R.id.home_btnStudy);
        return startNext();
    }

    /** Picks a vehicle in the select or compare dialog, after typing a filter. */
    private static void pick(StudyActivity study, int button, String filter) {
        click(study, button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.vehicle_select_dialog_input)).setText(filter);
        // Idles so the typed filter is applied before the count is read; the filter must leave
        // exactly one row.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.getListView();
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object shown(Gallery gallery) {
        // Measures and lays out the gallery at 320 by 200 so it has a selected child view, then
        // returns that view's drawable.
        gallery.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        gallery.layout(0, 0, 320, 200);
        return ((ImageView) gallery.getSelectedView()).getDrawable();
    }

    @Test
    public void galleryExplodedViewCuesAndVehicleChoice() {
        ActivityController<StudyActivity> controller = openStudy();
        StudyActivity study = controller.get();
        // Study opens on Badger APC, with its subtitle and three cues.
        assertEquals("Badger APC", text(study, R.id.cue_panel_name));
        assertEquals("Eight-wheeled armoured personnel carrier", text(study, R.id.cue_panel_subtitle));
        assertEquals(3, ((ListView) study.findViewById(R.id.cue_panel_listview)).getCount());

        Gallery gallery = (Gallery) study.findViewById(R.id.study_image_gallery);
        // Clicking the selected gallery image swaps the gallery for the exploded view.
        gallery.performItemClick(null, gallery.getSelectedItemPosition(), 0);
        assertEquals(View.VISIBLE, study.findViewById(R.id.study_image_exploded).getVisibility());
        assertEquals(View.GONE, gallery.getVisibility());
        ImageView rightRear = (ImageView) study.findViewById(R.id.study_exploded_right_rear);
        assertNotNull(rightRear.getDrawable());
        // Clicking one exploded image returns to the gallery, which then shows that same drawable
        // instance.
        rightRear.performClick();
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(View.GONE, study.findViewById(R.id.study_image_exploded).getVisibility());
        assertSame(rightRear.getDrawable(), shown(gallery));

        // The filter her matches only Heron Truck; stopping and restarting the screen keeps that
        // vehicle and its cues.
        pick(study, R.id.study_btn_vehicle, "her");
        assertEquals("Heron Truck", text(study, R.id.cue_panel_name));
        controller.pause().stop();
        controller.restart().start().resume();
        assertEquals("Heron Truck", text(study, R.id.cue_panel_name));
        ListView cues = (ListView) study.findViewById(R.id.cue_panel_listview);
        shadowOf(cues).populateItems();
        assertTrue(texts(cues).contains("Bed\nCanvas-covered cargo bed"));
    }

    @Test
    public void vehicleWithoutCuesShowsAnEmptyCuePanel() {
        StudyActivity study = openStudy().get();
        // Deletes Heron Truck's cues straight from the targets database after Study is open, so
        // picking it shows an empty cue list.
        SQLiteDatabase targets = SQLiteDatabase.openDatabase(app().getDatabasePath("targets.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        targets.execSQL("DELETE FROM cues WHERE target_hash="
                + "(SELECT hash FROM targets WHERE long_name='Heron Truck')");
        targets.close();
        pick(study, R.id.study_btn_vehicle, "her");
        assertEquals("Heron Truck", text(study, R.id.cue_panel_name));
        assertEquals(0, ((ListView) study.findViewById(R.id.cue_panel_listview)).getCount());
    }

    private static int icon(CompareActivity compare) {
        // Resource id of the lock indicator's image, which tells locked from unlocked.
        return shadowOf(((ImageView) compare.findViewById(R.id.compare_lock_ind)).getDrawable())
                .getCreatedFromResId();
    }

    private static void move(StepGallery gallery, int position) {
        // Selects a position, lays the gallery out and idles, so selection listeners have run
        // before positions are compared.
        gallery.setSelection(position);
        shown(gallery);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void galleriesMoveTogetherWhileLockedAndEndReturnsToStudy() {
        ActivityController<StudyActivity> study = openStudy();
        // Picking cv in the compare dialog finishes Study and starts Compare with Badger APC
        // against Kestrel CV Tank, locked.
        pick(study.get(), R.id.study_btn_compare, "cv");
        assertTrue(study.get().isFinishing());
        study.pause().stop().destroy();
        CompareActivity compare = this.<CompareActivity>startNext().get();

        assertEquals("Badger APC", text(compare, R.id.compare_image_label));
        assertEquals("Kestrel CV Tank", text(compare, R.id.compare_image_label2));
        assertEquals(R.drawable.locked, icon(compare));
        StepGallery g1 = (StepGallery) compare.findViewById(R.id.compare_image_gallery);
        StepGallery g2 = (StepGallery) compare.findViewById(R.id.compare_image_gallery2);
        // While locked, moving the first gallery three steps moves the second to the same
        // position.
        move(g1, g1.getSelectedItemPosition() + 3);
        assertEquals(g1.getSelectedItemPosition(), g2.getSelectedItemPosition());
        // A fling moves one image, and the locked gallery with it.
        int position = g1.getSelectedItemPosition();
        g1.onFling(null, null, -8000f, 0f);
        shown(g1);
        // Idling for a second lets the fling settle before positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(position + 1, g1.getSelectedItemPosition());
        assertEquals(position + 1, g2.getSelectedItemPosition());

        // Tapping the lock indicator unlocks the galleries; the first then moves two steps while
        // the second stays put.
        click(compare, R.id.compare_lock_ind);
        assertEquals(R.drawable.unlocked, icon(compare));
        int before = g2.getSelectedItemPosition();
        move(g1, before + 2);
        assertEquals(before, g2.getSelectedItemPosition());

        // Clicking the second gallery opens the exploded view labelled with the second vehicle;
        // clicking its left image returns to that gallery showing the same image.
        g2.performItemClick(null, g2.getSelectedItemPosition(), 0);
        assertEquals(View.VISIBLE, compare.findViewById(R.id.compare_image_exploded).getVisibility());
        assertEquals("Kestrel CV Tank", text(compare, R.id.compare_exploded_label));
        ImageView left = (ImageView) compare.findViewById(R.id.compare_image_exploded)
                .findViewById(R.id.study_exploded_left);
        left.performClick();
        assertEquals(View.VISIBLE, g2.getVisibility());
        assertEquals(left.getDrawable(), shown(g2));

        // End closes Compare, clears the compare flag and starts Study.
        click(compare, R.id.compare_btn_end);
        assertTrue(compare.isFinishing());
        assertFalse(app().getPref().getBoolean(ROCV.SETTING_STUDY_COMPARE, true));
        assertEquals(StudyActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void compareSurvivesARotationAndReturnsToStudyWhenAVehicleLeavesTheSet() {
        ActivityController<StudyActivity> study = openStudy();
        pick(study.get(), R.id.study_btn_compare, "cv");
        study.pause().stop().destroy();
        ActivityController<CompareActivity> compare = startNext();
        StepGallery g2 = (StepGallery) compare.get().findViewById(R.id.compare_image_gallery2);
        g2.performItemClick(null, g2.getSelectedItemPosition(), 0);
        // Recreating keeps the exploded view open with its label.
        compare.recreate();
        assertEquals(View.VISIBLE, compare.get().findViewById(R.id.compare_image_exploded).getVisibility());
        assertEquals("Kestrel CV Tank", text(compare.get(), R.id.compare_exploded_label));
        compare.pause().stop().destroy();

        // Removes the second vehicle's key from the current set, so the compare screen opened by
        // Study finishes at once and starts Study.
        app().getCurSet().getList().remove(app().getPref().getString(ROCV.SETTING_STUDY_VEHICLE2, null));
        click(mTrain, R.id.home_btnStudy);
        CompareActivity reopened = this.<CompareActivity>startNext().get();
        assertTrue(reopened.isFinishing());
        assertEquals(StudyActivity.class.getName(), nextIntent().getComponent().getClassName());
    }
}
