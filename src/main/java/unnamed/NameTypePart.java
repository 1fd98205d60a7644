/*
 * Holds a name and type pair and converts it to and from a delimited byte record, with text and
 * HTML-row forms for display. parse reads the two fields in the same order writeTo writes them, so
 * the two must change together.
 */
package unnamed;

import android.util.Log;

import com.ellevel.gui.Constans;
import com.ellevel.utils.ByteTokenizer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;

public class NameTypePart implements Serializable {
    private static final long serialVersionUID = 5198200706345855633L;
    private String name;
    private String type;

    /**
     * Splits on Constans.DELIMITER and takes the first two tokens, decoded with the platform
     * default charset; any later tokens are ignored.
     */
    public NameTypePart parse(byte[] b) {
        ByteTokenizer st = new ByteTokenizer(b, Constans.DELIMITER);
        this.name = new String(st.nexToken());
        this.type = new String(st.nexToken());
        return this;
    }

    /**
     * Writes name, delimiter, type, delimiter, then the end marker. An empty field writes nothing
     * but keeps its delimiter, so positions stay aligned. Write errors are logged and swallowed.
     */
    public void writeTo(OutputStream out) {
        try {
            if (StringUtils.isNotEmpty(name)) {
                out.write(name.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(type)) {
                out.write(type.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);
            out.write(Constans.END);

        } catch (UnsupportedEncodingException e) {
            Log.e("ElleVel", e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        }
    }

    public boolean isNameEmpty() {
        return StringUtils.isEmpty(name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("name ").append(name).append("\n");
        sb.append("type ").append(type).append("\n");
        return sb.toString();
    }

    /**
     * Even row numbers (0, 2, 4, …) get a light blue background and odd ones none. Values are
     * inserted as is, and null values show as "null".
     */
    public String toHtmlRow(int no) {
        StringBuilder sb = new StringBuilder();
        if (no % 2 == 0) {
            sb.append("<TR style=\"background-color:lightblue;\">");
        } else {
            sb.append("<TR>");
        }
        sb.append("<TD style=\"white-space: nowrap\">").append(no).append("</TD>");
        sb.append("<TD style=\"white-space: nowrap\">").append(name).append("</TD>");
        sb.append("<TD style=\"white-space: nowrap\">").append(type).append("</TD>");
        sb.append("</TR>");
        return sb.toString();
    }


}
