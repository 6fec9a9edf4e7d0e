/*
 * Declares the operations on Cad records: lookups by id, KCV ZMK, certificate root hashes and root
 * certificate ids, plus saving, deleting and updating status, error message and last successful
 * connect time.
 */
package com.alterel.tm.cah.core.interfaces;

import com.alterel.tm.cah.core.cad.entity.Cad;
import com.alterel.tm.cah.core.cad.entity.CadStatus;
import com.alterel.tm.cah.core.certificate.entity.DeviceCertificateRootHash;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface CadService {
    List<Cad> findAllCads();
    List<Cad> findCadByKCVZMK(String keyId);
    /**
     * Takes a set of CAD ids and a set of hash strings and returns a List rather than a Set, so
     * the result has an order.
     */
    List<Long> findCadIdWithFastestExpirationCertificateDateByHashAndCadIds(Set<Long> cadIdSet, Set<String> hashSe);
    Cad findCadById(Long id);
    Collection<Cad> findDefaultActiveCads();
    Collection<Long> findCadIdsByHash(DeviceCertificateRootHash hash);

    /**
     * The certificate lookups come in pairs taking the same id, one with Active in its name and
     * one without.
     */
    Collection<Cad> findActiveCadsByRootISLCertificates(Long id);

    Collection<Cad> findCadsByRootISLCertificates(Long id);

    Collection<Cad> findActiveCadsByX509RootCertificateID(Long id);
    Collection<Cad> findCadsByX509RootCertificateID(Long id);

    /**
     * The ISL and X.509 variants take the same hash type and return CAD ids as a Set, so ids are
     * not repeated.
     */
    Set<Long> findDevicesCadByRootHashISL(DeviceCertificateRootHash hash);
    Set<Long> findDevicesCadByRootHashX509(DeviceCertificateRootHash hash);

    Long save(Cad cad, boolean isService);

    void updateLastSuccessTimeConnect(Cad cad);

    void updateStatus(Long cadId, CadStatus cadStatus);

    void updateErrorMessage(Long cadId, String errorMessage);

    void deleteCad(Long id);

    boolean сheckDeviceAvailability(Cad cad);

}
