package com.ellevel.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ellevel.gui.Constans;
import com.ellevel.utils.AppsUtils;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class App {

    private String name;
    private String publicDir;

    /**
     * This field is public and settable, but neither printToStream nor fromBytes carries it, so it
     * is lost on a round trip through the byte format.
     */
    public String dataDir;
    private String pkg;
    private String iconFile;
    private byte[] icon;
    /**
     * Used to read and write icon attachments and preferences. The one-argument constructor leaves
     * every other field null.
     */
    private Context context;

    public App(Context context) {
        this.context = context;
    }

    public App(String name, String publicDir, String pkg, byte[] icon, Context context) {
        this(context);

        this.name = name;
        this.publicDir = publicDir;
        this.pkg = pkg;
        this.icon = icon;
    }

    public App(String name, String publicDir, String pkg, byte[] icon, Context context,
            String dataDir) {
        this(name, publicDir, pkg, icon, context);

        this.dataDir = dataDir;
    }

    public boolean isEmpty() {
        return StringUtils.isEmpty(name);
    }

    /**
     * Checks the given App, not this one. A null App or an empty name counts as empty, which keeps
     * equals and hashCode from ever dereferencing a null name.
     */
    public boolean isEmpty(App calendar) {
        if (calendar == null || StringUtils.isEmpty(calendar.name)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Apps match by name alone, so two records with the same name and different packages are
        // equal. An argument with no name never equals anything.
        if (obj instanceof App) {
            if (!isEmpty((App) obj)) {
                return ((App) obj).name.equals(name);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Returns 0 for an unnamed App, which fits equals, since such an App is never equal to
        // another.
        if (!isEmpty(this)) {
            return name.hashCode();
        }
        return 0;
    }

    /**
     * Fills this instance in place and returns it, reading name, publicDir, pkg and iconFile in
     * the order printToStream writes them. Reordering either side breaks the other.
     */
    public App fromBytes(byte[] input) {
        ByteTokenizer bt = new ByteTokenizer(input, Constans.DELIMITER);
        name = new String(bt.nexToken());
        publicDir = new String(bt.nexToken());
        pkg = new String(bt.nexToken());
        iconFile = new String(bt.nexToken());
        if (iconFile != null && iconFile.length() > "file://".length()) {
            iconFile = new String(iconFile);
            icon = Utils.readAttachment(iconFile, context);
        }
        return this;
    }

    /**
     * Writes name, publicDir and pkg, each followed by a delimiter, then the icon path and
     * Constans.END. An empty or null field is written as nothing, so it reads back as an empty
     * token. Failures are logged and not thrown, so the stream may hold a partial record.
     */
    public void printToStream(OutputStream out, List<String> filesToZip) {

        try {
            if (StringUtils.isNotEmpty(name)) {
                out.write(name.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(publicDir)) {
                out.write(publicDir.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(pkg)) {
                out.write(pkg.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (icon != null) {
                // The attachment name is derived from publicDir, not from name or pkg.
                iconFile = AppsUtils.getApplicationNameFromPublicDir(publicDir);
                Utils.writeAttachment(icon, iconFile, context);

                iconFile = "file://" + iconFile;
                filesToZip.add(iconFile);
                out.write(iconFile.getBytes("UTF-8"));
            }

            // No delimiter comes between the icon field and END, whereas OrgAccount and
            // OrgCalendar end their last field with one.
            out.write(Constans.END);
        } catch (UnsupportedEncodingException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
    }

    @Override
    public String toString() {
        String s = "";
        s += "name " + name + "\n";
        s += "package " + pkg + "\n";
        return s;
    }

    /**
     * Even row numbers get a light blue background, giving striped rows: row 2 is shaded and row 3
     * is not. The cells are row number, icon cell and name.
     */
    public String toHtml(int noRow, Context context) {
        StringBuilder sb = new StringBuilder();
        if (noRow % 2 == 0) {
            sb.append("<TR style=\"background-color:lightblue;\">");
        } else {
            sb.append("<TR>");
        }

        sb.append("<TD style=\"white-space: nowrap\">");
        sb.append(noRow);
        sb.append("</TD>");

        generatePhoto(sb);

        sb.append("<TD style=\"white-space: nowrap\">");
        sb.append(name);
        sb.append("</TD>");

        sb.append("</TR>");
        return sb.toString();
    }

    private void generatePhoto(StringBuilder sb) {
        Point iconSize = AppsUtils.getIconSize(context);
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(context);
        if (Utils.getPreferenceBooleanValue(prefs, "show_images_in_preview", true)) {
            sb.append("<TD style=\"white-space: nowrap\">");
            if (StringUtils.isNotEmpty(iconFile)
                    && iconFile.length() > "file://".length()) {
                if (iconFile.startsWith("file://")) {
                    sb.append("<img src=");
                    sb.append(Constans.HTML_QUOTATION);
                    sb.append("file://");

                    StringBuilder workingDir = new StringBuilder();
                    workingDir.append(Utils.getWorkingDirectoryFromPreferences(context));
                    workingDir.append("attachments/");
                    String imageName = iconFile.substring("file://".length())
                            + ".png";
                    Utils.writeImage(icon, workingDir.toString(), imageName);
                    sb.append(workingDir);
                    sb.append(imageName);
                    sb.append(Constans.HTML_QUOTATION);

                    sb.append("width=");
                    sb.append(Constans.HTML_QUOTATION);
                    // Halves each positive dimension by integer division, so a width of 97 becomes
                    // 48. Zero or negative values are written unchanged.
                    if (iconSize.x > 0) {
                        iconSize.x /= 2;
                    }
                    sb.append(iconSize.x);
                    sb.append(Constans.HTML_QUOTATION);

                    sb.append("height=");
                    sb.append(Constans.HTML_QUOTATION);
                    if (iconSize.y > 0) {
                        iconSize.y /= 2;
                    }
                    sb.append(iconSize.y);
                    sb.append(Constans.HTML_QUOTATION);

                    sb.append(">");

                }
            }
            sb.append("</TD>");
        }
    }

    public boolean hasDrawable() {
        return icon != null && icon.length > 0;
    }

    /**
     * Decodes icon again on every call and needs it to be non-null, so check hasDrawable first.
     */
    public Drawable getDrawable() {
        return new BitmapDrawable(BitmapFactory.decodeByteArray(icon, 0, icon.length));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublicDir() {
        return publicDir;
    }

    public void setPublicDir(String publicDir) {
        this.publicDir = publicDir;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getIconFile() {
        return iconFile;
    }

    public void setIconFile(String iconFile) {
        this.iconFile = iconFile;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public String getDataDir() {
        return dataDir;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
