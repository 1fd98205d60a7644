/*
 * Holds a contact's id, raw id and display name, with two emptiness checks and a one-line string
 * form.
 */
package com.ellevel.dao;

	class ContactId {
		
		ContactId () {
		}
		
		Long id;
		
		Long rawId;
		
		String displayName;
		
		/**
		 * Empty when either id is null; isEmptyNoRawId checks only id.
		 */
		public boolean isEmpty() {
			return this.id == null || this.rawId == null;
		}
		
		public boolean isEmptyNoRawId() {
			return this.id == null;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("id:").append(id).append(" rawId:").append(rawId).append(" displayName:").append(displayName);
			return sb.toString();
		}
	}
