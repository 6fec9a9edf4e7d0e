/*
 * Spring service that fronts certificate management. Listings go to CertificateDaoImpl with the
 * cert_type code fixed per method. Storing, importing, exporting and deleting, as well as request
 * generation, are passed to SecurityService. Imported PEM text is normalised first by stripping
 * whitespace at both ends of every line. The service also turns a missing CSR list into an empty
 * one and summarises the current CRL for a device.
 */
package com.alterel.tm.kdh.impl.services;

import com.alterel.tm.kdh.core.certificate.CRL;
import com.alterel.tm.kdh.core.certificate.CSR;
import com.alterel.tm.kdh.core.certificate.Certificate;
import com.alterel.tm.kdh.core.keys.Device;
import com.alterel.tm.kdh.core.mc.services.CertificateService;
import com.alterel.tm.kdh.core.services.GeneralKdhException;
import com.alterel.tm.kdh.core.services.SecurityService;

import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("certService")
public class CertificateServiceImpl implements CertificateService {

  @Autowired
  private SecurityService securityService;

  @Autowired
  protected CertificateDaoImpl certificateDao;

  /**
   * Code 0 is the same type that getCACertificatePem reads as the CA certificate.
   */
  public List<Certificate> getRootCertificateList() throws SQLException, GeneralSecurityException {
    return certificateDao.getCertificateList(0);
  }

  public List<Certificate> getRKLCertificateList() throws SQLException, GeneralSecurityException {
    return certificateDao.getCertificateList(1);
  }

  public List<Certificate> getKDHCertificateList() throws SQLException, GeneralSecurityException {
    return certificateDao.getCertificateList(2);
  }

  @Override
  public void storeCertificate(int certType, String certificate) throws SQLException, GeneralKdhException {
    // The codes match those the DAO queries: 0 root, 1 RKL, 2 host. Any other value matches no
    // case and stores nothing, without an error.
    switch (certType) {
      case 0:
        securityService.storeRootCertificate(certificate);
        break;
      case 1:
        securityService.storeRKLCertificate(certificate);
        break;
      case 2:
        securityService.storeHostCertificate(certificate);
        break;
    }
  }

  @Override
  public void storeCLR(String clr) throws SQLException, GeneralKdhException {
    securityService.storeCLR(clr);
  }

  @Override
  public boolean isKDHCertificateRequestIssued() throws SQLException {
    return securityService.isKDHCertificateRequestIssued();
  }

  public String createHostCertificateRequest() throws GeneralKdhException, SQLException {
    return securityService.createHostCertificateRequest();
  }

  @Override
  public Device.CRL getCRL() {
    // Returns null when the security service has no current CRL. Otherwise it reports the issuer
    // name, DN, next update and revoked count, which is 0 when the CRL lists none.
    X509CRL crl = securityService.getActualCRL();
    if (crl == null) return null;
    Set<?> revokedCertificates = crl.getRevokedCertificates();
    return new Device.CRL(
      crl.getIssuerX500Principal().getName(),
      crl.getIssuerDN().toString(),
      crl.getNextUpdate(),
      revokedCertificates==null ? 0 : revokedCertificates.size()
    );
  }

  @Override
  public List<CRL> getCRLList() throws SQLException, GeneralSecurityException {
    return certificateDao.getCRLList();
  }

  @Override
  public List<CSR> getCSRList() throws SQLException, GeneralSecurityException {
    List<CSR> result = certificateDao.getCSRList();
    // The DAO returns null both for no rows and for a parse failure. Both become an empty list
    // here, so callers cannot tell them apart.
    if (result == null) result = new ArrayList<>();
    return result;
  }

  @Override
  public void importCertificate(String certificate) throws SQLException, GeneralKdhException {
    // Multiline regexes remove trailing, then leading, whitespace on each line; " abc \n def "
    // becomes "abc\ndef".
    certificate = certificate.replaceAll("(?m)\\s+$", "").replaceAll("(?m)^\\s+", "");
    securityService.importCertificate(certificate);
  }

  @Override
  public void importCRL(String crl) throws SQLException, GeneralKdhException {
    // Applies the same per-line trimming as importCertificate before the CRL text is handed on.
    String c = crl.replaceAll("(?m)\\s+$", "").replaceAll("(?m)^\\s+", "");
    securityService.importCRL(c);
  }

  @Override
  public String exportCertificate(Long certificateId) throws SQLException, GeneralKdhException {
    return securityService.exportCertificate(certificateId);
  }

  @Override
  public String exportCRL(Long crlId) throws SQLException, GeneralKdhException {
    return securityService.exportCRL(crlId);
  }

  @Override
  public void deleteCertificate(Long certificateId) throws SQLException, GeneralKdhException {
    securityService.deleteCertificate(certificateId);
  }


  @Override
  public String generateCsr() throws SQLException, GeneralKdhException {
    return securityService.generateCsr();
  }

  @Override
  public String exportCsr(Long csrId) throws SQLException, GeneralKdhException {
    return securityService.exportCsr(csrId);
  }

  @Override
  public void deleteCsr(Long csrId) throws SQLException, GeneralKdhException {
    securityService.deleteCsr(csrId);
  }
}
