/*
 * Checks a candidate password against ordered rules and records why the first failing rule failed.
 * validate stops at the first miss and stores that rule's message for getErrorMsg to read back, so
 * the instance carries state between calls.
 */
package com.alterel.tm.cah.web.utils;

/**
 * Класс для валидации паролей.
 */
public final class PasswordValidator {

	private final static String EMPTY_PSWD = "Password not set";
	private final static String LENGTH_PSWD = "Password must be more than 8 characters";
	private final static String CONTAINS_ALPHABETIC = "Password must contain letters";
	private final static String CONTAINS_NUMERIC = "Password must contain numbers";
	private final static String CONTAINS_SPECIAL_CHAR = "Password must contain special characters";
	
	/**
	 * Holds the message from the latest failed validate call; a passing call leaves it as it was.
	 */
	private String errorMsg = null; 
	
	private boolean containsAlphabetic(String pswd){
		return pswd.matches(".*[a-zA-Z]+.*");
	}
	private boolean containsNumeric(String pswd){
		return pswd.matches(".*\\d+.*");
	}
	private boolean containsSpecialChar(String pswd){
		// Only punctuation and symbol characters count here; a space is neither, so "abcdefg1 "
		// fails this check.
		return pswd.matches(".*[\\p{P}\\p{S}]+.*");
	}
	
	private boolean checkLength(String pswd){
		// Eight characters pass and seven fail.
		return pswd.length() >= 8;
	}
	
	public boolean validate(String pswd){
		
		if (pswd == null || pswd.isEmpty()){
			this.setErrorMsg(EMPTY_PSWD);
			return false;
		}
		
		if (!checkLength(pswd)){
			this.setErrorMsg(LENGTH_PSWD);
			return false;
		}
		
		if (!containsAlphabetic(pswd)){
			this.setErrorMsg(CONTAINS_ALPHABETIC);
			return false;
		}
		
		if (!containsNumeric(pswd)){
			this.setErrorMsg(CONTAINS_NUMERIC);
			return false;
		}
		
		if (!containsSpecialChar(pswd)){
			this.setErrorMsg(CONTAINS_SPECIAL_CHAR);
			return false;
		}
		
		return true;
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}
	private void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
}
