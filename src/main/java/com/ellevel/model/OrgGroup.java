/*
 * Holds one contact group as twelve text fields and converts it to and from a flat byte record.
 * fromBytes fills the fields in a fixed order from delimiter-separated tokens. printToStream
 * writes them back in that same order as UTF-8, each followed by Constans.DELIMITER, and closes
 * the record with Constans.END, so both methods must list the fields identically. toString and
 * toHtml render the fields for logs and for an HTML table row. isEmpty and isSystemGroup classify
 * a group by its title and systemId.
 */
package com.ellevel.model;

import android.util.Log;

import com.ellevel.gui.Constans;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;

public class OrgGroup implements Serializable {
	
	/**
	 * A fixed version id keeps Java serialization of stored instances compatible; it does not
	 * change by itself when fields are added or removed.
	 */
	private static final long serialVersionUID = 2946465578349408375L;
	
	private String id;
	private String title;
	private String autoAdd;
	private String accountName;
	private String accountType;
	private String dataSet; 
	private String deleted;
	private String favorites;
	private String readOnly;
	private String visible;
	private String notes;
	private String systemId;
	
	
	public OrgGroup() {
	}

	
	/**
	 * Fills this instance in place and returns it, so a caller can write new
	 * OrgGroup().fromBytes(row). Tokens are consumed strictly in order, so moving any line here
	 * changes which field receives which column.
	 */
	public  OrgGroup fromBytes(byte[] row){

		ByteTokenizer tok = new ByteTokenizer(row, Constans.DELIMITER);

		// Token bytes are decoded with the platform default charset, while printToStream encodes
		// with UTF-8 by name.
		id = new String(tok.nexToken());
		
		title = new String(tok.nexToken());
		
		autoAdd = new String(tok.nexToken());
		
		accountName = new String(tok.nexToken());
		
		accountType = new String(tok.nexToken());
		
		dataSet = new String(tok.nexToken());
		
		deleted = new String(tok.nexToken());
		
		favorites = new String(tok.nexToken());
		
		readOnly = new String(tok.nexToken());
		
		visible = new String(tok.nexToken());
		
		notes = new String(tok.nexToken());
		
		systemId = new String(tok.nexToken());
		
		return this;
	}
	
	
	
	/**
	 * Writes one record: each field's UTF-8 bytes followed by Constans.DELIMITER, then
	 * Constans.END. Null and empty fields both give an empty column, so twelve delimiters are
	 * always written and columns keep their positions; a group with only title "Work" starts with
	 * DELIMITER, Work, DELIMITER.
	 */
	public void printToStream(OutputStream stream){
		
		try{

			// The isNotEmpty guard skips null as well as empty strings, so a null field never
			// reaches getBytes.
			if(StringUtils.isNotEmpty(id)) stream.write(id.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(title)) stream.write(title.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(autoAdd)) stream.write(autoAdd.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(accountName)) stream.write(accountName.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(accountType)) stream.write(accountType.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(dataSet)) stream.write(dataSet.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(deleted)) stream.write(deleted.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(favorites)) stream.write(favorites.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(readOnly)) stream.write(readOnly.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(visible)) stream.write(visible.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(notes)) stream.write(notes.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(systemId)) stream.write(systemId.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);

			// END follows the delimiter of the last field, so every record ends with DELIMITER
			// then END.
			stream.write(Constans.END);

		}catch(UnsupportedEncodingException e){
			// Failures are logged to Logcat and to a file and not rethrown, so the caller is not
			// told and any bytes already written stay in the stream.
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}catch(IOException ie){
			Log.e("ElleVel", ie.getMessage(), ie);
			Utils.log2File(ie.getMessage());
		}
	}
	
	
	public boolean isEmpty(){
		// A group counts as empty when its title is null or empty, whatever the other fields hold.
		return StringUtils.isEmpty(title);
	}
	
	
	public boolean isSystemGroup(){
		// Any non-empty systemId gives true; null and empty both give false.
		return !StringUtils.isEmpty(systemId);
	}
	
	
	
	
	@Override
	public String toString() {
		
		// Covers nine of the twelve fields, leaving out accountName, accountType and dataSet; null
		// fields print as the text null.
		String str_id = "id " + id + "\n";
		
		String str_title = "title " + title + "\n";
		
		String str_autoAdd = "autoAdd " + autoAdd + "\n";
		
		String str_deleted = "deleted " + deleted + "\n";
		
		String str_favorites = "favorites " + favorites + "\n";
		
		String str_readOnly = "readOnly " + readOnly + "\n";
		
		String str_visible = "visible " + visible + "\n";
		
		String str_notes = "notes " + notes + "\n";
		
		String str_systemId = "systemId " + systemId + "\n";
		
		
		return str_id + str_title + str_autoAdd + str_deleted + str_favorites
				+ str_readOnly + str_visible + str_notes + str_systemId;
	}
	
	
	public String toHtml(){
		
		StringBuilder builder = new StringBuilder();
		// Builds one table row of eight nowrap cells, title through systemId, without the id and
		// account fields; values are appended as they are, so a null shows as null.
		builder.append("<TR>");
		builder.append("<TD style=\"white-space: nowrap\">");
		builder.append(title);
		builder.append("</TD>");
		builder.append("<TD style=\"white-space: nowrap\">");
		builder.append(autoAdd);
		builder.append("</TD>");
		builder.append("<TD style=\"white-space: nowrap\">");
		builder.append(deleted);
		builder.append("</TD>");
		builder.append("<TD style=\"white-space: nowrap\">");
		builder.append(favorites);
		builder.append("</TD>");
		builder.append("<TD style=\"white-space: nowrap\">");
		builder.append(readOnly);
		builder.append("</TD>");
		builder.append("<TD style=\"white-space: nowrap\">");
		builder.append(visible);
		builder.append("</TD>");
		builder.append("<TD style=\"white-space: nowrap\">");
		builder.append(notes);
		builder.append("</TD>");
		builder.append("<TD style=\"white-space: nowrap\">");
		builder.append(systemId);
		builder.append("</TD>");
		builder.append("</TR>");
		
		return builder.toString();
	}
	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getDataSet() {
		return dataSet;
	}

	public void setDataSet(String dataSet) {
		this.dataSet = dataSet;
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
