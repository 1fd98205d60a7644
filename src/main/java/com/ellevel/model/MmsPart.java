package com.ellevel.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;

import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.utils.AppsUtils;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;

/**
 * One MMS part in the backup: 13 text fields closed by BRACES_N_HASH_DELIMITER, then the
 * attachment's file name, closed by BRACES_N_COMMA_DELIMITER. Backups of MMS version 0 split the
 * fields on COMMA_DELIMITER.
 */
public class MmsPart implements Serializable {
    private static final long serialVersionUID = -4612754674547236414L;
    private Context context;
    private String mid;
    private String id;
    private String seq;
    private String ct;
    private String name;
    private String chset;
    private String cd;
    private String fn;
    private String cid;
    private String cl;
    private String cttS;
    private String cttT;
    private String ctParam;
    private String text;
    private byte[] data;
    private String _data;

    private int version = 0;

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

        this.mid = new String((byte[]) st.nexToken());
        this.seq = new String((byte[]) st.nexToken());
        this.ct = new String((byte[]) st.nexToken());
        this.name = new String((byte[]) st.nexToken());
        this.chset = new String((byte[]) st.nexToken());
        this.cd = new String((byte[]) st.nexToken());
        this.fn = new String((byte[]) st.nexToken());
        this.cid = new String((byte[]) st.nexToken());
        this.cl = new String((byte[]) st.nexToken());
        this.cttS = new String((byte[]) st.nexToken());
        this.cttT = new String((byte[]) st.nexToken());
        this.ctParam = new String((byte[]) st.nexToken());
        this.text = new String((byte[]) st.nexToken());

        try {

            if (isData()) {
                this.data = (byte[]) st.nextToken(true);
            }


        } catch (NoSuchElementException e) {
            Utils.log2File("ElleVel", e);
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(new String(b));
        }

        if (this.data != null && this.data.length > "file://".length()) {
            String path = new String(this.data);
            this._data = path;
            if (path.startsWith("file://")) {
                path = path.substring("file://".length());
                try {
                    String attachmentsDirectory = Utils.getAttachmentsDirectory(context);
                    File file = new File(attachmentsDirectory + path);
                    if (!isInsideDirectory(file, attachmentsDirectory) || !file.exists()) {
                        this.data = null;
                        return null;
                    }
                    this.data = FileUtils.readFileToByteArray(file);
                } catch (IOException e) {
                    Log.e("ElleVel", e.getMessage(), e);
                    Utils.log2File(e.getMessage());
                }
            }
        }
        return this;
    }

    private static boolean isInsideDirectory(File file, String directory) throws IOException {
        String base = new File(directory).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    public void printToStream(OutputStream out, List<String> simpleList) {
        try {

            if (StringUtils.isNotEmpty(mid)) {
                out.write(mid.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(seq)) {
                out.write(seq.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(ct)) {
                out.write(ct.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(name)) {
                out.write(name.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(chset)) {
                out.write(chset.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(cd)) {
                out.write(cd.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(fn)) {
                out.write(fn.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(cid)) {
                out.write(cid.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(cl)) {
                out.write(cl.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(cttS)) {
                out.write(cttS.getBytes("UTF-8"));
            }
            out.write(Constans.BRACES_N_HASH_DELIMITER);

            if (StringUtils.isNotEmpty(cttT)) {
                out.write(cttT.getBytes("UTF-8"));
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


            if (data != null) {
                String attachmentName = getAttachmentName(true);
                if (simpleList.contains("file://" + attachmentName)) {
                    attachmentName = attachmentName + "_" + RandomUtils.nextInt();
                }
                Utils.writeAttachment(data, attachmentName, context);
                String _data = "file://" + attachmentName;
                simpleList.add(_data);
                out.write(_data.getBytes("UTF-8"));

            }
            // End for each part
            out.write(Constans.BRACES_N_COMMA_DELIMITER);

        } catch (UnsupportedEncodingException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
    }

    private String getAttachmentName(boolean storeAttachmentsAsFile) {

        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(name)) {
            sb.append(name);
        } else if (StringUtils.isNotEmpty(cl)) {
            sb.append(cl);
        } else if (StringUtils.isNotEmpty(fn)) {
            sb.append(fn);
        }
        String realName = sb.toString();
        if (storeAttachmentsAsFile) {
            Utils.log2File("getAttachmentName name: " + realName);
            boolean joptuMimeTypu = !realName.contains(".");
            if (joptuMimeTypu) {
                try {
                    realName = new String(realName.getBytes(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Utils.log2File("getAttachmentName name: ", e);
                }
                Utils.log2File("getAttachmentName name: " + realName);
            }
            if (realName.contains(".")) {
                sb = new StringBuilder();
                sb.append("mms");
                sb.append("_");
                sb.append(id);
                sb.append(realName.substring(realName.lastIndexOf(".")));
            } else if (realName.contains("2E")) {
                // hex-encoded dot: take the letters after the last "2E" as extension
                sb = new StringBuilder();
                sb.append("mms");
                sb.append("_");
                sb.append(id);
                sb.append(".");
                int start = realName.lastIndexOf("2E") + 2;
                int end = start;
                for (int i = start; i < realName.length() - 1; i++) {
                    char c = realName.charAt(i);
                    if (Character.isLetter(c)) {
                        end = i;
                    }
                }
                sb.append(realName.substring(start, end + 1));
            } else {
                sb = new StringBuilder();
                sb.append(realName);
            }
            String norNormalized = sb.toString();
            String normalized = FilenameUtils.normalize(norNormalized, true);
            normalized = Utils.cleanFileName(normalized);
            if (!norNormalized.equals(normalized)) {
                Utils.log2File("getAttachmentName norNormalized: " + norNormalized);
                Utils.log2File("getAttachmentName Normalized: " + normalized);
            }

            // overlong or encoded original names fall back to the message id
            if (StringUtils.isNotEmpty(realName) && realName.length() > 60) {
                realName = "";
            }

            if (StringUtils.isEmpty(realName)) {
                Utils.log2File("getAttachmentName empty name");
                String nameUid = "mms" + "_" + id;
                normalized = nameUid;
                Utils.log2File("getAttachmentName new name: " + normalized);
            } else if (realName.contains("utf-8") || realName.contains("UTF-8")) {
                Utils.log2File("getAttachmentName utf-8");
                String nameUid = "mms" + "_" + id;
                normalized = nameUid;
                Utils.log2File("getAttachmentName new name: " + normalized);
            }
            return normalized;
        } else {
            if (StringUtils.isEmpty(realName)) {
                Utils.log2File("getAttachmentName empty name");
                String nameUid = "mms" + "_" + id;
                realName = nameUid;
                Utils.log2File("getAttachmentName new name: " + realName);
            }
        }
        return realName;
    }

    public boolean isEmpty() {
        return StringUtils.isEmpty(mid);
    }

    public boolean isData() {
        return !("application/smil".equals(ct) || "text/plain".equals(ct));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mid ").append(mid).append("\n");
        sb.append("seq ").append(seq).append("\n");
        sb.append("ct ").append(ct).append("\n");
        sb.append("name ").append(name).append("\n");
        sb.append("chset ").append(chset).append("\n");
        sb.append("cd ").append(cd).append("\n");
        sb.append("fn ").append(fn).append("\n");
        sb.append("cid ").append(cid).append("\n");
        sb.append("cl ").append(cl).append("\n");
        sb.append("cttS ").append(cttS).append("\n");
        sb.append("cttT ").append(cttT).append("\n");
        sb.append("data ").append(data).append("\n");
        sb.append("text ").append(text).append("\n");
        return sb.toString();
    }

    public void toHtml(StringBuilder htmlBuilder) {
        if ("application/smil".equals(ct)) {
            // SMIL layout parts are not shown
        } else if ("text/plain".equals(ct)) {
            htmlBuilder.append("<TD style=\"white-space: nowrap\">");
            htmlBuilder.append(text);
            htmlBuilder.append("</TD>");
        } else if (StringUtils.isNotEmpty(ct) && ct.startsWith("image/")) {
            appendImagePreview(htmlBuilder);
        } else {
            htmlBuilder.append("<TD style=\"white-space: nowrap\">");
            htmlBuilder.append(cl);
            htmlBuilder.append("</TD>");
        }

    }

    private void appendImagePreview(StringBuilder htmlBuilder) {
        if (!isData()) {
            return;
        }
        SharedPreferences preferences = Utils.getDefaultSharedPreferences(context);
        boolean showPictures = Utils.getPreferenceBooleanValue(preferences,
                "show_images_in_preview", true);
        if (showPictures) {
            Point point = AppsUtils.getIconSize(context);

            htmlBuilder.append("<TD style=\"white-space: nowrap\">");
            if (StringUtils.isNotEmpty(_data) && _data.length() > "file://"
                    .length()
                    && _data.startsWith("file://")) {
                htmlBuilder.append("<a href=");
                htmlBuilder.append(Constans.HTML_QUOTATION);
                htmlBuilder.append("file://");
                htmlBuilder.append(Utils.getWorkingDirectoryFromPreferences(context));
                htmlBuilder.append("attachments/");
                htmlBuilder.append(_data.substring("file://".length()));
                htmlBuilder.append(Constans.HTML_QUOTATION);
                htmlBuilder.append(" target=\"_blank\"");
                htmlBuilder.append(">");

                htmlBuilder.append("<img src=");
                htmlBuilder.append(Constans.HTML_QUOTATION);
                htmlBuilder.append("file://");
                htmlBuilder.append(Utils.getWorkingDirectoryFromPreferences(context));
                htmlBuilder.append("attachments/");
                htmlBuilder.append(_data.substring("file://".length()));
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
            htmlBuilder.append(cl);
            htmlBuilder.append("</TD>");
        }
    }

    private boolean isImageFile(String cl) {
        return cl.contains(".png")
                || cl.contains(".PNG")
                || cl.contains(".jpg")
                || cl.contains(".JPG")
                || cl.contains(".jpeg")
                || cl.contains(".JPEG")
                || cl.contains(".gif")
                || cl.contains(".GIF");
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getCt() {
        return ct;
    }

    public void setCt(String ct) {
        this.ct = ct;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChset() {
        return chset;
    }

    public void setChset(String chset) {
        this.chset = chset;
    }

    public String getCd() {
        return cd;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public String getFn() {
        return fn;
    }

    public void setFn(String fn) {
        this.fn = fn;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getCl() {
        return cl;
    }

    public void setCl(String cl) {
        this.cl = cl;
    }

    public String getCttS() {
        return cttS;
    }

    public void setCttS(String cttS) {
        this.cttS = cttS;
    }

    public String getCttT() {
        return cttT;
    }

    public void setCttT(String cttT) {
        this.cttT = cttT;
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


    public String get_data() {
        return _data;
    }

    public void set_data(String _data) {
        this._data = _data;
    }
}
