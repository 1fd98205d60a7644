/*
 * Holds one contact as twenty strings and turns it into a delimiter-separated byte record, with a
 * short text form and a three-cell HTML row for previews. write emits all twenty fields in a fixed
 * order, each followed by Constans.DELIMITER, then Constans.END. parse reads twenty tokens in that
 * same order, so the two field lists must change together. Nothing here writes side files or needs
 * a Context.
 */
package unnamed;

import android.util.Log;

import com.ellevel.gui.Constans;
import com.ellevel.utils.ByteTokenizer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * There is no explicit constructor, so every field starts as null until parse or the setters fill
 * it.
 */
public class Contact {

	/**
	 * Every field is raw text, including ids and type codes; write, isUnnamed and toHtmlRow all
	 * treat null and empty alike.
	 */
	private String	id;
	private String	lookupKey;
	private String	photoUri;
	private String	name;
	private String	displayName;
	private String	phoneNumber;
	private String	phoneType;
	private String	email;
	private String	emailType;
	private String	address;
	private String	status;
	private String	company;
	private String	title;
	private String	notes;
	private String	website;
	private String	groupId;
	private String	accountName;
	private String	accountType;
	private String	rawContactId;
	private String	sortKey;

	/**
	 * Consumes twenty tokens from source split on Constans.DELIMITER, assigns them in the order
	 * write emits them, and returns this so calls can be chained. A contact written with only name
	 * "Ann" comes back with "Ann" as its fourth token.
	 */
	public Contact parse(byte [] source) {
		ByteTokenizer tok = new ByteTokenizer(source, Constans.DELIMITER);
		this.id = new String(tok.nexToken());
		this.lookupKey = new String(tok.nexToken());
		this.photoUri = new String(tok.nexToken());
		this.name = new String(tok.nexToken());
		this.displayName = new String(tok.nexToken());
		this.phoneNumber = new String(tok.nexToken());
		this.phoneType = new String(tok.nexToken());
		this.email = new String(tok.nexToken());
		this.emailType = new String(tok.nexToken());
		this.address = new String(tok.nexToken());
		this.status = new String(tok.nexToken());
		this.company = new String(tok.nexToken());
		this.title = new String(tok.nexToken());
		this.notes = new String(tok.nexToken());
		this.website = new String(tok.nexToken());
		this.groupId = new String(tok.nexToken());
		this.accountName = new String(tok.nexToken());
		this.accountType = new String(tok.nexToken());
		this.rawContactId = new String(tok.nexToken());
		this.sortKey = new String(tok.nexToken());
		return this;
	}
	
	/**
	 * Every field is followed by its delimiter even when empty, so a record always has twenty
	 * positions before END. For example, a contact with only id "7" produces 7, then twenty
	 * delimiters, then END.
	 */
	public void write(final OutputStream outStream) {
		try {
			if (StringUtils.isNotEmpty(this.id)) {
				outStream.write(this.id.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.lookupKey)) {
				outStream.write(this.lookupKey.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.photoUri)) {
				outStream.write(this.photoUri.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.name)) {
				outStream.write(this.name.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.displayName)) {
				outStream.write(this.displayName.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.phoneNumber)) {
				outStream.write(this.phoneNumber.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.phoneType)) {
				outStream.write(this.phoneType.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.email)) {
				outStream.write(this.email.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.emailType)) {
				outStream.write(this.emailType.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.address)) {
				outStream.write(this.address.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.status)) {
				outStream.write(this.status.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.company)) {
				outStream.write(this.company.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.title)) {
				outStream.write(this.title.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.notes)) {
				outStream.write(this.notes.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.website)) {
				outStream.write(this.website.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.groupId)) {
				outStream.write(this.groupId.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.accountName)) {
				outStream.write(this.accountName.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.accountType)) {
				outStream.write(this.accountType.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.rawContactId)) {
				outStream.write(this.rawContactId.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.sortKey)) {
				outStream.write(this.sortKey.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			outStream.write (Constans.END);
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		}
	}
	
	/**
	 * True only when both name and displayName are null or empty; a contact with just a display
	 * name counts as named.
	 */
	public boolean isUnnamed() {
		return StringUtils.isEmpty(this.name) && StringUtils.isEmpty(this.displayName);
	}
	
	/**
	 * Shows only id, name and displayName; null values print as the text "null".
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("id ").append(this.id).append("\n");
		result.append("name ").append(this.name).append("\n");
		result.append("displayName ").append(this.displayName).append("\n");
		return result.toString();
	}

	/**
	 * Builds a row of HTML-escaped name, display name and status, with a light blue background on
	 * even indexes; defaultString turns null into an empty cell rather than the text "null".
	 */
	public String toHtmlRow(int index) {
		StringBuffer result = new StringBuffer();
		if (index % 2 == 0) { 
			result.append("<TR style=\"background-color:lightblue;\">");
		} else {
			result.append("<TR>");
		}
		result.append("<TD style=\"white-space: nowrap\">").append(StringEscapeUtils.escapeHtml(StringUtils.defaultString(this.name))).append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">").append(StringEscapeUtils.escapeHtml(StringUtils.defaultString(this.displayName))).append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">").append(StringEscapeUtils.escapeHtml(StringUtils.defaultString(this.status))).append("</TD>");
		result.append("</TR>");
		return result.toString();
	}

	/**
	 * The accessors below store and return values as given, with no checks or trimming.
	 */
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLookupKey() {
		return this.lookupKey;
	}

	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}

	public String getPhotoUri() {
		return this.photoUri;
	}

	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPhoneNumber() {
		return this.phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneType() {
		return this.phoneType;
	}

	public void setPhoneType(String phoneType) {
		this.phoneType = phoneType;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmailType() {
		return this.emailType;
	}

	public void setEmailType(String emailType) {
		this.emailType = emailType;
	}

	public String getAddress() {
		return this.address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCompany() {
		return this.company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNotes() {
		return this.notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getWebsite() {
		return this.website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getGroupId() {
		return this.groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getAccountName() {
		return this.accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountType() {
		return this.accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getRawContactId() {
		return this.rawContactId;
	}

	public void setRawContactId(String rawContactId) {
		this.rawContactId = rawContactId;
	}

	/**
	 * sortKey is the last field in both parse and write; a field added after it has to go into
	 * both methods at the same position.
	 */
	public String getSortKey() {
		return this.sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

}
