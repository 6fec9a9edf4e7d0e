/*
 * Declares lookups of one X.509 certificate by id or subject key id, lookup of a CAD's
 * certificates by CAD id, and save and delete by id.
 */
package com.alterel.tm.cah.core.certificate.dao.x509;

import com.alterel.tm.cah.core.certificate.entity.CertificateX509;

import java.util.List;

public interface X509CertificateDAO {

    public CertificateX509 findById(Long x509CertId);

    public CertificateX509 findBySubjectKeyId(String subjectKeyId);

    public List<CertificateX509> findX509CertificatesByCadID(Long cadId);

    public Long save(CertificateX509 certX509);

    public void delete(Long certificateId);
}
