/*
 * Contract for reading and saving messages, with one pass over OrgSms messages and one over OrgMms
 * threads, each having open, current, move-next, close and column-loading calls, plus cache and
 * resource cleanup.
 */
package unnamed;

import com.ellevel.model.OrgMms;
import com.ellevel.model.OrgSms;

public interface MessageSource
{

    public int getCount();

    /**
     * Takes an OrgMms, while saveMessageDetail takes an OrgSms, matching what getCurrentThread and
     * getCurrentMessage return.
     */
    public boolean saveMessage(OrgMms messageEntry, boolean removeFirst);

    public boolean saveMessageDetail(OrgSms messageDetail, boolean pRemoveFirst);

    public boolean openMessages();

    public OrgSms getCurrentMessage();

    public boolean moveToNextMessage();

    public boolean closeMessages();

    public void loadMessageColumns();

    public int getUnreadCount();

    public boolean openThreads();

    public OrgMms getCurrentThread();

    public boolean moveToNextThread();

    public boolean closeThreads();

    public void loadThreadColumns();

    public void clearCache();

    public void clearMessages();

    public String getErrorMessage();

    public void resetCursor();

    public void releaseResources();

}
