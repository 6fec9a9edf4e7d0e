/*
 * Validates certificate chains read from a device, converts X.509 and ISL certificates into
 * storable entities, and finds, saves and deletes them through two DAOs.
 * convertAndValidateCertificate checks validity periods, key identifiers and signatures and fills
 * a ConvertedCertificatesFromDevice. saveCertificatesFromCad then stores that container, linking
 * each new child to the last root stored before it, and getHashesRootCertificatesFromDevice
 * extracts root key identifiers from it. ISL children are decrypted with key material from the
 * last ISL root read in the same conversion, held in an instance field that the synchronized
 * conversion resets before its ISL loop. deleteCertificatesByCadId removes a device's certificates
 * but keeps a root when more than one device is found for it.
 */
package com.alterel.tm.cah.core.certificate.service;

import com.alterel.tm.cah.core.cad.entity.Cad;
import com.alterel.tm.cah.core.cad.integration.devicequeue.DeviceType;
import com.alterel.tm.cah.core.cad.integration.service.CertificatesFromDevice;
import com.alterel.tm.cah.core.certificate.dao.SavedIdsCertificate;
import com.alterel.tm.cah.core.certificate.dao.isl.ISLCertificateDAO;
import com.alterel.tm.cah.core.certificate.dao.x509.X509CertificateDAO;
import com.alterel.tm.cah.core.certificate.entity.CertificateISL;
import com.alterel.tm.cah.core.certificate.entity.CertificateType;
import com.alterel.tm.cah.core.certificate.entity.CertificateX509;
import com.alterel.tm.cah.core.certificate.entity.DeviceCertificateRootHash;
import com.alterel.tm.cah.core.exceptions.CahCertificateRuntimeException;
import com.alterel.tm.cah.core.exceptions.CahRuntimeException;
import com.alterel.tm.cah.core.interfaces.CadService;
import com.alterel.tm.cah.core.interfaces.CertificateService;
import com.alterel.tm.common.security.CertUtils;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Service;

import ru.evdebex.jump.buffer.HexUtils;

/**         
 * Реализация сервиса
 **/
@Service("certService")
@ComponentScan(basePackages = {"com.alterel.tm.cah.core.certificate.dao"})
public class CertificateServiceImpl implements CertificateService {
    private static final Logger logger = LoggerFactory.getLogger(CertificateServiceImpl.class);
    

    
    // Parses ISL expiry dates; it is used only in convertCertificateISL, which is reached only
    // from the synchronized conversion method, so one instance never parses concurrently.
    final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    @Autowired
    private ISLCertificateDAO islCertDAO;

    @Autowired
    private X509CertificateDAO x509CertDAO;

    @Autowired
    private CadService cadService;
    // Key material of the most recently parsed ISL root; ISL children that follow it in the input
    // are decrypted with it. Reset to null before each ISL loop so that a root from an earlier
    // call is never reused.
    private String publicKeyModAndRemainder = null;

    // This and the following lookup, save and delete wrappers up to deleteX509CertificateById
    // reject a null argument with CahRuntimeException before reaching the DAO.
    @Override
    public CertificateX509 findX590CertificateById(Long idX509Cert) {
        if (idX509Cert == null) {
            throw new CahRuntimeException("Parameter idX509Cert is empty");
        }
        return x509CertDAO.findById(idX509Cert);
    }

    @Override
    public CertificateISL findISLCertificateById(Long idISLCert) {
        if (idISLCert == null) {
            throw new CahRuntimeException("Parameter idISLCert is empty");
        }
        return islCertDAO.findById(idISLCert);
    }

    @Override
    public Long saveISLCertificate(CertificateISL certIsl) {
        if (certIsl == null) {
            throw new CahRuntimeException("Parameter certIsl is empty");
        }
        return islCertDAO.save(certIsl);
    }

    @Override
    public Long saveX509Certificate(CertificateX509 certX509) {
        if (certX509 == null) {
            throw new CahRuntimeException("Parameter certX509 is empty");
        }
        return x509CertDAO.save(certX509);
    }

    @Override
    public List<CertificateX509> findX509CertificatesByCadID(Long cadId) {
        if (cadId == null) {
            throw new CahRuntimeException("Parameter cadId is empty");
        }
        return x509CertDAO.findX509CertificatesByCadID(cadId);
    }

    @Override
    public List<CertificateISL> findISLCertificatesByCadID(Long cadId) {
        if (cadId == null) {
            throw new CahRuntimeException("Parameter cadId is empty");
        }
        return islCertDAO.findISLCertificatesByCadID(cadId);
    }

    @Override
    public void deleteISLCertificateById(Long certificateId) {
        if (certificateId == null) {
            throw new CahRuntimeException("Parameter certificateId ISL is empty");
        }
        islCertDAO.delete(certificateId);
    }

    @Override
    public void deleteX509CertificateById(Long certificateId) {
        if (certificateId == null) {
            throw new CahRuntimeException("Parameter certificateId X509 is empty");
        }
        x509CertDAO.delete(certificateId);
    }

    // Looks each hash up as a subject key identifier and keeps only matches whose stored type is
    // X509_ROOT; unknown hashes and non-root matches are skipped silently. The result is ordered
    // by expiry ascending, so the root that expires soonest comes first. A null or empty set
    // throws instead of returning an empty list.
    @Override
    public List<CertificateX509> findX509RootCertificatesByHashes(Set<String> x509Hashes) {
        if (x509Hashes == null || x509Hashes.isEmpty()) {
            throw new CahRuntimeException("Parameter x509Hashes null or is empty");
        }
        ArrayList<CertificateX509> certX509 = new ArrayList<CertificateX509>();
        for (String hashX509 : x509Hashes) {
            CertificateX509 x509Cert = x509CertDAO.findBySubjectKeyId(hashX509);
            if (x509Cert != null && CertificateType.X509_ROOT == x509Cert.getType()) {
                certX509.add(x509Cert);
            }
        }
        Collections.sort(certX509, new Comparator<CertificateX509>() {
            @Override
            public int compare(CertificateX509 o1, CertificateX509 o2) {
                // Long.compare on the millisecond values orders correctly without narrowing a long
                // difference to an int.
                return Long.compare(o1.getValidDateTo().getTime(), o2.getValidDateTo().getTime());
            }
        });
        return certX509;
    }

    // Same as the X.509 variant, but matches by ISL key id, keeps only ISL_ROOT entries and orders
    // them by expiry date ascending.
    @Override
    public List<CertificateISL> findISLRootCertificatesByHashes(Set<String> islHashes) {
        if (islHashes == null || islHashes.isEmpty()) {
            throw new CahRuntimeException("Parameter islHashes null or is empty");
        }
        ArrayList<CertificateISL> islCerts = new ArrayList<CertificateISL>();
        for (String hashISL : islHashes) {
            CertificateISL islCert = islCertDAO.findByKeyId(hashISL);
            if (islCert != null && CertificateType.ISL_ROOT == islCert.getType()) {
                islCerts.add(islCert);
            }
        }
        Collections.sort(islCerts, new Comparator<CertificateISL>() {
            @Override
            public int compare(CertificateISL o1, CertificateISL o2) {
                return Long.compare(o1.getExpiryDate().getTime(), o2.getExpiryDate().getTime());
            }
        });
        return islCerts;
    }

    // Stores X.509 certificates first, then ISL certificates, in list order. A certificate not yet
    // stored gets as parent the id of the last root met earlier in the same list, or null if none
    // has been met, so roots must precede their children. The returned ids name the RKL, SSL and
    // ISL device certificates; if several of one kind appear, the last one wins.
    @Override
    public SavedIdsCertificate saveCertificatesFromCad(ConvertedCertificatesFromDevice certEntitiesToSave) {
        if (certEntitiesToSave == null) {
            throw new CahRuntimeException("Parameter certEntitiesToSave is empty");
        }
        SavedIdsCertificate ids = new SavedIdsCertificate();
        Long x509RootId = null;
        for (CertificateX509 certificateX509 : certEntitiesToSave.getX509Certs()) {
            // An existing match by subject key id is reused. An existing RKL or SSL match means
            // the device certificate already belongs to another device, so saving fails; an
            // existing root is shared.
            CertificateX509 x509Cert = x509CertDAO.findBySubjectKeyId(certificateX509.getSubjectKeyId());
            if (x509Cert == null) {
                certificateX509.setParentId(x509RootId);
                x509CertDAO.save(certificateX509);
                x509Cert = certificateX509;
            } else if (CertificateType.X509_RKL == x509Cert.getType() || CertificateType.X509_SSL == x509Cert.getType()) {
                throw new CahCertificateRuntimeException(String.format("Non root x509 certificate already exist %s and uploaded to another CAD."
                        + "CAD X509 certificate must be unique.", x509Cert));
            }
            // The type is read from the incoming entity; a stored match reaching this point is a
            // root, because non-root matches have already thrown.
            CertificateType certType = certificateX509.getType();
            if (CertificateType.X509_ROOT == certType) {
                // Later children in this loop take this root's id as their parent.
                x509RootId = x509Cert.getId();
            }
            // Only RKL and SSL ids are reported; root ids are tracked only for parent linking.
            switch (certType) {
                case X509_RKL:
                    ids.setRklCertificateId(x509Cert.getId());
                    break;
                case X509_SSL:
                    ids.setSslCertificateId(x509Cert.getId());
                    break;
            }
        }
        Long islRootId = null;
        for (CertificateISL certificateISL : certEntitiesToSave.getIslCerts()) {
            // The same reuse rule as for X.509: a stored ISL_CAD match fails, while a stored root
            // is reused.
            CertificateISL islCert = islCertDAO.findByKeyId(certificateISL.getKeyId());
            if (islCert == null) {
                certificateISL.setParentId(islRootId);
                Long savedId = islCertDAO.save(certificateISL);
                islCert = certificateISL;
                // The id returned by the DAO is set explicitly so that it can serve as a parent id
                // and be reported.
                islCert.setId(savedId);
            } else if (CertificateType.ISL_CAD == islCert.getType()) {
                throw new CahCertificateRuntimeException(String.format("Non root ISL certificate already exist %s and uploaded to another CAD."
                        + "CAD ISL certificate must be unique.", islCert));
            }
            // The stored type decides: roots become the parent for following ISL entries, and any
            // other certificate is reported as the device ISL certificate.
            if (CertificateType.ISL_ROOT == islCert.getType()) {
                islRootId = islCert.getId();
            } else {
                ids.setIslCertificateId(islCert.getId());
            }
        }
        return ids;
    }

    // Collects the ids to delete first and then deletes ISL before X.509 certificates. Non-root
    // certificates of the device are always deleted. A root is deleted only if at most one device
    // is found for it; for example, if the lookup returns two devices, the root is kept and only
    // logged.
    @Override
    public void deleteCertificatesByCadId(Long cadId) {
        if (cadId == null) {
            throw new CahRuntimeException("Parameter cadId empty");
        }
        //create sets for delete certs
        Set<Long> x509IdsForDelete = new HashSet<Long>();
        // Sets keep each id to a single delete call.
        Set<Long> islIdsForDelete = new HashSet<Long>();
        List<CertificateISL> islCerts = findISLCertificatesByCadID(cadId);
        for (CertificateISL islCert : islCerts) {
            if (CertificateType.ISL_ROOT == islCert.getType()) {
                Collection<Cad> cadsByRootISL = cadService.findCadsByRootISLCertificates(islCert.getId());
                if (cadsByRootISL.size() > 1) {
                    logger.info("For root certificate ISL with id = {} found more than one device cad. "
                            + "The device cad with id = {} and child certificates will be deleted. "
                            + "The root certificate ISL remains associated with the other device."
                            , islCert.getId(), cadId);
                } else {
                    islIdsForDelete.add(islCert.getId());
                }
            } else {
                islIdsForDelete.add(islCert.getId());
            }
        }
        List<CertificateX509> x509certs = findX509CertificatesByCadID(cadId);
        for (CertificateX509 x509cert : x509certs) {
            if (CertificateType.X509_ROOT == x509cert.getType()) {
                Collection<Cad> cadsByRootX509 = cadService.findCadsByX509RootCertificateID(x509cert.getId());
                if (cadsByRootX509.size() > 1) {
                    logger.info("For root certificate X509 with id = {} found more than one device cad. "
                            + "The device cad with id = {} and child certificates will be deleted. "
                            + "The root certificate X509 remains associated with the other device."
                            , x509cert.getId(), cadId);
                } else {
                    x509IdsForDelete.add(x509cert.getId());
                }
            } else {
                x509IdsForDelete.add(x509cert.getId());
            }
        }
        for (Long islId : islIdsForDelete) {
            logger.info("Delete isl certificate with id {}", islId);
            deleteISLCertificateById(islId);
        }
        for (Long x509Id : x509IdsForDelete) {
            logger.info("Delete x509 certificate with id {}", x509Id);
            deleteX509CertificateById(x509Id);
        }
    }

    /**
     *{@inheritDoc
     }
     */
    @Override
    public synchronized ConvertedCertificatesFromDevice convertAndValidateCertificate(CertificatesFromDevice certsFromCad, DeviceType deviceType) {
        ConvertedCertificatesFromDevice certificatesForSave = new ConvertedCertificatesFromDevice();
        Date currentDate = new Date();
        Collections.reverse(certsFromCad.getX509Certs().get(CertificateType.X509_RKL));
        Collections.reverse(certsFromCad.getX509Certs().get(CertificateType.X509_SSL));
        // Counts children already verified against the root; on pos devices it decides when
        // further entries are skipped.
        int countCertificatesAfterRoot = 0;
        X509Certificate rootX509 = null;
        String rootSubjectKeyID = null;
        // Each certificate must be within its validity period at the single timestamp taken above
        // before it is converted.
        for (X509Certificate x509 : certsFromCad.getX509Certs().get(CertificateType.X509_RKL)) {
            validateCertificateX509Cain(x509, currentDate);
            CertificateX509 x509ToSave = convertCertificateX509(x509, CertificateType.X509_RKL);

            if (CertificateType.X509_ROOT == x509ToSave.getType()) {
                rootX509 = x509;
                rootSubjectKeyID = x509ToSave.getSubjectKeyId();
            } else {
                // Before any root has been seen, rootSubjectKeyID is null and the comparison
                // fails, so a child placed ahead of the root throws.
                if (!x509ToSave.getIssuerKeyId().equals(rootSubjectKeyID)) {
                    // On pos devices, unmatched entries after at least one verified child are
                    // dropped without being output. For example, a pos list of root, A signed by
                    // the root and B from another issuer yields the root and A, while any other
                    // device type throws on B.
                    if (countCertificatesAfterRoot > 0 && deviceType == DeviceType.pos) {
                        continue;
                    }
                    throw new CahCertificateRuntimeException(String.format("Failed check X509 RKL certificate "
                            + "issuerKeyIdentifier[%s] child certificate does not match with the subjectKeyIdentifier[%s] X509 Root certificate", x509ToSave.getIssuerKeyId(), rootSubjectKeyID));
                } else {
                    // The signature is checked with the root's public key; a failure throws.
                    verifyCertificateSignature(x509, rootX509);
                    ++countCertificatesAfterRoot;
                }
            }
            certificatesForSave.getX509Certs().add(x509ToSave);
        }
        // The RKL root is appended to the SSL list, so the SSL loop below converts it again as
        // X509_ROOT and it appears in the output a second time; saveCertificatesFromCad then finds
        // it already stored and reuses it.
        if (!certsFromCad.getX509Certs().isEmpty() && rootX509 != null) {
            certsFromCad.getX509Certs().get(CertificateType.X509_SSL).add(rootX509);
        }
        countCertificatesAfterRoot = 0;
        // SSL children are checked against the root key id and public key recorded by the RKL
        // loop, so without an RKL root any SSL child fails.
        for (X509Certificate x509 : certsFromCad.getX509Certs().get(CertificateType.X509_SSL)) {
            validateCertificateX509Cain(x509, currentDate);
            CertificateX509 x509ToSave = convertCertificateX509(x509, CertificateType.X509_SSL);
            if (CertificateType.X509_SSL == x509ToSave.getType()) {
                // On pos devices, after the first verified SSL child, the remaining SSL entries
                // are skipped without any checks; the appended root is still processed because its
                // type is X509_ROOT.
                if (countCertificatesAfterRoot > 0 && deviceType == DeviceType.pos) {
                    continue;
                }
                if (!x509ToSave.getIssuerKeyId().equals(rootSubjectKeyID)) {
                    throw new CahCertificateRuntimeException(String.format("Failed check X509 SSL certificate "
                            + "issuerKeyIdentifier[%s] child certificate does not match with the subjectKeyIdentifier[%s] X509 Root certificate", x509ToSave.getIssuerKeyId(), rootSubjectKeyID));
                } else {
                    verifyCertificateSignature(x509, rootX509);
                    ++countCertificatesAfterRoot;
                }
            }
            certificatesForSave.getX509Certs().add(x509ToSave);
        }
        countCertificatesAfterRoot = 0;
        publicKeyModAndRemainder = null;
        for (byte[] islCert : certsFromCad.getIslCerts()) {
            // On pos devices only the first two ISL entries are converted; for example, three
            // entries yield two. Other device types convert all of them. The root must come before
            // its children so that the key field is set when they are decrypted.
            if (countCertificatesAfterRoot > 1 && deviceType == DeviceType.pos) {
                continue;
            }
            CertificateISL islToSave = convertCertificateISL(islCert);
            certificatesForSave.getIslCerts().add(islToSave);
            ++countCertificatesAfterRoot;
        }

        return certificatesForSave;
    }

    // Wraps any GeneralSecurityException from verification, such as a bad signature or an
    // unsupported algorithm, in CahCertificateRuntimeException naming both subjects.
    private void verifyCertificateSignature(X509Certificate x509Cert, X509Certificate issuerCert) {
        try {
            x509Cert.verify(issuerCert.getPublicKey());
        } catch (GeneralSecurityException e) {
            throw new CahCertificateRuntimeException(String.format("Failed verify signature of X509 certificate [%s] with X509 Root certificate [%s]",
                    x509Cert.getSubjectDN(), issuerCert.getSubjectDN()), e);
        }
    }

    /**
     *
     * @param x509Cert сертификат для валидации
     */
    private void validateCertificateX509Cain(X509Certificate x509Cert, Date currentDate) {
        // checkValidity throws for expired and not-yet-valid certificates; both are rethrown as
        // CahCertificateRuntimeException with the original message.
        try {
            x509Cert.checkValidity(currentDate);
            //дополнительная проверка интервала валидности
            if (currentDate.before(x509Cert.getNotBefore()) || currentDate.after(x509Cert.getNotAfter())) {
                throw new CahCertificateRuntimeException(String.format("Certificate has incorrect validity period from {} to {}", x509Cert.getNotBefore(), x509Cert.getNotAfter()));
            }
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            throw new CahCertificateRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Конвертирует сертификат в соответствии с форматом
     */
    private CertificateISL convertCertificateISL(byte[] islCert) {
        // Only 311-byte records are accepted.
        if (islCert == null || islCert.length != 311) {
            throw new CahCertificateRuntimeException("Error format byte array for ISL certificate, expected size [311]");
        }

        ParcedISLCert parcedCert;
        try {
            // A root is parsed directly and its key material is stored for the children that
            // follow; a child is first decrypted with that stored material. Any failure from the
            // helper is rethrown as CahCertificateRuntimeException.
            if (ISLCertificateHelper.isRootCerificate(islCert)) {
                parcedCert = ISLCertificateHelper.readCertificate(islCert);
                publicKeyModAndRemainder = parcedCert.getPublicKeyModAndRemainder();
            } else {
                if (StringUtils.isEmpty(publicKeyModAndRemainder)) {
                    throw new CahCertificateRuntimeException("Error encrypt ISL CAD certificate from CAD, publicKeyModulus is Empty");
                }
                byte[] encryptedChild = ISLCertificateHelper.decryptChildCertificateISL(islCert, publicKeyModAndRemainder);
                parcedCert = ISLCertificateHelper.readCertificate(encryptedChild);
            }
        } catch (Exception e) {
            throw new CahCertificateRuntimeException(e.getMessage(), e);
        }

        ISLCertificateHelper.validateCertFormat(parcedCert.getFiller(), parcedCert.getDataHeader(), parcedCert.getExpDate());

        try {
            // A certificate type of "01" marks the root; every other value is treated as a device
            // certificate.
            CertificateType type = "01".equals(parcedCert.getCertType()) ? CertificateType.ISL_ROOT : CertificateType.ISL_CAD;
            String content = parcedCert.getContent();
            String serialNumber = parcedCert.getSerialNumber();
            Date createDate = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(createDate);
            int year = cal.get(Calendar.YEAR);
            // The expiry is stored as MMYY, and the century is borrowed from the first two digits
            // of the current year. The result is parsed as the first day of that month at
            // 23:59:59.
            Date expDate = format.parse(String.format("01.%s.%s%s 23:59:59", parcedCert.getExpDate().substring(0, 2),
                    String.valueOf(year).substring(0, 2), parcedCert.getExpDate().substring(2, 4)));
            cal.setTime(expDate);
            // Adding the month length minus one moves to the last day of the month; for example, a
            // 28-day month gives the 28th at 23:59:59.
            cal.add(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);//последняя дата месяца
            String keyId = parcedCert.getCalculatedHash();
            String deviceModel = parcedCert.getDeviceModel();
            String deviceSerialNumber = parcedCert.getDeviceSerialNumber();
            String issuerId = parcedCert.getIssuerID();
            CertificateISL cert = new CertificateISL(type, content);
            cert.setCreateDate(createDate);
            cert.setDeviceModel(deviceModel);
            cert.setDeviceSerialNumber(deviceSerialNumber);
            cert.setExpiryDate(cal.getTime());
            cert.setIssuerId(issuerId);
            cert.setKeyId(keyId);
            cert.setSerialNumber(serialNumber);
            return cert;
        } catch (NullPointerException | ParseException e) {
            throw new CahCertificateRuntimeException(String.format("Error convertation certificate ISL to object: %s", e.getMessage()), e);
        }
    }

    /**
     *
     * @param certType тип сертификата полученный вне его
     */
    private CertificateX509 convertCertificateX509(X509Certificate x509Cert, CertificateType certType) {
        try {
            Long id = null;
            String certContent = x509ToPEM(x509Cert);
            String subject = x509Cert.getSubjectDN().toString();
            String issuer = x509Cert.getIssuerDN().toString();
            // Hex of BigInteger.toByteArray, which is two's complement and may carry a leading
            // zero sign byte.
            String serialNumber = HexUtils.toHex(x509Cert.getSerialNumber().toByteArray(), null);
            Date validDateFrom = x509Cert.getNotBefore();
            Date validDateTo = x509Cert.getNotAfter();
            // Holds the SHA-1 hex of the encoded public key.
            String publicKeyAlgoritm = CertUtils.sha1hex(x509Cert.getPublicKey().getEncoded());
            String subjectKeyId = CertUtils.getSubjectKeyIdentifier(x509Cert);
            String issuerKeyId = CertUtils.getAuthorityKeyIdentifier(x509Cert);
            CertificateType type = null;
            Long parentId = null;
            if (issuerKeyId.equals(subjectKeyId)) {
                type = CertificateType.X509_ROOT;
            } else {
                type = certType;
            }
            CertificateX509 x509CertToSave = new CertificateX509(type, certContent);
            x509CertToSave.setId(id);
            x509CertToSave.setParentId(parentId);
            x509CertToSave.setSubject(subject);
            x509CertToSave.setIssuer(issuer);
            x509CertToSave.setSerialNumber(serialNumber);
            x509CertToSave.setValidDateFrom(validDateFrom);
            x509CertToSave.setValidDateTo(validDateTo);
            x509CertToSave.setPublicKeyAlgoritm(publicKeyAlgoritm);
            x509CertToSave.setSubjectKeyId(subjectKeyId);
            x509CertToSave.setIssuerKeyId(issuerKeyId);
            return x509CertToSave;
        } catch (GeneralSecurityException | NullPointerException e) {
            throw new CahCertificateRuntimeException(String.format("Error convertation certificate X509 to object: %s", e.getMessage()), e);
        }
    }

    @Override
    public Set<DeviceCertificateRootHash> getHashesRootCertificatesFromDevice(ConvertedCertificatesFromDevice certificatesFromDevice) {
        Set<DeviceCertificateRootHash> deviceRootHashes = new HashSet<>();
        for (CertificateX509 x509 : certificatesFromDevice.getX509Certs()) {
            if (CertificateType.X509_ROOT == x509.getType()) {
                deviceRootHashes.add(new DeviceCertificateRootHash(x509.getSubjectKeyId(), x509.getType()));
            }
        }
        for (CertificateISL isl : certificatesFromDevice.getIslCerts()) {
            if (CertificateType.ISL_ROOT == isl.getType()) {
                deviceRootHashes.add(new DeviceCertificateRootHash(isl.getKeyId(), isl.getType()));
            }
        }
        return deviceRootHashes;
    }

    // Wraps the DER encoding in chunked Base64 between the markers below. An encoding failure
    // becomes CahRuntimeException, which passes through convertCertificateX509 without being
    // wrapped.
    private String x509ToPEM(X509Certificate x509Cert) {
        StringBuilder res = new StringBuilder();
        res.append(X_509_BEGIN);
        try {
            res.append(new String(Base64.encodeBase64(x509Cert.getEncoded(), true)));
        } catch (CertificateEncodingException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
        res.append(X_509_END);
        return res.toString();
    }   

    final static String X_509_BEGIN = "-----BEGIN CERTIFICATE-----\n\r";
    final static String X_509_END = "-----END CERTIFICATE-----\n\r";

}
