/*
 * Holds one MMS message as thirty-two text fields plus an array of MmsPart objects, and converts
 * it to and from a flat byte record. fromBytes reads the thirty-two fields in a fixed order, then
 * hands one more token to getMmsParts to build the parts. printToStream writes the fields back in
 * that order, followed by the parts, a closing delimiter and Constans.END. The Context given to
 * the constructor is handed to each MmsPart built while parsing. toHtml renders an HTML table row
 * that numbers the message, shows address and date, and lets each part add its own cells.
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
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class OrgMms implements Serializable {

	private static final long serialVersionUID = 2799848028120965138L;
	
	/**
	 * Passed to every MmsPart that getMmsParts creates, so parts parsed by fromBytes receive
	 * whatever value this holds at that moment.
	 */
	private Context context;
	
	private String address;
	private String threadId;
	private String date;
	private String dateSent;
	private String msgBox;
	private String read;
	private String mId;
	private String sub;
	private String subCs;
	private String ctT;
	private String ctL;
	private String exp;
	private String mCls;
	private String mType;
	private String v;
	private String mSize;
	private String pri; 
	private String rr;
	private String rptA;
	private String respSt;
	private String st;
	private String trId;
	private String retrSt;
	private String retrTxt;
	private String retrTxtCs;
	private String readStatus;
	private String ctCls;
	private String respTxt;
	private String dTm;
	private String dRpt;
	private String locked;
	private String seen; 
	
	/**
	 * May contain null slots where a parsed part was empty; printMmsPartsToStream and
	 * appendMmsPartsHtml both skip them.
	 */
	private MmsPart[] mmsParts;
	
	public OrgMms(Context context) {
		this.context = context;
	}

	
	/**
	 * Fills this instance in place and returns it. The first thirty-two tokens map to fields in
	 * the same order printToStream writes them; the thirty-third holds all parts and is split
	 * separately.
	 */
	public OrgMms fromBytes(byte[] row){

		byte[] tmp;

		ByteTokenizer tok = new ByteTokenizer(row, Constans.DELIMITER);

		// Token bytes are decoded with the platform default charset, while printToStream encodes
		// with UTF-8 by name.
		address = new String(tok.nexToken());
		
		threadId = new String(tok.nexToken());
		
		date = new String(tok.nexToken());
		
		dateSent = new String(tok.nexToken());
		
		msgBox = new String(tok.nexToken());
		
		read = new String(tok.nexToken());
		
		mId = new String(tok.nexToken());
		
		sub = new String(tok.nexToken());
		
		subCs = new String(tok.nexToken());
		
		ctT = new String(tok.nexToken());
		
		ctL = new String(tok.nexToken());
		
		exp = new String(tok.nexToken());
		
		mCls = new String(tok.nexToken());
		
		mType = new String(tok.nexToken());
		
		v = new String(tok.nexToken());
		
		mSize = new String(tok.nexToken());
		
		pri = new String(tok.nexToken());
		
		rr = new String(tok.nexToken());
		
		rptA = new String(tok.nexToken());
		
		respSt = new String(tok.nexToken());
		
		st = new String(tok.nexToken());
		
		trId = new String(tok.nexToken());
		
		retrSt = new String(tok.nexToken());
		
		retrTxt = new String(tok.nexToken());
		
		retrTxtCs = new String(tok.nexToken());
		
		readStatus = new String(tok.nexToken());
		
		ctCls = new String(tok.nexToken());
		
		respTxt = new String(tok.nexToken());
		
		dTm = new String(tok.nexToken());
		
		dRpt = new String(tok.nexToken());
		
		locked = new String(tok.nexToken());
		
		seen = new String(tok.nexToken());
		
		// The whole parts column is read as one token and passed to getMmsParts, which splits it
		// with a different delimiter set.
		tmp = tok.nexToken();
		mmsParts = getMmsParts(tmp);
		
		return this;
	}
	
	
	
	/**
	 * Writes one record in the column order fromBytes reads: each of the thirty-two fields as
	 * UTF-8, or nothing when null or empty, each followed by Constans.DELIMITER. filesToZip is not
	 * used here directly but is passed on to every part's own printToStream.
	 */
	public void printToStream(OutputStream stream, List<String> filesToZip){

		try{

			if(StringUtils.isNotEmpty(address)) stream.write(address.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(threadId)) stream.write(threadId.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(date)) stream.write(date.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);			

			if(StringUtils.isNotEmpty(dateSent)) stream.write(dateSent.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(msgBox)) stream.write(msgBox.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(read)) stream.write(read.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);			

			if(StringUtils.isNotEmpty(mId)) stream.write(mId.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);		
			
			if(StringUtils.isNotEmpty(sub)) stream.write(sub.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);			

			if(StringUtils.isNotEmpty(subCs)) stream.write(subCs.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(ctT)) stream.write(ctT.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);			

			if(StringUtils.isNotEmpty(ctL)) stream.write(ctL.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(exp)) stream.write(exp.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);			

			if(StringUtils.isNotEmpty(mCls)) stream.write(mCls.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(mType)) stream.write(mType.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);			

			if(StringUtils.isNotEmpty(v)) stream.write(v.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);		
			
			if(StringUtils.isNotEmpty(mSize)) stream.write(mSize.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);			

			if(StringUtils.isNotEmpty(pri)) stream.write(pri.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(rr)) stream.write(rr.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);			

			if(StringUtils.isNotEmpty(rptA)) stream.write(rptA.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(respSt)) stream.write(respSt.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);			

			if(StringUtils.isNotEmpty(st)) stream.write(st.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);		
			
			if(StringUtils.isNotEmpty(trId)) stream.write(trId.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);			

			if(StringUtils.isNotEmpty(retrSt)) stream.write(retrSt.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(retrTxt)) stream.write(retrTxt.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);			

			if(StringUtils.isNotEmpty(retrTxtCs)) stream.write(retrTxtCs.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(readStatus)) stream.write(readStatus.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);			

			if(StringUtils.isNotEmpty(ctCls)) stream.write(ctCls.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);		
			
			if(StringUtils.isNotEmpty(respTxt)) stream.write(respTxt.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);			

			if(StringUtils.isNotEmpty(dTm)) stream.write(dTm.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(dRpt)) stream.write(dRpt.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);			

			if(StringUtils.isNotEmpty(locked)) stream.write(locked.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);
			
			if(StringUtils.isNotEmpty(seen)) stream.write(seen.getBytes("UTF-8"));
			stream.write(Constans.DELIMITER);			

			// With mmsParts null the parts column stays empty, but its delimiter is still written,
			// so a reader sees thirty-three columns before END.
			if(mmsParts != null) printMmsPartsToStream(stream, filesToZip);
			stream.write(Constans.DELIMITER);		
			
			stream.write(Constans.END);

		}catch(UnsupportedEncodingException e){
			// Errors are logged to Logcat and to a file and swallowed; bytes written before the
			// failure remain in the stream, and the record may lack END.
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}catch(IOException ie){
			Log.e("ElleVel", ie.getMessage(), ie);
			Utils.log2File(ie.getMessage());
		}
	}

	
	/**
	 * Splits the parts column with Constans.BRACES_N_COMMA_DELIMITER and parses each token into an
	 * MmsPart. The array is sized by the token count before the loop, and i advances for every
	 * token, so slot positions match token positions: three tokens whose second parses empty yield
	 * [part, null, part].
	 */
	private MmsPart[] getMmsParts(byte[] some){

		ByteTokenizer tok = new ByteTokenizer(some, Constans.BRACES_N_COMMA_DELIMITER);
		MmsPart[] result = new MmsPart[tok.countTokens()];
		byte[] nexToken;
		int i=0;
		while (tok.hasMoreTokens()){
			MmsPart row = new MmsPart(context);
			nexToken = tok.nexToken();
			
			try{
				row.fromBytes(nexToken);
				if(!row.isEmpty()) result[i] = row;
			}catch(NoSuchElementException nse){
				// Rewraps the parse failure with the raw token text as its message so the bad
				// input appears in the stack trace; this aborts the whole fromBytes call.
				throw new RuntimeException(new String(nexToken), nse);
			}
				
			i++;
		}
		return result;
	}
	
	
	public void printMmsPartsToStream(OutputStream stream, List<String> filesToZip){
		// Expects mmsParts to be non-null, which printToStream checks before calling; parts are
		// written in array order, skipping null slots.
		for (MmsPart part : mmsParts) {
			if(part != null){
				part.printToStream(stream, filesToZip);
			}
		}
	}
	
	
	/**
	 * 
	 * @return true if Mms is empty
	 */
	public boolean isEmpty(){
		// Only date is checked, so a message with a null or empty date counts as empty even if
		// other fields and parts are set.
		return StringUtils.isEmpty(date);
	}
	
	
	
	@Override
	public String toString() {
		
		// Covers eleven of the thirty-two fields and none of the parts; null values print as the
		// text null.
		String str_address = "address " + address + "\n";
		
		String str_date = "date " + date + "\n";
		
		String str_dateSent = "dateSent " + dateSent + "\n";
		
		String str_msgBox = "msgBox " + msgBox + "\n";
		
		String str_read = "read " + read + "\n";
		
		String str_mId = "mId " + mId + "\n";
		
		String str_ctT = "ctT " + ctT + "\n";
		
		String str_ctL = "ctL " + ctL + "\n";
		
		String str_mType = "mType " + mType + "\n";
		
		String str_mSize = "mSize " + mSize + "\n";
		
		String str_seen = "seen " + seen + "\n";
		
		
		return str_address + str_date + str_dateSent + str_msgBox + str_read + str_mId + str_ctT + str_ctL 
				+ str_mType + str_mSize + str_seen;
	}
	
	
	/**
	 * Produces one table row: a number cell, the HTML-escaped address, the date, then whatever
	 * cells each part appends. Even index values such as 0 and 2 get a light blue background and
	 * odd ones none, giving striped rows.
	 */
	public String toHtml(int index){
		
		StringBuilder result = new StringBuilder();
		if((index%2)==0) result.append("<TR style=\"background-color:lightblue;\">");
		else result.append("<TR>");
		
		result.append("<TD style=\"white-space: nowrap\">");
		result.append(index);
		result.append("</TD>");
		
		result.append("<TD style=\"white-space: nowrap\">");
		if(StringUtils.isNotEmpty(address)) result.append(StringEscapeUtils.escapeHtml(address));
		result.append("</TD>");
		
		// The value is multiplied by 1000 to give the milliseconds Date expects, so "60" becomes
		// 60000 ms. A non-numeric date throws NumberFormatException from new Long, and the text is
		// formatted in the device locale.
		result.append("<TD style=\"white-space: nowrap\">");
		// date is stored in seconds
		if(StringUtils.isNotEmpty(date)) 
			result.append(new Date(new Long(date) * 1000).toLocaleString());
		result.append("</TD>");
		
		// Each part writes into the same builder, after the date cell and before the closing row
		// tag.
		appendMmsPartsHtml(result);
		
		result.append("</TR>");
		
		return result.toString();
	}
	
	
	public void appendMmsPartsHtml(StringBuilder result){
		// Like printMmsPartsToStream, this needs mmsParts to be non-null, and toHtml calls it
		// without a check.
		for (MmsPart part : mmsParts) {
			if(part != null){
				part.toHtml(result);
			}
		}
	}
	

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}


	public String getAddress() {
		return address;
	}


	public void setAddress(String address) {
		this.address = address;
	}


	public String getThreadId() {
		return threadId;
	}


	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}


	public String getDate() {
		return date;
	}


	public void setDate(String date) {
		this.date = date;
	}


	public String getDateSent() {
		return dateSent;
	}


	public void setDateSent(String dateSent) {
		this.dateSent = dateSent;
	}


	public String getMsgBox() {
		return msgBox;
	}


	public void setMsgBox(String msgBox) {
		this.msgBox = msgBox;
	}


	public String getRead() {
		return read;
	}


	public void setRead(String read) {
		this.read = read;
	}


	public String getmId() {
		return mId;
	}


	public void setmId(String mId) {
		this.mId = mId;
	}


	public String getSub() {
		return sub;
	}


	public void setSub(String sub) {
		this.sub = sub;
	}


	public String getSubCs() {
		return subCs;
	}


	public void setSubCs(String subCs) {
		this.subCs = subCs;
	}


	public String getCtT() {
		return ctT;
	}


	public void setCtT(String ctT) {
		this.ctT = ctT;
	}


	public String getCtL() {
		return ctL;
	}


	public void setCtL(String ctL) {
		this.ctL = ctL;
	}


	public String getExp() {
		return exp;
	}


	public void setExp(String exp) {
		this.exp = exp;
	}


	public String getmCls() {
		return mCls;
	}


	public void setmCls(String mCls) {
		this.mCls = mCls;
	}


	public String getmType() {
		return mType;
	}


	public void setmType(String mType) {
		this.mType = mType;
	}


	public String getV() {
		return v;
	}


	public void setV(String v) {
		this.v = v;
	}


	public String getmSize() {
		return mSize;
	}


	public void setmSize(String mSize) {
		this.mSize = mSize;
	}


	public String getPri() {
		return pri;
	}


	public void setPri(String pri) {
		this.pri = pri;
	}


	public String getRr() {
		return rr;
	}


	public void setRr(String rr) {
		this.rr = rr;
	}


	public String getRptA() {
		return rptA;
	}


	public void setRptA(String rptA) {
		this.rptA = rptA;
	}


	public String getRespSt() {
		return respSt;
	}


	public void setRespSt(String respSt) {
		this.respSt = respSt;
	}


	public String getSt() {
		return st;
	}


	public void setSt(String st) {
		this.st = st;
	}


	public String getTrId() {
		return trId;
	}


	public void setTrId(String trId) {
		this.trId = trId;
	}


	public String getRetrSt() {
		return retrSt;
	}


	public void setRetrSt(String retrSt) {
		this.retrSt = retrSt;
	}


	public String getRetrTxt() {
		return retrTxt;
	}


	public void setRetrTxt(String retrTxt) {
		this.retrTxt = retrTxt;
	}


	public String getRetrTxtCs() {
		return retrTxtCs;
	}


	public void setRetrTxtCs(String retrTxtCs) {
		this.retrTxtCs = retrTxtCs;
	}


	public String getReadStatus() {
		return readStatus;
	}


	public void setReadStatus(String readStatus) {
		this.readStatus = readStatus;
	}


	public String getCtCls() {
		return ctCls;
	}


	public void setCtCls(String ctCls) {
		this.ctCls = ctCls;
	}


	public String getRespTxt() {
		return respTxt;
	}


	public void setRespTxt(String respTxt) {
		this.respTxt = respTxt;
	}


	public String getdTm() {
		return dTm;
	}


	public void setdTm(String dTm) {
		this.dTm = dTm;
	}


	public String getdRpt() {
		return dRpt;
	}


	public void setdRpt(String dRpt) {
		this.dRpt = dRpt;
	}


	public String getLocked() {
		return locked;
	}


	public void setLocked(String locked) {
		this.locked = locked;
	}


	public String getSeen() {
		return seen;
	}


	public void setSeen(String seen) {
		this.seen = seen;
	}


	public MmsPart[] getMmsParts() {
		// Returns the array itself, including any null slots left for empty parts.
		return mmsParts;
	}


	public void setMmsParts(MmsPart[] mmsParts) {
		this.mmsParts = mmsParts;
	}

}
