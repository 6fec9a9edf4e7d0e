/*
 * Periodically checks, for every host that has FIIDs, whether the ready TMK keys of each TWO key
 * type, minus those awaited by devices, fall below a configured minimum. Shortages are gathered
 * into one text that is logged, emailed to the configured addresses and written to a fixed-name
 * file in the exchange folder as one line per host and key type. Settings are copied at the start
 * of each pass under this object's lock, and the thread then waits on the same lock for the
 * configured number of hours. An uncaught exception is logged and the thread is restarted after 15
 * seconds.
 */
package com.alterel.tm.kdh.impl.daemons;

import com.alterel.tm.common.notify.AlarmsNotifier;
import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.entity.keyTypes.KeyTypesEntity;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.services.HostService;
import com.alterel.tm.kdh.core.mc.services.TMKService;
import com.alterel.tm.kdh.core.services.DeviceService;
import com.alterel.tm.kdh.core.services.FIIDService;
import com.alterel.tm.kdh.core.services.KeyTypesService;
import com.alterel.tm.kdh.impl.propertyconfig.KeyCountConfig;
import com.alterel.tm.kdh.impl.propertyconfig.KeyCountConfig.FreeKeyLimitSettings;
import com.alterel.tm.kdh.impl.propertyconfig.KeyCountConfig.KeyCountInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("keyLimitCheckDaemon")
public class KeyCountDaemon implements Runnable, Thread.UncaughtExceptionHandler {

	/**
	 * Name of the file with required key numbers written to the exchange folder.
	 */
	private static final String FILE_NAME = "new_keys_uzk_galtatra";

	private Logger logger = LoggerFactory.getLogger(getClass());

	private Thread thread;

	/**
	 * Supplies currentSettings once, at startup, through getConfigSettings.
	 */
	final KeyCountConfig countConfig;

	/**
	 * Read only inside synchronized(this) blocks in run.
	 */
	private KeyCountConfig.FreeKeyLimitSettings currentSettings;

	private final HostService hostService;

	private final FIIDService fiidService;

	private final KeyTypesService keyTypesService;

	private final TMKService tmkService;

	private final DeviceService deviceService;

	private final AlarmsNotifier alarmsNotifier;

	@Value("${folder.keyLimit}")
	private String exchangeFolderName;

	@SuppressWarnings("SpringJavaAutowiringInspection")
	public KeyCountDaemon(KeyCountConfig countConfig, @Qualifier("emailNotifier") AlarmsNotifier alarmsNotifier, HostService hostService,
			FIIDService fiidService, KeyTypesService keyTypesService, TMKService tmkService, DeviceService deviceService) {
		this.countConfig = countConfig;
		this.alarmsNotifier = alarmsNotifier;
		this.hostService = hostService;
		this.fiidService = fiidService;
		this.keyTypesService = keyTypesService;
		this.tmkService = tmkService;
		this.deviceService = deviceService;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.error("Uncaucht exception in key count daemon", e);

		try {
			Thread.sleep(15000); // sleep for 15 seconds before restarting the thread
		} catch (InterruptedException e1) {
			Thread.currentThread().interrupt();
		}

		// The handler runs on the thread that failed, so the 15-second pause happens there before
		// startThread replaces the thread field that run checks.
		startThread();
	}

	private void startThread() {
		thread = new Thread(this);
		thread.setName("Free keys count checker daemon");
		thread.setUncaughtExceptionHandler(this);

		thread.setDaemon(true);

		thread.start();
	}

	@PreDestroy
	public void destroy() {
		if(thread != null && thread.isAlive()) {
			// No join here, so shutdown returns while the thread may still be finishing its pass;
			// interrupting a wait ends run through its catch.
			thread.interrupt();
		}
	}

	@PostConstruct
	public void afterPropertiesSet() throws Exception {
		File keyLimitsDir = new File(exchangeFolderName);
		if (!keyLimitsDir.exists() && !keyLimitsDir.mkdirs()) {
			throw new IOException(String.format("Couldn't create folder '%s'.", exchangeFolderName));
		}

		currentSettings = (FreeKeyLimitSettings)countConfig.getConfigSettings();

		startThread();
	}

	@Override
	public void run() {
		try {
			while (!thread.isInterrupted()) {
				String[] emails = null;
				Set<String> checkKeys = new HashSet<String>();
				final int minCount;
				final String emailsSettings;
				final int sleepHours;
				final int moreCount;

				// Getting settings snapshot
				synchronized (this) {
					minCount = currentSettings.getMinCount();
					emailsSettings = currentSettings.getNotifyEmail();
					sleepHours = currentSettings.getChechHours();
					moreCount = currentSettings.getMoreCount();
					checkKeys.addAll(Arrays.asList(currentSettings.getCheckedKeys()));
				}

				// Addresses are separated by semicolons; with no setting, emails stays null and no
				// mail is sent.
				if (emailsSettings != null && !emailsSettings.isEmpty()) {
					emails = emailsSettings.split(";");
				}

				// A negative minimum turns the check off for this pass, leaving only the wait.
				if (minCount >= 0) {
					Map<Long, Map<String, KeyCountInfo>> counts = new HashMap<>();

					Map<Long, String> hostNames = new HashMap<>();

					// Collecting statistics
					List<Long> allHosts = hostService.findAllHostIds();
					List<KeyTypesEntity> keyTypes = keyTypesService.findKeyTypes();
					for (long hostId : allHosts) {
						Map<String, Integer> freeKeyCountMap = new HashMap<>();
						Map<Long, Integer> desiredCountMap = new HashMap<>();

						List<Long> hostFiids = fiidService.findFiidIdsByHostId(hostId);
						// Hosts without FIIDs get no counts and never appear in the report.
						if (hostFiids.isEmpty()) {
							// Host does not support any FIIDs. Skipping it
							continue;
						}

						for (KeyTypesEntity keyType : keyTypes) {
							// Checking only ready keys to see if host has available keys
							int nFreeKeys = tmkService.countTMKFreeKeys(TMKStatus.READY, hostId, keyType.getTwo());
							freeKeyCountMap.put(keyType.getTwo(), nFreeKeys);

							// Checking non-assigned device keys to know how many will be needed by devices
							int nAwaitingKeys = deviceService.countNonAssignedDeviceKeys(hostFiids, keyType.getId());

							desiredCountMap.put(keyType.getId(), nAwaitingKeys);
						}

						Map<String, KeyCountInfo> keyCountInfo = new HashMap<>();
						for (KeyTypesEntity keyType : keyTypes) {
							String twoKeyType = keyType.getTwo();
							if(keyCountInfo.containsKey(twoKeyType)) {
								// Several key types can map to the same TWO key type
								keyCountInfo.get(twoKeyType).awaited += desiredCountMap.get(keyType.getId());
							} else {

								// NEW devices of the host are added once per TWO type, only for
								// PIN and MAC, on the first key type seen for that TWO type.
								// Example: two key types mapped to PIN that await 3 and 4 keys,
								// with 2 new devices, give awaited 2 + 3 + 4 = 9.
								int nNewDevices = 0;
								if(twoKeyType.equalsIgnoreCase("PIN") || twoKeyType.equalsIgnoreCase("MAC")) {
									nNewDevices = deviceService.countDevices(DeviceStatus.NEW, hostId);
								}

								keyCountInfo.put(twoKeyType, new KeyCountInfo(freeKeyCountMap.get(twoKeyType), nNewDevices + desiredCountMap.get(keyType.getId())));
							}
						}

						// Cleanup correctly supplied key types
						Iterator<Entry<String, KeyCountInfo>> it = keyCountInfo.entrySet().iterator();
						while(it.hasNext()) {
							Entry<String, KeyCountInfo> entry = it.next();

							final KeyCountInfo kInfo = entry.getValue();

							// An entry stays only when its TWO type is in the checked list and
							// available minus awaited is below minCount. Example: minCount 10,
							// available 8 and awaited 3 give 5, so the entry stays.
							if (kInfo.available - kInfo.awaited >= minCount || !checkKeys.contains(entry.getKey())) {
								// Enough keys for this key type
								it.remove();
							}
						}

						if(!keyCountInfo.isEmpty()) {
							// At least one resource is shortage
							counts.put(hostId, keyCountInfo);
							// The host name is looked up only for hosts that have a shortage.
							hostNames.put(hostId, hostService.findHostByID(hostId).getHostName());
						}
					}

					if (!counts.isEmpty()) {
						final StringBuilder message = new StringBuilder();
						final StringBuilder dataFile = new StringBuilder();

						message.append("Terminal master keys shortage detected for:\n");

						for(Entry<Long, Map<String, KeyCountInfo>> hostEntry : counts.entrySet()) {
							for(Entry<String, KeyCountInfo> keyEntry : hostEntry.getValue().entrySet()) {
								message.append("Host: ");
								message.append(hostNames.get(hostEntry.getKey()));

								message.append(", Key type: ");
								message.append(keyEntry.getKey());

								message.append(". Available keys: ");
								message.append(keyEntry.getValue().available);

								message.append(". Awaited by devices: ");
								message.append(keyEntry.getValue().awaited);

								message.append(". Required more: ");
								// Needed keys are the gap to minCount plus the extra moreCount.
								// Example: minCount 10, moreCount 5, available 8 and awaited 3
								// give 5 + (10 - 5) = 10.
								message.append(moreCount + (minCount - (keyEntry.getValue().available - keyEntry.getValue().awaited)));

								message.append("\n");

								// Each data line is host name, TWO key type, required count and
								// the word inp, separated by spaces and ended by CRLF, for example
								// HOST1 PIN 10 inp.
								dataFile.append(hostNames.get(hostEntry.getKey()));
								dataFile.append(' ');
								dataFile.append(keyEntry.getKey());
								dataFile.append(' ');
								dataFile.append(moreCount + (minCount - (keyEntry.getValue().available - keyEntry.getValue().awaited)));
								dataFile.append(" inp");
								dataFile.append("\r\n");
							}
						}
						message.append("\nCurrent lower limit is: ");
						message.append(minCount);

						logger.warn("TMK shortage detected! Message to the administrator: {}", message);

						if (emails != null) {
							alarmsNotifier.sendSimpleNotification(Arrays.asList(emails), "Alarm: TMK number is below limit", message.toString(), false);
						}

						File infoFile = new File(new File(exchangeFolderName), FILE_NAME);
						// The file is overwritten on each pass that finds a shortage and left
						// unchanged on passes without one; a write error is only logged.
						try (FileWriter writer = new FileWriter(infoFile)) {
							writer.write(dataFile.toString());
						} catch (IOException e) {
							logger.error("Error saving file " + infoFile, e);
						}
					}
				}

				// Fall asleep for configured time in hours
				synchronized (this) {
					// Hours become milliseconds as a long, for example 2 gives 7200000, and the
					// wait releases the lock while sleeping. Per Object.wait, a value of 0 waits
					// until notified.
					wait(sleepHours * 3600L * 1000);
				}
			}
		} catch (InterruptedException e) {
			// An interrupt ends run here, and the thread is not restarted because no exception
			// escapes.
			logger.error("Key count daemon exception", e);
		}
	}

}
