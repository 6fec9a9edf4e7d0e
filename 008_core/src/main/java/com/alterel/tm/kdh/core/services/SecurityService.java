/*
 * Declares key and certificate utilities. These cover translating variant keys and RSA private
 * keys into key blocks, validating an LMK cell for a key format, reading the KDH private key of a
 * cell, and storing a key-block private key. They also return LMK ids, import, export and delete
 * certificates and CRLs, generate, export and delete CSRs, and look up a CRL by issuer DN.
 * Single-certificate store and get methods are marked deprecated next to the id-based import and
 * export methods.
 */
package com.alterel.tm.kdh.core.services;

import com.alterel.tm.kdh.core.exceptions.HsmException;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.KDHPrivateKey;
import com.alterel.tm.kdh.core.mc.KeyUsage;

import java.security.cert.X509CRL;
import java.sql.SQLException;
import java.util.List;

/**
 * Interface with utility methods to manage keys and certificates.
 *
 *
 */
public interface SecurityService {

	@Deprecated
	String createHostCertificateRequest() throws GeneralKdhException,
			SQLException;

	/**
	 * Declares no checked exception, whereas translateRSAPrivateKeyToKeyBlock reports failures as
	 * HsmException.
	 */
	byte[] translateVariantKeyToKeyBlock(byte[] variantKey,
			KeyUsage keyBlockUsage);

	/**
	 * Returns nothing on success; a cell unusable for the given format is reported as
	 * HsmException.
	 */
	void validateLmkCell(int keyBlockCell, LMKKeyFormat format) throws HsmException;
	
	@Deprecated
	void storeHostCertificate(String certificate) throws SQLException,
			GeneralKdhException;

	@Deprecated
	void storeRootCertificate(String certificate) throws SQLException,
			GeneralKdhException;

	@Deprecated
	void storeRKLCertificate(String certificate) throws SQLException,
			GeneralKdhException;

	KDHPrivateKey getKDHPrivateKey(Long cell) throws SQLException;

	byte[] translateRSAPrivateKeyToKeyBlock(byte[] privateKey)
			throws HsmException;

	/**
	 * Stores a key-block private key for an LMK cell, the Long cell also used by getKDHPrivateKey.
	 */
	void updateCertificateKeyBlockPrivateKey(byte[] hostKeyBlock,
											 Long lmkCell) throws SQLException;

	/**
	 * Plain LMK id, kept apart from the key-block LMK id below.
	 */
	int getLmkId();

	int getKeyBlockLmkId();

	@Deprecated
	String getKDHCertificate() throws SQLException;

	@Deprecated
	String getRKLCertificate() throws SQLException;

	@Deprecated
	String getRootCertificate() throws SQLException;

	boolean isKDHCertificateRequestIssued() throws SQLException;

	@Deprecated
	void storeCLR(String revocationList) throws SQLException,
			GeneralKdhException;

	/**
	 * Deprecated single-CRL getter; getActualCRLList returns the list form and may fail with
	 * SQLException.
	 */
	@Deprecated
	X509CRL getActualCRL();

	List<X509CRL> getActualCRLList() throws SQLException;

	void regenerateRSAKeyPair() throws SQLException, GeneralKdhException;

    public void importCertificate(String certificate) throws SQLException, GeneralKdhException;
    
    public void importCRL(String crl) throws SQLException, GeneralKdhException;
    
    public String exportCertificate(Long id) throws SQLException, GeneralKdhException;
    
    public String exportCRL(Long id) throws SQLException, GeneralKdhException;
    
    public void deleteCertificate(Long id) throws SQLException, GeneralKdhException;
    
    public String generateCsr() throws SQLException, GeneralKdhException;
    
    public String exportCsr(Long id) throws SQLException, GeneralKdhException;
    
    public void deleteCsr(Long id) throws SQLException, GeneralKdhException;
    
    /**
     * Selects a CRL by issuer distinguished name string and declares no checked exception.
     */
    X509CRL findCRL(String issuerDN);
}
