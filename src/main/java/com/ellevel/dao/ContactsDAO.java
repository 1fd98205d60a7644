/*
 * Declares the contact and group side of the same cursor-walk pattern: count rows, record column
 * positions, open a cursor, read the current record, advance and close, with separate methods for
 * contacts and groups.
 */
package com.ellevel.dao;

import com.ellevel.model.OrgContact;
import com.ellevel.model.OrgGroup;

import java.util.List;

	public interface ContactsDAO {
		 
		public int getAmount();
		
		public int getGroupsAmount();
		
		public boolean openCursosr();
		
		public boolean openGroupsCursosr();
		
		public void checkColumns();
		
		public void checkGroupsColumns();

		public OrgContact getCurrentFormCursor();
		
		public OrgGroup getCurrentFormGroupsCursor();		
		
		public boolean moveToNextCursorPosition();
		
		public boolean moveToNextGroupsCursorPosition();
		
		public boolean closeCursor();
		
		public boolean closeGroupsCursor();
		
		public void deleteAllContacts();
		
		/**
		 * push comes in single-contact, list and group forms; the single-contact form takes
		 * fastMode per call.
		 */
		public boolean push(OrgContact contact, boolean fastMode);
		
		public int push(List<OrgContact> contacts);
		
		public boolean push(OrgGroup group);
		
		public List<OrgContact> getContacts(int from, int to);
		
		public Long getMyContactsGroupId();
		
		public String getErrors();
		
		public void setUngrupedVisible(boolean visible);
		
		public void updateGroupsVisibility();

		public boolean hasHtcAccounts();
	}
