/*
 * Runs a background loop that asks for up to 100 TMK keys in the statuses a subclass names, groups
 * them by host id and passes each host's list to the subclass's processKeys together with one
 * shared database connection. Spring's afterPropertiesSet starts the worker thread, and destroy
 * interrupts it and waits for it to end. When the thread dies from an uncaught exception, the
 * handler logs it and starts a fresh thread. Subclasses can call handleKeyProcessingError to mark
 * a key as failed and schedule its next attempt.
 */
package com.alterel.tm.kdh.impl.daemons;

import com.alterel.tm.common.notify.AlarmsNotifier;
import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.kdh.core.entity.host.Host;
import com.alterel.tm.kdh.core.keys.DeviceDAO;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.core.mc.services.HostService;
import com.alterel.tm.kdh.core.services.DeviceService;
import com.alterel.tm.kdh.impl.dao.BaseKeyDAOImpl;
import com.alterel.tm.kdh.impl.dao.TMKKey;
import com.alterel.tm.kdh.impl.propertyconfig.TWOConfigBean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Background daemon that periodically fetches TMK keys awaiting host processing
 * and hands them over to subclasses grouped by host.
 */
public abstract class AbstractBaseTWODaemon implements InitializingBean, DisposableBean, Runnable, Thread.UncaughtExceptionHandler {

    /**
     * Batch size per query; a full batch of 100 suggests more keys are waiting, so the next query
     * runs without the pause.
     */
    protected static final int LIMIT = 100;

    protected Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    protected AppDatabaseManager databaseManager;

    @Autowired
    protected DeviceDAO deviceDao;

    @Autowired
    protected BaseKeyDAOImpl keyDao;

    @Autowired
    protected HostService hostService;

    @Autowired
    protected TWOConfigBean twoConfigSettings;

    @Autowired
    protected AlarmsNotifier notifier;

    @Autowired
    protected DeviceService deviceService;

    /**
     * Worker thread, replaced by createThread on every start or restart; its interrupt flag is
     * what the loop in run checks.
     */
    private Thread thread;

    @Override
    public void destroy() throws Exception {
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            // Waits without a timeout, so shutdown blocks until run returns.
            thread.join();
        }
    }
    
    private void createThread() {
        thread = new Thread(this);
        thread.setName("TWO key processor " + getClass().getSimpleName());
        thread.setUncaughtExceptionHandler(this);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        createThread();
    }
    
    /**
     * Statuses passed to the key query; called again on every loop pass.
     */
    protected abstract Collection<TMKStatus> getProcessedStatuses(); 

    @Override
    public void run() {
        try {
            boolean sleep = true;
            while (!thread.isInterrupted()) {
                if (sleep) {
                    // Sleep throws InterruptedException after destroy interrupts the thread, which
                    // ends the loop through the outer catch.
                    Thread.sleep(5000);
                }
                
                Map<Integer, List<TMKKey>> hostKeys = new HashMap<>(); // KEYS MAP: host id => {TmkRecords}
                try (DatabaseAdapter adapter = databaseManager.openConnection()) {
                    List<TMKKey> keys = keyDao.getTMKForHostProcessing(adapter, getProcessedStatuses(), twoConfigSettings.isRetriesEnabled(), new Limit(LIMIT)); // get TMK keys awaiting host processing
                    // Example: 100 keys returned means a full batch, so sleep becomes false and
                    // the next pass queries at once; 37 keys means the backlog is drained, so the
                    // next pass waits 5 seconds.
                    sleep = keys.size() < LIMIT;

                    if (keys.isEmpty()) {
                        // Leaving the try block here still closes the connection, and sleep is
                        // already true because zero is below LIMIT.
                        continue;
                    }
                    
                    for (TMKKey key : keys) {
                        // Host ids are narrowed to int for the map key; keys keep their fetch
                        // order within each host's list.
                        List<TMKKey> list = hostKeys.get((int)key.getHostId());
                        if (list == null) {
                            list = new ArrayList<>();
                            hostKeys.put((int)key.getHostId(), list);
                        }
                        
                        list.add(key);
                    }

                    for (Map.Entry<Integer, List<TMKKey>> hostEntry : hostKeys.entrySet()) {
                        Host host = hostService.findHostByID(hostEntry.getKey()); // get current host
                        if (host == null) {
                            logger.warn("No host with id {}", hostEntry.getKey());
                            // An unknown host is skipped; keys of the other hosts in the batch
                            // are still processed.
                            continue;
                        }
                        
                        // All hosts share the adapter opened for this batch; it is closed once
                        // every host has been handled.
                        processKeys(adapter, host, hostEntry.getValue());
                    }
                } catch (SQLException e) {
                    // A database error is logged and the loop continues after the usual pause.
                    sleep = true;
                    logger.error("Database error in TWO daemon " + getClass().getSimpleName() + "!", e);
                }
            }
        } catch (InterruptedException e) {
            // nop
        }
    }

    /**
     * Processes the keys fetched for a single host.
     *
     * @param adapter open database connection
     * @param keyEntry host the keys belong to
     * @param keysToLoadPerHost keys of this host to process
     *
     * @throws SQLException
     */
    protected abstract void processKeys(DatabaseAdapter adapter, Host keyEntry, List<TMKKey> keysToLoadPerHost) throws SQLException;

    /**
     * Marks the key LOAD_ERROR with code 1 for an I/O failure or 2 otherwise, stores errorStatus
     * and commits at once. I/O failures always get a next attempt time; other failures get one
     * only when retries are enabled, otherwise it stays null. Example: a retry period of 60 gives
     * now plus 60000 ms.
     */
    protected void handleKeyProcessingError(DatabaseAdapter adapter, TMKKey tmkKey, boolean ioError, String errorStatus) throws SQLException {
        Date nextAttempt = null;
        if (ioError || twoConfigSettings.isRetriesEnabled()) {
            nextAttempt = new Date(new Date().getTime() + twoConfigSettings.getRetryPeriod() * 1000);
        }

        keyDao.updateTWOStatus(adapter, tmkKey.getId(), TWOKeyStatus.LOAD_ERROR, ioError ? 1 : 2, errorStatus, nextAttempt, Boolean.TRUE);
        adapter.commit();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logger.error("Uncaught exception!", e);

        // Starts a replacement thread immediately, with no delay, so processing resumes after a
        // failure that escaped run.
        createThread();
    }

}
