package com.ellevel.dao;

import com.ellevel.model.OrgMms;
import com.ellevel.model.OrgSms;

	/**
	 * SMS and MMS have parallel count, open, check, read, move and close methods. push takes
	 * fastMode per call rather than at construction.
	 */
	public interface MessagingDAO {
		
		public int getSmsAmount();
		
		public int getMmsAmount();
		
		public boolean openSmsCursosr();
		
		public boolean openMmsCursosr();
		
		public void checkSmsColumns();
		
		public void checkMmsColumns();

		public OrgSms getCurrentSmsFormCursor();
		
		public OrgMms getCurrentMmsFormCursor();
		
		public boolean moveToNextSmsCursorPosition();
		
		public boolean moveToNextMmsCursorPosition();
		
		public boolean closeSmsCursor();
		
		public boolean closeMmsCursor();
		
		public boolean push(OrgSms sms, boolean fastMode);
		
		public boolean push(OrgMms mms, boolean fastMode);
		
		public String getErrors();
		
		public void getConversation();
		
		public void updateThreads();
		
		public void updateMmsThreads();
		
		public void initializeCache();
	}
