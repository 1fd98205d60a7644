package unnamed;

public interface SettingsReader
{

    public int getCount();

    public boolean saveSetting(SettingEntry pEntry);

    public boolean openSettings();

    public SettingEntry getCurrentSetting();

    public boolean moveToNextSetting();

    public boolean closeSettings();

    public void loadColumnIndices();

    public String getErrorMessage();

}
