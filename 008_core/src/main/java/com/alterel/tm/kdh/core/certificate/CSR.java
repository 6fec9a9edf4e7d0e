/*
 * Holds one CSR record as plain values: a numeric id, common name, creation date, subject, the
 * public key and its algorithm name as strings, and the subject key identifier. The constructor
 * sets every field once, and the class offers only getters, so an instance keeps the values it was
 * built with.
 */
package com.alterel.tm.kdh.core.certificate;

import java.util.Date;

public class CSR {
	private long id;
	private String commonName;
	private Date creationDate;
	private String subject;
	private String publicKey;
	private String publicKeyAlgorithm;
	private String subjectKeyIdentifier;

	public CSR(
		long id,
		String commonName,
		Date creationDate,
		String subject,
		String publicKey,
		String publicKeyAlgorithm,
		String subjectKeyIdentifier) {
		this.id = id;
		this.commonName = commonName;
		this.creationDate = creationDate;
		this.subject = subject;
		this.publicKey = publicKey;
		this.publicKeyAlgorithm = publicKeyAlgorithm;
		this.subjectKeyIdentifier = subjectKeyIdentifier;
	}

	public long getId() {
		return id;
	}

	public String getCommonName() {
		return commonName;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public String getSubject() {
		return subject;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getPublicKeyAlgorithm() {
		return publicKeyAlgorithm;
	}

	public String getSubjectKeyIdentifier() {
		return subjectKeyIdentifier;
	}
}
