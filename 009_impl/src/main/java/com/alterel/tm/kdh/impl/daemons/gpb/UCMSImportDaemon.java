/*
 * Watches a configured exchange folder on a background daemon thread and passes each file whose
 * name ends in .xml, in any case, to the injected importer, deleting it once imported. Spring
 * calls afterPropertiesSet after injection to check or create the folder and start the thread, and
 * calls destroy at shutdown to interrupt it and wait up to five seconds. A file that fails to open
 * or import is rewritten beside the original as name.error, with the stack trace appended in an
 * XML comment, and the original is removed. The thread field is shared by the lifecycle methods
 * and the polling loop, which ends on interrupt.
 */
package com.alterel.tm.kdh.impl.daemons.gpb;

import com.alterel.tm.kdh.core.exceptions.UCMSFileDataException;
import com.alterel.tm.kdh.core.services.OnlineFileImporter;
import com.alterel.tm.kdh.impl.daemons.UCMSDaemon;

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
import org.springframework.beans.factory.annotation.Value;

public class UCMSImportDaemon implements UCMSDaemon, Runnable, UncaughtExceptionHandler {

	private Logger logger = LoggerFactory.getLogger(UCMSImportDaemon.class);

	private OnlineFileImporter fileImporter;

	/**
	 * Bound from the folder.ucms property; afterPropertiesSet rejects a null or empty value, so
	 * run can rely on it being set.
	 */
	@Value("${folder.ucms}")
	private String exchangeFolderName;

	/**
	 * Assigned only in afterPropertiesSet and null before that, which destroy checks for.
	 */
	private Thread thread;

	public UCMSImportDaemon(OnlineFileImporter fileImporter) {
		this.fileImporter = fileImporter;
	}

	@PreDestroy
	public void destroy() throws Exception {
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
			// Shutdown waits at most five seconds; the loop sees the interrupt in sleep or at its
			// next isInterrupted check.
			thread.join(5000);
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.error("Uncaught exception in UCMS exchanged", e);

	}

	@PostConstruct
	public void afterPropertiesSet() throws IOException {
		if (exchangeFolderName == null || exchangeFolderName.isEmpty()) {
			throw new FileNotFoundException("UCMS folder is not set");
		}

		File folder = new File(exchangeFolderName);
		if (!folder.exists()) {
			if (!folder.mkdirs()) {
				throw new IOException("Couldn't create folder " + exchangeFolderName);
			}

		}

		// Reached when the path exists but names a regular file rather than a folder.
		if (!folder.isDirectory()) {
			throw new FileNotFoundException("Path " + exchangeFolderName + " is not a folder");
		}

		thread = new Thread(this);
		thread.setName("UCMS exchanger");
		// As a daemon thread it does not keep the JVM running if destroy is never called.
		thread.setDaemon(true);
		thread.setUncaughtExceptionHandler(this);

		thread.start();
	}

	@Override
	public void run() {
		try {
			final File folder = new File(exchangeFolderName);
			FilenameFilter filter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					// Upper-casing makes the suffix test case-insensitive, so a.xml and A.Xml
					// match, while a.xml.error and a.xml.error.part do not, which keeps error
					// reports out of later scans.
					return name.toUpperCase().endsWith(".XML");
				}
			};

			while (!thread.isInterrupted()) {
				// listFiles returns null if the folder cannot be read; the check below then falls
				// through to the sleep and the scan is retried.
				File[] files = folder.listFiles(filter);

				if (files != null && files.length > 0) {
					for (File f : files) {
						try {
							try (FileInputStream is = new FileInputStream(f)) {
								fileImporter.importFile(is, null);
							} catch (FileNotFoundException e) {
								logger.warn("Error opening file " + f.getAbsolutePath());
								reportFileProcessingError(f, e);
								// Skips the delete, because reportFileProcessingError has already
								// removed or renamed the file.
								continue;
							}

							// Only a file that was opened and imported reaches this delete.
							if (f.delete()) {
								logger.debug("Processed UCMS file {} successfully deleted", f);
							} else {
								logger.warn("Couldn't delete UCMS file {}", f);
							}
						} catch (UCMSFileDataException udfe) {
							logger.warn("Error processing UCMS file " + f, udfe);
							reportFileProcessingError(f, udfe);
						} catch (Exception e) {
							logger.error("Unexpected exception while parsing file " + f.getName(), e);
							reportFileProcessingError(f, e);
						}
					}
				}

				// One-second pause between scans; an interrupt here throws InterruptedException,
				// which ends run.
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			//exiting thread
		}
	}

	/**
	 * Builds name.error in two steps, so that a half-written report never carries the final name:
	 * the original bytes go to name.error.part, then a newline, <!--, the stack trace and --> are
	 * added, and the file is renamed. For example, in.xml becomes in.xml.error and in.xml is
	 * deleted. If copying fails, the partial file is removed and the original is renamed to
	 * .error.part and then to .error, without the trace.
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
			// The writer is only flushed, not closed, so fout stays open for the closing marker
			// and is then closed by try-with-resources.
			PrintWriter pw = new PrintWriter(fout);
			error.printStackTrace(pw);
			pw.flush();

			fout.write("\n-->".getBytes());
		} catch (IOException e1) {
			logger.error("Error adding error decription to the file " + tempDestFile + "!!!", e1);
			tempDestFile.delete();
			if (!f.renameTo(tempDestFile)) {
				logger.error("Couldn't move UCMS file {} aside", f);
				return;
			}
		}

		tempDestFile.renameTo(destFile);

		// After a successful copy this removes the original; on the fallback path the original has
		// already been renamed away.
		f.delete();
	}

}
