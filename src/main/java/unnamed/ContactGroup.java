/*
 * Holds one contact group as twelve text fields, turns it into a delimited byte record and back,
 * and formats it with toString and toHtmlRow for display. write emits the fields in declaration
 * order, each followed by Constans.DELIMITER, then Constans.END. parse reads them back by position
 * in the same order, so the two lists must change together. Every field is a String, including
 * flag-like ones such as deleted and visible, which keep whatever text was read.
 */
package unnamed;

import android.util.Log;

import com.ellevel.gui.Constans;
import com.ellevel.utils.ByteTokenizer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class ContactGroup implements Serializable {
	
	/**
	 * Fixed explicitly so that Java serialization does not compute its own value, which would
	 * change with the class's members.
	 */
	private static final long serialVersionUID = 2946465578349408375L;

	private String groupId;

	private String title;

	private String autoAdd;
	
	private String sourceId;
	
    private String accountName;
    private String accountType;
    private String deleted;
    private String favorites;
    private String readOnly;
    private String visible;
    private String notes;
	private String systemId;
	
	/**
	 * Each nexToken call takes the next field. A field written empty comes back as "", not null,
	 * because write emits nothing for null or "" but still writes the delimiter. Returns this so
	 * that a new instance can be filled and used in one expression.
	 */
	public ContactGroup parse(byte[] bytes) {
		ByteTokenizer pt = new ByteTokenizer(bytes, Constans.DELIMITER);
		groupId = new String( pt.nexToken() );
		title = new String( pt.nexToken() );
		autoAdd = new String( pt.nexToken() );
		sourceId = new String( pt.nexToken() );
		accountName = new String( pt.nexToken() );
		accountType = new String( pt.nexToken() );
		deleted = new String( pt.nexToken() );
		favorites = new String( pt.nexToken() );
		readOnly = new String( pt.nexToken() );
		visible = new String( pt.nexToken() );
		notes = new String( pt.nexToken() );
		systemId = new String( pt.nexToken() );
		return this;
	}
	
	/**
	 * Each non-empty field is encoded as UTF-8. I/O and encoding errors are logged to Android's
	 * log and to BackupFileUtils.writeLog and are not rethrown, so any bytes already written stay
	 * on the stream.
	 */
	public void write(OutputStream os) {
		try {
			if (StringUtils.isNotEmpty(groupId)) {
				os.write(groupId.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(title)) {
				os.write(title.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(autoAdd)) {
				os.write(autoAdd.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(sourceId)) {
				os.write(sourceId.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(accountName)) {
				os.write(accountName.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(accountType)) {
				os.write(accountType.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(deleted)) {
				os.write(deleted.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(favorites)) {
				os.write(favorites.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(readOnly)) {
				os.write(readOnly.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(visible)) {
				os.write(visible.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(notes)) {
				os.write(notes.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(systemId)) {
				os.write(systemId.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			// The record ends with END, not the END_SAFE used by CallLogEntry2.write.
			os.write(Constans.END);
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		}
	}
	
	/**
	 * True for null and for "", which parse produces from an empty title field.
	 */
	public boolean hasNoTitle() {
		return StringUtils.isEmpty(title);
	}
	
	/**
	 * The exact opposite of the empty check: any non-empty systemId counts, even one made only of
	 * spaces, since isEmpty does not trim.
	 */
	public boolean hasSystemId() {
		return !StringUtils.isEmpty(systemId);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("id ").append(groupId).append("\n");
	    result.append("title ").append(title).append("\n");
	    result.append("autoAdd ").append(autoAdd).append("\n");
	    result.append("deleted ").append(deleted).append("\n");
	    result.append("favorites ").append(favorites).append("\n");
	    result.append("readOnly ").append(readOnly).append("\n");
	    result.append("visible ").append(visible).append("\n");
	    result.append("notes ").append(notes).append("\n");
	    result.append("systemId ").append(systemId).append("\n");
		return result.toString();
	}
	
	/**
	 * Builds one unshaded row of eight escaped cells, title through systemId. groupId, sourceId
	 * and the two account fields are left out, and unlike CallLogEntry2.toHtmlRow there is no
	 * index cell.
	 */
	public String toHtmlRow() {
		StringBuilder sb = new StringBuilder();
		sb.append("<TR>");
		sb.append("<TD style=\"white-space: nowrap\">");
		sb.append(StringEscapeUtils.escapeHtml(title));
		sb.append("</TD>");
		sb.append("<TD style=\"white-space: nowrap\">");
		sb.append(StringEscapeUtils.escapeHtml(autoAdd));
		sb.append("</TD>");
		sb.append("<TD style=\"white-space: nowrap\">");
		sb.append(StringEscapeUtils.escapeHtml(deleted));
		sb.append("</TD>");
		sb.append("<TD style=\"white-space: nowrap\">");
		sb.append(StringEscapeUtils.escapeHtml(favorites));
		sb.append("</TD>");
		sb.append("<TD style=\"white-space: nowrap\">");
		sb.append(StringEscapeUtils.escapeHtml(readOnly));
		sb.append("</TD>");
		sb.append("<TD style=\"white-space: nowrap\">");
		sb.append(StringEscapeUtils.escapeHtml(visible));
		sb.append("</TD>");
		sb.append("<TD style=\"white-space: nowrap\">");
		sb.append(StringEscapeUtils.escapeHtml(notes));
		sb.append("</TD>");
		sb.append("<TD style=\"white-space: nowrap\">");
		sb.append(StringEscapeUtils.escapeHtml(systemId));
		sb.append("</TD>");
		sb.append("</TR>");
		return sb.toString();
	}
	
	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAutoAdd() {
		return autoAdd;
	}

	public void setAutoAdd(String autoAdd) {
		this.autoAdd = autoAdd;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getDeleted() {
		return deleted;
	}

	public void setDeleted(String deleted) {
		this.deleted = deleted;
	}

	public String getFavorites() {
		return favorites;
	}

	public void setFavorites(String favorites) {
		this.favorites = favorites;
	}

	public String getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(String readOnly) {
		this.readOnly = readOnly;
	}

	public String getVisible() {
		return visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
}
