/*
 * Holds a contact's id, raw id and display name, with null checks on the ids and a text form of
 * all three.
 */
package unnamed;

class ContactRecord
{

	Long id;
	Long rawId;
	String displayName;

	/**
	 * True when either id is null, while isMissingId looks only at id.
	 */
	public boolean isIncomplete()
	{
		return id == null || rawId == null;
	}

    public boolean isMissingId()
    {
        return id == null;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("id:").append(id);
        sBuilder.append(" rawId:").append(rawId);
        sBuilder.append(" displayName:").append(displayName);
        return sBuilder.toString();
    }
}
