/*
 * Turns one browser bookmark or history entry into a delimited byte record and back, and into a
 * row of the HTML preview. printToStream writes the nine text fields in a fixed order, each closed
 * by DELIMITER, then END. fromBytes reads them back in that same order through ByteTokenizer.
 * toHtml shows only some of the fields and escapes them.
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
 * One browser bookmark or history entry, written as a delimited record closed by END. The icon fields
 * hold the names of the attachment files the icons were written to.
 */
public class Bookmark {

	private Context context;

	private String title;
	private String url;
	private String visits;
	private String date;
	private String created;
	private String bookmark;
	private String favicon;
	private String thumbnail;
	private String touchIcon;

	public Bookmark(Context context) {
		this.context = context;
	}

	/**
	 * Reads the fields in the order printToStream writes them, so the two methods must change
	 * together.
	 */
	public Bookmark fromBytes(byte[] bs) {
		ByteTokenizer tok = new ByteTokenizer(bs, Constans.DELIMITER);
		// Each nexToken call takes the next field, so the order of these lines is the record's
		// layout: title first, touchIcon ninth.
		title = new String(tok.nexToken());
		url = new String(tok.nexToken());
		visits = new String(tok.nexToken());
		date = new String(tok.nexToken());
		created = new String(tok.nexToken());
		bookmark = new String(tok.nexToken());
		favicon = new String(tok.nexToken());
		thumbnail = new String(tok.nexToken());
		touchIcon = new String(tok.nexToken());
		return this;
	}

	public void printToStream(OutputStream out, List<String> filesToZip) {
		try {
			// A null or empty field writes no bytes but still gets its DELIMITER, so later fields
			// keep their places. For example, title "News" with a null url gives News, DELIMITER,
			// DELIMITER, and fromBytes still finds visits as the third token.
			if (StringUtils.isNotEmpty(title))
				out.write(title.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(url))
				out.write(url.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(visits))
				out.write(visits.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(date))
				out.write(date.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(created))
				out.write(created.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(bookmark))
				out.write(bookmark.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(favicon))
				out.write(favicon.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(thumbnail))
				out.write(thumbnail.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			if (StringUtils.isNotEmpty(touchIcon))
				out.write(touchIcon.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			// END follows the ninth DELIMITER and marks where this record stops.
			out.write(Constans.END);
		} catch (UnsupportedEncodingException ex) {
			Log.e("ElleVel", ex.getMessage(), ex);
			Utils.log2File(ex.getMessage());
		} catch (IOException ex) {
			Log.e("ElleVel", ex.getMessage(), ex);
			Utils.log2File(ex.getMessage());
		}
	}

	public boolean isEmpty() {
		// Only title and url count here: an entry that has visits or icon names but neither of
		// these is still empty.
		return StringUtils.isEmpty(title) && StringUtils.isEmpty(url);
	}

	/**
	 * One preview table row: the index, then the columns of the preview table's header.
	 */
	public String toHtml(int index, Context context) {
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
		// A null field leaves an empty cell. The text is HTML-escaped, so a title holding < or &
		// shows as text. Date, created and the icon names are not shown.
		if (title != null)
			result.append(StringEscapeUtils.escapeHtml(title));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (url != null)
			result.append(StringEscapeUtils.escapeHtml(url));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (visits != null)
			result.append(StringEscapeUtils.escapeHtml(visits));
		result.append("</TD>");
		result.append("<TD style=\"white-space: nowrap\">");
		if (bookmark != null)
			result.append(StringEscapeUtils.escapeHtml(bookmark));
		result.append("</TD>");
		result.append("</TR>");
		return result.toString();
	}

}
