/*
 * Builds the more screen by showing the installed package's version name and sending clicks on
 * three buttons to one listener. Share and contact hand off to other apps through send intents.
 * Reset opens a managed dialog whose yes button clears every entry in app.getPref(); no only
 * closes the dialog.
 */
package gov.drasato.rocv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/** The more tab: the app's version, share, contact and reset. */
public class MoreActivity extends ROCVActivity implements View.OnClickListener {

    /**
     * Managed dialog id for the reset confirmation. onClick passes it to showDialog, and
     * onCreateDialog builds a dialog only for this id.
     */
    private static final int DIALOG_RESET = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);

        // getPackageInfo throws NameNotFoundException when the package can't be found, and the
        // version line then shows the na string instead.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.more_version_text)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            ((TextView) findViewById(R.id.more_version_text)).setText(R.string.na);
        }

        findViewById(R.id.more_share_btn).setOnClickListener(this);
        findViewById(R.id.more_contact_btn).setOnClickListener(this);
        findViewById(R.id.more_reset_btn).setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.more_share_btn:
            startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject))
                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_body)));
            break;
        case R.id.more_contact_btn:
            // The address comes from the email string resource, prefixed with mailto: so that
            // ACTION_SENDTO is handled as a mail message.
            startActivity(new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:" + getString(R.string.email))));
            break;
        case R.id.more_reset_btn:
            showDialog(DIALOG_RESET);
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than DIALOG_RESET falls through to whatever the base class returns.
        Dialog dialog = super.onCreateDialog(id);
        if (id == DIALOG_RESET) {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.reset_title)
                    .setMessage(R.string.reset_msg)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Without SetupComplete the next start goes through setup again.
                            app.getPref().edit().clear().commit();
                        }
                    })
                    .setNegativeButton(R.string.button_no, null)
                    .create();
        }
        return dialog;
    }
}
