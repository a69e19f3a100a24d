/*
 * Base for the app's list screens, doing for ListActivity what ROCVActivity does for Activity. It
 * gives each screen the shared ROCVApplication and a help dialog whose text is set through
 * setHelpString after super.onCreate.
 */
package gov.drasato.rocv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public abstract class ROCVListActivity extends ListActivity {
	
	protected static final int DIALOG_HELP = 0;
	
	/**
	 * This initializer runs while the object is being constructed, before the activity is attached
	 * to its application, so onCreate assigns the field again.
	 */
	protected ROCVApplication app = (ROCVApplication)this.getApplication();
	
    protected int mHelpString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (ROCVApplication) getApplication();

        // This default text remains until the subclass supplies its own help string.
        mHelpString = R.string.help_unspecified;
    }
	
    public void setHelpString(int id){
    	mHelpString = id;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_HELP:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            // The view is inflated with a null parent because the builder hosts it.
            View v = getLayoutInflater().inflate(R.layout.help_dialog, null);
            ((TextView)v.findViewById(R.id.help_dialog_text)).setText(mHelpString);
            
            builder.setTitle(R.string.help_dialog_title)
                .setView(v)
                   .setNeutralButton(R.string.help_dialog_btnOk, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            dialog = builder.create();
            break;
        // Any id other than DIALOG_HELP returns null, so no dialog is made for it.
        default:
            dialog = null;
        }
        return dialog;
    }
}
