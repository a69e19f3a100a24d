/*
 * Drives the set editor from the settings tab and the set-management screen under Robolectric. It
 * checks how vehicles move between the pool and the selected list, how names are validated, and
 * how rows are formatted and sorted. It also covers leaving with changes, read-only sets and help.
 * Each test reaches the editor through openNew, which stores the management screen in mSets, so
 * openNew must run before openDetails or any result hand-back. Saved sets are read back from the
 * user database and the target cache to check what the editor stored.
 */
package gov.drasato.rocv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SetEditTest extends AppTestBase {

    /**
     * Management screen that launched the editor. openNew sets it and openDetails reads it, so it
     * is null until openNew has run.
     */
    private SetMgmtActivity mSets;

    /**
     * Opens settings, then set management, then a blank editor, in that order; each click launches
     * the activity that startNext then returns.
     */
    private SetEditActivity openNew() {
        SetupActivity setup = tab(startApp().get(), "settings");
        click(setup, R.id.setup_set_btn);
        mSets = this.<SetMgmtActivity>startNext().get();
        click(mSets, R.id.set_mgmt_btnNew);
        return this.<SetEditActivity>startNext().get();
    }

    private SetEditActivity openDetails(String name) {
        ListView list = mSets.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor c = (Cursor) list.getItemAtPosition(i);
            if (c.getString(c.getColumnIndex("name")).equals(name)) {
                // Calls the long-click listener directly with a null view to open the matching
                // set's menu; item 0 of that menu opens its details.
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, 0);
            }
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Idling the main looper lets the chosen menu item start the editor before startNext
        // fetches it.
        shadowOf(Looper.getMainLooper()).idle();
        return this.<SetEditActivity>startNext().get();
    }

    /**
     * Finds a list by id and has Robolectric populate its rows, so child views match the current
     * adapter; call it again after anything that rebuilds the list.
     */
    private static ListView list(SetEditActivity edit, int id) {
        ListView list = (ListView) edit.findViewById(id);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Collects each adapter item's toString, which for these lists is the vehicle name.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            out.add(list.getItemAtPosition(i).toString());
        }
        return out;
    }

    /**
     * Clicks a row by position with no view; positions refer to the list as it is at that moment,
     * so earlier taps shift later ones.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(null, position, 0);
    }

    private static void setName(SetEditActivity edit, String name) {
        ((EditText) edit.findViewById(R.id.set_edit_fields_edit_name)).setText(name);
    }

    @Test
    public void newSetIsBuiltFromBothListsAndStored() {
        SetEditActivity edit = openNew();
        // A new set starts with the default name and a visible name field; the switch button then
        // shows the two vehicle lists.
        assertEquals("New Set", text(edit, R.id.set_edit_fields_edit_name));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.set_edit_fields_edit_name).getVisibility());
        click(edit, R.id.set_edit_btnSwitch);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.set_edit_listSelected).getVisibility());

        ListView selected = list(edit, R.id.set_edit_listSelected);
        ListView pool = list(edit, R.id.set_edit_listUnselected);
        assertEquals(0, selected.getCount());
        assertEquals(Arrays.asList("Badger APC", "Heron Truck", "Kestrel CV Tank", "Kestrel Tank",
                "Marten APC"), names(pool));
        // The pool starts as Badger, Heron, Kestrel CV, Kestrel, Marten. Tapping 3 takes Kestrel
        // Tank, tapping 0 takes Badger APC, and tapping 2 then takes Marten APC, leaving Heron and
        // Kestrel CV. The selected list comes out in name order whatever the tap order.
        tap(pool, 3);
        tap(pool, 0);
        tap(pool, 2);
        assertEquals(Arrays.asList("Badger APC", "Kestrel Tank", "Marten APC"), names(selected));
        // Tapping Marten APC in the selected list returns it to the pool, which grows from two
        // entries to three.
        tap(selected, 2);
        assertEquals(Arrays.asList("Badger APC", "Kestrel Tank"), names(selected));
        assertEquals(3, pool.getCount());

        // Switching back shows the fields again, so the name and note can be set before OK.
        click(edit, R.id.set_edit_btnSwitch);
        setName(edit, "Two");
        ((EditText) edit.findViewById(R.id.set_edit_fields_edit_note)).setText("A note");
        click(edit, R.id.set_edit_btnOk);
        assertTrue(edit.isFinishing());
        // Passes the finished editor's result back to the management screen before the database is
        // checked.
        returnResult(mSets, edit);

        Cursor c = app().getUserDB().rawQuery("SELECT * FROM sets WHERE name='Two'", null);
        assertTrue(c.moveToFirst());
        // The saved list holds keys that the target cache maps back to vehicles, here Badger APC
        // and then Kestrel Tank.
        VehicleSet set = new VehicleSet(c);
        c.close();
        assertEquals("A note", set.getNote());
        assertEquals(Arrays.asList(app().getTargetCache().get(set.getList().get(0)).getName(),
                app().getTargetCache().get(set.getList().get(1)).getName()),
                Arrays.asList("Badger APC", "Kestrel Tank"));
        // The stored hash must equal one recomputed from the saved contents, and a set built by
        // the user is not protected.
        assertEquals(set.genHash(), set.getHash());
        assertFalse(set.isProtected());
        // Two rows: the default All Vehicles set plus the new one.
        assertEquals(2, mSets.getListView().getCount());

        // Editing it again: what is saved is what the list then shows.
        edit = openDetails("Two");
        // Details reopens the saved set with its note filled in.
        assertEquals("A note", text(edit, R.id.set_edit_fields_edit_note));
        setName(edit, "Two renamed");
        click(edit, R.id.set_edit_btnOk);
        returnResult(mSets, edit);
        ListView sets = mSets.getListView();
        shadowOf(sets).populateItems();
        // Each row joins the name, the item count and the note on separate lines.
        assertTrue(texts(sets).contains("Two renamed\n2 items\nA note"));
    }

    @Test
    public void emptyOrTakenNamesAreRefused() {
        SetEditActivity edit = openNew();
        // An empty name gives the empty-name toast, and the default set's name gives the exists
        // toast; neither refusal closes the editor.
        setName(edit, "");
        click(edit, R.id.set_edit_btnOk);
        assertEquals(edit.getString(R.string.set_edit_name_empty), ShadowToast.getTextOfLatestToast());
        setName(edit, "All Vehicles");
        click(edit, R.id.set_edit_btnOk);
        assertEquals(edit.getString(R.string.set_edit_name_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void rowFormatCyclesAndSortDialogsSort() {
        SetEditActivity edit = openNew();
        click(edit, R.id.set_edit_btnSwitch);
        ListView pool = list(edit, R.id.set_edit_listUnselected);
        // First row format: name, description, origin, type and variant, each on its own line.
        assertTrue(texts(pool).contains("Kestrel CV Tank\nCommand variant of the Kestrel tank\nNorthland\nTank\nCommand\n"));
        // Each press of the config button changes the row format, so the list is fetched and
        // populated again to see the new rows.
        click(edit, R.id.set_edit_btnConfig);
        pool = list(edit, R.id.set_edit_listUnselected);
        // Second format: name, description, then a line naming Kestrel Tank.
        assertTrue(texts(pool).contains("Kestrel CV Tank\nCommand variant of the Kestrel tank\nKestrel Tank"));
        click(edit, R.id.set_edit_btnConfig);
        pool = list(edit, R.id.set_edit_listUnselected);
        // Third format puts the variant in brackets after the name, followed by Kestrel Tank.
        assertTrue(texts(pool).contains("Kestrel CV Tank (Command)\nKestrel Tank\n"));
        click(edit, R.id.set_edit_btnConfig);
        pool = list(edit, R.id.set_edit_listUnselected);
        // After the third press, the rows again hold the origin, type and variant lines of the
        // first format.
        assertTrue(texts(pool).contains("Northland\nTank\nCommand\n"));

        // A long press on the pool opens the sort dialog; sorting by type gives the APCs, then the
        // tanks, then the truck.
        pool.getOnItemLongClickListener().onItemLongClick(pool, null, 0, 0);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) sort.findViewById(R.id.set_edit_options_sort_radio_type)).setChecked(true);
        press(sort, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Badger APC", "Marten APC", "Kestrel CV Tank", "Kestrel Tank",
                "Heron Truck"), names(pool));
        // Reuses the dialog reference from the first long press; sorting by origin puts Heron
        // Truck first.
        pool.getOnItemLongClickListener().onItemLongClick(pool, null, 0, 0);
        ((RadioButton) sort.findViewById(R.id.set_edit_options_sort_radio_origin)).setChecked(true);
        press(sort, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Heron Truck", "Badger APC", "Kestrel CV Tank", "Kestrel Tank",
                "Marten APC"), names(pool));
    }

    @Test
    public void leavingAfterAChangeAsksToSave() {
        SetEditActivity edit = openNew();
        // Backing out of an untouched new set finishes at once with RESULT_CANCELED.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

        // mSets is still open, so a second editor can be started from it directly.
        click(mSets, R.id.set_mgmt_btnNew);
        edit = this.<SetEditActivity>startNext().get();
        setName(edit, "Changed");
        // Once the name has changed, back shows the save prompt instead of finishing; confirming
        // it finishes and returns the name in the result intent.
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(edit.getString(R.string.set_edit_save_before_exit_message), shadowOf(prompt).getMessage().toString());
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        assertEquals("Changed", shadowOf(edit).getResultIntent().getStringExtra(ROCV.INTEXTRA_VS_NAME));
    }

    @Test
    public void protectedSetIsReadOnly() {
        openNew();
        // The default set opens read-only: the title ends with the read-only suffix, and both OK
        // and the name field are disabled.
        SetEditActivity edit = openDetails("All Vehicles");
        assertTrue(edit.getTitle().toString().endsWith(edit.getString(R.string.set_edit_read_only)));
        assertFalse(edit.findViewById(R.id.set_edit_btnOk).isEnabled());
        assertFalse(edit.findViewById(R.id.set_edit_fields_edit_name).isEnabled());
        click(edit, R.id.set_edit_btnSwitch);
        ListView selected = list(edit, R.id.set_edit_listSelected);
        assertEquals(5, selected.getCount());
        // Tapping a selected vehicle in a read-only set leaves all five in place.
        tap(selected, 0);
        assertEquals(5, selected.getCount());
        // Back finishes without setting any result intent.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        assertNull(shadowOf(edit).getResultIntent());
    }

    @Test
    public void helpShowsTheScreensHelpText() {
        SetEditActivity edit = openNew();
        // The help button opens a dialog whose text view shows this screen's help string.
        click(edit, R.id.set_edit_btnHelp);
        assertEquals(edit.getString(R.string.set_edit_help), ((TextView) ShadowAlertDialog
                .getLatestAlertDialog().findViewById(R.id.help_dialog_text)).getText().toString());
    }
}
