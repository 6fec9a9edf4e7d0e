/*
 * Static helpers for HSM data. They re-encode an X.509 public key into its inner key structure,
 * read a four-character length field from a payload, and classify a key string's LMK format from
 * its first character. The methods share no state apart from a precompiled hex-digit pattern used
 * by the format check.
 */
package com.alterel.tm.kdh.impl.hsm;

import com.alterel.tm.kdh.core.exceptions.RaptorImportException;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.KeyUsage;

import java.io.IOException;
import java.security.PublicKey;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class HsmUtils {
	private static final Pattern HEXADECIMAL_PATTERN = Pattern.compile("\\p{XDigit}+");

	public static byte[] toASN1Bytes(PublicKey publicKey)
	{
		try {
			// The X.509 encoding wraps an algorithm identifier around the key. parsePublicKey
			// unwraps the inner key, which for RSA is the PKCS#1 RSAPublicKey, and getEncoded
			// returns its DER bytes.
			SubjectPublicKeyInfo spkInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
			ASN1Primitive primitive = spkInfo.parsePublicKey();
			return primitive.getEncoded();
		} catch (IOException e) {
			throw new IllegalArgumentException("Couldn't convert X.509 public key to PKCS1");
		}
	}

	public static int getFieldLength(byte[] payload, int pos)
	{
		// Reads exactly four bytes at pos as a decimal number in the platform charset, so bytes
		// "0128" give 128. Non-digit bytes throw NumberFormatException, and fewer than four bytes
		// after pos throw IndexOutOfBoundsException.
		return Integer.parseInt(new String(payload,pos,4));
	}

	/***
	 * Parses a LMK key format of the key
	 * @param key given by HSM
	 * @param keyUsage key usage
	 * @return <code>LMKKeyFormat</code>
	 */
	public static LMKKeyFormat parseLmkKeyFormat(String key, KeyUsage keyUsage) throws RaptorImportException {
		if (StringUtils.isEmpty(key)) {
			throw new RaptorImportException("key is empty");
		}

		String firstSymbol = StringUtils.substring(key, 0, 1);
		// Only the first character decides the format. "S..." gives KEYBLOCK, "X..." or a hex
		// digit such as "A..." gives X9_17 for TMK usage and VARIANT otherwise, and "U..." matches
		// neither and throws.
		switch (firstSymbol) {
			case "X":
				if (KeyUsage.TMK == keyUsage) {
					return LMKKeyFormat.X9_17;
				} else {
					return LMKKeyFormat.VARIANT;
				}
			case "S":
				return LMKKeyFormat.KEYBLOCK;
			default:
				// \p{XDigit} accepts lower-case a to f as well, so "f..." is treated like "F...".
				if(isHexadecimal(firstSymbol)) {
					if (KeyUsage.TMK == keyUsage) {
						return LMKKeyFormat.X9_17;
					} else {
						return LMKKeyFormat.VARIANT;
					}
				}
				throw new RaptorImportException("Invalid key format");
		}
	}

	private static boolean isHexadecimal(String input) {
		final Matcher matcher = HEXADECIMAL_PATTERN.matcher(input);
		return matcher.matches();
	}
}
