package eu.ixnolix.atv;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import eu.electricalforcesmartiptv.pro.R;
import eu.ixnolix.atv.common.DeviceInfo;

/**
 * Shown when no channel list is loaded: tells so and shows the device's MAC, by which a list is
 * assigned to the device.
 */
public class NoListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nolist);
        ((TextView) findViewById(R.id.noListMac)).setText("MAC: " + DeviceInfo.buildDeviceInfo().optString("mac"));
    }
}
