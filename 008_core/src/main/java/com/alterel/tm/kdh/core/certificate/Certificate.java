/*
 * Holds one certificate record as plain values: id, common name, subject and issuer, a serial
 * number kept as a string, a validity window from validFrom to validTo, the public key with its
 * algorithm name, and both the subject and the issuer key identifiers. Fields are assigned once in
 * the constructor and exposed only through getters.
 */
package com.alterel.tm.kdh.core.certificate;

import java.util.Date;

public class Certificate {
	private long id;
	private String commonName;
	private String subject;
	private String issuer;
	private String serialNumber;
	private Date validFrom;
	private Date validTo;
	private String publicKey;
	private String publicKeyAlgorithm;
	private String subjectKeyIdentifier;
	private String issuerKeyIdentifier;

	/**
	 * Arguments are stored exactly as passed, with no checks, so null strings or dates, or a
	 * validFrom later than validTo, are kept unchanged.
	 */
	public Certificate(
		long id,
		String commonName,
		String subject,
		String issuer,
		String serialNumber,
		Date validFrom,
		Date validTo,
		String publicKey,
		String publicKeyAlgorithm,
		String subjectKeyIdentifier,
		String issuerKeyIdentifier) {
		this.id = id;
		this.commonName = commonName;
		this.subject = subject;
		this.issuer = issuer;
		this.serialNumber = serialNumber;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.publicKey = publicKey;
		this.publicKeyAlgorithm = publicKeyAlgorithm;
		this.subjectKeyIdentifier = subjectKeyIdentifier;
		this.issuerKeyIdentifier = issuerKeyIdentifier;
	}

	public long getId() {
		return id;
	}

	public String getCommonName() {
		return commonName;
	}

	public String getSubjectKeyIdentifier() {
		return subjectKeyIdentifier;
	}

	public String getIssuerKeyIdentifier() {
		return issuerKeyIdentifier;
	}

	public String getSubject() {
		return subject;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getPublicKeyAlgorithm() {
		return publicKeyAlgorithm;
	}
}
