package eu.ixnolix.atv.common;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * Reads the hardware addresses of the device's network interfaces.
 */
public class NetworkInterfaces {

    /**
     * The interface's MAC as "AA:BB:CC:DD:EE:FF", or "" when there is no such interface or it has
     * no address.
     */
    public static String getMacAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (SocketException e) {
            Logger.logError(e);
        }
        return "";
    }
}
