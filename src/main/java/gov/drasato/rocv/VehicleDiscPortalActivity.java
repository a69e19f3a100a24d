/*
 * Shows the current vehicle set's name, the result of its last vehicle-disc run and a
 * challenge-length picker, then starts VehicleDiscActivity when the launch button is clicked. The
 * chosen length is held as the spinner position in one field, which the listener, updateInfo and
 * onPause share. It is restored from preferences in onCreate and written back in onPause, so the
 * choice carries over to the next visit. updateLast and updateInfo rebuild their text from the
 * app's current set each time they run.
 */
package gov.drasato.rocv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class VehicleDiscPortalActivity extends ROCVActivity implements View.OnClickListener
{
    /**
     * Spinner position in challenge_length_items: 0 is the first entry. It is also the factor used
     * in the item count.
     */
    private int length;

    public void onResume()
    {
        super.onResume();

        // Both labels are rebuilt on every resume, so the screen reads fresh values from the
        // current set when the user returns to it.
        updateLast();
        updateInfo();
    }
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_disc_portal);

        findViewById(R.id.vehicle_disc_portal_launch_button).setOnClickListener(this);

        String setName = app.getCurSet().getName();
        ((TextView)findViewById(R.id.vehicle_disc_portal_set_text)).setText(setName);

        Spinner spinnerLength = (Spinner)findViewById(R.id.vehicle_disc_portal_length_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.challenge_length_items, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLength.setAdapter(adapter);

        spinnerLength.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Keeps the position for onPause and refreshes the item count at once.
                length = position;
                updateInfo();
            }
            
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        // Position 2 is used when no length has been saved yet.
        length = app.getPref().getInt(ROCV.PREF_VD_LENGTH, 2);
        spinnerLength.setSelection(length);

        updateLast();
        updateInfo();
    }

    protected void updateLast()
    {
        String last1 = "";
        String last2 = "";
        
        VehicleSet set = app.getCurSet();
        // A total of -1 means the set has no recorded vehicle-disc result.
        if (set.getVDLastTotal() != -1) {
            // The float cast stops integer division. For example, 7 correct of 10 gives "7/10
            // 70.0%".
            last1 = String.format("%d/%d %.1f%%", set.getVDLastCorrect(), set.getVDLastTotal(), (float)(100*set.getVDLastCorrect())/set.getVDLastTotal());
            // The stored length is an index into the same array the spinner uses, so the label
            // matches the spinner's wording.
            last2 = getResources().getStringArray(R.array.challenge_length_items)[set.getVDLastLength()];
        } else {
            last1 = getResources().getString(R.string.no_previous);
        }
        ((TextView)(findViewById(R.id.vehicle_disc_portal_last_text))).setText(last1);
        ((TextView)(findViewById(R.id.vehicle_disc_portal_last_text2))).setText(last2);
    }

    protected void updateInfo()
    {
        int size = app.getCurSet().getList().size();
        // For example, spinner position 2 and 10 vehicles give (2+1)*10 = "30 Items".
        String info = (length+1)*size + " Items";
        ((TextView)(findViewById(R.id.vehicle_disc_portal_info_text))).setText(info);

    }
    
    public void onPause()
    {
        super.onPause();
        // commit writes the preference synchronously, so onCreate can read it back the next time
        // the screen opens.
        app.getPref().edit().putInt(ROCV.PREF_VD_LENGTH, length).commit();
    }

    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.vehicle_disc_portal_launch_button:
                startActivity(new Intent(this, VehicleDiscActivity.class));
                overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out_slow);
                break;

            default:
                break;
        }
    }
}
