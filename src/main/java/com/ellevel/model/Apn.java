/*
 * Holds one carrier access point setting as 19 strings and moves it between three forms.
 * printToStream writes it as a record of UTF-8 fields, each closed by DELIMITER, with END after
 * the last. fromBytes fills this object from such a record's bytes and returns it for chaining.
 * toHtml renders selected fields as one preview table row. isEmpty tells a record with no name and
 * no APN string apart from a used one.
 */
package com.ellevel.model;

import android.content.Context;
import android.util.Log;

import com.ellevel.gui.Constans;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * One access point (APN) of the carriers table, written as a delimited record of 19 fields closed by
 * END.
 */
public class Apn {

	/**
	 * id is written first in the record but, like numeric, roaming_protocol and current, never
	 * appears in toHtml.
	 */
	private String id;
	private String name;
	private String apn;
	private String proxy;
	private String port;
	private String user;
	private String server;
	private String password;
	private String mmsc;
	private String mmsproxy;
	private String mmsport;
	private String mcc;
	private String mnc;
	private String numeric;
	private String type;
	private String authtype;
	private String protocol;
	private String roaming_protocol;
	private String current;

	/**
	 * Reads the fields in the order printToStream writes them, so the two methods must change
	 * together.
	 */
	public Apn fromBytes(byte[] bs) {
		// The reads below take the fields strictly in record order, so reordering or dropping one
		// shifts every later field into the wrong member.
		ByteTokenizer tok = new ByteTokenizer(bs, Constans.DELIMITER);
		// A field written empty comes back as an empty string rather than null, so after a round
		// trip null and empty can no longer be told apart.
		id = new String(tok.nexToken());
		name = new String(tok.nexToken());
		apn = new String(tok.nexToken());
		proxy = new String(tok.nexToken());
		port = new String(tok.nexToken());
		user = new String(tok.nexToken());
		server = new String(tok.nexToken());
		password = new String(tok.nexToken());
		mmsc = new String(tok.nexToken());
		mmsproxy = new String(tok.nexToken());
		mmsport = new String(tok.nexToken());
		mcc = new String(tok.nexToken());
		mnc = new String(tok.nexToken());
		numeric = new String(tok.nexToken());
		type = new String(tok.nexToken());
		authtype = new String(tok.nexToken());
		protocol = new String(tok.nexToken());
		roaming_protocol = new String(tok.nexToken());
		current = new String(tok.nexToken());
		// Returns this so a new Apn can be created and filled in one expression.
		return this;
	}

	/**
	 * Every field is followed by DELIMITER even when empty, so fromBytes still finds each field in
	 * its position; END closes the record. I/O errors are logged, not thrown.
	 */
	public void printToStream(OutputStream out, List<String> filesToZip) {
		try {
			// A null or empty id writes no bytes, but the delimiter after it still goes out; the
			// same pattern repeats for each field.
			if (StringUtils.isNotEmpty(id))
				out.write(id.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(name))
				out.write(name.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(apn))
				out.write(apn.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(proxy))
				out.write(proxy.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(port))
				out.write(port.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(user))
				out.write(user.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(server))
				out.write(server.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(password))
				out.write(password.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(mmsc))
				out.write(mmsc.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(mmsproxy))
				out.write(mmsproxy.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(mmsport))
				out.write(mmsport.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(mcc))
				out.write(mcc.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(mnc))
				out.write(mnc.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(numeric))
				out.write(numeric.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(type))
				out.write(type.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(authtype))
				out.write(authtype.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(protocol))
				out.write(protocol.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(roaming_protocol))
				out.write(roaming_protocol.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			// current is the last field, and its delimiter is still written, so the record is 19
			// fields each closed by DELIMITER, then END.
			if (StringUtils.isNotEmpty(current))
				out.write(current.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			out.write(Constans.END);
		} catch (UnsupportedEncodingException ex) {
			// UnsupportedEncodingException is a subclass of IOException, so its catch has to come
			// first; both are logged alike. On a failure, the bytes already written stay in the
			// stream and no END follows.
			Log.e("ElleVel", ex.getMessage(), ex);
			Utils.log2File(ex.getMessage());
		} catch (IOException ex) {
			Log.e("ElleVel", ex.getMessage(), ex);
			Utils.log2File(ex.getMessage());
		}
	}

	/**
	 * Only name and apn decide emptiness; a record with just a proxy or an mcc set still counts as
	 * empty.
	 */
	public boolean isEmpty() {
		return StringUtils.isEmpty(name) && StringUtils.isEmpty(apn);
	}

	/**
	 * One preview table row: the index, then the columns of the preview table's header.
	 */
	public String toHtml(int index, Context context) {
		// Builds 16 cells: with index 3 the row starts with a plain <TR> and its first cell holds
		// 3, while with index 4 the row is light blue.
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
		// A null field leaves an empty cell, and escapeHtml keeps markup characters in values from
		// breaking the table, e.g. "a<b" becomes "a&lt;b".
		if (name != null)
			result.append(StringEscapeUtils.escapeHtml(name));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (apn != null)
			result.append(StringEscapeUtils.escapeHtml(apn));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (proxy != null)
			result.append(StringEscapeUtils.escapeHtml(proxy));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (port != null)
			result.append(StringEscapeUtils.escapeHtml(port));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (user != null)
			result.append(StringEscapeUtils.escapeHtml(user));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		// Unlike the record order, the cells put password before server and, further on, authtype
		// before type, so the two orders cannot be shared.
		if (password != null)
			result.append(StringEscapeUtils.escapeHtml(password));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (server != null)
			result.append(StringEscapeUtils.escapeHtml(server));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (mmsc != null)
			result.append(StringEscapeUtils.escapeHtml(mmsc));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (mmsproxy != null)
			result.append(StringEscapeUtils.escapeHtml(mmsproxy));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (mmsport != null)
			result.append(StringEscapeUtils.escapeHtml(mmsport));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (mcc != null)
			result.append(StringEscapeUtils.escapeHtml(mcc));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (mnc != null)
			result.append(StringEscapeUtils.escapeHtml(mnc));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (authtype != null)
			result.append(StringEscapeUtils.escapeHtml(authtype));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (type != null)
			result.append(StringEscapeUtils.escapeHtml(type));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (protocol != null)
			result.append(StringEscapeUtils.escapeHtml(protocol));
		result.append("</TD>");
		result.append("</TR>");
		return result.toString();
	}

	///////////////////////// getters / setters

	public String getId() {
		// Getters return the stored reference; after fromBytes it is a non-null string, while a
		// setter may leave null.
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * name and apn are the two values isEmpty looks at, so setting either to a non-empty string
	 * makes the record count as used.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getApn() {
		return apn;
	}

	public void setApn(String apn) {
		this.apn = apn;
	}

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMmsc() {
		return mmsc;
	}

	public void setMmsc(String mmsc) {
		this.mmsc = mmsc;
	}

	public String getMmsproxy() {
		return mmsproxy;
	}

	public void setMmsproxy(String mmsproxy) {
		this.mmsproxy = mmsproxy;
	}

	public String getMmsport() {
		return mmsport;
	}

	public void setMmsport(String mmsport) {
		this.mmsport = mmsport;
	}

	public String getMcc() {
		return mcc;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public String getMnc() {
		return mnc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	public String getNumeric() {
		return numeric;
	}

	public void setNumeric(String numeric) {
		this.numeric = numeric;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAuthtype() {
		return authtype;
	}

	public void setAuthtype(String authtype) {
		this.authtype = authtype;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getRoaming_protocol() {
		return roaming_protocol;
	}

	public void setRoaming_protocol(String roaming_protocol) {
		this.roaming_protocol = roaming_protocol;
	}

	/**
	 * current is read last by fromBytes and written last before END by printToStream.
	 */
	public String getCurrent() {
		return current;
	}

	public void setCurrent(String current) {
		this.current = current;
	}

}
