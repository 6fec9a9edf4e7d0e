/*
 * Imports TMK status changes from a UTF-8 text stream of pipe-separated lines, where field 0 is a
 * yyyyMMddHHmmss timestamp, field 1 an external key id and field 3 the requested status. Each key
 * is found through the device DAO, its current status is read through the key DAO, and the change
 * is applied only when both statuses fall in the allowed sets. All lines share one database
 * connection, which is committed once after the last line. A malformed line aborts the whole
 * import. Per-line outcomes are collected into a text report, returned with the count of applied
 * changes.
 */
package com.alterel.tm.kdh.impl.importer;

import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.exceptions.TWOImportException;
import com.alterel.tm.kdh.core.keys.DeviceDAO;
import com.alterel.tm.kdh.core.keys.KeyDAO;
import com.alterel.tm.kdh.core.mc.OnlineFileImportResult;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.core.services.OnlineFileImporter;
import com.alterel.tm.kdh.core.user.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Imports status regarding TMK keys in TWO system of the POS.
 * <p/>
 * File contains lines in the format : 20150521154422|00001211|TWO12338|COMPROMISED
 * <p/>
 * Current status [READY, LOADED_IN_POS, LOADED_IN_TWO] of the TMK can be changed to one of the following statuses:
 * "COMPROMISED, EXPIRED, CANCELLED". Any other change is rejected and noted in the import result.
 * <p/>
 * Examples:<br/>
 * from READY -> COMPROMISED     allowed;
 * from LOADED_IN_TWO -> COMPROMISED     allowed;
 * from COMPROMISED -> REGISTERED    prohibited;
 * from EXPIRED -> READY    prohibited;
 */
@Component("twoImporter")
public class TWOImporter implements OnlineFileImporter {

  /**
   * String.split takes a regex, so the pipe is escaped;
   * "20150521154422|00001211|TWO12338|COMPROMISED" yields four fields.
   */
  private static final String DATA_DELIMITER = "\\|";
  private Logger logger = LoggerFactory.getLogger(TWOImporter.class);

  private final AppDatabaseManager databaseManager;

  private final DeviceDAO deviceDao;

  private final KeyDAO keyDao;

  public TWOImporter(AppDatabaseManager databaseManager, DeviceDAO deviceDao, KeyDAO keyDao) {
    this.databaseManager = databaseManager;
    this.deviceDao = deviceDao;
    this.keyDao = keyDao;
  }

  @Override
  public OnlineFileImportResult importFile(InputStream is, User user)
    throws Exception {
    int updated = 0;

    StringBuilder sb = new StringBuilder();
    // The formatter is created per call, so it stays local to this invocation; SimpleDateFormat
    // instances are not thread-safe.
    DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

    // If an exception escapes the loop, the commit below is never reached, so none of this call's
    // changes are committed.
    try (DatabaseAdapter adapter = databaseManager.openConnection()) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("utf8")));

      String line;
      while ((line = reader.readLine()) != null) {
        if (!StringUtils.hasText(line)) {
          continue;
        }
        String[] parameters = line.split(DATA_DELIMITER);

        // Fewer than four fields aborts the whole import; extra fields are accepted and ignored.
        if (parameters.length < 4) {
          throw new TWOImportException(String.format("Can't read data from file. Expected 4 parameters but actually were %d.", parameters.length));
        }

        // validate that the date is in format "yyyyMMddHHmmss"
        try {
          df.parse(parameters[0]);
        } catch (ParseException ex) {
          throw new TWOImportException("Wrong date fromat " + parameters[0], ex);
        }

        TMKStatus newTmkStatus = TMKStatus.valueOfIgnoreCase(parameters[3]);

        // A null id means the external key is unknown; this is noted in the report and the line is
        // skipped without aborting.
        Long keyId = deviceDao.lookupTMK(adapter, parameters[1]);

        if (keyId == null) {
          logger.info("Key with id {} not found.", parameters[1]);
          sb.append(String.format("Key with id %s not found.\n", parameters[1]));
          continue;
        }

        TMKStatus tmkStatus = keyDao.getTMKStatus(adapter, keyId);

        try {
          // Only keys still in READY, LOADED_IN_POS or LOADED_IN_TWO may change, so COMPROMISED ->
          // EXPIRED is rejected here.
          if (!(tmkStatus == TMKStatus.READY || tmkStatus == TMKStatus.LOADED_IN_POS || tmkStatus == TMKStatus.LOADED_IN_TWO)) {
            // The private exception jumps both checks to one shared rejection branch, which logs
            // and reports the same message.
            throw new IncorrectTMKLifeCycleException();
          }

          if (!(newTmkStatus == TMKStatus.COMPROMISED || newTmkStatus == TMKStatus.EXPIRED || newTmkStatus == TMKStatus.CANCELLED)) {
            throw new IncorrectTMKLifeCycleException();
          }
        } catch (IncorrectTMKLifeCycleException e) {
          logger.info("Key {} status cannot be changed from {} to {}", parameters[1], tmkStatus, newTmkStatus);
          sb.append(String.format("Key %s status cannot be changed from %s to %s\n", parameters[1], tmkStatus, newTmkStatus));
          continue;
        }

        // The report echoes the raw text of field 3, not the normalised enum name.
        sb.append(String.format("Key with id %s changed status from %s to %s.\n", parameters[1], tmkStatus.name(), parameters[3]));

        // Если ключ перешёл в состояние EXPIRED, то его криптограмма стирается из БД
        if (newTmkStatus == TMKStatus.EXPIRED) {
          // The cryptogram is erased before the status update, within the same uncommitted
          // connection.
          keyDao.eraseTMKCryptogramm(adapter, keyId);
        }

        keyDao.updateTMKStatus(adapter, keyId, newTmkStatus, user);
        // Every accepted change also marks the key's TWO status LOADED, whatever the target status
        // is.
        keyDao.updateTWOStatus(adapter, keyId, TWOKeyStatus.LOADED);
        updated += 1;
      }

      adapter.commit();
    } catch (IOException | SQLException e) {
      throw new TWOImportException("Can't read data from file.", e);
    }
    // The added count is null because this import never creates keys; updated counts only lines
    // that passed every check.
    return new OnlineFileImportResult(null, updated, sb.toString());
  }

  private static class IncorrectTMKLifeCycleException extends Exception {
    public IncorrectTMKLifeCycleException() {
    }
  }
}
