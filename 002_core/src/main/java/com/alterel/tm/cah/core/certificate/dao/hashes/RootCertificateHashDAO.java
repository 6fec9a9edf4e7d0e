/*
 * Contract for storing, finding and deleting root certificate hash records, each tied to a cad id,
 * with lookups by record id, by cad id and by hash.
 */
package com.alterel.tm.cah.core.certificate.dao.hashes;

import com.alterel.tm.cah.core.certificate.entity.DeviceCertificateRootHash;

import java.util.Collection;
import java.util.List;

public interface RootCertificateHashDAO {

    DeviceCertificateRootHash findById(Long id);

    List<DeviceCertificateRootHash> findCadHashesByCadID(Long cadId);

    Collection<Long> findCadIdsByHash(DeviceCertificateRootHash rootHash);

    Long save(DeviceCertificateRootHash cadRootCertHash);

    void delete(Long id);

    void deleteByCadId(Long cadId);

}
