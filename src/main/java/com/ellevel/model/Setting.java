/*
 * Models a named setting with an id and a value, written to a stream as a delimited record and
 * filled back from the bytes of one. Both directions walk the fields in the order id, name, value,
 * so a change to the order in one must be made in the other. Equality and hashing use the name
 * only, and a setting counts as empty only when both name and value are empty.
 */
package com.ellevel.model;

import android.content.Context;
import android.util.Log;

import com.ellevel.gui.Constans;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Setting implements Serializable {

	 private static final long serialVersionUID = 410737478421762711L;

	private String id;
	private String name;
	private String value;
	
	/**
	 * Consumes three tokens in order, overwrites this instance and returns it, so creating and
	 * filling a Setting fits in one expression. Bytes are decoded with the platform default
	 * charset.
	 */
	public Setting fromBytes(byte[] bs) {
		ByteTokenizer tok = new ByteTokenizer(bs, Constans.DELIMITER);
				
		//id
		byte[] buf = tok.nexToken();		
		id = new String(buf);
		//name
		buf = tok.nexToken();		
		name = new String(buf);	
		//value
		buf = tok.nexToken();
		value = new String(buf);
	
		return this;
	}
	
	public void printToStream(OutputStream out, List<String> filesToZip) {
		try {
			//id
			if(StringUtils.isNotEmpty(id))
				out.write(id.getBytes("UTF-8"));
			// The delimiter is written even when the field is null or empty, so a completed record
			// always has three delimiters followed by END and each field keeps its position.
			out.write(Constans.DELIMITER);
			//name
			if(StringUtils.isNotEmpty(name))
				out.write(name.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			//value
			if(StringUtils.isNotEmpty(value))
				out.write(value.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			
			out.write(Constans.END);
		}catch(UnsupportedEncodingException ex) {
			Log.e("ElleVel", ex.getMessage(), ex);
			Utils.log2File(ex.getMessage());
		}catch (IOException ex) {
			Log.e("ElleVel", ex.getMessage(), ex);
			Utils.log2File(ex.getMessage());
		}		
	}
	
	public boolean isEmpty(){
		return StringUtils.isEmpty(name) && StringUtils.isEmpty(value);
	}
	
	public boolean isEmpty(Setting event) {
		return StringUtils.isEmpty(event.name) && StringUtils.isEmpty(event.value);
	}
	
	@Override
    public boolean equals(Object that)
    {
        // A setting with a value but no name is not empty, so it is compared by name, and
        // StringUtils.equals(null, null) makes it equal to another nameless setting.
        return that instanceof Setting && !isEmpty((Setting)that)
        		? StringUtils.equals(((Setting)that).name, name)
        		: false;
    }
	
	@Override
    public int hashCode()
    {
        return !isEmpty(this) && name != null ? name.hashCode() : 0;
    }
	
	@Override
    public String toString()
    {
        String result = "name " + name + "\n";
        final String value_str = "value " + value + "\n"; 
        result += value_str;
        return result;
    }
	
	public String toHtml(int index, Context ctx) {
		StringBuilder result = new StringBuilder();
		// Even indexes such as 0 and 2 get a light blue row and odd ones a plain row; a null name
		// or value is printed as the text null.
		if (index%2 == 0)
			result.append("<TR style=\"background-color:lightblue;\">");
		else 
			result.append("<TR>");
		
		//index
		result.append("<TD style=\"white-space: nowrap\">");
		result.append(index);
		result.append("</TD>");
		
		//name
		result.append("<TD style=\"white-space: nowrap\">");
		result.append(name);
		result.append("</TD>");
		
		//value
		result.append("<TD style=\"white-space: nowrap\">");
		result.append(value);
		result.append("</TD>");
		
		result.append("</TR>");
		
		return result.toString();
	}
	
	///////////////////////// getters / setters

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
}
