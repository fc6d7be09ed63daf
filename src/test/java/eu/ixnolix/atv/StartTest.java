/*
 * Checks the start path with no service running: the launcher finds no list, starts the no-list
 * screen and finishes. The no-list screen's MAC label matches what DeviceInfo reports.
 */
package eu.ixnolix.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import eu.electricalforcesmartiptv.pro.R;
import eu.ixnolix.atv.common.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Job 1, no list at all: with no service reachable and nothing cached, the no-list screen opens. */
    @Test
    public void startWithoutServiceOpensNoList() {
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        // Lets the launcher's failed lookup finish. Without this no intent has been started yet,
        // and next would be null.
        StartApp.settle(40);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NoListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Job 19: the no-list screen shows the device's MAC. */
    @Test
    public void noListShowsMac() {
        NoListActivity activity = Robolectric.buildActivity(NoListActivity.class).setup().get();
        String text = ((TextView) activity.findViewById(R.id.noListMac)).getText().toString();
        // The expected text comes from DeviceInfo itself, so the test holds for any host MAC, even
        // "".
        assertEquals("MAC: " + DeviceInfo.buildDeviceInfo().optString("mac"), text);
    }
}
