/*
 * Abstract base for the app's plain activities. It gives each one the shared ROCVApplication and a
 * help dialog with a single OK button. A subclass calls setHelpString in its own onCreate, after
 * super.onCreate, to choose the text. onCreateDialog builds that dialog for DIALOG_HELP.
 */
package gov.drasato.rocv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public abstract class ROCVActivity extends Activity {
	
	/**
	 * This is the id given to showDialog to open the help dialog.
	 */
	protected static final int DIALOG_HELP = 0;
	
	/**
	 * Service-branch codes start at 1.
	 */
	protected static final int BRANCH_ARMY = 1;
	protected static final int BRANCH_NAVY = 2;
	protected static final int BRANCH_AIR_FORCE = 3;
	protected static final int BRANCH_MARINES = 4;
	
	/**
	 * Image-mode codes start at 1.
	 */
	protected static final int IMAGE_MODE_VISUAL = 1;
	protected static final int IMAGE_MODE_THERMAL = 2;
	
	protected ROCVApplication app;
	
    protected int mHelpString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This cast succeeds only when the manifest names ROCVApplication as the application
        // class.
        app = (ROCVApplication) getApplication();

        // This text stays as the default until the subclass calls setHelpString.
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
            
            // The view is inflated with no parent because the dialog builder hosts it.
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
        // Ids other than DIALOG_HELP return null, so no dialog is created for them.
        default:
            dialog = null;
        }
        return dialog;
    }
}
