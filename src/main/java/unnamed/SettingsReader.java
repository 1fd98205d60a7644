/*
 * Contract for reading and saving settings; in SecureSettingsReader, skipping loadColumnIndices
 * leaves indexes at -1, so fields are skipped.
 */
package unnamed;

import com.ellevel.model.Setting;

public interface SettingsReader
{

    public int getCount();

    public boolean saveSetting(Setting pEntry);

    public boolean openSettings();

    public Setting getCurrentSetting();

    public boolean moveToNextSetting();

    public boolean closeSettings();

    public void loadColumnIndices();

    public String getErrorMessage();

}
