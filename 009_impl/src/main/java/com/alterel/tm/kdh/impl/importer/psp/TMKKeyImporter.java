/*
 * Imports terminal master keys from an XML configuration file into the database, checking each key
 * with the HSM first. importFile parses the stream with the shared JAXB unmarshaller built in
 * afterPropertiesSet. It then walks the keys on one database connection: it finds the ZMK and LMK
 * for the host, has the HSM convert the cryptogram, compares check values, looks for duplicates by
 * external id and by check value, and inserts a key only when neither lookup matches. Every
 * skipped or added key adds a line to a text report; inserts are committed once after the loop,
 * and the TMK expire time is refreshed afterwards when a user is given.
 */
package com.alterel.tm.kdh.impl.importer.psp;

import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.exceptions.HsmException;
import com.alterel.tm.kdh.core.exceptions.RaptorImportException;
import com.alterel.tm.kdh.core.keys.Algorithm;
import com.alterel.tm.kdh.core.keys.DeviceDAO;
import com.alterel.tm.kdh.core.keys.KeyDAO;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.KeyType;
import com.alterel.tm.kdh.core.mc.OnlineFileImportResult;
import com.alterel.tm.kdh.core.mc.ZmkCryptogramms;
import com.alterel.tm.kdh.core.mc.services.ZMKService;
import com.alterel.tm.kdh.core.services.OnlineFileImporter;
import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.impl.hsm.HsmService;
import com.alterel.tm.kdh.impl.hsm.commands.ConvertTMKUnderLMKCommand;
import com.alterel.tm.kdh.impl.hsm.responses.ConvertTMKUnderLMKResponse;
import com.alterel.tm.kdh.impl.importer.jaxb.gpb.raptor.RaptorConfiguration;
import com.alterel.tm.kdh.impl.importer.jaxb.gpb.raptor.RaptorTMK;
import com.alterel.tm.kdh.impl.keyupdater.KeyExpireExecutor;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.evdebex.jump.buffer.HexUtils;

/**
 * Executes import of the TMK of a terminal device.
 */
public class TMKKeyImporter implements OnlineFileImporter {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AppDatabaseManager databaseManager;

    @Autowired
    private DeviceDAO deviceDao;

    @Autowired
    private HsmService hsmService;

    @Autowired
    private KeyDAO keyDao;

    @Autowired
    private KeyExpireExecutor keyExpireExecutor;

    @Autowired
    private ZMKService zmkService;

    /**
     * Built once at startup and shared by every call to importFile. JAXB unmarshallers are not
     * thread-safe, so parsing locks on this object.
     */
    private Unmarshaller jaxbMarshaller;

    /**
     * Runs after injection; importFile needs this unmarshaller to be set, because synchronizing on
     * a null field throws.
     */
    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        jaxbMarshaller = JAXBContext.newInstance(RaptorConfiguration.class).createUnmarshaller();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OnlineFileImportResult importFile(InputStream is, User user) throws Exception {
        // Counts inserted keys only; skipped keys appear in the report but are not counted.
        int added = 0;

        // Collects one line per key outcome, whether an error or an addition, and becomes the
        // message text of the result.
        final StringBuilder sb = new StringBuilder();
        // One connection serves every lookup and insert and is closed by try-with-resources. The
        // commit comes only after the whole loop, so a JAXB or SQL exception leaves the loop
        // before the commit runs.
        try (final DatabaseAdapter adapter = databaseManager.openConnection()) {

            final RaptorConfiguration configuration;
            // Imports running at the same time share this unmarshaller, so parsing is serialized
            // on it.
            synchronized (jaxbMarshaller) {
                configuration = (RaptorConfiguration) jaxbMarshaller.unmarshal(is);
            }

            for (RaptorTMK tmk : configuration.getKeys()) {
                // A key with no external id cannot be matched or stored, so it is reported and
                // skipped.
                if (tmk.getKeyId() == null) {
                    String message = String.format("Incorrect external key id '%s'.\n", tmk.getKeyId());
                    logger.warn(message);
                    sb.append(message);
                    continue;
                }

                // Every key is looked up and stored under host id 1.
                Long hostId = 1L;

                // One timestamp both selects the ZMK valid now and becomes the new key's creation
                // time, so the two agree.
                Date createTime = new Date();
                Long zmkId = deviceDao.lookupZMKId(adapter, hostId, createTime, LMKKeyFormat.VARIANT);

                if (zmkId == null) {
                    String message = "ZMK for host id = " + hostId + " not found.\n";
                    logger.warn(message);
                    sb.append(message);
                    continue;
                }

                // The hex text from the file becomes the raw cryptogram sent to the HSM and, for a
                // new key, the bytes written to the database.
                byte[] tmkBytes = HexUtils.fromHex(tmk.getKeyCryptogram());

                ZmkCryptogramms zmk = zmkService.getZMKCryptogramm(zmkId);
                // The LMK that holds the ZMK; the HSM converts the TMK under this LMK.
                int lmkId = keyDao.getZmkLmk(adapter, zmkId);

                ConvertTMKUnderLMKResponse importResponse;

                // Only HsmException is handled as a per-key failure: the key is reported and the
                // loop moves on to the next one.
                try {
                    importResponse = (ConvertTMKUnderLMKResponse) hsmService.sendMessage(new ConvertTMKUnderLMKCommand(
                            KeyType.TMK, tmkBytes, zmk.getVariantCryptogramm(), lmkId));
                    if (!importResponse.isResponseOk()) {
                        String message = "KLK " + tmk.getKeyId() + " check failed.\n";
                        logger.warn(message);
                        sb.append(message);
                        continue;
                    }
                } catch (HsmException e) {
                    String message = "Error checking KLK " + tmk.getKeyId() + " by HSM.\n";
                    logger.warn(message, e);
                    sb.append(message);
                    continue;
                }


                // The KCV in the file must equal the HSM's KCV rendered as hex, ignoring case, so
                // "ab12" matches "AB12".
                if (!tmk.getKcv().equalsIgnoreCase(HexUtils.toHex(importResponse.getKcv(), null))) {
                    String message = "KLK #" + tmk.getKeyId() + " KCV in file and that was returned by HSM are different.\n";
                    logger.warn(message, message);
                    sb.append(message);
                    continue;
                }

                // Duplicates are checked two ways, by external id and by check value, and the pair
                // of results picks one of the branches below.
                Long tmkId = deviceDao.lookupTMK(adapter, tmk.getKeyId());
                Long tmkIdByKCV = deviceDao.lookupTMKByKCV(adapter, tmk.getKcv());

                // The external id exists, but the KCV lookup returns another row or none. For
                // example, tmkId 5 with tmkIdByKCV 7 or null skips the key.
                if (tmkId != null && !tmkId.equals(tmkIdByKCV)) {
                    String message = "KLK #" + tmk.getKeyId() + " with KCV " + tmk.getKcv()
                            + " already exists in the database under different key id in row #" + tmkId + "\n";
                    logger.warn(message, message);
                    sb.append(message);
                    continue;
                }

                // The KCV is already stored under some row while the external id is new, so the
                // same key is held under another id.
                if (tmkId == null && tmkIdByKCV != null) {
                    String message = "KLK " + tmk.getKeyId()
                            + " was found in the database by KCV but under different external ID (Record #" + tmkIdByKCV + ")\n";
                    logger.warn(message, message);
                    sb.append(message);
                    continue;
                }

                // Neither lookup matched, so the key is new. It is stored with the decoded bytes
                // from the file, the key type in upper case, the ZMK id, X9_17 format and
                // algorithm T.
                if (tmkId == null && tmkIdByKCV == null) {
                    tmkId = deviceDao.addNewTMK(adapter, hostId, tmk.getKeyId(), tmkBytes, tmk.getKcv(),
                            tmk.getKeyType().toUpperCase(), zmkId, createTime, LMKKeyFormat.X9_17, Algorithm.T);
                    String message = "New klk was added id = " + tmkId + ".\n";
                    logger.info(message);
                    sb.append(message);
                    added++;
                    continue;
                }

                // Only remaining case: both lookups returned the same row, so the key is already
                // present and nothing is written.
                String message = "KLK " + tmk.getKeyId()
                        + " cannot be added since it already exists in the database\n";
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

        // Runs only for imports started by a user, and only after the connection has been closed.
        if (user != null) {
            // Update TMK expire time
            keyExpireExecutor.updateTMKExpireTime();
        }

        // The second count is always 0. For example, one new key and one duplicate give added = 1
        // and a two-line report.
        return new OnlineFileImportResult(added, 0, sb.toString());
    }
}
