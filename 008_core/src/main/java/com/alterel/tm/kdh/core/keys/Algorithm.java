/*
 * Pairs each one-letter algorithm code with a readable name, and fromName turns a readable name
 * back into its code.
 */
package com.alterel.tm.kdh.core.keys;

import org.springframework.lang.NonNull;

public enum Algorithm {
	A("AES"), 
	D("DES"), 
	E("Elliptic curve"), 
	H("HMAC"), 
	R("RSA"), 
	S("DSA"), 
	T("3-DES");

	private String algorithm;

	private Algorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * Matching is exact and case-sensitive, so "AES" gives A while "aes", "A" or null throw.
	 */
	public static @NonNull Algorithm fromName(String name) {
		for (Algorithm s : Algorithm.values()) {
			if (s.algorithm.equals(name)) {
				return s;
			}
		}
		throw new IllegalArgumentException("Unknown Algorithm : " + name);
	}
}
