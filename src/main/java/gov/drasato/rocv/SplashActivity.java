/*
 * Shows a splash screen while a background task fills the application's target cache from the
 * targets content provider, one entry per target row keyed by its hash and given an icon when a
 * matching image row exists, then finishes the activity. The task outlives configuration changes:
 * the old instance detaches it and returns itself as the retained object, and the new instance's
 * onCreate reattaches it, so progress and completion go to the current screen. When the cache is
 * already initialized, onCreate calls buildCacheComplete straight away and no task is started.
 */
package gov.drasato.rocv;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

public class SplashActivity extends ROCVActivity {
    private BuildCacheTask buildCacheTask = null;
    /**
     * Holds the previous instance only during onCreate; it is cleared once its task is taken over
     * so the old activity is not referenced afterwards.
     */
    private SplashActivity mOldActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The previous instance returned itself from onRetainNonConfigurationInstance; it is
        // non-null only after a configuration change, and its running task is taken over.
        mOldActivity = (SplashActivity) getLastNonConfigurationInstance();
        if (mOldActivity != null) {          
            buildCacheTask = mOldActivity.buildCacheTask;
            if (buildCacheTask != null) {
                buildCacheTask.attach(this);
            }
            mOldActivity = null;
        }

        setContentView(R.layout.splash);

        setHelpString(R.string.splash_help);
        
        // The fade-in runs only on a fresh start, not when the screen is rebuilt after a
        // configuration change.
        if (getLastNonConfigurationInstance() == null) {
            Animation anim = AnimationUtils.loadAnimation(this,
                    R.anim.fade_in_slow);
            findViewById(R.id.splash_root).startAnimation(anim);
        }

        // Skip building the cache if it is already initialized.
        if (app.isTargetCacheInitialized() && app.getTargetCache() != null) {
            buildCacheComplete();
        } else if (buildCacheTask == null) {
            buildCacheTask = new BuildCacheTask(this);
            buildCacheTask.execute();
        }
    }
    
    public void buildCacheProgress(int progress) {
        ((ProgressBar) findViewById(R.id.loading_progress)).setProgress(progress);
    }

    /**
     * Reached either from onCreate when the cache is ready or from the task's onPostExecute; it
     * releases the task, records the cache as initialized and closes the splash screen with a
     * fade.
     */
    public void buildCacheComplete() {
        if (buildCacheTask != null) {
            buildCacheTask.detach();
        }
        buildCacheTask = null;
        app.setCacheInitState(true);
        findViewById(R.id.loading_progress).setVisibility(View.GONE);
        findViewById(R.id.loading_text).setVisibility(View.GONE);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaching means progress and completion callbacks that arrive before the new instance
        // attaches are ignored instead of touching the destroyed activity.
        if (buildCacheTask != null) {
            buildCacheTask.detach();
        }
        return this;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private static class BuildCacheTask extends AsyncTask<Void, Integer, Void> {
        private static final String ICON_ASPECT = "RF";
        private static final long UPDATE_INTERVAL = 500; // Update interval in ms (0.5 seconds)
        
        /**
         * mMax is never changed from 100, so n == mMax forces one progress update at the hundredth
         * row regardless of timing.
         */
        private int mMax = 100;
        /**
         * Starting at 0 makes the first row publish progress as soon as device uptime exceeds the
         * interval.
         */
        private long mLastUpdate = 0;
        
        private SplashActivity mActivity = null;
        private Resources mResources = null;
        private ContentResolver mContentResolver = null;
        
        /**
         * The application's shared cache is filled in place; the task only borrows the reference
         * and drops it in onPostExecute.
         */
        Hashtable<String, TargetVariant> mTargetCache;
        private Cursor mCursor;

        public BuildCacheTask(SplashActivity activity) {
            attach(activity);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so it can open the target cursor and set the bar's maximum to
            // the row count, letting each published n map directly onto the bar.
            if (isAttached()) {
                mTargetCache = mActivity.app.getTargetCache();
                mContentResolver = mActivity.app.getContentResolver();
                mResources = mActivity.app.getResources();
                Log.v("ROCV", "Opening DB");
                mCursor = mActivity.getContentResolver().query(Targets.TARGETS_URI, 
                        new String[] {"long_name", "family", "origin", "target_type", "short_name", "variant", "venue", "subtitle", "preferred", "hash"}, 
                        null, 
                        null,
                        "long_name ASC");
                Log.v("ROCV", "Done opening DB");
                ((ProgressBar) mActivity.findViewById(R.id.loading_progress)).setMax(mCursor.getCount());
            }            
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Clearing first drops entries left from an earlier build before the rows are
            // re-added.
            mTargetCache.clear();
            
            BitmapFactory.Options opts = new BitmapFactory.Options();
            
            // Sets temp storage
            opts.inTempStorage = new byte[16 * 1024];
                        
            // Sets scale factor to 1/4 size to save memory.
            opts.inSampleSize = 4;
            int n = 0;
            	            
            if (mCursor.moveToFirst()) {
                do {
                    TargetVariant t = new TargetVariant();
                    t.setName(mCursor.getString(0))
                        .setFamily(mCursor.getString(1))
                        .setOrigin(mCursor.getString(2))
                        .setTargetType(mCursor.getString(3))
                        .setShortName(mCursor.getString(4))
                        .setVariant(mCursor.getString(5))
                        .setVenue(mCursor.getString(6))
                        .setSubtitle(mCursor.getString(7))
                        .setPreferred(mCursor.getInt(8))
                        .setHash(mCursor.getString(9));
                    
                    // Each target row needs its own image query; only the first row matching its
                    // hash and the icon aspect is decoded.
                    Cursor cur_image = mContentResolver.query(Targets.IMAGES_URI, 
                            new String[] { "data" }, 
                            "target_hash=? AND aspect=?", 
                            new String[] {mCursor.getString(mCursor.getColumnIndex("hash")), ICON_ASPECT}, 
                            null);

                    // A target with no matching image is still cached, just without an icon.
                    if (cur_image.moveToFirst()) {                           
                        // The Variant.setIcon method expects a Drawable object, so we'll decode a 
                        // Bitmap, and then turn that Bitmap into a Drawable for setIcon
                        Bitmap bmp = BitmapFactory.decodeStream(
                                new ByteArrayInputStream(cur_image.getBlob(0)), 
                                null, 
                                opts);
                        t.setIcon(new BitmapDrawable(mResources, bmp));
                    }
                    cur_image.close();
                    
                    // Add the variant info to the cache
                    String key = mCursor.getString(mCursor.getColumnIndex("hash"));
                    // Entries are keyed by hash, so a later row with the same hash replaces the
                    // earlier one in long_name order.
                    mTargetCache.put(key, t);
                    n++;
                    
                    long now = SystemClock.uptimeMillis();
                    // Progress is throttled: at 10 ms per row, an update is published roughly
                    // every 51 rows, once more than 500 ms have passed.
                    if (now - mLastUpdate > UPDATE_INTERVAL || n == mMax) {
                        mLastUpdate = now;
                        publishProgress(n);
                    }
                } while (mCursor.moveToNext());
            }
            
            mCursor.close();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // While detached during a configuration change, progress values are dropped; the next
            // update after reattaching restores the bar.
            if (isAttached()) {
                mActivity.buildCacheProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // References are cleared so the finished task keeps no cache, cursor or resources
            // alive.
            mResources = null;
            mContentResolver = null;
            mTargetCache = null;
            mCursor = null;
            if (isAttached()) {
                mActivity.buildCacheComplete();
            }
            detach();
        }

        public boolean isAttached() {
            return mActivity != null;
        }

        public void detach() {
            mActivity = null;
        }

        public void attach(SplashActivity activity) {
            mActivity = activity;
        }

    }
}
