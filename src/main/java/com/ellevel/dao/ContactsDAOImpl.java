/*
 * Backs up and restores device contacts and contact groups through the Android contacts provider.
 * checkColumns and checkGroupsColumns probe one sample row of each data kind and cache column
 * positions in fields that every later read and write consults, so they run before the export and
 * import paths. Export walks a shared cursor (openCursosr, getCurrentFormCursor,
 * moveToNextCursorPosition, closeCursor) and builds each OrgContact from one query per data kind;
 * groups have a parallel cursor. Import matches a contact by its first phone number, then either
 * inserts it in one batch whose data rows back-reference the new raw contact at operation 0, or,
 * when overwrite is set, replaces its data rows. Pushing groups fills groupCache, which maps
 * backed-up group ids to device group ids and decides which memberships addGroups writes, so
 * groups are pushed before contacts and updateGroupsVisibility runs afterwards.
 */
package com.ellevel.dao;

import android.annotation.TargetApi;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.util.Log;

import com.ellevel.model.Address;
import com.ellevel.model.Company;
import com.ellevel.model.Email;
import com.ellevel.model.Event;
import com.ellevel.model.Identity;
import com.ellevel.model.Im;
import com.ellevel.model.NickName;
import com.ellevel.model.OrgContact;
import com.ellevel.model.OrgGroup;
import com.ellevel.model.Phone;
import com.ellevel.model.Relation;
import com.ellevel.model.SipAddress;
import com.ellevel.model.Website;
import com.ellevel.utils.Utils;
import com.ellevel.utils.UtilsContentProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * State builds up across calls: column indexes from the check methods, two open cursors, and the
 * group maps filled while groups and contacts are pushed all live on the instance and are shared
 * by its methods.
 */
public class ContactsDAOImpl implements ContactsDAO {

	/**
	 * Positions of columns in a full Contacts.CONTENT_URI row, set by checkColumns; -1 means the
	 * provider lacks the column, and a query that returns no rows leaves the previous value, 0 on
	 * a new instance.
	 */
	private int contactIdIndex;
	private int nameIndex;
	private int hasPhoneIndex;
	private int starredIndex;
	private int lastTimeContactedIndex;
	private int timesContactedIndex;
	private int customRingtoneIndex;
	private int sendToVoicemailIndex;

	/**
	 * Positions inside a Data row of one kind, probed with a null projection; the per-contact
	 * readers also query with a null projection on the same URIs, so these positions line up with
	 * their rows.
	 */
	private int emailIndex, emailTypeIndex;
	private int phoneNumberIndex, phoneTypeIndex;
	private int addressStreetIndex, addressCityIndex, addressPostCodeIndex, addressPoBoxIndex, addressStateIndex,
			addressCountryIndex, addressTypeIndex;
	private int notesIndex;
	private int companyNameIndex, companyTitleIndex, companyTypeIndex;

	private int imDataIndex;
	private int imLabelIndex;
	private int imTypeIndex;
	private int imProtocolIndex;
	private int imCustomProtocolIndex;

	private int eventStartDateIndex;
	private int eventTypeIndex;
	private int eventLabelIndex;

	private int nickNameIndex;
	private int nickNameTypeIndex;
	private int nickNameLabelIndex;

	/**
	 * Account name and type positions in a RawContacts row, used when reading the account of each
	 * contact.
	 */
	private int accountNameIndex, accountTypeIndex;
	
	/**
	 * Identity columns are only probed on API 14 and above; on older releases these stay at 0 and
	 * the identity reader is not called.
	 */
	private int identityIndex;
	private int identityNamespaceIndex;

	/**
	 * Position of GROUP_ROW_ID in a group membership row; readGroups returns these device group
	 * ids as each contact's categories.
	 */
	private int groupIndex;
	private int givenIndex, familyIndex, middleNameIndex, prefixIndex, suffixIndex;

	private int relationNameIndex, relationTypeIndex, relationLabelIndex;
	
	/**
	 * SIP columns are probed only when the SDK is above 8, matching the gate around
	 * readSipAddressess and addSipAddressess.
	 */
	private int sipAddressIndex;
	private int sipAddressTypeIndex;
	private int sipAddressLabelIndex;
	
	private int websiteUrlIndex;
	private int websiteTypeIndex;
	private int websiteLabelIndex;
	
	/**
	 * Positions in a Groups row, set by checkGroupsColumns; the auto-add, read-only, favorites and
	 * data-set positions are only probed on newer SDK levels, and getValues writes a group column
	 * only when its index is above -1.
	 */
	private int groupIdIndex, groupTitleIndex, groupAccountNameIndex,
	groupAccountTypeIndex, groupAutoAddIndex, groupDeletedIndex, groupFavoritesIndex, groupNotesIndex,
	groupReadOnlyIndex, groupSystemIdIndex, groupVisibleIndex, groupDataSetIndex;

	/**
	 * Photo streams shorter than this many bytes are dropped on export: a 200-byte stream is
	 * ignored, a 300-byte one is stored.
	 */
	private final Integer MINIMUM_RATIONAL_PHOTO_SIZE = 256;

	private ContentResolver cr;
	private Cursor cursor;
	private Cursor cursorGroup;
	private Context context;
	/**
	 * Maps a group id as stored in the backup (OrgGroup.getId) to the device group row id, both as
	 * strings; addGroups only writes memberships for categories found here as keys, and
	 * updateGroupsVisibility walks its values.
	 */
	private HashMap<String, String> groupCache;
	/** key is group id, value is the group's visibility */
	private HashMap<String, Boolean> groupVisibility;
	/** key is group id, value is true when group has elements */
	private HashMap<String, Boolean> groupNotEmpty;

	/**
	 * SYSTEM_ID value looked up by getMyContactsGroupId to find the default group for contacts
	 * without categories.
	 */
	private static final String MY_CONTACTS_GROUP_SYSTEM_ID = "Contacts";
	/**
	 * Used as the default group until getMyContactsGroupId finds a group with the system id above;
	 * on API 14+ contacts restored without categories join this group.
	 */
	private Long myContactsGroupId = 1L; //Default

	/**
	 * Names of accounts on the device; stays null when Utils.getAccounts returns null.
	 * insertContact and getValues drop any account name not in this list.
	 */
	private List<String> accountNames;

	/**
	 * When false, pushing a contact or group that already exists on the device leaves it as is and
	 * reports false.
	 */
	private boolean overwrite = false;
	private String errors;

	/**
	 * Loads the device account names once, so accounts added later in the same session are not
	 * seen by the account checks.
	 */
	public ContactsDAOImpl(ContentResolver cr, Context context) {
		this.cr = cr;
		this.context = context;
		groupCache = new HashMap<String, String>();
		groupVisibility = new HashMap<String, Boolean>();
		groupNotEmpty = new HashMap<String, Boolean>();
		String[] names = Utils.getAccounts(context);
		if (names != null) {
			accountNames = new ArrayList<String>(Arrays.asList(names));
		}
	}

	/**
	 * Chains to the two-argument constructor, then sets whether matches found during push are
	 * overwritten.
	 */
	public ContactsDAOImpl(ContentResolver cr, Context context, boolean overwrite) {
		this(cr, context);
		this.overwrite = overwrite;
	}

	/**
	 * Issues one query per data kind, each with a null projection, and records column positions
	 * from the first row; a kind with no rows on the device leaves its indexes unchanged, and
	 * every cursor is closed in its own finally block.
	 */
	@Override
	public void checkColumns() {
		Cursor c = null;
		try {
			// Indexes are only assigned when the provider returns at least one contact row, since
			// each block requires moveToFirst to succeed.
			c = cr.query(Contacts.CONTENT_URI, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				contactIdIndex = c.getColumnIndex(Contacts._ID);
				nameIndex = c.getColumnIndex(Contacts.DISPLAY_NAME);
				hasPhoneIndex = c.getColumnIndex(Contacts.HAS_PHONE_NUMBER);
				starredIndex = c.getColumnIndex(Contacts.STARRED);
				lastTimeContactedIndex = c.getColumnIndex(Contacts.LAST_TIME_CONTACTED);
				timesContactedIndex = c.getColumnIndex(Contacts.TIMES_CONTACTED);
				customRingtoneIndex = c.getColumnIndex(Contacts.CUSTOM_RINGTONE);
				sendToVoicemailIndex = c.getColumnIndex(Contacts.SEND_TO_VOICEMAIL);
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		Cursor nameCur = null;
		try {
			// Data rows hold every kind in the same table, so the MIMETYPE filter makes the probed
			// row a structured name row rather than any other kind.
			String where = ContactsContract.Data.MIMETYPE + " = ?";
			String[] params = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
			nameCur = cr.query(ContactsContract.Data.CONTENT_URI, null, where, params, null);
			if (nameCur != null && nameCur.moveToFirst()) {
				givenIndex = nameCur.getColumnIndex(StructuredName.GIVEN_NAME);
				familyIndex = nameCur.getColumnIndex(StructuredName.FAMILY_NAME);
				middleNameIndex = nameCur.getColumnIndex(StructuredName.MIDDLE_NAME);
				prefixIndex = nameCur.getColumnIndex(StructuredName.PREFIX);
				suffixIndex = nameCur.getColumnIndex(StructuredName.SUFFIX);
			}
		} finally {
			if (nameCur != null && !nameCur.isClosed()) {
				nameCur.close();
			}
		}

		Cursor accountCur = null;
		try {
			// RawContacts is probed separately because account name and type live on raw contacts,
			// not on the aggregated contact rows.
			accountCur = cr.query(RawContacts.CONTENT_URI, null, null, null, null);

			if (accountCur != null && accountCur.moveToFirst()) {
				accountNameIndex = accountCur.getColumnIndex(RawContacts.ACCOUNT_NAME);
				accountTypeIndex = accountCur.getColumnIndex(RawContacts.ACCOUNT_TYPE);
			}
		} finally {
			if (accountCur != null && !accountCur.isClosed()) {
				accountCur.close();
			}
		}

		Cursor adrCursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(Data.MIMETYPE);
			where.append("= ? ");

			adrCursor = cr.query(Data.CONTENT_URI, null, where.toString(), new String[] { StructuredPostal.CONTENT_ITEM_TYPE }, null);

			if (adrCursor != null && adrCursor.moveToFirst()) {
				addressStreetIndex = adrCursor.getColumnIndex(StructuredPostal.STREET);
				addressCityIndex = adrCursor.getColumnIndex(StructuredPostal.CITY);
				addressPostCodeIndex = adrCursor.getColumnIndex(StructuredPostal.POSTCODE);
				addressPoBoxIndex = adrCursor.getColumnIndex(StructuredPostal.POBOX);
				addressStateIndex = adrCursor.getColumnIndex(StructuredPostal.REGION);
				addressCountryIndex = adrCursor.getColumnIndex(StructuredPostal.COUNTRY);
				addressTypeIndex = adrCursor.getColumnIndex(StructuredPostal.TYPE);

			}
		} finally {
			if (adrCursor != null && !adrCursor.isClosed()) {
				adrCursor.close();
			}
		}

		Cursor emailCursor = null;
		try {
			// Email.CONTENT_URI already limits rows to the email kind, so no MIMETYPE selection is
			// needed here, unlike the Data.CONTENT_URI probes.
			emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);

			if (emailCursor != null && emailCursor.moveToFirst()) {
				emailIndex = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				emailTypeIndex = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
			}
		} finally {
			if (emailCursor != null && !emailCursor.isClosed()) {
				emailCursor.close();
			}
		}

		Cursor noteCursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(ContactsContract.Data.MIMETYPE);
			where.append(" = ?");

			String[] whereParameters = new String[] { ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };

			noteCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where.toString(), whereParameters, null);

			if (noteCursor != null && noteCursor.moveToFirst()) {
				notesIndex = noteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE);
			}
		} finally {
			if (noteCursor != null && !noteCursor.isClosed()) {
				noteCursor.close();
			}
		}

		Cursor orgCursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(ContactsContract.Data.MIMETYPE);
			where.append(" = ?");

			String[] whereParameters = new String[] { ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };

			orgCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where.toString(), whereParameters, null);

			if (orgCursor != null && orgCursor.moveToFirst()) {
				companyNameIndex = orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
				companyTitleIndex = orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);
				companyTypeIndex = orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE);
			}
		} finally {
			if (orgCursor != null && !orgCursor.isClosed()) {
				orgCursor.close();
			}
		}

		Cursor phoneCursor = null;
		try {
			// Like the email probe, the phone URI only returns phone rows, so it is queried
			// without a selection.
			phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

			if (phoneCursor != null && phoneCursor.moveToFirst()) {
				phoneNumberIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				phoneTypeIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
			}
		} finally {
			if (phoneCursor != null && !phoneCursor.isClosed()) {
				phoneCursor.close();
			}
		}

		Cursor grpCursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(Data.MIMETYPE);
			where.append(" = ?");

			String[] whereParams = new String[] { GroupMembership.CONTENT_ITEM_TYPE };

			grpCursor = cr.query(Data.CONTENT_URI, null, where.toString(), whereParams, null);

			if (grpCursor != null && grpCursor.moveToFirst()) {
				// Only the group row id is recorded for memberships; readGroups returns it and
				// nothing else.
				groupIndex = grpCursor.getColumnIndex(GroupMembership.GROUP_ROW_ID);
			}
		} finally {
			if (grpCursor != null && !grpCursor.isClosed()) {
				grpCursor.close();
			}
		}

		Cursor nickNameCursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(ContactsContract.Data.MIMETYPE);
			where.append(" = ?");

			String[] whereParameters = new String[] { ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE };

			nickNameCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where.toString(), whereParameters, null);

			if (nickNameCursor != null && nickNameCursor.moveToFirst()) {
				nickNameIndex = nickNameCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME);
				nickNameTypeIndex = nickNameCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.TYPE);
				nickNameLabelIndex = nickNameCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.LABEL);
			}
		} finally {
			if (nickNameCursor != null && !nickNameCursor.isClosed()) {
				nickNameCursor.close();
			}
		}

		Cursor eventCursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(Data.MIMETYPE);
			where.append(" = ?");

			String[] whereParameters = new String[] { CommonDataKinds.Event.CONTENT_ITEM_TYPE };

			eventCursor = cr.query(Data.CONTENT_URI, null, where.toString(), whereParameters, null);

			if (eventCursor != null && eventCursor.moveToFirst()) {
				eventStartDateIndex = eventCursor.getColumnIndex(CommonDataKinds.Event.START_DATE);
				eventTypeIndex = eventCursor.getColumnIndex(CommonDataKinds.Event.TYPE);
				eventLabelIndex = eventCursor.getColumnIndex(CommonDataKinds.Event.LABEL);
			}
		} finally {
			if (eventCursor != null && !eventCursor.isClosed()) {
				eventCursor.close();
			}
		}

		Cursor imCursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(Data.MIMETYPE);
			where.append(" = ?");

			String[] whereParameters = new String[] { CommonDataKinds.Im.CONTENT_ITEM_TYPE };

			imCursor = cr.query(Data.CONTENT_URI, null, where.toString(), whereParameters, null);

			if (imCursor != null && imCursor.moveToFirst()) {
				imDataIndex = imCursor.getColumnIndex(CommonDataKinds.Im.DATA);
				imTypeIndex = imCursor.getColumnIndex(CommonDataKinds.Im.TYPE);
				imLabelIndex = imCursor.getColumnIndex(CommonDataKinds.Im.LABEL);
				imProtocolIndex = imCursor.getColumnIndex(CommonDataKinds.Im.PROTOCOL);
				imCustomProtocolIndex = imCursor.getColumnIndex(CommonDataKinds.Im.CUSTOM_PROTOCOL);
			}
		} finally {
			if (imCursor != null && !imCursor.isClosed()) {
				imCursor.close();
			}
		}

		Cursor relationCursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(Data.MIMETYPE);
			where.append(" = ?");

			String[] whereParameters = new String[] { CommonDataKinds.Relation.CONTENT_ITEM_TYPE };

			relationCursor = cr.query(Data.CONTENT_URI, null, where.toString(), whereParameters, null);

			if (relationCursor != null && relationCursor.moveToFirst()) {
				relationNameIndex = relationCursor.getColumnIndex(CommonDataKinds.Relation.NAME);
				relationTypeIndex = relationCursor.getColumnIndex(CommonDataKinds.Relation.TYPE);
				relationLabelIndex = relationCursor.getColumnIndex(CommonDataKinds.Relation.LABEL);
			}
		} finally {
			if (relationCursor != null && !relationCursor.isClosed()) {
				relationCursor.close();
			}
		}

		// The SIP kind is only queried above SDK 8, so older releases never touch the SipAddress
		// class.
		if (Build.VERSION.SDK_INT > 8) {
			Cursor sipCursor = null;
			try {
				StringBuilder where = new StringBuilder();
				where.append(Data.MIMETYPE);
				where.append(" = ?");

				String[] whereParameters = new String[] { CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE };

				sipCursor = cr.query(Data.CONTENT_URI, null, where.toString(), whereParameters, null);

				if (sipCursor != null && sipCursor.moveToFirst()) {
					sipAddressIndex = sipCursor.getColumnIndex(CommonDataKinds.SipAddress.SIP_ADDRESS);
					sipAddressTypeIndex = sipCursor.getColumnIndex(CommonDataKinds.SipAddress.TYPE);
					sipAddressLabelIndex = sipCursor.getColumnIndex(CommonDataKinds.SipAddress.LABEL);
                }
			} finally {
				if (sipCursor != null && !sipCursor.isClosed()) {
					sipCursor.close();
				}
			}
		}
		
		Cursor websiteCursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(Data.MIMETYPE);
			where.append(" = ?");

			String[] whereParameters = new String[] { CommonDataKinds.Website.CONTENT_ITEM_TYPE };

			websiteCursor = cr.query(Data.CONTENT_URI, null, where.toString(), whereParameters, null);

			if (websiteCursor != null && websiteCursor.moveToFirst()) {
				websiteUrlIndex = websiteCursor.getColumnIndex(CommonDataKinds.Website.URL);
				websiteTypeIndex = websiteCursor.getColumnIndex(CommonDataKinds.Website.TYPE);
				websiteLabelIndex = websiteCursor.getColumnIndex(CommonDataKinds.Website.LABEL);
			}
		} finally {
			if (websiteCursor != null && !websiteCursor.isClosed()) {
				websiteCursor.close();
			}
		}
		
		// Identity rows exist only from Ice Cream Sandwich onward, so this probe is skipped on
		// older releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Cursor identityCursor = null;
			try {
				StringBuilder where = new StringBuilder();
				where.append(Data.MIMETYPE);
				where.append(" = ?");
				
				String[] whereParameters = new String[] { ContactsContract.CommonDataKinds.Identity.CONTENT_ITEM_TYPE };
				
				identityCursor = cr.query(Data.CONTENT_URI, null, where.toString(), whereParameters, null);
				
				if (identityCursor != null && identityCursor.moveToFirst()) {
					identityIndex = identityCursor.getColumnIndex(ContactsContract.CommonDataKinds.Identity.IDENTITY);
					identityNamespaceIndex = identityCursor.getColumnIndex(ContactsContract.CommonDataKinds.Identity.NAMESPACE);
				}
			} finally {
				if (identityCursor != null && !identityCursor.isClosed()) {
					identityCursor.close();
				}
			}
		}

	}


	/**
	 * Probes one row of the Groups table with a null projection and records the column positions
	 * used by getCurrentFormGroupsCursor and getValues; nothing is set when the device has no
	 * groups.
	 */
	@Override
	public void checkGroupsColumns() {
		Cursor c = null;
		try {
			c = cr.query(ContactsContract.Groups.CONTENT_URI, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				groupIdIndex = c.getColumnIndex(ContactsContract.Groups._ID);
				groupTitleIndex = c.getColumnIndex(ContactsContract.Groups.TITLE);
				groupAccountNameIndex = c.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME);
				groupAccountTypeIndex = c.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE);
				groupDeletedIndex = c.getColumnIndex(ContactsContract.Groups.DELETED);
				groupVisibleIndex = c.getColumnIndex(ContactsContract.Groups.GROUP_VISIBLE);
				groupNotesIndex = c.getColumnIndex(ContactsContract.Groups.NOTES);
				groupSystemIdIndex = c.getColumnIndex(ContactsContract.Groups.SYSTEM_ID);
				// These three columns are only probed on SDK 9 and above; on older releases their
				// indexes keep their previous value.
				if (Build.VERSION.SDK_INT >= 9) {
					groupAutoAddIndex = c.getColumnIndex(ContactsContract.Groups.AUTO_ADD);
					groupReadOnlyIndex = c.getColumnIndex(ContactsContract.Groups.GROUP_IS_READ_ONLY);
					groupFavoritesIndex = c.getColumnIndex(ContactsContract.Groups.FAVORITES);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					groupDataSetIndex = c.getColumnIndex(ContactsContract.Groups.DATA_SET);
				}
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	/**
	 * Uses the same HAS_PHONE_NUMBER filter as openCursosr, so the count equals the number of rows
	 * the export cursor walks; returns 0 when the query yields no cursor.
	 */
	@Override
	public int getAmount() {
		final String SELECTION = ContactsContract.Contacts.HAS_PHONE_NUMBER + "='1'";
		Cursor c = null;
		int result = 0;
		try {
			c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, SELECTION, null, null);
			if (c != null) {
				result = c.getCount();
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Opens the shared export cursor over contacts that have a phone number and positions it on
	 * the first row; returns false when there is no cursor or no row, so the caller can skip
	 * reading.
	 */
	@Override
	public boolean openCursosr() {

		cursor = cr.query(Contacts.CONTENT_URI, null, Contacts.HAS_PHONE_NUMBER + "='1'", null, null);
		return cursor == null ? false : cursor.moveToFirst();
	}

	/**
	 * Builds a contact from the row the shared cursor is on; call openCursosr first and advance
	 * with moveToNextCursorPosition.
	 */
	@Override
	public OrgContact getCurrentFormCursor() {
		return getCurrentContactFormCursor(cursor);
	}

	/**
	 * Returns null only when the cursor is null; otherwise reads the contact row, then runs one
	 * query per data kind plus name, account and photo lookups keyed by the contact id, so each
	 * contact costs more than a dozen provider queries.
	 */
	private OrgContact getCurrentContactFormCursor(Cursor c) {
		OrgContact ctc = null;
		if (c != null) {
			String name = null;
			String contactId = null;
			String starred = null;
			String given = null;
			String family = null;
			String middleName = null;
			String prefix = null;
			String suffix = null;

			/* contact id index */
			if (contactIdIndex > -1) {
				// The contact id read here becomes the selection argument for every per-kind
				// reader below and the id parsed for the photo URIs.
				contactId = c.getString(contactIdIndex);
			}
			/* name index */
			if (nameIndex > -1) {
				name = c.getString(nameIndex);
			}
			/* check if contact has any phones */
			if (hasPhoneIndex > -1) {
				c.getString(hasPhoneIndex);
			}
			/* favorites */
			if (starredIndex > -1) {
				starred = c.getString(starredIndex);
			}

			// Contact-level fields such as ringtone and times contacted are copied only when
			// checkColumns found their columns.
			ctc = new OrgContact(context);

			if (lastTimeContactedIndex >= 0) {
				ctc.setLastTimeContacted(c.getString(lastTimeContactedIndex));
			}
			if (timesContactedIndex >= 0) {
				ctc.setTimesContacted(c.getString(timesContactedIndex));
			}
			if (customRingtoneIndex >= 0) {
				ctc.setCustomRingtone(c.getString(customRingtoneIndex));
			}
			if (sendToVoicemailIndex >= 0) {
				ctc.setSendToVoicemail(c.getString(sendToVoicemailIndex));
			}
			ctc.setUid(contactId);
			
			// Each reader returns an array sized to its row count with null slots for empty rows,
			// or null when its query yields no cursor.
			ctc.setAddressess(readAddresses(contactId));
			ctc.setEmails(readEmails(contactId));
			ctc.setNote(readNote(contactId));
			ctc.setCompanies(readCompanies(contactId));
			ctc.setPhones(readPhones(contactId));
			ctc.setCategories(readGroups(contactId));
			ctc.setNickNames(readNickNames(contactId));
			ctc.setEvents(readEvents(contactId));
			ctc.setIms(readIms(contactId));
			ctc.setRelations(readRelations(contactId));
			ctc.setWebsites(readWebsites(contactId));
			// SIP and identity readers are gated by SDK level to match the probes in checkColumns.
			if (Build.VERSION.SDK_INT > 8) {
				ctc.setSipAddressess(readSipAddressess(contactId));
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				ctc.setIdentities(readIdentities(contactId));
			}
			// Rows are sorted by given name and the loop keeps the values of the last row, so with
			// two name rows given "Ann" and "Bob", the "Bob" row supplies every name part.
			String whereName = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			String[] whereNameParams = new String[] { contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
			Cursor nameCur = cr.query(ContactsContract.Data.CONTENT_URI, null, whereName, whereNameParams, StructuredName.GIVEN_NAME);
			try {
				while (nameCur != null && nameCur.moveToNext()) {
					if (givenIndex > -1) {
						given = nameCur.getString(givenIndex);
					}
					if (familyIndex > -1) {
						family = nameCur.getString(familyIndex);
					}
					if (middleNameIndex > -1) {
						middleName = nameCur.getString(middleNameIndex);
					}
					if (prefixIndex > -1) {
						prefix = nameCur.getString(prefixIndex);
					}
					if (suffixIndex > -1) {
						suffix = nameCur.getString(suffixIndex);
					}
				}
			} finally {
				if (nameCur != null && !nameCur.isClosed()) {
					nameCur.close();
				}
			}
			// A contact can join several raw contacts; each row overwrites the account fields, so
			// the last raw contact returned decides the stored account.
			String whereAccount = ContactsContract.RawContacts.CONTACT_ID + " = ?";
			String[] whereAccountParams = new String[] { contactId };
			Cursor accountCur = cr.query(RawContacts.CONTENT_URI, null, whereAccount, whereAccountParams, null);
			try {
				while (accountCur != null && accountCur.moveToNext()) {
					if (accountNameIndex > -1) {
						ctc.setAccountName(accountCur.getString(accountNameIndex));
					}
					if (accountTypeIndex > -1) {
						ctc.setAccountType(accountCur.getString(accountTypeIndex));
					}
				}
			} finally {
				if (accountCur != null && !accountCur.isClosed()) {
					accountCur.close();
				}
			}
			ctc.setLastName(name);
			ctc.setFirstName(given);
			ctc.setNameOther(middleName);
			ctc.setLastName(family);
			ctc.setNamePrefix(prefix);
			ctc.setNameSuffix(suffix);
			ctc.setStarred(starred);
			
			// The thumbnail comes from the contact's photo stream; it is copied into memory and
			// kept only when at least MINIMUM_RATIONAL_PHOTO_SIZE bytes long.
			Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(contactId));			
			InputStream input = Contacts.openContactPhotoInputStream(cr, uri);
			if (input != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				Utils.writeToStream(input, baos);
					if (baos.size() >= MINIMUM_RATIONAL_PHOTO_SIZE) {
						ctc.setPhoto(baos.toByteArray());					    
					    try { 
					    	baos.flush();
					    	baos.close();
					    } catch (IOException e) {
					    	Log.e("ElleVel",e.getMessage(),e);
							Utils.log2File("ElleVel",e);
					    }					    
					}
			}
			// On API 14+ the full-size display photo is read as well through openDisplayPhoto and
			// stored separately as the hi-res photo, under the same minimum size rule.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				InputStream inputHd = openDisplayPhoto(Long.parseLong(contactId));
				if (inputHd != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();				 
					Utils.writeToStream(inputHd, baos);					 
					if (baos.size() >= MINIMUM_RATIONAL_PHOTO_SIZE) {
						ctc.setPhotoHiRes(baos.toByteArray());
					    try { 
					    	baos.flush();
					    	baos.close();
					    } catch (IOException e) {					       
							Log.e("ElleVel",e.getMessage(),e);
							Utils.log2File("ElleVel",e);
					    }
					}					 
				}
			}			
		}
		return ctc;
	}

	/**
	 * Reads the thumbnail blob from the contact's photo directory and wraps it in an in-memory
	 * stream, so the cursor can be closed before returning; returns null when there is no cursor,
	 * no row or a null blob.
	 */
	public InputStream openPhoto(long contactId) {
		Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = this.cr.query(photoUri, new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
		if (cursor == null) {
		    return null;
		}
		try {
		    if (cursor.moveToFirst()) {
		        byte[] data = cursor.getBlob(0);
		        if (data != null) {
		            return new ByteArrayInputStream(data);
		        }
		    }
		} 
		finally {
		    cursor.close();
		}
		return null;
	}

	
	/**
	 * Opens the full-size photo file of the contact for reading; any IOException, including the
	 * file-not-found case for a contact without a display photo, yields null.
	 */
	@TargetApi(14)
	public InputStream openDisplayPhoto(long contactId) {
		Uri displayPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), Contacts.Photo.DISPLAY_PHOTO);
		FileInputStream stream = null;
		try {
			AssetFileDescriptor fd = cr.openAssetFileDescriptor(displayPhotoUri, "r");
		    stream =fd.createInputStream();
		} catch (IOException e) {
		    return null;
		}
		return stream;
	}
	/**
	 * Advances the shared export cursor; false at the end of the rows or when openCursosr was
	 * never called.
	 */
	@Override
	public boolean moveToNextCursorPosition() {
		return cursor == null ? false : cursor.moveToNext();
	}

	/**
	 * Returns false only when no cursor was ever opened; the field is not cleared, so a closed
	 * cursor still counts as present.
	 */
	@Override
	public boolean closeCursor() {
		if (cursor == null) {
			return false;
		} else {
			cursor.close();
		}
		return true;
	}

	/**
	 * Load a contact photo thumbnail for the contact
	 * 
	 * @param cr the ContentResolver to use
	 * @param id the contact id to fetch a photo for
	 * @param photo_id the data row id of the photo, used when the contact has no photo stream
	 * @return a thumbnail bitmap or null if no photo exists
	 */
	public Bitmap loadContactPhoto(ContentResolver cr, long id, long photo_id) {
		// Tries the contact's photo stream first and decodes it straight away; the data-row
		// fallback below runs only when that stream is null.
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
		InputStream input = Contacts.openContactPhotoInputStream(cr, uri);
		if (input != null) {
			return BitmapFactory.decodeStream(input);
		}

		Bitmap thumb = null;
		byte[] photoBytes = null;
		Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photo_id);
		// Any exception while reading the blob is swallowed, so the method then returns null as
		// for a missing photo.
		Cursor c = cr.query(photoUri, new String[] { Photo.PHOTO }, null, null, null);
		try {
			if (c.moveToFirst()) {
				photoBytes = c.getBlob(0);
			}
		} catch (Exception e) {
			;
		} finally {
			c.close();
		}
		if (photoBytes != null) {
			thumb = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
		}
		return thumb;
	}

	/**
	 * Builds one Address per structured postal row of the contact and stores it at the row's
	 * cursor position; rows whose Address is empty leave a null slot, so three rows with an empty
	 * middle one give [a, null, c]. Returns an empty array when there are no rows.
	 */
	private Address[] readAddresses(String contactId) {
		Address[] addressess = null;
		Cursor adrCursor = null;
		try {
			// The literal contact_id is the CONTACT_ID column of the Data table, paired with a
			// MIMETYPE filter so only postal rows match.
			String selection = "contact_id" + " = ? "+ 
			                    "AND " +
			                    Data.MIMETYPE + "= ? ";
			
			String[] columns = {StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.POSTCODE,
					StructuredPostal.POBOX, StructuredPostal.REGION, StructuredPostal.COUNTRY, StructuredPostal.TYPE };
			adrCursor = cr.query(Data.CONTENT_URI, null, selection, new String[] { contactId,  StructuredPostal.CONTENT_ITEM_TYPE }, null);
			if (adrCursor != null) {
				addressess = new Address[adrCursor.getCount()];
				while (adrCursor.moveToNext()) {
					Address address = new Address();
					if (addressStreetIndex > -1) {
						address.setStreet(adrCursor.getString(addressStreetIndex));
					}
					if (addressCityIndex > -1) {
						address.setCity(adrCursor.getString(addressCityIndex));
					}
					if (addressPostCodeIndex > -1) {
						address.setPostCode(adrCursor.getString(addressPostCodeIndex));
					}
					if (addressPoBoxIndex > -1) {
						address.setPoBox(adrCursor.getString(addressPoBoxIndex));
					}
					if (addressStateIndex > -1) {
						address.setState(adrCursor.getString(addressStateIndex));
					}
					if (addressCountryIndex > -1) {
						address.setCountry(adrCursor.getString(addressCountryIndex));
					}
					if (addressTypeIndex > -1) {
						address.setType(adrCursor.getString(addressTypeIndex));
					}
					if (!address.isEmpty()){
						addressess[adrCursor.getPosition()] = address;
					}
				}
			}
		} finally {
			if (adrCursor != null && !adrCursor.isClosed()) {
				adrCursor.close();
			}
		}
		return addressess;
	}

	/**
	 * Queries the email URI filtered by contact id and fills the array by cursor position, leaving
	 * null slots for empty entries as the other readers do.
	 */
	private Email[] readEmails(String contactId) {
		Email[] emails = null;
		Cursor emailCursor = null;
		String selectionString = ContactsContract.CommonDataKinds.Email.CONTACT_ID+" = ?";
		try {
			emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, selectionString, new String[] { contactId }, null);		
			if (emailCursor != null) {
				emails = new Email[emailCursor.getCount()];
				while (emailCursor.moveToNext()) {
					Email email = new Email();
					if (emailIndex > -1)
						email.setEmail(emailCursor.getString(emailIndex));
					if (emailTypeIndex > -1)
						email.setType(emailCursor.getString(emailTypeIndex));
					if (!email.isEmpty()) {
						emails[emailCursor.getPosition()]=email;
					}
				}
			}
		} finally {
			if (emailCursor != null && !emailCursor.isClosed()) {
				emailCursor.close();
			}
		}
		return emails;
	}

	/**
	 * Returns the text of the first note row only; further note rows of the same contact are
	 * ignored, and null comes back when there are none.
	 */
	private String readNote(String contactId) {
		String notes = null;
		Cursor noteCursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(ContactsContract.Data.CONTACT_ID);
			where.append(" = ? AND ");
			where.append(ContactsContract.Data.MIMETYPE);
			where.append(" = ?");

			String[] whereParameters = new String[] { contactId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };
			noteCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where.toString(), whereParameters, null);
			if (noteCursor != null && noteCursor.moveToFirst()) {
				if (notesIndex > -1) {
					notes = noteCursor.getString(notesIndex);
				}
			}

		} finally {
			if (noteCursor != null && !noteCursor.isClosed()) {
				noteCursor.close();
			}
		}
		return notes;
	}

	/**
	 * Unlike most readers, this one looks up each column by name on every row rather than using
	 * the cached indexes from checkColumns.
	 */
	private Company[] readCompanies(String contactId) {
		Company[] companies = null;
		Cursor orgCursor = null;
		try {

			StringBuilder where = new StringBuilder();
			where.append(ContactsContract.Data.CONTACT_ID);
			where.append(" = ? AND ");
			where.append(ContactsContract.Data.MIMETYPE);
			where.append(" = ?");

			String[] whereParameters = new String[] { contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
			orgCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where.toString(), whereParameters, null);
			if (orgCursor != null) {
				companies = new Company[orgCursor.getCount()];
				while (orgCursor.moveToNext()) {
					Company company = new Company();
					company.setName((orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY))));
					company.setTitle((orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE))));
					company.setType((orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE))));
					if (!company.isEmpty()) {
						companies[orgCursor.getPosition()] = company;
					}
				}
			}
		} finally {
			if (orgCursor != null && !orgCursor.isClosed()) {
				orgCursor.close();
			}
		}
		return companies;
	}

	/**
	 * Reads number and type by column name on every row; entries whose Phone is empty leave null
	 * slots in the array.
	 */
	private Phone[] readPhones(String contactId) {
		Phone[] phones = null;
		Cursor phoneCursor = null;
		String selectionString = ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?";
		try {
			phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selectionString, new String[] { contactId }, null);			
			if (phoneCursor != null) {
				phones = new Phone[phoneCursor.getCount()];
				while (phoneCursor.moveToNext()) {
					Phone phone = new Phone();
					phone.setNumber((phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
					phone.setType((phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))));
					if (!phone.isEmpty()) {
						phones[phoneCursor.getPosition()] = phone;
					}
				}
			}
		} finally {
			if (phoneCursor != null && !phoneCursor.isClosed()) {
				phoneCursor.close();
			}
		}
		return phones;
	}

	/**
	 * Returns the GROUP_ROW_ID of each membership as a string; on restore these device group ids
	 * are matched against groupCache keys, which come from OrgGroup.getId of the backed-up groups.
	 */
	private String[] readGroups(String contactId) {
		String[] groups = null;
		Cursor grpCursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(ContactsContract.Data.CONTACT_ID);
			where.append(" = ? AND ");
			where.append(ContactsContract.Data.MIMETYPE);
			where.append(" = ?");
			
			String[] whereParams = new String[] { contactId, GroupMembership.CONTENT_ITEM_TYPE };
			
			grpCursor = cr.query(Data.CONTENT_URI, null, where.toString(), whereParams, null);
			if (grpCursor != null) {
				groups = new String[grpCursor.getCount()];
				while (grpCursor.moveToNext()) {
					if (groupIndex > -1) {
						groups[grpCursor.getPosition()] = grpCursor.getString(groupIndex);
					}
				}
			}
		} finally {
			if (grpCursor != null && !grpCursor.isClosed()) {
				grpCursor.close();
			}
		}
		return groups;
	}

	/**
	 * Relies on the nickname indexes cached by checkColumns; since this query uses a null
	 * projection on the Data table, the positions match.
	 */
	private NickName[] readNickNames(String contactId) {
		NickName[] nickNames = null;
		Cursor nickNameCursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(ContactsContract.Data.CONTACT_ID);
			where.append(" = ? AND ");
			where.append(ContactsContract.Data.MIMETYPE);
			where.append(" = ?");

			String[] whereParameters = new String[] { contactId, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE };
			nickNameCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where.toString(), whereParameters, null);			
			if (nickNameCursor != null) {
				nickNames = new NickName[nickNameCursor.getCount()];
				while (nickNameCursor.moveToNext()) {
					NickName nickName = new NickName();
					nickName.setName(nickNameCursor.getString(nickNameIndex));
					nickName.setType(nickNameCursor.getString(nickNameTypeIndex));
					nickName.setLabel(nickNameCursor.getString(nickNameLabelIndex));
					if (!nickName.isEmpty()) {
						nickNames[nickNameCursor.getPosition()] = nickName;
					}
				}
			}
		} finally {
			if (nickNameCursor != null && !nickNameCursor.isClosed()) {
				nickNameCursor.close();
			}
		}
		return nickNames;
	}

	/**
	 * Uses the event indexes from checkColumns and closes the cursor through Utils.closeCursor
	 * instead of the inline checks used above.
	 */
	private Event[] readEvents(String contactId) {
		Event[] events = null;
		Cursor eventCursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(ContactsContract.Data.CONTACT_ID);
			where.append(" = ? AND ");
			where.append(ContactsContract.Data.MIMETYPE);
			where.append(" = ?");
			
			String[] whereParams = new String[] { contactId, CommonDataKinds.Event.CONTENT_ITEM_TYPE };
			eventCursor = cr.query(Data.CONTENT_URI, null, where.toString(), whereParams, null);
			if (eventCursor != null) {
				events = new Event[eventCursor.getCount()];
				while (eventCursor.moveToNext()) {
					Event event = new Event();
					event.setStartDate(eventCursor.getString(eventStartDateIndex));
					event.setType(eventCursor.getString(eventTypeIndex));
					event.setLabel(eventCursor.getString(eventLabelIndex));
					if (!event.isEmpty()) {
						events[eventCursor.getPosition()] = event;
					}
				}
			}
		} finally {
			Utils.closeCursor(eventCursor);
		}
		return events;
	}

	/**
	 * Only called on API 14+; builds one Identity per identity row of the contact, leaving null
	 * slots for empty ones.
	 */
	@TargetApi(14)
	private Identity[] readIdentities(String contactId) {
		Identity[] identities = null;
		Cursor identityCursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(ContactsContract.Data.CONTACT_ID);
			where.append(" = ? AND ");
			where.append(ContactsContract.Data.MIMETYPE);
			where.append(" = ?");
			
			String[] whereParams = new String[] { contactId, ContactsContract.CommonDataKinds.Identity.CONTENT_ITEM_TYPE };
			identityCursor = cr.query(Data.CONTENT_URI, null, where.toString(), whereParams, null);
			if (identityCursor != null) {
				identities = new Identity[identityCursor.getCount()];
				while (identityCursor.moveToNext()) {
					Identity identity = new Identity();
					identity.setIdentity(identityCursor.getString(identityIndex));
					identity.setNamespace(identityCursor.getString(identityNamespaceIndex));
					if (!identity.isEmpty()) {
						identities[identityCursor.getPosition()] = identity;
					}
				}
			}
		} finally {
			Utils.closeCursor(identityCursor);
		}
		return identities;
	}
	
	/**
	 * Copies data, type, label, protocol and custom protocol of each instant messaging row;
	 * entries that report empty are left as null slots.
	 */
	private Im[] readIms(String contactId) {
		Im[] ims = null;
		Cursor imCursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(ContactsContract.Data.CONTACT_ID);
			where.append(" = ? AND ");
			where.append(ContactsContract.Data.MIMETYPE);
			where.append(" = ?");
			
			String[] whereParams = new String[] { contactId, CommonDataKinds.Im.CONTENT_ITEM_TYPE };
			imCursor = cr.query(Data.CONTENT_URI, null, where.toString(), whereParams, null);
			if (imCursor != null) {
				ims = new Im[imCursor.getCount()];
				while (imCursor.moveToNext()) {
					Im im = new Im();
					im.setData(imCursor.getString(imDataIndex));
					im.setType(imCursor.getString(imTypeIndex));
					im.setLabel(imCursor.getString(imLabelIndex));
					im.setProtocol(imCursor.getString(imProtocolIndex));
					im.setCustomProtocol(imCursor.getString(imCustomProtocolIndex));					 
					if(!im.isEmpty()){
						ims[imCursor.getPosition()] = im;
					}
				}
			}
		} finally {
			Utils.closeCursor(imCursor);
		}
		return ims;
	}

	/**
	 * Builds one Relation per relation row of the contact from the cached name, type and label
	 * positions.
	 */
	private Relation[] readRelations(String contactId) {
		Relation[] relations = null;
		Cursor c = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(ContactsContract.Data.CONTACT_ID);
			where.append(" = ? AND ");
			where.append(ContactsContract.Data.MIMETYPE);
			where.append(" = ?");
			
			String[] whereParams = new String[] { contactId, CommonDataKinds.Relation.CONTENT_ITEM_TYPE };
			
			c = cr.query(Data.CONTENT_URI, null, where.toString(), whereParams, null);
			if (c != null) {
				relations = new Relation[c.getCount()];
				while (c.moveToNext()) {
					Relation relation = new Relation();
					relation.setName(c.getString(relationNameIndex));
					relation.setType(c.getString(relationTypeIndex));
					relation.setLabel(c.getString(relationLabelIndex));
					if (!relation.isEmpty()) {
						relations[c.getPosition()] = relation;
					}
				}
			}
		} finally {
			Utils.closeCursor(c);
		}
		return relations;
	}

	/**
	 * Only called above SDK 8; reads each SIP address row with its type and label.
	 */
	@TargetApi(9)
	private SipAddress[] readSipAddressess(String contactId) {
		SipAddress[] sipAddressess = null;
		Cursor c = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(ContactsContract.Data.CONTACT_ID);
			where.append(" = ? AND ");
			where.append(ContactsContract.Data.MIMETYPE);
			where.append(" = ?");
			
			String[] whereParams = new String[] { contactId, CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE };
			
			c = cr.query(Data.CONTENT_URI, null, where.toString(), whereParams, null);
			if (c != null) {
				sipAddressess = new SipAddress[c.getCount()];
				while (c.moveToNext()) {
					SipAddress sipAddress = new SipAddress();
					sipAddress.setSipAddress(c.getString(sipAddressIndex));
					sipAddress.setType(c.getString(sipAddressTypeIndex));
					sipAddress.setLabel(c.getString(sipAddressLabelIndex));
					if (!sipAddress.isEmpty()) {
						sipAddressess[c.getPosition()] = sipAddress;
					}
				}
			}
		} finally {
			Utils.closeCursor(c);
		}
		return sipAddressess;
	}
	
	/**
	 * Reads each website row of the contact; empty entries leave null slots like the other
	 * readers.
	 */
	private Website[] readWebsites(String contactId) {
		Website[] websites = null;
		Cursor c = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(ContactsContract.Data.CONTACT_ID);
			where.append(" = ? AND ");
			where.append(ContactsContract.Data.MIMETYPE);
			where.append(" = ?");
			
			String[] whereParams = new String[] { contactId, CommonDataKinds.Website.CONTENT_ITEM_TYPE };
			
			c = cr.query(Data.CONTENT_URI, null, where.toString(), whereParams, null);
			if (c != null) {
				websites = new Website[c.getCount()];
				while (c.moveToNext()) {
					Website website = new Website();
					website.setUrl(c.getString(websiteUrlIndex));
					website.setType(c.getString(websiteTypeIndex));
					website.setLabel(c.getString(websiteLabelIndex));
					if (!website.isEmpty()) {
						websites[c.getPosition()] = website;
					}
				}
			}
		} finally {
			Utils.closeCursor(c);
		}
		return websites;
	}

	/**
	 * Pages through all contacts, not only those with phones, sorted by display name; from is a
	 * 0-based start and to an exclusive end. With from 2 and to 4, the cursor is moved to row 1,
	 * the loop reads rows 2 and 3 and stops when i reaches 4.
	 */
	@Override
	public List<OrgContact> getContacts(int from, int to) {
		LinkedList<OrgContact> results = new LinkedList<OrgContact>();
		Cursor c = cr.query(Contacts.CONTENT_URI, null, null, null, Contacts.DISPLAY_NAME + " ASC");
		OrgContact contact;
		if (from > 0) {
			c.moveToPosition(from - 1);
		}
		int i = from;
		// moveToNext runs before the bound check, so the cursor steps one row past the page on the
		// final test without reading it.
		while (c.moveToNext() && i++ < to) {
			contact = getCurrentContactFormCursor(c);
			if (contact != null) {
				results.add(contact);
			}
		}
		c.close();
		return results;
	}

	/**
	 * Builds one batch whose first operation inserts the raw contact; every data row after it
	 * back-references operation 0 for its RAW_CONTACT_ID, which the add helpers do when passed id
	 * 0. A second batch then sets contact-level fields once the aggregate contact id is known.
	 */
	private boolean insertContact(OrgContact c) {
		boolean result = true;
		/* name */

		StringBuilder nameBuilder = new StringBuilder();
		// The display name joins first and last name with one space only when both are present:
		// "Ann" and "Lee" give "Ann Lee", "Lee" alone gives "Lee".
		if (StringUtils.isNotEmpty(c.getFirstName())) {
			nameBuilder.append(c.getFirstName());
		}
		if (StringUtils.isNotEmpty(c.getLastName())) {
			if (nameBuilder.length() > 0) {
				nameBuilder.append(" ");
			}
			nameBuilder.append(c.getLastName());
		}
		// Empty account strings become null so the raw contact is created without an account
		// instead of under an empty one.
		if (StringUtils.isEmpty(c.getAccountType())) {
			c.setAccountType(null);
		}       
		if (StringUtils.isEmpty(c.getAccountName())) {
			c.setAccountName(null);
		} else if(!accountNames.contains(c.getAccountName())){
			c.setAccountName(null);
			c.setAccountType(null);
		}		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// This insert must stay at index 0; every back-reference below points at that index.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, c.getAccountType())
				.withValue(RawContacts.ACCOUNT_NAME, c.getAccountName())
				.build());

		ContentProviderOperation.Builder builderName = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
				.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, nameBuilder.toString());
		// Each name part is added only when checkColumns found its column and the value is
		// non-empty.
		if (givenIndex > -1 && StringUtils.isNotEmpty(c.getFirstName())) {
			builderName.withValue(StructuredName.GIVEN_NAME, c.getFirstName());
		}
		if (familyIndex > -1 && StringUtils.isNotEmpty(c.getLastName())) {
			builderName.withValue(StructuredName.FAMILY_NAME, c.getLastName());
		}
		if (middleNameIndex > -1 && StringUtils.isNotEmpty(c.getNameOther())) {
			builderName.withValue(StructuredName.MIDDLE_NAME, c.getNameOther());
		}
		if (prefixIndex > -1 && StringUtils.isNotEmpty(c.getNamePrefix())) {
			builderName.withValue(StructuredName.PREFIX, c.getNamePrefix());
		}
		if (suffixIndex > -1 && StringUtils.isNotEmpty(c.getNameSuffix())) {
			builderName.withValue(StructuredName.SUFFIX, c.getNameSuffix());
		}
		ops.add(builderName.build());
		// Passing 0L tells each helper to back-reference the raw contact insert instead of writing
		// a fixed raw contact id.
		if (c.getPhones() != null) {
			addPhones(0L, c.getPhones(), ops);
		}
		if (c.getEmails() != null) {
			addEmails(0L, c.getEmails(), ops);
		}
		if (c.getCompanies() != null) {
			addCompanies(0L, c.getCompanies(), ops);
		}
		if (c.getAddressess() != null) {
			addAddressess(0L, c.getAddressess(), ops);
		}
		// Only categories whose ids are keys in groupCache produce memberships, so groups pushed
		// earlier on this instance decide which memberships are restored.
		if(c.getCategories() != null){
			addGroups(0L,c.getCategories(),ops);
		}
	 
		if (c.getNickNames() != null) {
			addNickNames(0L, c.getNickNames(), ops);
		}
		if (c.getNote() != null) {
			addNote(0L, c.getNote(), ops);
		}
		if (c.getEvents() != null) {
			addEvents(0L, c.getEvents(), ops);
		}
		if (c.getIms() != null) {
			addIms(0L, c.getIms(), ops);
		}

		if (c.getRelations() != null) {
			addRelations(0L, c.getRelations(), ops);
		}
		if (c.getWebsites() != null) {
			addWebsites(0L, c.getWebsites(), ops);
		}
		if (Build.VERSION.SDK_INT > 8 && c.getSipAddressess() != null) {
			addSipAddressess(0L, c.getSipAddressess(), ops);
		}
		// The thumbnail goes into the same batch; the hi-res photo is written after the batch
		// because it needs the new raw contact id.
		if (c.getPhoto() != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Photo.RAW_CONTACT_ID, 0)
					.withValue(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
					.withValue(Photo.PHOTO, c.getPhoto())
					.build());
		}
		// On API 14+ a contact without categories joins the default group, which also records that
		// group in groupCache and groupNotEmpty.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && (c.getCategories() == null || c.getCategories().length==0)) {
			addContactToGroupToInsert(myContactsGroupId, ops);
		}
		try {
			ContentProviderResult[] cprs = cr.applyBatch(ContactsContract.AUTHORITY, ops);
			if (cprs != null && cprs.length > 0) {
				// The raw contact URI is taken from the batch results, then mapped to the
				// aggregate contact id that owns it.
				Uri uri = UtilsContentProvider.getRawContactUri(cprs);
				String contactId = getContactIdByRawConactIdUri(uri);
				if(contactId!=null){					 
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						// The display photo is written straight to the raw contact's photo file;
						// the raw contact id comes from the last segment of its URI.
						addDisplayPhoto(ContentUris.parseId(uri),c.getPhotoHiRes());
					}
					// Contact-level values such as last time contacted live on the Contacts table,
					// so they are set in a second batch selected by the new contact id.
					builderName = ContentProviderOperation
							.newUpdate(ContactsContract.Contacts.CONTENT_URI)							 
							.withValue(ContactsContract.CommonDataKinds.StructuredName._ID, Integer.parseInt(contactId))
							.withSelection(ContactsContract.Contacts._ID + " = ?", new String[] { contactId });
					if (lastTimeContactedIndex > -1 && StringUtils.isNotEmpty(c.getLastTimeContacted())) {
						builderName.withValue(ContactsContract.Contacts.LAST_TIME_CONTACTED, c.getLastTimeContacted());
					}
					if( timesContactedIndex>-1 && StringUtils.isNotEmpty(c.getTimesContacted())){
						builderName.withValue(ContactsContract.Contacts.TIMES_CONTACTED, c.getTimesContacted());
					}					
					if(sendToVoicemailIndex >-1 && StringUtils.isNotEmpty(c.getSendToVoicemail())){
						builderName.withValue(ContactsContract.Contacts.SEND_TO_VOICEMAIL, c.getSendToVoicemail());
					}					
					// The first batch's operations are cleared so the list can carry only this
					// update.
					ops.clear();
					ops.add(builderName.build());
					cr.applyBatch(ContactsContract.AUTHORITY, ops);
				}
			}
		} catch (Exception e) {
			result = false;
			Log.e("ElleVel",e.getMessage(),e);
			Utils.log2File("ElleVel",e);
		}

		return result;
	}

	/**
	 * 
	 * @param uri the uri of the raw contact
	 * @return The ID of the contact, which is different from the raw contact id 
	 */
	private String getContactIdByRawConactIdUri(Uri uri){
		String s = null;
			if(uri != null) {

			Cursor cursor = cr.query(uri, new String[] { RawContacts.CONTACT_ID }, null, null, null);

			if (cursor != null){

                try{
				if (cursor.moveToFirst()){					 
					 
					if (cursor.getColumnIndex(RawContacts.CONTACT_ID) >= 0) { 
						return (cursor.getString(cursor.getColumnIndex(RawContacts.CONTACT_ID)));
					}
				}
                } finally {
                    cursor.close();
                }
			}
		}
		return s;
	}
	
	/**
	 * Records the group in groupNotEmpty and maps its id to itself in groupCache, so
	 * updateGroupsVisibility later considers it, then adds a membership that back-references
	 * operation 0 of the insert batch.
	 */
	private void addContactToGroupToInsert(Long groupId,ArrayList<ContentProviderOperation> ops ){
		if(!groupNotEmpty.containsKey(groupId.toString())){
			groupNotEmpty.put(groupId.toString(),Boolean.TRUE);
		}
		if(!groupCache.containsKey(groupId.toString())){
			groupCache.put(groupId.toString(), groupId.toString());
		}
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(GroupMembership.RAW_CONTACT_ID, 0)
				.withValue(GroupMembership.GROUP_ROW_ID, groupId.intValue())
				.withValue(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
		ops.add(builder.build());
	}
	
	
	/**
	 * Updates the name row by selection, deletes the stored rows of each data kind at once, then
	 * re-adds the backed-up rows in one batch. The deletes run through cr.delete before the batch,
	 * so if the batch fails the deleted kinds stay empty.
	 */
	private boolean updateContact(ContactId id, OrgContact c) {
		boolean result = true;
		
		// This cursor is only closed in the finally block below; its rows are not read.
		Cursor contactCursor = cr.query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data._ID, StructuredName.DISPLAY_NAME, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME },
				ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", new String[]{String.valueOf(id.rawId)}, null);
		String displayName = "";
		if (StringUtils.isNotEmpty(c.getFirstName())){
			displayName = c.getFirstName();
		}
		if (StringUtils.isNotEmpty(c.getLastName())){
			displayName +=  " " + c.getLastName();
		}
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Updates the existing structured name row of this raw contact; only non-empty values are
		// written, so a backup without a prefix keeps the prefix already on the device.
		ContentProviderOperation.Builder builderName = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
						new String[]{String.valueOf(id.rawId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
		if (c.getFirstName() != null && c.getFirstName().length() > 0)
			builderName.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, c.getFirstName());
		if (c.getLastName() != null && c.getLastName().length() > 0)
			builderName.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, c.getLastName());
		if (c.getNamePrefix() != null && c.getNamePrefix().length() > 0)
			builderName.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, c.getNamePrefix());
		if (c.getNameSuffix() != null && c.getNameSuffix().length() > 0)
			builderName.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, c.getNameSuffix());
		if (middleNameIndex > -1 && StringUtils.isNotEmpty(c.getNameOther()))
			builderName.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, c.getNameOther());
		ops.add(builderName.build());

		/*
		 * lets drop old values and insert new ones
		 */
		deleteData(id.rawId,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		deleteData(id.rawId,ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		deleteData(id.rawId,Organization.CONTENT_ITEM_TYPE);
		deleteData(id.rawId,StructuredPostal.CONTENT_ITEM_TYPE);
		deleteData(id.rawId,ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
		deleteData(id.rawId,ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
		deleteData(id.rawId,Photo.CONTENT_ITEM_TYPE);
		// The custom ringtone is a contact-level value, so it is cleared by contact id (id.id),
		// not by raw contact id.
		deleteCustomRingtone(id.id);
		deleteData(id.rawId,CommonDataKinds.Event.CONTENT_ITEM_TYPE);
		deleteData(id.rawId,CommonDataKinds.Im.CONTENT_ITEM_TYPE);
		deleteData(id.rawId,CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
		deleteData(id.rawId,CommonDataKinds.Website.CONTENT_ITEM_TYPE);
		if (Build.VERSION.SDK_INT > 8) {
			deleteData(id.rawId,CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			deleteData(id.rawId,CommonDataKinds.Identity.CONTENT_ITEM_TYPE);
		}
		// With a non-zero raw contact id each helper writes RAW_CONTACT_ID directly instead of
		// using a back-reference.
		addPhones(id.rawId, c.getPhones(), ops);
		addEmails(id.rawId, c.getEmails(), ops);
		addCompanies(id.rawId, c.getCompanies(), ops);
		addAddressess(id.rawId, c.getAddressess(), ops);
		addNickNames(id.rawId, c.getNickNames(), ops);
		addNote(id.rawId, c.getNote(), ops);
		addEvents(id.rawId, c.getEvents(), ops);
		addIms(id.rawId, c.getIms(), ops);
		addRelations(id.rawId, c.getRelations(), ops);
		addWebsites(id.rawId, c.getWebsites(), ops);
		addPhoto(id.rawId, c.getPhoto(), ops);
		if (Build.VERSION.SDK_INT > 8) {
			addSipAddressess(id.rawId, c.getSipAddressess(), ops);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			addIdentities(id.rawId, c.getIdentities(), ops);
			// The display photo is written outside the batch, so it is stored even if the batch
			// applied below fails.
			addDisplayPhoto(id.rawId, c.getPhotoHiRes());
		}		
		if(StringUtils.isNotEmpty(c.getStarred())){
			// starred flag is not restored
		}
		// With backed-up categories the old memberships are deleted and replaced; without them the
		// contact joins the default group only when no membership remains.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if( c.getCategories() != null && c.getCategories().length >0 ){
			   // replace the old group memberships with the backed up ones
			   ContactsDAOImpl.this.deleteData(id.rawId, GroupMembership.CONTENT_ITEM_TYPE);
			   addGroups(id.rawId, c.getCategories(), ops);				 
			} else  {				 
                if (getContactsGroupAmount(id) == 0) {
					addContactToGroup(id.rawId, myContactsGroupId, ops);
				}
			}
		}
		try {			
			cr.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			result = false;
			Log.e("ElleVel",e.getMessage(),e);
			Utils.log2File("ElleVel",e);
		} finally {
			contactCursor.close();
		}
		return result;
	}

	/**
	 * Adds one insert per non-null, non-empty phone; id 0 means back-reference to operation 0, any
	 * other value is the raw contact id. An empty type falls back to TYPE_OTHER.
	 */
	private void addPhones(Long id, Phone[] phones, ArrayList<ContentProviderOperation> ops) {
		if (phones != null && phones.length > 0) {
			ContentProviderOperation.Builder builder;
			for (Phone phone : phones) {
				if (phone != null && !phone.isEmpty()) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					builder.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
					if (id.intValue() == 0) {
						builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
					} else {
						builder.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, id.intValue());
					}
					if (phoneNumberIndex > -1 && StringUtils.isNotEmpty(phone.getNumber())) {
						builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getNumber());
					}
					if (phoneTypeIndex > -1) {
						if (StringUtils.isNotEmpty(phone.getType())) {
							builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone.getType());
						} else {
							builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
						}
					}
					ops.add(builder.build());
				}
			}
		}
	}

	/**
	 * Adds one insert per non-null, non-empty email; the address is written whenever its column
	 * exists, the type only when non-empty.
	 */
	private void addEmails(Long id, Email[] emails, ArrayList<ContentProviderOperation> ops) {
		if (emails != null && emails.length > 0) {
			ContentProviderOperation.Builder builder;
			for (Email email : emails) {
				if (email != null && !email.isEmpty()) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					builder.withValue(ContactsContract.CommonDataKinds.Email.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
					if (id.intValue() == 0) {
						builder.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0);
					} else {
						builder.withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, id.intValue());
					}
					if (emailIndex > -1) {
						builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, email.getEmail());
					}
					if (emailTypeIndex > -1 && StringUtils.isNotEmpty(email.getType())) {
						builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, email.getType());
					}
					ops.add(builder.build());
				}
			}
		}
	}

	/**
	 * Adds one Organization row per non-null, non-empty company, writing name, title and type only
	 * when each is non-empty and its column exists.
	 */
	private void addCompanies(Long id, Company[] companies, ArrayList<ContentProviderOperation> ops) {
		if (companies != null && companies.length > 0) {
			ContentProviderOperation.Builder builder;
			for (Company company : companies) {
				if (company != null && !company.isEmpty()) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					builder.withValue(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
					if (id.intValue() == 0) {
						builder.withValueBackReference(Organization.RAW_CONTACT_ID, 0);
					} else {
						builder.withValue(Organization.RAW_CONTACT_ID, id.intValue());
					}
					if (companyNameIndex > -1 && StringUtils.isNotEmpty(company.getName())) {
						builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company.getName());
					}
					if (companyTitleIndex > -1 && StringUtils.isNotEmpty(company.getTitle())) {
						builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, company.getTitle());
					}
					if (companyTypeIndex > -1 && StringUtils.isNotEmpty(company.getType())) {
						builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, company.getType());
					}
					ops.add(builder.build());
				}
			}
		}
	}

	/**
	 * TYPE is written for every address even when it is null; the other parts are added only when
	 * non-empty and their columns were found.
	 */
	private void addAddressess(Long id, Address[] addressess, ArrayList<ContentProviderOperation> ops) {
		if (addressess != null && addressess.length > 0) {
			ContentProviderOperation.Builder builder;
			for (Address address : addressess) {
				if (address != null && !address.isEmpty()) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
						.withValue(StructuredPostal.TYPE, address.getType());
					if (id.intValue() == 0) {
						builder.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, 0);
					} else {
						builder.withValue(StructuredPostal.RAW_CONTACT_ID, id.intValue());
					}
					if (addressCityIndex > -1 && StringUtils.isNotEmpty(address.getCity())) {
						builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, address.getCity());
					}
					if (addressCountryIndex > -1 && StringUtils.isNotEmpty(address.getCountry())) {
						builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry());
					}
					if (addressPoBoxIndex > -1 && StringUtils.isNotEmpty(address.getPoBox())) {
						builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, address.getPoBox());
					}
					if (addressPostCodeIndex > -1 && StringUtils.isNotEmpty(address.getPostCode())) {
						builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, address.getPostCode());
					}
					if (addressStateIndex > -1 && StringUtils.isNotEmpty(address.getState())) {
						builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.getState());
					}
					if (addressStreetIndex > -1 && StringUtils.isNotEmpty(address.getStreet())) {
						builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.getStreet());
					}
					ops.add(builder.build());
				}
			}
		}
	}

	/**
	 * Adds a single note row when the text is non-empty; null or "" adds nothing.
	 */
	private void addNote(Long id, String note, ArrayList<ContentProviderOperation> ops) {

		if (StringUtils.isNotEmpty(note)) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValue(ContactsContract.CommonDataKinds.Note.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note);
			if (id.intValue() == 0) {
				builder.withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, 0);
			} else {
				builder.withValue(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, id.intValue());
			}
			ops.add(builder.build());
		}
	}

	/**
	 * Name and type are always written; the label is added only when non-empty and its column
	 * exists.
	 */
	private void addNickNames(Long id, NickName[] nickNames, ArrayList<ContentProviderOperation> ops) {

		if (nickNames != null && nickNames.length > 0) {
			ContentProviderOperation.Builder builder;
			for (NickName nickName : nickNames) {
				if (nickName != null && !nickName.isEmpty()) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.CommonDataKinds.Nickname.MIMETYPE,
									ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, nickName.getName())
							.withValue(ContactsContract.CommonDataKinds.Nickname.TYPE, nickName.getType());
					if (id.intValue() == 0) {
						builder.withValueBackReference(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, 0);
					} else {
						builder.withValue(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, id.intValue());
					}
					if (nickNameLabelIndex > -1 && StringUtils.isNotEmpty(nickName.getLabel())) {
						builder.withValue(ContactsContract.CommonDataKinds.Nickname.LABEL, nickName.getLabel());
					}
					ops.add(builder.build());
				}
			}
		}
	}

	/**
	 * Start date and type are always written for each non-empty event; the label is optional.
	 */
	private void addEvents(Long id, Event[] events, ArrayList<ContentProviderOperation> ops) {
		if (events != null && events.length > 0) {
			ContentProviderOperation.Builder builder;
			for (Event event : events) {
				if (event != null && !event.isEmpty()) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.CommonDataKinds.Event.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, event.getStartDate())
							.withValue(ContactsContract.CommonDataKinds.Event.TYPE, event.getType());
				
					if (id.intValue() == 0) {
						builder.withValueBackReference(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, 0);
					} else {
						builder.withValue(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, id.intValue());
					}
					if (eventLabelIndex > -1 && StringUtils.isNotEmpty(event.getLabel())) {
						builder.withValue(ContactsContract.CommonDataKinds.Event.LABEL, event.getLabel());
					}
					ops.add(builder.build());
				}
			}
		}
	}

	/**
	 * Always writes RAW_CONTACT_ID directly and never uses a back-reference, so it needs a real
	 * raw contact id; in this file only updateContact calls it.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void addIdentities(Long id, Identity[] identities, ArrayList<ContentProviderOperation> ops) {
		if (identities != null && identities.length > 0) {
			ContentProviderOperation.Builder builder;
			for (Identity identity : identities) {
				if (identity != null && !identity.isEmpty()) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.CommonDataKinds.Identity.RAW_CONTACT_ID, id.intValue())
							.withValue(ContactsContract.CommonDataKinds.Identity.MIMETYPE, CommonDataKinds.Identity.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Identity.IDENTITY, identity.getIdentity())
							.withValue(ContactsContract.CommonDataKinds.Identity.NAMESPACE, identity.getNamespace());
					
 
					ops.add(builder.build());
				}
			}
		}
	}

	
	/**
	 * Data and type are always written; label, protocol and custom protocol only when non-empty
	 * and their columns exist.
	 */
	private void addIms(Long id, Im[] ims, ArrayList<ContentProviderOperation> ops) {
		if (ims != null && ims.length > 0) {
			ContentProviderOperation.Builder builder;
			for (Im im : ims) {
				if (im != null && !im.isEmpty()) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.CommonDataKinds.Im.MIMETYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Im.DATA, im.getData())
							.withValue(ContactsContract.CommonDataKinds.Im.TYPE, im.getType());
								
					if (id.intValue() == 0) {
						builder.withValueBackReference(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, 0);
					} else {
						builder.withValue(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, id.intValue());
					}
					if (imLabelIndex > -1 && StringUtils.isNotEmpty(im.getLabel())) {
						builder.withValue(ContactsContract.CommonDataKinds.Im.LABEL, im.getLabel());
					}
					if(imProtocolIndex > -1 && StringUtils.isNotEmpty(im.getProtocol())){
						builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, im.getProtocol());
					}
					if (imCustomProtocolIndex > -1 && StringUtils.isNotEmpty(im.getCustomProtocol())) {
						builder.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, im.getCustomProtocol());
					}
					ops.add(builder.build());
				}
			}
		}
	}

	/**
	 * Name and type are always written for each non-empty relation; the label only when present.
	 */
	private void addRelations(Long id, Relation[] relations, ArrayList<ContentProviderOperation> ops) {
		if (relations != null && relations.length >  0) {
			ContentProviderOperation.Builder builder;
			for (Relation relation : relations) {
				if (relation != null && !relation.isEmpty()) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.CommonDataKinds.Relation.MIMETYPE, CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Relation.NAME, relation.getName())
							.withValue(ContactsContract.CommonDataKinds.Relation.TYPE, relation.getType());
									
					if (id.intValue() == 0) {
						builder.withValueBackReference(ContactsContract.CommonDataKinds.Relation.RAW_CONTACT_ID, 0);
					} else {
						builder.withValue(ContactsContract.CommonDataKinds.Relation.RAW_CONTACT_ID, id.intValue());
					}
					if (relationLabelIndex > -1 && StringUtils.isNotEmpty(relation.getLabel())) {
						builder.withValue(ContactsContract.CommonDataKinds.Relation.LABEL, relation.getLabel());
					}
					ops.add(builder.build());
				}
			}
		}
	}

	/**
	 * Only called above SDK 8; writes address and type always, label only when non-empty.
	 */
	@TargetApi(9)
	private void addSipAddressess(Long id, SipAddress[] sipAddressess, ArrayList<ContentProviderOperation> ops) {
		if (sipAddressess != null && sipAddressess.length > 0) {
			ContentProviderOperation.Builder builder;
			for (SipAddress sipAddress : sipAddressess) {
				if (sipAddress != null && !sipAddress.isEmpty()) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.CommonDataKinds.SipAddress.MIMETYPE, CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, sipAddress.getSipAddress())
							.withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE, sipAddress.getType());
					if (id.intValue() == 0) {
						builder.withValueBackReference(ContactsContract.CommonDataKinds.SipAddress.RAW_CONTACT_ID, 0);
					} else {
						builder.withValue(ContactsContract.CommonDataKinds.SipAddress.RAW_CONTACT_ID, id.intValue());
					}
					if (sipAddressLabelIndex > -1 && StringUtils.isNotEmpty(sipAddress.getLabel())) {
						builder.withValue(ContactsContract.CommonDataKinds.SipAddress.LABEL, sipAddress.getLabel());
					}
					ops.add(builder.build());
				}
			}
		}
	}
	
	
	/**
	 * URL and type are always written for each non-empty website; the label only when present.
	 */
	private void addWebsites(Long id, Website[] websites, ArrayList<ContentProviderOperation> ops) {
		if (websites != null && websites.length >  0) {
			ContentProviderOperation.Builder builder;
			for (Website website : websites) {
				if (website != null && !website.isEmpty()) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.CommonDataKinds.Website.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Website.URL, website.getUrl())
							.withValue(ContactsContract.CommonDataKinds.Website.TYPE, website.getType());
									
					if (id.intValue() == 0) {
						builder.withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0);
					} else {
						builder.withValue(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, id.intValue());
					}
					if (websiteLabelIndex > -1 && StringUtils.isNotEmpty(website.getLabel())) {
						builder.withValue(ContactsContract.CommonDataKinds.Website.LABEL, website.getLabel());
					}
					ops.add(builder.build());
				}
			}
		}
	}
	
	/**
	 * Inserts the thumbnail as the contact's super-primary photo; a null array adds nothing. Id 0
	 * again means back-reference to operation 0.
	 */
	private void addPhoto(Long id, byte[] photo, ArrayList<ContentProviderOperation> ops) {
		if (photo != null) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			.withValue(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1)
			.withValue(ContactsContract.CommonDataKinds.Photo.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
			.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);	
		
		if (id.intValue() == 0) {
			builder.withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0);
		} else {
			builder.withValue(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, id.intValue());
		}		
		ops.add(builder.build());
		
		}
	}

	/**
	 * Writes the full-size photo bytes through a read-write file descriptor on the raw contact's
	 * display_photo path; null bytes skip the write, and IO errors are logged, not thrown.
	 */
	private void  addDisplayPhoto(Long id, byte[] photo) {
		if (photo != null) {
			
		Uri rawContactPhotoUri = Uri.withAppendedPath(
			    ContentUris.withAppendedId(RawContacts.CONTENT_URI, id),
			    "display_photo");
		AssetFileDescriptor fd = null;
		OutputStream os = null;
		try {
			fd = cr.openAssetFileDescriptor(rawContactPhotoUri, "rw");
			os = fd.createOutputStream();
		    os.write(photo);
		} catch (IOException e) {
			Log.e("ElleVel",e.getMessage(),e);
			Utils.log2File(e.getMessage(), e);
		} finally {
			// The output stream is closed before its file descriptor, and failures while closing
			// are only logged.
			try {
				if (os != null) {
					os.close();
				}
				if (fd != null) {
					fd.close();
				}
			} catch (IOException e) {
				Log.e("ElleVel",e.getMessage(),e);
			}
		}

		
		}
	}		
					
	/**
	 * Translates each backed-up category through groupCache into a device group id; a backup group
	 * "5" restored as device row 12 gives the mapping "5" to "12" and a membership for row 12.
	 * Unknown categories are skipped.
	 */
	private void addGroups(Long id, String[] groups, ArrayList<ContentProviderOperation> ops) {
		if (groups != null && groups.length >  0) {
			ContentProviderOperation.Builder builder;
			for (String group : groups) {
				if (group != null && StringUtils.isNotEmpty(group)) {
					 if (groupCache.containsKey(group)) {
						if(!groupNotEmpty.containsKey(groupCache.get(group))){
							groupNotEmpty.put(groupCache.get(group), Boolean.TRUE);
						}
						builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValue(ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE,
								CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
						builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupCache.get(group));
						
						if (id.intValue() == 0) {
							builder.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0);
						} else {
							builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, id.intValue());
						}
						ops.add(builder.build());
					}					
				}
			}
		}
	}

	/**
	 * Adds a membership with an explicit raw contact id, for raw contacts that already exist.
	 */
	private void addContactToGroup(Long contactId, Long groupId, ArrayList<ContentProviderOperation> ops){
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(GroupMembership.RAW_CONTACT_ID,contactId.intValue())
				.withValue(GroupMembership.GROUP_ROW_ID,groupId.intValue())
				.withValue(GroupMembership.MIMETYPE,GroupMembership.CONTENT_ITEM_TYPE);
		ops.add(builder.build());
	}
	
	/**
	 * Deletes every data row of the given kind for one raw contact at once, outside any batch, and
	 * returns the number of rows removed.
	 */
	private int deleteData(Long id, String mimetype) {
			return cr.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + "= ? AND mimetype= '" + mimetype + "'",
				new String[] { id.toString() });
	}

	
	/**
	 * Sets CUSTOM_RINGTONE to null on the contact row; any exception is logged and ignored so the
	 * update continues.
	 */
	private void deleteCustomRingtone(Long id){
		
		try {
			ContentValues values = new ContentValues();
			values.putNull(Contacts.CUSTOM_RINGTONE);
			StringBuilder selection = new StringBuilder();
			selection.append(Contacts._ID);
			selection.append(" = ?");			
			cr.update(Contacts.CONTENT_URI,values,selection.toString(),new String[]{id.toString()});				 
		} catch (Exception e) {
			Log.e("ElleVel",e.getMessage(),e);
			Utils.log2File("ElleVel",e);
		}		 
	}
	
	/**
	 * Maps a raw contact id to its aggregate contact id; returns -1 when no row matches or when
	 * the query fails.
	 */
	public long getContactId(long rawContactId) {
		Cursor cur = null;
		try {
			cur = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts.CONTACT_ID }, ContactsContract.RawContacts._ID
					+ "= ?", new String[] { Long.toString(rawContactId) }, null);
			if (!cur.moveToFirst())
				return -1;
			return cur.getLong( cur.getColumnIndex(RawContacts.CONTACT_ID));
		} catch (Exception e) {
			Log.e("ElleVel",e.getMessage(),e);
			Utils.log2File("ElleVel",e);
			} finally {
			if (cur != null) cur.close();
			}
		return -1;
	} 
	
	/**
	 * Returns the _ID of the first data row of the given kind for a raw contact, or null when none
	 * exists or the query fails.
	 */
	private Long getDataId(Long id, String mimetype) {
		Cursor cur = null;
		StringBuilder where = new StringBuilder();
		where.append(ContactsContract.Data.RAW_CONTACT_ID);
		where.append("= ? AND ");
		where.append(ContactsContract.Data.MIMETYPE);
		where.append("= ?");

		try {
			cur = cr.query(ContactsContract.Data.CONTENT_URI, null, where.toString(), new String[] { id.toString(), mimetype }, null);
			if (!cur.moveToFirst())
				return null;
			return cur.getLong(cur.getColumnIndex(ContactsContract.Data._ID));
		} catch (Exception e) {
			Log.e("ElleVel",e.getMessage(),e);
			Utils.log2File("ElleVel",e);
			} finally {
			if (cur != null)
				cur.close();
			}
		return null;
	}

	/*
	 * Returns the _id of the last data row of the contact.
	 */
	private Long getContactRawId(Long id) {
		Cursor cur = null;
		try {
			cur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID }, ContactsContract.Data.CONTACT_ID + "= ?",
					new String[] { id.toString() }, null);
			if (!cur.moveToLast())
				return null;
			return cur.getLong(cur.getColumnIndex(ContactsContract.Data._ID));
		} catch (Exception e) {
			Log.e("ElleVel",e.getMessage(),e);
			Utils.log2File("ElleVel",e);
			} finally {
			if (cur != null)
				cur.close();
			}
		return null;
	}

	/**
	 * Finds a raw contact whose primary display name equals id.displayName and copies that row's
	 * CONTACT_ID into id.rawId; returns null when nothing matches, leaving id unchanged.
	 */
	private ContactId lookupRawContact(ContactId id) {
		String[] projection = new String[] { RawContacts.CONTACT_ID, RawContacts.DISPLAY_NAME_PRIMARY };
		String selection = RawContacts.DISPLAY_NAME_PRIMARY + " = ?";
		Cursor cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, new String[] { id.displayName }, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				id.rawId = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
			} else {
				return null;
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * Picks the first non-deleted raw contact of contact id.id and stores its _ID in id.rawId;
	 * returns null when there is none, which push treats as a reason to insert.
	 */
	private ContactId lookupRawContactById(ContactId id) {
		String[] projection = new String[] { RawContacts._ID, RawContacts.DISPLAY_NAME_PRIMARY };
		String selection = RawContacts.CONTACT_ID + " = ? AND "+RawContacts.DELETED +" = 0";
		Cursor cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, new String[] { id.id.toString() }, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				id.rawId = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
			} else {
				return null;
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return id;
	}
	
	/**
	 * Looks up the contact's first phone number through the phone lookup filter URI; the number is
	 * URI-encoded so characters such as "+" survive the path. With no phone or no match, the
	 * returned ContactId keeps a null id.
	 */
	private ContactId findContactByPhone(OrgContact c) {
		ContactId id = new ContactId();
		Phone phone = c.getFirstPhone();
		if (phone == null){
			return id;
		}
		
		Cursor contactLookupCursor = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone.getNumber())),
				new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID }, null, null, null);
		try {
			 if (contactLookupCursor != null && contactLookupCursor.moveToFirst()) {
			        String contactName =
			        contactLookupCursor.getString(
			        contactLookupCursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
			        contactLookupCursor.getString(
			        contactLookupCursor.getColumnIndexOrThrow(PhoneLookup._ID));
					id.id = contactLookupCursor.getLong(contactLookupCursor.getColumnIndex(PhoneLookup._ID));
					id.displayName = contactName;
					if (id.id == null) {
						Log.e("ElleVel", "no id!");
						return id;
					}
		        
			 } else {
					return id;
			 }
		}finally {
			if (contactLookupCursor != null) {
				contactLookupCursor.close();
			}
		}
		return id;
		 
		 
	}


	/**
	 * Joins first and last name as insertContact does and matches Data rows whose display name
	 * column equals it; on a match, id.id is the data row _ID and id.rawId its raw contact id.
	 */
	private ContactId findContact(OrgContact c) {
		ContactId id = new ContactId();
        /* name */
		final StringBuilder nameBuilder = new StringBuilder();
		if (StringUtils.isNotEmpty(c.getFirstName())) {
			nameBuilder.append(c.getFirstName());
		}
		if (StringUtils.isNotEmpty(c.getLastName())) {
			if (nameBuilder.length() > 0) {
				nameBuilder.append(" ");
			}
			nameBuilder.append(c.getLastName());		
		}
		
		id.displayName = nameBuilder.toString();
		String selection = StructuredName.DISPLAY_NAME + " = ?";
		Cursor results = null;
		try {
			 results = cr.query(ContactsContract.Data.CONTENT_URI, null, selection, new String[] { nameBuilder.toString() }, null);
			if (results.moveToFirst()) {
				id.id = results.getLong(results.getColumnIndex(ContactsContract.Data._ID));
				id.rawId = results.getLong(results.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));				 
				if (id.isEmpty()) {
					Log.e("ElleVel","no id!");
				}				
				return id;
			} else {
				return id;
			}			 
		} finally {
			if (results != null) {
				results.close();
			}			
		}
		 
	}

	/**
	 * Get the raw nickname data id.
	 * 
	 * @param id
	 * @param nickType
	 *            one of the ContactsContract.CommonDataKinds.Nickname.TYPE_ constants
	 * @return the raw nickname id or null if not found
	 */
	private Long getNickDataId(Long id, int nickType) {
		Cursor cur = null;
		StringBuilder where = new StringBuilder();
		where.append(ContactsContract.Data.RAW_CONTACT_ID);
		where.append("= ? AND ");
		where.append(ContactsContract.Data.DATA2);
		where.append("= ? AND ");
		where.append(ContactsContract.Data.MIMETYPE);
		where.append("= ?");

		try {
			cur = cr.query(ContactsContract.Data.CONTENT_URI, null, where.toString(), new String[] { id.toString(), Integer.toString(nickType),
					ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE }, null);
			if (!cur.moveToFirst()) {
				return null;
			}
			return cur.getLong(cur.getColumnIndex(ContactsContract.Data._ID));
			} catch (Exception e) {
				Log.e("ElleVel",e.getMessage(),e);
				Utils.log2File("ElleVel",e);
			} finally {
			if (cur != null) {
				cur.close();
			}
			}
		return null;
	}

	/**
	 * @deprecated use push(OrgContact, boolean)
	 */
	@Override
	@Deprecated
	public int push(List<OrgContact> contacts) {
		int ctcamnt = 0;
		for (OrgContact c : contacts) {
			ContactId id = findContact(c);
			lookupRawContact(id);
			if (id.rawId != null) {
				if (updateContact(id, c)) {
					ctcamnt++;
				}
				} else {
				if (insertContact(c)) {
					ctcamnt++;
				}
			}
		}
		return ctcamnt;
	}
	
	@Override
	public boolean push(OrgContact contact, boolean fastMode){
        boolean result = false;
        ContactId id = null;
               
        if (!fastMode){
        	id = findContactByPhone(contact);
        	if (id.id != null) {
	    		id = lookupRawContactById(id);
        	}
        }
	    if (id == null || id.rawId == null) {
	        result = insertContact(contact);
	    }
	    else {	
	    	if (overwrite) {
		    	result = updateContact(id, contact);
		    }
		    else{
		    	result = false;
		    }
	    }
        return result;
	}
	
	@Override
	public Long getMyContactsGroupId() {			
			final String[] projection = {Groups._ID,Groups.SYSTEM_ID};
	        final String selection = Groups.SYSTEM_ID + " = ?";
	        final String[] selectionArgs = new String[]{MY_CONTACTS_GROUP_SYSTEM_ID};
	    	Cursor cursor =  cr.query(Groups.CONTENT_URI, projection, selection, selectionArgs, null);	    	 	 
			try {
				if (cursor != null && cursor.moveToFirst()) {					 
 
					Long groupId = cursor.getLong(cursor.getColumnIndex(Groups._ID));
					 
					myContactsGroupId = groupId;					 
				}
	    } finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
	    }		
		return myContactsGroupId;		
	}
	
	/**
	 * Counts the group memberships of the raw contact; 0 when the query yields no cursor.
	 * updateContact uses it to decide whether to add the default group.
	 */
	private int getContactsGroupAmount(ContactId id){
		String[] projection = new String[]{Data._ID};
		StringBuilder where = new StringBuilder();
		where.append(ContactsContract.Data.RAW_CONTACT_ID);
		where.append("= ? AND ");
		where.append(ContactsContract.Data.MIMETYPE);
		where.append("= ?");
		Cursor cursor = cr.query(Data.CONTENT_URI, projection, where.toString(), new String[]{id.rawId.toString(),GroupMembership.CONTENT_ITEM_TYPE}, null);		
		
		try{
		if(cursor!=null){			 
			return cursor.getCount();
		}
		} finally {			
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return 0;
	}
	
	
	@Override
	public void setUngrupedVisible(boolean visible) {
		ContentProviderClient client = cr.acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Settings.UNGROUPED_VISIBLE, visible);
		try {
			client.insert(Settings.CONTENT_URI.buildUpon()
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), cv);			
		} catch (RemoteException e) {
			Log.e("ElleVel",e.getMessage(),e);
			Utils.log2File("ElleVel",e);
		} finally {
			if (client != null) {
				client.release();
			}
		}
	}
	
	/**For backup*/
	@Override
	public int getGroupsAmount(){		
		String[] projection = new String[]{Groups._ID};		
		Cursor cursor = cr.query(Groups.CONTENT_URI, projection, null, null, null);		
		try{
		if(cursor!=null){			 
			return cursor.getCount();
		}
		} finally {			
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return 0;		
	}
	
	/**For backup*/
	@Override
	public boolean openGroupsCursosr(){
		 cursorGroup = cr.query(Groups.CONTENT_URI,null,null,null,null);
         return cursorGroup == null ? false : cursorGroup.moveToFirst();
	}
	
	@Override
	public OrgGroup getCurrentFormGroupsCursor() {		 
		 return getCurrentFormGroupsCursor(cursorGroup);
	}

    /**
     * Copies every group column whose cached index is non-negative; the indexes come from
     * checkGroupsColumns, so that method runs first.
     */
    public OrgGroup getCurrentFormGroupsCursor(Cursor cursor){
		OrgGroup group = new OrgGroup();
		if(groupIdIndex >=0){
			group.setId(cursor.getString(groupIdIndex));
		}
		if(groupTitleIndex>=0){
			group.setTitle(cursor.getString(groupTitleIndex));
		}
		if(groupAutoAddIndex>=0){
			group.setAutoAdd(cursor.getString(groupAutoAddIndex));
		}
		if(groupAccountNameIndex>=0){
			group.setAccountName(cursor.getString(groupAccountNameIndex));
		}
		if(groupAccountTypeIndex>=0){
			group.setAccountType(cursor.getString(groupAccountTypeIndex));
		}
		if(groupDataSetIndex>=0){
			group.setDataSet(cursor.getString(groupDataSetIndex));
		}
		if(groupDeletedIndex >=0){
			group.setDeleted(cursor.getString(groupDeletedIndex));
		}
		if(groupFavoritesIndex >=0){
			group.setFavorites(cursor.getString(groupFavoritesIndex));
		}
		if(groupReadOnlyIndex >=0){
			group.setReadOnly(cursor.getString(groupReadOnlyIndex));
		}
		if(groupVisibleIndex>=0){
			group.setVisible(cursor.getString(groupVisibleIndex));
		}
		if(groupNotesIndex>=0){
			group.setNotes(cursor.getString(groupNotesIndex));
		}
		if(groupSystemIdIndex>=0){
			group.setSystemId(cursor.getString(groupSystemIdIndex));
		}
		return group;		
	}

	/**For backup*/
    @Override
	public boolean moveToNextGroupsCursorPosition() {
		 return cursorGroup == null ? false : cursorGroup.moveToNext();		 
	}

    /**For backup*/
	@Override
	public boolean closeGroupsCursor() {
		if (cursorGroup == null) {
			return false;
			} else {
			cursorGroup.close();
			}
			return true;
	}

	/**
	 * Matches a device group by title and account name and records its visibility in
	 * groupVisibility under the device id. Boolean.valueOf is true only for "true" ignoring case,
	 * so a stored "1" is recorded as false and made visible later by updateGroupsVisibility.
	 */
	private ContactId findGroup(OrgGroup group) {		 
		ContactId id = new ContactId();
		if (group != null && !group.isEmpty()) {
			StringBuilder queryString = new StringBuilder();            
			queryString.append(ContactsContract.Groups.TITLE);
			queryString.append(" = ? AND ");
			queryString.append(ContactsContract.Groups.ACCOUNT_NAME);
			queryString.append(" = ?");
			Cursor results = null;
			try {
				results = cr.query(ContactsContract.Groups.CONTENT_URI, null, queryString.toString(), new String[] { group.getTitle(), group.getAccountName() }, null);

				if (results != null && results.moveToFirst()) {
					id.id = results.getLong(results.getColumnIndex(ContactsContract.Groups._ID));
					if(results.getColumnIndex(Groups.GROUP_VISIBLE)>-1){
						group.setVisible(results.getString(results.getColumnIndex(Groups.GROUP_VISIBLE)));
					}
					groupVisibility.put(id.id.toString(),Boolean.valueOf(group.getVisible()));					
					if (id.isEmptyNoRawId()) {
						Log.e("ElleVel", "no group id!");						 
					}					 
					return id;
				}
			} finally {
				if (results != null) {
					results.close();
				}
			}			
		}
		return id;
	}

	@Override
	public boolean push(OrgGroup group) {
		boolean result = true;

		ContactId id = findGroup(group);
		if (id.id != null) {
			if (overwrite) {
				updateGroup(id.id, group);
			} else {
				result = false;
			}
		} else {
			insertGroup(group);
		}
		return result;
	}
	
	/**
	 * Inserts the group and maps its backed-up id to the new row id, the last path segment of the
	 * returned URI; an existing mapping for that id is kept. True only when the provider returns a
	 * URI.
	 */
	private boolean insertGroup(OrgGroup group) {
		boolean result = false;
		if (group != null && (!group.isEmpty() && cr != null)) {
			ContentValues values = getValues(group);
			Uri uri = cr.insert(ContactsContract.Groups.CONTENT_URI, values);
			if (uri != null) {
				String groupId = uri.getLastPathSegment().trim();				 
				if (!groupCache.containsKey(group.getId())) {
					groupCache.put(group.getId(), groupId);
				}											 
			}
			result = (uri != null);
		}
		return result;
	}

	/**
	 * Maps the backed-up id to the existing device id unless already mapped, so memberships can be
	 * restored even when the group itself is left unchanged; system groups are never updated.
	 */
	private void updateGroup(Long id, OrgGroup group) {
		if (!groupCache.containsKey(group.getId())) {
			groupCache.put(group.getId(), id.toString());
		}		 
		if (!group.isSystemGroup()) {
			ContentValues values = getValues(group);

			StringBuilder selection = new StringBuilder();
			selection.append(Groups._ID);
			selection.append(" = ?");
			
			cr.update(ContactsContract.Groups.CONTENT_URI, values, selection.toString(), new String[] { id.toString() });
		}

	}

	/**
	 * Builds the column values of a group. An account name unknown to the device is cleared on the
	 * group along with its type, and each column is added only when its index was found and the
	 * value is non-empty.
	 */
	private ContentValues getValues(OrgGroup group) {
		ContentValues values = new ContentValues();		
		if (group.getAccountName()!=null && !accountNames.contains(group.getAccountName())) {
			group.setAccountName(null);
			group.setAccountType(null);
		}		
		if (groupAccountNameIndex > -1 && StringUtils.isNotEmpty(group.getAccountName())) {
			values.put(Groups.ACCOUNT_NAME, group.getAccountName());
		}
		if (groupAccountTypeIndex > -1 && StringUtils.isNotEmpty(group.getAccountType())) {
			values.put(Groups.ACCOUNT_TYPE, group.getAccountType());
		}
		if (groupAutoAddIndex > -1 && StringUtils.isNotEmpty(group.getAutoAdd())) {
			values.put(Groups.AUTO_ADD, group.getAutoAdd());
		}
		if (groupDataSetIndex > -1 && StringUtils.isNotEmpty(group.getDataSet())) {
			values.put(Groups.DATA_SET, group.getDataSet());
		}
		if (groupDeletedIndex > -1 && StringUtils.isNotEmpty(group.getDeleted())) {
			values.put(Groups.DELETED, group.getDeleted());
		}
		if (groupFavoritesIndex > -1 && StringUtils.isNotEmpty(group.getFavorites())) {
			values.put(Groups.FAVORITES, group.getFavorites());
		}
		if (groupNotesIndex > -1 && StringUtils.isNotEmpty(group.getNotes())) {
			values.put(Groups.NOTES, group.getNotes());
		}
		if (groupReadOnlyIndex > -1 && StringUtils.isNotEmpty(group.getReadOnly())) {
			values.put(Groups.GROUP_IS_READ_ONLY, group.getReadOnly());
		}
		if (groupSystemIdIndex > -1 && StringUtils.isNotEmpty(group.getSystemId())) {
			values.put(Groups.SYSTEM_ID, group.getSystemId());
		}
		if (groupTitleIndex > -1 && StringUtils.isNotEmpty(group.getTitle())) {
			values.put(Groups.TITLE, group.getTitle());
		}

		if (groupVisibleIndex > -1 && StringUtils.isNotEmpty(group.getVisible())) {
			values.put(Groups.GROUP_VISIBLE, group.getVisible());
		}
		return values;
	}

	@Override
	public String getErrors() {
		return errors;
	}

     /**
      * Makes the cached groups that are hidden visible again.
      * Call this after the groups have been pushed.
      * */
	@Override
	public void updateGroupsVisibility() {
		  for(String groupId : groupCache.values()){
			  if(Boolean.FALSE.equals(groupVisibility.get(groupId))){
				  updateGroupVisibility(groupId, true);
			  }
		  }
	}
	
	/**
	 * When the visibility column was not found the values stay empty; the update is still issued
	 * for that group id.
	 */
	private void updateGroupVisibility(String id, boolean visible){
		ContentValues values = new ContentValues();		 
		if(groupVisibleIndex>-1){
			values.put(Groups.GROUP_VISIBLE, visible);
		}
		StringBuilder selection = new StringBuilder();
		selection.append(Groups._ID);
		selection.append(" = ?");
		cr.update(Groups.CONTENT_URI, values, selection.toString(), new String[] { id.toString() });
	}

	@Override
	public void deleteAllContacts() {
		int deleted = cr.delete(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts._ID+">-1", null);
		System.out.println("deleted contacts: " + deleted);
		
	}

	/**
	 * true when a raw contact belongs to an HTC account type (com.htc...).
	 */
	@Override
	public boolean hasHtcAccounts() {
		Cursor cursor = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts.ACCOUNT_TYPE }, null, null, null);
		if (cursor == null) {
			return false;
		}
		try {
			while (cursor.moveToNext()) {
				String accountType = cursor.getString(0);
				if (accountType != null && accountType.startsWith("com.htc")) {
					return true;
				}
			}
		} finally {
			cursor.close();
		}
		return false;
	}

	 
}
