/*
 * Represents one wireless network block and writes it out in the wpa_supplicant.conf key=value
 * layout. The four named fields are written first in a fixed order, then each extra key in the
 * order it was first set, so the setters that fill otherKeys decide both what is kept and where it
 * appears. Equality and hashing depend on the ssid alone, and toHtml renders one table row for a
 * listing.
 */
package com.ellevel.model;

import android.content.Context;
import android.util.Log;

import com.ellevel.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Wifi {
	
	/**
	 *  A network={...} entry of /data/misc/wifi/wpa_supplicant.conf
	 **/
	
	private String ssid;
	private String psk;
	private String key_mgmt;
	private String priority;
	// the other keys of the block (eap, identity, wep_key0 ...), set by unnamed.WifiConfigBackup when it
	// reads the device file, in file order, so that rewriting the file keeps them
	private final Map<String, String> otherKeys = new LinkedHashMap<String, String>();
	
	public Wifi() {
		super();
	}

	public Wifi (String ssid, String psk, String key_mgmt, String priority) {
		super();
		this.ssid = ssid;
		this.psk = psk;
		this.key_mgmt = key_mgmt;
		this.priority = priority;
		
	}
	
	public boolean isEmpty(){
		return StringUtils.isEmpty(ssid);
	}
	
	public boolean isEmpty(Wifi network) {
		return network == null || StringUtils.isEmpty(network.ssid);
	}

	@Override
    public boolean equals(Object that)
    {
        // False when the other object is not a Wifi or has a null or empty ssid; otherwise the
        // ssids must match exactly, whatever the psk, key management or priority.
        return that instanceof Wifi && !isEmpty((Wifi)that)
        		? ((Wifi)that).ssid.equals(ssid)
        		: false;
    }
	
	@Override
    public int hashCode()
    {
        // Keeps hashCode consistent with equals: only the ssid contributes, and every network
        // without an ssid hashes to 0.
        return !isEmpty(this) ? ssid.hashCode() : 0;
    }

	// writes the network in wpa_supplicant.conf format
	public void printToStream(OutputStream out) {
		try {
			// Bytes come from getBytes() in the platform default charset, and values are written
			// as stored with no quoting added, so a quoted ssid such as "home" must carry its
			// quotes in the field itself.
			out.write("network={".getBytes());
			out.write("\n".getBytes());
			
			// Each known field is skipped entirely when null or empty, so a network with only an
			// ssid produces network={, one indented ssid line and the closing brace.
			if(StringUtils.isNotEmpty(ssid)) {
				out.write("    ".getBytes());
				out.write("ssid".getBytes());
				out.write("=".getBytes());
				out.write(ssid.getBytes());
				out.write("\n".getBytes());
			}
			if(StringUtils.isNotEmpty(psk)) {
				out.write("    ".getBytes());
				out.write("psk".getBytes());
				out.write("=".getBytes());
				out.write(psk.getBytes());
				out.write("\n".getBytes());
			}
			if(StringUtils.isNotEmpty(key_mgmt)) {
				out.write("    ".getBytes());
				out.write("key_mgmt".getBytes());
				out.write("=".getBytes());
				out.write(key_mgmt.getBytes());
				out.write("\n".getBytes());
			}
			if(StringUtils.isNotEmpty(priority)) {
				out.write("    ".getBytes());
				out.write("priority".getBytes());
				out.write("=".getBytes());
				out.write(priority.getBytes());
				out.write("\n".getBytes());
			}
			
			// Extra keys follow the fixed fields; because the map is a LinkedHashMap, setting a
			// key again replaces its value but keeps its first position, and keys whose value is
			// null or empty are left out.
			for (Map.Entry<String, String> key : otherKeys.entrySet()) {
				if(StringUtils.isNotEmpty(key.getValue())) {
					out.write(("    " + key.getKey() + "=" + key.getValue() + "\n").getBytes());
				}
			}
			
			// The closing brace is followed by a blank line, so consecutive blocks written to one
			// stream are separated by an empty line.
			out.write("}".getBytes());
			out.write("\n".getBytes());
			out.write("\n".getBytes());
		}catch(UnsupportedEncodingException ex) {
				Log.e("ElleVel", ex.getMessage(), ex);
				Utils.log2File(ex.getMessage());
		}catch (IOException ex) {
			Log.e("ElleVel", ex.getMessage(), ex);
			Utils.log2File(ex.getMessage());
		}
	}
	
	@Override
    public String toString()
    {
        String result = "ssid " + ssid + "\n";
        final String psk_str = "psk " + psk + "\n"; 
        result += psk_str;
        return result;
    }

	public String toHtml(int index, Context ctx) {
		StringBuilder result = new StringBuilder();
		// Row colour alternates by index parity: rows 0, 2 and 4 are light blue and odd rows are
		// plain. A null ssid appears as the text null, while a missing key_mgmt leaves its cell
		// empty.
		if (index%2 == 0)
			result.append("<TR style=\"background-color:lightblue;\">");
		else 
			result.append("<TR>");
		
		//index
		result.append("<TD style=\"white-space: nowrap\">");
		result.append(index);
		result.append("</TD>");
		
		//ssid
		result.append("<TD style=\"white-space: nowrap\">");
		result.append(ssid);
		result.append("</TD>");
		
		//key_mgmt
		result.append("<TD style=\"white-space: nowrap\">");
		if (StringUtils.isNotEmpty(key_mgmt)) {
			result.append(key_mgmt);
		}
		result.append("</TD>");
		
		result.append("</TR>");
		
		return result.toString();
	}

	///////////////////////////////// getters / setters

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String colname) {
		this.ssid = colname;
	}

	public String getPsk() {
		return psk;
	}

	public void setPsk(String coltype) {
		this.psk = coltype;
	}

	public String getKey_mgmt() {
		return key_mgmt;
	}

	public void setKey_mgmt(String colnotnull) {
		this.key_mgmt = colnotnull;
	}

	
	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	/**
	 * Each of these setters stores its value in otherKeys under the literal key that printToStream
	 * writes, instead of in a field of its own.
	 */
	public void setScanSsid(String value) {
		otherKeys.put("scan_ssid", value);
	}

	public void setBssid(String value) {
		otherKeys.put("bssid", value);
	}

	public void setEap(String value) {
		otherKeys.put("eap", value);
	}

	public void setPin(String value) {
		otherKeys.put("pin", value);
	}

	public void setPcsc(String value) {
		otherKeys.put("pcsc", value);
	}

	public void setPhase1(String value) {
		otherKeys.put("phase1", value);
	}

	public void setPhase2(String value) {
		otherKeys.put("phase2", value);
	}

	public void setSimNum(String value) {
		otherKeys.put("sim_num", value);
	}

	public void setProactiveKeyCaching(String value) {
		otherKeys.put("proactive_key_caching", value);
	}

	public void setProto(String value) {
		otherKeys.put("proto", value);
	}

	public void setPairwise(String value) {
		otherKeys.put("pairwise", value);
	}

	public void setGroup(String value) {
		otherKeys.put("group", value);
	}

	public void setAuthAlg(String value) {
		otherKeys.put("auth_alg", value);
	}

	public void setWpaPtkRekey(String value) {
		otherKeys.put("wpa_ptk_rekey", value);
	}

	public void setAnonymousIdentity(String value) {
		otherKeys.put("anonymous_identity", value);
	}

	public void setPassword(String value) {
		otherKeys.put("password", value);
	}

	public void setIdentity(String value) {
		otherKeys.put("identity", value);
	}

	public void setWepKey0(String value) {
		otherKeys.put("wep_key0", value);
	}

	public void setWepKey1(String value) {
		otherKeys.put("wep_key1", value);
	}

	public void setWepKey2(String value) {
		otherKeys.put("wep_key2", value);
	}

	public void setWepTxKeyIdx(String value) {
		otherKeys.put("wep_tx_keyidx", value);
	}

	public void setFrequency(String value) {
		otherKeys.put("frequency", value);
	}

	public void setDisabled(String value) {
		otherKeys.put("disabled", value);
	}
}
