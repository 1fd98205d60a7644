/*
 * Holds an account's name and type as plain strings and converts them to the shared delimited byte
 * format and to an HTML table row. printToStream writes name and type as UTF-8, each followed by
 * Constans.DELIMITER, then Constans.END. fromBytes reads the two tokens back in that same order
 * into this instance. It is the only record here that implements Serializable.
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

public class OrgAccount implements Serializable {

    private static final long serialVersionUID = 5198200706345855633L;
    private String name;
    private String type;

    /**
     * Overwrites both fields in place and returns this, so a new instance can be filled in one
     * expression.
     */
    public OrgAccount fromBytes(byte[] input) {
        ByteTokenizer bt = new ByteTokenizer(input, Constans.DELIMITER);
        name = new String(bt.nexToken());
        type = new String(bt.nexToken());

        return this;
    }

    /**
     * An empty or null field is written as nothing between delimiters. I/O errors are logged and
     * swallowed, which can leave a partial record in the stream.
     */
    public void printToStream(OutputStream out) {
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
            Utils.log2File(e.getMessage());
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
    }

    /**
     * Type is ignored, so an account with a type but no name counts as empty.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(name);
    }

    @Override
    public String toString() {
        String s = "";
        s += "name " + name + "\n";
        s += "type " + type + "\n";
        return s;
    }

    /**
     * Produces three cells (row number, name and type) and shades even rows. A null field prints
     * as the text null.
     */
    public String toHtml(int noRow) {
        StringBuilder sb = new StringBuilder();
        if (noRow % 2 == 0) {
            sb.append("<TR style=\"background-color:lightblue;\">");
        } else {
            sb.append("<TR>");
        }

        sb.append("<TD style=\"white-space: nowrap\">");
        sb.append(noRow);
        sb.append("</TD>");

        sb.append("<TD style=\"white-space: nowrap\">");
        sb.append(name);
        sb.append("</TD>");

        sb.append("<TD style=\"white-space: nowrap\">");
        sb.append(type);
        sb.append("</TD>");

        sb.append("</TR>");
        return sb.toString();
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
}
