/*
 * Polls a configured exchange folder once a second on a daemon thread and passes to the injected
 * importer only files named UCMS_KDH_ followed by digits and .xml, in any case. An imported file
 * is deleted. A file whose import throws is copied to name.error with its stack trace appended in
 * an XML comment, and the original is removed. The @PostConstruct hook checks or creates the
 * folder and starts the thread; the @PreDestroy hook interrupts it and waits up to five seconds.
 */
package com.alterel.tm.kdh.impl.daemons.mc;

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

	private OnlineFileImporter ucmsImporter;

	/**
	 * Must be non-empty; otherwise afterPropertiesSet throws and no thread is started.
	 */
	@Value("${folder.ucms}")
	private String exchangeFolderName;

	private Thread thread;

	public UCMSImportDaemon(OnlineFileImporter ucmsImporter) {
		this.ucmsImporter = ucmsImporter;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.error("Uncaught exception in UCMS exchanged", e);
	}

	@PreDestroy
	public void destroy() throws Exception {
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
			// Bounds shutdown to five seconds; the interrupt is seen in sleep or at the loop's
			// isInterrupted check.
			thread.join(5000);
		}
	}

	@PostConstruct
	public void afterPropertiesSet() throws Exception {
		if (exchangeFolderName == null || exchangeFolderName.isEmpty()) {
			throw new FileNotFoundException("UCMS folder is not set");
		}

		File folder = new File(exchangeFolderName);
		if (!folder.exists()) {
			// mkdirs also creates missing parent folders; false means the folder could not be
			// made.
			if (!folder.mkdirs()) {
				throw new IOException("Couldn't create folder " + exchangeFolderName);
			}

		}

		if (!folder.isDirectory()) {
			throw new FileNotFoundException("Path " + exchangeFolderName + " is not a folder");
		}

		thread = new Thread(this);
		thread.setName("UCMS exchanger");
		thread.setUncaughtExceptionHandler(this);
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
					// matches requires the whole upper-cased name to fit, so ucms_kdh_42.xml
					// passes, while UCMS_KDH_.xml, other.xml and UCMS_KDH_42.xml.error do not; \d+
					// demands at least one digit.
					return name.toUpperCase().matches("UCMS_KDH_\\d+\\.XML");
				}
			};

			while (!thread.isInterrupted()) {
				// A null result, from an unreadable or vanished folder, skips straight to the
				// sleep.
				File[] files = folder.listFiles(filter);

				if (files != null && files.length > 0) {
					for (File f : files) {
						try {
							try (FileInputStream is = new FileInputStream(f)) {
								ucmsImporter.importFile(is, null);
							} catch (FileNotFoundException e) {
								logger.warn("Error opening file " + f.getAbsolutePath());
							}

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

				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			//exiting thread
		}
	}

	/**
	 * Copies the original to name.error.part, appends a newline, <!--, the stack trace and -->,
	 * then renames the copy to name.error. For example, UCMS_KDH_7.xml gives UCMS_KDH_7.xml.error.
	 * If the copy fails, the original itself is renamed to .error.part and then onward, without a
	 * trace.
	 */
	private void reportFileProcessingError(File f, Exception error) {
		File tempDestFile = new File(f.getParentFile(), f.getName() + ".error.part");
		File destFile = new File(f.getParentFile(), f.getName() + ".error");
		try (FileInputStream fin = new FileInputStream(f); FileOutputStream fout = new FileOutputStream(tempDestFile)) {
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at end of stream and never 0 for this buffer, so > 0 stops the loop
			// exactly at end of file.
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
				logger.error("Couldn't move UCMS file {} aside", f);
				return;
			}
		}

		// The result is ignored, so a failed rename leaves name.error.part in the folder.
		tempDestFile.renameTo(destFile);

		f.delete();
	}

}
