package com.alterel.tm.cah.core.certificate.dao.isl;

import com.alterel.tm.cah.core.certificate.entity.CertificateISL;

import java.util.List;

/**
 * DAO layer for a ISL Certificate
 * 
 * @see CertificateISL
 */
public interface ISLCertificateDAO {

    /**
     * Find ISL Certificate by ID.
     * 
     * @param islCertId
     *            the cert to find
     * @return ISL Certificate or null if not found
     */
    CertificateISL findById(Long islCertId);

    /**
     * Find ISL Certificate by keyId reference
     * 
     * @param keyId
     *            the cert keyId
     * @return ISL Certificate or null if not found
     */
    CertificateISL findByKeyId(String keyId);

    /**
     * Find ISL Certificates associated to Cad with identifier = cadId
     * 
     * @param cadId
     *            the CAD identifier
     * @return ISL Certificate List
     */
    List<CertificateISL> findISLCertificatesByCadID(Long cadId);

    /**
     * Save a ISL certificate
     * 
     * @param certISL
     *            the ISL certificate
     * @return identifier of the saved ISL Certificate
     */
    Long save(CertificateISL certISL);

    /**
     * Delete ISL Certificate
     * 
     * @param certificateId
     *            the CerticateId
     */
    void delete(Long certificateId);

}
