/*
 * Tree node that pairs a certificate with its CRL and a list of child nodes of the same type, so a
 * chain of certificates nests recursively.
 */
package com.alterel.tm.kdh.web.model;

import com.alterel.tm.kdh.core.certificate.CRL;
import com.alterel.tm.kdh.core.certificate.Certificate;

import java.util.List;

public class CertificateValueJSON {
   private Certificate data;
   /**
    * Children reuse this type, so the depth depends only on the data; the constructor and setter
    * store the list reference as given.
    */
   private List<CertificateValueJSON> childCertificates;
   private CRL crl;

    public CertificateValueJSON(Certificate data, List<CertificateValueJSON> childCertificates, CRL crl) {
        this.data = data;
        this.childCertificates = childCertificates;
        this.crl = crl;
    }

    public Certificate getData() {
        return data;
    }

    public void setData(Certificate data) {
        this.data = data;
    }

    public List<CertificateValueJSON> getChildCertificates() {
        return childCertificates;
    }

    public void setChildCertificates(List<CertificateValueJSON> childCertificates) {
        this.childCertificates = childCertificates;
    }

    public CRL getCrl() {
        return crl;
    }

    public void setCrl(CRL crl) {
        this.crl = crl;
    }
}
