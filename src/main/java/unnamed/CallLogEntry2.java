/*
 * Holds one call log entry with contact-style fields, turns it into a delimited byte record and
 * back, and renders a summary as an HTML table row. write emits twenty-one plain fields, one
 * nested reminders field and ten trailing fields, each followed by Constans.DELIMITER, then
 * Constans.END_SAFE. parse reads the same positions back in the same order. Both methods address
 * fields only by position, so any field added, removed or reordered in one must change the same
 * way in the other. Numbers travel as decimal text and are rebuilt by the private parseInt and
 * parseLong helpers, which turn unreadable text into null.
 */
package unnamed;

import android.util.Log;

import com.ellevel.gui.Constans;
import com.ellevel.model.Reminder;
import com.ellevel.utils.ByteTokenizer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class CallLogEntry2 {

	private String name;

	private String number;

	private String type;

	/**
	 * Boxed so that null can mean absent. write then emits an empty field, and parse turns that
	 * empty field back into null through parseInt.
	 */
	private Integer duration;

	/**
	 * Epoch milliseconds, given to java.util.Date by toHtmlRow, which shows it whenever it is
	 * non-null.
	 */
	private Long date;

	/**
	 * Unlike date, toHtmlRow shows this only when it is positive, so 0 is displayed the same way
	 * as null.
	 */
	private Long timestamp;

	private String street;

	private String city;

	private String region;

	private String postalCode;

	private String country;

	private String email;

	private String website;

	private String fax;

	private String mobile;

	private String pager;

	private String workPhone;

	private String homePhone;

	private String company;

	private String jobTitle;

	private String note;
	
	/**
	 * middleName through imAddress are not part of the record that write and parse exchange; they
	 * get their values only through their setters.
	 */
	private String middleName;
	
	private String nickname;
	
	private String prefix;
	
	private String suffix;
	
	private String phonetic;
	
	private String birthday;
	
	private String anniversary;
	
	private String sipAddress;
	
	private String imAddress;
	
	/**
	 * Each slot is one key/value pair. Slots can be null after parseReminders, so every reader must
	 * check for null.
	 */
	private Reminder reminders[];
	
	/**
	 * These ten fields are written after reminders, in this order. parse reads past them without
	 * assigning them.
	 */
	public String label;
    public Long recordId;
    public Integer version;
    public Integer dirtyFlag;
    public Integer syncState;
    public Integer status;
    public Integer count;
    public Integer rank;
    public Integer index;
    public Integer position;
	
	/**
	 * Fills this instance from one record in write's layout and returns this, so calls can be
	 * chained. A string field written empty comes back as "", not null. Every token is read as
	 * byte[], so parse relies on each field keeping its own slot, including empty ones.
	 */
	public CallLogEntry2 parse(byte[] bytes) {
		// The tokenizer moves forward through the record, so each nexToken call takes the next
		// field, and the order of assignments below must match the order of writes in write.
		ByteTokenizer bt = new ByteTokenizer(bytes, Constans.DELIMITER);
		note = new String( bt.nexToken() );
		name = new String( bt.nexToken() );
		number = new String( bt.nexToken() );
		type = new String( bt.nexToken() );
		// A null duration is written as an empty field, and parseInt fails on "" and returns null,
		// so null survives the round trip; the text "45" gives 45.
		duration = parseInt(new String( bt.nexToken() ));
		// date and timestamp follow the same rule through parseLong, and text beyond Long's range
		// also comes back as null.
		date = parseLong(new String( bt.nexToken() ));
		timestamp = parseLong(new String( bt.nexToken() ));
		street = new String( bt.nexToken() );
		city = new String( bt.nexToken() );
		region = new String( bt.nexToken() );
		postalCode = new String( bt.nexToken() );
		country = new String( bt.nexToken() );
		email = new String( bt.nexToken() );
		website = new String( bt.nexToken() );
		fax = new String( bt.nexToken() );
		mobile = new String( bt.nexToken() );
		pager = new String( bt.nexToken() );
		workPhone = new String( bt.nexToken() );
		homePhone = new String( bt.nexToken() );
		company = new String( bt.nexToken() );
		jobTitle = new String( bt.nexToken() );
		// Reminders form one field with their own inner delimiters. See writeReminders for the inner
		// layout.
		reminders = parseReminders(bt.nexToken());
		
		// the trailing ten fields are skipped when reading
	     bt.nexToken();
	     bt.nexToken();
	     bt.nexToken();
	     bt.nexToken();
	     bt.nexToken();
	     bt.nexToken();
	     bt.nexToken();
	     bt.nexToken();
	     bt.nexToken();
	     bt.nexToken();
		return this;
	}
	
	/**
	 * Every field is followed by DELIMITER even when it is empty, so each field keeps its position
	 * for parse. Text and numbers are encoded as UTF-8, and both null and "" write nothing, so
	 * string fields read back as "". IOException and UnsupportedEncodingException are logged to
	 * Android's log and to BackupFileUtils.writeLog and are not rethrown, so the caller gets no
	 * signal and any bytes already written stay on the stream.
	 */
	public void write(OutputStream os) {
		try {
			if (StringUtils.isNotEmpty(note)) {
				os.write(note.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(name)) {
				os.write(name.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(number)) {
				os.write(number.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(type)) {
				os.write(type.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (duration != null) {
				// Numbers are written as decimal text; for example, a duration of 45 becomes the
				// bytes of "45".
				os.write(duration.toString().getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (date != null) {
				os.write(date.toString().getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (timestamp != null) {
				os.write(timestamp.toString().getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(street)) {
				os.write(street.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(city)) {
				os.write(city.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(region)) {
				os.write(region.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(postalCode)) {
				os.write(postalCode.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(country)) {
				os.write(country.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(email)) {
				os.write(email.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(website)) {
				os.write(website.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(fax)) {
				os.write(fax.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(mobile)) {
				os.write(mobile.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(pager)) {
				os.write(pager.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(workPhone)) {
				os.write(workPhone.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(homePhone)) {
				os.write(homePhone.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(company)) {
				os.write(company.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (StringUtils.isNotEmpty(jobTitle)) {
				os.write(jobTitle.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			// A null reminders array is written as an empty field. The delimiter after it is still
			// written.
			if (reminders != null) {
				writeReminders(os);
			}
			os.write(Constans.DELIMITER);
			
			// These ten write blocks, from label to position, must stay matched one for one with
			// the ten skipping calls in parse, or an extra field would be left unread there.
			if (StringUtils.isNotEmpty(label)) {
				os.write(label.getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (recordId != null) {
				os.write(recordId.toString().getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (version != null) {
				os.write(version.toString().getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (dirtyFlag != null) {
				os.write(dirtyFlag.toString().getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (syncState != null) {
				os.write(syncState.toString().getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (status != null) {
				os.write(status.toString().getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			
			if (count != null) {
				os.write(count.toString().getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (rank != null) {
				os.write(rank.toString().getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (index != null) {
				os.write(index.toString().getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			if (position != null) {
				os.write(position.toString().getBytes("UTF-8"));
			}
			os.write(Constans.DELIMITER);
			
			// END_SAFE comes after the last field's delimiter and closes the record.
			// ContactGroup.write closes its record with END instead.
			os.write(Constans.END_SAFE);
			
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		}
	}
	
	/**
	 * Splits the reminders field into pairs on BRACES_DELIMITER, then splits each pair on
	 * COMMA_DELIMITER. The first part becomes minutes, the second becomes method, and any further
	 * parts are ignored. The array is sized by countTokens before the loop. With three pairs where
	 * the middle one is rejected by Reminder.isEmpty, the result is [first, null, third].
	 */
	private Reminder[] parseReminders(byte[] bytes) {
		ByteTokenizer pt = new ByteTokenizer(bytes, Constans.BRACES_DELIMITER);
		Reminder[] result = new Reminder[pt.countTokens()];
		int i = 0;
		while (pt.hasMoreTokens()) {
			ByteTokenizer bt = new ByteTokenizer(pt.nexToken(), Constans.COMMA_DELIMITER);
			Reminder reminder = new Reminder();
			if (bt.hasMoreElements()) {
				// Tokens come back from nextElement as Object, hence the cast to byte[].
				reminder.setMinutes(new String( (byte[]) bt.nextElement() ));
			}
			if (bt.hasMoreElements()) {
				reminder.setMethod(new String( (byte[]) bt.nextElement() ));
			}
			if (!reminder.isEmpty()) {
				result[i] = reminder;
			}
			// i advances even when the slot stays null, so each reminder stays at the index of its
			// pair in the field.
			i++;
		}
		return result;
	}
	
	/**
	 * Writes each non-null reminder as key, COMMA_DELIMITER, value, BRACES_DELIMITER. With pairs (1,
	 * A) and (2, B) the output is 1,A} 2,B} with the real delimiters in place of ',' and '}'. The
	 * last pair also gets its terminator.
	 */
	public void writeReminders(OutputStream os) {
		try {
			// reminders must be non-null, because the for-each loop would throw on null; write
			// checks this before calling, but a direct caller has to ensure it.
			for (Reminder reminder : reminders) {
				// Null slots left by parseReminders are skipped, so they disappear on the next write.
				if (reminder != null) {
					// An empty minutes value still emits COMMA_DELIMITER, so method stays the
					// second part when parseReminders splits the pair.
					if (StringUtils.isNotEmpty(reminder.getMinutes())) {
						os.write(reminder.getMinutes().getBytes("UTF-8"));
					}
					os.write(Constans.COMMA_DELIMITER);
					
					if (StringUtils.isNotEmpty(reminder.getMethod())) {
						os.write(reminder.getMethod().getBytes("UTF-8"));
					}
					os.write(Constans.BRACES_DELIMITER);
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		}
	}
	
	/**
	 * Returns the parsed value, or null for any text that Long.parseLong rejects, such as the
	 * empty field write emits for null or digits beyond Long's range. The stack trace is printed
	 * and parse carries on with the next field.
	 */
	private Long parseLong(String str) {
		try {
			return Long.parseLong(str);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same contract as parseLong within Integer's range: "45" gives 45, while "" or "3000000000"
	 * gives null.
	 */
	private Integer parseInt(String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True only when name, number and type are all null or empty; other fields, such as date and
	 * duration, are not checked.
	 */
	public boolean isBlank() {
		return StringUtils.isEmpty(name) && StringUtils.isEmpty(number) && StringUtils.isEmpty(type);
	}

	/**
	 * Builds one row with the index i, then name, number, type, date and timestamp. An even i
	 * shades the row light blue, so rows 0, 2 and 4 are shaded and rows 1 and 3 are not. Text
	 * cells are HTML-escaped, and the two time cells are formatted by Date.toLocaleString in the
	 * device's locale and time zone.
	 */
	public String toHtmlRow(int i) {
		StringBuilder sb = new StringBuilder();
		if (i % 2 == 0) {
			sb.append("<TR style=\"background-color:lightblue;\">");
		} else {
			sb.append("<TR>");
		}
		sb.append("<TD style=\"white-space: nowrap\">");
		sb.append(i);
		sb.append("</TD>");
		sb.append("<TD style=\"white-space: nowrap\">");
		sb.append(StringEscapeUtils.escapeHtml(name));
		sb.append("</TD>");
		sb.append("<TD style=\"white-space: nowrap\">");
		sb.append(StringEscapeUtils.escapeHtml(number));
		sb.append("</TD>");
		sb.append("<TD style=\"white-space: nowrap\">");
		sb.append(StringEscapeUtils.escapeHtml(type));
		sb.append("</TD>");
		sb.append("<TD style=\"white-space: nowrap\">");
		// date is shown whenever it is set, so a value of 0 prints the epoch start in local time,
		// while timestamp below needs a positive value.
		if (date != null) {
			sb.append(new Date(date).toLocaleString());
		}
		sb.append("</TD>");
		sb.append("<TD style=\"white-space: nowrap\">");
		if (timestamp != null) {
			if (timestamp > 0) {
				sb.append(new Date(timestamp).toLocaleString());
			}
		}
		sb.append("</TD>");
		sb.append("</TR>");
		return sb.toString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPager() {
		return pager;
	}

	public void setPager(String pager) {
		this.pager = pager;
	}

	public String getWorkPhone() {
		return workPhone;
	}

	public void setWorkPhone(String workPhone) {
		this.workPhone = workPhone;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getPhonetic() {
		return phonetic;
	}

	public void setPhonetic(String phonetic) {
		this.phonetic = phonetic;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getAnniversary() {
		return anniversary;
	}

	public void setAnniversary(String anniversary) {
		this.anniversary = anniversary;
	}

	public String getSipAddress() {
		return sipAddress;
	}

	public void setSipAddress(String sipAddress) {
		this.sipAddress = sipAddress;
	}

	public String getImAddress() {
		return imAddress;
	}

	public void setImAddress(String imAddress) {
		this.imAddress = imAddress;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes to its slots show up in the next
	 * write; slots may be null.
	 */
	public Reminder[] getReminders() {
		return reminders;
	}

	/**
	 * Stores the caller's array by reference; null makes write emit an empty reminders field.
	 */
	public void setReminders(Reminder[] reminders) {
		this.reminders = reminders;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Long getRecordId() {
		return recordId;
	}

	public void setRecordId(Long recordId) {
		this.recordId = recordId;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Integer getDirtyFlag() {
		return dirtyFlag;
	}

	public void setDirtyFlag(Integer dirtyFlag) {
		this.dirtyFlag = dirtyFlag;
	}

	public Integer getSyncState() {
		return syncState;
	}

	public void setSyncState(Integer syncState) {
		this.syncState = syncState;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}
	
	
}
