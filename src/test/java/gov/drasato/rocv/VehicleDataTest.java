/*
 * Tests the vehicle data layer: the one default set in the user database, the Targets content
 * provider answering projections, selections, arguments and sort orders for targets, images and
 * cues, the ordering of TargetVariant and its comparators, and StepGallery views that follow each
 * other's selection while linked. The hashes helper supplies the expected hash lists and lookups
 * that the other tests compare against.
 */
package gov.drasato.rocv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VehicleDataTest extends AppTestBase {

    /**
     * Queries only the hash column, sorted by long_name ascending; a null selection returns every
     * target. The cursor is closed once all rows are read.
     */
    private List<String> hashes(String selection, String[] args) {
        List<String> out = new ArrayList<String>();
        Cursor c = app().getContentResolver().query(Targets.TARGETS_URI, new String[] { "hash" },
                selection, args, "long_name ASC");
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        return out;
    }

    @Test
    public void defaultSetIsProtectedAndHoldsEveryVehicle() {
        Cursor c = app().getUserDB().rawQuery("SELECT * FROM sets", null);
        // A fresh database holds exactly one set row, which is read back into a VehicleSet.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        VehicleSet set = new VehicleSet(c);
        c.close();
        assertTrue(set.isProtected());
        // The set's list equals every target hash in long_name order, so the default set holds
        // every vehicle in that order.
        assertEquals(hashes(null, null), set.getList());
        // The stored hash must match one recomputed from the current list by genHash.
        assertEquals(set.genHash(), set.getHash());
        assertEquals(-1, set.getTCLastTotal());
        assertEquals(-1, set.getVDLastTotal());
    }

    @Test
    public void providerAnswersSelectionArgumentsAndOrder() {
        Cursor c = app().getContentResolver().query(Targets.TARGETS_URI,
                new String[] { "long_name", "variant" }, "target_type=? AND origin=?",
                new String[] { "Tank", "Northland" }, "long_name DESC");
        assertEquals(2, c.getColumnCount());
        List<String> names = new ArrayList<String>();
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        // Only Northland tanks match. The descending sort puts "Kestrel Tank" before "Kestrel CV
        // Tank", because after "Kestrel " the letter T sorts after C.
        assertEquals(Arrays.asList("Kestrel Tank", "Kestrel CV Tank"), names);

        String hash = hashes("long_name=?", new String[] { "Heron Truck" }).get(0);
        Cursor images = app().getContentResolver().query(Targets.IMAGES_URI,
                new String[] { "aspect" }, "target_hash=?", new String[] { hash }, "aspect ASC");
        // The truck's hash, found by name, selects eight image rows and at least two cue rows.
        assertEquals(8, images.getCount());
        images.close();
        Cursor cues = app().getContentResolver().query(Targets.CUES_URI, null, "target_hash=?",
                new String[] { hash }, null);
        assertTrue(cues.getCount() >= 2);
        cues.close();
    }

    private static TargetVariant vehicle(String name, String origin, String type) {
        return new TargetVariant().setName(name).setOrigin(origin).setTargetType(type);
    }

    /**
     * Works because toString returns the variant's name, as the assertions below show.
     */
    private static List<String> names(List<TargetVariant> list) {
        List<String> out = new ArrayList<String>();
        for (TargetVariant t : list) {
            out.add(t.toString());
        }
        return out;
    }

    @Test
    public void comparatorsSortByNameOriginAndType() {
        List<TargetVariant> list = new ArrayList<TargetVariant>(Arrays.asList(
                vehicle("delta", "North", "Tank"), vehicle("Alpha", "South", "Truck"),
                vehicle("charlie", "North", "Truck"), vehicle("Bravo", "South", "Tank")));
        Collections.sort(list);
        assertEquals(Arrays.asList("Alpha", "Bravo", "charlie", "delta"), names(list));
        Collections.sort(list, new TargetVariant.OriginComparator());
        // Ties are broken by name: the North vehicles charlie and delta come first in name order,
        // then the South vehicles Alpha and Bravo.
        assertEquals(Arrays.asList("charlie", "delta", "Alpha", "Bravo"), names(list));
        Collections.sort(list, new TargetVariant.TypeComparator());
        // Going by name order again within each type gives the tanks Bravo and delta, then the
        // trucks Alpha and charlie. A stable sort keeping the prior order would have put delta
        // first, so the comparator itself compares names.
        assertEquals(Arrays.asList("Bravo", "delta", "Alpha", "charlie"), names(list));
        Collections.sort(list, new TargetVariant.NameComparator());
        assertEquals(Arrays.asList("Alpha", "Bravo", "charlie", "delta"), names(list));
    }

    /**
     * Gives the gallery five items and makes it the activity's content view at 200 by 100, so it
     * has a parent view that the second gallery is added to.
     */
    private static StepGallery gallery(CompareActivity activity) {
        StepGallery g = new StepGallery(activity, null);
        g.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                Arrays.asList("a", "b", "c", "d", "e")));
        activity.setContentView(g, new ViewGroup.LayoutParams(200, 100));
        return g;
    }

    @Test
    public void linkedGalleriesFollowEachOtherUntilUnlinked() {
        CompareActivity activity = Robolectric.buildActivity(CompareActivity.class).get();
        StepGallery g1 = gallery(activity);
        StepGallery g2 = new StepGallery(activity, null);
        // Sharing one adapter keeps positions the same in both galleries, so a followed selection
        // means the same item.
        g2.setAdapter(g1.getAdapter());
        ((ViewGroup) g1.getParent()).addView(g2, new ViewGroup.LayoutParams(200, 100));
        // Linking both ways lets a selection in either gallery move the other.
        g1.link(g2);
        g2.link(g1);

        g1.setSelection(3);
        // Running the main looper's queued work before reading the other gallery's position lets
        // any posted follow-up take effect.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, g2.getSelectedItemPosition());
        g2.setSelection(1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, g1.getSelectedItemPosition());

        g1.link(null);
        g2.link(null);
        g1.setSelection(4);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // With both links cleared, g2 stays at position 1 while g1 moves to 4.
        assertEquals(1, g2.getSelectedItemPosition());
    }
}
