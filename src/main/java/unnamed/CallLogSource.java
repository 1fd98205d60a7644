/*
 * Contract for reading call and voicemail records one at a time and writing call entries back, as
 * CallLogReader implements it.
 */
package unnamed;

public interface CallLogSource {

    public int getCallCount();

    public boolean saveCall(CallLogEntry callLogEntry);

    public boolean openCalls();

    public CallLogEntry getCurrentCall();

    public boolean moveToNextCall();

    public boolean closeCalls();

    /**
     * Stores the column indexes that getCurrentCall and saveCall read, so it must run before them.
     */
    public void loadCallColumns();

    public int getVoicemailCount();

    public boolean openVoicemails();

    public CallLogEntry getCurrentVoicemail();

    public boolean moveToNextVoicemail();

    public boolean closeVoicemails();

    public void loadVoicemailColumns();

    public String getErrorMessage();

}
