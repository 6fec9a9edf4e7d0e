/*
 * Declares storage, lookup and deletion of X.509 and ISL certificates, by id, by CAD id and by
 * root hash, plus the route for certificates read from a device. convertAndValidateCertificate
 * turns CertificatesFromDevice for a given DeviceType into ConvertedCertificatesFromDevice. That
 * converted form is the input both to saveCertificatesFromCad, which returns SavedIdsCertificate,
 * and to getHashesRootCertificatesFromDevice, so conversion comes first in that route.
 */
package com.alterel.tm.cah.core.interfaces;

import com.alterel.tm.cah.core.cad.integration.devicequeue.DeviceType;
import com.alterel.tm.cah.core.cad.integration.service.CertificatesFromDevice;
import com.alterel.tm.cah.core.certificate.dao.SavedIdsCertificate;
import com.alterel.tm.cah.core.certificate.entity.CertificateISL;
import com.alterel.tm.cah.core.certificate.entity.CertificateType;
import com.alterel.tm.cah.core.certificate.entity.CertificateX509;
import com.alterel.tm.cah.core.certificate.entity.DeviceCertificateRootHash;
import com.alterel.tm.cah.core.certificate.service.ConvertedCertificatesFromDevice;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface CertificateService {
    /**
     * Unmodifiable set of the three X.509 types; add or remove calls throw
     * UnsupportedOperationException, so every implementer sees the same fixed grouping.
     */
    Set<CertificateType> X509_CERTS = Collections.unmodifiableSet(
            new HashSet<>(
                    Arrays.asList(CertificateType.X509_RKL, CertificateType.X509_SSL, CertificateType.X509_ROOT)
            ));
    /**
     * The two ISL types, wrapped the same way; with X509_CERTS it sorts these five CertificateType
     * values by format.
     */
    Set<CertificateType> ISL_CERTS = Collections.unmodifiableSet(
            new HashSet<>(
                    Arrays.asList(CertificateType.ISL_CAD, CertificateType.ISL_ROOT))
    );

    CertificateX509 findX590CertificateById( Long certId );
    CertificateISL findISLCertificateById( Long certId );

    Long saveISLCertificate(CertificateISL certificate);
    Long saveX509Certificate(CertificateX509 certificate);

    List<CertificateX509> findX509CertificatesByCadID( Long cadId );
    /**
     * Root lookups for both formats take hashes as plain strings, while device-side hashes are
     * DeviceCertificateRootHash objects.
     */
    List<CertificateX509> findX509RootCertificatesByHashes(Set<String> hashSet);

    List<CertificateISL> findISLRootCertificatesByHashes(Set<String> hashSet);
    List<CertificateISL> findISLCertificatesByCadID( Long cadId );

    void deleteISLCertificateById(Long cadId);
    void deleteX509CertificateById(Long id);

    ConvertedCertificatesFromDevice convertAndValidateCertificate(CertificatesFromDevice certificatesFromDevice, DeviceType deviceType);
    SavedIdsCertificate saveCertificatesFromCad( ConvertedCertificatesFromDevice certificatesFromCad );

    void deleteCertificatesByCadId(Long certId);

    /**
     * Метод обрабатывающий сертификаты с устройства и получающий коллекцию хэшей корневых сертификатов
     * @param certs
     * @return коллекцая хэшей
     */
    Set<DeviceCertificateRootHash> getHashesRootCertificatesFromDevice(ConvertedCertificatesFromDevice certs);
}
