/*
 * Lists the LMK key formats with their stored names. fromName matches exactly, so "X9.17" gives
 * X9_17, while "X9_17" or null throws.
 */
package com.alterel.tm.kdh.core.keys;

import org.springframework.lang.NonNull;

public enum LMKKeyFormat {

	VARIANT("VARIANT"), KEYBLOCK("KEYBLOCK"), X9_17("X9.17"), UNKNOWN("UNKNOWN");

	private String name;

	private LMKKeyFormat(String name) {
		this.name = name;
	}

	public static @NonNull LMKKeyFormat fromName(String name) {
		for (LMKKeyFormat s : LMKKeyFormat.values()) {
			if (s.name.equals(name)) {
				return s;
			}
		}
		throw new IllegalArgumentException("Unknown LMK Key Format : " + name);
	}

	public String getName() {
		return name;
	}

}
