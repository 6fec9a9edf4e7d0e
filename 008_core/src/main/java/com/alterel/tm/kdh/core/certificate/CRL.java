/*
 * Holds one CRL record as plain values: a numeric id, common name, subject and issuer strings, a
 * validTo date, an integer number and the issuer key identifier. The constructor sets every field
 * once, and the class has only getters and no setters.
 */
package com.alterel.tm.kdh.core.certificate;

import java.util.Date;

public class CRL {
	private long id;
	private String commonName;
	private String subject;
	private String issuer;
	private Date validTo;
	private int number;
	private String issuerKeyIdentifier;

	public CRL(
			long id,
			String commonName,
			String subject,
			String issuer,
			Date validTo,
			int number,
			String issuerKeyIdentifier) {
		this.id = id;
		this.commonName = commonName;
		this.subject = subject;
		this.issuer = issuer;
		this.validTo = validTo;
		this.number = number;
		this.issuerKeyIdentifier = issuerKeyIdentifier;
	}

	public long getId() {
		return id;
	}

	public String getCommonName() {
		return commonName;
	}

	public String getSubject() {
		return subject;
	}

	public String getIssuer() {
		return issuer;
	}

	public Date getValidTo() {
		return validTo;
	}

	public int getNumber() {
		return number;
	}

	public String getIssuerKeyIdentifier() {
		return issuerKeyIdentifier;
	}
}
