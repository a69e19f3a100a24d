/*
 * Checks startup: the splash screen fills the target cache with every vehicle, and the tabs open
 * on settings until setup is complete. A second test holds the splash's background work in a
 * queue, recreates the splash, and then runs that work. This shows that a rotation starts no
 * second build and the splash still closes.
 */
package gov.drasato.rocv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTestBase {

    @Test
    public void splashCachesEveryVehicleAndTabsOpenOnSettingsUntilSetupIsComplete() {
        TabsActivity tabs = startApp().get();

        Cursor targets = app().getContentResolver().query(Targets.TARGETS_URI,
                new String[] { "hash" }, null, null, null);
        // The cache size must equal the number of target rows, and each cached vehicle needs an
        // icon.
        assertEquals(targets.getCount(), app().getTargetCache().size());
        while (targets.moveToNext()) {
            TargetVariant t = app().getTargetCache().get(targets.getString(0));
            assertNotNull(t.getIcon());
        }
        targets.close();
        assertTrue(app().isTargetCacheInitialized());
        assertNotNull(app().getPref().getString(ROCV.PREF_SET, null));
        assertEquals("All Vehicles", app().getCurSet().getName());
        assertEquals("settings", tabs.getTabHost().getCurrentTabTag());

        // With the setup flag committed, a newly built tabs activity opens on the train tab.
        app().getPref().edit().putBoolean(ROCV.SETTING_SETUP_COMPLETE, true).commit();
        TabsActivity next = Robolectric.buildActivity(TabsActivity.class).setup().get();
        assertEquals("train", next.getTabHost().getCurrentTabTag());
    }

    @Test
    public void splashRotatedWhileBuildingKeepsItsTaskAndStillCloses() {
        List<Runnable> queued = new ArrayList<Runnable>();
        // Queues AsyncTask work instead of running it, so the splash is still building while it is
        // recreated.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Robolectric.buildActivity(TabsActivity.class).setup();
        ActivityController<SplashActivity> splash = startNext();
        int tasks = queued.size();
        splash.recreate();
        // Recreating must not queue another task.
        assertEquals(tasks, queued.size());

        for (Runnable task : queued) {
            task.run();
        }
        // Running the queued tasks and idling delivers their results to the recreated splash,
        // which then finishes with five vehicles cached.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.get().isFinishing());
        assertTrue(app().isTargetCacheInitialized());
        assertEquals(5, app().getTargetCache().size());
    }
}
