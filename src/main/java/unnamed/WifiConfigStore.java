package unnamed;

import java.util.List;

/**
 * Access to stored Wi-Fi networks; applyConfig prepares the file the other methods use.
 */
public interface WifiConfigStore {

    boolean applyConfig();

    int getNetworkCount();

    List<WifiNetwork> getNetworks();

    int addNetworks(List<WifiNetwork> networks);

    void deleteConfig();

    String getErrorMessage();

    void setErrorMessage(String errorMessage);

}
