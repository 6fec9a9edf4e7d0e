/*
 * Defines the user privileges, each tied to a short string code. fromCode turns a code back into
 * its privilege. toStringCode and all write privileges as a run of codes, each followed by ';'.
 */
package com.alterel.tm.kdh.core.user;

public enum UserPrivilege {
	canLoadTMK("LdTMK"),
	canLoadZMK("LdZMK"),
	canSetExpDateTMK("SExpDTMK"),
	canSetExpDateZMK("SExpDZMK"),
	canLoadSN("LdSN"),
	canSetCompromisedTMK("SComTMK"),
	canSetCompromisedZMK("SComZMK"),
	canSetDelNewForSN("SDelNewSN"),
	canLoadSNWithDeleteStatus("LdSNDel"),
	canLoadCompromisedTMK("LdComSN"),
	canViewKeys("KeyVw"),
	canViewDevices("DevVw"),
	canGenSNReports("GenSNRep"),
	canGenTMKReports("GenTMKRep"),
	canEditUsers("UsrEd"),
	canEditRoles("RlEd")
	;
	
	private String code;
	
	private UserPrivilege(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return code;
	}
	
	/**
	 * Scans values() in order. An unknown code throws IllegalArgumentException, and so does null,
	 * because equals(null) returns false.
	 */
	public static UserPrivilege fromCode(String code) {
		for (UserPrivilege privilege : values()) {
			if (privilege.code.equals(code)) return privilege;
		}
		throw new IllegalArgumentException("Incorrect privilege code: " + code);
	}
	
	/**
	 * Each code gets its own ';' after it, so the result ends with a separator. For example,
	 * canViewKeys and canEditRoles give "KeyVw;RlEd;", and an empty array gives "".
	 */
	public static String toStringCode(UserPrivilege... privileges) {
		if (privileges == null) throw new IllegalArgumentException("privileges is required argument.");
		StringBuilder res = new StringBuilder();
		for (UserPrivilege privilege : privileges) {
			res.append(privilege.code);
			res.append(";");
		}
		return res.toString();
	}
	
	public static String all() {
		StringBuilder res = new StringBuilder();
		for (UserPrivilege privilege : values()) {
			res.append(privilege.code);
			res.append(";");
		}
		return res.toString();
	}

}
