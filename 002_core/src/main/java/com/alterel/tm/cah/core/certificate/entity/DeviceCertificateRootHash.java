/*
 * Holds a root certificate hash tagged with its certificate type, plus id and cadId values that
 * only the setters fill. Equality and hashing use just the hash and the type, so instances
 * differing only in id or cadId count as equal.
 */
package com.alterel.tm.cah.core.certificate.entity;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Хеш родительского сертификата с типом сертификата.
 */
public class DeviceCertificateRootHash {

    private Long id;
    private String rootCertificateHash;
    private CertificateType certificateType;
    private Long cadId;

    /**
     * Leaves id and cadId null until the setters are called.
     */
    public DeviceCertificateRootHash(String rootCertificateHash, CertificateType certificateType) {
        this.rootCertificateHash = rootCertificateHash;
        this.certificateType = certificateType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long Id) {
        this.id = Id;
    }

    public String getRootCertificateHash() {
        return rootCertificateHash;
    }

    public void setRootCertificateHash(String rootCertificateHash) {
        this.rootCertificateHash = rootCertificateHash;
    }

    public CertificateType getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(CertificateType certificateType) {
        this.certificateType = certificateType;
    }

    public Long getCadId() {
        return cadId;
    }

    public void setCadId(Long cadId) {
        this.cadId = cadId;
    }

    @Override
    public int hashCode() {
        // Must cover the same two fields as equals, or equal objects would hash differently and be
        // lost in hash-based sets and maps.
        HashCodeBuilder hb = new HashCodeBuilder().append(this.rootCertificateHash).append(this.certificateType);
        return hb.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so no separate null check is needed.
        if (!(obj instanceof DeviceCertificateRootHash)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        DeviceCertificateRootHash cadCertificateRootHash = (DeviceCertificateRootHash) obj;
        EqualsBuilder eb = new EqualsBuilder()
                .append(cadCertificateRootHash.rootCertificateHash, this.rootCertificateHash)
                .append(cadCertificateRootHash.certificateType, this.certificateType);
        return eb.isEquals();
    }

    @Override
    public String toString() {
        // Shows only the last six hash characters: a hash ending in ab12cd with type ISL_ROOT
        // gives "(...ab12cd/ISL_ROOT)" plus CR LF. A hash shorter than six characters makes
        // substring throw.
        return String.format("(...%s/%s)\r\n",
                rootCertificateHash.substring(rootCertificateHash.length() - 6),
                certificateType.name());
    }
}
