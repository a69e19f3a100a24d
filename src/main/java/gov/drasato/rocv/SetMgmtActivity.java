/*
 * Lists the vehicle sets in the user database's sets table, newest first, and lets the user pick
 * one, create one, or act on one through a long-press menu. A tap stores the row's _id in
 * preferences and finishes with RESULT_OK. A long press records the list position. Building the
 * alt-click dialog then loads that row into mSet and mID, and the copy and delete dialogs and the
 * edit-result update all rely on those fields. Results from the edit screen are written back as an
 * update keyed by mID or as an insert, and then the shared cursor is requeried. The activity hands
 * itself across configuration changes so that this selection state survives.
 */
package gov.drasato.rocv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import gov.drasato.rocv.util.DBDateFormat;

import java.util.Date;

/**
 * The list shows one row per set. The activity is its own listener for buttons, taps and long
 * presses.
 */
public class SetMgmtActivity extends ROCVListActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
  /***
   * Requests
   */
  public static final int REQ_MANAGE_SETS = 1;

  /***
   * Protected set actions
   */
  private static final int PROTECTED_ACTION_DETAILS = 0;
  /**
   * Compared with the item index chosen in the protected-set menu, so the order must match the
   * entries of that menu's string array.
   */
  private static final int PROTECTED_ACTION_COPY = 1;
  private static final int PROTECTED_ACTION_CANCEL = 2;

  /***
   * Dialogs
   */
  private static final int DIALOG_HELP = 0;
  /**
   * Ids passed to showDialog and handled in onCreateDialog.
   */
  private static final int DIALOG_SET_ALTCLICK = 1;
  private static final int DIALOG_DELETE = 3;
  private static final int DIALOG_COPY = 4;

  /***
   * Actions
   */
  private static final int ACTION_DETAILS = 0;
  /**
   * Compared with the item index chosen in the ordinary menu, so the order must match that menu's
   * string array.
   */
  private static final int ACTION_COPY = 1;
  private static final int ACTION_DELETE = 2;
  private static final int ACTION_CANCEL = 3;
 
  /**
   * Backs the list adapter. It is requeried after every insert, update or delete so the list
   * refreshes, and it is closed in onDestroy.
   */
  SQLiteCursor mCursor;
  /**
   * List position of the last long-pressed row. It stays -1 until a long press happens.
   */
  int mSetPosition = -1;
  /**
   * The set the menu actions work on. The alt-click dialog rebuilds it from the cursor row, and an
   * edit or new-set result replaces it.
   */
  VehicleSet mSet = null;

  ListView mListView = null;
  Cursor mSetCursor = null;
  SetCursorAdapter mSetCursorAdapter = null;
  /**
   * _id of the row that the delete dialog and the edit result write to.
   */
  int mID = 0;
  /**
   * The previous instance handed over across a configuration change. It is read once in onCreate
   * and then dropped.
   */
  SetMgmtActivity mOldActivity = null;

  /**
   * Formats the creation date stored for copies.
   */
  private DBDateFormat df = DBDateFormat.getDBInstance();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.set_management);
    setHelpString(R.string.set_mgmt_help);
    
    findViewById(R.id.set_mgmt_btnHelp).setOnClickListener(this);
    findViewById(R.id.set_mgmt_btnNew).setOnClickListener(this);

    // Load list of sets
    mCursor = (SQLiteCursor) (app.getUserDB().rawQuery(
        "SELECT name,_id,author,protect,items,hash,note,date_created FROM sets" +
      " ORDER BY date_created DESC, name ASC", null));
      
    // Lets the activity lifecycle deactivate and requery the cursor along with the activity.
    startManagingCursor(mCursor);

    // Only the name column is mapped here. bindView reads other columns by fixed index, so the
    // SELECT column order must stay as written: 3 is protect, 4 is items, 6 is note.
    mSetCursorAdapter = new SetCursorAdapter(this, R.layout.set_list_item, mCursor, 
        new String[] { "name" }, new int[] { R.id.set_list_item_name });

    // Non-null only when the previous instance returned itself from
    // onRetainNonConfigurationInstance.
    mOldActivity = (SetMgmtActivity)getLastNonConfigurationInstance();
    mListView = getListView();
    setListAdapter(mSetCursorAdapter);
    mListView.setTextFilterEnabled(true);
    mListView.setOnItemClickListener(this);
    mListView.setOnItemLongClickListener(this);

    // Carry the selected row over so that a pending menu action or edit result still targets the
    // same set after a rotation.
    if (mOldActivity != null) {
      mID = mOldActivity.mID;
      mSetPosition = mOldActivity.mSetPosition;
      mSet = mOldActivity.mSet;
      mOldActivity = null;
    }
  }

  /***
   * Activity saves state
   */
  public Object onRetainNonConfigurationInstance() {
    // The whole instance is handed over, and onCreate copies its selection fields.
    return this;
  }

  /**
   * Exact, case-as-stored match on name. It returns true if any row has that name and closes the
   * cursor before returning.
   */
  private boolean checkDuplicate(String name) {
    Cursor check = app.getUserDB().rawQuery("SELECT name FROM sets WHERE name=?", new String[] {name});
    boolean bExists = check.moveToFirst();
    check.close();
    return bExists;
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // An edit updates the row whose _id is mID, so mID must still hold the row picked from the
    // menu. Only name, author, note, hash, items and date are rewritten; protect and the stored
    // results are left unchanged.
    if (requestCode == SetEditActivity.REQ_EDIT) { /* Edited set */
      ContentValues values = new ContentValues();
      switch (resultCode) {
        case RESULT_OK:
          // Set data and database
          VehicleSet recSet = new VehicleSet(data);
          mSet = recSet;
          values.put("name", recSet.getName());
          values.put("author", recSet.getAuthor());
          values.put("note", recSet.getNote());
          values.put("hash", recSet.genHash());
          values.put("items", recSet.getItemString());
          values.put("date_created", recSet.getDateString());
          app.getUserDB().update("sets", values, "_id=?", new String[] { Integer.toString(mID) });

          mCursor.requery();
          break;
        // Any other result code, such as a cancel, leaves the database untouched.
        default:
      }
    } else if (requestCode == SetEditActivity.REQ_NEW) { /* New set */
      ContentValues values = new ContentValues();
      switch (resultCode) {
        case RESULT_OK:
          // Set data and database
          VehicleSet recSet = new VehicleSet(data);
          mSet = recSet;
          values.put("name", recSet.getName());
          values.put("author", recSet.getAuthor());
          values.put("note", recSet.getNote());
          values.put("hash", recSet.genHash());
          values.put("items", recSet.getItemString());
          values.put("date_created", recSet.getDateString());
          // New rows also take the last test-result fields carried by the returned set.
          values.put("last_tc_total", recSet.getTCLastTotal());
          values.put("last_tc_correct", recSet.getTCLastCorrect());
          values.put("last_tc_length", recSet.getTCLastLength());
          values.put("last_tc_time_limit", recSet.getTCLastTimeLimit());
          values.put("last_vd_total", recSet.getVDLastTotal());
          values.put("last_vd_correct", recSet.getVDLastCorrect());
          values.put("last_vd_length", recSet.getVDLastLength());
          app.getUserDB().insert("sets", null, values);
          
          mCursor.requery();
          break;
        default:
      }
    }
  }

  /***
   * Handle click of set in list
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Load selected set
    setResult(RESULT_OK);
    
    // The list item is the adapter's cursor moved to that row.
    Cursor selected = (Cursor)getListView().getItemAtPosition(position);
    String selectedID = selected.getString(selected.getColumnIndex("_id"));
    // commit() writes the preference before returning, so the chosen id is stored before the
    // activity finishes.
    app.getPref().edit().putString(ROCV.PREF_SET, selectedID).commit();
    finish();
  }

  /***
   * Handle alt-click of set in list
   */
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    // Saved for the alt-click dialog, which reads this row when it is built.
    mSetPosition = position;
    showDialog(DIALOG_SET_ALTCLICK);
    // Returning true consumes the long press, so onItemClick does not also fire.
    return true;
  }

  public void onDestroy() {
    super.onDestroy();

    mListView = null;
    // The cursor is closed here, so nothing may requery it after destruction.
    mCursor.close();
    mCursor = null;
    mOldActivity = null;
    getListView().setOnItemClickListener(null);
    getListView().setOnItemLongClickListener(null);

    System.gc();
  }
  
  public void onClick(View v) {
    switch (v.getId()) {
      case (R.id.set_mgmt_btnHelp):
        showDialog(DIALOG_HELP);
        break;
        
      case (R.id.set_mgmt_btnBack): // Back
        setResult(RESULT_CANCELED);
        finish();
        break;

      case (R.id.set_mgmt_btnNew): // New
        // REQ_NEW routes the result to the insert branch of onActivityResult.
        startActivityForResult(new Intent(this, SetEditActivity.class)
          .putExtra(ROCV.INTEXTRA_EDIT_MODE, SetEditActivity.MODE_FIELDS), SetEditActivity.REQ_NEW);
        break;

      default: // Shouldn't get here
        break;
    }
  }

  /***
   * Handle menu selections
   */
  private void performAction(int action, int selectedPos, boolean isProtectedSet) {
    // The two menus have different layouts, so the same index means different actions. In the
    // protected menu, 1 is copy and 2 is cancel, and there is no delete.
    if (!isProtectedSet) {
      switch (action) {
        case (ACTION_DETAILS): {
          ListView lv = getListView();
          Cursor cur = (Cursor)lv.getItemAtPosition(selectedPos);

          // REQ_EDIT routes the edited set back to the update branch of onActivityResult.
          startActivityForResult(new Intent(this, SetEditActivity.class)
            .putExtra(ROCV.INTEXTRA_EDIT_SET, cur.getString(cur.getColumnIndex("hash")))
            .putExtra(ROCV.INTEXTRA_EDIT_MODE, SetEditActivity.MODE_LISTS), SetEditActivity.REQ_EDIT);
          break;
        }

        case (ACTION_COPY): // Make a copy of this set for editing
          // The copy dialog reads mSet, which the alt-click dialog has just filled.
          showDialog(DIALOG_COPY);
          break;

        case (ACTION_DELETE):
          // Deletes the row identified by mID after confirmation.
          showDialog(DIALOG_DELETE);
          break;

        case (ACTION_CANCEL):
          // Do nothing, the list will dismiss
          break;

        default: // Shouldn't get here
          break;
      }
    } else {
      switch (action) {
        case (PROTECTED_ACTION_DETAILS): {
          ListView lv = getListView();
          Cursor cur = (Cursor)lv.getItemAtPosition(selectedPos);

          // Opened without a request code, so any edits made on that screen never come back to
          // onActivityResult.
          startActivity(new Intent(this, SetEditActivity.class)
            .putExtra(ROCV.INTEXTRA_EDIT_SET, cur.getString(cur.getColumnIndex("hash")))
            .putExtra(ROCV.INTEXTRA_EDIT_MODE, SetEditActivity.MODE_LISTS));
          break;
        }

        case (PROTECTED_ACTION_COPY): // Copy
          showDialog(DIALOG_COPY);
          break;

        case (PROTECTED_ACTION_CANCEL): // Cancel
          // Do nothing, the list will dismiss
          break;

        default: // Shouldn't get here
          break;
      }
    }
    return;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    final Context context = getApplicationContext();

    // Ids the superclass builds are returned unchanged. Only ids it returns null for are built
    // here.
    if ((dialog = super.onCreateDialog(id)) == null) {
      switch(id) {
        case DIALOG_DELETE: {
          // A dialog built by showDialog is cached per id. Each exit path calls removeDialog so
          // the next delete is rebuilt with the current set's name.
          dialog = new AlertDialog.Builder(SetMgmtActivity.this)
            .setTitle(getString(R.string.set_mgmt_delete_title))
            .setMessage(getString(R.string.set_mgmt_delete_msg, mSet.getName()))
            .setIcon(android.R.drawable.ic_delete)
            .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // Remove from DB
                app.getUserDB().delete("sets", "_id=?", new String[] { Integer.toString(mID) });
                mCursor.requery();
                removeDialog(DIALOG_DELETE);
              }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                removeDialog(DIALOG_DELETE);
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                removeDialog(DIALOG_DELETE);
              }
            })
            .create();

          break;
        }

        case DIALOG_COPY: {
          final EditText input = new EditText(this);
          input.setSingleLine(true);
          
          // Example with copy prefix P and set name Cars: try "P" + "Cars", then "P" + "Cars (2)",
          // then "P" + "Cars (3)", and so on, until checkDuplicate finds no row with that name.
          String tentative_name = getString(R.string.copy_prefix) + mSet.getName();
          // Bump the number until we have something unique
          int n = 2;
          while (checkDuplicate(tentative_name)) {
            tentative_name = getString(R.string.copy_prefix) + mSet.getName() + " (" + n + ")";
            n++;
          }
          input.setText(tentative_name);
          
          dialog = new AlertDialog.Builder(SetMgmtActivity.this)
            .setTitle(getString(R.string.set_mgmt_copy_title))
            .setMessage(getString(R.string.set_mgmt_copy_msg))
            .setView(input)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // Save the new name
                ContentValues values = new ContentValues();
                
                // Trimmed, so a name differing only by surrounding spaces counts as the same name.
                String new_name = input.getText().toString().trim();

                // Refuse names that already exist
                if (checkDuplicate(new_name)) {
                  Toast.makeText(context, getString(R.string.set_mgmt_set_exists), Toast.LENGTH_SHORT).show();
                  removeDialog(DIALOG_COPY);
                } else {
                  // Save to DB
                  values.put("name", new_name);
                  values.put("author", app.getUserName()); // Set the current user's name
                  // The copy always belongs to the current user, whatever the source set was.
                  values.put("protect", 0); // Copies are never protected
                  values.put("items", mSet.getItemString());
                  values.put("note", mSet.getNote());
                  values.put("date_created", df.format(new Date()));
                  // The hash is recomputed from the new name, the current user and the items
                  // rather than copied from the source row.
                  values.put("hash", VehicleSet.genHash(new_name, app.getUserName(), mSet.getItemString()));
                  values.put("last_tc_total", mSet.getTCLastTotal());
                  values.put("last_tc_correct", mSet.getTCLastCorrect());
                  values.put("last_tc_length", mSet.getTCLastLength());
                  values.put("last_tc_time_limit", mSet.getTCLastTimeLimit());
                  values.put("last_vd_total", mSet.getVDLastTotal());
                  values.put("last_vd_correct", mSet.getVDLastCorrect());
                  values.put("last_vd_length", mSet.getVDLastLength());
                  app.getUserDB().insert("sets", null, values);

                  mCursor.requery();
                  removeDialog(DIALOG_COPY);
                }

              }
            })
            .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                removeDialog(DIALOG_COPY);
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                removeDialog(DIALOG_COPY);
              }
            })
            .create();

          break;
        }

        case DIALOG_SET_ALTCLICK:
          // mSet and mID are taken from the long-pressed row. The dialog is removed in its click
          // handler so the next long press rebuilds it for the new row instead of reusing a cached
          // one.
          mSet = new VehicleSet();
          mSetCursor = (Cursor)getListView().getItemAtPosition(mSetPosition);
          mID = mSetCursor.getInt(mSetCursor.getColumnIndex("_id"));
          mSet.setName(mSetCursor.getString(mSetCursor.getColumnIndex("name")))
            .setAuthor(mSetCursor.getString(mSetCursor.getColumnIndex("author")))
            .setProtected(mSetCursor.getInt(mSetCursor.getColumnIndex("protect")) != 0)
            .setNote(mSetCursor.getString(mSetCursor.getColumnIndex("note")))
            .setVehicles(mSetCursor.getString(mSetCursor.getColumnIndex("items")))
            .setDateCreated(mSetCursor.getString(mSetCursor.getColumnIndex("date_created")));

          // Made final so the click listener can capture it. It also picks which menu array is
          // shown.
          final boolean isProtected = mSet.isProtected();

          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(mSet.getName() + (isProtected ? getString(R.string.set_mgmt_protected) : ""))
            .setItems(getResources().getStringArray(
              isProtected ? R.array.set_mgmt_altclick_menu_protected_items : R.array.set_mgmt_altclick_menu_items),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                  // Removed before acting, because performAction may show the copy or delete
                  // dialog, and those read mSet and mID, which are already set.
                  removeDialog(DIALOG_SET_ALTCLICK);
                  performAction(item, mSetPosition, isProtected);
                }
            });
          dialog = builder.create();
          break;
      }
    }
    return dialog;
  }

  /**
   * Adds an item count, a default marker and the note to each row, beyond the name mapped in the
   * constructor.
   */
  private class SetCursorAdapter extends SimpleCursorAdapter {
    
    public SetCursorAdapter(Context context, int rowViewResourceId, Cursor cursor, String[] from, int[] to) {
      super(context, rowViewResourceId, cursor, from, to);
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      View v = super.newView(context, cursor, parent);
      // Fills the new row right away, so it never shows unbound placeholder text.
      bindView(v, context, cursor);
      return v;
    }

    public void bindView(View view, Context context, Cursor cursor) {
      super.bindView(view, context, cursor);
      
      // If there are no items, set the count directly to 0. Otherwise, split it up.
      int nItems;
      // An empty items string is treated as zero because splitting "" yields one empty element.
      // Otherwise "a,b,c" counts as 3.
      if (cursor.getString(cursor.getColumnIndex("items")).length() == 0) {
        nItems = 0;
      } else {
        // Column 4 is the same items column checked above, given the query's column order.
        nItems = cursor.getString(4).split(",").length;
      }
      
      // Singular or plural "item(s)", default?
      String noun = (nItems == 1) ? 
          SetMgmtActivity.this.getString(R.string.item_label) : 
            SetMgmtActivity.this.getString(R.string.items_label);
      String text = nItems + " " + noun;
      // Column 3 is protect. Any nonzero value appends the default label, for example "3 items"
      // followed by that label.
      if (cursor.getInt(3) != 0) {
        text += SetMgmtActivity.this.getString(R.string.set_mgmt_default);
      }
      ( (TextView)view.findViewById(R.id.set_list_item_info)).setText(text);
      
      // Column 6 is the note, shown as the row's description.
      text = cursor.getString(6);
      ((TextView)view.findViewById(R.id.set_list_item_description)).setText(text);
    }
  }
}
