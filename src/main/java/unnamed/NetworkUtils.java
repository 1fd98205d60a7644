package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.apache.commons.lang.StringUtils;

import java.util.Locale;

/**
 * This device's IPv4 address on the Wi-Fi network, which the clone screens show and build the
 * other phone's address from. The system property "ellevel.clone.address" replaces it (for
 * example 127.0.0.1, so that both sides of a clone run on this machine).
 */
public class NetworkUtils {

    public static final String ADDRESS_PROPERTY = "ellevel.clone.address";

    public static String getIpAddress(Context context) {
        String address = System.getProperty(ADDRESS_PROPERTY);
        if (StringUtils.isNotBlank(address)) {
            return address;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager == null ? 0 : wifiManager.getConnectionInfo().getIpAddress();
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }
}
