/*
 * Polls a configured exchange folder once per second for files named like DTS_KDH_*.TXT in any
 * letter case, feeds each one to the OnlineFileImporter and deletes it on success. A file whose
 * import fails is turned into a name.error file, normally holding its content and the stack trace,
 * which the filter no longer matches. The @PostConstruct method checks or creates the folder
 * before starting the worker thread, and the @PreDestroy method interrupts it. An uncaught
 * exception is only logged, and the thread is not restarted.
 */
package com.alterel.tm.kdh.impl.daemons;

import com.alterel.tm.kdh.core.exceptions.DTSImportException;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

public class DTSImportDaemon implements DTSDaemon, Runnable, Thread.UncaughtExceptionHandler {

    private Thread thread;
    @Value("${folder.dts}")
    private String exchangeFolderName;
    public Logger logger = LoggerFactory.getLogger(DTSImportDaemon.class);
    private OnlineFileImporter fileImporter;

    public DTSImportDaemon(OnlineFileImporter fileImporter) {
        this.fileImporter = fileImporter;
    }

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        // Startup fails if the folder property is empty, if the folder cannot be created, or if
        // the path exists but is not a directory, so the thread only starts once the folder checks
        // pass.
        if (!StringUtils.hasLength(exchangeFolderName)) {
            throw new FileNotFoundException("DTS folder is not set.");
        }

        File folder = new File(exchangeFolderName);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException(String.format("Couldn't create folder '%s'.", exchangeFolderName));
        }

        if (!folder.isDirectory()) {
            throw new FileNotFoundException(String.format("Path '%s' is not a folder.", exchangeFolderName));
        }

        thread = new Thread(this);
        thread.setName("DTS exchanger");
        thread.setUncaughtExceptionHandler(this);
        thread.setDaemon(true);
        thread.start();
    }

    @PreDestroy
    public void destroy() throws Exception {
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            // Waits at most 5 seconds so shutdown does not hang on a long import.
            thread.join(5000);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logger.error("Uncaught exception in DTS exchange.", e);
    }

    @Override
    public void run() {
        try {
            File folder = new File(exchangeFolderName);
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    String fileName = name.toUpperCase();
                    // Both checks use the upper-cased name, so dts_kdh_a.txt is accepted while
                    // dts_kdh_a.txt.error is not.
                    return fileName.endsWith(".TXT") && fileName.startsWith("DTS_KDH_");
                }
            };
            while (!thread.isInterrupted()) {
                // listFiles returns null when the folder cannot be read, hence the null check
                // below.
                File[] files = folder.listFiles(filter);

                if (files != null && files.length > 0) {
                    for (File file : files) {
                        try {
                            try (FileInputStream is = new FileInputStream(file)) {
                                fileImporter.importFile(is, null);
                            } catch (final FileNotFoundException e) {
                                logger.warn("Error opening file " + file.getAbsolutePath());
                                // Rethrown so the catch blocks below record the failure like any
                                // other import error.
                                throw e;
                            }

                            // Deletion happens only after importFile returns without throwing; a
                            // file that cannot be deleted stays in place and matches the filter
                            // again on the next poll.
                            if (file.delete()) {
                                logger.debug("Processed DTS file {} successfully deleted", file);
                            } else {
                                logger.warn("Couldn't delete DTS file {}.", file);
                            }
                        } catch (DTSImportException e) {
                            logger.warn(String.format("Error processing DTS file '%s'.", file), e);
                            reportFileProcessingError(file, e);
                        } catch (Exception e) {
                            logger.error("Unexpected exception while parsing file " + file.getName(), e);
                            reportFileProcessingError(file, e);
                        }
                    }
                }
                // Interrupting this sleep ends the loop through the catch below.
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            logger.debug(e.getMessage(), e);
        }
    }

    /**
     * Writes the original bytes, a blank line, the stack trace and a newline into name.error.part,
     * then renames it to name.error and deletes the original, so name.error appears only once
     * complete. If copying fails, the part file is removed and the original itself is renamed to
     * name.error.part and then to name.error, without the trace.
     */
    private void reportFileProcessingError(File f, Exception error) {
        File tempDestFile = new File(f.getParentFile(), f.getName() + ".error.part");
        File destFile = new File(f.getParentFile(), f.getName() + ".error");

        try (FileInputStream fin = new FileInputStream(f)) {
            try (FileOutputStream fout = new FileOutputStream(tempDestFile)) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = fin.read(buf)) > 0) {
                    fout.write(buf, 0, n);
                }

                fout.write("\n\n".getBytes());

                // The PrintWriter is flushed but not closed, so the outer try closes fout itself.
                PrintWriter pw = new PrintWriter(fout);
                error.printStackTrace(pw);
                pw.flush();

                fout.write("\n".getBytes());
            }
        } catch (IOException e) {
            logger.error("Error adding error decription to the file " + tempDestFile + "!!!", e);

            tempDestFile.delete();
            if (!f.renameTo(tempDestFile)) {
                logger.error("Couldn't move DTS file {} aside", f);
                return;
            }
        }

        tempDestFile.renameTo(destFile);
        f.delete();
    }

}
