package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.UserDictionary;
import android.provider.UserDictionary.Words;

import com.ellevel.model.Word;

import org.apache.commons.lang.StringUtils;

/**
 * Reads and writes the user dictionary words table through a ContentResolver. loadColumnIndexes
 * must run before current or save; until then every index is -1 and those fields are left out.
 */
public class UserDictionaryStore implements WordStore {

    private Cursor cursor;
    private ContentResolver resolver;
    /**
     * When true, save updates a word that already exists; when false that word is left as it is
     * and save returns false.
     */
    private boolean overwrite = false;
    private String errorMessage;

    public UserDictionaryStore(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public UserDictionaryStore(ContentResolver resolver, boolean overwrite) {
        this(resolver);
        this.overwrite = overwrite;
    }
    // Column indexes, will apply as soon as the ContentProvider is responsive
    private int
            idColumn = -1,
            wordColumn = -1,
            frequencyColumn = -1,
            localeColumn = -1,
            appidColumn = -1;

    /**
     * Runs its own query and closes it before returning, independent of the cursor from open. A
     * null cursor yields 0 and records "provider_not_work".
     */
    @Override
    public int count() {

        Cursor c = null;
        int wordCount=0;
        try {
            c = resolver.query(UserDictionary.Words.CONTENT_URI, // The content
                    // URI of the words table
                    null, // The columns to return for each row
                    null, null, // Selection criteria
                    null); // Use the default sort order
            if (c != null) {
                wordCount=c.getCount();
            }else{
                errorMessage ="provider_not_work";
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
return wordCount;
    }

    /**
     * Indexes are taken even when the table has no rows. Only a null cursor leaves them at -1 and
     * records "provider_not_work".
     */
    @Override
    public void loadColumnIndexes() {

        Cursor c = null;
        try {
            c = resolver.query(UserDictionary.Words.CONTENT_URI, // The content URI of the words table
                    null, // The columns to return for each row
                    null, null, // Selection criteria
                    null); // Use the default sort order
            if (c != null) {
                // getColumnIndex returns -1 for a column the cursor lacks, which the later "> -1"
                // checks treat as unavailable.
                idColumn = c.getColumnIndex(Words._ID);
                wordColumn = c.getColumnIndex(Words.WORD);
                frequencyColumn = c.getColumnIndex(Words.FREQUENCY);
                localeColumn = c.getColumnIndex(Words.LOCALE);
                appidColumn = c.getColumnIndex(Words.APP_ID);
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
     * The cursor opened here is walked by current and next and stays open until close. Returns
     * false when the table has no words.
     */
    @Override
    public boolean open() {
        cursor = resolver.query(UserDictionary.Words.CONTENT_URI, // The content
                // URI of the words table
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
    public Word current() {
        // Each field is set only if its column was found, so a returned word may have null id,
        // word, frequency, locale or app id.
        Word current = new Word();
        // Maybe id columns isn't available
        if (idColumn > -1) {
            current.setId(cursor.getString(idColumn));
        }
        // Maybe word columns isn't available
        if (wordColumn > -1) {
            current.setWord(cursor.getString(wordColumn));
        }
        // Maybe frequency columns isn't available
        if (frequencyColumn > -1) {
            current.setFrequency(cursor.getString(frequencyColumn));
        }
        // Maybe locale columns isn't available
        if (localeColumn > -1) {
            current.setLocale(cursor.getString(localeColumn));
        }
        // Maybe appid columns isn't available
        if (appidColumn > -1) {
            current.setAppid(cursor.getString(appidColumn));
        }
        return current;
    }

    @Override
    public boolean next() {
        return cursor.moveToNext();
    }

    @Override
    public boolean close() {
        // Closing does nothing if the cursor was never opened or is already closed, so repeated
        // calls are allowed.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return true;
    }

    /**
     * Find the respective id of a word in the user dictionary
     *
     * @param entry the dictionary entry of which you want the id
     * @return the id of the entry
     */
    private Long findIdByWord(Word entry) {
        String[] projection = new String[]{
                Words._ID, Words.WORD};

        StringBuilder selection = new StringBuilder();
        selection.append(Words.WORD).append(" = ? ");

        Cursor c = null;
        try {
            c = resolver
                    .query(Words.CONTENT_URI, projection, selection.toString(), new String[]{entry.getWord()},
                            null);
            if (c != null && c.moveToFirst()) {
                // Matching is by exact word text only, so the same word under different locales
                // resolves to the first row found.
                return c.getLong(c.getColumnIndex(Words._ID));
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
     * Insert a new entry into the user dictionary
     *
     * @param entry the word to be inserted
     */
    private void insert(Word entry) {
        // Provider exceptions from insert and update are not caught here and reach the caller of
        // save.
        ContentValues values = buildValues(entry);
        resolver.insert(Words.CONTENT_URI, values);
    }

    /**
     * Update an existing entry
     *
     * @param id    the id of the entry to be updated
     * @param entry the new values for the entry
     */
    private void update(Long id, Word entry) {
        ContentValues values = buildValues(entry);
        StringBuilder where = new StringBuilder();
        where.append(Words._ID).append(" = ?");
        resolver.update(Words.CONTENT_URI, values, where.toString(),
                new String[]{id.toString()});
    }

    /**
     * Build the values for adding words to the Android user dictionary
     *
     * @param entry the dictionary entry to be added
     * @return the content values
     */
    private ContentValues buildValues(Word entry) {
        ContentValues values = new ContentValues();
        // Each field is included only if its column was found and the value is not empty. A word
        // with no word text still produces a row.
        if (wordColumn > -1 && StringUtils.isNotEmpty(entry.getWord())) {
            values.put(Words.WORD, entry.getWord());
        }
        if (frequencyColumn > -1 && StringUtils.isNotEmpty(entry.getFrequency())) {
            values.put(Words.FREQUENCY, entry.getFrequency());
        }
        if (localeColumn > -1 && StringUtils.isNotEmpty(entry.getLocale())) {
            values.put(Words.LOCALE, entry.getLocale());
        }
        if (appidColumn > -1 && StringUtils.isNotEmpty(entry.getAppid())) {
            values.put(Words.APP_ID, entry.getAppid());
        }
        return values;
    }

    @Override
    public boolean save(Word entry) {
        // Empty entries are not saved
        if (entry.isEmpty()) {
            return false;
        }
        Long id = null;
        if (entry != null) {
            id = findIdByWord(entry);
        }

        if (id == null) {
            // A word with no matching row is always inserted, whatever overwrite is set to.
            insert(entry);
            return true;
        } else if (overwrite) {
            update(id, entry);
            return true;
        }
        return false;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

}
