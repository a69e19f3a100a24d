/*
 * Checks the settings tab: entering a user name, choosing a branch, and when setup counts as
 * complete. Name input is trimmed, and blank input is refused. The branch is stored as a number
 * and shown as a seal image. The setup-complete flag is set once the train tab opens with a set
 * that has vehicles, and it stays unset while the set has none.
 */
package gov.drasato.rocv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    /**
     * Returns the resource id the view's drawable was created from, which identifies the image
     * shown.
     */
    private static int drawn(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static AlertDialog open(SetupActivity setup, int button) {
        click(setup, button);
        // Takes the dialog the button opened; the cast holds for the name and branch dialogs used
        // here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void nameBranchAndSetAreShownAndSetupCompletesWithAValidSet() {
        TabsActivity tabs = startApp().get();
        SetupActivity setup = tab(tabs, "settings");
        assertEquals("All Vehicles", text(setup, R.id.setup_set_value));

        AlertDialog name = open(setup, R.id.setup_username_btn);
        ((EditText) name.findViewById(255)).setText("  Pat  ");
        press(name, DialogInterface.BUTTON_POSITIVE);
        // Spaces around the name are trimmed before it is shown and stored.
        assertEquals("Pat", text(setup, R.id.setup_username_value));
        assertEquals("Pat", app().getPref().getString(ROCV.PREF_NAME, null));

        AlertDialog branch = open(setup, R.id.setup_branch_btn);
        ((RadioButton) branch.findViewById(R.id.branch_dialog_radio_navy)).setChecked(true);
        press(branch, DialogInterface.BUTTON_POSITIVE);
        // Choosing navy stores 2 as the branch and shows the navy seal.
        assertEquals(2, app().getPref().getInt(ROCV.PREF_BRANCH, 0));
        assertEquals(R.drawable.seal_navy, drawn((ImageView) setup.findViewById(R.id.setup_branch_value)));

        assertFalse(app().getPref().getBoolean(ROCV.SETTING_SETUP_COMPLETE, false));
        // Opening the train tab with a set that has vehicles marks setup complete, and that screen
        // shows the same seal.
        TrainActivity train = tab(tabs, "train");
        assertTrue(app().getPref().getBoolean(ROCV.SETTING_SETUP_COMPLETE, false));
        assertEquals(R.drawable.seal_navy, drawn((ImageView) train.findViewById(R.id.home_imgSeal)));
    }

    @Test
    public void blankNameIsRefused() {
        SetupActivity setup = tab(startApp().get(), "settings");
        AlertDialog name = open(setup, R.id.setup_username_btn);
        ((EditText) name.findViewById(255)).setText("   ");
        press(name, DialogInterface.BUTTON_POSITIVE);
        // A blank name keeps the earlier value User and shows a toast.
        assertEquals("User", text(setup, R.id.setup_username_value));
        assertEquals("User name cannot be blank!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setWithoutVehiclesLeavesSetupIncomplete() {
        // Empties every set's items, so the current set has no vehicles when the app starts.
        app().getUserDB().execSQL("UPDATE sets SET items=''");
        TabsActivity tabs = startApp().get();
        tab(tabs, "settings");
        tab(tabs, "info");
        assertFalse(app().getPref().getBoolean(ROCV.SETTING_SETUP_COMPLETE, false));
    }
}
