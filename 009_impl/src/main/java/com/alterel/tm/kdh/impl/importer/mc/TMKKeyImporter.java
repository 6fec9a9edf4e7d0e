/*
 * Imports terminal master keys (TMKs) from an XML file. The stream is unmarshalled into a
 * RaptorConfiguration. Each listed key is validated, translated by the HSM from its zone master
 * key to the local master key, checked against the file's KCV, and stored only if neither its
 * external id nor its KCV is already known. Most per-key problems are added to the report text and
 * skip only that key. A missing host, a malformed file or an SQL error ends the whole import
 * instead. All lookups and inserts share one connection, committed once after the loop.
 */
package com.alterel.tm.kdh.impl.importer.mc;

import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.entity.host.Host;
import com.alterel.tm.kdh.core.exceptions.HsmException;
import com.alterel.tm.kdh.core.exceptions.RaptorImportException;
import com.alterel.tm.kdh.core.keys.Algorithm;
import com.alterel.tm.kdh.core.keys.DeviceDAO;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.KeyType;
import com.alterel.tm.kdh.core.mc.KeyUsage;
import com.alterel.tm.kdh.core.mc.OnlineFileImportResult;
import com.alterel.tm.kdh.core.mc.ZmkCryptogramms;
import com.alterel.tm.kdh.core.mc.services.HostService;
import com.alterel.tm.kdh.core.mc.services.ZMKService;
import com.alterel.tm.kdh.core.services.OnlineFileImporter;
import com.alterel.tm.kdh.core.services.SecurityService;
import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.impl.hsm.HsmService;
import com.alterel.tm.kdh.impl.hsm.HsmUtils;
import com.alterel.tm.kdh.impl.hsm.commands.ConvertTMKUnderLMKCommand;
import com.alterel.tm.kdh.impl.hsm.commands.keyblock.ConvertTMKUnderLMKKeyBlockCommand;
import com.alterel.tm.kdh.impl.hsm.responses.ConvertTMKUnderLMKResponse;
import com.alterel.tm.kdh.impl.importer.jaxb.mc.RaptorConfiguration;
import com.alterel.tm.kdh.impl.importer.jaxb.mc.RaptorTMK;
import com.alterel.tm.kdh.impl.keyupdater.KeyExpireExecutor;

import java.io.InputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.evdebex.jump.buffer.HexUtils;

public class TMKKeyImporter implements OnlineFileImporter {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private AppDatabaseManager databaseManager;

    @Autowired
    private DeviceDAO deviceDao;

    @Autowired
    private HsmService hsmService;

    @Autowired
    private SecurityService securityService;

    @Autowired
    private KeyExpireExecutor keyExpireExecutor;

    @Autowired
    private ZMKService zmkService;

    @Autowired
    private HostService hostService;

    /**
     * Built once in afterPropertiesSet, which must run before importFile. It is shared by all
     * calls, and JAXB unmarshallers are not thread-safe, so importFile locks on it while parsing.
     */
    private Unmarshaller jaxbMarshaller;

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        JAXBContext jaxbContext = JAXBContext.newInstance(RaptorConfiguration.class);
        jaxbMarshaller = jaxbContext.createUnmarshaller();
    }

    @Override
    public OnlineFileImportResult importFile(final InputStream is, final User user) throws Exception {
        // Counts inserted keys only. It is returned as the added total, with 0 reported as
        // updated.
        int added = 0;
        StringBuilder sb = new StringBuilder();
        // A new instance is made per call because SimpleDateFormat is not thread-safe. It parses a
        // yyyyMMdd date and an HHmm time joined by a single space.
        final DateFormat df = new SimpleDateFormat("yyyyMMdd HHmm");

        try (DatabaseAdapter adapter = databaseManager.openConnection()) {

            final RaptorConfiguration configuration;
            synchronized (jaxbMarshaller) {
                configuration = (RaptorConfiguration) jaxbMarshaller.unmarshal(is);
            }
            // Holds the cryptogram in the form sent to the HSM. The same bytes are later stored by
            // addNewTMK, so the value is reassigned for each key.
            byte[] tmkBytes;

            for (RaptorTMK tmk : configuration.getKeys()) {
                // The id must be exactly nine digits with a non-zero first digit: "123456789"
                // passes, while "012345678" and "12345678" are rejected. The null check comes
                // first, so matches is never called on null.
                if (tmk.getKeyId() == null || !tmk.getKeyId().matches("[1-9]\\d{8}")) {
                    String message = String.format("Incorrect external key id '%s'. Must be 100000000-99999999\n", tmk.getKeyId());
                    logger.warn(message);
                    sb.append(message);
                    continue;
                }
                // These comparisons ignore case and use the constant as receiver, so a null
                // status, owner or type fails the check instead of throwing.
                if (!"READY".equalsIgnoreCase(tmk.getKeyStatus())) {
                    String message = String.format("Unexpected TMK status '%s'.\n", tmk.getKeyStatus());
                    logger.warn(message);
                    sb.append(message);
                    continue;
                }
                if (!"POS".equalsIgnoreCase(tmk.getOwner())) {
                    String message = String.format("Unexpected OwnerType value '%s'.\n", tmk.getOwner());
                    logger.warn(message);
                    sb.append(message);
                    continue;
                }
                // Unlike the other checks, a missing host throws. This ends the whole import
                // before commit is reached, so rows inserted earlier in this call are not
                // committed here.
                Host host = hostService.findHostByName(tmk.getHostId());
                if (host==null) {
                    String message = String.format("Host with name %s not found.\n", tmk.getHostId());
                    logger.warn(message);
                    throw new RaptorImportException(message);
                }
                if (!"TMK".equalsIgnoreCase(tmk.getKeyType())) {
                    String message = "Unknown key type " + tmk.getKeyType() + ".\n";
                    logger.warn(message);
                    sb.append(message);
                    continue;
                }
                // Only PIN, MAC and EMK are accepted in any case. The subtype is stored
                // upper-cased by addNewTMK.
                if (!"PIN".equalsIgnoreCase(tmk.getKeySubType())
                        && !"MAC".equalsIgnoreCase(tmk.getKeySubType())
                        && !"EMK".equalsIgnoreCase(tmk.getKeySubType())) {
                    String message = "Unknown key subtype " + tmk.getKeySubType() + ".\n";
                    logger.warn(message);
                    sb.append(message);
                    continue;
                }

                final Date createTime;

                try {
                    // If either field is null, the joined text contains "null" and fails to parse,
                    // which lands in the catch below.
                    createTime = df.parse(tmk.getDateKeyGeneration() + " " + tmk.getTimeKeyGeneration());
                } catch (ParseException e) {
                    String message = "Wrong date time format " + tmk.getDateKeyGeneration() + " "
                            + tmk.getTimeKeyGeneration() + ".\n";
                    logger.warn(message);
                    sb.append(message);
                    continue;
                }

                // The format read from the cryptogram decides both which ZMK is looked up and
                // which HSM command is built.
                LMKKeyFormat lmkKeyFormat = HsmUtils.parseLmkKeyFormat(tmk.getKeyCryptogram(), KeyUsage.TMK);

                // The ZMK is chosen by host, key creation time and LMK format. With no match, the
                // key is skipped.
                Long zmkId = deviceDao.lookupZMKId(adapter, host.getId(), createTime, lmkKeyFormat);
                if (zmkId == null) {
                    String message = String.format("ZMK for host id = [%s] and key format = [%s] not found.\n", tmk.getHostId(), lmkKeyFormat);
                    logger.warn(message);
                    sb.append(message);
                    continue;
                }

                ZmkCryptogramms zmk = zmkService.getZMKCryptogramm(zmkId);
                final ConvertTMKUnderLMKResponse importResponse;

                try {

                    // A key-block cryptogram is sent as its raw characters, together with the ZMK
                    // key-block cryptogram and the key-block LMK id. Any other format is
                    // hex-decoded and sent with the ZMK variant cryptogram and the ordinary LMK
                    // id.
                    if(LMKKeyFormat.KEYBLOCK == lmkKeyFormat){
                        tmkBytes = tmk.getKeyCryptogram().getBytes();
                        importResponse = (ConvertTMKUnderLMKResponse) hsmService.sendMessage(new ConvertTMKUnderLMKKeyBlockCommand(tmkBytes,
                                zmk.getKeyBlockCryptogramm(), securityService.getKeyBlockLmkId()));
                    } else {
                        tmkBytes = HexUtils.fromHex(tmk.getKeyCryptogram());
                        importResponse = (ConvertTMKUnderLMKResponse) hsmService.sendMessage(new ConvertTMKUnderLMKCommand(KeyType.TMK, tmkBytes,
                                zmk.getVariantCryptogramm(), securityService.getLmkId()));
                    }

                    // A negative HSM reply and an HsmException are both reported, and only this
                    // key is skipped.
                    if (!importResponse.isResponseOk()) {
                        String message = "TMK "+ tmk.getKeyId() + "check failed.\n";
                        logger.warn(message);
                        sb.append(message);
                        continue;
                    }

                } catch (HsmException e) {
                    String message = "Error checking TMK "+ tmk.getKeyId() +" by HSM.\n";
                    logger.warn(message, e);
                    sb.append(message);
                    continue;
                }

                // The HSM returns the KCV as bytes. It is hex-encoded and compared with the file's
                // KCV ignoring case, so the key is kept only when the two agree.
                if (!tmk.getKcv().equalsIgnoreCase(HexUtils.toHex(importResponse.getKcv(), null))) {
                    String message = String
                            .format("TMK [#%s] KCV for format [%s] in file and that was returned by HSM are different. \n", tmk.getKeyId(),
                                    lmkKeyFormat);
                    logger.warn(message, message);
                    sb.append(message);
                    continue;
                }

                // The two lookups decide the outcome. If the id row differs from the KCV row (or
                // there is no KCV row), the key is rejected. If only the KCV is known, it is
                // rejected. If neither is known, it is inserted. If both point to the same row, it
                // is reported as already present.
                Long tmkId = deviceDao.lookupTMK(adapter, tmk.getKeyId());
                Long tmkIdByKCV = deviceDao.lookupTMKByKCV(adapter, tmk.getKcv());

                if (tmkId != null && !tmkId.equals(tmkIdByKCV)) {
                    String message = "TMK #" + tmk.getKeyId() + " with KCV " + tmk.getKcv() +
                            " already exists in the database under different key id in row #" + tmkId;
                    logger.warn(message, message);
                    sb.append(message);
                    continue;
                }

                if (tmkId == null && tmkIdByKCV != null) {
                    String message = "TMK " + tmk.getKeyId() +
                            " was found in the database by KCV but " +
                            "under different external ID (Record #" + tmkIdByKCV + ")";
                    logger.warn(message, message);
                    sb.append(message);
                    continue;
                }

                if (tmkId == null && tmkIdByKCV == null) {
                    // The stored record keeps the host, external id, cryptogram bytes, KCV,
                    // upper-cased subtype, ZMK id, creation time and LMK format.
                    tmkId = deviceDao.addNewTMK(adapter, host.getId(), tmk.getKeyId(), tmkBytes, tmk.getKcv(),
                            tmk.getKeySubType().toUpperCase(), zmkId, createTime, lmkKeyFormat, Algorithm.T);
                    String message = "New tmk was added id = " + tmkId + ".\n";
                    logger.info(message);
                    sb.append(message);
                    added++;
                    continue;
                }

                // Reached only when both lookups found the same row.
                String message = "TMK " + tmk.getKeyId() +
                        " cannot be added since it already exists in the database";
                logger.warn(message, message);
                sb.append(message);
            }

            // A single commit covers every insert made in the loop.
            adapter.commit();
        } catch (JAXBException e) {
            throw new RaptorImportException("Raptor file format error", e);
        } catch (SQLException e) {
            throw new RaptorImportException("Database error", e);
        }

        // Runs after the commit, and only when a user is supplied; a null user skips the expiry
        // update.
        if (user != null) {
            keyExpireExecutor.updateTMKExpireTime();
        }

        return new OnlineFileImportResult(added, 0, sb.toString());
    }
}
