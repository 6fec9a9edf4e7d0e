/*
 * Lists the certificate kinds, each constant paired with a fixed display name that
 * getUserFriendlyName returns.
 */
package com.alterel.tm.cah.core.certificate.entity;

public enum CertificateType {

    ISL_ROOT("Родительский сертификат ISL (EMV)"),
    X509_ROOT("Родительский сертификат от X509_ROOT"),
    ISL_CAD("Порожденый сертификат от ISL ROOT(EMV)"),
    X509_RKL("Порожденый сертификат RKL от X509_ROOT"),
    X509_SSL("Порожденый сертификат SSL от X509_ROOT");

    /**
     * Set once by the constructor and never changed, since no setter exists.
     */
    private String userFriendlyName;

    private CertificateType(String userFriendlyName) {
        this.userFriendlyName = userFriendlyName;
    }

    public String getUserFriendlyName() {
        return this.userFriendlyName;
    }
}
