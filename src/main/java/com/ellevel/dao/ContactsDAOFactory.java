/*
 * Builds ContactsDAOImpl instances from an Activity or a Service, taking the content resolver and
 * the context from the same component.
 */
package com.ellevel.dao;

import android.app.Activity;
import android.app.Service;

	public class ContactsDAOFactory {
		
		public static ContactsDAO getInstance(Activity activity){
	        return new ContactsDAOImpl(activity.getContentResolver(), activity);
	    }
		
		/**
		 * Only the Activity form lets a caller set overwrite.
		 */
		public static ContactsDAO getInstance(Activity activity, boolean overwrite){
	        return new ContactsDAOImpl(activity.getContentResolver(), activity, overwrite);
	    }
		
		public static ContactsDAO getInstance(Service service){
	        return new ContactsDAOImpl(service.getContentResolver(), service);
	    }
	}
