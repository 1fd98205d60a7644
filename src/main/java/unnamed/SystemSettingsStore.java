package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.Settings;

import com.ellevel.model.Setting;

import org.apache.commons.lang.StringUtils;

/**
 * Reads and writes rows of the system settings table through a ContentResolver. loadColumnIndices
 * must run before getCurrentSetting or saveSetting; until then every index is -1 and those fields
 * are left out.
 */
public class SystemSettingsStore implements SettingsSource {

    private Cursor cursor;
    private ContentResolver resolver;
    /**
     * When true, saveSetting updates a setting whose name already exists; when false such a
     * setting is left as it is and saveSetting returns false.
     */
    private boolean overwrite = false;
    private String errorMessage;

    public SystemSettingsStore(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public SystemSettingsStore(ContentResolver resolver, boolean overwrite) {
        this(resolver);
        this.overwrite = overwrite;
    }
    // Column indexes, will apply as soon as the ContentProvider is responsive
    private int
            idColumn = -1,
            nameColumn = -1,
            valueColumn = -1;


    /**
     * Runs its own query and closes it before returning, independent of the cursor from
     * openSettings. A null cursor yields 0 and records "provider_not_work".
     */
    @Override
    public int getCount() {
        Cursor c = null;
        int settingsCount=0;
        try {
            c = resolver.query(Settings.System.CONTENT_URI, // The content URI
                    // of the system settings table
                    null, // The columns to return for each row
                    null, null, // Selection criteria
                    null); // Use the default sort order
            if (c != null) {
                settingsCount= c.getCount();
            }else{
                errorMessage ="provider_not_work";
            }

    } finally {
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }
        return settingsCount;
}

    /**
     * Indexes are taken only when the table has at least one row. An empty table leaves them at -1
     * and records no error; only a null cursor records "provider_not_work".
     */
    @Override
    public void loadColumnIndices() {
        Cursor c = null;
        try {
            c = resolver.query(Settings.System.CONTENT_URI, // The content URI of the system settings table
                    null, // The columns to return for each row
                    null, null, // Selection criteria
                    null); // Use the default sort order
            if (c != null && c.moveToFirst()) {
                // getColumnIndex returns -1 for a column the cursor lacks, which the later "> -1"
                // checks treat as unavailable.
                idColumn = c.getColumnIndex(Settings.Secure._ID);
                nameColumn = c.getColumnIndex(Settings.Secure.NAME);
                valueColumn = c.getColumnIndex(Settings.Secure.VALUE);
            } else if (c == null) {
                errorMessage = "provider_not_work";
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * The cursor opened here is walked by getCurrentSetting and moveToNextSetting and stays open
     * until closeSettings. Returns false when the table has no rows.
     */
    @Override
    public boolean openSettings() {
        cursor = resolver.query(Settings.System.CONTENT_URI, // The content URI
                // of the system settings table
                null, // The columns to return for each row
                null, null, // Selection criteria
                null); // Use the default sort order

        if (cursor == null) {
            errorMessage = "provider_not_work";
            return false;
        }
        return cursor.moveToFirst();
    }

    @Override
    public Setting getCurrentSetting() {
        // Each field is set only if its column was found, so a returned entry may have null id,
        // name or value.
        Setting current = new Setting();
        // Maybe id columns isn't available
        if (idColumn > -1) {
            current.setId(cursor.getString(idColumn));
        }
        // Maybe name columns isn't available
        if (nameColumn > -1) {
            current.setName(cursor.getString(nameColumn));
        }
        // Maybe value columns isn't available
        if (valueColumn > -1) {
            current.setValue(cursor.getString(valueColumn));
        }
        return current;
    }

    @Override
    public boolean moveToNextSetting() {
        return cursor.moveToNext();
    }

    @Override
    public boolean closeSettings() {
        // Closing does nothing if the cursor was never opened or is already closed, so repeated
        // calls are allowed.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return true;
    }

    /**
     * Find the respective id of a setting by its name
     *
     * @param entry the setting entry of which you want the id
     * @return the id of the entry, or null if not found
     */
    private Long findIdByName(Setting entry) {
        String[] projection = new String[]{
                Settings.Secure._ID, Settings.Secure.NAME};

        StringBuilder selection = new StringBuilder();
        selection.append(Settings.Secure.NAME).append(" = ? ");

        Cursor c = null;
        try {
            c = resolver
                    .query(Settings.System.CONTENT_URI, projection, selection.toString(),
                            new String[]{
                                    entry.getName()
                            }, null);
            if (c != null && c.moveToFirst()) {
                // If several rows share the name, only the first row's id is returned.
                return c.getLong(c.getColumnIndex(Settings.Secure._ID));
            } else {
                return null;
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Insert a new entry with the given name into the system settings
     *
     * @param entry the setting to be inserted
     * @return true if the insert was performed
     */
    private boolean insert(Setting entry) {
        // Null or empty names are never inserted. Provider exceptions are logged and reported as
        // false instead of being thrown.
        if (StringUtils.isNotEmpty(entry.getName())) {
            ContentValues values = buildValues(entry);
            try {
                resolver.insert(Settings.System.CONTENT_URI, values);
            } catch (SecurityException |IllegalArgumentException |NullPointerException ex) {
                BackupFileUtils.writeLog("Global Settings? : " + entry.toString());
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Update an existing entry
     *
     * @param id    the id of the entry to be updated
     * @param entry the new values for the entry
     * @return false when the provider refuses the update
     */
    private boolean update(Long id, Setting entry) {
        // Any failure during the update is logged and reported as false.
        try{
        if (StringUtils.isNotEmpty(entry.getName())) {
            ContentValues values = buildValues(entry);
            StringBuilder where = new StringBuilder();
            where.append(Settings.Secure._ID).append(" = ?");
            resolver.update(Settings.System.CONTENT_URI, values, where.toString(),
                    new String[]{id.toString()});
        }
           } catch (Exception e) {
            BackupFileUtils.logException(e);
            return false;
        }
        return true;
    }

    /**
     * Build the values for adding a setting to the system settings
     *
     * @param entry the setting entry to be added
     * @return the content values
     */
    private ContentValues buildValues(Setting entry) {
        ContentValues values = new ContentValues();
        // A value is put only together with a name, and an empty value is left out. Example: name
        // "x" with value "" gives a row holding only NAME.
        if (nameColumn > -1 && StringUtils.isNotEmpty(entry.getName())) {
            values.put(Settings.Secure.NAME, entry.getName());
            if (valueColumn > -1 && StringUtils.isNotEmpty(entry.getValue())) {
                values.put(Settings.Secure.VALUE, entry.getValue());
            }
        }
        return values;
    }

    @Override
    public boolean saveSetting(Setting entry) {
        // Empty entries are not saved
        if (entry.isEmpty()) {
            return false;
        }
        // The name lookup decides the path: no row means insert; an existing row is updated only
        // when overwrite is set, otherwise false is returned.
        Long id = null;
        if (entry != null) {
            id = findIdByName(entry);
        }

        if (id == null) {
            if (insert(entry)) {
                return true;
            }
        } else if (overwrite) {
            return update(id, entry);
        }
        return false;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

}
