/*
 * Parses a '&'-separated key=value spec string into the inherited MethodSpec fields: names and
 * library names including a wrapper library, three calling conventions, and params and return
 * codes for the main call, the fex callback and solout. The constructor dispatches each key to a
 * setter or appends it to one of six vectors, then copies the vectors into arrays stored on the
 * object. Params and return codes use ':'-separated subfields, and text values are URL-decoded.
 */
package com.xj.jnumeric.nativemethod;

import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class MethodSpecStr extends MethodSpec {

	/**
	 * Pair separator; a '&' meant as part of a value has to arrive URL-encoded.
	 */
	protected static final String FIELDS_SEPARATOR = "&";
	protected static final String FIELD_INNERSEPARATOR = ":";
	
	public MethodSpecStr(String spec) {
	
		String token, tokenName, tokenVal;
		StringTokenizer tokens, tokenizer;
		Vector paramsVec = new Vector();
		Vector fexParamsVec = new Vector();
		Vector soloutParamsVec = new Vector();
		Vector retcodeVec = new Vector();
		Vector fexRetcodeVec = new Vector();
		Vector soloutRetcodeVec = new Vector();
		
		// Empty fields between separators are skipped by StringTokenizer; a field lacking '=' or a
		// value throws below.
		tokens = new StringTokenizer(spec, FIELDS_SEPARATOR);
		while (tokens.hasMoreTokens()) {
			token = tokens.nextToken();
			tokenizer = new StringTokenizer(token, "=");
			if (tokenizer.countTokens() < 2)
				throw new RuntimeException("Invalid method data");
			tokenName = tokenizer.nextToken().trim();
			// Pieces after a second '=' are dropped, so "name=a=b" sets the name to "a".
			tokenVal = tokenizer.nextToken().trim();
			try {
				// Repeating a scalar key overwrites the earlier value, while repeated param or
				// code keys append in order.
				if (tokenName.equalsIgnoreCase("name"))
					setName(decodeString(tokenVal));
				else if (tokenName.equalsIgnoreCase("wrapperlib"))
					setWrapperLibName(decodeString(tokenVal));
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
				// Only NumberFormatException is rewrapped; RuntimeExceptions from the setters and
				// helpers pass through.
				throw new RuntimeException("Bad numerical value (" + e.toString() + ")");
			}
		}
		
		// Sized from the vectors, so absent lists yield zero-length arrays rather than null.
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
		
		this.params        = params;
		this.callbackParams= fexParams;
		this.soloutParams  = soloutParams;
		this.returnCodes   = codes;
		this.callbackCodes = fexCodes;
		this.soloutCodes   = soloutCodes;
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
	 * An unrecognised convention string maps to CONV_UNKNOWN and throws.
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
		this.soloutCallConv = getCallConvForString(callConv);
		if(this.soloutCallConv == CONV_UNKNOWN)
			throw new RuntimeException("Bad calling convention (" + callConv + ")");
	}
	

	/**
	 * Two forms: "kind:number:passing" with kind int, double or array, e.g. "array:8:ref" is an
	 * 8-element array passed by reference and a negative length throws; or "subtype:passing",
	 * resolved by Param.getMappedSubtypeForString. One, four or more subfields throw.
	 */
	protected void addParam(Vector paramsVec, String strVal) {
		String strSubtype = "", strPassing = "";
		StringTokenizer tokenizer = new StringTokenizer(strVal, FIELD_INNERSEPARATOR);
		if (tokenizer.countTokens() == 3) {
			double dval;
			int ival, subtype;
			strSubtype = ((String)tokenizer.nextElement()).trim();
			String strNum = ((String)tokenizer.nextElement()).trim();
			strPassing = ((String)tokenizer.nextElement()).trim();
			
			if (strSubtype.equalsIgnoreCase("int")) {
				subtype = Param.DUMMY_INT;
				// A bad number throws NumberFormatException, which the constructor reports as a
				// bad numerical value.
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
	 * Reads "status:code" and an optional URL-decoded message; for "x:7:a%2Bb" the code is 7 and
	 * the message "a+b". Fewer than two subfields throw.
	 */
	protected void addRetcode(Vector retcodeVec, String retcode) {
		String statusStr;
		String messageStr = "";
		String codeStr;
		
		StringTokenizer tokenizer = new StringTokenizer(retcode, FIELD_INNERSEPARATOR);
		if (tokenizer.countTokens() > 1) {
			statusStr = ((String)tokenizer.nextElement()).trim();
			codeStr   = ((String)tokenizer.nextElement()).trim();
			// countTokens reports what remains after the two reads, so this is true only when a
			// message subfield is present.
			if (tokenizer.countTokens() > 0)
				messageStr = decodeString(((String)tokenizer.nextElement()).trim());

			int status = ReturnCode.getStatusForString(statusStr);
			retcodeVec.add(new ReturnCode(Integer.parseInt(codeStr), status, messageStr));
		}
		else {
			throw new RuntimeException("Bad return code data");
		}
	}
	
	/**
	 * Copies in vector order and leaves the array untouched on a size mismatch, which cannot occur
	 * from the constructor.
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
	 * Case-insensitive; only "ref" and "val" are accepted.
	 */
	protected static int getPassingForString(String passing) {
		if(passing.equalsIgnoreCase("ref")) return Param.PASS_REF;
		if(passing.equalsIgnoreCase("val")) return Param.PASS_VAL;
		throw new RuntimeException("Bad parameter passing (" + passing + ")");
	}

	
	//=================================== CODING/DECODING ===================================
	protected static String decodeString(String str) {
		// The single-argument form decodes with the platform default encoding and maps '+' to a
		// space.
		return URLDecoder.decode(str);
	}
}
