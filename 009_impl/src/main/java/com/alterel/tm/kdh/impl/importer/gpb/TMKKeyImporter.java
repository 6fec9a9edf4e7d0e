/*
 * Imports TMKs from an XML file: JAXB unmarshals the list, and each key is then checked before it
 * is stored. For each key, the importer finds a ZMK for a fixed host id at the current time. An
 * HSM command converts the key from under that ZMK to under the ZMK's LMK, and the KCV it returns
 * must match the file. Duplicates are then tested by external id and by KCV. The unmarshaller is
 * built once after injection and shared under a lock. Per-key rejections are reported and skipped,
 * while XML or SQL errors abort before the single commit.
 */
package com.alterel.tm.kdh.impl.importer.gpb;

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
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.evdebex.jump.buffer.HexUtils;

/**
 * Импортирует tmk ключи из внешней системы управления ключами
 * <p/>
 */
public class TMKKeyImporter implements OnlineFileImporter {
  private Logger logger = LoggerFactory.getLogger(TMKKeyImporter.class);
  /**
   * A JAXB Unmarshaller is not thread-safe, so this one instance is created in afterPropertiesSet
   * and used only inside a synchronized block; importFile needs it already set.
   */
  private Unmarshaller jaxbMarshaller;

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

  @PostConstruct
  public void afterPropertiesSet() throws Exception {
    jaxbMarshaller = JAXBContext.newInstance(RaptorConfiguration.class).createUnmarshaller();
  }

  @Override
  public OnlineFileImportResult importFile(InputStream is, User user) throws Exception {
    int added = 0;
    StringBuilder sb = new StringBuilder();

    try (DatabaseAdapter adapter = databaseManager.openConnection()) {

      // external entities and DTDs are not resolved while reading the file
      XMLInputFactory inputFactory = XMLInputFactory.newFactory();
      inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(is);

      RaptorConfiguration configuration;
      // Only the unmarshal step is serialised, so concurrent imports wait on each other just while
      // parsing.
      synchronized (jaxbMarshaller) {
        configuration = (RaptorConfiguration) jaxbMarshaller.unmarshal(xmlReader);
      }

      for (RaptorTMK tmk : configuration.getKeys()) {
        // A key without an external id is skipped and reported as 'null'; the rest of the file
        // continues.
        if (tmk.getKeyId() == null) {
          String message = String.format("Incorrect external key id '%s'.\n", tmk.getKeyId());
          logger.warn(message);
          sb.append(message);
          continue;
        }

        // The same host id is used for every key, and the per-key timestamp serves both the ZMK
        // lookup and the stored creation time.
        final Long hostId = 1l;
        final Date createTime = new Date();

        // Without a ZMK in VARIANT format for this host, each key is rejected one by one rather
        // than aborting the file.
        final Long zmkId = deviceDao.lookupZMKId(adapter, hostId, createTime, LMKKeyFormat.VARIANT);
        if (zmkId == null) {
          final String message = "ZMK for host id = " + hostId + " not found.\n";
          logger.warn(message);
          sb.append(message);
          continue;
        }

        // These decoded bytes are sent to the HSM and later stored by addNewTMK; the HSM response
        // contributes only its KCV.
        byte[] tmkBytes = HexUtils.fromHex(tmk.getKeyCryptogram());

        final ZmkCryptogramms zmk = zmkService.getZMKCryptogramm(zmkId);
        final int lmkId = keyDao.getZmkLmk(adapter, zmkId);

        ConvertTMKUnderLMKResponse importResponse;
        try {
          // The HSM call acts as a check: only the OK flag and the returned KCV are used.
          importResponse = (ConvertTMKUnderLMKResponse) hsmService.sendMessage(new ConvertTMKUnderLMKCommand(KeyType.TMK, tmkBytes, zmk.getVariantCryptogramm(), lmkId));
          if (!importResponse.isResponseOk()) {
            final String message = "TMK " + tmk.getKeyId() + " check failed.\n";
            logger.warn(message);
            sb.append(message);
            continue;
          }
        } catch (HsmException e) {
          final String message = "Error checking TMK " + tmk.getKeyId() + " by HSM.\n";
          logger.warn(message, e);
          sb.append(message);
          continue;
        }

        // The comparison ignores case, so a file KCV "A1B2C3" matches HSM bytes rendered as
        // "a1b2c3".
        if (!tmk.getKcv().equalsIgnoreCase(HexUtils.toHex(importResponse.getKcv(), null))) {
          final String message = "TMK #" + tmk.getKeyId() + " KCV in file and that was returned by HSM are different.\n";
          logger.warn(message,message);
          sb.append(message);
          continue;
        }

        // Both lookups drive the cases below: a found external id, a found KCV, or neither.
        Long tmkId = deviceDao.lookupTMK(adapter, tmk.getKeyId());
        final Long tmkIdByKCV = deviceDao.lookupTMKByKCV(adapter, tmk.getKcv());

        // Reject when the external id exists but the KCV lookup finds another row or none, unless
        // the key type is SSL.
        if (tmkId != null && !tmkId.equals(tmkIdByKCV) && !"SSL".equalsIgnoreCase(tmk.getKeyType())) {
          final String message = "TMK #" + tmk.getKeyId() + " with KCV " + tmk.getKcv() + " already exists in the database under different key id in row #" + tmkId + "\n";
          logger.warn(message,message);
          sb.append(message);
          continue;
        }

        // Reject when the external id is new but the KCV already belongs to a stored key, again
        // except for SSL.
        if (tmkId == null && tmkIdByKCV != null && !"SSL".equalsIgnoreCase(tmk.getKeyType())) {
          final String message = "TMK " + tmk.getKeyId() + " was found in the database by KCV but under different external ID (Record #" + tmkIdByKCV + ")\n";
          logger.warn(message,message);
          sb.append(message);
          continue;
        }

        // Insert when the id is new and either the KCV is unknown or the type is SSL; the key is
        // stored as X9_17 with Algorithm.T and an upper-cased type.
        if (tmkId == null && (tmkIdByKCV == null || "SSL".equalsIgnoreCase(tmk.getKeyType()))) {
          tmkId = deviceDao.addNewTMK(adapter, hostId, tmk.getKeyId(), tmkBytes, tmk.getKcv(), tmk.getKeyType().toUpperCase(), zmkId, createTime, LMKKeyFormat.X9_17, Algorithm.T);
          final String message = "New tmk was added id = " + tmkId + ".\n";
          logger.info(message);
          sb.append(message);
          added++;
          continue;
        }

        // Reached when the external id already exists and either the KCV lookup points to the same
        // row or the type is SSL.
        final String message = "TMK " + tmk.getKeyId() + " cannot be added since it already exists in the database\n";
        logger.warn(message,message);
        sb.append(message);
      }

      // One commit covers all inserted keys; rejected keys never block the others.
      adapter.commit();
    } catch (JAXBException | XMLStreamException e) {
      throw new RaptorImportException("Raptor file format error", e);
    } catch (SQLException e) {
      throw new RaptorImportException("Database error", e);
    }

    // Expiry times are refreshed only after a committed import with a non-null user.
    if (user != null) {
      keyExpireExecutor.updateTMKExpireTime();
    }
    // The updated count is always 0 because existing keys are never modified here.
    return new OnlineFileImportResult(added, 0, sb.toString());
  }
}
