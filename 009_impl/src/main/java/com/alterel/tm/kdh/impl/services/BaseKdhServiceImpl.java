/*
 * Serves remote key loading for devices in three steps, and also writes and queries the request
 * history table. A certificate exchange validates the device certificate chain and returns the KDH
 * chain. A key request binds TMKs to device cells and queues a recoding task. A status
 * notification checks KCVs and closes the device. Key requests are not answered inline:
 * performKeyRecryption appends a DeviceKeyTask to a shared FIFO queue, and worker threads, started
 * in afterPropertiesSet as many as hsmService reports connections, hand each task to the
 * subclass's processTask, while a watcher thread fails tasks that wait longer than maxTimeInQueue
 * seconds. Per device the steps run in order: certificate exchange stores the device certificate,
 * the key request reads it and stores a session key, and the status notification checks that
 * session key's KCV.
 */
package com.alterel.tm.kdh.impl.services;

import com.alterel.tm.common.kdh.KDHDataField;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.security.CertUtils;
import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.dba.core.Order;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.exceptions.HsmException;
import com.alterel.tm.kdh.core.history.HistoryEntry;
import com.alterel.tm.kdh.core.keys.DeviceDAO;
import com.alterel.tm.kdh.core.keys.DeviceKey;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.log.PerformanceLog;
import com.alterel.tm.kdh.core.mc.KDHPrivateKey;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.ZmkCryptogramms;
import com.alterel.tm.kdh.core.mc.services.ZMKService;
import com.alterel.tm.kdh.core.services.AppFeatureService;
import com.alterel.tm.kdh.core.services.HistoryService;
import com.alterel.tm.kdh.core.services.KdhService;
import com.alterel.tm.kdh.core.services.RequestType;
import com.alterel.tm.kdh.impl.dao.BaseKeyDAOImpl;
import com.alterel.tm.kdh.impl.dao.TMKKey;
import com.alterel.tm.kdh.impl.hsm.HsmService;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.evdebex.jump.buffer.HexUtils;

/**
 * Abstract base whose subclass supplies processTask; the worker and watcher threads are started
 * and stopped through Spring's InitializingBean and DisposableBean callbacks.
 */
@Component
public abstract class BaseKdhServiceImpl implements KdhService, HistoryService, InitializingBean, DisposableBean {

    public static final Charset ASCII = Charset.forName("ASCII");

    /**
     * Created with getClass(), so log output carries the concrete subclass name rather than this
     * base class.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Number of position in DLA cell which contains information about KLK keys.
     */
    protected static final byte KLK_CELL_INDEX = 15;

    @Autowired
    protected DeviceDAO deviceDao;

    @Autowired
    protected BaseKeyDAOImpl keyDao;

    @Autowired
    protected CertificateDaoImpl certificateDao;

    @Autowired
    protected AppDatabaseManager dbManager;

    @Autowired
    protected HsmService hsmService;

    @Autowired
    protected SecurityServiceImpl securityService;

    /**
     * Supplies the variant and key-block ZMK cryptograms looked up by ZMK ID for each key placed
     * in a task.
     */
    @Autowired
    protected ZMKService zmkService;

    @Autowired
    protected AppFeatureService appFeatureService;

    /**
     * Seconds a queued task may wait before the expire watcher fails it; 45 unless the property is
     * set.
     */
    @Value("${com.alterel.tm.kdh.impl.hsm.hsm.maxTimeInQueue:45}")
    protected int maxTimeInQueue;

    /**
     * Worker threads filled in afterPropertiesSet and stopped in destroy.
     */
    private List<DeviceKeyTaskProcessor> taskProcessors = new ArrayList<>();
    private DeviceKeyExpireWatcher expireWatcher;
    /**
     * FIFO queue of pending tasks shared by the request path, the workers and the watcher; every
     * access is synchronized on the list itself, which is also the monitor used for wait and
     * notifyAll.
     */
    private LinkedList<DeviceKeyTask> keyQueue = new LinkedList<>();

    /**
     * Interrupts each worker and the watcher and waits up to one second for each to end; a worker
     * blocked in keyQueue.wait() leaves through its InterruptedException handler, and the watcher
     * leaves on an interrupt during sleep or at its next loop test.
     */
    @Override
    public void destroy() throws Exception {
        for (DeviceKeyTaskProcessor t : taskProcessors) {
            if (t.isAlive()) {
                t.interrupt();
            }
            t.join(1000);
        }
        // Null when afterPropertiesSet never ran, so there is no watcher to stop.
        if (expireWatcher != null) {
            expireWatcher.interrupt();
            expireWatcher.join(1000);
        }
    }

    @Override
    public void afterPropertiesSet() {
        // Starts one worker per HSM connection reported by hsmService; with a count of zero no
        // worker starts and queued tasks end only through the expire watcher.
        for (int i = 0; i < hsmService.getMaxConnectionsCount(); i++) {
            DeviceKeyTaskProcessor t = new DeviceKeyTaskProcessor();
            t.setName("Device Key Task Processor #" + (i + 1));
            t.start();
            taskProcessors.add(t);
        }
        expireWatcher = new DeviceKeyExpireWatcher();
        expireWatcher.start();
    }

    /**
     * Processes a key recoding task taken from the queue.
     */
    protected abstract void processTask(DeviceKeyTask task);

    /**
     * Validates the device chain in this order: count, subject names of the first two
     * certificates, validity of each at one instant, each link signed by the next, the CRL when
     * enabled, then the top certificate against the CA certificate stored for its authority key
     * identifier. On success it stores the leaf certificate, vendor and model for the READY device
     * and returns the KDH chain selected by the same identifier; SQL errors map to "96".
     */
    @Override
    public List<X509Certificate> performCertificateExchange(String serialNumber, String vendor, String model,
                                                            List<X509Certificate> deviceCertificates) throws ProtocolException.ResponseCodeException {
        List<X509Certificate> result = new ArrayList<>();

        // проверяем валидность цепочки сертификатов
        if (deviceCertificates.size() < 2) {
            // At least the device certificate and its PROD CA issuer are required.
            throw new ProtocolException.ResponseCodeException("76", "Not enough certificates from DLA");
        }

        // The chain is ordered leaf first: element 0 must be the device certificate whose CN
        // equals the serial number, so S/N "12345" needs CN "12345".
        String cn = CertUtils.getCommonName(deviceCertificates.get(0));
        if (!serialNumber.equals(cn)) {
            throw new ProtocolException.ResponseCodeException("76",
                    String.format("Common name '%s' doesn't corresponds S/N '%s'", cn, serialNumber));
        }

        cn = CertUtils.getCommonName(deviceCertificates.get(1));
        // Element 1 must be the intermediate named PROD CA; the comparison ignores case.
        if (!"PROD CA".equalsIgnoreCase(cn)) {
            throw new ProtocolException.ResponseCodeException("76",
                    String.format("Common name '%s' doesn't corresponds 'PROD CA'", cn));
        }
        // One timestamp is reused for every validity check below, the CA certificate included, so
        // all are judged at the same instant.
        Date currDate = new Date();

        for (int i = 0; i < deviceCertificates.size(); i++) {
            if (currDate.before(deviceCertificates.get(i).getNotBefore()) || currDate.after(deviceCertificates.get(i).getNotAfter())) {
                throw new ProtocolException.ResponseCodeException("76",
                        String.format("Certificate has incorrect validity period from %s to %s",
                                deviceCertificates.get(i).getNotBefore(), deviceCertificates.get(i).getNotAfter()));
            }

        }

        // Each certificate is verified with the one after it; for [device, PROD CA, X] this checks
        // device against PROD CA, then PROD CA against X. A GeneralSecurityException here is
        // reported as a corrupted certificate.
        for (int i = 1; i < deviceCertificates.size(); i++) {
            try {
                if (!CertUtils.verify(deviceCertificates.get(i - 1), deviceCertificates.get(i))) {
                    logger.info("Verification {} by {} failed",
                            CertUtils.getCommonName(deviceCertificates.get(i - 1)),
                            CertUtils.getCommonName(deviceCertificates.get(i)));
                    throw new ProtocolException.ResponseCodeException("76", "Certificate chain is invalid");
                }
            } catch (GeneralSecurityException ex) {
                throw new ProtocolException.ResponseCodeException("76", "Corrupted device certificate");
            }
        }

        // The last element is the highest certificate the device supplied; its Authority Key
        // Identifier selects the CRL, the stored CA certificate and the KDH chain used below.
        X509Certificate topCertInDeviceChain = deviceCertificates.get(deviceCertificates.size() - 1);
        String topCertIssuerKeyIdentifier = CertUtils.getAuthorityKeyIdentifier(topCertInDeviceChain);

        // Without that extension none of the CRL, CA certificate or server chain can be selected,
        // so the chain is rejected.
        if (topCertIssuerKeyIdentifier == null) {
            throw new ProtocolException.ResponseCodeException("76",
                    "Root certificate in device chain hasn't Issuer Key Identifier extension with oid 2.5.29.35");
        }

        // Revocation is checked only when the security service reports X.509 extension mode; a
        // null CRL then gives the internal code "96" rather than a certificate error.
        if (securityService.isX509Extend()) {
            X509CRL actualCRL = securityService.findCRL(topCertIssuerKeyIdentifier);
            if (actualCRL == null) {
                throw new ProtocolException.ResponseCodeException("96", "Certificate revocation list wasn't set or expired");
            }
            // Every certificate in the device chain, leaf included, is looked up in that one CRL.
            for (X509Certificate cert : deviceCertificates) {
                if (actualCRL.getRevokedCertificate(cert) != null) {
                    logger.warn("Certificate with s/n {} was revoked!",
                            HexUtils.toHex(cert.getSerialNumber().toByteArray()));
                    throw new ProtocolException.ResponseCodeException("76", "Certificate was revoked");
                }
            }
        }

        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // Throws "96" if no CA certificate is stored for the identifier or the stored one
            // cannot be parsed.
            X509Certificate caCertificate = getCACertificate(adapter, topCertIssuerKeyIdentifier);
            try {
                // Closes the chain: the top device certificate must be signed by the stored CA
                // certificate, which must itself be valid at currDate.
                if (!CertUtils.verify(deviceCertificates.get(deviceCertificates.size() - 1), caCertificate)) {
                    logger.warn("PROD certificate verification failed");
                    throw new ProtocolException.ResponseCodeException("76", "PROD certificate is not correct");
                }
            } catch (GeneralSecurityException ex) {
                throw new ProtocolException.ResponseCodeException("76", "Corrupted device certificate");
            }

            if (currDate.before(caCertificate.getNotBefore()) || currDate.after(caCertificate.getNotAfter())) {
                throw new ProtocolException.ResponseCodeException("76",
                        String.format("CA Certificate has incorrect validity period from %s to %s",
                                caCertificate.getNotBefore(), caCertificate.getNotAfter()));
            }

            // The device record is looked up only after the whole chain has passed, so an unknown
            // serial number with a bad chain is reported as a certificate error.
            Long deviceId = deviceDao.lookupDeviceId(adapter, serialNumber);

            if (deviceId == null) {
                throw new ProtocolException.ResponseCodeException("03", "Serial number " + serialNumber + " not found");
            }

            logger.info("Certificates from {}/{} (S/N {}) are valid", vendor, model, serialNumber);

            // Only a device in READY state may exchange certificates; any other state gives "81".
            if (deviceDao.getDeviceStatus(adapter, deviceId) != DeviceStatus.READY) {
                logger.info("Device s/n {} is not in ready state", serialNumber);
                throw new ProtocolException.ResponseCodeException("81", "Device not in READY state");
            }

            String kdhSubjectKeyIdentifier;
            try {
                // The first element of the server chain is the KDH certificate; its Subject Key
                // Identifier is saved with the device certificate below, and the whole chain
                // becomes the result.
                List<X509Certificate> kdhChain = certificateDao.getServerChain(adapter, topCertIssuerKeyIdentifier);
                kdhSubjectKeyIdentifier = CertUtils.getSubjectKeyIdentifier(kdhChain.get(0));
                result.addAll(kdhChain);
            } catch (CertificateException ex) {
                logger.error("Incorrect RKL certificate(s) in the database", ex);
                throw new ProtocolException.ResponseCodeException("96", "Incorrect RKL certificates");
            }
            try {
                // Only the leaf device certificate is stored; performKeyRecryption later reads it
                // back to take the device public key.
                deviceDao.updateDeviceCertificate(adapter, deviceId, deviceCertificates.get(0).getEncoded(), kdhSubjectKeyIdentifier);
            } catch (CertificateEncodingException ex) {
                throw new ProtocolException.ResponseCodeException("96", ex.getMessage());
            }
            deviceDao.updateDeviceInfo(adapter, deviceId, vendor, model,
                    new Date());
            // The commit covers both device updates; an exception thrown earlier leaves the block
            // without reaching it.
            adapter.commit();
        } catch (SQLException ex) {
            logger.error("Database error!", ex);
            throw new ProtocolException.ResponseCodeException("96", "Database error");
        }
        return result;
    }

    /**
     * Loads the PEM CA certificate whose subject key identifier matches the device chain's
     * authority key identifier; absence, SQL errors and parse errors all map to "96".
     */
    private X509Certificate getCACertificate(DatabaseAdapter adapter, String keyIdentifier) throws ProtocolException.ResponseCodeException {
        try {
            String cert = certificateDao.getCACertificatePem(adapter, keyIdentifier);
            if (cert == null) {
                logger.warn("No CA certificate in the database!");
                throw new ProtocolException.ResponseCodeException("96",
                        "KDH is not properly configured: no CA certificate with subject key identifier " + keyIdentifier);
            }
            return CertUtils.readCertificate(cert);
        } catch (SQLException ex) {
            logger.error("Error fetching CA certificate from DB", ex);
            throw new ProtocolException.ResponseCodeException("96", "Database error");
        } catch (CertificateException ex) {
            logger.error("Root KDH certificate in DB is corrupted!", ex);
            throw new ProtocolException.ResponseCodeException("96", "Corrupted CA certificate");
        }
    }

    /**
     * Adds to log information about request from the device.
     *
     * @param serialNumber Serial number of the device
     * @param vendor       Device vendor
     * @param model        Device model
     * @param requestType  Type of the request
     * @param ip           IP address from which we've received the request
     * @param status       Successful or not
     * @param description  Description of the request result
     * @throws SQLException In case of DB error
     */
    public void addLogEntry(String serialNumber, String vendor, String model, RequestType requestType, String ip, boolean status, String description)
            throws SQLException {
        // Uses its own connection and commits at once, so the entry does not depend on any other
        // connection's commit.
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // result is stored as 1 for success and 0 otherwise, and request_type as the
            // RequestType byte; getLogEntries reads them back the same way.
            adapter.insert("history", new ColumnValues("serial_number", serialNumber, "vendor", vendor, "model", model,
                    "request_type", requestType.getByte(), "result", status ? 1 : 0, "ip", ip, "req_time",
                    new Timestamp(new Date().getTime()), "description", description));
            adapter.commit();
        }
    }

    /**
     * Performs key recryption.
     *
     * @param serialNumber Serial number of the device
     */
    @Override
    public void performKeyRecryption(String serialNumber, KDHDataField.KeySignatureStrategy.SignStrategy signStrategy,
                                     KeyResultListener resultListener) throws ProtocolException.ResponseCodeException {
        // Validates the device, assigns a TMK to every cell its TIDs use, builds one DeviceKey per
        // cell, generates and commits a fresh session key, and then only enqueues a DeviceKeyTask.
        // The method returns before any key is recoded; the outcome reaches resultListener from
        // processTask or, on timeout, from the expire watcher.
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // проверяем устройство
            Long deviceId = deviceDao.lookupDeviceId(adapter, serialNumber);
            // An unknown device gives "03"; a known device not in READY state gives "81".
            if (deviceId == null) {
                logger.warn("Device with serial number {} not found", serialNumber);
                throw new ProtocolException.ResponseCodeException("03", "Device not found");
            }

            if (deviceDao.getDeviceStatus(adapter, deviceId) != DeviceStatus.READY) {
                logger.info("Device s/n {} is not in ready state", serialNumber);
                throw new ProtocolException.ResponseCodeException("81", "Device not in READY state");
            }

            // надо найти ZMK для этого устройства
            Collection<Long> zmkIds = deviceDao.getDeviceZMKIds(adapter, deviceId);
            // A null collection stops the request; otherwise the IDs are later passed to
            // acquireAndBindFreeTMK when a cell needs a new TMK.
            if (zmkIds == null) {
                logger.warn("No active ZMKs found for device {}", serialNumber);
                throw new ProtocolException.ResponseCodeException("03", "No active ZMKs found");
            }

            Set<String> deviceTIDs = deviceDao.getDeviceTIDs(adapter, deviceId);
            if (deviceTIDs.isEmpty()) {
                logger.warn("Device with serial number {} has no TIDs", serialNumber);
                throw new ProtocolException.ResponseCodeException("03", "NO tids");
            }

            // cellIndexMap holds the cells each TID uses, and cellKeys holds the union of those
            // cells, each null until a TMK is found or bound. A cell shared by two TIDs appears
            // once in cellKeys and must end up with a single key.
            Map<String, Set<Integer>> cellIndexMap = new HashMap<>();
            Map<Integer, TMKKey> cellKeys = new HashMap<>();
            for (String tid : deviceTIDs) {
                Set<Integer> cells = deviceDao.getDeviceTIDCellIndexes(adapter, deviceId, tid);
                cellIndexMap.put(tid, cells);
                for (int cellId : cells) {
                    cellKeys.put(cellId, null);
                }
            }
            /*
             * Checking params
             */
            for (Map.Entry<String, Set<Integer>> tidEntry : cellIndexMap.entrySet()) {
                for (int cellId : tidEntry.getValue()) {
                    // An existing binding is accepted only in READY, LOADED_IN_POS or
                    // LOADED_IN_TWO status; any other status rejects the whole request with "77".
                    TMKKey tmk = keyDao.getDeviceKeyByCell(adapter, deviceId, tidEntry.getKey(), cellId);
                    if (tmk != null) {
                        if (tmk.getStatus() != TMKStatus.READY && tmk.getStatus() != TMKStatus.LOADED_IN_POS && tmk.getStatus() != TMKStatus.LOADED_IN_TWO) {
                            logger.warn("Device {} has already linked key with index {} (ID: {}) to TID {} and has status {}",
                                    serialNumber, cellId, tmk.getKeyId(), tidEntry.getKey(), tmk.getStatus());
                            throw new ProtocolException.ResponseCodeException("77",
                                    "Key " + tmk.getId() + " already loaded into POS");
                        }
                        // If TID A has key K1 in cell 3 and TID B has K2 in cell 3, the keyIds
                        // differ and the request fails; the same keyId under both TIDs is
                        // accepted.
                        TMKKey otherTMK = cellKeys.get(cellId);
                        if (otherTMK != null && !otherTMK.getKeyId().equals(tmk.getKeyId())) {
                            logger.warn("Device {} has different keys in same cell {} under different TIDs",
                                    serialNumber, cellId);
                            throw new ProtocolException.ResponseCodeException("77",
                                    "Incorrect key configuration on server: key conflict");
                        }
                        cellKeys.put(cellId, tmk);
                    }
                }
            }
            // Cells with no existing key get a free TMK of the cell's TWO key type, with the
            // device ZMK IDs passed in; the call receives dbManager rather than this adapter, and
            // its duration goes to the performance log. No free TMK gives "96".
            for (Map.Entry<Integer, TMKKey> cellEntry : cellKeys.entrySet()) {
                if (cellEntry.getValue() == null) {
                    String twoKeyType = deviceDao.getKeyCellTWOKeyType(adapter, deviceId, cellEntry.getKey());
                    long start = System.currentTimeMillis();
                    TMKKey key = keyDao.acquireAndBindFreeTMK(dbManager, deviceId, cellEntry.getKey(), twoKeyType, zmkIds);
                    PerformanceLog.writePerformanceLog("acquireAndBindFreeTMK", System.currentTimeMillis() - start);
                    if (key == null) {
                        logger.warn("Cannot bind key type {} for device {} cell index {} - no free TMKs left",
                                twoKeyType, serialNumber, cellEntry.getKey());
                        throw new ProtocolException.ResponseCodeException("96", "No free TMKs");
                    }
                    // Writing through the entry replaces the null, so the next loop finds a key in
                    // every cell.
                    cellEntry.setValue(key);
                }
            }

            // а теперь сервер формирует данные с TMK
            List<DeviceKey> keys = new ArrayList<>();
            boolean exitsKeyBlockKey = false;
            // Keys are built in cellKeys iteration order, which for a HashMap is not necessarily
            // cell order.
            for (Map.Entry<Integer, TMKKey> cellEntry : cellKeys.entrySet()) {
                // A cell whose DLA key type has no level is skipped with a warning, so the list
                // can hold fewer keys than there are cells.
                String keyType = deviceDao.getKeyCellDLAKeyType(adapter, deviceId, cellEntry.getKey());
                Short keyLevel = deviceDao.getKeyTypeLevel(adapter, keyType);
                if (keyLevel == null) {
                    logger.warn("Key type {} is unknwon and was ignored", keyType);
                    continue;
                }
                // The TMK's ZMK must supply at least one cryptogram, variant or key block; both
                // are passed to the DeviceKey, so one of them may be null there.
                ZmkCryptogramms zmk = zmkService.getZMKCryptogramm(cellEntry.getValue().getZmkId());
                if (zmk == null || (zmk.getVariantCryptogramm() == null && zmk.getKeyBlockCryptogramm() == null)) {
                    logger.warn("No active ZMK with id {}", cellEntry.getValue().getZmkId());
                    throw new ProtocolException.ResponseCodeException("03",
                            String.format("No active ZMK found for key TMK = [%s]", cellEntry.getValue().getKeyId()));
                }
                // Any key-block TMK makes the key-block form of the KDH private key required
                // further down.
                if (LMKKeyFormat.KEYBLOCK == cellEntry.getValue().getLmkKeyFormat()) {
                    exitsKeyBlockKey = true;
                }
                // Every key gets KLK_CELL_INDEX as derivation index and derivation level 0; the
                // KCV is decoded from the stored hex string.
                DeviceKey k = new DeviceKey.Builder()
                        .setKCV(HexUtils.fromHex(cellEntry.getValue().getKcv()))
                        .setCryptogramm(cellEntry.getValue().getCryptogramm())
                        .setKeyIndex(cellEntry.getKey().shortValue())
                        .setKeyLevel(keyLevel)
                        .setDerivIndex(KLK_CELL_INDEX)
                        .setDerivLevel((short) 0)
                        .setZMK(zmk.getVariantCryptogramm())
                        .setZMKKeyBlock(zmk.getKeyBlockCryptogramm())
                        .setKeyType(keyType)
                        .setLmkKeyFormat(cellEntry.getValue().getLmkKeyFormat())
                        .build();
                keys.add(k);
            }

            // The certificate saved by performCertificateExchange must be present, so a device
            // that skipped that step gets "03"; its public key is handed to the task.
            byte[] deviceCertBytes = deviceDao.getDeviceCertificateBytes(adapter, deviceId);
            if (deviceCertBytes == null) {
                logger.warn("Device with s/n {} has not sent certificate yet", serialNumber);
                throw new ProtocolException.ResponseCodeException("03", "No device certificate");
            }
            X509Certificate deviceCertificate;
            try {
                deviceCertificate = CertUtils.readCertificate(deviceCertBytes);
            } catch (CertificateException ex) {
                logger.warn("Device with s/n {} has corrupted certificate in DB", serialNumber);
                throw new ProtocolException.ResponseCodeException("03", "Corrupted certificate");
            }

            // The variant form of the KDH private key is required in every case; the key-block
            // form is needed only when a key-block TMK is present.
            KDHPrivateKey kdhPrivateKey = securityService.getKDHPrivateKey(deviceId);
            if (kdhPrivateKey.getVariantPrivateKey() == null) {
                logger.warn("No valid KDH private key is set");
                throw new ProtocolException.ResponseCodeException("96", "KDH is not properly set up");
            }

            if (kdhPrivateKey.getKeyBlockPrivateKey() == null && exitsKeyBlockKey) {
                //если ключа нет, транслируем его и записываем в базу и работаем дальше
                try {
                    // A missing key-block form is produced by the HSM from the variant form, saved
                    // against the certificate ID and set on the in-memory object, so later
                    // requests find it stored.
                    byte[] privateKeyKeyBlock = securityService.translateRSAPrivateKeyToKeyBlock(kdhPrivateKey.getVariantPrivateKey());
                    securityService.updateCertificateKeyBlockPrivateKey(privateKeyKeyBlock, kdhPrivateKey.getCertificateID());
                    kdhPrivateKey.setKeyBlockPrivateKey(privateKeyKeyBlock);
                } catch (HsmException ex) {
                    logger.warn("Error translate kdh rsa private key to keyblock format", ex);
                    throw new ProtocolException.ResponseCodeException("96", "Error translate kdh rsa private key to keyblock format");
                }
            }

            byte[] sessionKeyBytes;
            try {
                // Generates a 112-bit triple DES key and extracts its raw bytes through
                // DESedeKeySpec. The bytes are stored and committed before queuing because
                // performKeyStatusNotification reads them back to check the KCV the device
                // reports.
                SecureRandom random = new SecureRandom();
                KeyGenerator generator = KeyGenerator.getInstance("DESede");
                generator.init(112, random);
                SecretKey sessionKey = generator.generateKey();
                sessionKeyBytes = ((DESedeKeySpec) SecretKeyFactory.getInstance("DESede").getKeySpec
                        (sessionKey, DESedeKeySpec.class)).getKey();
                deviceDao.updateDeviceSessionKey(adapter, deviceId, sessionKeyBytes);
                adapter.commit();
            } catch (GeneralSecurityException ex) {
                logger.warn("Couldn't generate device session key", ex);
                throw new ProtocolException.ResponseCodeException("96", "Internal security error");
            }

            // The task is created inside the lock, so its timeAdded order matches queue order,
            // which the expire watcher relies on; notifyAll wakes workers waiting on an empty
            // queue.
            synchronized (keyQueue) {
                keyQueue.add(new DeviceKeyTask(serialNumber, signStrategy, deviceCertificate.getPublicKey(),
                        keys, resultListener, kdhPrivateKey, sessionKeyBytes));
                keyQueue.notifyAll();
            }
        } catch (SQLException ex) {
            logger.error("Database error while processing key request", ex);
            throw new ProtocolException.ResponseCodeException("96", "Database error");
        }
    }

    /**
     * Closes a key load: the device must be READY with TIDs, the reported session KCV must match
     * the KCV of the stored session key, and each stored device key's KCV is checked against the
     * device's report for its cell. Matching cells move their TMK to LOADED_IN_POS, then the
     * device moves to DELETED and all changes commit together; a mismatching KCV throws "78"
     * before that commit.
     */
    @Override
    public void performKeyStatusNotification(String serialNumber, byte[] sessionKCV, List<KeyStatusInfo> keysResults)
            throws ProtocolException.ResponseCodeException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // проверяем устройство
            Long deviceId = deviceDao.lookupDeviceId(adapter, serialNumber);
            if (deviceId == null) {
                logger.warn("Device with serial number {} not found", serialNumber);
                throw new ProtocolException.ResponseCodeException("03", "Device not found");
            }

            DeviceStatus deviceStatus = deviceDao.getDeviceStatus(adapter, deviceId);

            // Unlike the other entry points, a device not in READY state gives "03" here.
            if (deviceStatus != DeviceStatus.READY) {
                logger.info("Device s/n {} is not in ready state", serialNumber);
                throw new ProtocolException.ResponseCodeException("03", "Device not in READY state");
            }

            Set<String> deviceTIDs = deviceDao.getDeviceTIDs(adapter, deviceId);

            if (deviceTIDs.isEmpty()) {
                logger.warn("Device with serial number {} has no TIDs", serialNumber);
                throw new ProtocolException.ResponseCodeException("03", "NO tids");
            }

            // проверка KCV
            if (sessionKCV == null) {
                logger.warn("Device {} didn't send session KCV", serialNumber);
                throw new ProtocolException.ResponseCodeException("78", "No session KCV");
            }

            // This is the session key stored by performKeyRecryption; without it no KCV can be
            // computed.
            byte[] sessionKey = deviceDao.getDeviceSessionKey(adapter, deviceId);
            if (sessionKey == null) {
                logger.warn("No session key for device {}", deviceId);
                throw new ProtocolException.ResponseCodeException("96", "Session key wasn't found");
            }
            // DESedeKeySpec needs at least 24 key bytes, otherwise its InvalidKeyException ends as
            // "96" through the GeneralSecurityException handler.
            byte[] calculatedKCV = CertUtils.calcKCV(SecretKeyFactory.getInstance("DESede")
                    .generateSecret(new DESedeKeySpec(sessionKey)));

            if (!Arrays.equals(calculatedKCV, sessionKCV)) {
                logger.warn("Device {} has sent incorrect session KCV: {}", serialNumber,
                        HexUtils.toHex(sessionKCV));
                throw new ProtocolException.ResponseCodeException("78", "Incorrect session KCV");
            }

            // Keys come from the database, not from the request, so reported cells with no stored
            // key are ignored.
            List<DeviceKey> deviceKeys = keyDao.getDeviceKeys(adapter, deviceId);

            // проверяем KCV всех ключей
            for (DeviceKey key : deviceKeys) {
                boolean found = false;
                // Every report for the key's cell is examined: a null KCV means the device could
                // not load that cell and is only logged, an equal KCV marks the TMK LOADED_IN_POS,
                // and a different KCV aborts the whole notification.
                for (KeyStatusInfo info : keysResults) {
                    if (info.getCell() == key.getKeyIndex()) {
                        found = true;
                        if (info.getKcv() == null) {
                            logger.warn("Device {} couldn't load key into cell {}", serialNumber, info.getCell());
                        } else {
                            if (Arrays.equals(info.getKcv(), key.getKcv())) {
                                logger.info("Changing TMK #{} status from {} to {}", key.getId(),
                                        TMKStatus.fromCode(key.getKeyStatus()), TMKStatus.LOADED_IN_POS);
                                keyDao.updateTMKStatus(adapter, key.getId(), TMKStatus.LOADED_IN_POS, null);
                            } else {
                                logger.info("Incorrect KCV ({}) received for cell {} for device {}",
                                        HexUtils.toHex(info.getKcv(), null), info.getCell(), serialNumber);
                                throw new ProtocolException.ResponseCodeException("78", "KCV doesn't match");
                            }
                        }
                    }
                }
                // A stored key the device did not mention is only logged and keeps its status.
                if (!found) {
                    logger.warn("Device {} didn't report about status of the cell {}",
                            serialNumber, key.getKeyIndex());
                }
            }
            logger.info("Changing device #{} (S/N {}) status from {} to {}", deviceId, serialNumber,
                    deviceStatus, DeviceStatus.DELETED);
            // The device moves to DELETED even when some cells were unreported or came back with a
            // null KCV.
            deviceDao.updateDeviceStatus(adapter, deviceId, DeviceStatus.DELETED, null);
            logger.info("Device {} (S/N {}) has loaded keys", deviceId, serialNumber);
            adapter.commit();
        } catch (SQLException ex) {
            logger.error("Database error while processing key request", ex);
            throw new ProtocolException.ResponseCodeException("96", "Database error");
        } catch (GeneralSecurityException ex) {
            logger.error("Cryptography error", ex);
            throw new ProtocolException.ResponseCodeException("96", "Cryptography error");
        }
    }

    /**
     * These setters let the collaborators be assigned directly instead of through field
     * autowiring.
     */
    public void setDeviceDao(DeviceDAO deviceDao) {
        this.deviceDao = deviceDao;
    }

    public void setCertificateDao(CertificateDaoImpl certificateDao) {
        this.certificateDao = certificateDao;
    }

    public void setDbManager(AppDatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

    public void setKeyDao(BaseKeyDAOImpl keyDao) {
        this.keyDao = keyDao;
    }

    public void setHsmService(HsmService hsmService) {
        this.hsmService = hsmService;
    }

    public void setMaxTimeInQueue(int maxTimeInQueue) {
        this.maxTimeInQueue = maxTimeInQueue;
    }

    public void setSecurityService(SecurityServiceImpl securityService) {
        this.securityService = securityService;
    }

    /**
     * Thread that removes expired key recoding tasks from the queue.
     */
    private class DeviceKeyExpireWatcher extends Thread {
        public DeviceKeyExpireWatcher() {
            setName("Keys recoding task queue expire watcher");
        }

        @Override
        public void run() {
            // Reused list of tasks removed in one pass, so listeners can be called after the lock
            // is released.
            List<DeviceKeyTask> expired = new ArrayList<>();
            while (!isInterrupted()) {
                expired.clear();
                // Tasks added before this instant are expired; with the default 45 seconds, a task
                // queued at 100000 ms expires once the clock passes 145000 ms.
                long expireTime = System.currentTimeMillis() - maxTimeInQueue * 1000;
                synchronized (keyQueue) {
                    for (Iterator<DeviceKeyTask> it = keyQueue.iterator(); it.hasNext(); ) {
                        DeviceKeyTask task = it.next();
                        // The queue is in timeAdded order, so the first task that is still fresh
                        // ends the scan, since everything behind it is newer.
                        if (task.timeAdded >= expireTime) {
                            break;
                        }
                        expired.add(task);
                        it.remove();
                    }
                }
                if (!expired.isEmpty()) {
                    // Listeners are notified outside the synchronized block, so a slow reportError
                    // does not hold up workers or new requests.
                    for (DeviceKeyTask t : expired) {
                        logger.warn("Couldn't prepare keys for {} because HSM queue took too much time", t);
                        t.listener.reportError(
                                new ProtocolException.ResponseCodeException("96", "HSM queue is overloaded"));
                    }
                }

                // The queue is checked once per second; an interrupt during sleep ends the thread,
                // and one arriving at any other moment ends it at the next loop test.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
    }

    /**
     * Thread that processes tasks from key queue. One is started per HSM connection.
     */
    private class DeviceKeyTaskProcessor extends Thread {
        @Override
        public void run() {
            // Takes the oldest task under the lock and runs processTask outside it, so several
            // workers can process tasks at once. An exception from processTask is reported to the
            // task's listener as "96", and a failure of that report is only logged, so the worker
            // keeps running.
            try {
                while (!isInterrupted()) {
                    DeviceKeyTask task;
                    synchronized (keyQueue) {
                        // Emptiness is re-checked after each wakeup because notifyAll wakes every
                        // worker while only one can take each task; an interrupt during wait
                        // throws InterruptedException and ends the worker.
                        while (keyQueue.isEmpty()) {
                            keyQueue.wait();
                        }
                        // Removing the task here keeps it from being both processed and expired,
                        // since the watcher only sees tasks still in the queue.
                        task = keyQueue.removeFirst();
                    }
                    try {
                        processTask(task);
                    } catch (Exception ex) {
                        logger.error("Unexpected exception while processing task " + task.sn, ex);
                        try {
                            task.listener.reportError(
                                    new ProtocolException.ResponseCodeException("96", "Internal server error"));
                        } catch (Exception replyError) {
                            logger.error("Exception in answer reply", replyError);
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // exit without errors
            }
        }
    }

    /**
     * Task for recoding device keys.
     */
    protected static class DeviceKeyTask {
        /**
         * Keys to recode, in the order built by performKeyRecryption.
         */
        private List<DeviceKey> keys;
        /**
         * Receives the outcome; the watcher and the workers call reportError on it directly.
         */
        private KeyResultListener listener;
        /**
         * Creation time in milliseconds, compared by the expire watcher with now minus
         * maxTimeInQueue seconds.
         */
        private long timeAdded;
        private String sn;
        private PublicKey devicePublicKey;
        private KDHDataField.KeySignatureStrategy.SignStrategy signStrategy;

        private KDHPrivateKey kdhPrivateKey;

        /**
         * Raw triple DES session key bytes, also stored for the device for the KCV check in
         * performKeyStatusNotification.
         */
        private byte[] sessionKey;

        /**
         * Stamps timeAdded with the current time; the list, key and array passed in are kept as
         * given, not copied.
         */
        public DeviceKeyTask(String sn, KDHDataField.KeySignatureStrategy.SignStrategy signStrategy, PublicKey devicePublicKey,
                             List<DeviceKey> keys, KeyResultListener listener, KDHPrivateKey kdhPrivateKey,
                             byte[] sessionKey) {
            this.keys = keys;
            this.signStrategy = signStrategy;
            this.listener = listener;
            this.devicePublicKey = devicePublicKey;
            this.timeAdded = System.currentTimeMillis();
            this.kdhPrivateKey = kdhPrivateKey;
            this.sn = sn;
            this.sessionKey = sessionKey;
        }

        public KDHDataField.KeySignatureStrategy.SignStrategy getSignStrategy() {
            return signStrategy;
        }

        public PublicKey getDevicePublicKey() {
            return devicePublicKey;
        }

        public KeyResultListener getListener() {
            return listener;
        }

        public KDHPrivateKey getKdhPrivateKey() {
            return kdhPrivateKey;
        }

        public String getSn() {
            return sn;
        }

        public byte[] getSessionKey() {
            return sessionKey;
        }

        public List<DeviceKey> getKeys() {
            return keys;
        }

        @Override
        public String toString() {
            // Used in the watcher's timeout warning, for example "3 key(s) for 12345".
            return String.format("%d key(s) for %s", keys.size(), sn);
        }
    }

    /**
     * Counts history rows with the same filter that getLogEntries uses.
     */
    @Override
    public int countLogEntries(String serialNumber, Date timeFrom, Date timeTo) throws SQLException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            return adapter.count("history", generateGetCountLogsCondition(serialNumber, timeFrom, timeTo));
        }
    }

    /**
     * Returns one page of history, newest first: matching rows are sorted by req_time descending
     * and cut by a Limit built from limit and from.
     */
    @Override
    public List<HistoryEntry> getLogEntries(String serialNumber, Date timeFrom, Date timeTo, int from, int limit) throws SQLException {
        List<HistoryEntry> entries = new ArrayList<>();
        List<ColumnValues> columnValuesList;
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            columnValuesList = adapter.search("history", generateGetCountLogsCondition(serialNumber, timeFrom, timeTo),
                    Arrays.asList(new Order("req_time", Order.Type.desc)), new Limit(limit, from));
        }
        // Rows are converted after the connection closes; result is true only when stored as 1,
        // and request_type is narrowed to a byte.
        for (ColumnValues cv : columnValuesList){
            entries.add(new HistoryEntry(cv.getId(), (String) cv.getColumnValue("serial_number"),
                    (String) cv.getColumnValue("vendor"), (String) cv.getColumnValue("model"),
                    ((Number) cv.getColumnValue("request_type")).byteValue(),
                    ((Integer) cv.getColumnValue("result")) == 1, (String) cv.getColumnValue("ip"),
                    (String) cv.getColumnValue("description"), (Date) cv.getColumnValue("req_time")));
        }
        return entries;
    }

    /**
     * Builds an AND of the given filters; a serial number without % becomes a prefix match, so
     * "AB12" is searched as "AB12%", while "%12" is used as written. Both time bounds are
     * exclusive, and with no filter at all the method returns null, which both callers pass
     * straight to the adapter.
     */
    private Condition generateGetCountLogsCondition(String serialNumber, Date timeFrom, Date timeTo) {
        List<Condition> andStmts = new ArrayList<>();
        if (serialNumber != null) {
            andStmts.add(Restriction.like("serial_number", serialNumber.contains("%") ? serialNumber : serialNumber + "%"));
        }

        if (timeFrom != null) {
            andStmts.add(Restriction.greaterThan("req_time", timeFrom));
        }

        if (timeTo != null) {
            andStmts.add(Restriction.lessThan("req_time", timeTo));
        }

        return andStmts.isEmpty()
                ? null
                : Restriction.and(andStmts.toArray(new Condition[andStmts.size()]));

    }

}
