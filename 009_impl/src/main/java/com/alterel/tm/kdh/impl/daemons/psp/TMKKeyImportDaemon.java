/*
 * Polls the folder.raptor exchange folder once a second on a daemon thread, passes each file whose
 * name ends in .xml, in any case, to the injected importer, and deletes it once imported. After
 * any scan that found files, keyExpireExecutor.updateTMKExpireTime runs once for the whole batch.
 * The @PostConstruct hook checks or creates the folder and starts the thread; @PreDestroy
 * interrupts it and waits up to five seconds. A file whose import throws is rewritten as
 * name.error with its stack trace appended in an XML comment, and the original is removed only
 * once that rename succeeds.
 */
package com.alterel.tm.kdh.impl.daemons.psp;

import com.alterel.tm.kdh.core.exceptions.RaptorImportException;
import com.alterel.tm.kdh.core.services.OnlineFileImporter;
import com.alterel.tm.kdh.impl.daemons.TMKKeyDaemon;
import com.alterel.tm.kdh.impl.keyupdater.KeyExpireExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.Thread.UncaughtExceptionHandler;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class TMKKeyImportDaemon implements Runnable, TMKKeyDaemon, UncaughtExceptionHandler {

	private Thread thread;

	private Logger logger = LoggerFactory.getLogger(TMKKeyImportDaemon.class);

	@Autowired
	private KeyExpireExecutor keyExpireExecutor;

	private OnlineFileImporter raptorImporter;

	/**
	 * Must be non-empty; otherwise afterPropertiesSet throws and the thread is never started.
	 */
	@Value("${folder.raptor}")
	private String exchangeFolderName;

	public TMKKeyImportDaemon(OnlineFileImporter fileImporter) {
		this.raptorImporter = fileImporter;
	}

	@PreDestroy
	public void destroy() throws Exception {
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
			// Waits at most five seconds for the loop to notice the interrupt.
			thread.join(5000);
		}
	}

	@PostConstruct
	public void afterPropertiesSet() throws Exception {

		if (exchangeFolderName == null || exchangeFolderName.isEmpty()) {
			throw new FileNotFoundException("Raptor folder is not set");
		}

		File folder = new File(exchangeFolderName);
		if (!folder.exists()) {
			if (!folder.mkdirs()) {
				throw new IOException("Couldn't create folder " + exchangeFolderName);
			}

		}

		if (!folder.isDirectory()) {

			throw new FileNotFoundException("Path " + exchangeFolderName + " is not a folder");
		}

		thread = new Thread(this);
		thread.setName("Raptor exchanger");
		thread.setUncaughtExceptionHandler(this);
		// A daemon thread does not hold the JVM open if destroy is never called.
		thread.setDaemon(true);

		thread.start();
	}

	@Override
	public void run() {

		try {
			final File folder = new File(exchangeFolderName);
			FilenameFilter filter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					String fileName = name.toUpperCase();
					// Case-insensitive suffix test: report.XML and report.xml match;
					// report.xml.error and report.xml.error.part do not, so error reports stay out
					// of the import.
					return fileName.endsWith(".XML");
				}
			};

			while (!thread.isInterrupted()) {
				// A null result, from an unreadable folder, skips both the batch and the expiry
				// update.
				File[] files = folder.listFiles(filter);

				if (files != null && files.length > 0) {
					for (File f : files) {
						try {
							try (FileInputStream is = new FileInputStream(f)) {
								raptorImporter.importFile(is, null);
							} catch (FileNotFoundException e) {
								logger.warn("Error opening file " + f.getAbsolutePath());
							}

							if (f.delete()) {
								logger.debug("Processed Raptor file {} successfully deleted", f);
							} else {
								logger.warn("Couldn't delete Raptor file {}", f);
							}
						} catch (RaptorImportException udfe) {
							logger.warn("Error processing Raptor file " + f, udfe);
							reportFileProcessingError(f, udfe);
						} catch (Exception e) {
							logger.error("Unexpected exception while parsing file " + f.getName(), e);
							reportFileProcessingError(f, e);
						}
					}

					// Runs once per non-empty scan after every file in it has been handled,
					// whether each one imported or failed. An exception thrown here is not caught
					// in run, so it ends the thread and reaches uncaughtException.
					keyExpireExecutor.updateTMKExpireTime();
				}

				// An interrupt during this sleep throws InterruptedException, caught outside the
				// loop, which ends run.
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			//exiting thread
		}

	}

	/**
	 * Writes the original bytes to name.error.part, then a newline, <!--, the stack trace and -->,
	 * and renames the result to name.error; bad.xml gives bad.xml.error. If reading or writing
	 * fails, the partial file is deleted and the original itself is renamed to name.error.part, to
	 * be renamed onward below.
	 */
	private void reportFileProcessingError(File f, Exception error) {
		File tempDestFile = new File(f.getParentFile(), f.getName() + ".error.part");
		File destFile = new File(f.getParentFile(), f.getName() + ".error");
		try (FileInputStream fin = new FileInputStream(f); FileOutputStream fout = new FileOutputStream(tempDestFile)) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = fin.read(buf)) > 0) {
				fout.write(buf, 0, n);
			}

			fout.write("\n<!--\n".getBytes());
			PrintWriter pw = new PrintWriter(fout);
			error.printStackTrace(pw);
			pw.flush();

			fout.write("\n-->".getBytes());
		} catch (IOException e1) {
			logger.error("Error adding error decription to the file " + tempDestFile + "!!!", e1);
			tempDestFile.delete();
			if (!f.renameTo(tempDestFile)) {
				logger.warn("Couldn't rename Raptor file {}", f);
				return;
			}
		}

		// The original is deleted only after a successful rename. On failure, both the original
		// and name.error.part remain, and an original still ending in .xml is picked up again on
		// the next scan.
		if (tempDestFile.renameTo(destFile)) {
			f.delete();
		} else {
			logger.warn("Couldn't rename error file {}", tempDestFile);
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.error("Uncaught exception in Raptor exchangee", e);

	}

}
