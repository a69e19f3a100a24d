/*
 * Tests the train tab: its three buttons start the study screen and the two challenge portals, and
 * its checks refuse to start a mode when the current vehicle set is too small. A private helper
 * stores the setup-complete flag and then opens the train tab.
 */
package gov.drasato.rocv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TrainTest extends AppTestBase {

    private TrainActivity train() {
        app().getPref().edit().putBoolean(ROCV.SETTING_SETUP_COMPLETE, true).commit();
        return tab(startApp().get(), "train");
    }

    @Test
    public void buttonsOpenStudyAndBothChallengePortals() {
        TrainActivity train = train();
        click(train, R.id.home_btnStudy);
        assertEquals(StudyActivity.class.getName(), nextIntent().getComponent().getClassName());
        click(train, R.id.home_btnTimedSignature);
        assertEquals(TimedChallengePortalActivity.class.getName(), nextIntent().getComponent().getClassName());
        click(train, R.id.home_btnVehicleDiscrimination);
        assertEquals(VehicleDiscPortalActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void challengesNeedTwoVehiclesAndEveryModeNeedsAVehicle() {
        // Cuts the items column of every set to its first 32 characters; the assertions below show
        // this leaves a set that is too small for either challenge but still accepted for study.
        app().getUserDB().execSQL("UPDATE sets SET items=substr(items, 1, 32)");
        TrainActivity train = train();
        click(train, R.id.home_btnTimedSignature);
        assertEquals(train.getString(R.string.not_enough_vehicles), ShadowToast.getTextOfLatestToast());
        click(train, R.id.home_btnVehicleDiscrimination);
        assertEquals(train.getString(R.string.not_enough_vehicles), ShadowToast.getTextOfLatestToast());
        // Neither refused click started an activity; each only showed the not_enough_vehicles
        // toast.
        assertNull(nextIntent());
        click(train, R.id.home_btnStudy);
        assertEquals(StudyActivity.class.getName(), nextIntent().getComponent().getClassName());

        // An empty vehicle list makes even study refuse, this time with the setup_invalid_set
        // toast and again with no intent.
        app().getCurSet().setVehicles("");
        click(train, R.id.home_btnStudy);
        assertEquals(train.getString(R.string.setup_invalid_set), ShadowToast.getTextOfLatestToast());
        assertNull(nextIntent());
    }
}
