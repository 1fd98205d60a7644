/*
 * Holds one call-log entry as strings plus optional attachment bytes, and converts it between a
 * delimiter-separated byte record, an HTML table row and plain getters and setters. printToStream
 * writes the 25 text fields in a fixed order, each followed by Constans.DELIMITER, then an
 * attachment file name and Constans.END. It saves the attachment bytes through
 * Utils.writeAttachment and adds the name to the caller's filesToZip list. fromBytes reads the
 * same order back and, for full-length records, loads the attachment through Utils.readAttachment,
 * so both methods rely on the Context given to the constructor or setContext. toHtml renders the
 * entry as one row of a preview table.
 */
package com.ellevel.model;

import android.content.Context;
import android.util.Log;

import com.ellevel.R;
import com.ellevel.gui.Constans;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class OrgCall implements Serializable {

   private static final long serialVersionUID = -1813688819030157657L;

   /**
    * Field count of the older records: the eight leading fields, from cachedName through type.
    */
   private static final int V1_FIELDS = 8;

   /**
    * Field count of a full record: the 25 text fields from cachedName through state that
    * printToStream writes before the attachment name. fromBytes reads the later seventeen fields
    * and the name only when its fields argument reaches this value.
    */
   private static final int V2_FIELDS = 25;

   /**
    * Shared by every instance of the class. getAttachementName pre-increments it, so the first
    * generated name in a process is "1", the next "2", and so on. Being static and held only in
    * memory, it starts again from 0 whenever the class is loaded anew.
    */
   private static int counter = 0;

   /**
    * Used by fromBytes and printToStream to read and write attachment files, so it must be set
    * before either of them handles an entry with an attachment.
    */
   private Context context;

   private String cachedName;

   private String cachedNumber;

   private String cachedNumberType;

   private String date;

   private String duration;

   private String newCall;

   private String number;

   private String type;

   private String numberType;

   private String numberLabel;

   private String countryIso;

   private String voicemailUri;

   private String isRead;

   private String geocodedLocation;

   private String lookupUri;

   private String matchedNumber;

   private String normalizedNumber;

   private String photoId;

   private String formattedNumber;

   /**
    * Path-like text; getAttachementName cuts the attachment file name out of it at its last slash.
    */
   private String _data;

   private String hasContent;

   private String mimeType;

   private String sourceData;

   private String sourcePackage;

   private String state;

   /**
    * Raw attachment bytes. A null value means there is no attachment, and printToStream then
    * leaves the name slot empty.
    */
   private byte[] data;

   public OrgCall(Context context) {
      this.context = context;
   }

   /**
    * Reads the tokens in the same order printToStream writes them. The order must stay in step
    * with printToStream, or values land in the wrong fields. Records of V1_FIELDS hold only the
    * first eight; records of V2_FIELDS also hold the later fields and the attachment name, whose
    * file is read back into data.
    */
   public OrgCall fromBytes(byte[] dest, int fields) {
      // Tokens are taken strictly in sequence, and nothing checks how many remain, so the fields
      // argument decides whether the later tokens are read, not the content of dest.
      ByteTokenizer tokenizer = new ByteTokenizer(dest, Constans.DELIMITER);

      // For a record whose fields value is below V2_FIELDS, such as V1_FIELDS (8), only these
      // eight fields are set. The other fields keep whatever this object already held, which is
      // null on a new instance.
      this.cachedName = new String(tokenizer.nexToken());
      this.cachedNumber = new String(tokenizer.nexToken());
      this.cachedNumberType = new String(tokenizer.nexToken());
      this.date = new String(tokenizer.nexToken());
      this.duration = new String(tokenizer.nexToken());
      this.newCall = new String(tokenizer.nexToken());
      this.number = new String(tokenizer.nexToken());
      this.type = new String(tokenizer.nexToken());
      if (fields >= V2_FIELDS) {
         this.numberType = new String(tokenizer.nexToken());
         this.numberLabel = new String(tokenizer.nexToken());
         this.countryIso = new String(tokenizer.nexToken());
         this.voicemailUri = new String(tokenizer.nexToken());
         this.isRead = new String(tokenizer.nexToken());
         this.geocodedLocation = new String(tokenizer.nexToken());
         this.lookupUri = new String(tokenizer.nexToken());
         this.matchedNumber = new String(tokenizer.nexToken());
         this.normalizedNumber = new String(tokenizer.nexToken());
         this.photoId = new String(tokenizer.nexToken());
         this.formattedNumber = new String(tokenizer.nexToken());
         this._data = new String(tokenizer.nexToken());
         this.hasContent = new String(tokenizer.nexToken());
         this.mimeType = new String(tokenizer.nexToken());
         this.sourceData = new String(tokenizer.nexToken());
         this.sourcePackage = new String(tokenizer.nexToken());
         this.state = new String(tokenizer.nexToken());
         String name = new String(tokenizer.nexToken());
         if (name.length() > 0) {
            this.data = Utils.readAttachment(name, context);
         }
      }

      // Returns this same object, now filled in, so the call can be chained onto the constructor.
      return this;
   }

   /**
    * Every field is written even when it has no value: a null or empty field emits only the
    * delimiter, which keeps each later field at the position fromBytes expects. For example, a
    * null cachedName followed by cachedNumber "555" starts the record with DELIMITER, "555",
    * DELIMITER.
    */
   public void printToStream(OutputStream out, List<String> filesToZip) {
      try {
         if (StringUtils.isNotEmpty(cachedName)) {
            out.write(cachedName.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(cachedNumber)) {
            out.write(cachedNumber.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(cachedNumberType)) {
            out.write(cachedNumberType.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(date)) {
            out.write(date.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(duration)) {
            out.write(duration.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(newCall)) {
            out.write(newCall.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(number)) {
            out.write(number.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(type)) {
            out.write(type.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(numberType)) {
            out.write(numberType.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(numberLabel)) {
            out.write(numberLabel.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(countryIso)) {
            out.write(countryIso.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(voicemailUri)) {
            out.write(voicemailUri.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(isRead)) {
            out.write(isRead.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(geocodedLocation)) {
            out.write(geocodedLocation.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(lookupUri)) {
            out.write(lookupUri.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(matchedNumber)) {
            out.write(matchedNumber.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(normalizedNumber)) {
            out.write(normalizedNumber.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(photoId)) {
            out.write(photoId.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(formattedNumber)) {
            out.write(formattedNumber.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(_data)) {
            out.write(_data.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(hasContent)) {
            out.write(hasContent.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(mimeType)) {
            out.write(mimeType.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(sourceData)) {
            out.write(sourceData.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (StringUtils.isNotEmpty(sourcePackage)) {
            out.write(sourcePackage.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         // state is the 25th text field. The attachment name slot follows its delimiter.
         if (StringUtils.isNotEmpty(state)) {
            out.write(state.getBytes("UTF-8"));
         }
         out.write(Constans.DELIMITER);

         if (data != null) {
            String name = getAttachementName();
            Utils.writeAttachment(data, name, context);
            // write name of file so we can read it when restoring backup
            name = "file://" + name;
            filesToZip.add(name);
            out.write(name.getBytes("UTF-8"));
         }
         // write last empty field
         out.write(Constans.DELIMITER);
         // The name slot is closed by a delimiter whether it is empty or not, so every record
         // carries 26 delimiters before END marks its end.
         out.write(Constans.END);
      } catch (UnsupportedEncodingException e) {
         // Encoding and write errors are logged to both Log and Utils.log2File and then swallowed.
         // The caller gets no signal, and the stream may hold a partial record.
         Log.e("ElleVel", e.getMessage(), e);
         Utils.log2File(e.getMessage());
      } catch (IOException e) {
         Log.e("ElleVel", e.getMessage(), e);
         Utils.log2File(e.getMessage());
      }
   }

   /**
    * When _data contains a slash, this returns the part from the last slash on, with the slash
    * included. Otherwise it returns a fresh number from counter. For example, "/x/y/call.3gp"
    * gives "/call.3gp", while an empty _data or plain "call.3gp" gives the next counter value,
    * such as "4".
    */
   private String getAttachementName() {
      if (StringUtils.isNotEmpty(_data) && _data.indexOf('/') > -1) {
         // return file name
         return _data.substring(_data.lastIndexOf('/'));
      } else {
         // create name
         return Integer.toString(++counter);
      }
   }

   /**
    * An entry counts as empty only when both date and number are null or empty. Either one alone
    * keeps it non-empty.
    */
   public boolean isEmpty() {
      if (StringUtils.isEmpty(date) && StringUtils.isEmpty(number)) {
         return true;
      }
      return false;
   }

   /**
    * Lists only the eight leading fields, one per line, and a null field shows as the text null.
    */
   @Override
   public String toString() {
      String cachedName = "cachedName " + this.cachedName + "\n";
      String cachedNumber = "cachedNumber " + this.cachedNumber + "\n";
      String cachedNumberType = "cachedNumberType " + this.cachedNumberType
         + "\n";
      String date = "date " + this.date + "\n";
      String duration = "duration " + this.duration + "\n";
      String newCall = "newCall " + this.newCall + "\n";
      String number = "number " + this.number + "\n";
      String type = "type " + this.type + "\n";

      return cachedName + cachedNumber + cachedNumberType + date + duration
         + newCall + number + type;
   }

   // escapes markup characters so call data can't inject HTML into the preview
   private static String escapeHtml(String text) {
      // A null input is returned as null rather than as an empty string.
      if (text == null) {
         return null;
      }
      StringBuilder escaped = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         switch (c) {
         case '<':
            escaped.append("&lt;");
            break;
         case '>':
            escaped.append("&gt;");
            break;
         case '&':
            escaped.append("&amp;");
            break;
         case '"':
            escaped.append("&quot;");
            break;
         case '\'':
            escaped.append("&#39;");
            break;
         default:
            escaped.append(c);
         }
      }
      return escaped.toString();
   }

   /**
    * Builds one table row. Even row numbers get a light blue background, so passing consecutive
    * numbers stripes the table. The row value also fills the first cell as the row label.
    */
   public String toHtml(int row, Context context) {

      StringBuilder result = new StringBuilder();

      if (row % 2 == 0) {
         result.append("<TR style=\"background-color:lightblue;\">");
      } else {
         result.append("<TR>");
      }
      result.append("<TD style=\"white-space: nowrap\">");
      result.append(row);
      result.append("</TD>");

      result.append("<TD style=\"white-space: nowrap\">");
      result.append(escapeHtml(cachedName));
      result.append("</TD>");

      result.append("<TD style=\"white-space: nowrap\">");
      // Prefers number over cachedNumber and treats any value of two characters or fewer as
      // absent. If both are that short, the cell stays empty.
      if (StringUtils.length(number) > 2) {
         result.append(escapeHtml(number));
      } else if (StringUtils.length(cachedNumber) > 2) {
         result.append(escapeHtml(cachedNumber));
      }
      result.append("</TD>");

      result.append("<TD style=\"white-space: nowrap\">");
      if (StringUtils.isNotEmpty(date)) {
         // date is expected to hold milliseconds since the epoch as decimal text.
         // Date.toLocaleString turns it into local time text.
         result.append(new Date(new Long(date).longValue()).toLocaleString());
      }
      result.append("</TD>");

      // A null or non-numeric duration falls back to 0 and shows as 0:00:00.
      int dur = 0;
      try {
         dur = Integer.parseInt(duration);
      } catch (Exception e) {
      }

      result.append("<TD style=\"white-space: nowrap\">");
      // Splits the seconds into hours, minutes and seconds. For example, 3725 gives 1, 2 and 5,
      // printed as 1:02:05. Hours are neither padded nor capped.
      result.append(String.format("%d:%02d:%02d", dur / 3600, (dur % 3600)
         / 60, (dur % 60)));
      result.append("</TD>");

      // Codes "1" to "4" pick the incoming, outgoing, missed or voicemail label from the context
      // parameter, not from the stored field. Any other type adds no cell at all, so such a row
      // has one column fewer than the others.
      if ("1".equals(type)) {
         result.append("<TD style=\"white-space: nowrap\">");
         result.append(context.getResources().getString(
            R.string.previewCallIncoming));
         result.append("</TD>");
      } else if ("2".equals(type)) {
         result.append("<TD style=\"white-space: nowrap\">");
         result.append(context.getResources().getString(
            R.string.previewCallOutgoing));
         result.append("</TD>");
      } else if ("3".equals(type)) {
         result.append("<TD style=\"white-space: nowrap\">");
         result.append(context.getResources().getString(
            R.string.previewCallMissed));
         result.append("</TD>");
      } else if ("4".equals(type)) {
         result.append("<TD style=\"white-space: nowrap\">");
         result.append(context.getResources().getString(
            R.string.previewCallVoicemail));
         result.append("</TD>");
      }

      result.append("</TR>");
      return result.toString();
   }

   public Context getContext() {
      return context;
   }

   /**
    * Replaces the context that fromBytes and printToStream use for attachment file access.
    */
   public void setContext(Context context) {
      this.context = context;
   }

   public String getCachedName() {
      return cachedName;
   }

   public void setCachedName(String cachedName) {
      this.cachedName = cachedName;
   }

   public String getCachedNumber() {
      return cachedNumber;
   }

   public void setCachedNumber(String cachedNumber) {
      this.cachedNumber = cachedNumber;
   }

   public String getCachedNumberType() {
      return cachedNumberType;
   }

   public void setCachedNumberType(String cachedNumberType) {
      this.cachedNumberType = cachedNumberType;
   }

   public String getDate() {
      return date;
   }

   public void setDate(String date) {
      this.date = date;
   }

   public String getDuration() {
      return duration;
   }

   public void setDuration(String duration) {
      this.duration = duration;
   }

   public String getNewCall() {
      return newCall;
   }

   public void setNewCall(String newCall) {
      this.newCall = newCall;
   }

   public String getNumber() {
      return number;
   }

   public void setNumber(String number) {
      this.number = number;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getNumberType() {
      return numberType;
   }

   public void setNumberType(String numberType) {
      this.numberType = numberType;
   }

   public String getNumberLabel() {
      return numberLabel;
   }

   public void setNumberLabel(String numberLabel) {
      this.numberLabel = numberLabel;
   }

   public String getCountryIso() {
      return countryIso;
   }

   public void setCountryIso(String countryIso) {
      this.countryIso = countryIso;
   }

   public String getVoicemailUri() {
      return voicemailUri;
   }

   public void setVoicemailUri(String voicemailUri) {
      this.voicemailUri = voicemailUri;
   }

   public String getIsRead() {
      return isRead;
   }

   public void setIsRead(String isRead) {
      this.isRead = isRead;
   }

   public String getGeocodedLocation() {
      return geocodedLocation;
   }

   public void setGeocodedLocation(String geocodedLocation) {
      this.geocodedLocation = geocodedLocation;
   }

   public String getLookupUri() {
      return lookupUri;
   }

   public void setLookupUri(String lookupUri) {
      this.lookupUri = lookupUri;
   }

   public String getMatchedNumber() {
      return matchedNumber;
   }

   public void setMatchedNumber(String matchedNumber) {
      this.matchedNumber = matchedNumber;
   }

   public String getNormalizedNumber() {
      return normalizedNumber;
   }

   public void setNormalizedNumber(String normalizedNumber) {
      this.normalizedNumber = normalizedNumber;
   }

   public String getPhotoId() {
      return photoId;
   }

   public void setPhotoId(String photoId) {
      this.photoId = photoId;
   }

   public String getFormattedNumber() {
      return formattedNumber;
   }

   public void setFormattedNumber(String formattedNumber) {
      this.formattedNumber = formattedNumber;
   }

   public String get_data() {
      return _data;
   }

   public void set_data(String _data) {
      this._data = _data;
   }

   public String getHasContent() {
      return hasContent;
   }

   public void setHasContent(String hasContent) {
      this.hasContent = hasContent;
   }

   public String getMimeType() {
      return mimeType;
   }

   public void setMimeType(String mimeType) {
      this.mimeType = mimeType;
   }

   public String getSourceData() {
      return sourceData;
   }

   public void setSourceData(String sourceData) {
      this.sourceData = sourceData;
   }

   public String getSourcePackage() {
      return sourcePackage;
   }

   public void setSourcePackage(String sourcePackage) {
      this.sourcePackage = sourcePackage;
   }

   public String getState() {
      return state;
   }

   public void setState(String state) {
      this.state = state;
   }

   /**
    * Returns the stored array itself, so any change the caller makes to it alters what
    * printToStream writes.
    */
   public byte[] getData() {
      return data;
   }

   public void setData(byte[] data) {
      this.data = data;
   }

}
