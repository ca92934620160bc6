/*
 * Builds a custom wrapper spec from a string of '&'-separated key=value pairs, URL-decoding each
 * value before storing it in the MethodSpecCustom fields. Keys match case-insensitively;
 * "wrappertype" is accepted and ignored, and any other unknown key throws. Each "param" entry
 * becomes a name/value pair, collected in spec order and copied into the params array once parsing
 * ends.
 */
package com.xj.jnumeric.nativemethod;

import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.Vector;

public class MethodSpecCustomStr extends MethodSpecCustom {

	protected static final String FIELDS_SEPARATOR = "&";
	protected static final String FIELD_INNERSEPARATOR = ":";
	
	public MethodSpecCustomStr(String spec) {
		
		String token, tokenName, tokenVal;
		StringTokenizer tokens, tokenizer;
		Vector paramsVec = new Vector();
		
		tokens = new StringTokenizer(spec, FIELDS_SEPARATOR);
		while (tokens.hasMoreTokens()) {
			token = tokens.nextToken();
			// A pair without a value, such as "name=", throws, and text after a second '=' is
			// dropped.
			tokenizer = new StringTokenizer(token, "=");
			if (tokenizer.countTokens() < 2)
				throw new RuntimeException("Invalid method data");
			tokenName = tokenizer.nextToken().trim();
			tokenVal = tokenizer.nextToken().trim();
			try {
				if (tokenName.equalsIgnoreCase("name"))
					setName(decodeString(tokenVal));
				else if (tokenName.equalsIgnoreCase("wrapperlib"))
					setWrapperLibName(decodeString(tokenVal));
				else if (tokenName.equalsIgnoreCase("methodlib"))
					setLibName(decodeString(tokenVal));
				else if (tokenName.equalsIgnoreCase("initProcName"))
					setInitProcName(decodeString(tokenVal));
				else if (tokenName.equalsIgnoreCase("closeProcName"))
					setCloseProcName(decodeString(tokenVal));
				else if (tokenName.equalsIgnoreCase("procName"))
					setProcName(decodeString(tokenVal));
				else if (tokenName.equalsIgnoreCase("param"))
					addParam(paramsVec, tokenVal);
				else if (tokenName.equalsIgnoreCase("wrappertype"))
					;// do nothing
				else
					throw new RuntimeException("Unknown method data token (" + tokenName + ")");
			}
			catch (NumberFormatException e) {
				throw new RuntimeException("Bad numerical value (" + e.toString() + ")");
			}
		}
		
		// The array is zero-length, not null, when the spec has no param keys.
		this.params = new ParamsPair[paramsVec.size()];
		for(int i = 0; i < paramsVec.size(); i++) {
			this.params[i] = (ParamsPair)paramsVec.get(i);
		}
	}
	
	/**
	 * Parses "name[:value]" with both parts URL-decoded: "a%20b:1" gives name "a b" and value "1",
	 * a bare "a" gives an empty value, and subfields past the second are ignored. A value that is
	 * blank or only colons has no subfields and throws.
	 */
	protected void addParam(Vector paramsVec, String strVal) {
		StringTokenizer tokenizer = new StringTokenizer(strVal, FIELD_INNERSEPARATOR);
		if (tokenizer.countTokens() > 0) {
			String nameStr  = ((String)tokenizer.nextElement()).trim();
			String valStr = "";
			if (tokenizer.countTokens() > 0)
				valStr = ((String)tokenizer.nextElement()).trim();
			String paramName = decodeString(nameStr);
			String paramVal = decodeString(valStr);
			
			ParamsPair pair = new ParamsPair();
			pair.name = paramName;
			pair.value = paramVal;
			paramsVec.add(pair);
		}
		else {
			throw new RuntimeException("Bad custom wrapper parameter data");
		}
	}

	protected void setName(String name) {
		this.name = name;
	}
	protected void setWrapperLibName(String name) {
		this.wrapperLibName = name;
	}

	protected void setLibName(String libName) {
		this.libName = libName;
	}

	protected void setProcName(String procName) {
		this.procName = procName;
	}
	protected void setInitProcName(String initProcName) {
		this.initProcName = initProcName;
	}
	protected void setCloseProcName(String closeProcName) {
		this.closeProcName = closeProcName;
	}
	
	
	//=================================== CODING/DECODING ===================================
	protected static String decodeString(String str) {
		return URLDecoder.decode(str);
	}
}
