/*
 * Contract for locating a Wi-Fi configuration, listing its networks and merging new ones, with
 * failures kept as an error message.
 */
package unnamed;

import com.ellevel.model.Wifi;

import java.util.List;

public interface WifiConfigStore {

    boolean applyConfig();

    int getNetworkCount();

    List<Wifi> getNetworks();

    int addNetworks(List<Wifi> networks);

    void deleteConfig();

    String getErrorMessage();

    void setErrorMessage(String errorMessage);

}
