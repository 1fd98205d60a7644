package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.ellevel.model.Setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * SecureSettingsReader Class
 * <p/>
 * This class reads/writes data to and from the secure settings database.
 */

public class SecureSettingsReader implements SettingsReader
{

    // Content resolver
    private ContentResolver resolver = null;

    // Cursor for exploring the database rows
    private Cursor cursor = null;

    // Flag to force setting update
    private boolean updateExisting = false;

    // Error message used to retrieve failure messages
    private String errorMessage = null;

    // Uri used for writing secure settings
    public static Uri secureUri = Uri.parse("content://com.ellevel.bymprovider/secure");

    // Index for each field in the secure settings table
    private int idIndex = -1;
    private int nameIndex = -1;
    private int valueIndex = -1;

    private static String[] systemSettingKeys = {
            "tts_default_country",
            "tts_default_lang",
            "tts_default_variant",
            "tts_use_defaults",
            "wifi_watchdog_acceptable_packet_loss_percentage",
            "wifi_watchdog_ap_count",
            "wifi_watchdog_background_check_delay_ms",
            "wifi_watchdog_background_check_enabled",
            "wifi_watchdog_background_check_timeout_ms",
            "wifi_watchdog_initial_ignored_ping_count",
            "wifi_watchdog_max_ap_checks",
            "wifi_watchdog_ping_count",
            "wifi_watchdog_ping_delay_ms",
            "wifi_watchdog_ping_timeout_ms",
            "wifi_watchdog_watch_list",
            "background_data"
    };
    private List<String> systemKeyList;

    private static String[] parentalControlKeys = {
            "parental_control_enabled",
            "parental_control_last_update",
            "parental_control_redirect_url"
    };
    private List<String> parentalKeyList;

    /***
     * Class constructor
     *
     * @param pCResolver Content resolver object
     */
    public SecureSettingsReader(final ContentResolver pCResolver)
    {
        this.resolver = pCResolver;

        systemKeyList = new ArrayList<>(Arrays.asList(systemSettingKeys));
        parentalKeyList = new ArrayList<>(Arrays.asList(parentalControlKeys));
    }

    /***
     * Class constructor with update flag
     *
     * @param pResolver Content resolver
     * @param pUpdate Update flag
     */
    public SecureSettingsReader(final ContentResolver pResolver, final boolean pUpdate)
    {

        this(pResolver);
        this.updateExisting = pUpdate;
    }

    /***
     * Gets the number of settings stored in the secure database
     *
     * @return The number of settings
     */
    @Override
    public int getCount()
    {

        Cursor secureCursor = null;
        int count = 0;

        try
        {
            secureCursor = resolver.query(Settings.Secure.CONTENT_URI, null, null, null, null);

            if (secureCursor != null)
            {
                count = secureCursor.getCount();
            }
            else
            {
                errorMessage = "provider_not_work";
            }
        }
        finally
        {
            if (secureCursor != null && !secureCursor.isClosed())
            {
                secureCursor.close();
            }
        }

        return count;

    }

    /***
     * Loads the column indices for the settings database columns
     */
    @Override
    public void loadColumnIndices()
    {

        Cursor secureCursor = null;

        try
        {
            secureCursor = resolver.query(Settings.Secure.CONTENT_URI, null, null, null, null);

            if (secureCursor != null && secureCursor.moveToFirst())
            {
                idIndex = secureCursor.getColumnIndex(Settings.NameValueTable._ID);
                nameIndex = secureCursor.getColumnIndex(Settings.NameValueTable.NAME);
                valueIndex = secureCursor.getColumnIndex(Settings.NameValueTable.VALUE);
            }
            else
            {
                if (secureCursor == null)
                {
                    errorMessage = "provider_not_work";
                }
            }
        }
        finally
        {
            if (secureCursor != null && !secureCursor.isClosed())
            {
                secureCursor.close();
            }
        }

    }

    /***
     * Opens the settings list for reading secure settings
     *
     * @return Result of opening the cursor on the settings list
     */
    @Override
    public boolean openSettings()
    {

        cursor = resolver.query(Settings.Secure.CONTENT_URI, null, null, null, null);

        if (cursor == null)
        {
            errorMessage = "provider_not_work";
            return false;
        }

        return cursor.moveToFirst();

    }

    /***
     * Retrieves the current setting in the list of settings
     *
     * @return The current setting
     */
    @Override
    public Setting getCurrentSetting()
    {

        Setting settingEntry = new Setting();

        // Retrieve id for setting
        if (idIndex > -1)
        {
            settingEntry.setId(cursor.getString(idIndex));
        }

        // Retrieve name for setting
        if (nameIndex > -1)
        {
            settingEntry.setName(cursor.getString(nameIndex));
        }

        // Retrieve value for setting
        if (valueIndex > -1)
        {
            settingEntry.setValue(cursor.getString(valueIndex));
        }

        return settingEntry;

    }

    /***
     * Moves to the next setting in the list
     *
     * @return Success or failure of moving to the next setting
     */
    @Override
    public boolean moveToNextSetting()
    {

        return cursor.moveToNext();

    }

    /***
     * Closes the settings cursor after reading to the end of the list
     *
     * @return A confirmation that the cursor was closed
     */
    @Override
    public boolean closeSettings()
    {

        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }

        return true;

    }

    /***
     * Searches the secure database for a certain setting, using the name of the setting to
     * determine whether or not the setting exists
     *
     * @param pEntry The setting to search for
     * @return The result of the search
     */
    private Long findSettingId(final Setting pEntry)
    {

        // Only retrieve id and name for settings
        String[] projection = new String[]{
                Settings.NameValueTable._ID,
                Settings.NameValueTable.NAME,
        };

        StringBuilder sBuilder = new StringBuilder();

        // Always search by name
        sBuilder.append(Settings.NameValueTable.NAME).append(" = ? ");

        Cursor cursor = null;

        try
        {
            cursor = resolver.query(Settings.Secure.CONTENT_URI, projection,
                    sBuilder.toString(), new String[]{pEntry.getName()}, null);

            if (cursor != null && cursor.moveToFirst())
            {
                return cursor.getLong(cursor.getColumnIndex(Settings.NameValueTable._ID));
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return null;

    }

    /***
     * Inserts a new setting into the settings database
     *
     * @param pEntry The setting to insert
     */
    private void insertSetting(final Setting pEntry)
    {

        ContentValues cv = buildSettingValues(pEntry);

        resolver.insert(secureUri, cv);

    }

    /***
     * Updates a record for a specific setting
     *
     * @param pEntryId The ID of the record of the setting to update
     * @param pEntry The update to apply to the setting at the record level
     */
    private void updateSetting(final Long pEntryId, final Setting pEntry)
    {

        ContentValues cv = buildSettingValues(pEntry);

        StringBuilder sBuilder = new StringBuilder();

        sBuilder.append(Settings.NameValueTable._ID);
        sBuilder.append(" = ?");

        resolver.update(secureUri, cv, sBuilder.toString(), new String[]{pEntryId.toString()});

    }

    /***
     * Builds content values from a setting object in order to be posted to the setting database
     *
     * @param pEntry The entry being posted to the database
     * @return The setting object's field values
     */
    private ContentValues buildSettingValues(final Setting pEntry)
    {

        ContentValues cv = new ContentValues();

        // Add in name
        if (nameIndex > -1 && StringUtils.isNotEmpty(pEntry.getName()))
        {
            cv.put(Settings.NameValueTable.NAME, pEntry.getName());
        }

        // Add in value
        if (valueIndex > -1 && StringUtils.isNotEmpty(pEntry.getValue()))
        {
            cv.put(Settings.NameValueTable.VALUE, pEntry.getValue());
        }

        return cv;

    }

    /***
     * Saves an individual settings to the settings database; this checks to see if the setting
     * already exists and saves it depending on whether or not the exists in the database or not
     *
     * @param pEntry The entry to save
     * @return Whether saving was successful or not
     */
    @Override
    public boolean saveSetting(final Setting pEntry)
    {

        if (!pEntry.isEmpty())
        {
            if(parentalKeyList.contains(pEntry.getName())) {
                return false;
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                    systemKeyList.contains(pEntry.getName())){
                return false;
            }

            Long entryId = null;
            if (pEntry != null)
            {
                entryId = findSettingId(pEntry);
            }

            // If setting isn't known, insert new setting
            if (entryId == null)
            {
                insertSetting(pEntry);
            }
            // Otherwise update the settings
            else if (updateExisting)
            {
                updateSetting(entryId, pEntry);
            } else {
                return false;
            }

            return true;
        }

        return false;

    }

    @Override
    public String getErrorMessage()
    {
        return errorMessage;
    }

}
