/*
 * Reads certificates, signing requests and CRLs from the kdh_cert and crls tables and turns them
 * into X509 objects or display records. The cert_type column separates the kinds: 0 for root, 1
 * for RKL, 2 for KDH. Each row's issuer_key_id points at the key_id of its issuer, which is how
 * getServerChain links the levels. The listing methods open and close their own connection through
 * the injected manager; getCACertificatePem and getServerChain use the caller's adapter and leave
 * it open. The listing methods return null both when no rows match and when any row fails to
 * parse.
 */
package com.alterel.tm.kdh.impl.services;

import com.alterel.tm.common.security.CertUtils;
import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Order;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.kdh.core.certificate.CRL;
import com.alterel.tm.kdh.core.certificate.CSR;
import com.alterel.tm.kdh.core.certificate.Certificate;
import com.alterel.tm.kdh.impl.dao.DbConstants;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.evdebex.jump.buffer.HexUtils;

@Component("certificateDao")
public class CertificateDaoImpl implements DbConstants {

  private static final Logger LOG = LoggerFactory.getLogger(CertificateDaoImpl.class);

  @Autowired
  private AppDatabaseManager dbManager;

  /**
   * Returns the PEM of the first type-0 row with this key_id, or null when there is none. No order
   * is given, so with several matches the pick depends on the adapter.
   */
  public String getCACertificatePem(DatabaseAdapter adapter, String keyIdentifier) throws SQLException {
    List<ColumnValues> cvList = adapter.search(
        "kdh_cert",
        Condition.and(
            Restriction.equal("cert_type", 0), Restriction.equal("key_id", keyIdentifier)
        ),
        null,
        null);
    if (cvList.isEmpty()) return null;
    return (String)  cvList.get(0).getColumnValue("certificate");
  }

  public void setDbManager(AppDatabaseManager dbManager) {
    this.dbManager = dbManager;
  }

  /**
   * Builds a two-element chain from certificates valid right now: the KDH certificate first, then
   * the RKL certificate that issued it. Both queries compare not_before and not_after against the
   * current time in epoch milliseconds.
   */
  public List<X509Certificate> getServerChain(DatabaseAdapter adapter, String caKeyIdentifier) throws SQLException, CertificateException {

    long now = new Date().getTime();
    List<ColumnValues> rklList = adapter.search(
        "kdh_cert",
        Condition.and(
            Restriction.equal("cert_type", 1),
            Restriction.equal("issuer_key_id", caKeyIdentifier),
            Restriction.lessOrEqual("not_before", now),
            Restriction.greaterOrEqual("not_after", now),
            Restriction.isNotNull("certificate")
        ),
        Order.asList(new Order("not_after", Order.Type.desc)),
        null,
        ColumnRef.asList("certificate", "key_id")
    );
    // Only currently valid RKL certificates issued by the given CA key count, with the latest
    // not_after first.
    if (rklList.isEmpty()) throw new CertificateException("Actual RKL certificate not found!");

    List<String> rklSubjectKeyIdList  = new ArrayList<String>(rklList.size());
    for (ColumnValues cv : rklList) {
      rklSubjectKeyIdList.add((String) cv.getColumnValue("key_id"));
    }

    // Any currently valid KDH certificate issued by one of those RKL keys qualifies. The
    // descending order makes the one expiring last come first.
    List<ColumnValues> kdhList = adapter.search(
        "kdh_cert",
        Condition.and(
            Restriction.equal("cert_type", 2),
            Restriction.in("issuer_key_id",  rklSubjectKeyIdList),
            Restriction.lessOrEqual("not_before", now),
            Restriction.greaterOrEqual("not_after", now),
            Restriction.isNotNull("certificate")
        ),
        Order.asList(new Order("not_after", Order.Type.desc)),
        null,
        ColumnRef.asList("certificate", "key_id", "issuer_key_id")
    );
    if (kdhList.isEmpty()) throw new CertificateException("Actual KDH certificate not found!");

    ColumnValues kdhCertificatValues = kdhList.get(0);
    String kdhIssuerKeyIdentifier = (String) kdhCertificatValues.getColumnValue("issuer_key_id");
    ColumnValues rklCertificatValues = null;
    // The in-restriction above keeps the chosen KDH's issuer_key_id among the RKL key_ids, so this
    // loop finds its issuer. With RKL rows A and B and the newest KDH issued by B, B's row is
    // picked.
    for (ColumnValues cv : rklList) {
      if (kdhIssuerKeyIdentifier.equals((String) cv.getColumnValue("key_id"))) {
        rklCertificatValues = cv;
        break;
      }
    }

    List<X509Certificate> result = new ArrayList<>(2);
    X509Certificate kdhCert = CertUtils.readCertificate((String) kdhCertificatValues.getColumnValue("certificate"));
    result.add(kdhCert);
    X509Certificate rklCert = CertUtils.readCertificate((String) rklCertificatValues.getColumnValue("certificate"));
    result.add(rklCert);
    return result;
  }


  /**
   * Lists every row of the given type that has a certificate, in id order, with fields taken from
   * the parsed X509 certificate.
   */
  public List<Certificate> getCertificateList(int type) throws SQLException, GeneralSecurityException {
    try (DatabaseAdapter adapter = dbManager.openConnection()) {
      List<ColumnValues> cvList = adapter.search(
          "kdh_cert",
          Condition.and(
              Restriction.equal("cert_type", type),
              Restriction.isNotNull("certificate")
          ),
          Order.asList(new Order("__id__", Order.Type.asc)),
          null,
          ColumnRef.asList("__id__", "certificate", "key_id", "issuer_key_id")
      );
      // No rows gives null rather than an empty list.
      if (cvList.isEmpty()) return null;
      List<Certificate> result = new ArrayList<>(cvList.size());
      for (ColumnValues cv : cvList) {
        try {
          X509Certificate cert = CertUtils.readCertificate((String) cv.getColumnValue("certificate"));
          // The serial is the hex of its two's-complement bytes, which can carry a leading zero
          // byte: serial 255 gives bytes 00 FF.
          result.add(new Certificate(
            cv.getId(),
            CertUtils.getCommonName(cert),
            cert.getSubjectDN().toString(),
            cert.getIssuerDN().toString(),
            HexUtils.toHex(cert.getSerialNumber().toByteArray()),
            cert.getNotBefore(),
            cert.getNotAfter(),
            CertUtils.sha1hex(cert.getPublicKey().getEncoded()),
            cert.getSigAlgName(),
            (String)cv.getColumnValue("key_id"),
            (String)cv.getColumnValue("issuer_key_id")
          ));
        } catch (Exception e) {
          // One unreadable row discards the whole list. The error is logged and null is returned.
          LOG.error("Certificate parsing from DB failed", e);
          return null;
        }
      }
      return result;
    }
  }

  /**
   * Pending KDH requests are type-2 rows that have a stored request but no certificate yet, parsed
   * from PEM as PKCS#10. The digest label is fixed to "SHA-1" rather than read from the request.
   */
  public List<CSR> getCSRList() throws SQLException, GeneralSecurityException {
    try (DatabaseAdapter adapter = dbManager.openConnection()) {
      List<ColumnValues> cvList = adapter.search(
          "kdh_cert",
          Condition.and(
              Restriction.equal("cert_type", 2),
              Restriction.isNull("certificate"),
              Restriction.isNotNull("request")
          ),
          Order.asList(new Order("__id__", Order.Type.asc)),
          null,
          ColumnRef.asList("__id__", "request", "key_id", "csr_created")
      );
      if (cvList.isEmpty()) return null;
      List<CSR> result = new ArrayList<>(cvList.size());
      for (ColumnValues cv : cvList) {
        try {
          PKCS10CertificationRequest csr = CertUtils.convertPemToPKCS10CertificationRequest((String) cv.getColumnValue("request"));
          result.add(new CSR(
                  cv.getId(),
                  CertUtils.getCommonName(csr),
                  (Date) cv.getColumnValue("csr_created"),
                  csr.getSubject().toString(),
                  CertUtils.getPublickKey(csr),
                  "SHA-1",
                  (String)cv.getColumnValue("key_id")));
        } catch (Exception e) {
          LOG.error("Certificate parsing from DB failed", e);
          return null;
        }
      }
      return result;
    }
  }

  /**
   * Lists every row of the crls table, unfiltered and in id order. A CRL with no revoked entries
   * reports 0, because getRevokedCertificates returns null then.
   */
  public List<CRL> getCRLList() throws SQLException, GeneralSecurityException {
    try (DatabaseAdapter adapter = dbManager.openConnection()) {
      List<ColumnValues> cvList = adapter.search(
          "crls",
          null,
          Order.asList(new Order("__id__", Order.Type.asc)),
          null,
          null
      );
      if (cvList.isEmpty()) return null;
      List<CRL> result = new ArrayList<>(cvList.size());
      for (ColumnValues cv : cvList) {
        try {
          X509CRL crl = CertUtils.readCRL((String) cv.getColumnValue("crl"));
          Set<?> revokedCertificates = crl.getRevokedCertificates();
          result.add(new CRL (
            cv.getId(),
            CertUtils.getIssuerCommonName(crl),
            crl.getIssuerX500Principal().getName(),
            crl.getIssuerDN().toString(),
            crl.getNextUpdate(),
            revokedCertificates==null ? 0 : revokedCertificates.size(),
            (String)cv.getColumnValue("issuer_key_id")
          ));
        } catch (Exception e) {
          LOG.error("CRL parsing from DB failed", e);
          return null;
        }
      }
      return result;
    }
  }

}
