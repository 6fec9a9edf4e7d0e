/*
 * Chooses which CAD device should serve a POS certificate request, and keeps one
 * DeviceQueueProcessor per CAD, keyed by CAD id. At startup Spring calls afterPropertiesSet, which
 * reads the queue size and registers a processor for every CAD. addProccessorByCad and
 * deleteProccessorByCad change that map later, and getProcessorByCadId hands processors out. The
 * issue and reissue lookups each narrow the CAD ids by matching root-certificate hashes from the
 * POS and by dropping CADs whose certificates expire too soon. They then count matches per CAD and
 * pass the counts to findBestCadByQueue, which picks a CAD by match count, queue fill and
 * certificate expiry.
 */
package com.alterel.tm.cah.core.cad.integration.devicequeue;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.alterel.tm.cah.core.cad.entity.Cad;
import com.alterel.tm.cah.core.cad.integration.endpoint.DataFromPosRequest;
import com.alterel.tm.cah.core.cad.integration.service.CertificatesFromDevice;
import com.alterel.tm.cah.core.certificate.entity.CertificateISL;
import com.alterel.tm.cah.core.certificate.entity.CertificateType;
import com.alterel.tm.cah.core.certificate.entity.CertificateX509;
import com.alterel.tm.cah.core.certificate.entity.DeviceCertificateRootHash;
import com.alterel.tm.cah.core.certificate.service.ConvertedCertificatesFromDevice;
import com.alterel.tm.cah.core.exceptions.CahRuntimeException;
import com.alterel.tm.cah.core.interfaces.CADQueueManager;
import com.alterel.tm.cah.core.interfaces.CadService;
import com.alterel.tm.cah.core.interfaces.CertificateService;
import com.alterel.tm.cah.core.interfaces.ConfigurationService;
import com.alterel.tm.cah.core.interfaces.IntegrationCertificateService;
import com.alterel.tm.cah.core.interfaces.SAMService;
import com.alterel.tm.common.net.ProtocolException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service(value = "cadQueueManager")
@Scope(value = "singleton")
public class CADQueueManagerImpl implements CADQueueManager, InitializingBean {

    private static Logger logger = LoggerFactory.getLogger(CADQueueManagerImpl.class);

    private SAMService samService;
    private ConfigurationService configurationService;
    private CertificateService certificateService;
    private CadService cadService;
    private IntegrationCertificateService integrationCertificateService;

    private ApplicationContext applicationContext;

    /**
     * Filled by addProccessorByCad and emptied by deleteProccessorByCad; findBestCadByQueue and
     * getProcessorByCadId read it to reach the processor of a chosen CAD.
     */
    private Map<Long, DeviceQueueProcessor> queueProcessors;

    @Autowired
    public CADQueueManagerImpl(SAMService samService, ConfigurationService configurationService, CertificateService certificateService, CadService cadService, IntegrationCertificateService integrationCertificateService,
                               ApplicationContext applicationContext) {
        this.samService = samService;
        this.configurationService = configurationService;
        this.certificateService = certificateService;
        this.cadService = cadService;
        this.integrationCertificateService = integrationCertificateService;
        this.applicationContext = applicationContext;

        queueProcessors = new HashMap<>();
    }

    @Override
    public Long findLegacyCad() throws ProtocolException.ResponseCodeException, NumberFormatException, SQLException {
        return null;
    }

    @Deprecated
    @Override
    public Long findCadByPosRequestIssue(DataFromPosRequest dataFromPosRequest, Long samId) throws ProtocolException.ResponseCodeException, NumberFormatException, SQLException {
        // The SAM's KCV of the ZMK is the first filter: only CADs sharing that KCV can be chosen
        // later, so a missing KCV ends the request with code "78" before any certificate work.
        String kcvZMK = samService.findKcvBySamId(samId);

        if (StringUtils.isEmpty(kcvZMK)) {
            throw new ProtocolException.ResponseCodeException("78", String.format("KCV ZMK for SAM whih id = [%s] not found", samId));
        }

        List<Cad> cads = cadService.findCadByKCVZMK(kcvZMK);

        if (cads.isEmpty()) {
            throw new ProtocolException.ResponseCodeException("83", String.format("Cads with KCV ZMK [%s] not found", kcvZMK));
        }

        // Ids of the CADs sharing the KCV; every later candidate must be in this set, whichever
        // branch below finds it.
        Set<Long> cadIdsByKCVZMK = new HashSet<>(cads.size());

        for (Cad cad : cads) {
            cadIdsByKCVZMK.add(cad.getId());
        }

        // The POS KDH field is parsed once here, and its root hashes decide which branch below
        // runs.
        CertificatesFromDevice parsedDataPOS = integrationCertificateService.marshallCertificates(dataFromPosRequest.getKdhField());

        logger.info("Parsed data from POS {}", parsedDataPOS.toString());

        Set<DeviceCertificateRootHash> hashesFromPOS = parsedDataPOS.getHashesFromDevice();

        Set<Long> cadIdsForIssue = new HashSet<>();

        Set<String> allValidatedHashes = new HashSet<>();

        // With no root hashes from the POS, the default active CADs are used instead, still
        // limited to those sharing the KCV; if none pass, code "83" is thrown below.
        if (hashesFromPOS.isEmpty()) {
            Collection<Cad> defaultCads = cadService.findDefaultActiveCads();
            if (defaultCads.isEmpty()) {
                throw new ProtocolException.ResponseCodeException("96", "Cann't find default CAD from POS. Hashes from POS empty.");
            }

            for (Cad cad : defaultCads) {
                if (cadIdsByKCVZMK.contains(cad.getId())) {
                    cadIdsForIssue.add(cad.getId());
                }
            }
        } else {
            // Each POS hash is looked up as an X509 root, or as an ISL root for any other type,
            // and only the first certificate returned for the hash is used to find active CADs.
            for (DeviceCertificateRootHash hash : hashesFromPOS) {
                Collection<Cad> findedCadsCAH = new HashSet<>();
                if (CertificateType.X509_ROOT == hash.getCertificateType()) {
                    List<CertificateX509> oneCert = certificateService.findX509RootCertificatesByHashes(Sets.newHashSet(hash.getRootCertificateHash()));
                    if (!oneCert.isEmpty()) {
                        findedCadsCAH.addAll(cadService.findActiveCadsByX509RootCertificateID(oneCert.iterator().next().getId()));
                    }
                } else {
                    List<CertificateISL> oneCert = certificateService.findISLRootCertificatesByHashes(Sets.newHashSet(hash.getRootCertificateHash()));
                    if (!oneCert.isEmpty()) {
                        findedCadsCAH.addAll(cadService.findActiveCadsByRootISLCertificates(oneCert.iterator().next().getId()));
                    }
                }

                // Goes over only the CADs found for this hash, so the current hash is marked
                // validated only if one of them matches the KCV.
                for (Cad cad : findedCadsCAH) {
                    if (cadIdsByKCVZMK.contains(cad.getId())) {
                        allValidatedHashes.add(hash.getRootCertificateHash());
                        cadIdsForIssue.add(cad.getId());
                    }
                }
            }
        }

        if (cadIdsForIssue.isEmpty()) {
            throw new ProtocolException.ResponseCodeException("83", String.format("Cads with KCV ZMK [%s] not found for issue certificate new format, hashes from POS [%s]", kcvZMK, hashesFromPOS));
        }
        HashMap<Long, CadWithCount> cadCount = new HashMap<>();

        // Copied to a list because removeCadWithMinimumDaysExpariedCertificate removes from its
        // argument in place; retainAll then cuts the set down to the CADs that remain.
        List<Long> notExpariedCadIds = new ArrayList<>(cadIdsForIssue);
        removeCadWithMinimumDaysExpariedCertificate(notExpariedCadIds);
        cadIdsForIssue.retainAll(notExpariedCadIds);

        if (cadIdsForIssue.isEmpty()) {
            throw new ProtocolException.ResponseCodeException("83", String.format("Cads with KCV ZMK [%s] not found for issue certificate new format after remove exparied certs by minimum days", kcvZMK));
        }

        // Each id appears once in the set and cadCount starts empty, so each CadWithCount here
        // holds count 1; with several candidates the counts tie, and findBestCadByQueue decides by
        // certificate expiry.
        for (Long cadID : cadIdsForIssue) {
            CadWithCount cadWithCount = cadCount.get(cadID);
            if (cadWithCount == null) {
                cadWithCount = new CadWithCount(cadID);
            } else {
                cadWithCount.incrimentCount();
            }
            cadCount.put(cadID, cadWithCount);
        }
        return findBestCadByQueue(cadCount, allValidatedHashes);
    }

    /**
     * Removes, in place, every CAD that has at least one X509 or ISL certificate expiring within
     * the configured minimum days; once a CAD is flagged, the short-circuit skips the date check
     * for its remaining certificates. An empty list stays empty and runs no query.
     */
    private void removeCadWithMinimumDaysExpariedCertificate(List<Long> cadIDs) throws NumberFormatException, SQLException {
        List<Long> failedCadsByMinDays = new ArrayList<>();
        for (Long cadID : cadIDs) {
            boolean exparied = false;
            List<CertificateX509> cadX509Certificates = certificateService.findX509CertificatesByCadID(cadID);
            for (CertificateX509 x509 : cadX509Certificates) {
                if (exparied || isMinimumDaysCertExparied(x509.getValidDateTo())) {
                    exparied = true;
                }
            }

            List<CertificateISL> cadISLCertificates = certificateService.findISLCertificatesByCadID(cadID);
            for (CertificateISL isl : cadISLCertificates) {
                if (exparied || isMinimumDaysCertExparied(isl.getExpiryDate())) {
                    exparied = true;
                }
            }

            if (exparied) {
                failedCadsByMinDays.add(cadID);
            }
        }
        cadIDs.removeAll(failedCadsByMinDays);
    }

    /**
     * Reads minimum_days_exparied on every call; a missing or non-numeric value makes
     * Integer.valueOf throw NumberFormatException, which reaches the caller. Example: with 30
     * configured, a certificate valid until 20 days from now is before now plus 30 days, so it
     * counts as expiring and the result is true.
     */
    private boolean isMinimumDaysCertExparied(Date expariedCertificateDate) throws NumberFormatException, SQLException {
        Integer minCountDayForExpariedCerts = Integer.valueOf(configurationService.findConfigValueByName("minimum_days_exparied"));

        Date currentDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        // Adding to DAY_OF_WEEK moves the date by whole days, as DAY_OF_MONTH would; a negative
        // setting moves it into the past.
        cal.add(Calendar.DAY_OF_WEEK, minCountDayForExpariedCerts);
        Date currentDateAddCount = new Date(cal.getTime().getTime());
        // certificate expires before the current date plus the minimum number of days
        if (expariedCertificateDate.before(currentDateAddCount)) {
            return true;
        }
        return false;
    }

    @Override
    public Long findCadByPosRequestReissue(DataFromPosRequest dataFromPosRequest) throws ProtocolException.ResponseCodeException, NumberFormatException, SQLException {
        CertificatesFromDevice parsedDataPOS = integrationCertificateService.marshallCertificates(dataFromPosRequest.getKdhField());

        logger.info("Parsed data from POS {}", parsedDataPOS.toString());

        // The POS certificates are converted and validated first, and the hashes used to look up
        // CADs come from those certificates, while hashesFromPOS holds the hashes the POS sent in
        // its tags; a CAD is counted only when its own root matches the latter.
        ConvertedCertificatesFromDevice convertedCertificatesPOS = certificateService.convertAndValidateCertificate(parsedDataPOS, DeviceType.pos);

        Set<DeviceCertificateRootHash> hashesFromPOS = parsedDataPOS.getHashesFromDevice();

        Set<DeviceCertificateRootHash> hashesFromCertificatesPOS = certificateService.getHashesRootCertificatesFromDevice(convertedCertificatesPOS);

        logger.info("Hashes from POS tag 21 and 31 = {}", hashesFromPOS);
        logger.info("Hashes from POS certificate 01 and 0E {}", hashesFromCertificatesPOS);


        // Only hashes that map to at least one CAD are kept, so an empty map means no CAD knows
        // any POS certificate, and code "76" is thrown.
        Map<DeviceCertificateRootHash, Set<Long>> cadsByHash = new HashMap<>();

        for (DeviceCertificateRootHash posCertificateRootHash : hashesFromCertificatesPOS) {
            Collection<Long> cadIds = cadService.findCadIdsByHash(posCertificateRootHash);
            if (!cadIds.isEmpty()) {
                cadsByHash.put(posCertificateRootHash, (Set<Long>) cadIds);
            }
        }

        if (cadsByHash.isEmpty()) {
            throw new ProtocolException.ResponseCodeException("76", "Cads not found for certificate hashes from POS request");
        }

        Map<DeviceCertificateRootHash, Set<Long>> validateCadsChains = new HashMap<>();

        HashMap<Long, CadWithCount> cadCount = new HashMap<>();

        Set<String> allValidatedHashes = new HashSet<>();

        Set<DeviceCertificateRootHash> cadsHashesFromCerts = new HashSet<>();

        for (Map.Entry<DeviceCertificateRootHash, Set<Long>> entry : cadsByHash.entrySet()) {
            CertificateType certificateType = entry.getKey().getCertificateType();
            Set<Long> cadIDs = entry.getValue();

            // For each CAD under this hash, its certificates of the same family are walked to find
            // its root key id. Once any certificate expires within the minimum days, hashFromCert
            // is cleared and every later certificate is skipped, so that CAD yields no hash.
            // Otherwise the last root certificate in the list supplies the key id.
            for (Long cadID : cadIDs) {

                String hashFromCert = null;

                boolean exparied = false;
                if (CertificateType.X509_ROOT == certificateType) {
                    List<CertificateX509> cadX509Certificates = certificateService.findX509CertificatesByCadID(cadID);
                    for (CertificateX509 x509 : cadX509Certificates) {
                        if (exparied || isMinimumDaysCertExparied(x509.getValidDateTo())) {
                            hashFromCert = null;
                            exparied = true;
                            continue;
                        }

                        if (CertificateType.X509_ROOT == x509.getType()) {
                            hashFromCert = x509.getSubjectKeyId();
                            exparied = false;
                        }
                    }
                } else {
                    List<CertificateISL> cadISLCertificates = certificateService.findISLCertificatesByCadID(cadID);
                    for (CertificateISL isl : cadISLCertificates) {
                        if (exparied || isMinimumDaysCertExparied(isl.getExpiryDate())) {
                            hashFromCert = null;
                            exparied = true;
                            continue;
                        }

                        if (CertificateType.ISL_ROOT == isl.getType()) {
                            hashFromCert = isl.getKeyId();
                        }
                    }
                }


                if (hashFromCert == null) {
                    continue;
                }

                // Built with the certificate type of the POS hash this CAD was found under, and
                // then checked against the hashes the POS sent in its tags.
                DeviceCertificateRootHash hashCadCert = new DeviceCertificateRootHash(hashFromCert, certificateType);

                cadsHashesFromCerts.add(hashCadCert);

                if (hashesFromPOS.contains(hashCadCert)) {
                    allValidatedHashes.add(hashCadCert.getRootCertificateHash());
                    Set<Long> cadIDsByChain = validateCadsChains.get(hashCadCert);
                    if (cadIDsByChain == null) {
                        cadIDsByChain = new HashSet<>();
                    }

                    cadIDsByChain.add(cadID);
                    validateCadsChains.put(hashCadCert, cadIDsByChain);
                    // A CAD matched under several POS hashes is counted once per hash, so a CAD
                    // found through both an X509 and an ISL root gets count 2 and is preferred by
                    // findBestCadByQueue.
                    CadWithCount cadWithCount = cadCount.get(cadID);
                    if (cadWithCount == null) {
                        cadWithCount = new CadWithCount(cadID);
                    } else {
                        cadWithCount.incrimentCount();
                    }
                    cadCount.put(cadID, cadWithCount);
                }
            }
        }

        logger.info("Hashes from CAD certificate finded by POS hashes from 21 and 31 {}", cadsHashesFromCerts);

        // validateCadsChains gets an entry exactly when a count is recorded, so when it is empty
        // cadCount is empty too, and Collections.max in findBestCadByQueue would throw on it.
        if (validateCadsChains.isEmpty()) {
            throw new ProtocolException.ResponseCodeException("76", "None of Certificate hashes CAH doesn't validate with hashes from POS");
        }

        return findBestCadByQueue(cadCount, allValidatedHashes);
    }

    /**
     * Picks the CAD with the highest match count unless its queue is full; a full queue drops
     * every entry with that count, and the next highest count is tried. A tie at the top ends the
     * scan, and the tied CADs go to an expiry lookup. Example: counts A=2, B=1, C=1 with A's queue
     * full remove A, then B and C tie at 1 and the CAD service chooses. queue_size defaults to 100
     * when empty.
     */
    private Long findBestCadByQueue(HashMap<Long, CadWithCount> cadCount, Set<String> allValidatedHashes) throws ProtocolException.ResponseCodeException, NumberFormatException, SQLException {
        String queueSizeValue = configurationService.findConfigValueByName("queue_size");
        Integer maxQueueSize = StringUtils.isEmpty(queueSizeValue) ? 100 : Integer.valueOf(queueSizeValue);
        ArrayList<CadWithCount> cadsByCount = new ArrayList<>();
        cadsByCount.addAll(cadCount.values());
        boolean scan = true;

        Set<Long> cadIdsForSearhByExpariedCert = new HashSet<>();
        while (scan) {
            // Recomputed on each pass because removeIf below shrinks cadsByCount; the filtered
            // view is lazy and is read again both for its size and when collecting ties.
            CadWithCount cadWithMaximumJoins = Collections.max(cadsByCount);

            Iterable<CadWithCount> result = Iterables.filter(cadsByCount, new Predicate<CadWithCount>() {

                @Override
                public boolean apply(CadWithCount arg) {
                    return arg.getCount() == cadWithMaximumJoins.getCount();
                }
            });

            int countItems = Iterables.size(result);


            // A single CAD holds the top count, and it must have a registered processor; otherwise
            // code "96" is thrown.
            if (countItems == 1) {
                if (queueProcessors.get(cadWithMaximumJoins.getCadID()) == null) {
                    throw new ProtocolException.ResponseCodeException("96", String.format("Queue not found for CAD [%s]. Restart Server.", cadWithMaximumJoins.getCadID()));
                }

                int queueSize = queueProcessors.get(cadWithMaximumJoins.getCadID()).getQueueSize();
                // Full means the processor's size equals queue_size as read at the start of this
                // method; when the only remaining candidate is full, code "82" ends the search.
                if (queueSize == maxQueueSize) {
                    logger.info("For cad with id {} queue procesing full, find next ", cadWithMaximumJoins.getCadID());

                    if (cadsByCount.size() == 1) {
                        scan = false;
                        throw new ProtocolException.ResponseCodeException("82", "Not found cad for processing request from POS. Queue is full");
                    }
                    scan = true;
                    Iterables.removeIf(cadsByCount, new Predicate<CadWithCount>() {
                        @Override
                        public boolean apply(CadWithCount arg0) {
                            return arg0.getCount() == cadWithMaximumJoins.getCount();
                        }
                    });

                } else {
                    scan = false;
                    return cadWithMaximumJoins.getCadID();
                }
            } else {
                scan = false;
                for (CadWithCount cadWithCount : result) {
                    cadIdsForSearhByExpariedCert.add(cadWithCount.getCadID());
                }
            }
        }
        // The CAD service receives the tied CADs and the root hashes validated earlier and returns
        // candidate ids; the first id it returns is chosen, and an empty result or an id of 0
        // gives code "76".
        if (!cadIdsForSearhByExpariedCert.isEmpty()) {
            List<Long> cadIds = cadService.findCadIdWithFastestExpirationCertificateDateByHashAndCadIds(cadIdsForSearhByExpariedCert, allValidatedHashes);
            if(cadIds.isEmpty()){
                throw new ProtocolException.ResponseCodeException("76", "Not found cad with fatest expiration time.");
            }

            TreeMap<Integer, Long> queueSizes = new TreeMap<>();

            for (Long cadId : cadIds) {
                queueSizes.put(queueProcessors.get(cadId).getQueueSize(), cadId);
            }
            if (queueSizes.isEmpty()) {
                throw new ProtocolException.ResponseCodeException("96", "Cann't find CAD proccesor for process request.");
            }
            Long cadId = cadIds.iterator().next();
            if(cadId == 0){
                throw new ProtocolException.ResponseCodeException("76", "Not found cad with fatest expiration time.");
            }
            return cadId;
        } else {
            throw new ProtocolException.ResponseCodeException("76", "Not found cad for processing request from POS.");
        }
    }

    @Override
    public void addProccessorByCad(Cad cad, int maxQueueSize) throws Exception {
        // The processor gets the CAD's host and port before initDeviceQueueThread is called, and
        // it goes into the map only after that call succeeds, so a failing init leaves no entry
        // for the CAD. A second call for the same CAD id replaces the earlier entry.
        DeviceQueueProcessor processor = applicationContext.getBean("cadQueueProcessor", DeviceQueueProcessor.class);

        processor.setDeviceHost(cad.getIp());
        processor.setDevicePort(cad.getPort().intValue());
        processor.initDeviceQueueThread(maxQueueSize);
        logger.info("Device Queue processor successful init with ip [{}] and port [{}]", cad.getIp(), cad.getPort());
        queueProcessors.put(cad.getId(), processor);
    }

    @Override
    public void deleteProccessorByCad(Long cadId) {

        // For an unknown id the processor is null, and the exception this causes is caught like
        // any failure of destroy and rethrown as CahRuntimeException; the entry is removed only
        // after destroy succeeds.
        DeviceQueueProcessor processor = queueProcessors.get(cadId);
        try {
            processor.destroy();
            logger.info("Device Queue processor successful deleted with id[{}]", cadId);
            queueProcessors.remove(cadId);
        } catch (Exception e) {
            logger.info("Device Queue processor failed to delete with id [{}] ", cadId);
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {

        List<Cad> allCads = cadService.findAllCads();
        String queueSize = configurationService.findConfigValueByName("queue_size");

        int maxQueueSize;

        if (StringUtils.isEmpty(queueSize)) {
            logger.info("Parameter queue size not found. Set queue size default value = 100");
            maxQueueSize = 100;
        } else {
            try {
                maxQueueSize = Integer.valueOf(queueSize);
            } catch (NumberFormatException e) {
                throw new CahRuntimeException(e.getMessage(), e);
            }
        }


        try {
            // Stops at the first CAD whose processor fails; only BeansException is wrapped, other
            // exceptions from addProccessorByCad propagate as thrown, and the processors already
            // added stay in the map.
            for (Cad cad : allCads) {
                addProccessorByCad(cad, maxQueueSize);
            }
        } catch (BeansException e) {
            logger.error("Device Queue processor init error");
            throw new CahRuntimeException(e.getMessage(), e);
        }

    }

    @Override
    public DeviceQueueProcessor getProcessorByCadId(Long cadId) {
        // A null id throws NullPointerException from Preconditions; an id with no processor throws
        // CahRuntimeException instead of returning null.
        Preconditions.checkNotNull(cadId);
        if (queueProcessors.get(cadId) == null) {
            throw new CahRuntimeException(String.format("Device Queue processor not found for cad with id [%s]", cadId));
        } else {
            return queueProcessors.get(cadId);
        }
    }
}
