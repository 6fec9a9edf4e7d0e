/*
 * Declares certificate, CRL and CSR management: listing root, RKL and KDH certificates, CRLs and
 * CSRs, importing and exporting certificates and CRLs, deleting certificates, and generating,
 * exporting and deleting CSRs. The list methods fail with SQLException or
 * GeneralSecurityException. The import, export, delete, store and generation methods fail with
 * SQLException or GeneralKdhException. Only the deprecated getCRL declares no checked exception.
 */
package com.alterel.tm.kdh.core.mc.services;

import com.alterel.tm.kdh.core.certificate.CRL;
import com.alterel.tm.kdh.core.certificate.CSR;
import com.alterel.tm.kdh.core.certificate.Certificate;
import com.alterel.tm.kdh.core.keys.Device;
import com.alterel.tm.kdh.core.services.GeneralKdhException;

import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.List;

public interface CertificateService {
    
    public List<Certificate> getRootCertificateList() throws SQLException, GeneralSecurityException;
    public List<Certificate> getRKLCertificateList() throws SQLException, GeneralSecurityException;
    public List<Certificate> getKDHCertificateList() throws SQLException, GeneralSecurityException;
	
	/**
	 * Unlike importCertificate, this deprecated store takes an int id alongside the certificate
	 * string.
	 */
	@Deprecated
	public void storeCertificate(int id, String certificate)
			throws SQLException, GeneralKdhException;

	@Deprecated
	public void storeCLR(String crl)
			throws SQLException, GeneralKdhException;

	/**
	 * Needs only database access, so SQLException is its one declared failure.
	 */
	public boolean isKDHCertificateRequestIssued() throws SQLException;

	@Deprecated
	public String createHostCertificateRequest()
			throws GeneralKdhException, SQLException;

	/**
	 * Returns the nested Device.CRL type rather than the CRL entries of getCRLList, so failures
	 * here can surface only as unchecked exceptions.
	 */
	@Deprecated
	public Device.CRL getCRL();
    
    public List<CRL> getCRLList() throws SQLException, GeneralSecurityException;
    
    public List<CSR> getCSRList() throws SQLException, GeneralSecurityException ;
    
    public void importCertificate(String crl) throws SQLException, GeneralKdhException;
    
    public void importCRL(String crl)throws SQLException, GeneralKdhException;
    
    public String exportCertificate(Long id)throws SQLException, GeneralKdhException;
    
    public String exportCRL(Long id)throws SQLException, GeneralKdhException;
    
    public void deleteCertificate(Long id)throws SQLException, GeneralKdhException;
    
    //csr
    /**
	 * Create a new Certificate Signing Request (CSR) in PEM format
	 * @return the CSR in PEM format
	 */
    public String generateCsr() throws SQLException, GeneralKdhException;
    
    /**
	 * Get CSR for given id in PEM format
	 */
	public String exportCsr(Long id) throws SQLException, GeneralKdhException;

	/**
	 * Delete CSR for given id
	 */
	public void deleteCsr(Long id) throws SQLException, GeneralKdhException;
    
}
