/*
 * Shows one vehicle from the current set for study: its eight aspect images, either in an
 * endlessly looping Gallery or as eight tiles in an exploded layout, plus a cue panel listing its
 * named cues. onResume reads the vehicle hash and the gallery position from shared preferences and
 * calls loadVehicle, which builds a BrowserVehicle from the content provider and fills both views
 * and the cue list. Tapping a tile jumps the gallery to that aspect, and tapping the gallery
 * returns to the tiles. Two managed dialogs either load another vehicle in place or store a second
 * vehicle in preferences and hand over to CompareActivity.
 */
package gov.drasato.rocv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class StudyActivity extends ROCVActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/* Dialog ID. */
	private static final int DIALOG_SELECT_VEHICLE = 100;
	private static final int DIALOG_COMPARE_VEHICLE = 101;

	/**
	 * Values of mCurView; its starting value of -1 is handled by loadVehicle like VIEW_GALLERY.
	 */
	private static final int VIEW_GALLERY = 1;
	private static final int VIEW_EXPLODED = 2;

	/* Active class information. */
	private BrowserVehicle mVehicle = null;
	/**
	 * Which of the two views is showing, kept across rotation through the saved-instance bundle.
	 */
	private int mCurView = -1;
	/**
	 * An absolute Gallery position, not an aspect index; values near AspectAdapter.MIDDLE are
	 * normal, and -1 means nothing was stored.
	 */
	private int mCurAspect = -1;
	private String mCurVehicle = null;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate and before onResume, and onResume reassigns the aspect and vehicle
		// from preferences, so only the view mode restored here takes effect.
		mCurView = savedInstanceState.getInt(ROCV.SETTING_STUDY_VIEW);
		mCurAspect = savedInstanceState.getInt(ROCV.SETTING_STUDY_ASPECT);
		mCurVehicle = savedInstanceState.getString(ROCV.SETTING_STUDY_VEHICLE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(ROCV.SETTING_STUDY_VIEW, mCurView);
		// Saves the absolute selected position, so setSelection later returns to the same image
		// and the same place in the loop.
		int index = ((Gallery) findViewById(R.id.study_image_gallery))
				.getSelectedItemPosition();
		outState.putInt(ROCV.SETTING_STUDY_ASPECT, index);
		outState.putString(ROCV.SETTING_STUDY_VEHICLE, mCurVehicle);
	}

	@Override
	public void onPause() {
		// commit writes the preferences synchronously before the pause completes.
		SharedPreferences.Editor e = app.getPref().edit();
		e.putString(ROCV.SETTING_STUDY_VEHICLE, mCurVehicle);
		e.putInt(ROCV.SETTING_STUDY_ASPECT, ((Gallery) findViewById(R.id.study_image_gallery)).getSelectedItemPosition());
		e.commit();

		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHelpString(R.string.study_help);
		setContentView(R.layout.study);

		View l;
		l = findViewById(R.id.study_btn_vehicle);
		l.setOnClickListener(this);
		l = findViewById(R.id.study_btn_compare);
		l.setOnClickListener(this);

		View v;
		v = findViewById(R.id.study_image_exploded);
		l = v.findViewById(R.id.study_exploded_front);
		l.setOnClickListener(this);
		l = v.findViewById(R.id.study_exploded_right_front);
		l.setOnClickListener(this);
		l = v.findViewById(R.id.study_exploded_right);
		l.setOnClickListener(this);
		l = v.findViewById(R.id.study_exploded_right_rear);
		l.setOnClickListener(this);
		l = v.findViewById(R.id.study_exploded_rear);
		l.setOnClickListener(this);
		l = v.findViewById(R.id.study_exploded_left_rear);
		l.setOnClickListener(this);
		l = v.findViewById(R.id.study_exploded_left);
		l.setOnClickListener(this);
		l = v.findViewById(R.id.study_exploded_left_front);
		l.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		// A stored hash that is no longer in the current set is dropped, and the set's first hash
		// is used instead, so the set must hold at least one entry here.
		mCurVehicle = app.getPref().getString(ROCV.SETTING_STUDY_VEHICLE, null);
		if (mCurVehicle != null)
			if (!app.getCurSet().getList().contains(mCurVehicle))
				mCurVehicle = null;
		if (mCurVehicle == null)
			mCurVehicle = app.getCurSet().getList().get(0);

		// This reads the preference written by onPause, toCompare and the comparison, so the aspect
		// in view is kept across a pause or a rotation.
		mCurAspect = app.getPref().getInt(ROCV.SETTING_STUDY_ASPECT, -1);

		// loadVehicle picks the view and the gallery position from mCurView and mCurAspect as they
		// stand after the lines above.
		loadVehicle(mCurVehicle);

		super.onResume();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		/* Main action buttons. */
		case R.id.study_btn_vehicle:
			// These are managed dialogs: onCreateDialog builds each one on first use only, so its
			// vehicle list reflects the set at that moment.
			showDialog(DIALOG_SELECT_VEHICLE);
			break;
		case R.id.study_btn_compare:
			showDialog(DIALOG_COMPARE_VEHICLE);
			break;

		/* Gallery-view shortcuts. */
		case R.id.study_exploded_front:
			// Each tile opens the gallery at its own aspect; switchToGallery turns the aspect key
			// into a Gallery position.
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

	/**
	 * The second vehicle starts at the same Gallery position as the first, and the current
	 * position also replaces the stored first aspect.
	 */
	private void toCompare(String compareHash) {
		SharedPreferences.Editor ed = app.getPref().edit();
		Gallery g = (Gallery) findViewById(R.id.study_image_gallery);
		int index = g.getSelectedItemPosition();
		ed.putBoolean(ROCV.SETTING_STUDY_COMPARE, true).putString(ROCV.SETTING_STUDY_VEHICLE2,
				compareHash).putInt(ROCV.SETTING_STUDY_ASPECT, index).putInt(ROCV.SETTING_STUDY_ASPECT2,
				index).commit();
		Intent i = new Intent(this, CompareActivity.class);
		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// A tap on any Gallery item, whatever its position, returns to the exploded view.
		switchToExploded();
	}

	/**
	 * Switch to the gallery view and immediately move to a specific aspect.
	 * 
	 * @param aspect
	 *            The aspect to switch to. One of BrowserVehicle.ASPECT_*.
	 */
	private void switchToGallery(String aspect) {
		findViewById(R.id.study_image_exploded).setVisibility(View.GONE);
		findViewById(R.id.study_exploded_label).setVisibility(View.GONE);
		Gallery g = (Gallery) findViewById(R.id.study_image_gallery);
		if (aspect != null) {
			// AspectAdapter holds the images in reversed ring order, so ring index i sits at list
			// slot 7 - i. Example: ASPECT_RIGHT has ring index 2, giving slot 5, and MIDDLE + 5
			// shows the right image because MIDDLE is a multiple of 8. An unknown aspect gives -1,
			// so slot 8, which wraps to slot 0, the left-front image.
			int index = 7 - BrowserVehicle.aspectIndex(aspect);
			g.setSelection(((AspectAdapter) g.getAdapter()).MIDDLE + index,
					true);
		}
		g.setVisibility(View.VISIBLE);
		mCurView = VIEW_GALLERY;
	}

	/**
	 * Takes an absolute Gallery position, such as one saved from getSelectedItemPosition, rather
	 * than an aspect key.
	 */
	private void switchToGallery(int index) {
		findViewById(R.id.study_image_exploded).setVisibility(View.GONE);
		findViewById(R.id.study_exploded_label).setVisibility(View.GONE);
		Gallery gallery = (Gallery) findViewById(R.id.study_image_gallery);
		gallery.setSelection(index, true);
		gallery.setVisibility(View.VISIBLE);
		mCurView = VIEW_GALLERY;
	}

	/** Switch to the exploded view. */
	private void switchToExploded() {
		findViewById(R.id.study_image_gallery).setVisibility(View.GONE);
		findViewById(R.id.study_image_exploded).setVisibility(View.VISIBLE);
		findViewById(R.id.study_exploded_label).setVisibility(View.VISIBLE);
		// A single Animation instance drives both the tiles and the label so that they slide in
		// together.
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_down);
		findViewById(R.id.study_image_exploded).startAnimation(anim);
		findViewById(R.id.study_exploded_label).startAnimation(anim);
		mCurView = VIEW_EXPLODED;
	}

	/**
	 * Load a vehicle by its hash. All data and images from the previous
	 * vehicle are discarded before the new vehicle is loaded.
	 * 
	 * @param hash
	 *            The hash of the vehicle to load.
	 */
	private void loadVehicle(String hash) {
		// Dropping the old vehicle and requesting a collection lets the previous bitmaps be
		// reclaimed before the new ones are decoded.
		mVehicle = null;
		System.gc();
		// The constructor runs every provider query and decodes every image on the calling thread
		// before it returns.
		mVehicle = new BrowserVehicle(getContentResolver(), hash);

		/* Display Gallery. */
		Gallery g = (Gallery) findViewById(R.id.study_image_gallery);
		AspectAdapter adapter;
		// Both this adapter and the exploded tiles below look up all eight aspect keys and use
		// each image, so the vehicle needs an image row for every aspect.
		adapter = new AspectAdapter(this, mVehicle.getImages());
		g.setAdapter(adapter);
		// A stored position of 0 falls to MIDDLE here, but the restore step below then selects
		// position 0, which shows the same image because both are multiples of 8.
		if (mCurAspect > 0) {
			g.setSelection(mCurAspect);
		} else {
			g.setSelection(adapter.MIDDLE);
		}
		g.setOnItemClickListener(this);

		/* Display exploded view. */
		View v = findViewById(R.id.study_image_exploded);
		((ImageView) v.findViewById(R.id.study_exploded_front))
				.setImageDrawable(mVehicle.getImages().get(BrowserVehicle.ASPECT_FRONT).getImage());
		((ImageView) v.findViewById(R.id.study_exploded_right_front))
				.setImageDrawable(mVehicle.getImages().get(BrowserVehicle.ASPECT_RIGHT_FRONT).getImage());
		((ImageView) v.findViewById(R.id.study_exploded_right))
				.setImageDrawable(mVehicle.getImages().get(BrowserVehicle.ASPECT_RIGHT).getImage());
		((ImageView) v.findViewById(R.id.study_exploded_right_rear))
				.setImageDrawable(mVehicle.getImages().get(BrowserVehicle.ASPECT_RIGHT_REAR).getImage());
		((ImageView) v.findViewById(R.id.study_exploded_rear))
				.setImageDrawable(mVehicle.getImages().get(BrowserVehicle.ASPECT_REAR).getImage());
		((ImageView) v.findViewById(R.id.study_exploded_left_rear))
				.setImageDrawable(mVehicle.getImages().get(BrowserVehicle.ASPECT_LEFT_REAR).getImage());
		((ImageView) v.findViewById(R.id.study_exploded_left))
				.setImageDrawable(mVehicle.getImages().get(BrowserVehicle.ASPECT_LEFT).getImage());
		((ImageView) v.findViewById(R.id.study_exploded_left_front))
				.setImageDrawable(mVehicle.getImages().get(BrowserVehicle.ASPECT_LEFT_FRONT).getImage());
		((TextView) findViewById(R.id.cue_panel_name)).setText(mVehicle
				.getName());
		((TextView) findViewById(R.id.study_exploded_label)).setText(mVehicle
				.getName());

		/* Display Cue Panel. */
		((TextView) findViewById(R.id.cue_panel_subtitle)).setText(mVehicle
				.getSubtitle());
		// CueAdapter fills each row's name view from the Cue's toString, which is its name, and
		// fills its second view with the cue string.
		CueAdapter cueAdapter = new CueAdapter(this, R.layout.cue_item,
				R.id.cue_item_name, mVehicle.getCues());
		((ListView) findViewById(R.id.cue_panel_listview)).setAdapter(cueAdapter);

		/* Restore view state. */
		switch (mCurView) {
		case VIEW_EXPLODED:
			switchToExploded();
			break;
		case VIEW_GALLERY:
		default:
			// switchToGallery sets the position again, this time with animation; when mCurAspect
			// is -1 the loop starts at MIDDLE, the left-front image.
			if (mCurAspect >= 0) {
				switchToGallery(mCurAspect);
			} else {
				switchToGallery(adapter.MIDDLE);
			}
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Clearing each drawable's callback unlinks the bitmaps from the ImageViews that displayed
		// them.
		if (mVehicle != null)
			mVehicle.clearCallbacks();
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int which) {
		// The superclass gets the first chance at any dialog id; the two vehicle dialogs are built
		// here only when it returns null.
		Dialog dialog = super.onCreateDialog(which);
		if (dialog == null) {
			ArrayList<TargetVariant> vehicles;
			Hashtable<String, TargetVariant> targetCache;
			AlertDialog.Builder builder;
			LayoutInflater inflater;
			View vRoot;
			EditText editText;

			if (which == DIALOG_SELECT_VEHICLE) {
				vehicles = new ArrayList<TargetVariant>();
				targetCache = app.getTargetCache();
				// Each hash is looked up in the application's target cache, and a hash missing
				// from the cache adds null to the list.
				for (String s : app.getCurSet().getList()) {
					TargetVariant v = targetCache.get(s);
					vehicles.add(v);
				}
				builder = new AlertDialog.Builder(this);
				inflater = getLayoutInflater();
				vRoot = inflater.inflate(R.layout.vehicle_select_dialog, null);
				final ArrayAdapter<TargetVariant> adapter = new ArrayAdapter<TargetVariant>(
						this,
						android.R.layout.select_dialog_item,
						vehicles
						);
				editText = (EditText) vRoot
						.findViewById(R.id.vehicle_select_dialog_input);
				builder.setTitle("Select a vehicle")
						.setView(vRoot)
						.setAdapter(adapter,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// which is the position in the adapter's current, possibly
										// filtered, list, and getItem reads from that same list,
										// so the chosen vehicle matches the tapped row.
										TargetVariant t = adapter.getItem(which);
										String hash = t.getHash();
										// The list dialog closes itself after the click;
										// loadVehicle keeps the current view mode and the
										// mCurAspect read at the last resume.
										loadVehicle(hash);
										mCurVehicle = hash;
									}
								});
				final AlertDialog aDialog = builder.create();
				// Each keystroke filters the list adapter by the typed text, matched against each
				// vehicle's toString.
				editText.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						((ArrayAdapter<?>) aDialog.getListView().getAdapter())
								.getFilter().filter(s);
					}
				});
				dialog = aDialog;
			} else if (which == DIALOG_COMPARE_VEHICLE) {
				// Built the same way as the selection dialog; only the title and the click handler
				// differ.
				vehicles = new ArrayList<TargetVariant>();
				targetCache = app.getTargetCache();
				for (String s : app.getCurSet().getList()) {
					TargetVariant v = targetCache.get(s);
					vehicles.add(v);
				}
				builder = new AlertDialog.Builder(this);
				inflater = getLayoutInflater();
				vRoot = inflater.inflate(R.layout.vehicle_select_dialog, null);
				final ArrayAdapter<TargetVariant> adapter = new ArrayAdapter<TargetVariant>(
						this,
						android.R.layout.select_dialog_item,
						vehicles
						);
				editText = (EditText) vRoot
						.findViewById(R.id.vehicle_select_dialog_input);
				builder.setTitle("Compare to...")
						.setView(vRoot)
						.setAdapter(adapter,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										TargetVariant t = adapter.getItem(which);
										String hash = t.getHash();
										// Dismissed before toCompare finishes the activity.
										dialog.dismiss();
										toCompare(hash);
									}
								});
				final AlertDialog aDialog = builder.create();
				editText.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						((ArrayAdapter<?>) aDialog.getListView().getAdapter())
								.getFilter().filter(s);
					}
				});
				dialog = aDialog;
			}
		}
		return dialog;
	}

	/**
	 * A representation of a vehicle with all of its images and data loaded.
	 */
	private static class BrowserVehicle {
		/**
		 * Aspect keys as stored in the aspect column of the images table; the constructor keys
		 * mImages by these values.
		 */
		public static final String ASPECT_FRONT = "F";
		public static final String ASPECT_LEFT = "L";
		public static final String ASPECT_LEFT_FRONT = "LF";
		public static final String ASPECT_LEFT_REAR = "LR";
		public static final String ASPECT_REAR = "RE";
		public static final String ASPECT_RIGHT = "R";
		public static final String ASPECT_RIGHT_FRONT = "RF";
		public static final String ASPECT_RIGHT_REAR = "RR";
		/**
		 * Maps an aspect key to its place in the ring front, right front, right, right rear, rear,
		 * left rear, left, left front, numbered 0 to 7, and any other string to -1. A null
		 * argument throws, because equals is called on it.
		 */
		public static int aspectIndex(String aspect) {
			return aspect.equals(ASPECT_FRONT)
					? 0
					: aspect.equals(ASPECT_RIGHT_FRONT)
						? 1
						: aspect.equals(ASPECT_RIGHT)
							? 2
							: aspect.equals(ASPECT_RIGHT_REAR)
								? 3
								: aspect.equals(ASPECT_REAR)
									? 4
									: aspect.equals(ASPECT_LEFT_REAR)
										? 5
										: aspect.equals(ASPECT_LEFT)
											? 6
											: aspect.equals(ASPECT_LEFT_FRONT)
												? 7 : -1
					;
		}

		private String mName;
		private String mSubtitle;
		private HashMap<String, Image> mImages;
		private ArrayList<Cue> mCues = new ArrayList<Cue>();

		/**
		 * Create a vehicle with its data and images loaded. It is guaranteed to
		 * be fully loaded when the constructor returns.
		 * 
		 * @param cr
		 *            The ContentResolver used to query the images and data.
		 * @param hash
		 *            The hash which identifies this vehicle.
		 */
		public BrowserVehicle(ContentResolver cr, String hash) {
			Cursor c;

			/* Query for basic data - name and subtitle. */
			c = cr
					.query(Targets.TARGETS_URI, null, "hash=?",
							new String[] { hash }, "long_name ASC");
			// When no target row matches the hash, mImages stays null. Callers such as the adapter,
			// the exploded-view lookups and clearCallbacks then dereference null.
			if (c.moveToFirst()) {
				// The name and subtitle come from the first matching row in long_name order.
				mName = c.getString(c.getColumnIndex("long_name"));
				mSubtitle = c.getString(c.getColumnIndex("subtitle"));
				c.close();

				/* Query for vehicle images. */
				c = cr.query(Targets.IMAGES_URI, null, "target_hash=?",
						new String[] { hash }, null);
				// A vehicle with no image rows also leaves mImages null.
				if (c.moveToFirst()) {
					mImages = new HashMap<String, Image>();
					do {
						Image i = new Image(c);
						// Rows with the same aspect overwrite one another, so the last one read is
						// kept.
						mImages.put(i.getAspect(), i);
					} while (c.moveToNext());
				}
				c.close();

				/* Query for cues. */
				c = cr.query(Targets.CUES_URI, null, "target_hash=?",
						new String[] { hash }, null);
				// A vehicle with no cues keeps the empty list, which CueAdapter shows as no rows.
				if (c.moveToFirst()) {
					do {
						mCues.add(new Cue(c));
					} while (c.moveToNext());
				}
			}
			// Each cursor is closed before the variable is reused; this close handles the cues
			// cursor, or the targets cursor when no target matched.
			c.close();
		}

		/** Clear all the callbacks from the vehicle image drawables. */
		public void clearCallbacks() {
			for (Image i : mImages.values())
				i.getImage().setCallback(null);
		}

		public String getName() {
			return mName;
		}

		public String getSubtitle() {
			return mSubtitle;
		}

		public HashMap<String, Image> getImages() {
			return mImages;
		}

		public ArrayList<Cue> getCues() {
			return mCues;
		}

		/**
		 * Data for an individual image.
		 */
		private static class Image {
			String mAspect;
			BitmapDrawable mImage;

			/**
			 * Create an image with its information loaded from a Cursor. The
			 * query for this cursor must be run manually.
			 * 
			 * @param c
			 *            The Cursor from which to read the image information.
			 *            It should already be positioned on the row to read.
			 */
			public Image(Cursor c) {
				// The whole blob is read into memory and decoded at full size, since no decoding
				// options are given.
				mAspect = c.getString(c.getColumnIndex("aspect"));
				InputStream is = new ByteArrayInputStream(c.getBlob(c
						.getColumnIndex("data")));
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

		private static class Cue {
			String mName;
			String mString;

			public Cue(Cursor c) {
				mName = c.getString(c.getColumnIndex("name"));
				mString = c.getString(c.getColumnIndex("str"));
			}

			public String getString() {
				return mString;
			}

			/**
			 * Returning the name lets ArrayAdapter-based lists show a cue by its name, while
			 * getString supplies the text shown beside it.
			 */
			@Override
			public String toString() {
				return mName;
			}
		}
	}

	private static class CueAdapter extends ArrayAdapter<BrowserVehicle.Cue> {
		public CueAdapter(Context context, int resource, int textViewResourceId,
				List<BrowserVehicle.Cue> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The superclass inflates or reuses the row and sets the name view from toString, so
			// only the string view is filled here.
			View v = super.getView(position, convertView, parent);
			((TextView) v.findViewById(R.id.cue_item_string)).setText(getItem(
					position).getString());
			return v;
		}
	}

	private static class AspectAdapter extends BaseAdapter {
		/**
		 * Half of Integer.MAX_VALUE, which is 1073741823, is the base for MIDDLE.
		 */
		private static final int HALF_MAX_VALUE = Integer.MAX_VALUE / 2;

		private ArrayList<BrowserVehicle.Image> mData;
		private Context mContext;

		/* Starting position near the middle of the looping range, aligned to the first image. */
		public final int MIDDLE;

		public AspectAdapter(Context context,
				HashMap<String, BrowserVehicle.Image> map) {
			mContext = context;
			mData = new ArrayList<BrowserVehicle.Image>();
			mData.add(map.get(BrowserVehicle.ASPECT_FRONT));
			mData.add(map.get(BrowserVehicle.ASPECT_RIGHT_FRONT));
			mData.add(map.get(BrowserVehicle.ASPECT_RIGHT));
			mData.add(map.get(BrowserVehicle.ASPECT_RIGHT_REAR));
			mData.add(map.get(BrowserVehicle.ASPECT_REAR));
			mData.add(map.get(BrowserVehicle.ASPECT_LEFT_REAR));
			mData.add(map.get(BrowserVehicle.ASPECT_LEFT));
			mData.add(map.get(BrowserVehicle.ASPECT_LEFT_FRONT));
			// After reversal the list reads left front, left, left rear, rear, right rear, right,
			// right front, front, so slot i holds ring index 7 - i.
			Collections.reverse(mData);

			// With eight images, 1073741823 % 8 is 7, so MIDDLE is 1073741816. That is a multiple
			// of 8, so it maps to slot 0, the left-front image, and leaves about a billion
			// positions to scroll in either direction.
			MIDDLE = (HALF_MAX_VALUE - (HALF_MAX_VALUE % mData.size()));
		}

		@Override
		public int getCount() {
			// The near-endless count lets the Gallery scroll in both directions, and every
			// position maps to a slot as position % 8.
			return Integer.MAX_VALUE;
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position % mData.size());
		}

		@Override
		public long getItemId(int position) {
			return position % mData.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView v;
			// Reuses a recycled ImageView when one is given; the drawable, scale type and layout
			// params are set again each time.
			if ((convertView != null) && (convertView instanceof ImageView)) {
				v = (ImageView) convertView;
			} else {
				v = new ImageView(mContext);
			}
			v.setImageDrawable(mData.get(position % mData.size()).getImage());
			// FIT_XY stretches each image to fill its item, ignoring the image's aspect ratio.
			v.setScaleType(ImageView.ScaleType.FIT_XY);
			v.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
			return v;
		}
	}
}
