package com.ellevel.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;

import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.utils.ByteTokenizer;

import unnamed.AppUtils;
import unnamed.BackupFileUtils;
import unnamed.SafFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;

public class MmsPart implements Serializable {
    private static final long serialVersionUID = -4612754674547236414L;
    /**
     * Used to locate the attachments and backup directories and the preferences;
     * appendImagePreview also reads it through getContext.
     */
    private Context context;
    /**
     * Written as the first field of a record; isEmpty treats a part as empty by this value alone.
     */
    private String mid;
    /**
     * Not read by fromBytes or written by printToStream; only set through setId and used to build
     * fallback attachment names of the form "mms_<messageId>".
     */
    private String messageId;
    private String seq;
    private String contentType;
    private String name;
    private String charset;
    private String contentDisposition;
    private String fileName;
    private String contentId;
    private String contentLocation;
    private String contentTypeStart;
    private String contentTypeType;
    private String ctParam;
    private String text;
    private byte[] data;
    /**
     * Raw payload string as read by fromBytes, kept even after data is replaced by file contents;
     * appendImagePreview builds its links from it.
     */
    private String filePath;

    /**
     * Chooses the delimiter fromBytes expects: 1 or more means the brace-and-hash delimiter,
     * anything lower means comma.
     */
    private int version = 0;

    /**
     * The version comes from the application object returned by BYMApplication.getMyContext(), not
     * from the context passed in.
     */
    public MmsPart(Context context) {
        this.context = context;
        this.version = BYMApplication.getMyContext().getMmsBackupVersion();
    }

    public MmsPart fromBytes(byte[] b) {
        ByteTokenizer st;
        if (version >= 1) {
            st = new ByteTokenizer(b, Constans.BRACES_N_HASH_DELIMITER);
        } else {
            st = new ByteTokenizer(b, Constans.COMMA_DELIMITER);
        }

        // Tokens are taken in exactly the order printToStream writes them; changing the order on
        // either side breaks the round trip. Each token is decoded with the platform default
        // charset.
        this.mid = new String(st.nexToken());
        this.seq = new String(st.nexToken());
        this.contentType = new String(st.nexToken());
        this.name = new String(st.nexToken());
        this.charset = new String(st.nexToken());
        this.contentDisposition = new String(st.nexToken());
        this.fileName = new String(st.nexToken());
        this.contentId = new String(st.nexToken());
        this.contentLocation = new String(st.nexToken());
        this.contentTypeStart = new String(st.nexToken());
        this.contentTypeType = new String(st.nexToken());
        this.ctParam = new String(st.nexToken());
        this.text = new String(st.nexToken());

        try {

            // SMIL and plain-text parts have no payload token, so none is read for them.
            if (isData()) {
                this.data = st.nextToken(true);
            }


        } catch (NoSuchElementException e) {
            // A missing payload is logged together with the whole record, and parsing continues
            // with data left null, so the part is returned without a payload.
            BackupFileUtils.logMessageAndThrowable("ElleVel", e);
            Log.e("ElleVel", e.getMessage(), e);
            BackupFileUtils.writeLog(new String(b));
        }

        if (this.data != null && this.data.length > "file://".length()) {
            String path = new String(this.data);
            this.filePath = path;
            if (path.startsWith("file://")) {
                path = path.substring("file://".length());
                try {
                    String attachmentsDirectory = String.valueOf(BackupFileUtils.getAttachmentsDirectory(context));
                    File file = new File(attachmentsDirectory + path);
                    // A reference such as "../x" that escapes the directory, or one naming a
                    // missing file, drops the payload and makes the whole parse return null.
                    if (!isInsideDirectory(file, attachmentsDirectory) || !file.exists()) {
                        this.data = null;
                        return null;
                    }
                    this.data = FileUtils.readFileToByteArray(file);
                } catch (IOException e) {
                    Log.e("ElleVel", e.getMessage(), e);
                    BackupFileUtils.writeLog(e.getMessage());
                    this.data = null;
                    return null;
                }
            }
        }
        return this;
    }

    /**
     * Both paths are canonicalized, so ".." segments and links are resolved before comparing. A
     * trailing separator is added to the base so that a sibling such as "/data/att2/x" is not
     * taken as inside "/data/att". For example, "/data/att/../x" becomes "/data/x", which fails
     * against "/data/att/".
     */
    private static boolean isInsideDirectory(File file, String directory) throws IOException {
        String base = new File(directory).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Writes one part record: thirteen fields each followed by the brace-and-hash delimiter, then
     * an attachment reference when there is a payload, then the brace-and-comma end marker.
     * simpleList must be mutable and shared by every part of one backup, because it is both
     * checked and appended to. Write errors are logged and swallowed, so a record can be left
     * partly written.
     */
    public void printToStream(OutputStream out, List<String> simpleList) {
        try {

            // A null or empty field writes nothing, but its delimiter is still written so the
            // field count stays at thirteen.
            if (StringUtils.isNotEmpty(mid)) {
                out.write(mid.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(seq)) {
                out.write(seq.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(contentType)) {
                out.write(contentType.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(name)) {
                out.write(name.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(charset)) {
                out.write(charset.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(contentDisposition)) {
                out.write(contentDisposition.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(fileName)) {
                out.write(fileName.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(contentId)) {
                out.write(contentId.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(contentLocation)) {
                out.write(contentLocation.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(contentTypeStart)) {
                out.write(contentTypeStart.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(contentTypeType)) {
                out.write(contentTypeType.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(ctParam)) {
                out.write(ctParam.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(text)) {
                out.write(text.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);


            // The payload is always written out as a file reference here, never inline; without
            // data nothing appears between the last field delimiter and the end marker.
            if (data != null) {
                String attachmentName = getAttachmentName(true);
                // On a name clash a random int is inserted before the extension: "mms_12.jpg"
                // becomes, e.g., "mms_12_48392.jpg", and "mms_12" becomes "mms_12_48392". The new
                // name is not checked against the list again.
                if (simpleList.contains("file://" + attachmentName)) {
                    String ext = FilenameUtils.getExtension(attachmentName);
                    attachmentName = FilenameUtils.removeExtension(attachmentName) + "_" + RandomUtils.nextInt()
                            + (StringUtils.isEmpty(ext) ? "" : "." + ext);
                }
                // The bytes are saved before the reference is recorded and written.
                BackupFileUtils.writeBytesToBackupDir(data, attachmentName,
                        context);
                String filePath = "file://" + attachmentName;
                // Recording the reference here lets later parts in the same backup detect a clash
                // with this name.
                simpleList.add(filePath);
                out.write(filePath.getBytes("UTF-8"));

            }
            // End for each part
            out.write(Constans.BRACES_N_COMMA_DELIMITER);

        } catch (UnsupportedEncodingException e) {
            Log.e("ElleVel", e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        }
    }

    /**
     * Starts from the first non-empty of name, contentLocation and fileName. With
     * storeAttachmentsAsFile set, as in the only call here, it builds "mms_<messageId>" plus an
     * extension taken from that name, or uses the name itself when no extension is found, then
     * normalizes the result and strips illegal characters. It falls back to a bare
     * "mms_<messageId>" when the chosen name is empty, longer than 60 characters or contains
     * "utf-8".
     */
    private String getAttachmentName(boolean storeAttachmentsAsFile) {

        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(name)) {
            sb.append(name);
        } else if (StringUtils.isNotEmpty(contentLocation)) {
            sb.append(contentLocation);
        } else if (StringUtils.isNotEmpty(fileName)) {
            sb.append(fileName);
        }
        String realName = sb.toString();
        if (storeAttachmentsAsFile) {
            BackupFileUtils.writeLog("getAttachmentName name: " + realName);
            // Only names without a dot go through the charset re-decoding and the extra log line.
            boolean noExtension = !realName.contains(".");
            if (noExtension) {
                try {
                    realName = new String(realName.getBytes(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    BackupFileUtils.logMessageAndThrowable("getAttachmentName name: ", e);
                }
                BackupFileUtils.writeLog("getAttachmentName name: " + realName);
            }
            // The extension runs from the last dot: name "photo.jpeg" with messageId "42" gives
            // "mms_42.jpeg", and "a.tar.gz" gives "mms_42.gz".
            if (realName.contains(".")) {
                sb = new StringBuilder();
                sb.append("mms");
                sb.append("_");
                sb.append(messageId);
                sb.append(realName.substring(realName.lastIndexOf(".")));
            } else if (realName.contains("2E")) {
                // hex-encoded dot: take the letters after the last "2E" as extension
                sb = new StringBuilder();
                sb.append("mms");
                sb.append("_");
                sb.append(messageId);
                sb.append(".");
                // Runs from just after the last "2E" up to the last letter anywhere after it.
                // "IMG2Ejpg" gives "mms_42.jpg"; in "x2Ej1g5" the inner digit is kept and the
                // trailing one dropped, giving "j1g". With no letters, one character is still
                // taken ("A2E5" gives "mms_42.5"), and "X2E" gives "mms_42.".
                int start = realName.lastIndexOf("2E") + 2;
                int end = start;
                for (int i = start; i < realName.length(); i++) {
                    char c = realName.charAt(i);
                    if (Character.isLetter(c)) {
                        end = i;
                    }
                }
                sb.append(realName.substring(start, Math.min(end + 1, realName.length())));
            } else {
                sb = new StringBuilder();
                sb.append(realName);
            }
            String norNormalized = sb.toString();
            // commons-io normalize collapses "." and ".." segments, uses forward slashes because
            // of the true flag, and returns null when ".." climbs above the start of the name.
            String normalized = FilenameUtils.normalize(norNormalized, true);
            normalized = BackupFileUtils.removeIllegalChars(normalized);
            // Logs only when normalization changed the name.
            if (!norNormalized.equals(normalized)) {
                BackupFileUtils
                        .writeLog("getAttachmentName norNormalized: " + norNormalized);
                BackupFileUtils.writeLog("getAttachmentName Normalized: " + normalized);
            }

            // overlong or encoded original names fall back to the message id
            if (StringUtils.isNotEmpty(realName) && realName.length() > 60) {
                realName = "";
            }

            if (StringUtils.isEmpty(realName)) {
                BackupFileUtils.writeLog("getAttachmentName empty name");
                // If setId was never called, string concatenation makes this "mms_null".
                String nameUid = "mms" + "_" + messageId;
                normalized = nameUid;
                BackupFileUtils.writeLog("getAttachmentName new name: " + normalized);
            } else if (realName.contains("utf-8") || realName.contains("UTF-8")) {
                BackupFileUtils.writeLog("getAttachmentName utf-8");
                String nameUid = "mms" + "_" + messageId;
                normalized = nameUid;
                BackupFileUtils.writeLog("getAttachmentName new name: " + normalized);
            }
            return normalized;
        } else {
            // Without file storage, the chosen name is returned as is, with no normalization and
            // no extension handling.
            if (StringUtils.isEmpty(realName)) {
                BackupFileUtils.writeLog("getAttachmentName empty name");
                String nameUid = "mms" + "_" + messageId;
                realName = nameUid;
                BackupFileUtils.writeLog("getAttachmentName new name: " + realName);
            }
        }
        return realName;
    }

    /**
     * The other fields are ignored: a part with content but no mid still counts as empty.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(mid);
    }

    /**
     * The comparison is exact and case-sensitive, so a null contentType, "TEXT/PLAIN" or
     * "text/plain; charset=utf-8" all count as data.
     */
    public boolean isData() {
        return !("application/smil".equals(contentType) || "text/plain".equals(contentType));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mid ").append(mid).append("\n");
        sb.append("seq ").append(seq).append("\n");
        sb.append("ct ").append(contentType).append("\n");
        sb.append("name ").append(name).append("\n");
        sb.append("chset ").append(charset).append("\n");
        sb.append("cd ").append(contentDisposition).append("\n");
        sb.append("fn ").append(fileName).append("\n");
        sb.append("cid ").append(contentId).append("\n");
        sb.append("cl ").append(contentLocation).append("\n");
        sb.append("cttS ").append(contentTypeStart).append("\n");
        sb.append("cttT ").append(contentTypeType).append("\n");
        // Appends the array's identity form, not its bytes.
        sb.append("data ").append(data).append("\n");
        sb.append("text ").append(text).append("\n");
        return sb.toString();
    }

    /**
     * Adds one table cell per part. SMIL parts add nothing, plain text is HTML-escaped, images go
     * through appendImagePreview, and every other type shows contentLocation as is.
     */
    public void toHtml(StringBuilder htmlBuilder) {
        if ("application/smil".equals(contentType)) {
            // SMIL layout parts are not shown
        } else if ("text/plain".equals(contentType)) {
            htmlBuilder.append("<TD style=\"white-space: nowrap\">");
            htmlBuilder.append(StringEscapeUtils.escapeHtml(text));
            htmlBuilder.append("</TD>");
        } else if (StringUtils.isNotEmpty(contentType) && contentType.startsWith("image/")) {
            appendImagePreview(htmlBuilder);
        } else {
            htmlBuilder.append("<TD style=\"white-space: nowrap\">");
            htmlBuilder.append(contentLocation);
            htmlBuilder.append("</TD>");
        }

    }

    private void appendImagePreview(StringBuilder htmlBuilder) {
        if (!isData()) {
            return;
        }
        SharedPreferences preferences = BackupFileUtils.getDefaultPreferences(context);
        boolean showPictures = BackupFileUtils.getBooleanPref(preferences,
                "show_images_in_preview", true);
        if (showPictures) {
            // Gives the thumbnail's width (x) and height (y).
            Point point = AppUtils.getDensityIconSize(context);

            htmlBuilder.append("<TD style=\"white-space: nowrap\">");
            // filePath is only set by fromBytes, so parts built through setters alone get an empty
            // cell here.
            if (StringUtils.isNotEmpty(filePath) && filePath.length() > "file://"
                    .length()
                    && filePath.startsWith("file://")) {
                htmlBuilder.append("<a href=");
                htmlBuilder.append(Constans.HTML_QUOTATION);
                htmlBuilder.append("file://");
                // Before Lollipop, or when the storage directory is not a SAF tree URI, the
                // storage directory string is used with no separator added before "attachments/".
                // Otherwise the app's external data path is used, followed by a separator.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !SafFileUtils.isExternalStorageTreeUri(BackupFileUtils.getStorageDirectory(getContext()))) {
                    htmlBuilder.append(BackupFileUtils.getStorageDirectory(context));
                } else {
                    htmlBuilder.append(SafFileUtils.getAppExternalDataPath());
                    htmlBuilder.append(File.separator);
                }
                htmlBuilder.append("attachments/");
                htmlBuilder.append(filePath.substring("file://".length()));
                htmlBuilder.append(Constans.HTML_QUOTATION);
                htmlBuilder.append(" target=\"_blank\"");
                htmlBuilder.append(">");

                // Builds the same URL as the href above; the two branches must stay in step.
                htmlBuilder.append("<img src=");
                htmlBuilder.append(Constans.HTML_QUOTATION);
                htmlBuilder.append("file://");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !SafFileUtils.isExternalStorageTreeUri(BackupFileUtils.getStorageDirectory(getContext()))) {
                    htmlBuilder.append(BackupFileUtils.getStorageDirectory(context));
                } else {
                    htmlBuilder.append(SafFileUtils.getAppExternalDataPath());
                    htmlBuilder.append(File.separator);
                }
                htmlBuilder.append("attachments/");
                htmlBuilder.append(filePath.substring("file://".length()));
                htmlBuilder.append(Constans.HTML_QUOTATION);
                htmlBuilder.append("width=");
                htmlBuilder.append(Constans.HTML_QUOTATION);
                htmlBuilder.append(point.x);
                htmlBuilder.append(Constans.HTML_QUOTATION);
                htmlBuilder.append("height=");
                htmlBuilder.append(Constans.HTML_QUOTATION);
                htmlBuilder.append(point.y);
                htmlBuilder.append(Constans.HTML_QUOTATION);
                htmlBuilder.append(">");

                htmlBuilder.append("</a>");
            }
            htmlBuilder.append("</TD>");
        } else {
            htmlBuilder.append("<TD style=\"white-space: nowrap\">");
            htmlBuilder.append(contentLocation);
            htmlBuilder.append("</TD>");
        }
    }

    /**
     * Plain substring test on the listed casings only: "x.png.txt" matches and "x.Png" does not.
     */
    private boolean isImageFile(String contentLocation) {
        return contentLocation.contains(".png")
                || contentLocation.contains(".PNG")
                || contentLocation.contains(".jpg")
                || contentLocation.contains(".JPG")
                || contentLocation.contains(".jpeg")
                || contentLocation.contains(".JPEG")
                || contentLocation.contains(".gif")
                || contentLocation.contains(".GIF");
    }


    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    /**
     * The id used only for fallback attachment names.
     */
    public String getId() {
        return messageId;
    }

    public void setId(String messageId) {
        this.messageId = messageId;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getCt() {
        return contentType;
    }

    public void setCt(String contentType) {
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChset() {
        return charset;
    }

    public void setChset(String charset) {
        this.charset = charset;
    }

    public String getCd() {
        return contentDisposition;
    }

    public void setCd(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

    public String getFn() {
        return fileName;
    }

    public void setFn(String fileName) {
        this.fileName = fileName;
    }

    public String getCid() {
        return contentId;
    }

    public void setCid(String contentId) {
        this.contentId = contentId;
    }

    public String getCl() {
        return contentLocation;
    }

    public void setCl(String contentLocation) {
        this.contentLocation = contentLocation;
    }

    public String getCttS() {
        return contentTypeStart;
    }

    public void setCttS(String contentTypeStart) {
        this.contentTypeStart = contentTypeStart;
    }

    public String getCttT() {
        return contentTypeType;
    }

    public void setCttT(String contentTypeType) {
        this.contentTypeType = contentTypeType;
    }

    public String getCtParam() {
        return ctParam;
    }

    public void setCtParam(String ctParam) {
        this.ctParam = ctParam;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }


    /**
     * Returns the raw payload string kept by fromBytes, not the payload bytes.
     */
    public String get_data() {
        return filePath;
    }

    public void set_data(String filePath) {
        this.filePath = filePath;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
