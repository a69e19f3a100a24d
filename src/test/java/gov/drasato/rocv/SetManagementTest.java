/*
 * Exercises the set-management screen. It checks how rows show each stored set, and that tapping a
 * row picks the current set. It also checks which menu items a protected set and a user set offer,
 * how copies are named and refused, and that deletion is confirmed first. Helpers find a row by
 * the cursor's name column, long-press it to open its menu and pick an item, returning whatever
 * dialog that item opened.
 */
package gov.drasato.rocv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SetManagementTest extends AppTestBase {

    private SetMgmtActivity openSets() {
        SetupActivity setup = tab(startApp().get(), "settings");
        click(setup, R.id.setup_set_btn);
        return this.<SetMgmtActivity>startNext().get();
    }

    /**
     * Returns the first row whose name column matches, or -1 if none does.
     */
    private static int row(SetMgmtActivity sets, String name) {
        ListView list = sets.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor c = (Cursor) list.getItemAtPosition(i);
            if (c.getString(c.getColumnIndex("name")).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Long-presses a set and returns its menu. */
    private static AlertDialog menu(SetMgmtActivity sets, String name) {
        ListView list = sets.getListView();
        // Calls the long-click listener with a null view; row must find the name for the position
        // to be a real row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(sets, name), 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog choose(AlertDialog menu, int item) {
        shadowOf(menu).clickOnItem(item);
        // Idles the main looper so the chosen item's work runs and any dialog it opens becomes the
        // latest.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * copyItem is the menu index of Copy, which is 1 in both the protected and the user menus used
     * here.
     */
    private static AlertDialog copy(SetMgmtActivity sets, String name, int copyItem) {
        return choose(menu(sets, name), copyItem);
    }

    @Test
    public void listShowsEachSetAndTapSelectsIt() {
        // Adds a user set directly, so the list holds the default set plus this one.
        app().getUserDB().execSQL("INSERT INTO sets (name, items, note, date_created) "
                + "VALUES ('Tanks', 'a,b', 'Only tanks', '2000-01-01 00:00:00')");
        SetMgmtActivity sets = openSets();
        ListView list = sets.getListView();
        assertEquals(2, list.getCount());
        shadowOf(list).populateItems();
        assertEquals("All Vehicles", ((TextView) list.getChildAt(0).findViewById(R.id.set_list_item_name)).getText().toString());
        // The default set reports five items and is marked default; the added set's two
        // comma-separated keys show as 2 items.
        assertEquals("5 items, default", ((TextView) list.getChildAt(0).findViewById(R.id.set_list_item_info)).getText().toString());
        assertEquals("2 items", ((TextView) list.getChildAt(1).findViewById(R.id.set_list_item_info)).getText().toString());
        assertEquals("Only tanks", ((TextView) list.getChildAt(1).findViewById(R.id.set_list_item_description)).getText().toString());

        // Tapping a set stores its _id as the current-set preference and closes the screen.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Cursor tanks = (Cursor) list.getItemAtPosition(1);
        assertEquals(tanks.getString(tanks.getColumnIndex("_id")), app().getPref().getString(ROCV.PREF_SET, null));
        assertTrue(sets.isFinishing());
    }

    @Test
    public void protectedSetOffersDetailsAndCopyAndCopiesGetUniqueNames() {
        SetMgmtActivity sets = openSets();
        AlertDialog menu = menu(sets, "All Vehicles");
        // A protected set's menu has no Delete item.
        assertArrayEquals(new String[] { "Details", "Copy", "Cancel" }, shadowOf(menu).getItems());

        AlertDialog copy = choose(menu, 1);
        // The copy dialog's view is an EditText holding a suggested name; a second copy of the
        // same set gets the (2) suffix because the first name is taken.
        assertEquals("Copy of All Vehicles", ((EditText) shadowOf(copy).getView()).getText().toString());
        press(copy, DialogInterface.BUTTON_POSITIVE);
        copy = copy(sets, "All Vehicles", 1);
        assertEquals("Copy of All Vehicles (2)", ((EditText) shadowOf(copy).getView()).getText().toString());

        ((EditText) shadowOf(copy).getView()).setText("Copy of All Vehicles ");
        // A trailing space does not make the name distinct, so the copy is refused and the list
        // still holds two sets.
        press(copy, DialogInterface.BUTTON_POSITIVE);
        assertEquals("A set with that name already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, sets.getListView().getCount());
        // The refused name is not offered again when the next set is copied.
        copy = copy(sets, "Copy of All Vehicles", 1);
        assertEquals("Copy of Copy of All Vehicles", ((EditText) shadowOf(copy).getView()).getText().toString());
        // The negative button drops this copy without storing it.
        press(copy, DialogInterface.BUTTON_NEGATIVE);

        // The copy is the user's own: unprotected, with every vehicle.
        assertArrayEquals(new String[] { "Details", "Copy", "Delete", "Cancel" },
                shadowOf(menu(sets, "Copy of All Vehicles")).getItems());
        // The copy holds all five keys, and its protect column is 0.
        Cursor c = app().getUserDB().rawQuery("SELECT items, protect FROM sets WHERE name=?",
                new String[] { "Copy of All Vehicles" });
        c.moveToFirst();
        assertEquals(5, c.getString(0).split(",").length);
        assertEquals(0, c.getInt(1));
        c.close();
    }

    @Test
    public void deleteAsksFirst() {
        SetMgmtActivity sets = openSets();
        // Two copies give three sets: the default, Copy of All Vehicles, and Copy of All Vehicles
        // (2).
        press(copy(sets, "All Vehicles", 1), DialogInterface.BUTTON_POSITIVE);
        press(copy(sets, "All Vehicles", 1), DialogInterface.BUTTON_POSITIVE);
        // Backing out of one confirmation leaves the next one naming its own set.
        choose(menu(sets, "Copy of All Vehicles (2)"), 2).cancel();
        // Idling lets the cancelled confirmation finish before the next menu opens.
        shadowOf(Looper.getMainLooper()).idle();

        // Index 2 is Delete in a user set's menu; the set stays listed until the confirmation is
        // accepted.
        AlertDialog confirm = choose(menu(sets, "Copy of All Vehicles"), 2);
        assertEquals(3, sets.getListView().getCount());
        assertEquals("Delete the set \"Copy of All Vehicles\"?", shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, sets.getListView().getCount());
        assertEquals(-1, row(sets, "Copy of All Vehicles"));
    }

    @Test
    public void helpShowsTheScreensHelpText() {
        SetMgmtActivity sets = openSets();
        click(sets, R.id.set_mgmt_btnHelp);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sets.getString(R.string.set_mgmt_help),
                ((TextView) help.findViewById(R.id.help_dialog_text)).getText().toString());
        // Showing help leaves the screen open.
        assertFalse(sets.isFinishing());
    }
}
