package unnamed;

public interface MessageSource
{

    public int getCount();

    public boolean saveMessage(MessageEntry messageEntry, boolean removeFirst);

    public boolean saveMessageDetail(MessageDetail messageDetail, boolean pRemoveFirst);

    public boolean openMessages();

    public MessageDetail getCurrentMessage();

    public boolean moveToNextMessage();

    public boolean closeMessages();

    public void loadMessageColumns();

    public int getUnreadCount();

    public boolean openThreads();

    public MessageEntry getCurrentThread();

    public boolean moveToNextThread();

    public boolean closeThreads();

    public void loadThreadColumns();

    public void clearCache();

    public void clearMessages();

    public String getErrorMessage();

    public void resetCursor();

    public void releaseResources();

}
