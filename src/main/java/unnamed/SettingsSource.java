package unnamed;

import com.ellevel.model.Setting;

/**
 * SettingsSource Interface
 *
 * This interface provides standard methods for reading/writing settings to and from different
 * settings databases.
 */

public interface SettingsSource {
    public int getCount();
    public boolean saveSetting(Setting entry);
    public boolean openSettings();
    public Setting getCurrentSetting();
    public boolean moveToNextSetting();
    public boolean closeSettings();
    public void loadColumnIndices();
    public String getErrorMessage();
}
