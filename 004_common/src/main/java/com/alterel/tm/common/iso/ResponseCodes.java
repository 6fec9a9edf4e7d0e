/*
 * Two-character ISO response codes, sized to the two-character responseCode field of
 * Iso8583Message; interface constants are implicitly public static final.
 */
package com.alterel.tm.common.iso;

public interface ResponseCodes {
	
	static final String RC_SUCCESS = "00";
	
	static final String RC_INCORRECT_REQUEST = "30";
	
	static final String RC_SYSTEM_ERROR = "96";
	
	static final String RC_INCORRECT_STAN = "12";
	
	static final String RC_INCORRECT_TERMINAL = "89";
	
}
