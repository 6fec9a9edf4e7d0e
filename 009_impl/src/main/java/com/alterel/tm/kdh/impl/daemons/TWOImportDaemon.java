/*
 * Watches a configured exchange folder and feeds matching files to the TWO importer on its own
 * daemon thread. Startup checks the folder path and creates the folder if it is missing, before
 * the thread starts; the thread then polls once a second. A file imported without error is
 * deleted. A file that fails is rewritten as a ".error" file holding its content followed by the
 * stack trace, so it no longer matches the name filter and is not retried.
 */
package com.alterel.tm.kdh.impl.daemons;

import com.alterel.tm.kdh.core.exceptions.TWOImportException;
import com.alterel.tm.kdh.core.services.OnlineFileImporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("twoImportDaemon")
public class TWOImportDaemon implements Runnable, Thread.UncaughtExceptionHandler {
	private Thread thread;
	private Logger logger = LoggerFactory.getLogger(TWOImportDaemon.class);
	private final OnlineFileImporter fileImporter;
	/**
	 * Injected after construction and before afterPropertiesSet, which fails startup if the value
	 * is null or empty.
	 */
	@Value("${folder.two}")
	private String exchangeFolderName;

	public TWOImportDaemon(@Qualifier("twoImporter") OnlineFileImporter fileImporter) {
		this.fileImporter = fileImporter;
	}
	
	@PostConstruct
	public void afterPropertiesSet() throws Exception {
		if(!StringUtils.hasLength(this.exchangeFolderName)) throw new FileNotFoundException("TWO folder is not set.");
		File folder = new File(this.exchangeFolderName);
		// A missing folder is created with its parents; an existing path that is not a directory
		// aborts startup, so the thread is never started.
		if(!folder.exists()) {
			if(!folder.mkdirs()) throw new IOException(String.format("Couldn't create folder '%s'.", this.exchangeFolderName));
		}
		else if(!folder.isDirectory()) throw new FileNotFoundException(String.format("Path '%s' is not a folder.", this.exchangeFolderName));
		
		thread = new Thread(this);
		thread.setName("TWO exchanger");
		// Anything escaping run is logged by uncaughtException before the thread ends.
		thread.setUncaughtExceptionHandler(this);
		thread.setDaemon(true);
		thread.start();
	}
	@PreDestroy
	public void destroy() throws Exception {
		if(thread != null && thread.isAlive()) {
			thread.interrupt();
			// Waits at most five seconds, so shutdown proceeds even if an import is still running.
			thread.join(5000);
		}
	}
	/* (non-Javadoc)
	 * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.error("Uncaught exception in TWO exchangee.", e);
	}
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
		File folder = new File(this.exchangeFolderName);
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Matching ignores case: "ksr_kdh_1.txt" passes, while "KSR_KDH_1.TXT.error" does
				// not, so reported files are skipped.
				String fileName = name.toUpperCase();
				return fileName.endsWith(".TXT") && fileName.startsWith("KSR_KDH_");
			}
		};
		while(!thread.isInterrupted()) {
			// listFiles returns null if the folder cannot be read, in which case the loop skips to
			// the sleep.
			File[] files = folder.listFiles(filter);
			if(files != null && files.length > 0) {
				for(File file : files) {
					try {
						try(FileInputStream is = new FileInputStream(file)) {
							fileImporter.importFile(is, null);
						} catch(FileNotFoundException e) {
							// An unopenable file is handed to the error report instead of being deleted below.
							logger.warn("Error opening file " + file.getAbsolutePath());
							reportFileProcessingError(file, e);
							continue;
						}
						// Deletion happens only after importFile returned without throwing; a file
						// that cannot be deleted stays and is listed again on the next poll.
						if(file.delete()) logger.debug("Processed TWO file {} successfully deleted", file);
						else logger.warn("Couldn't delete TWO file {}.", file);
					}
					catch(TWOImportException e) {
						logger.warn(String.format("Error processing TWO file '%s'.", file), e);
						reportFileProcessingError(file, e);
					}
					catch(Exception e) {
						logger.error("Unexpected exception while parsing file " + file.getName(), e);
						reportFileProcessingError(file, e);
					}
				}
			}
			// An interruption of this sleep ends run, logged at debug level.
			Thread.sleep(1000);
		}
		} catch (InterruptedException e) {
			logger.debug(e.getMessage(), e);
		}
	}
	
	private void reportFileProcessingError(File f, Exception error) {
		// The report is built in a ".part" file and renamed to ".error" only at the end, so a
		// ".error" file appears only once fully written.
		File tempDestFile = new File(f.getParentFile(), f.getName()+".error.part");
		File destFile = new File(f.getParentFile(), f.getName()+".error");
		try(FileInputStream fin = new FileInputStream(f)) {
			try(FileOutputStream fout = new FileOutputStream(tempDestFile)) {
				byte buf[] = new byte[4096];
				int n;
				while((n = fin.read(buf)) > 0) fout.write(buf, 0, n);
				fout.write("\n\n".getBytes());
				// The PrintWriter is flushed but not closed; the try-with-resources closes fout.
				PrintWriter pw = new PrintWriter(fout);
				error.printStackTrace(pw);
				pw.flush();
				fout.write("\n".getBytes());
			}
		} catch (IOException e) {
			// If the copy fails, including when the file itself cannot be opened, the partial
			// report is removed and the original is moved to the ".part" name, so it still leaves
			// the set of polled names.
			logger.error("Error adding error decription to the file " + tempDestFile + "!!!", e);
			tempDestFile.delete();
			if (!f.renameTo(tempDestFile)) {
				logger.error("Couldn't move TWO file {} aside", f);
				return;
			}
		}
		// In both paths the ".part" file becomes the ".error" file, and then the original is
		// deleted.
		tempDestFile.renameTo(destFile);
		f.delete();
	}
}
