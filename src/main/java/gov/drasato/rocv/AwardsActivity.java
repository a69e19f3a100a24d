/*
 * Shows the awards layout and registers the trophy help string through the shared base activity.
 */
package gov.drasato.rocv;

import android.os.Bundle;

/** The awards tab. */
public class AwardsActivity extends ROCVActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awards);
        setHelpString(R.string.trophy_help);
    }
}
