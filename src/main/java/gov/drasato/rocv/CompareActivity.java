/*
 * Shows two vehicles from the current set side by side, each in its own near-endless gallery of
 * eight aspect images, plus an exploded view that lays out all eight aspects of one vehicle at
 * once. onResume reads the two vehicle hashes from shared preferences and checks them against the
 * current set. It then either returns to StudyActivity or builds a BrowserVehicle for each slot
 * through loadVehicle, which queries the content provider and attaches an AspectAdapter. Tapping a
 * gallery item opens the exploded view for that slot, and tapping an exploded tile returns to the
 * galleries at that aspect. onPause writes the hashes and both gallery positions back for the next
 * onResume.
 */
package gov.drasato.rocv;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * This class represents the activity for comparing two vehicles side by side.
 */
public class CompareActivity extends ROCVActivity implements View.OnClickListener, 
        AdapterView.OnItemClickListener {

    /**
     * Vehicle shown in the first gallery slot. It is rebuilt on each loadVehicle call for slot 1
     * and read by switchToExploded when mExplodedSlot is 1.
     */
    private BrowserVehicle mVehicle = null;
    /**
     * Vehicle loaded into the second gallery slot.
     */
    private BrowserVehicle mVehicle2 = null;
    /**
     * When true, the two galleries are linked to each other and aspect taps move both. It starts
     * locked and is toggled by the lock indicator, and it is kept only in this field, not in
     * preferences or the bundle.
     */
    private boolean mLockViews = true;
    private static final int VIEW_GALLERY = 1;
    private static final int VIEW_EXPLODED = 2;
    /**
     * Holds VIEW_GALLERY or VIEW_EXPLODED once a switch method has run, and -1 before that;
     * loadVehicle treats -1 like VIEW_GALLERY.
     */
    private int mCurView = -1;

    /*
     * Variables used for auto-save feature
     */
    private String mCurVehicle = null;
    /**
     * Hashes of the vehicles in slots 1 and 2 as read in onResume and written back in onPause;
     * null means the slot is empty.
     */
    private String mCurVehicle2 = null;
    private int mExplodedSlot = 1;  // 1 => Slot 1; 2 => Slot 2

    /** Called when the activity is restored from auto-save state */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the view mode and exploded slot so that loadVehicle, run later from onResume,
        // reopens the same mode. The vehicle hashes read here are replaced by the preference
        // values in onResume.
        mCurView = savedInstanceState.getInt(ROCV.SETTING_STUDY_VIEW);
        mExplodedSlot = savedInstanceState.getInt(ROCV.SETTING_STUDY_EXPLODED);
        mCurVehicle = savedInstanceState.getString(ROCV.SETTING_STUDY_VEHICLE);
        mCurVehicle2 = savedInstanceState.getString(ROCV.SETTING_STUDY_VEHICLE2);
    }

    /** Called when the activity should auto-save some state information */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ROCV.SETTING_STUDY_VIEW, mCurView);
        int index = ((Gallery) this.findViewById(R.id.compare_image_gallery)).getSelectedItemPosition();
        outState.putInt(ROCV.SETTING_STUDY_ASPECT, index);
        outState.putInt(ROCV.SETTING_STUDY_EXPLODED, mExplodedSlot);
        outState.putString(ROCV.SETTING_STUDY_VEHICLE, mCurVehicle);
        outState.putString(ROCV.SETTING_STUDY_VEHICLE2, mCurVehicle2);
    }
    
    @Override
    public void onPause() {
        // Persists both hashes and both gallery positions before calling super. onResume reads the
        // hashes back, and loadVehicle restores the positions in gallery mode; commit writes
        // synchronously.
        SharedPreferences.Editor e = app.getPref().edit();
        e.putString(ROCV.SETTING_STUDY_VEHICLE, mCurVehicle)
         .putString(ROCV.SETTING_STUDY_VEHICLE2, mCurVehicle2)
         .putInt(ROCV.SETTING_STUDY_ASPECT, ((Gallery) this.findViewById(R.id.compare_image_gallery)).getSelectedItemPosition())
         .putInt(ROCV.SETTING_STUDY_ASPECT2, ((Gallery) this.findViewById(R.id.compare_image_gallery2)).getSelectedItemPosition());
        e.commit();
        super.onPause();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setHelpString(R.string.study_help);
        
        // Setup UI
        setContentView(R.layout.compare);

        // Register callbacks
        this.findViewById(R.id.compare_btn_end).setOnClickListener(this);
        // The lock indicator and the eight exploded tiles all share onClick. The galleries get
        // their item listener in loadVehicle, once they have an adapter.
        this.findViewById(R.id.compare_lock_ind).setOnClickListener(this);
        View exploded = this.findViewById(R.id.compare_image_exploded);
        exploded.findViewById(R.id.study_exploded_front).setOnClickListener(this);
        exploded.findViewById(R.id.study_exploded_right_front).setOnClickListener(this);
        exploded.findViewById(R.id.study_exploded_right).setOnClickListener(this);
        exploded.findViewById(R.id.study_exploded_right_rear).setOnClickListener(this);
        exploded.findViewById(R.id.study_exploded_rear).setOnClickListener(this);
        exploded.findViewById(R.id.study_exploded_left_rear).setOnClickListener(this);
        exploded.findViewById(R.id.study_exploded_left).setOnClickListener(this);
        exploded.findViewById(R.id.study_exploded_left_front).setOnClickListener(this);
    }

    /** Called whenever the activity recieves focus */
    @Override
    public void onResume() {
        super.onResume();
        
        // If activity is being reloaded, restore previous state
        mCurVehicle = app.getPref().getString(ROCV.SETTING_STUDY_VEHICLE, null);
        // A stored first vehicle that is no longer in the current set clears both slots, so the
        // check below sends the user back to the study screen.
        if (mCurVehicle != null && !app.getCurSet().getList().contains(mCurVehicle)) {
            mCurVehicle = null;
            mCurVehicle2 = null;
        }
        else {
            // The second hash is dropped only when it is missing from the current set; the first
            // slot is kept.
            mCurVehicle2 = app.getPref().getString(ROCV.SETTING_STUDY_VEHICLE2, null);
            if (mCurVehicle2 != null) {
                if (!app.getCurSet().getList().contains(mCurVehicle2)) {
                    mCurVehicle2 = null;
                }
            }
        }
        
        // Nothing to compare, so stale positions are removed before leaving; otherwise a later
        // comparison would open at these positions. Either slot missing leaves nothing to compare.
        if (mCurVehicle == null || mCurVehicle2 == null) {
            app.getPref().edit()
                .remove(ROCV.SETTING_STUDY_ASPECT)
                .remove(ROCV.SETTING_STUDY_ASPECT2)
                .commit();
            toStudy();
        }
        else {
            // Slot 1 loads first. In exploded mode only the slot 2 call switches the view, at a
            // point when both vehicles exist.
            loadVehicle(mCurVehicle, 1);
            loadVehicle(mCurVehicle2, 2);
            StepGallery g1 = (StepGallery) this.findViewById(R.id.compare_image_gallery);
            StepGallery g2 = (StepGallery) this.findViewById(R.id.compare_image_gallery2);
            // Re-applies the current lock state to the indicator and the galleries on every
            // resume, matching the toggle in onClick.
            if (mLockViews) {
                ((ImageView) this.findViewById(R.id.compare_lock_ind)).setImageResource(R.drawable.locked);
                g1.link(g2);
                g2.link(g1);
            }
            else {
                ((ImageView) this.findViewById(R.id.compare_lock_ind)).setImageResource(R.drawable.unlocked);
                g1.link(null);
                g2.link(null);
            }
        }
    }

    /**
     * Clears the compare flag in preferences, then opens StudyActivity with a fade and finishes
     * this activity.
     */
    private void toStudy() {
        app.getPref().edit().putBoolean(ROCV.SETTING_STUDY_COMPARE, false).commit();
        Intent i = new Intent(this, StudyActivity.class);
        this.startActivity(i);
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        this.finish();
    }

    /** Called whenever a button inside this activity is tapped */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.compare_btn_end:
                toStudy();
                break;
            case R.id.compare_lock_ind:
                // Flips the lock and applies the same linking as onResume: each gallery is linked
                // to the other, or both are linked to null.
                mLockViews = !mLockViews;
                StepGallery g1 = (StepGallery) this.findViewById(R.id.compare_image_gallery);
                StepGallery g2 = (StepGallery) this.findViewById(R.id.compare_image_gallery2);
                if (mLockViews) {
                    ((ImageView) this.findViewById(R.id.compare_lock_ind)).setImageResource(R.drawable.locked);
                    g1.link(g2);
                    g2.link(g1);
                }
                else {
                    ((ImageView) this.findViewById(R.id.compare_lock_ind)).setImageResource(R.drawable.unlocked);
                    g1.link(null);
                    g2.link(null);
                }
                break;
            // Each exploded tile selects its aspect in gallery mode; which galleries move depends
            // on mLockViews.
            case R.id.study_exploded_front:
                switchToGallery(BrowserVehicle.ASPECT_FRONT);
                break;
            case R.id.study_exploded_right_front:
                switchToGallery(BrowserVehicle.ASPECT_RIGHT_FRONT);
                break;
            case R.id.study_exploded_right:
                switchToGallery(BrowserVehicle.ASPECT_RIGHT);
                break;
            case R.id.study_exploded_right_rear:
                switchToGallery(BrowserVehicle.ASPECT_RIGHT_REAR);
                break;
            case R.id.study_exploded_rear:
                switchToGallery(BrowserVehicle.ASPECT_REAR);
                break;
            case R.id.study_exploded_left_rear:
                switchToGallery(BrowserVehicle.ASPECT_LEFT_REAR);
                break;
            case R.id.study_exploded_left:
                switchToGallery(BrowserVehicle.ASPECT_LEFT);
                break;
            case R.id.study_exploded_left_front:
                switchToGallery(BrowserVehicle.ASPECT_LEFT_FRONT);
                break;
        }
    }

    /** Called whenever an item in a gallery is tapped */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Records which gallery was tapped so that switchToExploded shows that slot's vehicle; the
        // tapped position itself is not used.
        if (parent.getId() == R.id.compare_image_gallery) {
            mExplodedSlot = 1;
        }
        else {
            mExplodedSlot = 2;
        }
        switchToExploded();
    }

    /** Switch the current view to gallery mode */
    private void switchToGallery(String aspect) {
        this.findViewById(R.id.compare_image_exploded).setVisibility(View.GONE);
        this.findViewById(R.id.compare_exploded_label).setVisibility(View.GONE);
        
        // When locked, both galleries jump to the aspect. When unlocked, only the gallery of the
        // slot last shown exploded moves.
        if (mLockViews) {
            Gallery g = (Gallery) this.findViewById(R.id.compare_image_gallery);
            Gallery g2 = (Gallery) this.findViewById(R.id.compare_image_gallery2);
            if (aspect != null) {
                // The adapter holds the aspects in reverse order
                int index = 7 - BrowserVehicle.aspectIndex(aspect);
                // Adding to MIDDLE keeps the position far from both ends of the near-endless
                // adapter. Example: ASPECT_RIGHT has index 2, so the offset is 5 and MIDDLE + 5
                // maps to element 5 of the reversed list, the right image. Both galleries use the
                // first adapter's MIDDLE, which equals the second's because each adapter holds
                // eight entries.
                g.setSelection(((AspectAdapter) g.getAdapter()).MIDDLE + index, true);
                g2.setSelection(((AspectAdapter) g.getAdapter()).MIDDLE + index, true);
            }
            else {
                // With no aspect given, MIDDLE maps to element 0 of the reversed list, the
                // left-front image.
                g.setSelection(((AspectAdapter) g.getAdapter()).MIDDLE, true);
                g2.setSelection(((AspectAdapter) g.getAdapter()).MIDDLE, true);
            }
        }
        else {
            // Uses the gallery of the slot last opened in exploded view; mExplodedSlot defaults to
            // 1.
            Gallery g = (Gallery) this.findViewById(mExplodedSlot == 1 ? R.id.compare_image_gallery : R.id.compare_image_gallery2);
            if (aspect != null) {
                // The adapter holds the aspects in reverse order
                int index = 7 - BrowserVehicle.aspectIndex(aspect);
                g.setSelection(((AspectAdapter) g.getAdapter()).MIDDLE + index, true);
            }
            else {
                g.setSelection(((AspectAdapter) g.getAdapter()).MIDDLE, true);
            }
        }
        
        // Both galleries become visible again whether or not they moved.
        this.findViewById(R.id.compare_image_gallery).setVisibility(View.VISIBLE);
        this.findViewById(R.id.compare_image_gallery2).setVisibility(View.VISIBLE);
        mCurView = VIEW_GALLERY;
    }

    /** Switch the current view to exploded mode */
    private void switchToExploded() {
        BrowserVehicle vehicle;
        // Picks the vehicle of the slot recorded by onItemClick or restored from the bundle.
        if (mExplodedSlot == 1) {
            vehicle = mVehicle;
        }
        else {
            vehicle = mVehicle2;
        }
        
        // Each tile shows the drawable stored under its aspect key in the vehicle's image map, so
        // every aspect key needs an image row for that vehicle.
        View exploded = this.findViewById(R.id.compare_image_exploded);
        
        // Draw exploded images onto canvas
        ((ImageView) exploded.findViewById(R.id.study_exploded_front))
                .setImageDrawable(vehicle.getImages().get(BrowserVehicle.ASPECT_FRONT).getImage());
        ((ImageView) exploded.findViewById(R.id.study_exploded_right_front))
                .setImageDrawable(vehicle.getImages().get(BrowserVehicle.ASPECT_RIGHT_FRONT).getImage());
        ((ImageView) exploded.findViewById(R.id.study_exploded_right))
                .setImageDrawable(vehicle.getImages().get(BrowserVehicle.ASPECT_RIGHT).getImage());
        ((ImageView) exploded.findViewById(R.id.study_exploded_right_rear))
                .setImageDrawable(vehicle.getImages().get(BrowserVehicle.ASPECT_RIGHT_REAR).getImage());
        ((ImageView) exploded.findViewById(R.id.study_exploded_rear))
                .setImageDrawable(vehicle.getImages().get(BrowserVehicle.ASPECT_REAR).getImage());
        ((ImageView) exploded.findViewById(R.id.study_exploded_left_rear))
                .setImageDrawable(vehicle.getImages().get(BrowserVehicle.ASPECT_LEFT_REAR).getImage());
        ((ImageView) exploded.findViewById(R.id.study_exploded_left))
                .setImageDrawable(vehicle.getImages().get(BrowserVehicle.ASPECT_LEFT).getImage());
        ((ImageView) exploded.findViewById(R.id.study_exploded_left_front))
                .setImageDrawable(vehicle.getImages().get(BrowserVehicle.ASPECT_LEFT_FRONT).getImage());
        ((TextView) this.findViewById(R.id.compare_exploded_label)).setText(vehicle.getName());
        
        // Hides the galleries, shows the exploded panel and its label, then slides both in with
        // one shared animation instance.
        this.findViewById(R.id.compare_image_gallery).setVisibility(View.GONE);
        this.findViewById(R.id.compare_image_gallery2).setVisibility(View.GONE);
        this.findViewById(R.id.compare_image_exploded).setVisibility(View.VISIBLE);
        this.findViewById(R.id.compare_exploded_label).setVisibility(View.VISIBLE);
        
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
        this.findViewById(R.id.compare_image_exploded).startAnimation(anim);
        this.findViewById(R.id.compare_exploded_label).startAnimation(anim);
        mCurView = VIEW_EXPLODED;
    }
    
    /**
     * Load a vehicle from the database and display it.
     */
    private void loadVehicle(String hash, int slot) {
        // Creates a new BrowserVehicle from the content provider on each call, replacing any
        // earlier one in that slot. That slot's gallery then gets a fresh AspectAdapter starting
        // at MIDDLE.
        BrowserVehicle v;
        if (slot == 1) {
            mVehicle = new BrowserVehicle(this.getContentResolver(), hash);
            v = mVehicle;
        }
        else {
            mVehicle2 = new BrowserVehicle(this.getContentResolver(), hash);
            v = mVehicle2;
        }
        Gallery g = (Gallery) this.findViewById(slot == 1 ? R.id.compare_image_gallery : R.id.compare_image_gallery2);
        TextView t = (TextView) this.findViewById(slot == 1 ? R.id.compare_image_label : R.id.compare_image_label2);
        AspectAdapter adapter = new AspectAdapter(this, v.getImages());
        g.setAdapter(adapter);
        g.setSelection(adapter.MIDDLE);
        // The activity handles item taps from both galleries and tells them apart by view id in
        // onItemClick.
        g.setOnItemClickListener(this);
        t.setText(v.getName());
        // A mCurView of -1, the value before any switch, falls to the default branch and so opens
        // gallery mode.
        switch (mCurView) {
            case VIEW_EXPLODED:
                // The exploded slot may be slot 2, which exists only once the second call runs.
                if (slot == 2) switchToExploded();
                break;
            case VIEW_GALLERY:
            default:
                // Runs on both calls, and each time it resets to MIDDLE and then restores the
                // saved positions of both galleries, defaulting to MIDDLE when none were saved.
                // onResume removes these saved positions when there is nothing to compare.
                switchToGallery(null);
                int aspectSlot1 = app.getPref().getInt(ROCV.SETTING_STUDY_ASPECT, ((AspectAdapter) g.getAdapter()).MIDDLE);
                int aspectSlot2 = app.getPref().getInt(ROCV.SETTING_STUDY_ASPECT2, ((AspectAdapter) g.getAdapter()).MIDDLE);
                if (BuildConfig.DEBUG) Log.v("ROCV", "Aspects = " + aspectSlot1 + " " + aspectSlot2);
                ((Gallery) this.findViewById(R.id.compare_image_gallery)).setSelection(aspectSlot1);
                ((Gallery) this.findViewById(R.id.compare_image_gallery2)).setSelection(aspectSlot2);
                break;
        }
    }

    /** Called when the activity should be destroyed */
    @Override
    public void onDestroy() {
        // The vehicles are still null when onResume went straight to StudyActivity, hence the
        // checks.
        if (mVehicle != null)
            mVehicle.clearCallbacks();
        if (mVehicle2 != null)
            mVehicle2.clearCallbacks();
        super.onDestroy();
    }

    /**
     * This adapter is used to create the dynamic images for each aspect.  When initialized, it 
     * orders the images from Front around to Left-Front and then reverses that order
     */
    private static class AspectAdapter extends BaseAdapter {
        /**
         * Integer.MAX_VALUE >> 1 is 1073741823, about half the item count, so the start position
         * has room to scroll both ways.
         */
        private static final int HALF_MAX_VALUE = Integer.MAX_VALUE >> 1;
        /**
         * Rounds HALF_MAX_VALUE down to a multiple of the list size, so position MIDDLE maps to
         * element 0. With eight images, 1073741823 % 8 = 7, giving MIDDLE 1073741816.
         */
        public final int MIDDLE;
        private Context mContext;
        /**
         * Always holds eight entries, one per aspect key, in reverse order; an aspect with no
         * image gives a null entry.
         */
        private ArrayList<BrowserVehicle.Image> mData;

        /** Constructor; orders the images inside the constructor */
        public AspectAdapter(Context context, HashMap<String, BrowserVehicle.Image> images) {
            mContext = context;
            mData = new ArrayList<BrowserVehicle.Image>();
            // After the reversal the order is left-front, left, left-rear, rear, right-rear,
            // right, right-front, front, so element 7 - aspectIndex(key) holds that key's image.
            mData.add(images.get(BrowserVehicle.ASPECT_FRONT));
            mData.add(images.get(BrowserVehicle.ASPECT_RIGHT_FRONT));
            mData.add(images.get(BrowserVehicle.ASPECT_RIGHT));
            mData.add(images.get(BrowserVehicle.ASPECT_RIGHT_REAR));
            mData.add(images.get(BrowserVehicle.ASPECT_REAR));
            mData.add(images.get(BrowserVehicle.ASPECT_LEFT_REAR));
            mData.add(images.get(BrowserVehicle.ASPECT_LEFT));
            mData.add(images.get(BrowserVehicle.ASPECT_LEFT_FRONT));
            Collections.reverse(mData);
            MIDDLE = HALF_MAX_VALUE - (HALF_MAX_VALUE % mData.size());
        }
        
        /** Returns the number of slides in the gallery */
        @Override
        public int getCount() {
            // Reports Integer.MAX_VALUE items so the gallery seems endless. Every position is
            // reduced modulo the list size, so position 1073741819 is element 3, the rear image.
            return Integer.MAX_VALUE;
        }

        /** Returns a specific slide from the gallery */
        @Override
        public Object getItem(int position) {
            return mData.get(position % mData.size());
        }

        /** Returns a specific ID from the gallery */
        @Override
        public long getItemId(int position) {
            return position % mData.size();
        }

        /** Returns the view for a slide in the gallery */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView v;
            // Reuses a recycled ImageView when the gallery offers one and otherwise builds a new
            // one. Either way the drawable, scale type and layout are reset for this position.
            if (convertView != null && convertView instanceof ImageView) {
                v = (ImageView) convertView;
            }
            else {
                v = new ImageView(mContext);
            }
            v.setImageDrawable(mData.get(position % mData.size()).getImage());
            v.setScaleType(ImageView.ScaleType.FIT_XY);
            v.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT));
            return v;
        }
    }

    /**
     * Represents a vehicle that was retrieved from the content provider.
     */
    private static class BrowserVehicle {

        /** Aspect key for a front image */
        public static final String ASPECT_FRONT           = "F";
        /** Aspect key for a right image */
        public static final String ASPECT_RIGHT           = "R";
        /** Aspect key for a left image */
        public static final String ASPECT_LEFT            = "L";
        /** Aspect key for a rear image */
        public static final String ASPECT_REAR            = "RE";
        /** Aspect key for a right-front image */
        public static final String ASPECT_RIGHT_FRONT     = "RF";
        /** Aspect key for a right-rear image */
        public static final String ASPECT_RIGHT_REAR      = "RR";
        /** Aspect key for a left-rear image */
        public static final String ASPECT_LEFT_REAR       = "LR";
        /** Aspect key for a left-front image */
        public static final String ASPECT_LEFT_FRONT      = "LF";
        
        private String mName;
        private HashMap<String, Image> mImages;

        /**
         * Gives the position of an aspect in clockwise order starting at the front, 0 to 7; an
         * unknown key gives -1. A null aspect throws NullPointerException.
         */
        public static int aspectIndex(String aspect) {
            return aspect.equals(ASPECT_FRONT) ? 0 : 
                   aspect.equals(ASPECT_RIGHT_FRONT) ? 1 : 
                   aspect.equals(ASPECT_RIGHT) ? 2 : 
                   aspect.equals(ASPECT_RIGHT_REAR) ? 3 : 
                   aspect.equals(ASPECT_REAR) ? 4 : 
                   aspect.equals(ASPECT_LEFT_REAR) ? 5 : 
                   aspect.equals(ASPECT_LEFT) ? 6 : 
                   aspect.equals(ASPECT_LEFT_FRONT) ? 7 : -1;
        }
        
        /**
         * Loads a vehicle and its aspect images from the content provider
         */
        public BrowserVehicle(ContentResolver cr, String hash) {
            // Looks up the target row by hash, taking the first by long name, and loads its image
            // rows only when that row exists. With no target row, mName and mImages stay null.
            Cursor c = cr.query(Targets.TARGETS_URI, null, "hash=?", new String[] 
                {hash}, "long_name ASC");
            if (c.moveToFirst()) {
                mName = c.getString(c.getColumnIndex("long_name"));
                c.close();
                c = cr.query(Targets.IMAGES_URI, null, "target_hash=?", 
                    new String[] {hash}, null);
                if (c.moveToFirst()) {
                    // The map is created only when at least one image row exists; a later row with
                    // the same aspect replaces an earlier one.
                    mImages = new HashMap<String, Image>();
                    do {
                        Image i = new Image(c);
                        mImages.put(i.getAspect(), i);
                    } while (c.moveToNext());
                }
            }
            // This closes whichever cursor is open last: the target cursor when there is no match,
            // otherwise the images cursor.
            c.close();
        }
        
        public void clearCallbacks() {
            BitmapDrawable drawable = null;
            // Drops each image drawable's callback reference. onDestroy calls this when the
            // activity goes away.
            for (Image i : mImages.values()) {
                drawable = i.getImage();
                drawable.setCallback(null);
            }
        }
        
        public String getName() {
            return mName;
        }
        
        public HashMap<String, Image> getImages() {
            return mImages;
        }

        /**
         * Class representing an vehicle aspect image.
         */
        private static class Image {
            String mAspect;
            BitmapDrawable mImage;

            /**
             * Reads the aspect key and decodes the raw data blob into a bitmap through an
             * in-memory stream. The result is wrapped in one drawable that the gallery and
             * exploded views share.
             */
            public Image(Cursor cursor) {
                mAspect = cursor.getString(cursor.getColumnIndex("aspect"));
                InputStream is = new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex(
                    "data")));
                Bitmap bmp = BitmapFactory.decodeStream(is, null, null);
                mImage = new BitmapDrawable(bmp);
            }

            public String getAspect() {
                return mAspect;
            }

            public BitmapDrawable getImage() {
                return mImage;
            }
        }
    }
}
