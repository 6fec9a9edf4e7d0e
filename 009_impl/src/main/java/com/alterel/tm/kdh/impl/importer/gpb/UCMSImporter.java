/*
 * Imports one device's key layout from an XML file into the database. The file is unmarshalled
 * with JAXB, and the work goes through DeviceDAO and KeyDAO on a single connection. importFile
 * finds the device by serial number and checks that every terminal in the file has the same cells
 * and key types. For a READY device it also checks that no stored TID is missing from the file. It
 * then adds missing per-TID keys, deletes cell entries the file no longer lists, and moves a NEW
 * device to READY or rebinds the stored TMKs of a DELETED one. The commit is the last step, so an
 * exception leaves it unreached, and afterPropertiesSet must run first because it creates the
 * unmarshaller.
 */
package com.alterel.tm.kdh.impl.importer.gpb;

import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.exceptions.UCMSFileDataException;
import com.alterel.tm.kdh.core.keys.DeviceDAO;
import com.alterel.tm.kdh.core.keys.KeyDAO;
import com.alterel.tm.kdh.core.mc.OnlineFileImportResult;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.core.services.OnlineFileImporter;
import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.impl.importer.jaxb.UCMSConfiguration;
import com.alterel.tm.kdh.impl.importer.jaxb.UCMSKey;
import com.alterel.tm.kdh.impl.importer.jaxb.UCMSTerminal;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of UCMS config file importer.
 */
public class UCMSImporter implements OnlineFileImporter {

	private Logger logger = LoggerFactory.getLogger(UCMSImporter.class);

	@Autowired
	private DeviceDAO deviceDao;
	@Autowired
	private KeyDAO keyDao;
	@Autowired
	private AppDatabaseManager databaseManager;

	/**
	 * Set by afterPropertiesSet and null before it runs, so an earlier importFile call fails with
	 * a NullPointerException on the synchronized block.
	 */
	private Unmarshaller jaxbMarshaller;

	@PostConstruct
	public void afterPropertiesSet() throws JAXBException {
		// The Unmarshaller is created once and shared. JAXB unmarshallers are not thread-safe, so
		// importFile synchronizes on it while unmarshalling.
		jaxbMarshaller = JAXBContext.newInstance(UCMSConfiguration.class).createUnmarshaller();
	}
	
	/**
	 * The result holds the number of keys added, the number of TMK bindings made for a DELETED
	 * device, and a newline-separated log of each change. On the early skip paths, added is 0 and
	 * updated is null.
	 */
	@Override
	public OnlineFileImportResult importFile(InputStream is, User user) throws Exception {

		StringBuilder sb = new StringBuilder();
		int added = 0;
		int updated = 0;
		
		// The adapter is closed on every path. The only commit is the one at the end of this
		// block, so the early returns and thrown exceptions do not reach it.
		try (DatabaseAdapter adapter = databaseManager.openConnection()) {

			UCMSConfiguration configuration;
			synchronized (jaxbMarshaller) {
				configuration = (UCMSConfiguration) jaxbMarshaller.unmarshal(is);
			}

			/* Ищем в БД устройство по серийному номеру из входного файла.
			 * Если его нет - возвращаем сообщение об этом, результатом выполнения считаем,
			 * что мы "добавили 0 ключей".
			 * */

			Long deviceId = deviceDao.lookupDeviceId(adapter, configuration.getSerialNumber());
			// An unknown serial number is not an error: the import is reported as skipped, with 0
			// keys added and nothing written.
			if (deviceId == null) {
				String message = String.format("There's no device with S/N %s. Skipped.", configuration.getSerialNumber());
				logger.info(message);
				return new OnlineFileImportResult(0, null, message);
			}
			
			//Проверяем хост-владельца устройства: пока используется хост по умолчанию с id=1.
			
			// FIXME: hostId from spring?
			final Long hostId = 1L;
			final Long deviceHostId = 1L;
			if (!hostId.equals(deviceHostId)) {
				throw new UCMSFileDataException("Device has another host. Skipped.");
			}
			
			//нет терминалов - ключи не добавляются
			if (configuration.getTerminals() == null || configuration.getTerminals().isEmpty()) {
				return new OnlineFileImportResult(0, null, "There're no termianls.");
			}

			DeviceStatus deviceStatus = deviceDao.getDeviceStatus(adapter, deviceId);

			// For a READY device, every TID already stored must appear in the file, but extra TIDs
			// in the file are allowed. For example, stored {A, B} and file {A, C} leave B in the
			// set, and the exception names [B].
			if (deviceStatus == DeviceStatus.READY) {
				
				Set<String> existingTIDs = deviceDao.getDeviceTIDs(adapter, deviceId);

				if (existingTIDs.isEmpty()) {
					throw new UCMSFileDataException("Device configuration in the database is corrupted: no configuration");
				}
				
				for (UCMSTerminal m : configuration.getTerminals()) {
					existingTIDs.remove(m.getTid());
				}
				
				if (!existingTIDs.isEmpty()) {
					throw new UCMSFileDataException("File misses following TID(s): " + existingTIDs);
				}
			}
			
			// Maps each cell index to its allowed UCMS key types. A null value means there is no
			// reference yet, so the first terminal in the file will define it.
			Map<Integer, List<Integer>> existingKeyConfiguration = null;
			Map<Integer, Long> existingTMKLinks = new HashMap<>();
			
			// For a DELETED device, the reference comes from the database, using whichever TID the
			// DAO's set yields first. Every terminal in the file is then compared against it.
			if (deviceStatus == DeviceStatus.DELETED) {
				
				/*
				 * Для удалённого устройства структура ключей сохранилась в БД:
				 * собираем её по первому TID, чтобы сравнить с файлом, и запоминаем
				 * TMK в каждой ячейке, чтобы затем снова связать их с устройством.
				 */
				
				existingKeyConfiguration = new HashMap<>();
				
				Set<String> existingTIDs = deviceDao.getDeviceTIDs(adapter, deviceId);
				if (existingTIDs.isEmpty()) {
					throw new UCMSFileDataException("Device configuration in the database is corrupted: no configuration");
				}
				String firstTid = existingTIDs.iterator().next();
				
				Set<Integer> cellIndexes = deviceDao.getDeviceTIDCellIndexes(adapter, deviceId, firstTid);
				for (int cellIdx : cellIndexes) {
					existingKeyConfiguration.put(cellIdx, deviceDao.getKeyCellUCMSKeyType(adapter, deviceId, cellIdx));
					Long tmkId = keyDao.getDeviceKeyIdByCell(adapter, deviceId, firstTid, cellIdx);
					if (tmkId == null) {
						throw new UCMSFileDataException("Device configuration in the database is corrupted: TMK not linked to the cell #" +
								cellIdx + " for TID " + firstTid);
					}
					// The TMK id for each cell is kept so it can be bound again to TIDs after the
					// key changes below.
					existingTMKLinks.put(cellIdx, tmkId);
				}
			}
			
			for (UCMSTerminal terminal : configuration.getTerminals()) {
				
				if (terminal.getKeys() == null || terminal.getKeys().isEmpty()) {
					throw new UCMSFileDataException("Keys list is empty in configuration file");
				}
				
				// For NEW and READY devices, the first terminal builds the reference and each
				// later terminal is compared with it.
				if (existingKeyConfiguration == null) {
					//первая итерация, сформировали existingKeyConfiguration:
					existingKeyConfiguration = new HashMap<>();
					for (UCMSKey k : terminal.getKeys()) {
						if (!existingKeyConfiguration.containsKey(k.getCell())) {
							existingKeyConfiguration.put(k.getCell(), new ArrayList<Integer>());
						}
						// For example, keys (cell 1, type 5), (cell 1, type 6) and (cell 2, type
						// 7) give {1: [5, 6], 2: [7]}.
						existingKeyConfiguration.get(k.getCell()).add(k.getType());
					}
				} else {
					// Counts key types across all cells, which is 3 in the example above. The
					// count is compared with the terminal's key count, and then each key's cell
					// and type must be in the reference, in any order.
					int existingSize = 0;
					for (Map.Entry<Integer,List<Integer>> entry : existingKeyConfiguration.entrySet()) {
						existingSize += entry.getValue().size();
					}
					if (terminal.getKeys().size() != existingSize) {
						throw new UCMSFileDataException("Merchant configurations are not equal: different number of keys");
					}
					for (UCMSKey k : terminal.getKeys()) {
						if (!existingKeyConfiguration.containsKey(k.getCell())) {
							throw new UCMSFileDataException("Merchant configurations are not equal: cell #" + k.getCell() + " in " + terminal.getTid());
						}
						if (!existingKeyConfiguration.get(k.getCell()).contains(k.getType())) {
							throw new UCMSFileDataException("Merchant configurations are not equal: key types in cell #" + k.getCell() + " are not equal in " + terminal.getTid());
						}
					}
				}
			}

			/*
			 * Ключи терминала в одной ячейке должны иметь одинаковый тип TWO,
			 * иначе бросаем исключение.
			 */
			Map<Integer, String> twoKeyTypes = keyDao.getTWOKeyTypes(adapter);
			
			// Each terminal is checked for type conflicts and then updated. A conflict in a later
			// terminal throws after earlier terminals' changes were issued, but before the commit.
			for (UCMSTerminal terminal : configuration.getTerminals()) {
				boolean hasConflict = false;
				
				for (UCMSKey key : terminal.getKeys()) {
					for (UCMSKey anotherKey : terminal.getKeys()) {
						// Each pair of distinct key objects in the same cell must map to the same
						// TWO type. The reference check keeps a key from being compared with
						// itself.
						if (key != anotherKey && key.getCell() == anotherKey.getCell()) {
							// A key type missing from the TWO type map gives null, which is compared
							// like any other value.
							if (!Objects.equals(twoKeyTypes.get(key.getType()), twoKeyTypes.get(anotherKey.getType()))) {
								hasConflict = true;
								break;
							}
						}
					}
					if (hasConflict) {
						break;
					}
				}
				
				// Breaking stops only this terminal's scan, and the exception below aborts the
				// whole import.
				if (hasConflict) {
					// нашли конфликт типов ключей.
					throw new UCMSFileDataException(
							String.format("Terminal %s has multiple keys for one cell.\n", terminal.getTid()));
				}

				/*
				 *  Добавляем устройству недостающие ключи из файла и удаляем
				 *  записи ячеек, которых в файле нет.
				 */
				Set<Integer> deviceOccupiedCells = deviceDao.getDeviceTIDCellIndexes(adapter, deviceId, terminal.getTid());

				// An existing key is found by device, TID and database key type, not by cell. A
				// new key is stored in the cell given by the file.
				for (UCMSKey key : terminal.getKeys()) {
					// Translates the UCMS type number from the file into the database key type id.
					Long keyTypeId = deviceDao.lookupUCMSKeyType(adapter, key.getType());
					if (keyTypeId == null) {
						throw new UCMSFileDataException("No UCMS key with id " + key.getType() + " found in the database");
					}
					Long keyId = deviceDao.lookupDeviceKey(adapter, deviceId, terminal.getTid(), keyTypeId);
					if (keyId == null) {
						String msg = String.format(
								"Adding new device key. Device S/N: %s, Device id: %d, TID: %s, UCMS key type: %d, database key type: %d",
								configuration.getSerialNumber(), deviceId, terminal.getTid(), key.getType(), keyTypeId);
						logger.info("{}", msg);
						sb.append(msg).append('\n');
						deviceDao.addNewDeviceKey(adapter, deviceId, terminal.getTid(), keyTypeId, key.getCell());
						added++;
					}
					// Every cell named in the file is removed from the set, whether its key was
					// new or already present. What remains are cells stored for this TID but
					// absent from the file.
					deviceOccupiedCells.remove(key.getCell());
				}
				
				//if there're any key entries left in deviceOccupiedCells, we should remove them from the database:
				if (!deviceOccupiedCells.isEmpty()) {
					// For example, stored cells {1, 2, 3} and file cells {1, 2} leave cell 3, and
					// its entry is removed.
					for (int cell : deviceOccupiedCells) {
						String msg = String.format("Removing key entry from cell #%d for device #%d, TID %s", cell, deviceId, terminal.getTid());
						logger.info("{}", msg);
						sb.append(msg).append('\n');
						deviceDao.removeDeviceTIDCellIndex(adapter, deviceId, terminal.getTid(), cell);
					}
				}
			}

			/*
			 * NEW -> READY; для DELETED заново связываем сохранённые TMK со всеми TID устройства.
			 */
			
			if (deviceStatus == DeviceStatus.NEW) {
				// Only NEW changes status here, and a READY device keeps its status.
				deviceDao.updateDeviceStatus(adapter, deviceId, DeviceStatus.READY, user);
				logger.info(String.format("Changing device[id=%d] status from NEW to READY", deviceId));
			} else if (deviceStatus == DeviceStatus.DELETED) {
				//если связали хотя бы один ключ, переводим статус TWO сохранённых TMK в READY:
				boolean hadBinds = false;
				// The TIDs are read again here, after the loop above has added and removed
				// entries.
				Set<String> existingTIDs = deviceDao.getDeviceTIDs(adapter, deviceId);
				for (Map.Entry<Integer, Long> e : existingTMKLinks.entrySet()) {
					for (String tid : existingTIDs) {
						// A TMK is bound only where this TID's cell has no linked key, and each
						// binding counts as one update. For example, 2 remembered cells and 3
						// unlinked TIDs give 6 bindings.
						if (keyDao.getDeviceKeyIdByCell(adapter, deviceId, tid, e.getKey()) == null) {
							String msg = String.format("Binding existing TMK #%d to device #%d, TID %s into cell #%d",
									e.getValue(), deviceId, tid, e.getKey());
							logger.info("{}", msg);
							sb.append(msg).append('\n');
							keyDao.bindTMK(adapter, deviceId, tid, e.getKey(), e.getValue());
							updated++;
							hadBinds = true;
						}
					}
				}
				// The TWO status of every remembered TMK becomes READY only if at least one
				// binding was made.
				if (hadBinds) {
					for (long tmkId : existingTMKLinks.values()) {
						keyDao.updateTWOStatus(adapter, tmkId, TWOKeyStatus.READY);
					} 
				}
			}

			adapter.commit();
			
		}catch (JAXBException e) {
			// Only JAXB and SQL errors are wrapped. Other exceptions, including the
			// UCMSFileDataException thrown above, propagate unchanged.
			throw new UCMSFileDataException("UCMS file format error", e);
		} catch (SQLException e) {
			throw new UCMSFileDataException("Database error", e);
		}

		// Reached only after a successful commit. The messages collected in sb become the result
		// text.
		return new OnlineFileImportResult(added, updated, sb.toString());
	}

}
