/*
 * Edits one vehicle set in two views that share a FrameLayout: a name-and-note form, and a pair of
 * lists holding the selected targets and the pool of remaining targets. onCreate fills the two
 * lists in one of three ways: from the instance retained across a configuration change, from a new
 * set with a unique default name, or from a stored row in the sets table. For a stored row, each
 * item hash is looked up in the app's target cache. Tapping an entry moves it between two
 * ArrayAdapters that wrap mActiveList and mPoolList directly, so those lists always hold the
 * current selection. saveAndExit checks the name, copies the selected hashes into the set and
 * returns its fields as result extras, and back with unsaved edits asks first.
 */
package gov.drasato.rocv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SetEditActivity extends ROCVActivity implements View.OnClickListener {

	public static final int REQ_EDIT = 0;
	public static final int REQ_NEW = 1;
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds them only after the base class
	 * returns null for the id.
	 */
	public static final int DIALOG_SAVE_BEFORE_EXIT = 100;
	public static final int DIALOG_SELECTED_OPTIONS = 101;
	public static final int DIALOG_UNSELECTED_OPTIONS = 102;
	
	/**
	 * Initial mode comes from an intent extra; setMode treats any value other than MODE_LISTS,
	 * including the initial 0, as MODE_FIELDS.
	 */
	public static final int MODE_LISTS = 1;
	public static final int MODE_FIELDS = 2;
	/**
	 * Row layouts for both lists; the choice is saved to preferences in onPause, and 0 is handled
	 * as verbose by both setFormat and switchFormat.
	 */
	public static final int FORMAT_VERBOSE = 1;
	public static final int FORMAT_COMPACT = 2;
	public static final int FORMAT_NAME_ONLY = 3;
	
	private FrameLayout			mLayout;
	private TargetAdapter		mSelectedTargetAdapter;
	private TargetAdapter		mUnselectedTargetAdapter;
	private View					mListsLayout;
	private View					mFieldsLayout;
	private FieldsTextWatcher	mFieldsTextWatcher;
	private TextView				mTxtSelectedLabel;
	/**
	 * Set by list taps and by name or note edits, and read by onBackPressed to decide whether to
	 * offer saving; format and sort changes never set it.
	 */
	private boolean				mChanges = false;
	private int						mMode = 0;
	private int						mFormat = 0;
	private ListView				mListViewSelected;
	private ListView				mListViewUnselected;
	private VehicleSet			mSet;
	private SQLiteCursor			mCursor;
	/**
	 * Backing lists of the two adapters; adapter add and remove change them in place, and a
	 * retained instance hands them to the next one by reference.
	 */
	ArrayList<TargetVariant>	mActiveList;
	ArrayList<TargetVariant>	mPoolList;
	private int						mSelectedSort = 0;
	private int						mUnselectedSort = 0;
	/**
	 * Name the set had when loaded or created; checkDuplicate skips its database lookup for this
	 * name, so keeping the current name is never reported as taken.
	 */
	private String					mOriginalName = "";
	/**
	 * Previous instance from getLastNonConfigurationInstance; it is held only while onCreate
	 * copies its state, then cleared.
	 */
	SetEditActivity				mOldActivity = null;
	
	/**
	 * Drops listeners and view references and closes the cursor if still held; the next instance
	 * reads only the list, sort, set, mode, format and name fields of this object.
	 */
	@Override
	public void onDestroy( )
	{
		mOldActivity = null;
		
		if ( mListViewSelected != null )
		{
			mListViewSelected.setOnItemClickListener( null );
			mListViewSelected.setOnItemLongClickListener( null );
			mListViewSelected = null;
		}
		
		if ( mListViewUnselected != null )
		{
			mListViewUnselected.setOnItemClickListener( null );
			mListViewUnselected.setOnItemLongClickListener( null );
			mListViewUnselected = null;
		}
		
		mSelectedTargetAdapter		= null;
		mUnselectedTargetAdapter	= null;
		mFieldsTextWatcher			= null;
		mLayout							= null;
		mListsLayout					= null;
		mFieldsLayout					= null;
		mTxtSelectedLabel				= null;
		
		if ( mCursor != null )
		{
			mCursor.close();
			mCursor = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onPause( )
	{
		// Stores the current format so a fresh editor starts with it (read back in onCreate);
		// commit writes synchronously before the activity pauses.
		app.getPref().edit().putInt( ROCV.SETTING_EDIT_FORMAT , mFormat ).commit();
		app.clearCacheCallbacks();
		
		super.onPause();
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// Everything below builds on the target cache, so without it the activity closes before
		// creating any views.
		if ( !app.isTargetCacheInitialized() )
		{
			finish();
		}
		else
		{
			setContentView( R.layout.set_edit );
			setHelpString( R.string.set_edit_help );

			// Inflated without a parent and added to mLayout near the end of onCreate; setMode
			// then shows one and hides the other.
			mListsLayout		= getLayoutInflater().inflate( R.layout.set_edit_lists , null );
			mFieldsLayout		= getLayoutInflater().inflate( R.layout.set_edit_fields , null );
			
			findViewById( R.id.set_edit_btnHelp ).setOnClickListener( this );
			findViewById( R.id.set_edit_btnSwitch ).setOnClickListener( this );
			findViewById( R.id.set_edit_btnOk ).setOnClickListener( this );
			findViewById( R.id.set_edit_btnConfig ).setOnClickListener( this );
	
			mTxtSelectedLabel			= (TextView) mListsLayout.findViewById( R.id.set_edit_txtSelected );
			mListViewSelected			= (ListView) mListsLayout.findViewById( R.id.set_edit_listSelected );
			mListViewUnselected		= (ListView) mListsLayout.findViewById( R.id.set_edit_listUnselected );
	
			mListViewSelected.setFastScrollEnabled( true );
			mListViewUnselected.setFastScrollEnabled( true );
			
			mFieldsTextWatcher = new FieldsTextWatcher();
			
			// After a rotation this is the old instance returned by
			// onRetainNonConfigurationInstance, so moves made before the rotation survive because
			// the lists are shared, not rebuilt.
			mOldActivity = (SetEditActivity)getLastNonConfigurationInstance();
			
			if ( mOldActivity != null )
			{
				mActiveList			= mOldActivity.mActiveList;
				mPoolList			= mOldActivity.mPoolList;
				mSelectedSort		= mOldActivity.mSelectedSort;
				mUnselectedSort	= mOldActivity.mUnselectedSort;
				mSet					= mOldActivity.mSet;
				mMode					= mOldActivity.mMode;
				mFormat				= mOldActivity.mFormat;
				mOriginalName		= mOldActivity.mOriginalName;
				
				mOldActivity = null;
			}
			else
			{
				mActiveList			= new ArrayList<TargetVariant>();
				mPoolList			= new ArrayList<TargetVariant>();
				// The pool starts with every cached target; targets belonging to a loaded set are
				// removed from it below.
				mPoolList.addAll( app.getTargetCache().values() );
						
				// getExtras is used without a null check, so callers must start this activity with
				// extras; mode defaults to the form view.
				mMode = getIntent().getExtras().getInt( ROCV.INTEXTRA_EDIT_MODE , MODE_FIELDS	);	
				mFormat = app.getPref().getInt( ROCV.SETTING_EDIT_FORMAT , FORMAT_VERBOSE );
						
				if ( !getIntent().getExtras().containsKey( ROCV.INTEXTRA_EDIT_SET ) )
				{
					mSet = new VehicleSet();
					
					String new_name = getString( R.string.default_set_name );
					
					// mOriginalName is still empty here, so every candidate is checked against the
					// database; if the default name exists the loop tries "name (2)", then "name
					// (3)", and so on until one is free.
					int n = 2;
								
					while ( checkDuplicate( new_name ) )
					{
						new_name = getString( R.string.default_set_name ) + " (" + n + ")";
						n++;
					}
									
					// Author comes from the saved preference and may be null if the preference was
					// never set.
					mSet.setName( new_name ).setNote( "" ).setAuthor( app.getPref().getString( ROCV.PREF_NAME , null ) );
					mOriginalName = mSet.getName();
				}
				else
				{
					String selectedSetHash = getIntent().getExtras().getString( ROCV.INTEXTRA_EDIT_SET );
									
					// The set is looked up by its hash; only the first matching row is used.
					mCursor = (SQLiteCursor) app.getUserDB().rawQuery( "SELECT * FROM sets WHERE hash=?" , new String[] { selectedSetHash } );					
				
				
					if ( mCursor.moveToFirst() ) 
					{
						mSet = new VehicleSet( mCursor );
						mOriginalName = mSet.getName();
						
						// The list entries may no longer be valid, so a little checking is in order. . .
						for ( String item : mSet.getList() )
						{
							// Hashes missing from the cache are skipped, so they drop out of the
							// set when it is next saved, because saving rebuilds the list from
							// mActiveList.
							TargetVariant t = app.getTargetCache().get( item );
						
							if ( t != null )
							{ 
								mActiveList.add( t );
								mPoolList.remove( t );
							}				
						}
					}
					
					mCursor.close();
				}
			
				// Both lists start in TargetVariant's natural order.
				Collections.sort( mActiveList );
				Collections.sort( mPoolList );
			}
						
			// Creates both adapters over the lists; it must run after the lists exist and before
			// any click listener touches an adapter.
			setFormat( mFormat );
			
			// The watchers are detached before the fields are filled so these setText calls do not
			// mark changes; they are attached again only for editable sets.
			mTxtSelectedLabel.setText( mSet.getName() );
			((TextView) mFieldsLayout.findViewById( R.id.set_edit_fields_edit_name )).removeTextChangedListener( mFieldsTextWatcher );
			((TextView) mFieldsLayout.findViewById( R.id.set_edit_fields_edit_note )).removeTextChangedListener( mFieldsTextWatcher );
			((TextView) mFieldsLayout.findViewById( R.id.set_edit_fields_edit_name )).setText( mSet.getName() );			
			((TextView) mFieldsLayout.findViewById( R.id.set_edit_fields_edit_note )).setText( mSet.getNote() );
			((TextView) mFieldsLayout.findViewById( R.id.set_edit_fields_edit_author )).setText( mSet.getAuthor() );
			((TextView) mFieldsLayout.findViewById( R.id.set_edit_fields_edit_date )).setText( mSet.getDateString() );
			
			// The long-press position is ignored: the dialog sorts the whole selected list.
			mListViewSelected.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener()
			{
				public boolean onItemLongClick( AdapterView<?> parent ,
						View view ,
						int position ,
						long id )
				{
					showDialog( DIALOG_SELECTED_OPTIONS );
					return true;
				}
	
			} );
	
			mListViewUnselected.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener()
			{
				public boolean onItemLongClick( AdapterView<?> parent ,
						View view ,
						int position ,
						long id )
				{
					showDialog( DIALOG_UNSELECTED_OPTIONS );
					return true;
				}
	
			} );
			
			// A protected set gets no tap listeners or text watchers, so entries cannot move and
			// mChanges stays false; only sorting and format switching remain, and back exits
			// without a prompt.
			if ( mSet.isProtected() ) 
			{
				setTitle( this.getTitle() + " " + getString( R.string.set_edit_read_only ) );
				findViewById( R.id.set_edit_btnOk ).setEnabled( false );
				mFieldsLayout.findViewById( R.id.set_edit_fields_edit_name ).setEnabled( false );
				mFieldsLayout.findViewById( R.id.set_edit_fields_edit_note ).setEnabled( false );
			}
			else
			{
				mListViewSelected.setOnItemClickListener( new AdapterView.OnItemClickListener()
				{
					public void onItemClick( AdapterView<?> parent , View view , int position , long id )
					{
						TargetVariant obj = (TargetVariant) parent.getItemAtPosition( position );
	
						// Adapter remove and add update mActiveList and mPoolList in place, so
						// saveAndExit sees the move.
						mSelectedTargetAdapter.remove( obj );
						mUnselectedTargetAdapter.add( obj );
						mChanges = true;
						// Re-sorts the pool, the list the item was moved into, by natural order,
						// which undoes any order picked in the options dialog.
						Collections.sort( mPoolList );
					}
	
				} );
	
				mListViewUnselected.setOnItemClickListener( new AdapterView.OnItemClickListener()
				{
					public void onItemClick( AdapterView<?> parent , View view , int position , long id )
					{
						TargetVariant obj = (TargetVariant) parent.getItemAtPosition( position );
	
						mUnselectedTargetAdapter.remove( obj );
						mSelectedTargetAdapter.add( obj );
						mChanges = true;
						Collections.sort( mActiveList );
					}
	
				} );
				
				((EditText) mFieldsLayout.findViewById( R.id.set_edit_fields_edit_name )).addTextChangedListener( mFieldsTextWatcher );
				((EditText) mFieldsLayout.findViewById( R.id.set_edit_fields_edit_note )).addTextChangedListener( mFieldsTextWatcher );
			}
			
			// Both layouts sit in the same FrameLayout; the visibility set by setMode decides
			// which one shows.
			mLayout = (FrameLayout) findViewById( R.id.set_edit_layout );
			mLayout.addView( mListsLayout );
			mLayout.addView( mFieldsLayout );
			
			// Runs last because MODE_LISTS reads the name field, which is filled above.
			setMode( mMode );
		}
}
	
	@Override
	public void onResume( )
	{
		super.onResume();
	}

	/**
	 * In list mode the label shows the name field's current text, so an edited name appears over
	 * the selected list before it is saved.
	 */
	private void setMode( int mode )
	{
		switch	( mode )
		{
			case MODE_LISTS:
					mFieldsLayout.setVisibility( View.GONE );
					mListsLayout.setVisibility( View.VISIBLE );
					findViewById( R.id.set_edit_btnConfig ).setVisibility( View.VISIBLE );
					String name = ((EditText) mFieldsLayout.findViewById( R.id.set_edit_fields_edit_name )).getText().toString();
					mTxtSelectedLabel.setText( name );
					mMode = MODE_LISTS;
			break;
			
			case MODE_FIELDS:
			default:
					mListsLayout.setVisibility( View.GONE );
					mFieldsLayout.setVisibility( View.VISIBLE );
					// The config button cycles the list format, so it is hidden in form mode;
					// INVISIBLE keeps its space in the layout.
					findViewById( R.id.set_edit_btnConfig ).setVisibility( View.INVISIBLE );
					mMode = MODE_FIELDS;
			break;
		}
	}

	private void switchMode( )
	{
		if ( mMode == MODE_FIELDS )
		{
			setMode( MODE_LISTS );
		}
		else
		{
			setMode( MODE_FIELDS );
		}
	}

	/**
	 * New adapters are built over the same lists each time, so the selection is kept; getView
	 * reads mFormat, so it is assigned before the adapters are attached.
	 */
	private void setFormat( int format )
	{
		mFormat = format;
		int formatID;
		
		switch( format )
		{
			case FORMAT_COMPACT:
				formatID = R.layout.target_list_item_compact;
			break;
			case FORMAT_NAME_ONLY:
				formatID = R.layout.target_list_item_name_only;
				break;
			case FORMAT_VERBOSE:
			default:
				formatID = R.layout.target_list_item;
		}
		
		mSelectedTargetAdapter		= new TargetAdapter( this , formatID, R.id.target_list_item_name , mActiveList 	);
		mUnselectedTargetAdapter	= new TargetAdapter( this , formatID, R.id.target_list_item_name , mPoolList  		);

		mListViewSelected.setAdapter( mSelectedTargetAdapter 		);
		mListViewUnselected.setAdapter( mUnselectedTargetAdapter );
	}

	/**
	 * Cycles verbose → compact → name only → verbose; the unset value 0 counts as verbose.
	 */
	private void switchFormat( )
	{
		if ( mFormat == FORMAT_VERBOSE || mFormat == 0 )
		{
			setFormat( FORMAT_COMPACT );
		}
		else if ( mFormat == FORMAT_COMPACT )
		{
			setFormat( FORMAT_NAME_ONLY );
		}
		else
		{
			setFormat( FORMAT_VERBOSE );
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance( )
	{
    // The whole activity is handed over; the next onCreate copies its state fields and then drops
    // the reference.
    return(this);
	}
	
	public void onClick( View v )
	{
		switch( v.getId() )
		{
			case R.id.set_edit_btnConfig:
				switchFormat();
			break;
			
			case R.id.set_edit_btnSwitch:
				switchMode();
			break;
			
			case R.id.set_edit_btnHelp:
				// DIALOG_HELP is not handled in onCreateDialog here, so super.onCreateDialog has to
				// supply it.
				showDialog( DIALOG_HELP );
			break;
			
			case R.id.set_edit_btnOk:
				saveAndExit();
			break;
		}
	}

	/**
	 * Returns true only when the name differs from mOriginalName and a row with exactly that name
	 * exists; for example, original "A" and candidate "A" give false with no query, while
	 * candidate "B" with a stored "B" gives true.
	 */
	private boolean checkDuplicate( String name )
	{
		boolean r = false;
		if ( name.compareTo( mOriginalName ) != 0 )
		{
			Cursor check = app.getUserDB().rawQuery( "select name from sets where name=?" , new String[] { name } );
					
			r = check.moveToFirst();
							
			check.close();
		}
		
		return r;
	}
	
	/**
	 * An empty or taken name shows a toast and leaves the editor open; otherwise the set takes the
	 * new name, note and a fresh date, its item list is rebuilt, and the caller receives the
	 * fields as extras.
	 */
	private void saveAndExit( )
	{
		String new_name = ( (EditText) mFieldsLayout.findViewById( R.id.set_edit_fields_edit_name ) ).getText().toString();						

		if ( new_name.length() == 0 )
		{
			Toast.makeText( getApplicationContext() , R.string.set_edit_name_empty , Toast.LENGTH_SHORT ).show();
		}
		else
		{
			if ( checkDuplicate( new_name ) )
			{
				Toast.makeText( getApplicationContext() , R.string.set_edit_name_exists , Toast.LENGTH_SHORT ).show();						
			}
			else
			{
			
				String new_note = ( (EditText) mFieldsLayout.findViewById( R.id.set_edit_fields_edit_note ) ).getText().toString();						
								
				mSet.setName( new_name );
				mSet.setNote( new_note );
				mSet.setDateCreated();		
				mSet.getList().clear();
				
				// Hashes are stored in mActiveList's current order, including any order chosen in
				// the sort dialog.
				for ( TargetVariant t : mActiveList ) mSet.getList().add( t.getHash() );
				
				setResult( RESULT_OK , new Intent().putExtra( ROCV.INTEXTRA_VS_ID , mSet.getID() )
						.putExtra( ROCV.INTEXTRA_VS_NAME , mSet.getName() )
						.putExtra( ROCV.INTEXTRA_VS_AUTHOR , mSet.getAuthor() )
						.putExtra( ROCV.INTEXTRA_VS_NOTE , mSet.getNote())
						.putExtra( ROCV.INTEXTRA_VS_ITEMS , mSet.getItemString() )
						.putExtra( ROCV.INTEXTRA_VS_DATE , mSet.getDateString())
								);

				finish();
			}
		}
	}
	
	private void exit( )
	{
		// The caller sees RESULT_CANCELED with no extras.
		setResult( RESULT_CANCELED );
		finish();
	}

	@Override
	public void onBackPressed( )
	{
		// The prompt appears only after list moves or text edits.
		if ( mChanges )
		{
			showDialog( DIALOG_SAVE_BEFORE_EXIT );
		}
		else
		{
			exit();
		}
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		// The base class is asked first; the ids below are built only when it returns null.
		// showDialog caches each created dialog, so its inflated view and radio choice are reused
		// on later openings.
		Dialog dialog = super.onCreateDialog(id);
		
		if ( dialog == null )
		{
			switch ( id )
			{
				case DIALOG_SAVE_BEFORE_EXIT:
					AlertDialog.Builder builder = new AlertDialog.Builder( this )
						.setTitle( R.string.set_edit_save_before_exit_title )
						.setMessage( R.string.set_edit_save_before_exit_message )
						.setIcon( android.R.drawable.ic_dialog_alert )
						.setPositiveButton( R.string.button_yes , new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog , int which )
							{
								// Runs the same checks as the OK button; if the name is empty or
								// taken, a toast shows and the activity stays open.
								saveAndExit();
							}
						} )
						.setNegativeButton( R.string.button_no , new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog , int which )
							{
								exit();
							}
						} );

					dialog = builder.create();
				break;

				case DIALOG_SELECTED_OPTIONS:
					final View v1 = getLayoutInflater().inflate( R.layout.set_edit_options , null );
					AlertDialog.Builder builder1 = new AlertDialog.Builder( this )
						.setTitle( R.string.set_edit_dialog_selected_options_title )
						.setView( v1 )
						.setPositiveButton( R.string.button_ok , new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog , int which )
							{
								// The adapter's sort reorders mActiveList in place; if no radio
								// button is checked the id matches no case and the order is
								// unchanged.
								RadioGroup rg = (RadioGroup) v1.findViewById( R.id.set_edit_options_sort_radio_group );

								switch ( rg.getCheckedRadioButtonId() )
								{
									case R.id.set_edit_options_sort_radio_name:
										mSelectedTargetAdapter.sort( new TargetVariant.NameComparator() );
									break;

									case R.id.set_edit_options_sort_radio_origin:
										mSelectedTargetAdapter.sort( new TargetVariant.OriginComparator() );
									break;

									case R.id.set_edit_options_sort_radio_type:
										mSelectedTargetAdapter.sort( new TargetVariant.TypeComparator() );
									break;
								}
							}
						} )
						.setNegativeButton( R.string.button_cancel , new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog , int which )
							{
								return;
							}
						} );

					dialog = builder1.create();
				break;

				case DIALOG_UNSELECTED_OPTIONS:
					final View v2 = getLayoutInflater().inflate( R.layout.set_edit_options , null );
					AlertDialog.Builder builder2 = new AlertDialog.Builder( this )
						.setTitle( R.string.set_edit_dialog_unselected_options_title )
						.setView( v2 )
						.setPositiveButton( R.string.button_ok , new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog , int which )
							{
								// Same as the selected-list dialog but reorders mPoolList through
								// the pool adapter.
								RadioGroup rg = (RadioGroup) v2.findViewById( R.id.set_edit_options_sort_radio_group );

								switch ( rg.getCheckedRadioButtonId() )
								{
									case R.id.set_edit_options_sort_radio_name:
										mUnselectedTargetAdapter.sort( new TargetVariant.NameComparator() );
									break;

									case R.id.set_edit_options_sort_radio_origin:
										mUnselectedTargetAdapter.sort( new TargetVariant.OriginComparator() );
									break;

									case R.id.set_edit_options_sort_radio_type:
										mUnselectedTargetAdapter.sort( new TargetVariant.TypeComparator() );
									break;
								}
							}
						} )
						.setNegativeButton( R.string.button_cancel , new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog , int which )
							{
								return;
							}
						} );

					dialog = builder2.create();
				break;

				default:
					dialog = null;
			}
		}

		return( dialog );
	}

	
	/**
	 * Attached only to the name and note fields of editable sets, so any edit after attachment
	 * marks the set as changed.
	 */
	private class FieldsTextWatcher implements TextWatcher
	{
		public void afterTextChanged( Editable s )
		{
			mChanges = true;
		}
	
		public void beforeTextChanged( CharSequence s , int start , int count , int after ) { }
		public void onTextChanged( CharSequence s , int start , int before , int count ) { }
	}
	
	/**
	 * ArrayAdapter fills the name view with each item's toString text; getView then fills the
	 * other views according to the outer mFormat.
	 */
	private class TargetAdapter extends ArrayAdapter<TargetVariant>
	{
		public TargetAdapter( Context context , int resource , int textViewResourceId , List<TargetVariant> objects )
		{
			super( context , resource , textViewResourceId , objects );
		} // constructor

		@Override
		public View getView( int position , View convertView , ViewGroup parent )
		{

			// The base call reuses convertView and resets the name text on every call, so a
			// recycled row never keeps a stale name.
			View v = super.getView( position , convertView , parent );

			if ( mFormat == FORMAT_COMPACT )
			{
				((ImageView) v.findViewById( R.id.target_list_item_image )).setImageDrawable( getItem( position ).getIcon() );
				((TextView) v.findViewById( R.id.target_list_item_subtitle )).setText( getItem( position ).getSubtitle() );
			}
			else if ( mFormat == FORMAT_NAME_ONLY )
			{
				// Only non-"Standard" variants are appended to the name, for example name "X" with
				// variant "Y" shows "X (Y)"; other rows keep the default text.
				if ( getItem( position ).getVariant().compareTo( "Standard" ) != 0 )
				{
					((TextView) v.findViewById( R.id.target_list_item_name )).setText( getItem( position ).getName() + " (" +  getItem( position ).getVariant() + ")"  );
				}
			}
			else
			{
				((ImageView) v.findViewById( R.id.target_list_item_image )).setImageDrawable( getItem( position ).getIcon() );
				((TextView) v.findViewById( R.id.target_list_item_origin )).setText( getItem( position ).getOrigin() );
				((TextView) v.findViewById( R.id.target_list_item_type )).setText( getItem( position ).getTargetType() );
				((TextView) v.findViewById( R.id.target_list_item_variant )).setText( getItem( position ).getVariant() );
				((TextView) v.findViewById( R.id.target_list_item_subtitle )).setText( getItem( position ).getSubtitle() );
			}

			return v;
		} // end getView
	} // inner ArrayAdapter class	
}
