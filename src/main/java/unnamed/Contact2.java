package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.utils.ByteTokenizer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Serializable, but the Context it holds is used directly for photo file reads and preference
 * lookups, so a deserialized instance needs setContext before readFrom, writeTo or toHtmlRow touch
 * files or preferences.
 */
public class Contact2 implements Serializable {
	private static final long serialVersionUID = 4163914182182991954L;
	
	private static final int LEGACY_VERSION = 17;
	private static final int PREVIOUS_VERSION = 21;
	/**
	 * Record layouts with a dataVersion below this value carry a nickname token and an inline
	 * photo token; layouts at or above it carry the extra record arrays and two photo path tokens
	 * instead.
	 */
	private static final int BREAKING_VERSION = 30;

	private String uid;
	private String firstName;
	private String lastName;
	private String nameOther;
	private String namePrefix;
	private String nameSuffix;
	private String nickname;
	private String title;
	
	/**
	 * Arrays filled by the parse methods are sized to the entry count, and slots whose entry was
	 * rejected stay null, so every consumer of these arrays must skip nulls.
	 */
	private DoubleValue[] phones;
	private DoubleValue[] emails;
	private TripleValue[] organizations;
	private Address[] addresses;
	private String[] categories;

	private String starred;
	/**
	 * Decimal text in the record; null when the token is empty or not a valid long (see
	 * parseLong).
	 */
	private Long birthday;
	private Long revision;
	private String url;
	private String note;
	private String role;
	private String sortKey;
	private String timezone;
	private String gender;
	
	private byte[] photo;
	private String photoPath;
	private byte[] photoHd;
	private String photoHdPath;
	private TripleRecord[] instantMessages;
	private QuintupleRecord[] events;
	private TripleItem[] websites;
	private TripleItem[] relations;
	private TripleItem[] sipAddresses;
	private TripleItem[] customFields;
	private DoubleRecord[] socialProfiles;

	/**
	 * Used for reading and writing photo files and for the preview preference; not touched by the
	 * pure parse methods.
	 */
	private Context context;
	
	public Contact2(Context context) {
		this.context = context;
	}

	/**
	 * Fields are read strictly in the order writeTo writes them, so adding, removing or reordering
	 * a token in either method breaks every stored record. The tokenizer is assumed to return an
	 * empty array for an empty field, since every token is wrapped in new String without a null
	 * check; returns this so calls can be chained after the constructor.
	 */
	public Contact2 readFrom(byte[] bytes, int dataVersion) {
		ByteTokenizer bt = new ByteTokenizer(bytes, Constans.DELIMITER);

		uid 		= new String(bt.nexToken());
		firstName 	= new String(bt.nexToken());
		lastName 	= new String(bt.nexToken());
		nameOther 	= new String(bt.nexToken());
		namePrefix 	= new String(bt.nexToken());
		nameSuffix 	= new String(bt.nexToken());
		
		//Nickname is only stored in older data versions
		if(BREAKING_VERSION > dataVersion) {
			nickname = new String(bt.nexToken());
		}
		title 		= new String(bt.nexToken());

		// Each of these tokens holds a whole list in its own inner format; the parse methods split
		// it further into entries and parts.
		phones 		= parsePhones(bt.nexToken());
		emails 		= parseEmails(bt.nexToken());
		organizations = parseOrganizations(bt.nexToken());
		addresses 	= parseAddresses(bt.nexToken());
		categories 	= parseCategories(bt.nexToken());

		starred 	= new String(bt.nexToken());
		// Both timestamps come back as null rather than throwing when the token is empty or
		// malformed, so readFrom continues past a bad number.
		birthday 	= parseLong(new String(bt.nexToken()));
		revision 	= parseLong(new String(bt.nexToken()));
		
		url 		= new String(bt.nexToken());
		note 		= new String(bt.nexToken());
		role 		= new String(bt.nexToken());
		sortKey 	= new String(bt.nexToken());
		timezone 	= new String(bt.nexToken());
		gender 		= new String(bt.nexToken());
		
		//Newer data versions store the photo paths in separate fields
		if(BREAKING_VERSION > dataVersion) {
			photo = bt.nexToken();
			// An empty photo token means no photo; normalising it to null keeps later photo !=
			// null checks from writing an empty image file.
			if(photo != null && photo.length == 0) {
				photo = null;
			}
			if(photo != null && photo.length > "file://".length() && new String(photo).startsWith("file://")) {
				photoPath = new String(photo);
				photo = BackupFileUtils.readFileBytes(photoPath, context);
				
			}
		} else {
			// These seven lists must be read in exactly the order writeTo emits them after the
			// gender field.
			instantMessages = parseInstantMessages(bt.nexToken());
			events = parseEvents(bt.nexToken());
			websites = parseWebsites(bt.nexToken());
			relations = parseRelations(bt.nexToken());
			sipAddresses = parseSipAddresses(bt.nexToken());
			customFields = parseCustomFields(bt.nexToken());
			socialProfiles = parseSocialProfiles(bt.nexToken());
			photoPath = new String(bt.nexToken());
			photoHdPath = new String(bt.nexToken());
			
			// An empty path token means that photo was absent when the record was written, so no
			// file read is attempted and the byte field stays null.
			if(StringUtils.isNotEmpty(photoPath)) {
				photo = BackupFileUtils.readFileBytes(photoPath, context);
			}
			if(StringUtils.isNotEmpty(photoHdPath)) {
				photoHd = BackupFileUtils.readFileBytes(photoHdPath, context);
			}
			
		}

		
		return this;
	}

	/**
	 * Writes the newer layout (no nickname, seven record arrays, two photo paths) that readFrom
	 * expects when dataVersion is at least BREAKING_VERSION. Every field is followed by
	 * Constans.DELIMITER even when null or empty, so positions stay fixed for the reader. Photo
	 * file paths written here are appended to filePaths, which must be a mutable list. IO and
	 * encoding failures are only logged, so the stream may end with a partial record and no
	 * END_SAFE marker.
	 */
	public void writeTo(OutputStream stream, List<String> filePaths) {
		// A null uid becomes "-1" in both the record and any photo file name built from it, and
		// the field itself is changed.
		if(uid == null) {
			uid = "-1";
		}

		try {
			stream.write(uid.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			if(firstName != null) {
				stream.write(firstName.getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			if(lastName != null) {
				stream.write(lastName.getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			if(nameOther != null) {
				stream.write(nameOther.getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			if(namePrefix != null) {
				stream.write(namePrefix.getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			if(nameSuffix != null) {
				stream.write(nameSuffix.getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			if(title != null) {
				stream.write(title.getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			// Each list writer ends every entry with BRACES_DELIMITER; a null array writes
			// nothing, and readFrom later sees an empty field and builds a zero-length array.
			if(phones != null) {
				writePhones(stream);
			}
			stream.write(Constans.DELIMITER);
			if(emails != null) {
				writeEmails(stream);
			}
			stream.write(Constans.DELIMITER);
			if(organizations != null) {
				writeOrganizations(stream);
			}
			stream.write(Constans.DELIMITER);
			if(addresses != null) {
				writeAddresses(stream);
			}
			stream.write(Constans.DELIMITER);
			if(categories != null) {
				writeCategories(stream);
			}
			stream.write(Constans.DELIMITER);
			if(starred != null) {
				stream.write(starred.getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			if(birthday != null) {
				stream.write(birthday.toString().getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			if(revision != null) {
				stream.write(revision.toString().getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			if(url != null) {
				stream.write(url.getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			if(note != null) {
				stream.write(note.getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			if(role != null) {
				stream.write(role.getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			if(sortKey != null) {
				stream.write(sortKey.getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			if(timezone != null) {
				stream.write(timezone.getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			if(gender != null) {
				stream.write(gender.getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			if(instantMessages != null) {
				writeInstantMessages(stream);
			}
			stream.write(Constans.DELIMITER);
			if(events != null) {
				writeEvents(stream);
			}
			stream.write(Constans.DELIMITER);
			if(websites != null) {
				writeWebsites(stream);
			}
			stream.write(Constans.DELIMITER);
			if(relations != null) {
				writeRelations(stream);
			}
			stream.write(Constans.DELIMITER);
			if(sipAddresses != null) {
				writeSipAddresses(stream);
			}
			stream.write(Constans.DELIMITER);
			if(customFields != null) {
				writeCustomFields(stream);
			}
			stream.write(Constans.DELIMITER);
			if(socialProfiles != null) {
				writeSocialProfiles(stream);
			}
			stream.write(Constans.DELIMITER);
			if(photo != null) {
				photoPath = buildPhotoFileName(false);
				BackupFileUtils.writeBytesToBackupDir(photo, photoPath, context);
				photoPath = "file://" + photoPath;
				filePaths.add(photoPath);
				stream.write(photoPath.getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			if(photoHd != null) {
				photoHdPath = buildPhotoFileName(true);
				BackupFileUtils.writeBytesToBackupDir(photoHd, photoHdPath, context);
				photoHdPath = "file://" + photoHdPath;
				filePaths.add(photoHdPath);
				stream.write(photoHdPath.getBytes("UTF-8"));
			}
			stream.write(Constans.DELIMITER);
			// Closes the record after the final field delimiter; the marker comes from Constans.
			stream.write(Constans.END_SAFE);
			
			
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		}
	}

	/**
	 * Builds "contactPhoto_" + uid + optional "_HD" + ".jpg". Uniqueness depends on the uid alone,
	 * so two contacts sharing a uid would overwrite each other's photo files.
	 */
	private String buildPhotoFileName(boolean hd) {
		StringBuilder sb = new StringBuilder();
		sb.append("contactPhoto");
		sb.append("_");
		sb.append(uid);
		if(hd) {
			sb.append("_HD");
		}
		sb.append(".jpg");
		return sb.toString();
	}

	
	/**
	 * Splits the phone list into entries on BRACES_DELIMITER, then splits each entry into up to
	 * two parts. An entry with an empty first part leaves its array slot null, but the index still
	 * advances. So for three entries where the middle one has no number, the result is [phone,
	 * null, phone].
	 */
	private DoubleValue[] parsePhones(byte[] bytes) {
		ByteTokenizer btPhones = new ByteTokenizer(bytes, Constans.BRACES_DELIMITER);
		DoubleValue[] phones = new DoubleValue[btPhones.countTokens()];

		int index = 0;
		while(btPhones.hasMoreTokens()) {
			ByteTokenizer btPhone = null;
			// The part separator is chosen from the global contacts-backup version held by the
			// application, not from readFrom's dataVersion: semicolons above 3, commas at 3 or
			// below. writePhones always writes semicolons.
			if(BYMApplication.getMyContext().getContactsBackupVersion() > 3) {
				btPhone = new ByteTokenizer(btPhones.nexToken(), Constans.SEMICOLON_DELIMITER);
			} else {
				btPhone = new ByteTokenizer(btPhones.nexToken(), Constans.COMMA_DELIMITER);
			}

			DoubleValue phone = new DoubleValue();
			if(btPhone.hasMoreElements()) {
				phone.setFirst(new String((byte[]) btPhone.nextElement()));
			}
			if(btPhone.hasMoreElements()) {
				phone.setSecond(new String((byte[]) btPhone.nextElement()));
			}
			if(!phone.isFirstEmpty()) {
				phones[index] = phone;
			}
			index++;
		}

		return phones;
	}

	/**
	 * Entries split into up to three parts; an entry is kept unless TripleValue.isEmpty reports it
	 * empty, which differs from the first-part check used by the other lists.
	 */
	private TripleValue[] parseOrganizations(byte[] bytes) {
		ByteTokenizer btOrgs = new ByteTokenizer(bytes, Constans.BRACES_DELIMITER);
		TripleValue[] orgs = new TripleValue[btOrgs.countTokens()];

		int index = 0;
		while(btOrgs.hasMoreTokens()) {
			ByteTokenizer btOrg = null;

			if(BYMApplication.getMyContext().getContactsBackupVersion() > 3) {
				btOrg = new ByteTokenizer(btOrgs.nexToken(), Constans.SEMICOLON_DELIMITER);
			} else {
				btOrg = new ByteTokenizer(btOrgs.nexToken(), Constans.COMMA_DELIMITER);
			}

			TripleValue org = new TripleValue();
			// Set before parsing so an entry with only one or two parts still ends up with "1" as
			// its third value; a present third part overwrites it.
			org.setThird("1"); //Default when the third value is missing
			if(btOrg.hasMoreElements()) {
				org.setFirst(new String((byte[]) btOrg.nextElement()));
			}
			if(btOrg.hasMoreElements()) {
				org.setSecond(new String((byte[]) btOrg.nextElement()));
			}
			if(btOrg.hasMoreElements()) {
				org.setThird(new String((byte[]) btOrg.nextElement()));
			}
			if(!org.isEmpty()) {
				orgs[index] = org;
			}
			index++;
		}

		return orgs;
	}

	/**
	 * Up to eight parts per entry, assigned in the fixed order second, third, first, fourth,
	 * sixth, fifth, seventh, eighth. That order is the one writeAddresses emits, so changing
	 * either method alone scrambles stored addresses.
	 */
	private Address[] parseAddresses(byte[] bytes) {
		ByteTokenizer btAddrs = new ByteTokenizer(bytes, Constans.BRACES_DELIMITER);
		Address[] addrs = new Address[btAddrs.countTokens()];

		int index = 0;
		while(btAddrs.hasMoreTokens()) {
			ByteTokenizer btAddr = null;

			if(BYMApplication.getMyContext().getContactsBackupVersion() > 3) {
				btAddr = new ByteTokenizer(btAddrs.nexToken(), Constans.SEMICOLON_DELIMITER);
			} else {
				btAddr = new ByteTokenizer(btAddrs.nexToken(), Constans.COMMA_DELIMITER);
			}

			//Field order matches writeAddresses
			Address addr = new Address();
			if(btAddr.hasMoreElements()) {
				addr.setSecond(new String((byte[]) btAddr.nextElement()));
			}
			if(btAddr.hasMoreElements()) {
				addr.setThird(new String((byte[]) btAddr.nextElement()));
			}
			if(btAddr.hasMoreElements()) {
				addr.setFirst(new String((byte[]) btAddr.nextElement()));
			}
			if(btAddr.hasMoreElements()) {
				addr.setFourth(new String((byte[]) btAddr.nextElement()));
			}
			if(btAddr.hasMoreElements()) {
				addr.setSixth(new String((byte[]) btAddr.nextElement()));
			}
			if(btAddr.hasMoreElements()) {
				addr.setFifth(new String((byte[]) btAddr.nextElement()));
			}
			if(btAddr.hasMoreElements()) {
				addr.setSeventh(new String((byte[]) btAddr.nextElement()));
			}
			if(btAddr.hasMoreElements()) {
				addr.setEighth(new String((byte[]) btAddr.nextElement()));
			}
			// Only entries with a non-empty first field (the third part in the record) are kept.
			if(!addr.isFirstEmpty()) {
				addrs[index] = addr;
			}
			index++;
		}

		return addrs;
	}

	/**
	 * Same shape as parsePhones: two parts per entry, and a slot stays null when the first part is
	 * empty.
	 */
	private DoubleValue[] parseEmails(byte[] bytes) {
		ByteTokenizer btEmails = new ByteTokenizer(bytes, Constans.BRACES_DELIMITER);
		DoubleValue[] emails = new DoubleValue[btEmails.countTokens()];

		int index = 0;
		while(btEmails.hasMoreTokens()) {
			ByteTokenizer btEmail = null;
			if(BYMApplication.getMyContext().getContactsBackupVersion() > 3) {
				btEmail = new ByteTokenizer(btEmails.nexToken(), Constans.SEMICOLON_DELIMITER);
			} else {
				btEmail = new ByteTokenizer(btEmails.nexToken(), Constans.COMMA_DELIMITER);
			}

			DoubleValue email = new DoubleValue();
			if(btEmail.hasMoreElements()) {
				email.setFirst(new String((byte[]) btEmail.nextElement()));
			}
			if(btEmail.hasMoreElements()) {
				email.setSecond(new String((byte[]) btEmail.nextElement()));
			}
			if(!email.isFirstEmpty()) {
				emails[index] = email;
			}
			index++;
		}

		return emails;
	}

	/**
	 * Categories are single values with no inner separator. Every entry is kept, including empty
	 * ones, so the array has no null slots; an empty entry becomes an empty string.
	 */
	private String[] parseCategories(byte[] bytes) {
		ByteTokenizer btCatgrs = new ByteTokenizer(bytes, Constans.BRACES_DELIMITER);
		String[] catgrs = new String[btCatgrs.countTokens()];

		int index = 0;
		while(btCatgrs.hasMoreTokens()) {
			catgrs[index] = new String((byte[]) btCatgrs.nextElement());
			index++;
		}

		return catgrs;
	}

	/**
	 * Three parts per entry; the slot stays null when the first part is empty.
	 */
	private TripleRecord[] parseInstantMessages(byte[] bytes) {
		ByteTokenizer btIms = new ByteTokenizer(bytes, Constans.BRACES_DELIMITER);
		TripleRecord[] ims = new TripleRecord[btIms.countTokens()];

		int index = 0;
		while(btIms.hasMoreTokens()) {
			ByteTokenizer btIm = null;
			if(BYMApplication.getMyContext().getContactsBackupVersion() > 3) {
				btIm = new ByteTokenizer(btIms.nexToken(), Constans.SEMICOLON_DELIMITER);
			} else {
				btIm = new ByteTokenizer(btIms.nexToken(), Constans.COMMA_DELIMITER);
			}

			TripleRecord im = new TripleRecord();
			if(btIm.hasMoreElements()) {
				im.setFirst(new String((byte[]) btIm.nextElement()));
			}
			if(btIm.hasMoreElements()) {
				im.setSecond(new String((byte[]) btIm.nextElement()));
			}
			if(btIm.hasMoreElements()) {
				im.setThird(new String((byte[]) btIm.nextElement()));
			}
			if(!im.isFirstEmpty()) {
				ims[index] = im;
			}
			index++;
		}

		return ims;
	}

	/**
	 * Five parts per entry, read in the same order writeEvents emits them; missing trailing parts
	 * are left unset.
	 */
	private QuintupleRecord[] parseEvents(byte[] bytes) {
		ByteTokenizer btEvents = new ByteTokenizer(bytes, Constans.BRACES_DELIMITER);
		QuintupleRecord[] events = new QuintupleRecord[btEvents.countTokens()];

		int index = 0;
		while(btEvents.hasMoreTokens()) {
			ByteTokenizer btEvent = null;
			if(BYMApplication.getMyContext().getContactsBackupVersion() > 3) {
				btEvent = new ByteTokenizer(btEvents.nexToken(), Constans.SEMICOLON_DELIMITER);
			} else {
				btEvent = new ByteTokenizer(btEvents.nexToken(), Constans.COMMA_DELIMITER);
			}
			
			QuintupleRecord event = new QuintupleRecord();
			if(btEvent.hasMoreElements()) {
				event.setFirst(new String((byte[]) btEvent.nextElement()));
			}
			if(btEvent.hasMoreElements()) {
				event.setSecond(new String((byte[]) btEvent.nextElement()));
			}
			if(btEvent.hasMoreElements()) {
				event.setThird(new String((byte[]) btEvent.nextElement()));
			}
			if(btEvent.hasMoreElements()) {
				event.setFourth(new String((byte[]) btEvent.nextElement()));
			}
			if(btEvent.hasMoreElements()) {
				event.setFifth(new String((byte[]) btEvent.nextElement()));
			}
			if(!event.isFirstEmpty()) {
				events[index] = event;
			}
			index++;
		}
		return events;
	}

	/**
	 * Websites, relations, SIP addresses and custom fields share this three-part layout, and each
	 * list keeps only entries with a non-empty first part.
	 */
	private TripleItem[] parseWebsites(byte[] bytes) {
		ByteTokenizer btWebsites = new ByteTokenizer(bytes, Constans.BRACES_DELIMITER);
		TripleItem[] websites = new TripleItem[btWebsites.countTokens()];

		int index = 0;
		while(btWebsites.hasMoreTokens()) {
			ByteTokenizer btWebsite = null;
			if(BYMApplication.getMyContext().getContactsBackupVersion() > 3) {
				btWebsite = new ByteTokenizer(btWebsites.nexToken(), Constans.SEMICOLON_DELIMITER);
			} else {
				btWebsite = new ByteTokenizer(btWebsites.nexToken(), Constans.COMMA_DELIMITER);
			}

			TripleItem website = new TripleItem();
			if(btWebsite.hasMoreElements()) {
				website.setFirst(new String((byte[]) btWebsite.nextElement()));
			}
			if(btWebsite.hasMoreElements()) {
				website.setSecond(new String((byte[]) btWebsite.nextElement()));
			}
			if(btWebsite.hasMoreElements()) {
				website.setThird(new String((byte[]) btWebsite.nextElement()));
			}
			if(!website.isFirstEmpty()) {
				websites[index] = website;
			}
			index++;
		}

		return websites;
	}

	/**
	 * Same three-part parsing as parseWebsites; the order must match writeRelations.
	 */
	private TripleItem[] parseRelations(byte[] bytes) {
		ByteTokenizer btRelations = new ByteTokenizer(bytes, Constans.BRACES_DELIMITER);
		TripleItem[] relations = new TripleItem[btRelations.countTokens()];

		int index = 0;
		while(btRelations.hasMoreTokens()) {
			ByteTokenizer btRelation = null;
			if(BYMApplication.getMyContext().getContactsBackupVersion() > 3) {
				btRelation = new ByteTokenizer(btRelations.nexToken(), Constans.SEMICOLON_DELIMITER);
			} else {
				btRelation = new ByteTokenizer(btRelations.nexToken(), Constans.COMMA_DELIMITER);
			}

			TripleItem relation = new TripleItem();
			if(btRelation.hasMoreElements()) {
				relation.setFirst(new String((byte[]) btRelation.nextElement()));
			}
			if(btRelation.hasMoreElements()) {
				relation.setSecond(new String((byte[]) btRelation.nextElement()));
			}
			if(btRelation.hasMoreElements()) {
				relation.setThird(new String((byte[]) btRelation.nextElement()));
			}
			if(!relation.isFirstEmpty()) {
				relations[index] = relation;
			}
			index++;
		}

		return relations;
	}

	/**
	 * Same three-part parsing as parseWebsites; the order must match writeSipAddresses.
	 */
	private TripleItem[] parseSipAddresses(byte[] bytes) {
		ByteTokenizer btSipAddresses = new ByteTokenizer(bytes, Constans.BRACES_DELIMITER);
		TripleItem[] sipAddresses = new TripleItem[btSipAddresses.countTokens()];

		int index = 0;
		while(btSipAddresses.hasMoreTokens()) {
			ByteTokenizer btSipAddress = null;
			if(BYMApplication.getMyContext().getContactsBackupVersion() > 3) {
				btSipAddress = new ByteTokenizer(btSipAddresses.nexToken(), Constans.SEMICOLON_DELIMITER);
			} else {
				btSipAddress = new ByteTokenizer(btSipAddresses.nexToken(), Constans.COMMA_DELIMITER);
			}

			TripleItem sipAddress = new TripleItem();
			if(btSipAddress.hasMoreElements()) {
				sipAddress.setFirst(new String((byte[]) btSipAddress.nextElement()));
			}
			if(btSipAddress.hasMoreElements()) {
				sipAddress.setSecond(new String((byte[]) btSipAddress.nextElement()));
			}
			if(btSipAddress.hasMoreElements()) {
				sipAddress.setThird(new String((byte[]) btSipAddress.nextElement()));
			}
			if(!sipAddress.isFirstEmpty()) {
				sipAddresses[index] = sipAddress;
			}
			index++;
		}

		return sipAddresses;
	}

	/**
	 * Same three-part parsing as parseWebsites; the order must match writeCustomFields.
	 */
	private TripleItem[] parseCustomFields(byte[] bytes) {
		ByteTokenizer btAttributes = new ByteTokenizer(bytes, Constans.BRACES_DELIMITER);
		TripleItem[] customFields = new TripleItem[btAttributes.countTokens()];

		int index = 0;
		while(btAttributes.hasMoreTokens()) {
			ByteTokenizer btAttribute = null;
			if(BYMApplication.getMyContext().getContactsBackupVersion() > 3) {
				btAttribute = new ByteTokenizer(btAttributes.nexToken(), Constans.SEMICOLON_DELIMITER);
			} else {
				btAttribute = new ByteTokenizer(btAttributes.nexToken(), Constans.COMMA_DELIMITER);
			}

			TripleItem customField = new TripleItem();
			if(btAttribute.hasMoreElements()) {
				customField.setFirst(new String((byte[]) btAttribute.nextElement()));
			}
			if(btAttribute.hasMoreElements()) {
				customField.setSecond(new String((byte[]) btAttribute.nextElement()));
			}
			if(btAttribute.hasMoreElements()) {
				customField.setThird(new String((byte[]) btAttribute.nextElement()));
			}
			if(!customField.isFirstEmpty()) {
				customFields[index] = customField;
			}
			index++;
		}

		return customFields;
	}

	/**
	 * Two parts per entry, mirroring writeSocialProfiles.
	 */
	private DoubleRecord[] parseSocialProfiles(byte[] bytes) {
		ByteTokenizer btSocialProfiles = new ByteTokenizer(bytes, Constans.BRACES_DELIMITER);
		DoubleRecord[] socialProfiles = new DoubleRecord[btSocialProfiles.countTokens()];

		int index = 0;
		while(btSocialProfiles.hasMoreTokens()) {
			ByteTokenizer btSocialProfile = null;
			if(BYMApplication.getMyContext().getContactsBackupVersion() > 3) {
				btSocialProfile = new ByteTokenizer(btSocialProfiles.nexToken(), Constans.SEMICOLON_DELIMITER);
			} else {
				btSocialProfile = new ByteTokenizer(btSocialProfiles.nexToken(), Constans.COMMA_DELIMITER);
			}

			DoubleRecord socialProfile = new DoubleRecord();
			if(btSocialProfile.hasMoreElements()) {
				socialProfile.setFirst(new String((byte[]) btSocialProfile.nextElement()));
			}
			if(btSocialProfile.hasMoreElements()) {
				socialProfile.setSecond(new String((byte[]) btSocialProfile.nextElement()));
			}
			if(!socialProfile.isFirstEmpty()) {
				socialProfiles[index] = socialProfile;
			}
			index++;
		}

		return socialProfiles;
	}
	
	/**
	 * Returns null for null or empty text and for text Long.parseLong rejects, such as "12a" or a
	 * value beyond the long range. The failure is logged rather than thrown, so one bad timestamp
	 * does not abort readFrom.
	 */
	private Long parseLong(String value) {
		Long result = null;
		try {
			if(value != null && value.length() > 0) {
				result = Long.parseLong(value);
			}
		} catch(NumberFormatException ex) {
			Log.e("ElleVel", ex.getMessage(), ex);
			BackupFileUtils.writeLog(ex.getMessage());
		}
		return result;
	}

	/**
	 * Requires phones to be non-null; writeTo checks this before calling. Null slots are skipped
	 * entirely. Empty parts still get their separator, so the reader sees the same part positions.
	 * Example: a phone with first "555" and an empty second writes "555", SEMICOLON_DELIMITER,
	 * then BRACES_DELIMITER.
	 */
	public void writePhones(OutputStream stream) {
		try {
			for (DoubleValue phone : phones) {
				if (phone != null) {
					if(StringUtils.isNotEmpty(phone.getFirst())) {
						stream.write(phone.getFirst().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(phone.getSecond())) {
						stream.write(phone.getSecond().getBytes("UTF-8"));
					}
					stream.write(Constans.BRACES_DELIMITER);
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Unlike writeTo, failures here go to logMessageAndThrowable; they are not rethrown,
			// so writeTo goes on to write its next delimiter.
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		}
	}
	
	/**
	 * Same entry layout as writePhones; requires emails to be non-null.
	 */
	public void writeEmails(OutputStream stream) {
		try {
			for (DoubleValue email : emails) {
				if (email != null) {
					if(StringUtils.isNotEmpty(email.getFirst())) {
						stream.write(email.getFirst().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(email.getSecond())) {
						stream.write(email.getSecond().getBytes("UTF-8"));
					}
					stream.write(Constans.BRACES_DELIMITER);
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		}
	}

	/**
	 * Three parts per entry, each followed by a separator even when empty; a stored third value of
	 * "1" round-trips unchanged through parseOrganizations.
	 */
	public void writeOrganizations(OutputStream stream) {
		try {
			for (TripleValue organization : organizations) {
				if (organization != null) {
					if(StringUtils.isNotEmpty(organization.getFirst())) {
						stream.write(organization.getFirst().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(organization.getSecond())) {
						stream.write(organization.getSecond().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(organization.getThird())) {
						stream.write(organization.getThird().getBytes("UTF-8"));
					}
					stream.write(Constans.BRACES_DELIMITER);
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		}
	}
	
	/**
	 * Writes the eight address parts in the order second, third, first, fourth, sixth, fifth,
	 * seventh, eighth, which is the order parseAddresses reads them back.
	 */
	public void writeAddresses(OutputStream stream) {
		try {
			for (Address address : addresses) {
				if (address != null) {
					if(StringUtils.isNotEmpty(address.getSecond())) {
						stream.write(address.getSecond().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(address.getThird())) {
						stream.write(address.getThird().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(address.getFirst())) {
						stream.write(address.getFirst().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(address.getFourth())) {
						stream.write(address.getFourth().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(address.getSixth())) {
						stream.write(address.getSixth().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(address.getFifth())) {
						stream.write(address.getFifth().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(address.getSeventh())) {
						stream.write(address.getSeventh().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(address.getEighth())) {
						stream.write(address.getEighth().getBytes("UTF-8"));
					}
					stream.write(Constans.BRACES_DELIMITER);
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		}
	}
	
	/**
	 * Unlike the record lists, a null or empty category still writes its BRACES_DELIMITER, so it
	 * occupies an entry that parseCategories reads back as an empty string.
	 */
	public void writeCategories(OutputStream stream) {
		try {
			for (String category : categories) {
				if (StringUtils.isNotEmpty(category)) {
					stream.write(category.getBytes("UTF-8"));
				}
				stream.write(Constans.BRACES_DELIMITER);
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		}
	}
	
	/**
	 * Three parts per entry with separators kept for empty parts; null slots are skipped.
	 */
	public void writeInstantMessages(OutputStream stream) {
		try {
			for (TripleRecord instantMessage : instantMessages) {
				if (instantMessage != null) {
					if(StringUtils.isNotEmpty(instantMessage.getFirst())) {
						stream.write(instantMessage.getFirst().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(instantMessage.getSecond())) {
						stream.write(instantMessage.getSecond().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(instantMessage.getThird())) {
						stream.write(instantMessage.getThird().getBytes("UTF-8"));
					}
					stream.write(Constans.BRACES_DELIMITER);
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		}
	}
	
	/**
	 * Five parts per entry, always with four inner separators, so parseEvents can place each part
	 * by position.
	 */
	public void writeEvents(OutputStream stream) {
		try {
			for (QuintupleRecord event : events) {
				if (event != null) {
					if(StringUtils.isNotEmpty(event.getFirst())) {
						stream.write(event.getFirst().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(event.getSecond())) {
						stream.write(event.getSecond().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(event.getThird())) {
						stream.write(event.getThird().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(event.getFourth())) {
						stream.write(event.getFourth().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(event.getFifth())) {
						stream.write(event.getFifth().getBytes("UTF-8"));
					}
					stream.write(Constans.BRACES_DELIMITER);
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		}
	}
	
	/**
	 * Three-part layout shared by websites, relations, SIP addresses and custom fields.
	 */
	public void writeWebsites(OutputStream stream) {
		try {
			for (TripleItem website : websites) {
				if (website != null) {
					if(StringUtils.isNotEmpty(website.getFirst())) {
						stream.write(website.getFirst().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(website.getSecond())) {
						stream.write(website.getSecond().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(website.getThird())) {
						stream.write(website.getThird().getBytes("UTF-8"));
					}
					stream.write(Constans.BRACES_DELIMITER);
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		}
	}
	
	/**
	 * Same layout as writeWebsites.
	 */
	public void writeRelations(OutputStream stream) {
		try {
			for (TripleItem relation : relations) {
				if (relation != null) {
					if(StringUtils.isNotEmpty(relation.getFirst())) {
						stream.write(relation.getFirst().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(relation.getSecond())) {
						stream.write(relation.getSecond().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(relation.getThird())) {
						stream.write(relation.getThird().getBytes("UTF-8"));
					}
					stream.write(Constans.BRACES_DELIMITER);
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		}
	}
	
	/**
	 * Same layout as writeWebsites.
	 */
	public void writeSipAddresses(OutputStream stream) {
		try {
			for (TripleItem sipAddress : sipAddresses) {
				if (sipAddress != null) {
					if(StringUtils.isNotEmpty(sipAddress.getFirst())) {
						stream.write(sipAddress.getFirst().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(sipAddress.getSecond())) {
						stream.write(sipAddress.getSecond().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(sipAddress.getThird())) {
						stream.write(sipAddress.getThird().getBytes("UTF-8"));
					}
					stream.write(Constans.BRACES_DELIMITER);
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		}
	}
	
	/**
	 * Same layout as writeWebsites.
	 */
	public void writeCustomFields(OutputStream stream) {
		try {
			for (TripleItem customField : customFields) {
				if (customField != null) {
					if(StringUtils.isNotEmpty(customField.getFirst())) {
						stream.write(customField.getFirst().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(customField.getSecond())) {
						stream.write(customField.getSecond().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(customField.getThird())) {
						stream.write(customField.getThird().getBytes("UTF-8"));
					}
					stream.write(Constans.BRACES_DELIMITER);
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		}
	}
	
	/**
	 * Two parts per entry, matching parseSocialProfiles.
	 */
	public void writeSocialProfiles(OutputStream stream) {
		try {
			for (DoubleRecord socialProfile : socialProfiles) {
				if (socialProfile != null) {
					if(StringUtils.isNotEmpty(socialProfile.getFirst())) {
						stream.write(socialProfile.getFirst().getBytes("UTF-8"));
					}
					stream.write(Constans.SEMICOLON_DELIMITER);
					if(StringUtils.isNotEmpty(socialProfile.getSecond())) {
						stream.write(socialProfile.getSecond().getBytes("UTF-8"));
					}
					stream.write(Constans.BRACES_DELIMITER);
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the first phone in array order that is non-null and has a first value, or null if
	 * there is none. phones must be non-null, since the loop dereferences it directly.
	 */
	public DoubleValue findPrimaryPhone() {
		DoubleValue result = null;
		for (DoubleValue phone : phones) {
			if (phone != null && !phone.isFirstEmpty()) {
				result = phone;
				break;
			}
		}
		return result;
	}
	
	/**
	 * True when the array has any slots, even if every slot is null because all entries were
	 * rejected during parsing.
	 */
	public boolean hasPhones() {
		return phones != null && phones.length > 0;
	}
	
	/**
	 * Unnamed means neither first nor last name is set while the phones array has at least one
	 * slot; a contact with no names and no phones is not counted.
	 */
	public boolean isUnnamed() {
		return StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName) && hasPhones();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("uid " + uid + "\n");
		result.append("firstName " + firstName + "\n");
		result.append("lastName " + lastName + "\n");
		result.append("nameOther " + nameOther + "\n");
		result.append("namePrefix " + namePrefix + "\n");
		result.append("nameSuffix " + nameSuffix + "\n");
		result.append("nickname " + nickname + "\n");
		result.append("birthday " + birthday + "\n");
		result.append("revision " + revision + "\n");
		result.append("categories " + Arrays.toString(categories) + "\n");
		result.append("starred " + starred + "\n");
		result.append("photo " + (photo != null) + "\n");
		return result.toString();
	}
	
	/**
	 * Builds one table row: index, escaped first and last name, phones, then the photo cell when
	 * the preview preference allows it. Even counts get a light blue background, so with count 4
	 * the row is shaded and with count 5 it is plain.
	 */
	public String toHtmlRow(int count) {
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
		// A null phones array still produces an empty cell, so the phone column stays aligned
		// across rows.
		if (phones != null) {
			appendPhones(result);
		} else {
			appendEmptyCell(result);
		}
		
		appendPhoto(result);
		result.append("</TR>");
		return result.toString();
	}

	/**
	 * When the "show_images_in_preview" preference is false, no cell is written at all. The
	 * table's header must then drop the photo column too, or rows will be one cell short.
	 */
	private void appendPhoto(StringBuilder result) {
		boolean showPhoto = BackupFileUtils.getBooleanPref(BackupFileUtils
				.getDefaultPreferences(context),
				"show_images_in_preview", true);
		if(showPhoto) {
			result.append("<TD style=\"white-space: nowrap\">");
			if(StringUtils.isNotEmpty(photoPath)
					&& photoPath.length() > "file://".length()
					&& photoPath.startsWith("file://")) {
				result.append("<img src=");
				result.append(Constans.HTML_QUOTATION);
				result.append("file://");
				// On API 21 and later, when the storage directory is a storage-access-framework
				// tree URI, the image base is the app's external data path plus a separator.
				// Otherwise it is the storage directory string as returned, with no separator
				// added here.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
						&& SafFileUtils.isExternalStorageTreeUri(BackupFileUtils.getStorageDirectory(getContext()))) {
					String appExternalDataPath = SafFileUtils.getAppExternalDataPath();
					result.append(appExternalDataPath);
					result.append(File.separator);
				} else {
					result.append(BackupFileUtils.getStorageDirectory(context));
				}
				result.append("attachments/");
				result.append(StringEscapeUtils.escapeHtml(photoPath.substring("file://".length())));
				result.append(Constans.HTML_QUOTATION);
				result.append(">");
			}
			result.append("</TD>");
		}
	}
	
	/**
	 * Writes every usable phone into one cell, separated by ", ". Duplicates, as judged by
	 * DoubleValue's equals, appear only once. phones must be non-null; toHtmlRow checks this
	 * before calling.
	 */
	public void appendPhones(StringBuilder result) {
		List<DoubleValue> appendedPhones = new ArrayList<DoubleValue>();
		boolean first = true;
		result.append("<TD style=\"white-space: nowrap\">");
		for (DoubleValue phone : phones) {
			if (phone != null && !phone.isFirstEmpty()) {
				if (!appendedPhones.contains(phone)) {
					if (!first) {
						result.append(",");
						result.append(" ");
					}
					phone.appendHtml(result);
					appendedPhones.add(phone);
					first = false;
				}
			}
		}
		result.append("</TD>");
	}
	
	/**
	 * Writes only the first non-null email with a first value and returns at once; if none is
	 * found, an empty cell keeps the column count. emails must be non-null.
	 */
	public void appendEmails(StringBuilder result) {
		for (DoubleValue email : emails) {
			if (email != null && !email.isFirstEmpty()) {
				email.appendHtml(result);
				return;
			}
		}
		appendEmptyCell(result);
	}
	
	/**
	 * Same first-match rule as appendEmails, but entries are tested with isEmpty, matching how
	 * parseOrganizations filters them.
	 */
	public void appendOrganizations(StringBuilder result) {
		for (TripleValue org : organizations) {
			if (org != null && !org.isEmpty()) {
				org.appendHtml(result);
				return;
			}
		}
		appendEmptyCell(result);
	}
	
	/**
	 * Same first-match rule as appendEmails, applied to addresses.
	 */
	public void appendAddresses(StringBuilder result) {
		for (Address address : addresses) {
			if (address != null && !address.isFirstEmpty()) {
				address.appendHtml(result);
				return;
			}
		}
		appendEmptyCell(result);
	}

	/**
	 * Empty cell used wherever a column has no value, so every row keeps the same number of
	 * columns.
	 */
	private void appendEmptyCell(StringBuilder result) {
		result.append("<TD style=\"white-space: nowrap\">");
		result.append("</TD>");
	}
	
	public Context getContext() {
		return context;
	}

	/**
	 * Must be set before file or preference work on an instance that was built without a usable
	 * Context.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public String getUid() {
		return uid;
	}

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

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the internal array itself, which may contain null slots from parsing.
	 */
	public DoubleValue[] getPhones() {
		return phones;
	}

	public void setPhones(DoubleValue[] phones) {
		this.phones = phones;
	}

	public DoubleValue[] getEmails() {
		return emails;
	}

	public void setEmails(DoubleValue[] emails) {
		this.emails = emails;
	}

	public TripleValue[] getOrganizations() {
		return organizations;
	}

	public void setOrganizations(TripleValue[] organizations) {
		this.organizations = organizations;
	}

	public Address[] getAddresses() {
		return addresses;
	}

	public void setAddresses(Address[] addresses) {
		this.addresses = addresses;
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

	public Long getBirthday() {
		return birthday;
	}

	public void setBirthday(Long birthday) {
		this.birthday = birthday;
	}

	public Long getRevision() {
		return revision;
	}

	public void setRevision(Long revision) {
		this.revision = revision;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public byte[] getPhoto() {
		return photo;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public byte[] getPhotoHd() {
		return photoHd;
	}

	public void setPhotoHd(byte[] photoHd) {
		this.photoHd = photoHd;
	}

	public String getPhotoHdPath() {
		return photoHdPath;
	}

	/**
	 * Overwritten by writeTo whenever photoHd is non-null.
	 */
	public void setPhotoHdPath(String photoHdPath) {
		this.photoHdPath = photoHdPath;
	}

	public TripleRecord[] getInstantMessages() {
		return instantMessages;
	}

	public void setInstantMessages(TripleRecord[] instantMessages) {
		this.instantMessages = instantMessages;
	}

	public QuintupleRecord[] getEvents() {
		return events;
	}

	public void setEvents(QuintupleRecord[] events) {
		this.events = events;
	}

	public TripleItem[] getWebsites() {
		return websites;
	}

	public void setWebsites(TripleItem[] websites) {
		this.websites = websites;
	}

	public TripleItem[] getRelations() {
		return relations;
	}

	public void setRelations(TripleItem[] relations) {
		this.relations = relations;
	}

	public TripleItem[] getSipAddresses() {
		return sipAddresses;
	}

	public void setSipAddresses(TripleItem[] sipAddresses) {
		this.sipAddresses = sipAddresses;
	}

	public TripleItem[] getCustomFields() {
		return customFields;
	}

	public void setCustomFields(TripleItem[] customFields) {
		this.customFields = customFields;
	}

	public DoubleRecord[] getSocialProfiles() {
		return socialProfiles;
	}

	public void setSocialProfiles(DoubleRecord[] socialProfiles) {
		this.socialProfiles = socialProfiles;
	}
}
