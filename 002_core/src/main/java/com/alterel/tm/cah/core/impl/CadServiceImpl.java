/*
 * Manages CAD device records: it reads them through CadDAO, attaches root-certificate hashes from
 * RootCertificateHashDAO, and filters them by status or by root certificate. Saving a CAD can
 * contact the device through IntegrationCertificateService and convert and validate its
 * certificates with CertificateService. It then stores those certificates, writes the CAD row, and
 * saves the root hashes under the returned id. Re-saving or deleting a CAD first removes its
 * stored certificates and hashes. One raw SQL query ranks CADs by the latest expiry of their
 * certificates that sit under a root.
 */
package com.alterel.tm.cah.core.impl;

import com.google.common.base.Preconditions;
import com.alterel.tm.cah.core.cad.dao.CadDAO;
import com.alterel.tm.cah.core.cad.entity.Cad;
import com.alterel.tm.cah.core.cad.entity.CadStatus;
import com.alterel.tm.cah.core.cad.integration.devicequeue.DeviceType;
import com.alterel.tm.cah.core.cad.integration.service.CertificatesFromDevice;
import com.alterel.tm.cah.core.certificate.dao.SavedIdsCertificate;
import com.alterel.tm.cah.core.certificate.dao.hashes.RootCertificateHashDAO;
import com.alterel.tm.cah.core.certificate.entity.CertificateType;
import com.alterel.tm.cah.core.certificate.entity.DeviceCertificateRootHash;
import com.alterel.tm.cah.core.certificate.service.ConvertedCertificatesFromDevice;
import com.alterel.tm.cah.core.exceptions.CahCertificateRuntimeException;
import com.alterel.tm.cah.core.exceptions.CahRuntimeException;
import com.alterel.tm.cah.core.interfaces.CadService;
import com.alterel.tm.cah.core.interfaces.CertificateService;
import com.alterel.tm.cah.core.interfaces.IntegrationCertificateService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Registered as the bean "cadService"; the component scan pulls in beans from the certificate
 * service, device integration service and CAD DAO packages.
 */
@Service("cadService")
@ComponentScan(basePackages = {"com.alterel.tm.cah.core.certificate.service",
      "com.alterel.tm.cah.core.cad.integration.service", 
      "com.alterel.tm.cah.core.cad.dao"})
public class CadServiceImpl implements CadService {
    private static final Logger logger = LoggerFactory.getLogger(CadServiceImpl.class);
    @Autowired
    private CertificateService certificateService;
    @Autowired
    private IntegrationCertificateService integrationCertificateService;
    @Autowired
    private CadDAO cadDao;
    @Autowired
    private RootCertificateHashDAO hashDAO;
    // Built once from the DataSource and used only by the expiry-ranking query, which binds the
    // named :cadIds and :validatedRootHashes parameters.
    private final NamedParameterJdbcTemplate jdbcTemplate;

    // The DataSource arrives by constructor injection, so the template is final and set before any
    // query, while the other collaborators are field-injected afterwards.
    @Autowired
    public CadServiceImpl(DataSource dataSource) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }

    // Returns ids from cadIds ordered by the latest expiry among each CAD's ISL certificate and
    // its X509 RKL and SSL certificates, counting only those whose parent is an ISL_ROOT or
    // X509_ROOT certificate. A non-empty validateRootHashes keeps only rows whose root key id is
    // in that set, and an empty one applies no filter. Example: CAD 1 with child expiries 10 and
    // 30 and CAD 2 with 20 give maxima 30 and 20, so the result is [1, 2]. CADs with no matching
    // rows are absent.
    @Override
    public List<Long> findCadIdWithFastestExpirationCertificateDateByHashAndCadIds(Set<Long> cadIds, Set<String> validateRootHashes) {
        Preconditions.checkNotNull(cadIds);
        Preconditions.checkNotNull(validateRootHashes);
        // Returns a new empty list without touching the database.
        if (cadIds.isEmpty()) {
            return new ArrayList<>();
        }
        String executeQuery;
        Map<String, Object> queryParams = new HashMap<>();
        // Picks the plain union query when there are no hashes to match, otherwise the variant
        // carrying the ROOT_HASH filter; in both cases the grouping and ordering text is appended
        // last.
        if (validateRootHashes.isEmpty()) {
            executeQuery = SELECT_CAD_ID_WITH_WRONGEST_CERTIFICATE_EXPIRE_DATE_WITHOUT_HASH
                    + " group by tmp.CAD_ID order by max(tmp.CHILD_EXP_DATE) desc";
            queryParams.put("cadIds", cadIds);
        } else {
            executeQuery = SELECT_CAD_ID_WITH_WRONGEST_CERTIFICATE_EXPIRE_DATE_WITH_HASH
                    + " group by tmp.CAD_ID order by max(tmp.CHILD_EXP_DATE) desc";
            queryParams.put("cadIds", cadIds);
            queryParams.put("validatedRootHashes", validateRootHashes);
        }
        // An empty cadIds set has already returned, so the IN list here is never empty.
        List<Long> resultList = jdbcTemplate.query(executeQuery, queryParams, new RowMapper<Long>() {
            @Override
            public Long mapRow(ResultSet rs, int rownumber) throws SQLException {
                // wasNull refers to the CAD_ID column just read for this row.
                long cadId = rs.getLong("CAD_ID");
                // A null CAD_ID becomes a null entry in the list rather than 0.
                if (rs.wasNull()) {
                    return null;
                }
                return cadId;
            }
        });
        return resultList;
    }

    // Loads every CAD and then makes one hash lookup per CAD, so N CADs cost N+1 DAO calls; if a
    // lookup returns null, that CAD keeps the hash text it already had.
    @Override
    public List<Cad> findAllCads() {
        List<Cad> cads = cadDao.findAll();
        for (Cad cad : cads) {
            List<DeviceCertificateRootHash> hashesByCad = hashDAO.findCadHashesByCadID(cad.getId());
            if (hashesByCad != null) {
                // Stores the CAD's hashes as one joined string on the entity.
                cad.setCadCertificateRootHashes(StringUtils.join(hashesByCad));
            }
        }
        return cads;
    }

    @Override
    public Collection<Cad> findDefaultActiveCads() {
        return cadDao.findDefaultActiveCads();
    }

    // A null id fails with NullPointerException before the DAO is called.
    @Override
    public Cad findCadById(Long id) {
        Preconditions.checkNotNull(id);
        return cadDao.findById(id);
    }

    @Override
    public List<Cad> findCadByKCVZMK(String kcvZMK) {
        // Both null and empty strings are rejected here, because StringUtils.isEmpty treats them
        // alike.
        if (StringUtils.isEmpty(kcvZMK)) {
            throw new CahRuntimeException("kcvZMK is empty");
        }
        return cadDao.findCadByKCVZMK(kcvZMK);
    }

    @Override
    public Collection<Long> findCadIdsByHash(DeviceCertificateRootHash hash) {
        Preconditions.checkNotNull(hash);
        return hashDAO.findCadIdsByHash(hash);
    }

    // Saves or updates a CAD and returns its id. When withoutCerts is false, the device is
    // contacted and its certificates, root hashes and KCV ZMK become part of the save. When it is
    // true, only the CAD row is written, yet an existing CAD still loses its stored certificates
    // and hashes and keeps its three certificate ids null.
    @Override
    public Long save(Cad cad, boolean withoutCerts) {
        Preconditions.checkNotNull(cad);
        String ip = cad.getIp();
        Long port = cad.getPort();
        // The IP must be non-empty and the port non-null before any deletion or device call
        // happens.
        if (StringUtils.isEmpty(ip)) {
            throw new CahRuntimeException("Parameter IP Adress is empty");
        }
        Preconditions.checkNotNull(port);
        // An existing id means a re-save: the old certificates and root hashes are removed and the
        // certificate id fields are cleared, so the row is not written pointing at deleted
        // certificates.
        if (cad.getId() != null) {
            certificateService.deleteCertificatesByCadId(cad.getId());
            cad.setRklCertId(null);
            cad.setSslCertId(null);
            cad.setIslCertId(null);
            logger.info("Delete root hashes certificate for cad with id {}", cad.getId());
            hashDAO.deleteByCadId(cad.getId());
        }
        // Stays null when withoutCerts is true, which later skips storing any root hashes.
        CertificatesFromDevice certsFromCad = null;
        if (!withoutCerts) {
            // Pings the device through the integration service before reading its certificates.
            сheckDeviceAvailability(cad);
            certsFromCad = integrationCertificateService.getCerfificateFromPhysicalDevice(cad);
            ConvertedCertificatesFromDevice certEntitiesToSave = certificateService
                    .convertAndValidateCertificate(certsFromCad, DeviceType.cad);
            // At least one X509 or ISL certificate must come from the device; if both lists are
            // empty, the save aborts before anything new is stored.
            if (certEntitiesToSave.getX509Certs().isEmpty() && certEntitiesToSave.getIslCerts().isEmpty()) {
                throw new CahCertificateRuntimeException(
                        String.format("Certificates not found on CAD device with ip=[%s] and port=[%s]. ", ip, port));
            }
            // an active cad must deliver root hashes from the device
            if (!withoutCerts && cad.getStatus() == CadStatus.ACTIVE) {
                Set<DeviceCertificateRootHash> hashes = certsFromCad.getHashesFromDevice();
                if (hashes == null || hashes.isEmpty()) {
                    throw new CahCertificateRuntimeException(
                            String.format("Root certificate hashes don't expected from KDHDatafield."));
                }
            }
            // check KCV ZMK parameter
            String kcvZMK = certsFromCad.getKcvZMKFromCad().toUpperCase();
            if (StringUtils.isEmpty(kcvZMK) || kcvZMK.length() > 6) {
                throw new CahCertificateRuntimeException(
                        String.format("KVC ZMK don't expected or size more then 6 symbols from KDHDatafield. KCV ZMK= %s",
                                kcvZMK));
            }
            // save the certificates read from the device
            SavedIdsCertificate savedIds = certificateService.saveCertificatesFromCad(certEntitiesToSave);
            cad.setRklCertId(savedIds.getRklCertificateId());
            cad.setSslCertId(savedIds.getSslCertificateId());
            cad.setIslCertId(savedIds.getIslCertificateId());
            cad.setKcvZMK(kcvZMK);
        }
        // The CAD row must be written first, because a new CAD gets its id only here and each root
        // hash needs that id.
        Long cadId = cadDao.saveOrUpdate(cad);
        if (certsFromCad != null) { // certificates were read from the device
            // Each hash from the device is stamped with the CAD id and saved; together with the
            // earlier deletion, this replaces the CAD's whole hash set.
            for (DeviceCertificateRootHash rootCertHash : certsFromCad.getHashesFromDevice()) {
                rootCertHash.setCadId(cadId);
                hashDAO.save(rootCertHash);
            }
        }
        return cadId;
    }

    // Both arguments are required, and the status is written straight through the DAO.
    @Override
    public void updateStatus(Long cadId, CadStatus cadStatus) {
        Preconditions.checkNotNull(cadId);
        Preconditions.checkNotNull(cadStatus);
        cadDao.updateStatus(cadId, cadStatus);
    }

    // Removes the CAD's certificates and root hashes before the CAD row itself, the same cleanup
    // that save performs for an existing id.
    @Override
    public void deleteCad(Long cadId) {
        certificateService.deleteCertificatesByCadId(cadId);
        logger.info("Delete root hashes certificate for cad with id {}", cadId);
        hashDAO.deleteByCadId(cadId);
        logger.info("Delete cad with id {}", cadId);
        cadDao.delete(cadId);
        logger.info("Cad with id {} and certificates successful delete ", cadId);
    }

    // Returns whatever the integration service's ping reports for this CAD.
    @Override
    public boolean сheckDeviceAvailability(Cad cad) {
        return integrationCertificateService.pingCad(cad);
    }

    // Persists the last-success time held on the given CAD and logs that in-memory value.
    @Override
    public void updateLastSuccessTimeConnect(Cad cad) {
        cadDao.updateLastSuccessConnectTime(cad);
        logger.info("Last success time [{}] updated for cad with id {}", cad.getLastSuccessTimeConnect(),
                cad.getId());
    }

    // Both the id and the message must be non-null; an empty message is accepted.
    @Override
    public void updateErrorMessage(Long cadID, String message) {
        Preconditions.checkNotNull(message);
        Preconditions.checkNotNull(cadID);
        cadDao.updateErrorMessage(cadID, message);
        logger.info("Error message updated for cad with id {}", cadID);
    }

    // Loads the CADs linked to the ISL root certificate id and keeps only the ACTIVE ones in a new
    // list, which is empty when none are active.
    @Override
    public Collection<Cad> findActiveCadsByRootISLCertificates(Long idRootISL) {
        Preconditions.checkNotNull(idRootISL);
        Collection<Cad> activeCads = new ArrayList<>();
        Collection<Cad> cadsByRootISL = cadDao.findDevicesCadRootCertificatesISL(idRootISL);
        for (Cad cad : cadsByRootISL) {
            if (CadStatus.ACTIVE == cad.getStatus()) {
                activeCads.add(cad);
            }
        }
        return activeCads;
    }

    // Returns every CAD linked to the given ISL root certificate id, whatever its status.
    @Override
    public Collection<Cad> findCadsByRootISLCertificates(Long idRootISL) {
        Preconditions.checkNotNull(idRootISL == null);
        return cadDao.findDevicesCadRootCertificatesISL(idRootISL);
    }

    // Returns every CAD linked to the given X509 root certificate id, whatever its status.
    @Override
    public Collection<Cad> findCadsByX509RootCertificateID(Long idRootX509) {
        Preconditions.checkNotNull(idRootX509 == null);
        return cadDao.findDevicesCadByRootCertificatesX509(idRootX509);
    }

    // Accepts only a hash whose type is ISL_ROOT; any other type, null included, throws before the
    // DAO is queried.
    @Override
    public Set<Long> findDevicesCadByRootHashISL(DeviceCertificateRootHash islHash) {
        Preconditions.checkNotNull(islHash == null);
        if (CertificateType.ISL_ROOT != islHash.getCertificateType()) {
            throw new CahCertificateRuntimeException("Unsupported search type for certificate isl");
        }
        return cadDao.findDevicesCadRootRootHashISL(islHash);
    }

    // Accepts only a hash whose type is X509_ROOT; any other type, null included, throws before
    // the DAO is queried.
    @Override
    public Set<Long> findDevicesCadByRootHashX509(DeviceCertificateRootHash x509Hash) {
        Preconditions.checkNotNull(x509Hash == null);
        if (CertificateType.X509_ROOT != x509Hash.getCertificateType()) {
            throw new CahCertificateRuntimeException("Unsupported search type for certificate x509");
        }
        return cadDao.findDevicesCadByRootHashX509(x509Hash);
    }

    // Mirrors the ISL variant: it takes the CADs under the X509 root id and filters them to ACTIVE
    // in memory.
    @Override
    public Collection<Cad> findActiveCadsByX509RootCertificateID(Long idRootX509) {
        Preconditions.checkNotNull(idRootX509);
        Collection<Cad> activeCads = new ArrayList<>();
        Collection<Cad> cadsByRootX509 = cadDao.findDevicesCadByRootCertificatesX509(idRootX509);
        for (Cad cad : cadsByRootX509) {
            if (CadStatus.ACTIVE == cad.getStatus()) {
                activeCads.add(cad);
            }
        }
        return activeCads;
    }

    // Unions two row sets for each CAD in :cadIds: its ISL certificate with the ISL_ROOT parent's
    // KEY_ID as ROOT_HASH, and its X509 RKL and SSL certificates with the X509_ROOT parent's
    // SUBJECT_KEY_ID. CHILD_EXP_DATE is the child certificate's expiry. If the RKL and SSL ids
    // name the same certificate, the OR join matches it only once.
    private static final String SELECT_CAD_ID_WITH_WRONGEST_CERTIFICATE_EXPIRE_DATE_WITHOUT_HASH =
            "SELECT tmp.CAD_ID, max(tmp.CHILD_EXP_DATE) FROM ((SELECT \n"
                    + "	cad.__id__ AS CAD_ID, isl_root.KEY_ID AS ROOT_HASH, isl.EXPIRY_DATE AS CHILD_EXP_DATE\n" 
                    + "FROM\n" 
                    + "	CAH_CAD cad\n" 
                    + "JOIN cah_cad_cert_isl isl \n"
                    + "	ON (cad.CAD_CERT_ISL_ID = isl.__id__)\n"
                    + "join cah_cad_cert_isl isl_root \n" 
                    + "	ON isl.PARENT_CERT_ISL_ID = isl_root.__id__ \n"
                    + "WHERE " + " isl_root.CERT_TYPE = 'ISL_ROOT' AND cad.__id__ in (:cadIds)\n" 
                    + "UNION ALL    \n"
                    + "SELECT \n" 
                    + "	cad.__id__ AS CAD_ID, x509_root.SUBJECT_KEY_ID AS ROOT_HASH, x509.VALID_DATE_TO AS CHILD_EXP_DATE\n"
                    + "FROM\n" 
                    + "	CAH_CAD cad\n" 
                    + "JOIN cah_cad_cert_x509 x509 \n"
                    + "	ON (cad.CAD_CERT_X509_RKL_ID = x509.__id__ OR cad.CAD_CERT_X509_SSL_ID = x509.__id__)\n"
                    + "JOIN cah_cad_cert_x509 x509_root \n"
                    + "	ON x509.PARENT_CERT_X509_ID = x509_root.__id__ \n"
                    + "WHERE " + " x509_root.CERT_TYPE = 'X509_ROOT' AND cad.__id__ in (:cadIds)) as tmp) \n";

    // Filters the derived table on ROOT_HASH, so each CAD keeps only the certificates whose root
    // key id was validated.
    private static final String SELECT_CAD_ID_WITH_WRONGEST_CERTIFICATE_EXPIRE_DATE_WHERE_CLAUSE =
    		"where ROOT_HASH in (:validatedRootHashes)\n";
    
    // The filter sits after the closing alias, so it applies to the combined union rows before
    // grouping.
    private static final String SELECT_CAD_ID_WITH_WRONGEST_CERTIFICATE_EXPIRE_DATE_WITH_HASH =
    		SELECT_CAD_ID_WITH_WRONGEST_CERTIFICATE_EXPIRE_DATE_WITHOUT_HASH
    		+ SELECT_CAD_ID_WITH_WRONGEST_CERTIFICATE_EXPIRE_DATE_WHERE_CLAUSE;
}
