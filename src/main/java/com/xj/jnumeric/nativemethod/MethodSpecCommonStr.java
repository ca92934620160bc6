/*
 * Parses a method spec string of '&'-separated key=value pairs into the inherited MethodSpecCommon
 * fields, and writes the scalar fields back in the same format. The constructor splits each pair
 * and dispatches on the key. Scalar keys go to a setter; param and code keys are appended to one
 * of six vectors, holding main, callback (fex) and solout params and return codes. After the loop
 * the vectors are copied into arrays and stored on the object. Param and return code values split
 * into ':' subfields, and text values are URL-decoded to match the URL encoding done by addPair.
 */
package com.xj.jnumeric.nativemethod;

import com.xj.anylogic.Engine;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

class MethodSpecCommonStr extends MethodSpecCommon {

	/**
	 * Separates key=value pairs in a spec string, so a literal '&' inside a value must arrive
	 * URL-encoded, which decodeString undoes.
	 */
	protected static final String FIELDS_SEPARATOR = "&";
	/**
	 * Separates the subfields of param and retcode values, as in "int:5:val".
	 */
	protected static final String FIELD_INNERSEPARATOR = ":";
	
	public MethodSpecCommonStr(String spec) {
		// The native library path is taken from Engine before any token is read, so it is set even
		// for a spec with no tokens.
		nativeNumLibsPath = Engine.getNativeNumLibsPath();
		
		String token, tokenName, tokenVal;
		StringTokenizer tokens, tokenizer;
		Vector paramsVec = new Vector();
		Vector fexParamsVec = new Vector();
		Vector soloutParamsVec = new Vector();
		Vector retcodeVec = new Vector();
		Vector fexRetcodeVec = new Vector();
		Vector soloutRetcodeVec = new Vector();
		
		// StringTokenizer skips empty fields, so "name=a&&procName=b" parses like
		// "name=a&procName=b"; a field with no '=' or nothing after it, such as "name=", fails the
		// count check below.
		tokens = new StringTokenizer(spec, FIELDS_SEPARATOR);
		while (tokens.hasMoreTokens()) {
			token = tokens.nextToken();
			tokenizer = new StringTokenizer(token, "=");
			if (tokenizer.countTokens() < 2)
				throw new RuntimeException("Invalid method data");
			tokenName = tokenizer.nextToken().trim();
			// Only the first two '='-separated pieces are used, so in "name=a=b" the "b" is
			// dropped; scalar keys may repeat with the last one winning, while param and code keys
			// append in order.
			tokenVal = tokenizer.nextToken().trim();
			try {
				// Keys match case-insensitively; names and libraries are URL-decoded, while
				// calling convention text goes as-is to setters that reject unknown values.
				if (tokenName.equalsIgnoreCase("name"))
					setName(decodeString(tokenVal));
				else if (tokenName.equalsIgnoreCase("methodlib"))
					setLibName(decodeString(tokenVal));
				else if (tokenName.equalsIgnoreCase("procName"))
					setProcName(decodeString(tokenVal));
				else if (tokenName.equalsIgnoreCase("callconv"))
					setCallConv(tokenVal);
				else if (tokenName.equalsIgnoreCase("fexconv"))
					setFexCallConv(tokenVal);
				else if (tokenName.equalsIgnoreCase("soloutconv"))
					setSoloutCallConv(tokenVal);
				else if (tokenName.equalsIgnoreCase("param"))
					addParam(paramsVec, tokenVal);
				else if (tokenName.equalsIgnoreCase("fexparam"))
					addParam(fexParamsVec, tokenVal);
				else if (tokenName.equalsIgnoreCase("soloutparam"))
					addParam(soloutParamsVec, tokenVal);
				else if (tokenName.equalsIgnoreCase("retcode"))
					addRetcode(retcodeVec, tokenVal);
				else if (tokenName.equalsIgnoreCase("fexcode"))
					addRetcode(fexRetcodeVec, tokenVal);
				else if (tokenName.equalsIgnoreCase("soloutcode"))
					addRetcode(soloutRetcodeVec, tokenVal);
				else
					throw new RuntimeException("Unknown method data token (" + tokenName + ")");
			}
			catch (NumberFormatException e) {
				// Integer and double parse failures from addParam and addRetcode are rewrapped
				// here; every other RuntimeException propagates unchanged.
				throw new RuntimeException("Bad numerical value (" + e.toString() + ")");
			}
		}
		
		// Each array is sized from its vector, so it is zero-length rather than null when the spec
		// has no such keys, and the size check in the fill helpers always passes here.
		Param[] params = new Param[paramsVec.size()];
		Param[] fexParams = new Param[fexParamsVec.size()];
		Param[] soloutParams = new Param[soloutParamsVec.size()];
		ReturnCode[] codes = new ReturnCode[retcodeVec.size()];
		ReturnCode[] fexCodes = new ReturnCode[fexRetcodeVec.size()];
		ReturnCode[] soloutCodes = new ReturnCode[soloutRetcodeVec.size()];
		
		fillParamsArray(params, paramsVec);
		fillParamsArray(fexParams, fexParamsVec);
		fillParamsArray(soloutParams, soloutParamsVec);
		fillRetcodesArray(codes, retcodeVec);
		fillRetcodesArray(fexCodes, fexRetcodeVec);
		fillRetcodesArray(soloutCodes, soloutRetcodeVec);
		
		// The list fields are assigned only after every token has parsed.
		this.params        = params;
		this.callbackParams= fexParams;
		this.soloutParams  = soloutParams;
		this.returnCodes   = codes;
		this.callbackCodes = fexCodes;
		this.soloutCodes   = soloutCodes;
	}
	
	/**
	 * Writes only the scalar fields; params and return codes are not serialized. It emits
	 * "procname" and "fexconv", which the constructor accepts case-insensitively, so the output
	 * parses back.
	 */
	public static String getStringSpec(MethodSpecCommon spec) {
		String specStr = "";
		specStr = addPair(specStr, "name",          spec.getName());
		specStr = addPair(specStr, "name",          spec.getName());
		specStr = addPair(specStr, "methodlib",     spec.getLibName());
		specStr = addPair(specStr, "procname",      spec.getProcName());
		specStr = addPair(specStr, "callconv",      getCallConvStringForInt(spec.getCallConv()));
		specStr = addPair(specStr, "fexconv",       getCallConvStringForInt(spec.getCallbackCallConv()));
		specStr = addPair(specStr, "soloutconv",    getCallConvStringForInt(spec.getSoloutCallConv()));
		return specStr;
	}
	
	/**
	 * Appends name=value with '&' between pairs; both sides go through URLEncoder with the
	 * platform default encoding, so separators in values survive a later parse, e.g.
	 * addPair("name=a", "methodlib", "x&y") gives "name=a&methodlib=x%26y".
	 */
	protected static String addPair(String str, String name, String val) {
		if(str.length() > 0) str += FIELDS_SEPARATOR;
		
		str += URLEncoder.encode(name);
		str += "=";
		str += URLEncoder.encode(val);
		return str;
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
	
	/**
	 * getCallConvForString maps the text to a constant, and CONV_UNKNOWN turns into an exception,
	 * so a normal return leaves a recognised convention.
	 */
	protected void setCallConv(String callConv) {
		this.callConv = getCallConvForString(callConv);
		if(this.callConv == CONV_UNKNOWN)
			throw new RuntimeException("Bad calling convention");
	}
	
	protected void setFexCallConv(String callConv) {
		this.callbackCallConv = getCallConvForString(callConv);
		if(this.callbackCallConv == CONV_UNKNOWN)
			throw new RuntimeException("Bad calling convention");
	}

	protected void setSoloutCallConv(String callConv) {
		soloutCallConv = getCallConvForString(callConv);
		if(soloutCallConv == CONV_UNKNOWN)
			throw new RuntimeException("Bad calling convention (" + callConv + ")");
	}
	

	/**
	 * Accepts two forms. Three subfields "kind:number:passing" carry a value: "int:5:val" gives
	 * DUMMY_INT holding 5 passed by value, "double:1.5:ref" a DUMMY_DOUBLE, and "array:10:ref" a
	 * DUMMY_ARRAY whose number is its length, a negative length throwing. Two subfields
	 * "subtype:passing" are resolved via Param.getMappedSubtypeForString. Any other count, unknown
	 * kind or bad passing throws.
	 */
	protected void addParam(Vector paramsVec, String strVal) {
		String strSubtype = "", strPassing = "";
		StringTokenizer tokenizer = new StringTokenizer(strVal, FIELD_INNERSEPARATOR);
		// countTokens counts without consuming, so the form is chosen before any subfield is read.
		if (tokenizer.countTokens() == 3) {
			double dval;
			int ival, subtype;
			strSubtype = ((String)tokenizer.nextElement()).trim();
			String strNum = ((String)tokenizer.nextElement()).trim();
			strPassing = ((String)tokenizer.nextElement()).trim();
			
			if (strSubtype.equalsIgnoreCase("int")) {
				subtype = Param.DUMMY_INT;
				ival = Integer.parseInt(strNum);
				paramsVec.add(new Param(subtype, ival, getPassingForString(strPassing)));
			}
			else if (strSubtype.equalsIgnoreCase("double")) {
				subtype = Param.DUMMY_DOUBLE;
				dval = Double.parseDouble(strNum);
				paramsVec.add(new Param(subtype, dval, getPassingForString(strPassing)));
			}
			else if (strSubtype.equalsIgnoreCase("array")) {
				subtype = Param.DUMMY_ARRAY;
				ival = Integer.parseInt(strNum);
				// negative array lengths are rejected
				if(ival >= 0) {
					paramsVec.add(new Param(subtype, ival, getPassingForString(strPassing))); // length
				}
				else throw new RuntimeException("Bad array length (" + strNum + ")");
			}
			else throw new RuntimeException("Bad parameter subtype (" + strSubtype + ")");
		}		
		else if (tokenizer.countTokens() == 2) {
			strSubtype = ((String)tokenizer.nextElement()).trim();
			strPassing = ((String)tokenizer.nextElement()).trim();
			
			int subtype = Param.getMappedSubtypeForString(strSubtype);
			if(subtype == Param.SUBTYPE_UNKNOWN)
				throw new RuntimeException("Bad parameter subtype (" + strSubtype + ")");
			paramsVec.add(new Param(subtype, getPassingForString(strPassing)));
		}
		else {
			throw new RuntimeException("Bad parameter data");
		}
	}

	/**
	 * Parses "status:code[:message]": for "s:3:a%20b" the code is 3, the status comes from
	 * getStatusForString("s") and the message is "a b"; only the message is URL-decoded, and a
	 * fourth subfield is ignored.
	 */
	protected void addRetcode(Vector retcodeVec, String retcode) {
		String statusStr;
		String messageStr = "";
		String codeStr;
		
		StringTokenizer tokenizer = new StringTokenizer(retcode, FIELD_INNERSEPARATOR);
		if (tokenizer.countTokens() > 1) {
			statusStr = ((String)tokenizer.nextElement()).trim();
			codeStr   = ((String)tokenizer.nextElement()).trim();
			// countTokens now counts only what remains after the two reads, so this tests for a
			// third subfield.
			if (tokenizer.countTokens() > 0)
				messageStr = decodeString(((String)tokenizer.nextElement()).trim());

			int status = ReturnCode.getStatusForString(statusStr);
			// A non-numeric code throws NumberFormatException, which the constructor rewraps.
			retcodeVec.add(new ReturnCode(Integer.parseInt(codeStr), status, messageStr));
		}
		else {
			throw new RuntimeException("Bad return code data");
		}
	}
	
	/**
	 * Copies the vector into the array in order and does nothing if the sizes differ.
	 */
	protected static void fillParamsArray(Param[] to, Vector from) {
		if(to.length == from.size()) {
			Enumeration enu = from.elements();
			int i = 0;
			while (enu.hasMoreElements()) {
				to[i] = (Param)enu.nextElement();
				i++;
			}
		}
	}

	protected static void fillRetcodesArray(ReturnCode[] to, Vector from) {
		if(to.length == from.size()) {
			Enumeration enu = from.elements();
			int i = 0;
			while (enu.hasMoreElements()) {
				to[i] = (ReturnCode)enu.nextElement();
				i++;
			}
		}
	}
		
	/**
	 * Maps "ref" or "val", ignoring case, to Param's passing constants; anything else throws.
	 */
	protected static int getPassingForString(String passing) {
		if(passing.equalsIgnoreCase("ref")) return Param.PASS_REF;
		if(passing.equalsIgnoreCase("val")) return Param.PASS_VAL;
		throw new RuntimeException("Bad parameter passing (" + passing + ")");
	}

	
	//=================================== CODING/DECODING ===================================
	protected static String decodeString(String str) {
		// Single-argument URLDecoder.decode uses the platform default encoding and turns '+' into
		// a space.
		return URLDecoder.decode(str);
	}
}
