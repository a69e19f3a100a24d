package gov.drasato.rocv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Setup Activity
 * <p>
 * This activity provides access to the following options:
 * <ul>
 * <li>User Name</li>
 * <li>Service Branch</li>
 * <li>Default Set</li>
 * </ul>
 * These options are available via GUI widgets and clicking on the appropriate
 * button or view.
 * 
 */
public class SetupActivity extends ROCVActivity implements View.OnClickListener {
    /** Request code for the edit user name Dialog. */
    private static final int DIALOG_EDIT_USERNAME = 100;
    /** Request code for the edit service branch Dialog. */
    private static final int DIALOG_EDIT_BRANCH = 101;
    /** Request code for the edit image mode Dialog. */
    private static final int DIALOG_EDIT_IMAGE_MODE = 102;
    /** Arbitrary ID for our dialog's EditText field. */
    private static final int ID_EDITTEXT = 255;
    /** Flag to indicate whether a valid set is selected. */
    private boolean mValidSet = false;

    /**
     * User name dialog, created once in onCreateDialog and reused by the activity's managed dialog
     * mechanism; null until the dialog is first shown.
     */
    private Dialog mUserNameDialog = null;
   
    /**
     * True once onPrepareDialog has filled the dialog's text field, so later shows keep whatever
     * the user last typed instead of reloading the saved name.
     */
    private boolean mUserNameDialogPrepared = false;
    /** Restore user name dialog after orientation change. */
    private boolean mRestoreUserNameDialog = false;
    /** Restore branch/seal dialog after orientation change. */
    private boolean mRestoreBranchDialog = false;
    /** Saved version of UserName entered by the user. */
    private String mUserNameDialogBuffer = null;

    /** Dialog for choosing the service branch. */
    private Dialog mBranchDialog = null;
    
    /**
     * True once onPrepareDialog has checked a radio button; cancelling resets it so the next show
     * reloads the stored branch.
     */
    private boolean mBranchDialogPrepared = false;
    /** Current selection for the Branch dialog. */
    private int mBranchDialogSelection = -1;

    /**
     * Initial method called by Android; one time initializations such as
     * loading views, etc. should go here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.setup);

        // Register our onClickListener for each button in the layout.
        findViewById(R.id.setup_username_btn).setOnClickListener(this);
        findViewById(R.id.setup_branch_btn).setOnClickListener(this);
        findViewById(R.id.setup_set_btn).setOnClickListener(this);
        
        // Image mode selection is disabled.
        findViewById(R.id.setup_mode_btn).setEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // If no default set is selected, grab the first one we find.
        if (app.getPref().getString(ROCV.PREF_SET, null) == null) {
            // Stays null when the sets table is empty, in which case no preference is written.
            String allVehID = null;
            // Get the _id of the first set.
            SQLiteCursor cur = (SQLiteCursor) app.getUserDB()
                    .rawQuery(
                            "SELECT _id FROM sets",
                            null);

            // The query has no ORDER BY, so "first" is whichever row SQLite returns first, not
            // necessarily the lowest _id.
            if (cur.moveToFirst()) {
                allVehID = cur.getString(0);
            }
            if (allVehID != null)
                app.getPref().edit().putString(ROCV.PREF_SET, allVehID)
                        .commit();
            cur.close();
        }
    }

    /**
     * Method called when orientation changes (or other config changes) occur.
     * 
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save User Name Dialog state...
        outState.putBoolean("mUserNameDialogShowing", mUserNameDialog != null
                && mUserNameDialog.isShowing());
        // The buffer is saved even when the dialog is hidden, so a half-typed name survives
        // rotation; null means no dialog was ever created.
        if (mUserNameDialog != null)
            outState.putString("mUserNameDialogBuffer", ((EditText) mUserNameDialog
                .findViewById(ID_EDITTEXT)).getText().toString());
        else {
            outState.putString("mUserNameDialogBuffer", null);
        }

        // Save Branch Dialog state...
        outState.putBoolean("mBranchDialogShowing", mBranchDialog != null
                && mBranchDialog.isShowing());
        
        if(mBranchDialog != null) {
            // Stores the checked RadioButton view ID, or -1 when nothing is checked, which
            // onPrepareDialog treats as "use the stored branch".
            outState.putInt("mBranchDialogSelection", ((RadioGroup) mBranchDialog
            		  .findViewById(R.id.branch_dialog_group)).getCheckedRadioButtonId());
        } else {
        	outState.putInt("mBranchDialogSelection", -1);
        }
    }

    /**
     * Method to restore data after a configuration change. Should only be used
     * to retrieve data that was saved during onSaveInstanceState() when a new
     * instance is created after a configuration change.
     * 
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore User Name Dialog state...
        mRestoreUserNameDialog = !mUserNameDialogPrepared
                && savedInstanceState.getBoolean("mUserNameDialogShowing");
        mUserNameDialogBuffer = savedInstanceState
                .getString("mUserNameDialogBuffer");

        // Restore Branch Dialog state...
        mRestoreBranchDialog = !mBranchDialogPrepared
                && savedInstanceState.getBoolean("mBranchDialogShowing");
        mBranchDialogSelection = savedInstanceState
                .getInt("mBranchDialogSelection");
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences pref = app.getPref();

        // Set User
        ((TextView) findViewById(R.id.setup_username_value)).setText(pref
                .getString(ROCV.PREF_NAME, "User"));
        // Set Branch
        int branch = pref.getInt(ROCV.PREF_BRANCH, BRANCH_ARMY);
        setBranchDisplay(branch);

        // Set Default Set
        String setID = pref.getString(ROCV.PREF_SET, "0");

        // When no set is selected the default "0" is used, which normally matches no row and shows
        // the no_set text.
        Cursor cur = app.getUserDB().rawQuery(
                "SELECT name,items FROM sets WHERE _id=?",
                new String[] { setID });

        if (cur.moveToFirst()) {
            ((TextView) findViewById(R.id.setup_set_value)).setText(cur
                    .getString(0));
            // A set whose items column is empty counts as invalid, so SetupComplete will not be
            // written on pause.
            if (cur.getString(1).length() == 0) {
                // Prevent user from exiting if set is bad
                mValidSet = false;
            } else {
                mValidSet = true;
            }
        } else {
            ((TextView) findViewById(R.id.setup_set_value))
                    .setText(R.string.no_set);
            mValidSet = false;
        }

        cur.close();

        int imageMode = pref.getInt(ROCV.PREF_IMAGEMODE, IMAGE_MODE_VISUAL);

        // Values other than the two modes leave the mode label as it is in the layout.
        switch (imageMode) {
        case IMAGE_MODE_VISUAL:
            ((TextView) findViewById(R.id.setup_mode_value))
                    .setText(getString(R.string.imagemode_visible));
            break;
        case IMAGE_MODE_THERMAL:
            ((TextView) findViewById(R.id.setup_mode_value))
                    .setText(getString(R.string.imagemode_thermal));
            break;
        }

        // Restore dialog if necessary
        if (mRestoreUserNameDialog) {
            // Called directly because the system restores the dialog without calling
            // onPrepareDialog; only one dialog is restored, with the user name one taking
            // priority.
            onPrepareDialog(DIALOG_EDIT_USERNAME, mUserNameDialog);
        } else if (mRestoreBranchDialog) {
            onPrepareDialog(DIALOG_EDIT_BRANCH, mBranchDialog);
        }
    }

    /**
     * Method called by Android to create a dialog from a specified resource.
     * Should only be used to create those dialogs for which a previous instance
     * has not been created.
     * 
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        if (id == DIALOG_EDIT_USERNAME) {
            // This is the default EditText layout.
            final EditText editText = new EditText(this);
            // Set the EditText field's input type to a person name
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            editText.setId(ID_EDITTEXT);

            builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.setup_name_title))
                    .setMessage(R.string.setup_name_msg).setView(editText)
                    .setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    String newName = editText.getText()
                                            .toString().trim();

                                    // A blank or whitespace-only entry keeps the previous name and
                                    // shows a toast instead.
                                    if (newName.length() > 0) {
                                        app.getPref().edit()
                                                .putString(ROCV.PREF_NAME, newName)
                                                .commit();
                                        ((TextView) findViewById(R.id.setup_username_value))
                                                .setText(newName);
                                    } else {
                                         Toast.makeText(
                                                 getApplicationContext(),
                                                 "User name cannot be blank!",
                                                 Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).setNegativeButton(R.string.button_cancel, null);
            mUserNameDialog = builder.create();
            dialog = mUserNameDialog;
        } else if (id == DIALOG_EDIT_BRANCH) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.setup_branch_title))
                    .setMessage(R.string.setup_branch_msg)
                    // This is where we implement our custom dialog's layout
                    .setView(
                            getLayoutInflater().inflate(R.layout.branch_dialog,
                                    null))
                    .setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    int id = ((RadioGroup) mBranchDialog
                                            .findViewById(R.id.branch_dialog_group))
                                            .getCheckedRadioButtonId();

                                    // If no radio button is checked, -1 is stored, and
                                    // setBranchDisplay shows the marines seal for it.
                                    int branch = -1;

                                    if (id == R.id.branch_dialog_radio_army) {
                                        branch = BRANCH_ARMY;
                                    } else if (id == R.id.branch_dialog_radio_navy) {
                                        branch = BRANCH_NAVY;
                                    } else if (id == R.id.branch_dialog_radio_airforce) {
                                        branch = BRANCH_AIR_FORCE;
                                    } else if (id == R.id.branch_dialog_radio_marines) {
                                        branch = BRANCH_MARINES;
                                    }

                                    app.getPref().edit()
                                            .putInt(ROCV.PREF_BRANCH, branch).commit();
                                    setBranchDisplay(branch);
                                }
                            })
                    .setNegativeButton(R.string.button_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // we do this to avoid showing a saved
                                    // selection state if the dialog was
                                    // previously cancelled
                                    removeDialog(DIALOG_EDIT_BRANCH);
                                    mBranchDialogPrepared = false;
                                    mBranchDialogSelection = -1;
                                }
                            });

            mBranchDialog = builder.create();
            dialog = mBranchDialog;
        } 
        return dialog;
    }

    /**
     * Method called by Android to prepare an existing dialog for display.
     * Possibly called several times after onCreate() and before onDestroy()
     * Normally called by showDialog(), but also used in onResume
     * when restoring dialogs, in order to over-write saved state with current
     * state (which we had saved in onSaveInstanceState)
     * 
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        if (dialog != null) {
            if (id == DIALOG_EDIT_USERNAME && !mUserNameDialogPrepared) {
                mUserNameDialogPrepared = true;
                if (mUserNameDialogBuffer != null) {
                    ((EditText) dialog.findViewById(ID_EDITTEXT))
                            .setText(mUserNameDialogBuffer);
                } else {
                    String userName = ((TextView) findViewById(R.id.setup_username_value))
                            .getText().toString();
                    ((EditText) dialog.findViewById(ID_EDITTEXT))
                            .setText(userName);
                }
            } else if (id == DIALOG_EDIT_BRANCH && !mBranchDialogPrepared) {// make
                                                                            // sure
                                                                            // we're
                                                                            // initialized
                mBranchDialogPrepared = true;
                // A selection saved across rotation takes priority over the stored preference.
                if (mBranchDialogSelection != -1) {
                    ((RadioButton) dialog.findViewById(mBranchDialogSelection))
                            .setChecked(true);
                } else {
                    // Any value other than the four branch codes leaves every button unchecked.
                    int branch = app.getPref().getInt(ROCV.PREF_BRANCH, BRANCH_ARMY);
                    if (branch == BRANCH_ARMY)
                        ((RadioButton) dialog
                                .findViewById(R.id.branch_dialog_radio_army))
                                .setChecked(true);
                    else if (branch == BRANCH_NAVY)
                        ((RadioButton) dialog
                                .findViewById(R.id.branch_dialog_radio_navy))
                                .setChecked(true);
                    else if (branch == BRANCH_AIR_FORCE)
                        ((RadioButton) dialog
                                .findViewById(R.id.branch_dialog_radio_airforce))
                                .setChecked(true);
                    else if (branch == BRANCH_MARINES)
                        ((RadioButton) dialog
                                .findViewById(R.id.branch_dialog_radio_marines))
                                .setChecked(true);
                }
            }
            // Runs only for a non-null dialog, so a null dialog skips the base preparation as
            // well.
            super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Used by various setup methods to initiate specific actions when views are
     * clicked.
     * 
     */
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.setup_username_btn) {
            showDialog(DIALOG_EDIT_USERNAME);
        } else if (id == R.id.setup_branch_btn) {
            showDialog(DIALOG_EDIT_BRANCH);
        } else if (id == R.id.setup_set_btn) {
            startActivity(new Intent(this, SetMgmtActivity.class));
        } else if (id == R.id.setup_mode_btn) {
            // The mode button is disabled in onCreate, and onCreateDialog builds no dialog for
            // this ID.
            showDialog(DIALOG_EDIT_IMAGE_MODE);
        }         
    }

    /**
     * Sets the SetupComplete preference flag if a valid set has been
     * selected.
     * 
     */
    private void exit() {
        // SetupComplete is only ever set to true here, never cleared.
        if (mValidSet) {
            app.getPref().edit().putBoolean(ROCV.SETTING_SETUP_COMPLETE, true).commit();
        }
    }

    /**
     * Method called by Android immediately prior to this activity becoming
     * invisible...
     * 
     */
    @Override
    protected void onPause() {
        super.onPause();
        // onPause runs on every way of leaving the activity, including the button to the set
        // screen, so the flag is written whenever the current set is valid.
        exit();
    }

    /**
     * Sets the ImageView that displays the Service Branch (seal) to the
     * specified branch.
     * 
     * @param branch
     *            an int representing the services branch to display.
     */
    private void setBranchDisplay(int branch) {
        ImageView imgBranch = (ImageView) findViewById(R.id.setup_branch_value);

        switch (branch) {
        case BRANCH_ARMY:
            imgBranch.setImageResource(R.drawable.seal_army);
            break;
        case BRANCH_NAVY:
            imgBranch.setImageResource(R.drawable.seal_navy);
            break;
        case BRANCH_AIR_FORCE:
            imgBranch.setImageResource(R.drawable.seal_airforce);
            break;
        // Every other value, including -1, shows the marines seal.
        default:
            imgBranch.setImageResource(R.drawable.seal_marines);
            break;
        }
    }
}
