/*
 * Holds one SMS message as twelve strings and moves it between a delimited byte record and an HTML
 * table row. printToStream writes the record and fromBytes parses it back in one shared field
 * order: address, body, date, person, protocol, read, seen, service center, status, subject, type,
 * thread id. fromBytes fills this object and returns it. A field that is null when written comes
 * back as an empty string.
 */
package com.ellevel.model;

import android.util.Log;

import com.ellevel.gui.Constans;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * One SMS message, written as a delimited record of 12 fields closed by END_SAFE (SMS backups of
 * version 0 closed records with END).
 */
public class OrgSms {

	/**
	 * Every field stays a string, so values pass through the record unparsed; toHtml is the only
	 * place that interprets one of them, the date.
	 */
	private String address;
	private String body;
	private String date;
	private String person;
	private String protocol;
	private String read;
	private String seen;
	private String serviceCenter;
	private String status;
	private String subject;
	private String type;
	private String threadId;

	/**
	 * Reads the fields in the order printToStream writes them, so the two methods must change
	 * together.
	 */
	public OrgSms fromBytes(byte[] bs) {
		// Once no bytes are left, another nexToken throws NoSuchElementException, which is not
		// caught here. Input with too few fields therefore fails partway, after the earlier fields
		// have already been overwritten.
		ByteTokenizer tok = new ByteTokenizer(bs, Constans.DELIMITER);
		address = new String(tok.nexToken());
		body = new String(tok.nexToken());
		date = new String(tok.nexToken());
		person = new String(tok.nexToken());
		protocol = new String(tok.nexToken());
		read = new String(tok.nexToken());
		seen = new String(tok.nexToken());
		serviceCenter = new String(tok.nexToken());
		status = new String(tok.nexToken());
		subject = new String(tok.nexToken());
		type = new String(tok.nexToken());
		// The twelfth field runs to its DELIMITER or, if none is left, to the end of bs; any bytes
		// after it, such as an END_SAFE marker, are never read.
		threadId = new String(tok.nexToken());
		return this;
	}

	/**
	 * Every field is followed by DELIMITER even when empty, so fromBytes still finds each field in
	 * its position; END_SAFE closes the record. I/O errors are logged, not thrown.
	 */
	public void printToStream(OutputStream out) {
		try {
			// A null or empty field writes no bytes, only its DELIMITER, so it reads back as an
			// empty string: a null address becomes address "" after fromBytes.
			if (StringUtils.isNotEmpty(address))
				out.write(address.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(body))
				out.write(body.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(date))
				out.write(date.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(person))
				out.write(person.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(protocol))
				out.write(protocol.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(read))
				out.write(read.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(seen))
				out.write(seen.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(serviceCenter))
				out.write(serviceCenter.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(status))
				out.write(status.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(subject))
				out.write(subject.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(type))
				out.write(type.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(threadId))
				out.write(threadId.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			out.write(Constans.END_SAFE);
		} catch (UnsupportedEncodingException ex) {
			// Part of the record may already be on the stream when an exception arrives; it is
			// left there and the caller is not told.
			Log.e("ElleVel", ex.getMessage(), ex);
			Utils.log2File(ex.getMessage());
		} catch (IOException ex) {
			Log.e("ElleVel", ex.getMessage(), ex);
			Utils.log2File(ex.getMessage());
		}
	}

	/**
	 * Only address and body count: a message holding just a date or a subject is still empty.
	 */
	public boolean isEmpty() {
		return StringUtils.isEmpty(address) && StringUtils.isEmpty(body);
	}

	/**
	 * One preview table row: the index, the message type, the number, the date and the body.
	 */
	public String toHtml(int index) {
		StringBuilder result = new StringBuilder();
		// Even indices get a light blue row so rows alternate in the table.
		if (index % 2 == 0)
			result.append("<TR style=\"background-color:lightblue;\">");
		else
			result.append("<TR>");
		result.append("<TD style=\"white-space: nowrap\">");
		result.append(index);
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		// escapeHtml turns markup characters into entities, so a body of a<b shows as the text
		// a&lt;b rather than a tag. A null type, address or body leaves its cell empty.
		if (type != null)
			result.append(StringEscapeUtils.escapeHtml(type));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (address != null)
			result.append(StringEscapeUtils.escapeHtml(address));
		result.append("</TD>");
		// StringUtils.isNumeric is true for the empty string, hence the second check. It is false
		// for any sign or decimal point, so such a date leaves the cell blank. Example: "0" shows
		// the start of the epoch in the default time zone. A digit string beyond the long range
		// makes Long.parseLong throw NumberFormatException.
		result.append("<TD style=\"white-space: nowrap\">");
		// date holds epoch milliseconds
		if (StringUtils.isNumeric(date) && StringUtils.isNotEmpty(date))
			result.append(new Date(Long.parseLong(date)).toLocaleString());
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (body != null)
			result.append(StringEscapeUtils.escapeHtml(body));
		result.append("</TD>");
		result.append("</TR>");
		return result.toString();
	}

	///////////////////////// getters / setters

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getPerson() {
		return person;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}

	public String getSeen() {
		return seen;
	}

	public void setSeen(String seen) {
		this.seen = seen;
	}

	public String getServiceCenter() {
		return serviceCenter;
	}

	public void setServiceCenter(String serviceCenter) {
		this.serviceCenter = serviceCenter;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getThreadId() {
		return threadId;
	}

	/**
	 * A null or empty thread id is written by printToStream as an empty field.
	 */
	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}
}
