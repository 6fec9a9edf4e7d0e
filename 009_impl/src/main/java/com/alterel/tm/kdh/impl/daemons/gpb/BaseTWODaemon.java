/*
 * Runs a background polling loop that selects keys whose key status is one of the subclass's
 * statuses and whose TWO status is READY, groups them by host and hands each group to the subclass
 * to export. Spring calls afterPropertiesSet, which makes sure the output folder exists and starts
 * a daemon worker thread; destroy interrupts it and waits for it to end. Each pass opens one
 * database connection, and every processKeys call in that pass shares it. Subclasses supply the
 * statuses and the per-host processing, and may override the two mapping hooks. If the worker dies
 * from an uncaught exception, a fresh one is started.
 */
package com.alterel.tm.kdh.impl.daemons.gpb;

import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.kdh.core.entity.host.Host;
import com.alterel.tm.kdh.core.keys.DeviceDAO;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.core.mc.services.HostService;
import com.alterel.tm.kdh.impl.dao.BaseKeyDAOImpl;
import com.alterel.tm.kdh.impl.dao.TMKKey;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public abstract class BaseTWODaemon implements InitializingBean, DisposableBean, Runnable, Thread.UncaughtExceptionHandler {
    /**
     * Batch size per query; a full batch means more rows may be waiting, so the next pass skips
     * the sleep.
     */
    protected static final int LIMIT = 100;
    protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * SimpleDateFormat is not thread-safe; in the shown code only processKeys, running on the
	 * worker thread, formats with it.
	 */
	protected DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Autowired
    protected AppDatabaseManager databaseManager;

    @Autowired
    protected DeviceDAO deviceDao;
    @Autowired
    protected BaseKeyDAOImpl keyDao;
    @Autowired
    protected HostService hostService;

    private Thread thread;

    @Value("${folder.host_keys}")
    protected String outputFolderName;

    @Override
    public void destroy() throws Exception {
        // The join has no timeout, so shutdown waits until the worker reaches its sleep or its
        // loop check.
        if(thread != null && thread.isAlive()) {
            thread.interrupt();
            thread.join();
        }
    }

    private void createThread() {
        thread = new Thread(this);
        thread.setName("TWO key processor " + getClass().getSimpleName());
        thread.setUncaughtExceptionHandler(this);
        // A daemon thread does not keep the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        File folder = new File(outputFolderName);
        if(!folder.exists()) {
            // If the folder cannot be created, bean initialisation fails and the worker is never
            // started.
            if(!folder.mkdirs()) throw new IOException("Couldn't create folder " + outputFolderName);
        }
        createThread();
    }

    protected abstract Collection<TMKStatus> getProcessedStatuses();

    @Override
    public void run() {
        try {
            boolean sleep = true;
            while (!thread.isInterrupted()) {
                // The first pass also waits five seconds; after a full batch the next pass runs at
                // once.
                if (sleep) Thread.sleep(5_000);

                final Map<Integer, List<TMKKey>> hostKeys = new HashMap<>();

                try (final DatabaseAdapter adapter = databaseManager.openConnection()) {
                    // select keys with processed statuses that are ready for TWO
                    final List<TMKKey> keys = keyDao.getTMKsByStatuses(adapter, getProcessedStatuses(), TWOKeyStatus.READY, new Limit(LIMIT));
                    // For example, 100 keys returned sets sleep to false, while 37 sets it to
                    // true.
                    sleep = keys.size() < LIMIT;
                    // The continue still closes the adapter through try-with-resources.
                    if (keys.isEmpty()) continue;

                    //group keys by host
                    for (final TMKKey key : keys) {
                        // Host ids are narrowed to int to key the map, so keys sharing a host id
                        // end up in one list.
                        List<TMKKey> list = hostKeys.get((int)key.getHostId());
                        if (list == null) {
                            list = new ArrayList<>();
                            hostKeys.put((int) key.getHostId(), list);
                        }
                        list.add(key);
                    }

                    //process keys
                    for (final Map.Entry<Integer, List<TMKKey>> entry : hostKeys.entrySet()) {
                        final Host host = hostService.findHostByID(entry.getKey());
                        if (host == null) {
                            logger.warn("No host with id {}", entry.getKey());
                            // Only this host's group is skipped; the other hosts are still processed.
                            continue;
                        }
                        processKeys(adapter, host, entry.getValue());
                    }
                } catch (SQLException e) {
                    // The rest of the pass is abandoned and the loop carries on, so the same
                    // selection is tried again on a later pass.
                    logger.error("Database error in TWO daemon " + this.getClass().getSimpleName() + "!", e);
                }
            }
        } catch (InterruptedException ignore) {
        }
    }

    protected abstract void processKeys(DatabaseAdapter adapter, Host host, List<TMKKey> keys) throws SQLException;

    /**
     * Default hooks pass values through unchanged; subclasses may override them to map to
     * host-side names.
     */
    protected String getHostKeyType(final String extKeyType) {
        return extKeyType;
    }

    protected String getFIMIKeyStatus(final TMKStatus status) {
        return status.toString();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logger.error("Uncaught exception!", e);
        // The new thread starts its loop from scratch, including the initial five-second wait.
        createThread();
    }
}
