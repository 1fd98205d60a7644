/*
 * Models a word entry with an id, frequency, locale and app id, written to a stream as a delimited
 * record ending in END and rebuilt from one by fromBytes. Both methods walk the fields in the same
 * order, id, word, frequency, locale, appid, so a change to the order in one must be made in the
 * other. Emptiness depends on the word only.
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

public class Word implements Serializable {

	private static final long serialVersionUID = -1407042612784187148L;
	private String id;
	private String word;
	private String frequency;
	private String locale;
	private String appid;
	
	/**
	 * Reads five tokens in record order, overwrites every field of this instance and returns it,
	 * so creation and parsing fit in one expression.
	 */
	public Word fromBytes(byte[] bs) {
		ByteTokenizer tok = new ByteTokenizer(bs, Constans.DELIMITER);
				
		//id
		byte[] buf = tok.nexToken();		
		id = new String(buf);
		//word
		buf = tok.nexToken();		
		word = new String(buf);	
		//frequency
		buf = tok.nexToken();
		frequency = new String(buf);
		//locale
		buf = tok.nexToken();
		locale = new String(buf);
		//appId
		buf = tok.nexToken();
		appid = new String(buf);
	
		return this;
	}
	
	public void printToStream(OutputStream out, List<String> filesToZip) {
		try {
			//id
			if(StringUtils.isNotEmpty(id))
				out.write(id.getBytes("UTF-8"));
			// A delimiter follows every field whether or not the field was written, so an entry
			// with only a word still yields five delimiters and keeps appid in the fifth slot.
			out.write(Constans.DELIMITER);
			//word
			if(StringUtils.isNotEmpty(word))
				out.write(word.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			//frequency
			if(StringUtils.isNotEmpty(frequency))
				out.write(frequency.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			//locale
			if(StringUtils.isNotEmpty(locale))
				out.write(locale.getBytes("UTF-8"));
			out.write(Constans.DELIMITER);
			//appid
			if(StringUtils.isNotEmpty(appid))
				out.write(appid.getBytes("UTF-8"));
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
		return StringUtils.isEmpty(word);
	}
	
	@Override
    public String toString()
    {
        String result = "word " + word + "\n";
        final String frequency_str = "frequency " + frequency + "\n"; 
        result += frequency_str;
        return result;
    }
	
	public String toHtml(int index, Context ctx) {
		StringBuilder result = new StringBuilder();
		// Builds one table row of index and word, shading even indexes such as 0 and 2 light blue;
		// frequency, locale and the ids are not shown.
		if (index%2 == 0)
			result.append("<TR style=\"background-color:lightblue;\">");
		else 
			result.append("<TR>");
		
		//index
		result.append("<TD style=\"white-space: nowrap\">");
		result.append(index);
		result.append("</TD>");
		
		//word
		result.append("<TD style=\"white-space: nowrap\">");
		result.append(word);
		result.append("</TD>");
		
		result.append("</TR>");
		
		return result.toString();
	}
	
	///////////////////////////////// getters / setters

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}	
	
}
