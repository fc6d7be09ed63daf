/*
 * Checks DeviceInfo against the host kernel's network files: the MAC must be the first usable
 * interface address, and the serial must follow from the MAC or from Build.SERIAL.
 */
package eu.ixnolix.atv.common;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /** The MAC the kernel reports for eth0, else wlan0, else "". */
    private static String kernelMac() throws Exception {
        // eth0 comes before wlan0.
        for (String name : new String[] {"eth0", "wlan0"}) {
            Path address = Paths.get("/sys/class/net", name, "address");
            if (Files.exists(address)) {
                String mac = new String(Files.readAllBytes(address)).trim();
                // An interface reporting this one fixed address is passed over, so wlan0 or "" is
                // expected instead.
                if (!mac.equals("02:03:05:07:34:2a")) return mac;
            }
        }
        return "";
    }

    /** Job 20: the real interface's MAC, and a serial Android leaves unknown replaced by it. */
    @Test
    public void buildsInfoWithRealMacAndSerialRule() throws Exception {
        JSONObject info = DeviceInfo.buildDeviceInfo();
        String mac = kernelMac();
        assertEquals(mac, info.getString("mac"));
        // With the serial unknown, "aa:bb:cc:dd:ee:ff" gives "AABBCCDDEEFF"; with no MAC, the
        // serial is "".
        assertEquals(mac.replace(":", "").toUpperCase(), info.getString("serial"));

        // A known serial is kept and only uppercased.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "abc123");
        assertEquals("ABC123", DeviceInfo.buildDeviceInfo().getString("serial"));
    }
}
