/*
 * Contract for a contact store with separate open, current, move-next and close groups for
 * Contact2 contacts and for ContactGroup details, plus counts, paged reads by count and page size,
 * bulk insert, saves and cache handling.
 */
package unnamed;

import java.util.List;

public interface ContactSource
{

    public int getCount();

    public int insertAll(List<Contact2> pContactList);

    public List<Contact2> getRange(int pCount, int pPageSize);

    public void setUpdateExisting(boolean pUpdate);

    public boolean saveContact(Contact2 pContact, boolean pRemoveFirst);

    public boolean saveDetail(ContactGroup pGroup);

    public boolean openContacts();

    public Contact2 getCurrentContact();

    public boolean moveToNextContact();

    public boolean closeContacts();

    /**
     * Returns a Long id with no parameter, so its value depends on state the implementation keeps.
     */
    public Long getContactId();

    public int getDetailCount();

    public boolean openDetails();

    public ContactGroup getCurrentDetail();

    public boolean moveToNextDetail();

    public boolean closeDetails();

    public boolean isReady();

    public void clearContacts();

    public void clearDetails();

    public void flushCache();

    public void refresh();

    public String getStatusMessage();

}
