/*
 * Polls a configured exchange folder once a second for XML files, gives each one to the
 * OnlineFileImporter and deletes it once it is imported. A file whose import fails is replaced by
 * an .error copy that carries the stack trace as an XML comment, so it is no longer picked up.
 * After any scan that found at least one file, key expiry times are recalculated through
 * KeyExpireExecutor, whether or not the imports succeeded. The PostConstruct method checks the
 * folder and starts the worker; the PreDestroy method interrupts it and waits up to five seconds.
 */
package com.alterel.tm.kdh.impl.daemons.gpb;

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

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class TMKKeyImportDaemon implements Runnable, TMKKeyDaemon, Thread.UncaughtExceptionHandler{
    private Thread thread;
    private Logger logger = LoggerFactory.getLogger(TMKKeyImportDaemon.class);

	@Autowired
	private KeyExpireExecutor keyExpireExecutor;

    private OnlineFileImporter fileImporter;

    @Value("${folder.raptor}")
    private String exchangeFolderName;

    public TMKKeyImportDaemon(OnlineFileImporter fileImporter) {
        this.fileImporter = fileImporter;
    }

    @PreDestroy
    public void destroy() throws Exception {
        if(thread != null && thread.isAlive()){
            thread.interrupt();
            thread.join(5000);
        }
    }

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        // A null or empty folder setting stops startup before any thread is created.
        if(exchangeFolderName == null || exchangeFolderName.isEmpty()) throw new FileNotFoundException("Raptor folder is not set");
        File folder = new File(exchangeFolderName);
        if(!folder.exists()) {
            if(!folder.mkdirs()) throw new IOException("Couldn't create folder " + exchangeFolderName);
        }
        // Catches a path that exists but is a regular file.
        if(!folder.isDirectory()) throw new FileNotFoundException("Path " + exchangeFolderName + " is not a folder");
        thread = new Thread(this);
        thread.setName("Raptor exchanger");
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
                    // The match ignores case, so both ".xml" and ".XML" are accepted, while
                    // ".error" and ".error.part" files are skipped.
                    final String fileName = name.toUpperCase();
                    return fileName.endsWith(".XML");
                }
            };

            while (!thread.isInterrupted()){
                // listFiles returns null if the folder cannot be read; that case is treated like
                // an empty folder.
                File[] files = folder.listFiles(filter);
                if(files != null && files.length > 0){
                    for(File f : files){
                        try {
                            try (FileInputStream is = new FileInputStream(f)) {
                                fileImporter.importFile(is, null);
                            } catch (FileNotFoundException e) {
                                // A file that cannot be opened is passed on to the error handling
                                // below, so it is not retried.
                                logger.warn("Error opening file " + f.getAbsolutePath());
                                throw e;
                            }
                            // If deletion fails, the file stays in the folder and is imported
                            // again on the next scan.
                            if(f.delete()) logger.debug("Processed Raptor file {} successfully deleted", f);
                            else logger.warn("Couldn't delete Raptor file {}", f);
                        } catch (RaptorImportException e) {
                            logger.warn("Error processing Raptor file " + f, e);
                            reportFileProcessingError(f, e);
                        } catch (Exception e) {
                            // Any other failure, including runtime exceptions from the importer,
                            // is handled the same way, so one bad file does not stop the batch.
                            logger.error("Unexpected exception while parsing file " + f.getName(), e);
                            reportFileProcessingError(f, e);
                        }
                    }
					// Runs once per non-empty scan, not once per file.
					keyExpireExecutor.updateTMKExpireTime();
                }
                // An interrupt during this sleep ends the loop through the outer catch.
                Thread.sleep(1_000);
            }
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Copies the file to a ".error.part" name, appends the stack trace, renames the copy to
     * ".error" and removes the original, so a ".error" file only appears once complete. For
     * example, keys.xml becomes keys.xml.error.part, then keys.xml.error.
     */
    private void reportFileProcessingError(File f, Exception cause) {
        File tempDestFile = new File(f.getParentFile(), f.getName() + ".error.part");
        File destFile = new File(f.getParentFile(), f.getName() + ".error");
        try {
            try (FileInputStream fin = new FileInputStream(f);
                    FileOutputStream fout = new FileOutputStream(tempDestFile)) {
                byte[] buf = new byte[4096];
                int n;
                // read returns -1 at end of file, which ends the copy.
                while ((n = fin.read(buf)) > 0)
                    fout.write(buf, 0, n);

                fout.write("\n<!--\n".getBytes());
                // The PrintWriter wraps the same stream and is flushed before the closing marker
                // is written directly to fout, so the trace lands inside the comment.
                PrintWriter pw = new PrintWriter(fout);
                cause.printStackTrace(pw);
                pw.flush();
                fout.write("\n-->".getBytes());
            }
        } catch (IOException ex){
            logger.error("Error adding error decription to the file " + tempDestFile + "!!!", ex);
            // When the copy fails, the partial copy is removed and the source itself is renamed to
            // the ".part" name, taking it out of the XML filter; if even that fails, the file
            // stays and is retried next scan.
            tempDestFile.delete();
            if (!f.renameTo(tempDestFile)) {
                logger.error("Couldn't move Raptor file {} aside", f);
                return;
            }
        }
        // In the fallback case f's old path no longer exists, so the following delete has nothing
        // to remove.
        tempDestFile.renameTo(destFile);
        f.delete();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Unlike the TWO daemons, this handler starts no new thread, so the folder is not polled
        // again after an uncaught exception.
        logger.error("Uncaught exception in Raptor exchangee", e);
    }
}
