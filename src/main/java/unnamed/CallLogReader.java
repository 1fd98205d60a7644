package unnamed;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.NumberUtils;
import org.apache.commons.lang.StringUtils;

/***
 * CallLogReader Class
 *
 * This class reads/writes data to and from call log databases.
 */

public class CallLogReader implements CallLogSource
{

    // Content resolver for processing data
    private ContentResolver resolver = null;

    // Application context
    private Context context = null;

    // Cursor for reading through call logs
    private Cursor callCursor = null;

    // Cursor for reading through voicemail logs
    private Cursor voicemailCursor = null;

    private boolean forceFlag = false;

    // Flag that updates existing records
    private boolean updateExisting = false;

    // String that holds error message information
    private String errorMessage = null;

    private String[] callLogColumns = {
            CallLog.Calls._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_LABEL,
            CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION,
            CallLog.Calls.NEW, CallLog.Calls.NUMBER, CallLog.Calls.TYPE
    };

    // index values for the columns shared by the call log and voicemail tables
    private int idIndex;
    private int nameIndex;
    private int numberLabelIndex;
    private int numberTypeIndex;
    private int dateIndex;
    private int durationIndex;
    private int newIndex;
    private int numberIndex;
    private int typeIndex;

    // index values for the voicemail-only columns
    private int voicemailNumberTypeIndex;
    private int voicemailNumberLabelIndex;
    private int countryIsoIndex;
    private int voicemailUriIndex;
    private int isReadIndex;
    private int geocodedLocationIndex;
    private int lookupUriIndex;
    private int matchedNumberIndex;
    private int normalizedNumberIndex;
    private int photoIdIndex;
    private int formattedNumberIndex;
    private int dataIndex;
    private int hasContentIndex;
    private int mimeTypeIndex;
    private int sourceDataIndex;
    private int sourcePackageIndex;
    private int stateIndex;

    // Keys for data in call and voicemail databases
    private static final String KEY_NUMBER_TYPE = "numbertype";
    private static final String KEY_NUMBER_LABEL = "numberlabel";
    private static final String KEY_COUNTRY_ISO = "countryiso";
    private static final String KEY_VOICEMAIL_URI = "voicemail_uri";
    private static final String KEY_GEOCODED_LOCATION = "geocoded_location";
    private static final String KEY_LOOKUP_URI = "lookup_uri";
    private static final String KEY_MATCHED_NUMBER = "matched_number";
    private static final String KEY_NORMALIZED_NUMBER = "normalized_number";
    private static final String KEY_PHOTO_ID = "photo_id";
    private static final String KEY_FORMATTED_NUMBER = "formatted_number";
    private static final String KEY_DATA = "_data";
    private static final String KEY_STATE = "state";

    /***
     * Class constructor
     *
     * @param pCResolver Application's content resolver
     * @param pContext Application object's context
     */
    public CallLogReader(final ContentResolver pCResolver, final Context pContext)
    {

        this.resolver = pCResolver;
        this.context = pContext;

    }

    /***
     * Class constructor
     *
     * @param pCResolver Application's content resolver
     * @param pContext Application object's context
     * @param pUpdate Flag for updating records
     */
    public CallLogReader(final ContentResolver pCResolver, final Context pContext, boolean pUpdate)
    {

        this(pCResolver, pContext);
        updateExisting = pUpdate;

    }

    /***
     * Loads the column indexes of the call log
     */
    @Override
    public void loadCallColumns()
    {

        Cursor cursor = null;

        try
        {
            cursor = resolver.query(CallLog.Calls.CONTENT_URI, callLogColumns, null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                idIndex = cursor.getColumnIndex(CallLog.Calls._ID);
                nameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                numberLabelIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL);
                numberTypeIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE);
                dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
                durationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
                newIndex = cursor.getColumnIndex(CallLog.Calls.NEW);
                numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);
            }
            else
            {
                if (cursor == null)
                {
                    errorMessage = "provider_not_work";
                }
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

    }

    /***
     * Retrieves the number of records currently listed in the call log database
     *
     * @return The number of records that could be retrieved from the call log
     */
    @Override
    public int getCallCount()
    {

        Cursor cursor = null;
        int count = 0;

        try
        {
            cursor = resolver.query(CallLog.Calls.CONTENT_URI, callLogColumns, null, null, null);

            if(cursor != null)
            {
                count = cursor.getCount();
            }
            else
            {
                errorMessage = "provider_not_work";
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return count;

    }

    /***
     * Opens up the reader for reading in records from the call log
     *
     * @return True or false for success or failure
     */
    @Override
    public boolean openCalls()
    {

        callCursor = resolver.query(CallLog.Calls.CONTENT_URI, callLogColumns, null, null, null);
        return callCursor != null && callCursor.moveToFirst();

    }

    /***
     * Retrieves the current call log entry and returns it in the form of a call log object.
     *
     * @return Information for the current entry
     */
    @Override
    public CallLogEntry getCurrentCall()
    {

        CallLogEntry callLogEntry = new CallLogEntry(context);

        // Retrieve cached name
        if(nameIndex > -1)
        {
            callLogEntry.setCachedName(callCursor.getString(nameIndex));
        }

        // Retrieve cached number label
        if(numberLabelIndex > -1)
        {
            callLogEntry.setCachedNumber(callCursor.getString(numberLabelIndex));
        }

        // Retrieve cached number type
        if(numberTypeIndex > -1)
        {
            callLogEntry.setCachedNumberType(callCursor.getString(numberTypeIndex));
        }

        // Retrieve date
        if(dateIndex > -1)
        {
            callLogEntry.setDate(callCursor.getString(dateIndex));
        }

        // Retrieve duration
        if(durationIndex > -1)
        {
            callLogEntry.setDuration(callCursor.getString(durationIndex));
        }

        // Retrieve new
        if(newIndex > -1)
        {
            callLogEntry.setNewCall(callCursor.getString(newIndex));
        }

        // Retrieve number
        if(numberIndex > -1)
        {
            callLogEntry.setNumber(callCursor.getString(numberIndex));
        }

        // Retrieve type
        if(typeIndex > -1)
        {
            callLogEntry.setType(callCursor.getString(typeIndex));
        }

        return callLogEntry;

    }

    /***
     * Moves through the call log list
     *
     * @return Whether or not the move was successful
     */
    @Override
    public boolean moveToNextCall()
    {

        return callCursor.moveToNext();

    }

    /***
     * Tells the program to stop reading records at the end of the list, and
     * closes the cursor used to read the list
     *
     * @return True
     */
    @Override
    public boolean closeCalls()
    {

        if (callCursor != null && !callCursor.isClosed())
        {
            callCursor.close();
        }

        return true;

    }

    /***
     * Retrieves voicemail data from the phone
     *
     * @param pSourceId The voicemail's ID
     * @return A byte array containing the voicemail data
     */
    private byte[] fetchVoicemailData(String pSourceId)
    {

        Uri voicemailUri = Uri.parse("content://com.android.voicemail/voicemail/"
                + pSourceId + "?source_package=com.ellevel");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream voicemailStream = null;
        byte[] buffer = new byte[256];

        try
        {
            voicemailStream = context.getContentResolver().openInputStream(voicemailUri);

            int bytesRead = voicemailStream.read(buffer);
            while(bytesRead >= 0)
            {
                baos.write(buffer, 0, bytesRead);
                bytesRead = voicemailStream.read(buffer);
            }

            return baos.toByteArray();
        }
        catch (IOException e)
        {
            Log.e("PhoneArchive", e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        }
        finally
        {
            if(voicemailStream != null)
            {
                try
                {
                    voicemailStream.close();
                    baos.close();
                }
                catch (IOException e)
                {
                    Log.e("PhoneArchive", e.getMessage(), e);
                    BackupFileUtils.writeLog(e.getMessage());
                }
            }
        }

        return null;

    }

    /***
     * Checks if the current call log is already in the phone's call log
     *
     * @param pCallLogEntry The call log to check for
     * @return The ID of the call log, if found, or null if not
     */
    private Long findCallId(final CallLogEntry pCallLogEntry)
    {

        // Only get id, number, date and duration columns
        String[] projection = new String[]{
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION
        };

        StringBuilder sBuilder = new StringBuilder();

        sBuilder.append(CallLog.Calls.NUMBER).append(" = ? AND ");
        sBuilder.append(CallLog.Calls.DATE).append(" = ? ");

        Cursor callLogCursor = null;

        try
        {
            callLogCursor = resolver.query(CallLog.Calls.CONTENT_URI, projection,
                    sBuilder.toString(), new String[]{pCallLogEntry.getNumber(), pCallLogEntry.getDate()}, null);

            if(callLogCursor != null && callLogCursor.moveToFirst())
            {
                return callLogCursor.getLong(callLogCursor.getColumnIndex(CallLog.Calls._ID));
            }
        }
        finally
        {
            if(callLogCursor != null && !callLogCursor.isClosed())
            {
                callLogCursor.close();
            }
        }

        return null;

    }

    /***
     * Inserts a call log into the phone
     *
     * @param pCallLogEntry The call log entry information to add to the phone
     * @return Success or failure
     */
    private boolean insertCall(final CallLogEntry pCallLogEntry)
    {

        ContentValues cv = buildCallValues(pCallLogEntry);

        boolean saved = false;

        if(!isHiddenType(cv))
        {
            try
            {
                resolver.insert(CallLog.Calls.CONTENT_URI, cv);
                saved = true;
            }
            catch(NullPointerException e)
            {
                BackupFileUtils.logException(e);
                saved = false;
            }
        }

        return saved;

    }

    /***
     * Updates a call log entry with a certain record ID
     *
     * @param pCallLogId The ID of the record for the entry to retrieve
     * @param pCallLogEntry The new log entry to use for updating the old entry
     */
    private void updateCall(final Long pCallLogId, final CallLogEntry pCallLogEntry)
    {

        ContentValues cv = buildCallValues(pCallLogEntry);

        if(!isHiddenType(cv))
        {
            StringBuilder sBuilder = new StringBuilder();

            sBuilder.append(CallLog.Calls._ID);
            sBuilder.append(" = ?");

            resolver.update(CallLog.Calls.CONTENT_URI, cv, sBuilder.toString(), new String[]{pCallLogId.toString()});
        }

    }

    /***
     * Adds each field for a call log as values in a content values object so they can
     * be sent into the call log
     *
     * @param pCallLogEntry The call log to retrieve information from
     * @return Contain values for the call log to post into the call log
     */
    private ContentValues buildCallValues(final CallLogEntry pCallLogEntry)
    {

        ContentValues cv = new ContentValues();

        // Add in number
        if(numberIndex > -1 && StringUtils.isNotEmpty(pCallLogEntry.getNumber()))
        {
            cv.put(CallLog.Calls.NUMBER, pCallLogEntry.getNumber());
        }

        // Add in call log type
        if(typeIndex > -1 && StringUtils.isNotEmpty(pCallLogEntry.getType()))
        {
            cv.put(CallLog.Calls.TYPE, Integer.valueOf(pCallLogEntry.getType()));
        }

        // Add in date
        if(dateIndex > -1 && StringUtils.isNotEmpty(pCallLogEntry.getDate()))
        {
            cv.put(CallLog.Calls.DATE, Long.valueOf(pCallLogEntry.getDate()));
        }

        // Add in duration
        if(durationIndex > -1 && StringUtils.isNotEmpty(pCallLogEntry.getDuration()))
        {
            cv.put(CallLog.Calls.DURATION, Long.valueOf(pCallLogEntry.getDuration()));
        }

        // Add in new call logs
        if(newIndex > -1 && NumberUtils.isNumber(pCallLogEntry.getNewCall()))
        {
            cv.put(CallLog.Calls.NEW, Integer.valueOf(pCallLogEntry.getNewCall()));
        }

        // Add in cached name
        if(nameIndex > -1 && StringUtils.isNotEmpty(pCallLogEntry.getCachedName()))
        {
            cv.put(CallLog.Calls.CACHED_NAME, pCallLogEntry.getCachedName());
        }

        // Add in cached number type
        if(numberTypeIndex > -1 && StringUtils.isNotEmpty(pCallLogEntry.getCachedNumberType()))
        {
            cv.put(CallLog.Calls.CACHED_NUMBER_TYPE, pCallLogEntry.getCachedNumberType());
        }

        // Add in cached number label
        if(numberLabelIndex > -1 && StringUtils.isNotEmpty(pCallLogEntry.getCachedNumber()))
        {
            cv.put(CallLog.Calls.CACHED_NUMBER_LABEL, pCallLogEntry.getCachedNumber());
        }

        return cv;

    }

    /***
     * Chooses the correct method of saving a call log to use based on whether the call log
     * is already accounted for or not
     *
     * @param pCallLogEntry The entry to be saved
     * @return Success or failure
     */
    @Override
    public boolean saveCall(final CallLogEntry pCallLogEntry)
    {

        if (!pCallLogEntry.isBlank())
        {
            Long callLogId = null;
            if (pCallLogEntry != null)
            {
                callLogId = findCallId(pCallLogEntry);
            }

            // If no matching call log found, insert a new one
            if(callLogId == null)
            {
                if(insertCall(pCallLogEntry))
                {
                    return true;
                }
            }
            // Otherwise, update the call log
            else if(updateExisting)
            {
                updateCall(callLogId, pCallLogEntry);
                return true;
            }
        }

        return false;

    }

    /***
     * Checks the type of the entry.  Entries with a type over 3 are not
     * written to the call log
     *
     * @param pValues The entry to check
     * @return True or false depending on the type
     */
    private boolean isHiddenType(final ContentValues pValues)
    {

        return pValues.containsKey(CallLog.Calls.TYPE) && pValues.getAsInteger(CallLog.Calls.TYPE) > CallLog.Calls.MISSED_TYPE;

    }

    /***
     * Loads the column indexes of the voicemail table
     */
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void loadVoicemailColumns()
    {

        Cursor cursor = null;

        try
        {
            // Get all voicemails saved on the phone
            cursor = resolver.query(Uri.parse("content://com.android.voicemail/voicemail?source_package=com.ellevel"),
                    null, null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                idIndex = cursor.getColumnIndex(CallLog.Calls._ID);
                nameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                numberLabelIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL);
                numberTypeIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE);
                dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
                durationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
                newIndex = cursor.getColumnIndex(CallLog.Calls.NEW);
                numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);
                voicemailNumberTypeIndex = cursor.getColumnIndex(KEY_NUMBER_TYPE);
                voicemailNumberLabelIndex = cursor.getColumnIndex(KEY_NUMBER_LABEL);
                countryIsoIndex = cursor.getColumnIndex(KEY_COUNTRY_ISO);
                voicemailUriIndex = cursor.getColumnIndex(KEY_VOICEMAIL_URI);
                isReadIndex = cursor.getColumnIndex(CallLog.Calls.IS_READ);
                geocodedLocationIndex = cursor.getColumnIndex(KEY_GEOCODED_LOCATION);
                lookupUriIndex = cursor.getColumnIndex(KEY_LOOKUP_URI);
                matchedNumberIndex = cursor.getColumnIndex(KEY_MATCHED_NUMBER);
                normalizedNumberIndex = cursor.getColumnIndex(KEY_NORMALIZED_NUMBER);
                photoIdIndex = cursor.getColumnIndex(KEY_PHOTO_ID);
                formattedNumberIndex = cursor.getColumnIndex(KEY_FORMATTED_NUMBER);
                dataIndex = cursor.getColumnIndex(KEY_DATA);
                hasContentIndex = cursor.getColumnIndex("has_content");
                mimeTypeIndex = cursor.getColumnIndex("mime_type");
                sourceDataIndex = cursor.getColumnIndex("source_data");
                sourcePackageIndex = cursor.getColumnIndex("source_package");
                stateIndex = cursor.getColumnIndex(KEY_STATE);
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

    }

    /***
     * Determines the number of voicemails in the inbox
     *
     * @return The number of voicemails in the inbox
     */
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public int getVoicemailCount()
    {

        Cursor cursor = null;

        try
        {
            cursor = resolver.query(Uri.parse("content://com.android.voicemail/voicemail?source_package=com.ellevel"),
                    null, null, null, null);

            return cursor != null ? cursor.getCount() : 0;
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

    }

    /***
     * Opens the list of voicemails from the inbox
     *
     * @return Success or failure
     */
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean openVoicemails()
    {

        voicemailCursor = resolver.query(Uri.parse("content://com.android.voicemail/voicemail?source_package=com.ellevel"),
                null, null, null, null);

        return voicemailCursor != null && voicemailCursor.moveToFirst();

    }

    /***
     * Grabs the voicemail the application is currently focused on
     *
     * @return A voicemail object constructed from the voicemail data
     */
    @Override
    public CallLogEntry getCurrentVoicemail()
    {

        CallLogEntry callLogEntry = new CallLogEntry(context);

        // Retrieve cached name
        if(nameIndex > -1)
        {
            callLogEntry.setCachedName(voicemailCursor.getString(nameIndex));
        }

        // Retrieve cached number label
        if(numberLabelIndex > -1)
        {
            callLogEntry.setCachedNumber(voicemailCursor.getString(numberLabelIndex));
        }

        // Retrieve cached number type
        if(numberTypeIndex > -1)
        {
            callLogEntry.setCachedNumberType(voicemailCursor.getString(numberTypeIndex));
        }

        // Retrieve date
        if(dateIndex > -1)
        {
            callLogEntry.setDate(voicemailCursor.getString(dateIndex));
        }

        // Retrieve duration
        if(durationIndex > -1)
        {
            callLogEntry.setDuration(voicemailCursor.getString(durationIndex));
        }

        // Retrieve new
        if(newIndex > -1)
        {
            callLogEntry.setNewCall(voicemailCursor.getString(newIndex));
        }

        // Retrieve number
        if(numberIndex > -1)
        {
            callLogEntry.setNumber(voicemailCursor.getString(numberIndex));
        }

        // Retrieve type
        if(typeIndex > -1)
        {
            callLogEntry.setType(voicemailCursor.getString(typeIndex));
        }

        // No type stored, mark the entry as a voicemail
        if(StringUtils.isEmpty(callLogEntry.getType()))
        {
            callLogEntry.setType("4");
        }

        // Retrieve voicemail number type
        if(voicemailNumberTypeIndex > -1)
        {
            callLogEntry.setNormalizedNumber(voicemailCursor.getString(voicemailNumberTypeIndex));
        }

        // Retrieve voicemail number label
        if(voicemailNumberLabelIndex > -1)
        {
            callLogEntry.setCountryIso(voicemailCursor.getString(voicemailNumberLabelIndex));
        }

        // Retrieve country ISO
        if(countryIsoIndex > -1)
        {
            callLogEntry.setGeocode(voicemailCursor.getString(countryIsoIndex));
        }

        // Retrieve voicemail URI
        if(voicemailUriIndex > -1)
        {
            callLogEntry.setCarrierName(voicemailCursor.getString(voicemailUriIndex));
        }

        // Retrieve is read
        if(isReadIndex > -1)
        {
            callLogEntry.setSimName(voicemailCursor.getString(isReadIndex));
        }

        // Retrieve geocoded location data
        if(geocodedLocationIndex > -1)
        {
            callLogEntry.setAccountId(voicemailCursor.getString(geocodedLocationIndex));
        }

        // Retrieve lookup URI
        if(lookupUriIndex > -1)
        {
            callLogEntry.setSubscriptionId(voicemailCursor.getString(lookupUriIndex));
        }

        // Retrieve matched number
        if(matchedNumberIndex > -1)
        {
            callLogEntry.setVoicemailUri(voicemailCursor.getString(matchedNumberIndex));
        }

        // Retrieve normalized number
        if(normalizedNumberIndex > -1)
        {
            callLogEntry.setPhotoId(voicemailCursor.getString(normalizedNumberIndex));
        }

        // Retrieve photo ID data
        if(photoIdIndex > -1)
        {
            callLogEntry.setLookupUri(voicemailCursor.getString(photoIdIndex));
        }

        // Retrieve formatted number
        if(formattedNumberIndex > -1)
        {
            callLogEntry.setContactId(voicemailCursor.getString(formattedNumberIndex));
        }

        // Retrieve data
        if(dataIndex > -1)
        {
            callLogEntry.setFilePath(voicemailCursor.getString(dataIndex));
        }

        // Retrieve has content data
        if(hasContentIndex > -1)
        {
            callLogEntry.setThumbnail(voicemailCursor.getString(hasContentIndex));
        }

        // Retrieve mime type data
        if(mimeTypeIndex > -1)
        {
            callLogEntry.setSourceName(voicemailCursor.getString(mimeTypeIndex));
        }

        // Retrieve source data
        if(sourceDataIndex > -1)
        {
            callLogEntry.setSourceType(voicemailCursor.getString(sourceDataIndex));
        }

        // Retrieve source package
        if(sourcePackageIndex > -1)
        {
            callLogEntry.setMimeType(voicemailCursor.getString(sourcePackageIndex));
        }

        // Retrieve state
        if(stateIndex > -1)
        {
            callLogEntry.setFileSuffix(voicemailCursor.getString(stateIndex));
        }

        return callLogEntry;

    }

    /***
     * Selects the next voicemail in the inbox
     *
     * @return Success or failure
     */
    @Override
    public boolean moveToNextVoicemail()
    {

        return voicemailCursor.moveToNext();

    }

    /***
     * Closes the voicemail cursor after all voicemails have been read through
     *
     * @return Success or failure of closing the cursor
     */
    @Override
    public boolean closeVoicemails()
    {

        if (voicemailCursor != null && !voicemailCursor.isClosed())
        {
            voicemailCursor.close();
        }

        return true;

    }

    /***
     * Retrieves error information
     *
     * @return A string containing information about an error that occurred while retrieving data
     */
    @Override
    public String getErrorMessage()
    {

        return errorMessage;

    }

}
