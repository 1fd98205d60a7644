/*
 * Holds one call-log record as strings, turns it into a delimiter-separated byte record, and
 * renders it as an HTML table row. write emits 26 fields in a fixed order, each followed by
 * Constans.DELIMITER, then Constans.END. When photo bytes are present, write first saves them to a
 * backup file, adds that file's URI to the caller's list and puts the URI in the last field. parse
 * reads back the first eight fields in the same order, so the two methods must keep that order in
 * step.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.ellevel.R;
import com.ellevel.gui.Constans;
import com.ellevel.utils.ByteTokenizer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class CallLogEntry implements Serializable{

	private static final long serialVersionUID = -1813688819030157657L;
	/**
	 * cachedName through type are the fields parse fills, toString prints and toHtmlRow shows;
	 * they hold raw text, including the date in epoch milliseconds and the duration in seconds.
	 */
	private String	cachedName;
	private String	cachedNumber;
	private String	cachedNumberType;
	private String	date;
	private String	duration;
	private String	newCall;
	private String	number;
	private String	type;
	/**
	 * normalizedNumber through contactId are set only through setters and are read only by write.
	 */
	private String	normalizedNumber;
	private String	countryIso;
	private String	geocode;
	private String	carrierName;
	private String	simName;
	private String	accountId;
	private String	subscriptionId;
	private String	voicemailUri;
	private String	photoId;
	private String	lookupUri;
	private String	contactId;
	
	/**
	 * filePath also decides the photo file name in buildFileName; context is what write passes to
	 * the backup writer when it saves photo bytes.
	 */
	private String	filePath;
	private String	thumbnail;
	private Context	context;
	
	private String	sourceName;
	private String	sourceType;
	private String	mimeType;
	private String	fileSuffix;
	/**
	 * When non-null, write stores these bytes in a separate backup file and puts that file's URI
	 * in the record, not the bytes themselves.
	 */
	private byte[]	photoData;
	
	/**
	 * Shared by every instance in the process and never reset here; it starts at 0, so the first
	 * generated photo name is "1".
	 */
	private static int	fileCounter;
	
	private static final int MAX_DIGITS = 8;
	private static final int MAX_TEXT = 25;
	
	
	/**
	 * The context is kept for write, which needs it to save photo data; toHtmlRow takes its own
	 * Context argument instead.
	 */
	public CallLogEntry(Context context) {
		this.context = context;
	}
	
	/**
	 * Splits source on Constans.DELIMITER and assigns the first eight tokens in the order write
	 * emits them. Fields after type keep their earlier values, and this instance is returned so
	 * calls can be chained.
	 */
	public CallLogEntry parse(byte [] source, int count) {
		ByteTokenizer tok = new ByteTokenizer(source, Constans.DELIMITER);
		this.cachedName = new String(tok.nexToken());
		this.cachedNumber = new String(tok.nexToken());
		this.cachedNumberType = new String(tok.nexToken());
		this.date = new String(tok.nexToken());
		this.duration = new String(tok.nexToken());
		this.newCall = new String(tok.nexToken());
		this.number = new String(tok.nexToken());
		this.type = new String(tok.nexToken());
		return this;
	}
	
	/**
	 * Writes the record as UTF-8 text; a null or empty field still gets its delimiter, so every
	 * record has the same 26 positions. For example, an entry with only number "555" and type "2"
	 * starts with six delimiters, then 555, a delimiter, 2 and a delimiter. files must accept
	 * additions whenever photoData is set.
	 */
	public void write(final OutputStream outStream, final List<String> files) {
		try {
			if (StringUtils.isNotEmpty(this.cachedName)) {
				outStream.write(this.cachedName.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.cachedNumber)) {
				outStream.write(this.cachedNumber.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.cachedNumberType)) {
				outStream.write(this.cachedNumberType.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.date)) {
				outStream.write(this.date.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.duration)) {
				outStream.write(this.duration.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.newCall)) {
				outStream.write(this.newCall.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.number)) {
				outStream.write(this.number.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.type)) {
				outStream.write(this.type.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.normalizedNumber)) {
				outStream.write(this.normalizedNumber.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.countryIso)) {
				outStream.write(this.countryIso.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.geocode)) {
				outStream.write(this.geocode.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.carrierName)) {
				outStream.write(this.carrierName.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.simName)) {
				outStream.write(this.simName.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.accountId)) {
				outStream.write(this.accountId.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.subscriptionId)) {
				outStream.write(this.subscriptionId.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.voicemailUri)) {
				outStream.write(this.voicemailUri.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.photoId)) {
				outStream.write(this.photoId.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.lookupUri)) {
				outStream.write(this.lookupUri.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.contactId)) {
				outStream.write(this.contactId.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.filePath)) {
				outStream.write(this.filePath.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.thumbnail)) {
				outStream.write(this.thumbnail.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.sourceName)) {
				outStream.write(this.sourceName.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.sourceType)) {
				outStream.write(this.sourceType.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.mimeType)) {
				outStream.write(this.mimeType.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			if (StringUtils.isNotEmpty(this.fileSuffix)) {
				outStream.write(this.fileSuffix.getBytes("UTF-8"));
			}
			outStream.write (Constans.DELIMITER);
			// photo bytes are saved to a separate file and referenced by URI
			if (this.photoData != null) {
				// The bytes are handed to the backup writer before the URI is added to files and
				// to the record.
				String fileName = buildFileName();
				BackupFileUtils.writeBytesToBackupDir(this.photoData, fileName, this.context);
				String fileUri = "file://" + fileName;
				files.add(fileUri);
				outStream.write(fileUri.getBytes("UTF-8"));
			}
			// This delimiter closes the photo field even when there is no photo, keeping it as the
			// 26th position before END.
			outStream.write (Constans.DELIMITER);
			outStream.write (Constans.END);
		} catch (UnsupportedEncodingException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		}
	}
	
	/**
	 * When filePath contains a slash, uses its last segment with the leading '/':
	 * "/sdcard/DCIM/p.jpg" gives "/p.jpg". Otherwise, including a null or empty path, it bumps the
	 * shared counter and uses the new value, so successive calls give "1", "2" and so on.
	 */
	private String buildFileName() {
		String nameStem = null;
		if (StringUtils.isNotEmpty(this.filePath) && this.filePath.indexOf('/') > -1) {
			nameStem = this.filePath.substring(this.filePath.lastIndexOf('/'));
		} else {
			++CallLogEntry.fileCounter;
			nameStem = Integer.toString(CallLogEntry.fileCounter);
		}
		return nameStem;
	}
	
	/**
	 * True only when both date and number are null or empty; either one alone makes the entry
	 * non-blank.
	 */
	public boolean isBlank() {
		return StringUtils.isEmpty(this.date) && StringUtils.isEmpty(this.number);
	}
	
	/**
	 * Lists only the eight fields parse fills; null fields print as the text "null".
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("cachedName ").append(this.cachedName).append("\n");
		result.append("cachedNumber ").append(this.cachedNumber).append("\n");
		result.append("cachedNumberType ").append(this.cachedNumberType).append("\n");
		result.append("date ").append(this.date).append("\n");
		result.append("duration ").append(this.duration).append("\n");
		result.append("newCall ").append(this.newCall).append("\n");
		result.append("number ").append(this.number).append("\n");
		result.append("type ").append(this.type).append("\n");
		return result.toString();
	}

	/**
	 * Builds a row of index, cached name, number, date, duration and call type. Rows with an even
	 * index get a light blue background; any index whose remainder by 2 is not zero, including
	 * negative odd ones, gets none.
	 */
	public String toHtmlRow(int index, Context context) {
		StringBuffer result = new StringBuffer();
		
		if (index % 2 == 0) { 
			result.append("<TR style=\"background-color:lightblue;\">");
		} else {
			result.append("<TR>");
		}
				
		result.append("<TD style=\"white-space: nowrap\">");
		result.append(index);
		result.append("</TD>");
		
		// Cached name
		result.append("<TD style=\"white-space: nowrap\">");
		result.append(StringEscapeUtils.escapeHtml(this.cachedName));
		result.append("</TD>");
		
		// Number
		result.append("<TD style=\"white-space: nowrap\">");
		// StringUtils.length counts null as 0. A number of two characters or fewer falls back to
		// cachedNumber under the same rule, and the cell stays empty if neither is longer than
		// two.
		if (StringUtils.length(this.number) > 2) {
			result.append(StringEscapeUtils.escapeHtml(this.number));
		} else if (StringUtils.length(this.cachedNumber) > 2) {
			result.append(StringEscapeUtils.escapeHtml(this.cachedNumber));
		}
		result.append("</TD>");
		
		// Date
		result.append("<TD style=\"white-space: nowrap\">");
		// date must hold epoch milliseconds as decimal digits; it is parsed to a Long and shown in
		// the device's default locale.
		if (StringUtils.isNotEmpty(this.date)) {
			result.append(new Date(new Long(this.date)).toLocaleString());
		}
		result.append("</TD>");
		
		// A null or non-numeric duration is swallowed and treated as zero, so the cell reads
		// 0:00:00.
		int i_duration = 0;
		try {
			i_duration = Integer.parseInt(this.duration);
		} catch (Exception e) {
		}
		result.append("<TD style=\"white-space: nowrap\">");
		// Splits the seconds into hours, minutes and seconds: 3725 gives 1:02:05. Hours are not
		// capped, so 90000 gives 25:00:00.
		result.append(String.format("%d:%02d:%02d", i_duration / 3600, (i_duration % 3600) / 60, i_duration % 60));
		result.append("</TD>");
		
		// Type codes 1 to 4 map to localized labels; any other value adds no cell, so that row has
		// five cells instead of six.
		if ("1".equals(this.type)) {
			result.append("<TD style=\"white-space: nowrap\">");
			result.append(context.getResources().getString(R.string.previewCallIncoming)); // Incoming
			result.append("</TD>");
		} else if ("2".equals(this.type)) {
			result.append("<TD style=\"white-space: nowrap\">");
			result.append(context.getResources().getString(R.string.previewCallOutgoing)); // Outgoing
			result.append("</TD>");
		} else if ("3".equals(this.type)) {
			result.append("<TD style=\"white-space: nowrap\">");
			result.append(context.getResources().getString(R.string.previewCallMissed)); // Missed
			result.append("</TD>");
		} else if ("4".equals(this.type)) {
			result.append("<TD style=\"white-space: nowrap\">");
			result.append(context.getResources().getString(R.string.previewCallVoicemail)); // Voicemail
			result.append("</TD>");
		}
		result.append("</TR>");
		return result.toString();
	}

	/**
	 * The accessors below store and return values as given, with no checks or conversion.
	 */
	public Context getContext() {
		return this.context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getCachedName() {
		return this.cachedName;
	}

	public void setCachedName(String cachedName) {
		this.cachedName = cachedName;
	}

	public String getCachedNumber() {
		return this.cachedNumber;
	}

	public void setCachedNumber(String cachedNumber) {
		this.cachedNumber = cachedNumber;
	}

	public String getCachedNumberType() {
		return this.cachedNumberType;
	}

	public void setCachedNumberType(String cachedNumberType) {
		this.cachedNumberType = cachedNumberType;
	}

	public String getDate() {
		return this.date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDuration() {
		return this.duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getNewCall() {
		return this.newCall;
	}

	public void setNewCall(String newCall) {
		this.newCall = newCall;
	}

	public String getNumber() {
		return this.number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNormalizedNumber() {
		return this.normalizedNumber;
	}

	public void setNormalizedNumber(String normalizedNumber) {
		this.normalizedNumber = normalizedNumber;
	}

	public String getCountryIso() {
		return this.countryIso;
	}

	public void setCountryIso(String countryIso) {
		this.countryIso = countryIso;
	}

	public String getGeocode() {
		return this.geocode;
	}

	public void setGeocode(String geocode) {
		this.geocode = geocode;
	}

	public String getCarrierName() {
		return this.carrierName;
	}

	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}

	public String getSimName() {
		return this.simName;
	}

	public void setSimName(String simName) {
		this.simName = simName;
	}

	public String getAccountId() {
		return this.accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getSubscriptionId() {
		return this.subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public String getVoicemailUri() {
		return this.voicemailUri;
	}

	public void setVoicemailUri(String voicemailUri) {
		this.voicemailUri = voicemailUri;
	}

	public String getPhotoId() {
		return this.photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	public String getLookupUri() {
		return this.lookupUri;
	}

	public void setLookupUri(String lookupUri) {
		this.lookupUri = lookupUri;
	}

	public String getContactId() {
		return this.contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getThumbnail() {
		return this.thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getSourceName() {
		return this.sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getSourceType() {
		return this.sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getFileSuffix() {
		return this.fileSuffix;
	}

	public void setFileSuffix(String fileSuffix) {
		this.fileSuffix = fileSuffix;
	}

	public byte[] getPhotoData() {
		return this.photoData;
	}

	/**
	 * The array is stored by reference, so write saves the bytes as they are when write runs, not
	 * when this setter was called.
	 */
	public void setPhotoData(byte[] photoData) {
		this.photoData = photoData;
	}

}
