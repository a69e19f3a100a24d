package gov.drasato.rocv;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does: the manifest's ROCVApplication (created by Robolectric), the
 * launcher TabsActivity with its real tab host, and the SplashActivity that the application starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTestBase.Host.class, AppTestBase.Spec.class, AppTestBase.Group.class,
        AppTestBase.Sandbox.class, AppTestBase.Dialogs.class })
public abstract class AppTestBase {

    /** Lets the framework's own TabHost code run, so each tab's activity really starts. */
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    // An empty shadow replaces Robolectric's own shadow, so the real TabSpec methods run.
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    // The ActivityGroup shadow replaces Robolectric's TabActivity shadow, so the real TabActivity
    // methods run.
    @Implements(TabActivity.class)
    public static class Group extends ShadowActivityGroup {
    }

    // The class is not public SDK API, so it is named by string. Answering false keeps every
    // started intent an ordinary activity intent.
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
            isInAndroidSdk = false)
    public static class Sandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /**
     * Robolectric's own showDialog neither creates the dialog's content before onPrepareDialog nor
     * prepares it again on each show; this runs the framework's managed dialog code instead.
     */
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity {
        @RealObject
        private Activity mReal;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls Activity's real method and bypasses this shadow, so the call cannot
            // recurse back here.
            return reflector(ManagedDialogs.class, mReal).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(ManagedDialogs.class, mReal).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, mReal).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    protected ROCVApplication app() {
        return (ROCVApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, and waits for background tasks, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds with a 10 ms sleep each, so about 10 s pass before the test fails.
        for (int i = 0; i < 1000; i++) {
            // Posted work runs before each check, so a condition set by a main-thread callback is
            // seen at once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The sleep gives background threads time to post their results to the main
                // looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached");
    }

    /** Starts the app and runs the splash until it closes; returns the tabs. */
    protected ActivityController<TabsActivity> startApp() {
        // setup() runs create, start, postCreate, resume and visible. That makes the application
        // start the splash.
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class).setup();
        ActivityController<? extends Activity> splash = startNext();
        waitFor(() -> splash.get().isFinishing());
        // The splash only marked itself finishing, so its controller must drive the rest of its
        // lifecycle.
        splash.pause().stop().destroy();
        // The train tab's set loading task.
        waitFor(() -> app().getCurSet() != null);
        return tabs;
    }

    /** Shows a tab and returns its activity. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T tab(TabsActivity tabs, String tag) {
        tabs.getTabHost().setCurrentTabByTag(tag);
        // Running the main looper lets the tab switch start or resume the tab's activity.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) tabs.getLocalActivityManager().getActivity(tag);
    }

    /** The intent of the activity most recently started, or null. */
    protected Intent nextIntent() {
        // Taking the intent removes it, so the next call returns an earlier one, or null when none
        // is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity the app asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> startNext() {
        Intent intent = nextIntent();
        try {
            // The intent must name its component. When nothing was started, the intent is null and
            // this throws NullPointerException.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands a finished activity's result back to the activity that started it. */
    protected static void returnResult(Activity caller, Activity finished) {
        // The finished activity's own intent identifies the original request, so the caller's
        // onActivityResult gets its request code with the result.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a dialog button, e.g. DialogInterface.BUTTON_POSITIVE. */
    protected static void press(AlertDialog dialog, int which) {
        // getButton returns null until the dialog has been shown.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every visible text of a view tree, one per line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // An invisible or gone view is skipped with its whole subtree.
        if (view.getVisibility() == View.VISIBLE) {
            // Empty texts add no line.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
