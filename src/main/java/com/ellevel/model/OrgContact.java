package com.ellevel.model;

import android.content.Context;
import android.util.Log;

import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * One contact with its details, written as a delimited record for a backup and read back from one
 * (the record layout of unnamed/Contact2). A record of the current layout has 30 fields, each
 * followed by DELIMITER, then END_SAFE: uid, the five name parts, account name, the phone, email,
 * company, address and group lists, starred, last time contacted, times contacted, account type,
 * note, custom ringtone, send to voicemail, two fields left empty, the event, IM, website,
 * relation, SIP address, nickname and identity lists, and the file names of the photo and the
 * large photo. A list holds its entries each closed by BRACES_DELIMITER, the values of an entry
 * split by SEMICOLON_DELIMITER (COMMA_DELIMITER for contacts backups of version 3 and older).
 * Records with fewer than 30 fields are the older layout: one nickname after the name suffix, no
 * lists after the scalar fields, and one photo field.
 */
public class OrgContact implements Serializable {

	private static final long serialVersionUID = 4163914182182991954L;

	/**
	 * fromBytes reads the older layout for records with fewer fields than this.
	 */
	private static final int BREAKING_VERSION = 30;

	private String uid;
	private String firstName;
	private String lastName;
	private String nameOther;
	private String namePrefix;
	private String nameSuffix;
	private String accountName;
	private String accountType;

	private Phone[] phones;
	private Email[] emails;
	private Company[] companies;
	private Address[] addressess;
	private String[] categories;

	private String starred;
	private String lastTimeContacted;
	private String timesContacted;
	private String note;
	private String customRingtone;
	private String sendToVoicemail;

	private Event[] events;
	private Im[] ims;
	private Website[] websites;
	private Relation[] relations;
	private SipAddress[] sipAddressess;
	private NickName[] nickNames;
	private Identity[] identities;

	private byte[] photo;
	private String photoPath;
	private byte[] photoHiRes;
	private String photoHiResPath;

	/**
	 * Used to read and write the photo files, so it must be set before fromBytes, printToStream
	 * or toHtml.
	 */
	private Context context;

	public OrgContact(Context context) {
		this.context = context;
	}

	/**
	 * Reads one record written by printToStream. fields is the field count of the backup's
	 * records and selects the layout.
	 */
	public OrgContact fromBytes(byte[] bytes, int fields) {
		ByteTokenizer bt = new ByteTokenizer(bytes, Constans.DELIMITER);

		uid = new String(bt.nexToken());
		firstName = new String(bt.nexToken());
		lastName = new String(bt.nexToken());
		nameOther = new String(bt.nexToken());
		namePrefix = new String(bt.nexToken());
		nameSuffix = new String(bt.nexToken());

		if (BREAKING_VERSION > fields) {
			// older backups keep a single nickname here
			String nickname = new String(bt.nexToken());
			if (StringUtils.isNotEmpty(nickname)) {
				NickName nickName = new NickName();
				nickName.setName(nickname);
				nickNames = new NickName[] { nickName };
			}
		}
		accountName = new String(bt.nexToken());

		String[][] list = parseList(bt.nexToken());
		phones = new Phone[list.length];
		for (int i = 0; i < list.length; i++) {
			if (list[i] != null) {
				phones[i] = new Phone();
				phones[i].setNumber(list[i][0]);
				phones[i].setType(list[i][1]);
			}
		}
		list = parseList(bt.nexToken());
		emails = new Email[list.length];
		for (int i = 0; i < list.length; i++) {
			if (list[i] != null) {
				emails[i] = new Email();
				emails[i].setEmail(list[i][0]);
				emails[i].setType(list[i][1]);
			}
		}
		list = parseList(bt.nexToken());
		companies = new Company[list.length];
		for (int i = 0; i < list.length; i++) {
			if (list[i] != null) {
				companies[i] = new Company();
				companies[i].setName(list[i][0]);
				companies[i].setTitle(list[i][1]);
				// Default when the type is missing
				companies[i].setType(list[i][2] != null ? list[i][2] : "1");
			}
		}
		list = parseList(bt.nexToken());
		addressess = new Address[list.length];
		for (int i = 0; i < list.length; i++) {
			if (list[i] != null) {
				addressess[i] = new Address();
				addressess[i].setStreet(list[i][0]);
				addressess[i].setPoBox(list[i][1]);
				addressess[i].setCity(list[i][2]);
				addressess[i].setState(list[i][3]);
				addressess[i].setPostCode(list[i][4]);
				addressess[i].setCountry(list[i][5]);
				addressess[i].setType(list[i][6]);
			}
		}
		ByteTokenizer btCategories = new ByteTokenizer(bt.nexToken(), Constans.BRACES_DELIMITER);
		categories = new String[btCategories.countTokens()];
		for (int i = 0; btCategories.hasMoreTokens(); i++) {
			categories[i] = new String(btCategories.nexToken());
		}

		starred = new String(bt.nexToken());
		lastTimeContacted = new String(bt.nexToken());
		timesContacted = new String(bt.nexToken());
		accountType = new String(bt.nexToken());
		note = new String(bt.nexToken());
		customRingtone = new String(bt.nexToken());
		sendToVoicemail = new String(bt.nexToken());
		// two fields that are written empty
		bt.nexToken();
		bt.nexToken();

		if (BREAKING_VERSION > fields) {
			// The older layout has one field holding either the photo bytes or the file name.
			photo = bt.nexToken();
			if (photo.length == 0) {
				photo = null;
			}
			if (photo != null && photo.length > "file://".length() && new String(photo).startsWith("file://")) {
				photoPath = new String(photo);
				photo = Utils.readAttachment(photoPath, context);
			}
		} else {
			list = parseList(bt.nexToken());
			events = new Event[list.length];
			for (int i = 0; i < list.length; i++) {
				if (list[i] != null) {
					events[i] = new Event();
					events[i].setStartDate(list[i][0]);
					events[i].setType(list[i][1]);
					events[i].setLabel(list[i][2]);
				}
			}
			list = parseList(bt.nexToken());
			ims = new Im[list.length];
			for (int i = 0; i < list.length; i++) {
				if (list[i] != null) {
					ims[i] = new Im();
					ims[i].setData(list[i][0]);
					ims[i].setType(list[i][1]);
					ims[i].setLabel(list[i][2]);
					ims[i].setProtocol(list[i][3]);
					ims[i].setCustomProtocol(list[i][4]);
				}
			}
			list = parseList(bt.nexToken());
			websites = new Website[list.length];
			for (int i = 0; i < list.length; i++) {
				if (list[i] != null) {
					websites[i] = new Website();
					websites[i].setUrl(list[i][0]);
					websites[i].setType(list[i][1]);
					websites[i].setLabel(list[i][2]);
				}
			}
			list = parseList(bt.nexToken());
			relations = new Relation[list.length];
			for (int i = 0; i < list.length; i++) {
				if (list[i] != null) {
					relations[i] = new Relation();
					relations[i].setName(list[i][0]);
					relations[i].setType(list[i][1]);
					relations[i].setLabel(list[i][2]);
				}
			}
			list = parseList(bt.nexToken());
			sipAddressess = new SipAddress[list.length];
			for (int i = 0; i < list.length; i++) {
				if (list[i] != null) {
					sipAddressess[i] = new SipAddress();
					sipAddressess[i].setSipAddress(list[i][0]);
					sipAddressess[i].setType(list[i][1]);
					sipAddressess[i].setLabel(list[i][2]);
				}
			}
			list = parseList(bt.nexToken());
			nickNames = new NickName[list.length];
			for (int i = 0; i < list.length; i++) {
				if (list[i] != null) {
					nickNames[i] = new NickName();
					nickNames[i].setName(list[i][0]);
					nickNames[i].setType(list[i][1]);
					nickNames[i].setLabel(list[i][2]);
				}
			}
			list = parseList(bt.nexToken());
			identities = new Identity[list.length];
			for (int i = 0; i < list.length; i++) {
				if (list[i] != null) {
					identities[i] = new Identity();
					identities[i].setIdentity(list[i][0]);
					identities[i].setNamespace(list[i][1]);
				}
			}
			photoPath = new String(bt.nexToken());
			photoHiResPath = new String(bt.nexToken());
			if (StringUtils.isNotEmpty(photoPath)) {
				photo = Utils.readAttachment(photoPath, context);
			}
			if (StringUtils.isNotEmpty(photoHiResPath)) {
				photoHiRes = Utils.readAttachment(photoHiResPath, context);
			}
		}
		return this;
	}

	/**
	 * Splits one list field into its entries (one slot per BRACES_DELIMITER token) and each entry
	 * into up to eight values. An entry whose first value is empty leaves a null slot, so readers
	 * of the arrays skip nulls.
	 */
	private String[][] parseList(byte[] bytes) {
		ByteTokenizer btList = new ByteTokenizer(bytes, Constans.BRACES_DELIMITER);
		String[][] entries = new String[btList.countTokens()][];
		int index = 0;
		while (btList.hasMoreTokens()) {
			ByteTokenizer btEntry;
			if (BYMApplication.getMyContext().getContactsBackupVersion() > 3) {
				btEntry = new ByteTokenizer(btList.nexToken(), Constans.SEMICOLON_DELIMITER);
			} else {
				btEntry = new ByteTokenizer(btList.nexToken(), Constans.COMMA_DELIMITER);
			}
			String[] values = new String[8];
			for (int i = 0; i < values.length && btEntry.hasMoreElements(); i++) {
				values[i] = new String((byte[]) btEntry.nextElement());
			}
			if (StringUtils.isNotEmpty(values[0])) {
				entries[index] = values;
			}
			index++;
		}
		return entries;
	}

	/**
	 * Writes the contact in the layout fromBytes reads for 30 fields. Every field is followed by
	 * DELIMITER even when empty, so positions never shift. The photos go to files in the
	 * attachments directory whose names are written and added to filesToZip.
	 */
	public void printToStream(OutputStream stream, List<String> filesToZip) {
		// uid goes into the photo file names, so a missing one is replaced by "-1"
		if (uid == null) {
			uid = "-1";
		}
		try {
			writeField(stream, uid);
			writeField(stream, firstName);
			writeField(stream, lastName);
			writeField(stream, nameOther);
			writeField(stream, namePrefix);
			writeField(stream, nameSuffix);
			writeField(stream, accountName);

			List<String[]> list = new ArrayList<String[]>();
			if (phones != null) {
				for (Phone phone : phones) {
					if (phone != null) {
						list.add(new String[] { phone.getNumber(), phone.getType() });
					}
				}
			}
			writeList(stream, list);
			list.clear();
			if (emails != null) {
				for (Email email : emails) {
					if (email != null) {
						list.add(new String[] { email.getEmail(), email.getType() });
					}
				}
			}
			writeList(stream, list);
			list.clear();
			if (companies != null) {
				for (Company company : companies) {
					if (company != null) {
						list.add(new String[] { company.getName(), company.getTitle(), company.getType() });
					}
				}
			}
			writeList(stream, list);
			list.clear();
			if (addressess != null) {
				for (Address address : addressess) {
					if (address != null) {
						list.add(new String[] { address.getStreet(), address.getPoBox(), address.getCity(), address.getState(),
								address.getPostCode(), address.getCountry(), address.getType() });
					}
				}
			}
			writeList(stream, list);
			if (categories != null) {
				// every category keeps its closing delimiter, also an empty one, so the count stays
				for (String category : categories) {
					if (StringUtils.isNotEmpty(category)) {
						stream.write(category.getBytes("UTF-8"));
					}
					stream.write(Constans.BRACES_DELIMITER);
				}
			}
			stream.write(Constans.DELIMITER);

			writeField(stream, starred);
			writeField(stream, lastTimeContacted);
			writeField(stream, timesContacted);
			writeField(stream, accountType);
			writeField(stream, note);
			writeField(stream, customRingtone);
			writeField(stream, sendToVoicemail);
			writeField(stream, null);
			writeField(stream, null);

			list.clear();
			if (events != null) {
				for (Event event : events) {
					if (event != null) {
						list.add(new String[] { event.getStartDate(), event.getType(), event.getLabel() });
					}
				}
			}
			writeList(stream, list);
			list.clear();
			if (ims != null) {
				for (Im im : ims) {
					if (im != null) {
						list.add(new String[] { im.getData(), im.getType(), im.getLabel(), im.getProtocol(), im.getCustomProtocol() });
					}
				}
			}
			writeList(stream, list);
			list.clear();
			if (websites != null) {
				for (Website website : websites) {
					if (website != null) {
						list.add(new String[] { website.getUrl(), website.getType(), website.getLabel() });
					}
				}
			}
			writeList(stream, list);
			list.clear();
			if (relations != null) {
				for (Relation relation : relations) {
					if (relation != null) {
						list.add(new String[] { relation.getName(), relation.getType(), relation.getLabel() });
					}
				}
			}
			writeList(stream, list);
			list.clear();
			if (sipAddressess != null) {
				for (SipAddress sipAddress : sipAddressess) {
					if (sipAddress != null) {
						list.add(new String[] { sipAddress.getSipAddress(), sipAddress.getType(), sipAddress.getLabel() });
					}
				}
			}
			writeList(stream, list);
			list.clear();
			if (nickNames != null) {
				for (NickName nickName : nickNames) {
					if (nickName != null) {
						list.add(new String[] { nickName.getName(), nickName.getType(), nickName.getLabel() });
					}
				}
			}
			writeList(stream, list);
			list.clear();
			if (identities != null) {
				for (Identity identity : identities) {
					if (identity != null) {
						list.add(new String[] { identity.getIdentity(), identity.getNamespace() });
					}
				}
			}
			writeList(stream, list);

			if (photo != null) {
				String name = getPhotoFileName(false);
				Utils.writeAttachment(photo, name, context);
				photoPath = "file://" + name;
				filesToZip.add(photoPath);
				stream.write(photoPath.getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			if (photoHiRes != null) {
				String name = getPhotoFileName(true);
				Utils.writeAttachment(photoHiRes, name, context);
				photoHiResPath = "file://" + name;
				filesToZip.add(photoHiResPath);
				stream.write(photoHiResPath.getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			stream.write(Constans.END_SAFE);
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File(e.getMessage());
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}
	}

	private void writeField(OutputStream stream, String value) throws IOException {
		if (value != null) {
			stream.write(value.getBytes("UTF-8"));
		}
		stream.write(Constans.DELIMITER);
	}

	/**
	 * Writes the entries of one list field, the values split by SEMICOLON_DELIMITER (written also
	 * after an empty value, so positions hold) and each entry closed by BRACES_DELIMITER.
	 */
	private void writeList(OutputStream stream, List<String[]> entries) throws IOException {
		for (String[] entry : entries) {
			for (int i = 0; i < entry.length; i++) {
				if (i > 0) {
					stream.write(Constans.SEMICOLON_DELIMITER);
				}
				if (StringUtils.isNotEmpty(entry[i])) {
					stream.write(entry[i].getBytes("UTF-8"));
				}
			}
			stream.write(Constans.BRACES_DELIMITER);
		}
		stream.write(Constans.DELIMITER);
	}

	/**
	 * The name depends only on uid, e.g. "contactPhoto_7.jpg" and "contactPhoto_7_HD.jpg".
	 */
	private String getPhotoFileName(boolean hiRes) {
		StringBuilder sb = new StringBuilder();
		sb.append(Constans.CONTACT_PHOTO);
		sb.append("_");
		sb.append(uid);
		if (hiRes) {
			sb.append("_HD");
		}
		sb.append(".jpg");
		return sb.toString();
	}

	/**
	 * Returns the first phone with a number, or null when there is none.
	 */
	public Phone getFirstPhone() {
		if (phones != null) {
			for (Phone phone : phones) {
				if (phone != null && !phone.isEmpty()) {
					return phone;
				}
			}
		}
		return null;
	}

	/**
	 * True only when both names are empty and the phones array has at least one slot (as
	 * Contact2.isUnnamed).
	 */
	public boolean isEmpty() {
		return StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName) && phones != null && phones.length > 0;
	}

	/**
	 * Builds one HTML table row: the count, first and last name, the phones and, when
	 * show_images_in_preview is on, the photo.
	 */
	public String toHtml(int count) {
		StringBuilder result = new StringBuilder();
		if (count % 2 == 0) {
			result.append("<TR style=\"background-color:lightblue;\">");
		} else {
			result.append("<TR>");
		}
		result.append("<TD style=\"white-space: nowrap\">");
		result.append(count);
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		result.append(StringEscapeUtils.escapeHtml(firstName));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		result.append(StringEscapeUtils.escapeHtml(lastName));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (phones != null) {
			// each number once, joined by ", "
			List<Phone> appended = new ArrayList<Phone>();
			for (Phone phone : phones) {
				if (phone != null && !phone.isEmpty() && !appended.contains(phone)) {
					if (!appended.isEmpty()) {
						result.append(", ");
					}
					phone.toHtml(result);
					appended.add(phone);
				}
			}
		}
		result.append("</TD>");
		if (Utils.getPreferenceBooleanValue(Utils.getDefaultSharedPreferences(context), "show_images_in_preview", true)) {
			result.append("<TD style=\"white-space: nowrap\">");
			if (StringUtils.isNotEmpty(photoPath) && photoPath.length() > "file://".length() && photoPath.startsWith("file://")) {
				result.append("<img src=");
				result.append(Constans.HTML_QUOTATION);
				result.append("file://");
				result.append(Utils.getWorkingDirectoryFromPreferences(context));
				result.append(Constans.ATTACHMENTS_DIRECTORY_FOR_PREVIEW);
				result.append(StringEscapeUtils.escapeHtml(photoPath.substring("file://".length())));
				result.append(Constans.HTML_QUOTATION);
				result.append(">");
			}
			result.append("</TD>");
		}
		result.append("</TR>");
		return result.toString();
	}

	///////////////////////// getters / setters

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getNameOther() {
		return nameOther;
	}

	public void setNameOther(String nameOther) {
		this.nameOther = nameOther;
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public String getNameSuffix() {
		return nameSuffix;
	}

	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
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

	public Phone[] getPhones() {
		return phones;
	}

	public void setPhones(Phone[] phones) {
		this.phones = phones;
	}

	public Email[] getEmails() {
		return emails;
	}

	public void setEmails(Email[] emails) {
		this.emails = emails;
	}

	public Company[] getCompanies() {
		return companies;
	}

	public void setCompanies(Company[] companies) {
		this.companies = companies;
	}

	public Address[] getAddressess() {
		return addressess;
	}

	public void setAddressess(Address[] addressess) {
		this.addressess = addressess;
	}

	public String[] getCategories() {
		return categories;
	}

	public void setCategories(String[] categories) {
		this.categories = categories;
	}

	public String getStarred() {
		return starred;
	}

	public void setStarred(String starred) {
		this.starred = starred;
	}

	public String getLastTimeContacted() {
		return lastTimeContacted;
	}

	public void setLastTimeContacted(String lastTimeContacted) {
		this.lastTimeContacted = lastTimeContacted;
	}

	public String getTimesContacted() {
		return timesContacted;
	}

	public void setTimesContacted(String timesContacted) {
		this.timesContacted = timesContacted;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setCustomRingtone(String customRingtone) {
		this.customRingtone = customRingtone;
	}

	public String getSendToVoicemail() {
		return sendToVoicemail;
	}

	public void setSendToVoicemail(String sendToVoicemail) {
		this.sendToVoicemail = sendToVoicemail;
	}

	public Event[] getEvents() {
		return events;
	}

	public void setEvents(Event[] events) {
		this.events = events;
	}

	public Im[] getIms() {
		return ims;
	}

	public void setIms(Im[] ims) {
		this.ims = ims;
	}

	public Website[] getWebsites() {
		return websites;
	}

	public void setWebsites(Website[] websites) {
		this.websites = websites;
	}

	public Relation[] getRelations() {
		return relations;
	}

	public void setRelations(Relation[] relations) {
		this.relations = relations;
	}

	public SipAddress[] getSipAddressess() {
		return sipAddressess;
	}

	public void setSipAddressess(SipAddress[] sipAddressess) {
		this.sipAddressess = sipAddressess;
	}

	public NickName[] getNickNames() {
		return nickNames;
	}

	public void setNickNames(NickName[] nickNames) {
		this.nickNames = nickNames;
	}

	public Identity[] getIdentities() {
		return identities;
	}

	public void setIdentities(Identity[] identities) {
		this.identities = identities;
	}

	public byte[] getPhoto() {
		return photo;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	public byte[] getPhotoHiRes() {
		return photoHiRes;
	}

	public void setPhotoHiRes(byte[] photoHiRes) {
		this.photoHiRes = photoHiRes;
	}
}
