package com.alterel.tm.kdh.impl.importer.gpb;

import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.exceptions.DTSImportException;
import com.alterel.tm.kdh.core.keys.DeviceDAO;
import com.alterel.tm.kdh.core.keys.DeviceKey;
import com.alterel.tm.kdh.core.keys.KeyDAO;
import com.alterel.tm.kdh.core.mc.OnlineFileImportResult;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.services.TMKService;
import com.alterel.tm.kdh.core.services.OnlineFileImporter;
import com.alterel.tm.kdh.core.user.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * Загрузчик списка устройств от системы DTS
 */
public class DTSImporter implements OnlineFileImporter {
  private Logger logger = LoggerFactory.getLogger(DTSImporter.class);
  private static final String DATA_DELIMITER = "\\|";

  @Autowired
  private AppDatabaseManager databaseManager;

  @Autowired
  private DeviceDAO deviceDao;

  @Autowired
  private KeyDAO keyDAO;

  @Autowired
  private TMKService tmkService;

  /**
   * Если устройство не найдено, оно создаётся с полученным статусом. Иначе:
   * <p/>
   * 1. Если получен статус READY или NEW, то:
   * - меняем статус устройства в БД
   * - переводим все TMK устройства в EXPIRED и debind-им их
   * - если NEW, то удаляем все ключи устройства
   * <p/>
   * 2. Если получен любой другой статус:
   * - меняем статус устройства в БД
   *
   * @param fileInputStream Данные импорта. Это ожидаемый список POS окончаний. Формат строки : POS окончание + | + статус.
   *                        В случае неоднозначности обработки какого-либо POS | этот факт отмечается комментарием в результате импорта
   * @param user            Пользователь который инициировал импорт
   * @return Результат импорта, содержащий кол-во обновленных и добавленных записей, а также комментарий.
   * @throws DTSImportException при ошибке формата файла, чтения данных или работы с БД
   */
  @Override
  public OnlineFileImportResult importFile(InputStream fileInputStream, User user) throws DTSImportException {
    StringBuilder sb = new StringBuilder();

    int added = 0;
    int updated = 0;
    try (DatabaseAdapter adapter = databaseManager.openConnection()) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream, Charset.forName("utf8")));
      String line;
      while ((line = reader.readLine()) != null) {
        if (!StringUtils.hasText(line)) {
          continue;
        }
        logger.debug("Processing DTS line: '{}'", line);

        final String[] parameters = line.split(DATA_DELIMITER);
        // Exactly two fields are required. split drops trailing empty fields, so "ABC|" gives one
        // field and aborts the whole import.
        if (parameters.length != 2) {
          throw new DTSImportException(String.format("Can't read data from file. Expected 2 parameters but actually were %d.", parameters.length));
        }

        final String serialNumber = parameters[0];

        DeviceStatus deviceStatus;
        try {
          // An unknown status skips only this line; the rest of the file is still processed.
          deviceStatus = DeviceStatus.fromString(parameters[1]);
        } catch (IllegalArgumentException e) {
          final String message = String.format("Incorrect device status: %s. Device %s skipped.\n", parameters[1], serialNumber);
          logger.warn(message);
          sb.append(message);
          continue;
        }

        Long deviceId = deviceDao.lookupDeviceId(adapter, serialNumber);

        if (deviceId == null) {
          final String message = String.format("Creating new device with S/N %s\n", serialNumber);
          logger.info(message);
          sb.append(message);
          // A new device takes the received status directly. No key handling applies, and it
          // counts as added, not updated.
          deviceId = deviceDao.addNewDevice(adapter, serialNumber, null, deviceStatus);
          added++;
        } else {
          deviceDao.updateDeviceStatus(adapter, deviceId, deviceStatus, user);
          String message = String.format("Status of device %s updated to %s\n", serialNumber, parameters[1]);
          logger.info(message);
          sb.append(message);

          // Only READY and NEW reset keys; any other status just updates the device row.
          if (deviceStatus == DeviceStatus.READY || deviceStatus == DeviceStatus.NEW) {

            // Order matters: each key is first set to EXPIRED, then all are unbound, and for NEW
            // the keys are deleted last. tmkService is called without the adapter.
            final List<DeviceKey> tmks = keyDAO.getDeviceKeys(adapter, deviceId);
            for (DeviceKey key : tmks) {
              tmkService.updateTMK(key.getId(), TMKStatus.EXPIRED, user);
            }

            deviceDao.unbindAllTMKs(adapter, deviceId);

            // The count reports the keys read before unbinding, for example 3 keys expired gives
            // "Unbinded 3 keys".
            message = String.format("Unbinded %d keys from device %s\n", tmks.size(), serialNumber);
            logger.info(message);
            sb.append(message);

            if (deviceStatus == DeviceStatus.NEW) {
              //delete all keys
              deviceDao.deleteAllKeys(adapter, deviceId);
              message = String.format("Key configuration for device %s was deleted\n", serialNumber);
              logger.info(message);
              sb.append(message);

            }
          }
          // Every existing device counts as updated, whatever its status.
          updated++;
        }

      }
      adapter.commit();
    } catch (IOException | SQLException e) {
      throw new DTSImportException("Can't read data from file.", e);
    }

    return new OnlineFileImportResult(added, updated, sb.toString());
  }
}
