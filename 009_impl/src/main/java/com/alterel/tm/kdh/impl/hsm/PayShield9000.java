/*
 * Keeps a pool of TCP connections, built on Apache MINA, to one or more hardware security modules,
 * and sends each command over one of them. Spring calls afterPropertiesSet first, which loads the
 * settings, builds the connector and its filter chain, and creates one empty session set per
 * configured HSM. sendMessage then takes a session from acquireSession, writes the command and
 * waits for the response. On success the session goes back to the idle cache; on any failure it is
 * closed. The session maps and the quarantine map are guarded by this object's monitor, and
 * threads waiting for a free connection are woken by releaseSession and hsmSessionClosed.
 */
package com.alterel.tm.kdh.impl.hsm;

import com.alterel.tm.common.config.BaseScalarConfigValue;
import com.alterel.tm.common.config.ConfigPropertyHolder;
import com.alterel.tm.common.config.ConfigSetArray;
import com.alterel.tm.common.config.ConfigSetSubgroup;
import com.alterel.tm.common.config.ConfigSettings;
import com.alterel.tm.common.config.ConfigurableModule;
import com.alterel.tm.common.config.IntConfigValue;
import com.alterel.tm.common.config.StringConfigValue;
import com.alterel.tm.kdh.core.exceptions.HsmException;
import com.alterel.tm.kdh.core.log.PerformanceLog;
import com.alterel.tm.kdh.impl.hsm.commands.DefaultCommand;
import com.alterel.tm.kdh.impl.hsm.commands.GetStatusCommand;
import com.alterel.tm.kdh.impl.hsm.io.HsmFrameFilter;
import com.alterel.tm.kdh.impl.hsm.io.HsmHandler;
import com.alterel.tm.kdh.impl.hsm.io.HsmSeqFilter;
import com.alterel.tm.kdh.impl.hsm.io.HsmSessionListener;
import com.alterel.tm.kdh.impl.hsm.io.ResponseFuture;
import com.alterel.tm.kdh.impl.hsm.responses.DefaultResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.evdebex.jump.protocol.JumpLogger;

/**
 * The main class, responsible for communication with Thales PayShield 9000 HSM
 */
@Component("hsmService")
public class PayShield9000 implements InitializingBean, DisposableBean, HsmSessionListener, HsmService, ConfigurableModule {
    /**
     * How long, in milliseconds, an HSM that failed to accept a connection is skipped by
     * acquireSession (60 s).
     */
    private static final long HSM_QUARANTINE_TIME = 60000;
    /**
     * Session attribute key that records which HSM index a session belongs to, so releaseSession
     * and the liveness-failure path can find its pool.
     */
    private static final String ATTR_HSM_NUMBER = "com.alterel.tm.kdh.impl.com.alterel.tm.kdh.impl.hsm.hsm.hsm_number";
    /**
     * A cached session that did any I/O within this many milliseconds is treated as alive without
     * sending a status probe.
     */
    private static final long LAST_IO_TIME = 1000;
    /**
     * Also handed to the connector's logging filter, so wire traffic is written to this class's
     * log.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Header length passed to HsmSeqFilter; the property default and the field default are both 4.
     */
    @Value("${com.alterel.tm.kdh.impl.hsm.hsm.headerSize:4}")
    private int hsmHeaderSize = 4;

    /**
     * Source of the settings at startup and the store that applyConfigSettings saves to.
     */
    @Autowired
    private ConfigPropertyHolder configHolder;
    /**
     * Settings read once at startup; host, port, pool size and HSM count always come from here, so
     * changing them in applyConfigSettings has no effect until restart.
     */
    private HsmConfig currentConfig;

    /**
     * Created in afterPropertiesSet and disposed in destroy, so it is null before startup.
     */
    private NioSocketConnector connector;
    /**
     * Idle sessions per HSM index that are ready for reuse; a session enters only through
     * releaseSession and leaves when acquireSession takes it or when it closes.
     */
    private Map<Integer, Set<IoSession>> cachedHsmSessions = new HashMap<>(); // Map<HSM number, Set<session>>
    /**
     * Every open session per HSM index, busy or idle; its size is compared with the pool size to
     * decide whether a new connection may be opened.
     */
    private Map<Integer, Set<IoSession>> activeHsmSessions = new HashMap<>(); // Map<HSM number, Set<session>>
    /**
     * HSM index mapped to the time of its last failed connection attempt.
     */
    private Map<Integer, Long> quarantine = new HashMap<>();

    /**
     * Disposing the connector releases its I/O threads; the null check covers shutdown before
     * afterPropertiesSet ran.
     */
    public void destroy() throws Exception {
        if (connector != null) {
            connector.dispose();
        }
    }

    /**
     * lastConfig starts as a clone, so later edits to it leave currentConfig, the startup
     * snapshot, untouched.
     */
    public void afterPropertiesSet() throws Exception {
        currentConfig = (HsmConfig) configHolder.getSettings(HsmConfig.class, this);
        lastConfig = (HsmConfig) currentConfig.clone();

        connector = new NioSocketConnector();
        // Settings are in seconds and MINA expects milliseconds; for example, 15 becomes 15000.
        connector.setConnectTimeoutMillis(currentConfig.getConnectionTimeout() * 1000);
        DefaultIoFilterChainBuilder chain = connector.getFilterChain();
        chain.addLast("filter-frame", new HsmFrameFilter());
        chain.addLast("filter-seq", new HsmSeqFilter(hsmHeaderSize));
        // addFirst places the logging filter ahead of the frame and sequence filters, so it sees
        // traffic in its raw form.
        chain.addFirst("jump-loger", new JumpLogger(logger));
        connector.setHandler(new HsmHandler(currentConfig.getResponseTimeout(),
                currentConfig.getIdleTime(),
                this));
        // Map keys are 0 to hsmCount-1, matching the indexes acquireSession iterates over; with
        // zero HSMs the maps stay empty and acquireSession throws at once.
        for (int i = 0; i < currentConfig.getHsmCount(); i++) {
            activeHsmSessions.put(i, new HashSet<IoSession>());
            cachedHsmSessions.put(i, new HashSet<IoSession>());
        }
    }

    /**
     * Latest applied settings; timeouts are read from here, so they take effect without a restart.
     */
    private HsmConfig lastConfig;

    /**
     * Returns a copy, so callers cannot change the live settings without going through
     * applyConfigSettings.
     */
    public ConfigSettings getConfigSettings() {
        return lastConfig.clone();
    }

    public String getComponentName() {
        return "com.alterel.tm.kdh";
    }

    /**
     * Settings of any other type are silently ignored.
     */
    public void applyConfigSettings(ConfigSettings settings) {
        if (!(settings instanceof HsmConfig))
            return;
        synchronized (this) {
            lastConfig = (HsmConfig) settings.clone();
            // Only timeout and idle values are pushed to the running connector and handler; the
            // HSM list in currentConfig stays as it was.
            connector.setConnectTimeoutMillis(lastConfig.getConnectionTimeout() * 1000);
            ((HsmHandler) connector.getHandler()).setIdleTime(lastConfig.getIdleTime());
            ((HsmHandler) connector.getHandler()).setResponseTimeout(lastConfig.getResponseTimeout());
            try {
                // A failed save is only logged, so the new values stay active in memory but may be
                // lost on restart.
                configHolder.save(lastConfig);
            } catch (IOException e) {
                logger.error("Error saving HSM configuration", e);
            }
        }
    }

    /**
     * Only ids with the "config." prefix are looked up in the "config" bundle; any other id, or
     * one missing from the bundle, is returned unchanged.
     */
    public String getTranslation(String id, Locale locale) {
        if (!id.startsWith("config.")) {
            return id;
        }
        try {
            return ResourceBundle.getBundle("config", locale).getString(id);
        } catch (MissingResourceException ignored) {
            return id;
        }
    }

    /**
     * Sums the pool sizes of all HSMs, such as 2 + 3 = 5; with no HSMs it reports 1 rather than 0.
     */
    public int getMaxConnectionsCount() {
        int n = 0;
        for (int i = 0; i < currentConfig.getHsmCount(); i++) {
            n += currentConfig.getPoolSize(i);
        }
        return Math.max(n, 1);
    }

    /**
     * Removes the closed session from every set, which frees a pool slot for its HSM, then wakes
     * threads blocked in acquireSession.
     */
    public void hsmSessionClosed(IoSession session) {
        synchronized (this) {
            logger.info("Connection to HSM {} was closed", session.getRemoteAddress());
            for (Set<IoSession> s : cachedHsmSessions.values()) {
                s.remove(session);
            }
            for (Set<IoSession> s : activeHsmSessions.values()) {
                s.remove(session);
            }
            this.notifyAll();
        }
    }

    /**
     * Hands back a connected session, trying reuse before opening a new one, and throws
     * HsmException on timeout, interruption or when no HSMs are configured.
     */
    private IoSession acquireSession() throws HsmException {
        long nStartAcquire = System.currentTimeMillis();
        if (activeHsmSessions.isEmpty()) {
            throw new HsmException("No HSM connections configured");
        }
        while (true) {
            // Overall deadline scales with the HSM count: with a 15 s connect timeout and 2 HSMs,
            // the limit is 15000 * 3 = 45000 ms.
            if (System.currentTimeMillis() - nStartAcquire > lastConfig.getConnectionTimeout() * 1000 * (activeHsmSessions.size() + 1)) {
                throw new HsmException("Timed out while waiting for free HSM connection");
            }
            ConnectFuture newSessionFuture = null;
            IoSession cachedSession = null;
            List<Integer> trySeq;
            synchronized (this) {
                trySeq = new ArrayList<>();
                for (int i = 0; i < activeHsmSessions.size(); i++) {
                    trySeq.add(i);
                }
                // Entries older than HSM_QUARANTINE_TIME expire here, so an HSM is retried about a
                // minute after its last failure.
                for (Iterator<Map.Entry<Integer, Long>> iterator = quarantine.entrySet().iterator(); iterator.hasNext(); ) {
                    if (iterator.next().getValue() < System.currentTimeMillis() - HSM_QUARANTINE_TIME) {
                        iterator.remove();
                    }
                }
                // If every HSM is quarantined the map is cleared, so all of them are tried again
                // instead of none.
                if (quarantine.size() == activeHsmSessions.size()) {
                    quarantine.clear();
                }
                trySeq.removeAll(quarantine.keySet());
                // Random order spreads load across HSMs instead of always favouring index 0.
                Collections.shuffle(trySeq);

                // Takes just one idle session, from the first HSM in the shuffled order that has
                // any, removing it from the cache so no other thread can take it.
                for (int hsmNumber : trySeq) {
                    if (cachedHsmSessions.get(hsmNumber).isEmpty()) {
                        continue;
                    }
                    for (Iterator<IoSession> cachedIt = cachedHsmSessions.get(hsmNumber).iterator(); cachedIt.hasNext(); ) {
                        IoSession ioSession = cachedIt.next();
                        cachedIt.remove();
                        logger.info("Re-using existing HSM connection {}", ioSession.getRemoteAddress());
                        cachedSession = ioSession;
                        break;
                    }
                    break;
                }
            }
            if (cachedSession != null) {
                // The liveness probe can block for up to the response timeout, so it runs outside
                // the lock.
                if (checkHsmSessionAlive(cachedSession)) {
                    return cachedSession;
                }
                // A dead idle session suggests the rest of that HSM's idle sessions are dead too,
                // so all of them are closed before retrying from the top.
                int hsmNumber = (Integer) cachedSession.getAttribute(ATTR_HSM_NUMBER);
                synchronized (this) {
                    Set<IoSession> failedHsmSessions = cachedHsmSessions.get(hsmNumber);
                    for (IoSession s : failedHsmSessions) {
                        s.close(true);
                    }
                    failedHsmSessions.clear();
                    cachedSession.close(true);
                }
                continue;
            }
            // Reached only when no idle session was found; each non-quarantined HSM with spare
            // pool capacity gets one connection attempt, in shuffled order.
            for (int hsmNumber : trySeq) {
                synchronized (this) {
                    if (activeHsmSessions.get(hsmNumber).size() >= currentConfig.getPoolSize(hsmNumber)) {
                        continue;
                    }
                    logger.info("Opening new connection to HSM {}:{}", currentConfig.getHost(hsmNumber), currentConfig.getPort(hsmNumber));
                    // The connect call is made under the lock, but the wait for it is not, so
                    // other threads are not blocked while a connection is set up.
                    newSessionFuture = connector.connect(new InetSocketAddress(currentConfig.getHost(hsmNumber), currentConfig.getPort(hsmNumber)));
                }
                try {
                    // No explicit timeout here; the wait is bounded by the connector's connect
                    // timeout.
                    newSessionFuture.await();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new HsmException("Interrupted while waiting for HSM connection");
                }
                IoSession session;
                if (newSessionFuture.isConnected()) {
                    session = newSessionFuture.getSession();
                    if (session != null) {
                        synchronized (this) {
                            // Counting the session as active before returning it is what enforces
                            // the pool limit for other threads.
                            activeHsmSessions.get(hsmNumber).add(session);
                        }
                        session.setAttribute(ATTR_HSM_NUMBER, hsmNumber);
                        return session;
                    }
                }
                long quarantineSeconds = HSM_QUARANTINE_TIME / 1000;
                logger.warn("Couldn't connect to HSM {}:{}, HSM was put into quarantine for {} seconds", currentConfig.getHost(hsmNumber), currentConfig.getPort(hsmNumber), quarantineSeconds);
                // Failure to connect quarantines the HSM for HSM_QUARANTINE_TIME; this map is
                // written here under the lock.
                synchronized (this) {
                    quarantine.put(hsmNumber, System.currentTimeMillis());
                }
            }
            // If none of the tried HSMs has an idle session, the thread waits for releaseSession
            // or hsmSessionClosed to signal a change, then loops.
            synchronized (this) {
                boolean hasChance = false;
                for (int hsmNumber : trySeq) {
                    if (!cachedHsmSessions.get(hsmNumber).isEmpty()) {
                        hasChance = true;
                        break;
                    }
                }
                if (!hasChance) {
                    logger.info("No available HSM connections in the pool and connections limit exceeded. Waiting...");
                    // This wait is capped by a single connect timeout counted from the start,
                    // unlike the larger overall deadline checked at the top of the loop.
                    long remainingMillis = (lastConfig.getConnectionTimeout() * 1000) - (System.currentTimeMillis() - nStartAcquire);
                    if (remainingMillis <= 0) {
                        throw new HsmException("Timed out while waiting for free HSM connection");
                    }
                    try {
                        this.wait(remainingMillis);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new HsmException("Interrupted while waiting for HSM connection");
                    }
                }
            }
        }
    }

    /**
     * Returns a session to its HSM's idle cache; a session without the HSM attribute gets the
     * default -1, finds no set, and is not cached.
     */
    private void releaseSession(IoSession session) {
        synchronized (this) {
            int nHsm = (Integer) session.getAttribute(ATTR_HSM_NUMBER, -1);
            Set<IoSession> sessions = cachedHsmSessions.get(nHsm);
            if (sessions != null) {
                sessions.add(session);
            }
            this.notifyAll();
        }
    }

    /**
     * Returns true only when the session is connected and has either done I/O recently or answered
     * a status command within the response timeout.
     */
    private boolean checkHsmSessionAlive(IoSession ioSession) {
        logger.info("Checking aliveness of cached HSM connection to {}...", ioSession.getRemoteAddress());
        if (!ioSession.isConnected()) {
            logger.info("Cached HSM session was closed earlier");
            return false;
        }
        if (System.currentTimeMillis() - ioSession.getLastIoTime() < LAST_IO_TIME) {
            logger.debug("Cached HSM session last IO operation less than one second");
            return true;
        }
        logger.debug("Cached HSM session last IO operation greater than one second");
        ResponseFuture responseFuture = new ResponseFuture(ioSession);
        ioSession.write(IoBuffer.wrap(new GetStatusCommand.Info().getBytes()));
        try {
            // Any response that arrives in time counts as alive; its response code is not
            // inspected.
            responseFuture.get(lastConfig.getResponseTimeout(), TimeUnit.SECONDS);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("Interrupted while waiting for check alive response from {}", ioSession.getRemoteAddress());
            return false;
        } catch (TimeoutException e) {
            logger.warn("Timed out while waiting for check alive response from {}", ioSession.getRemoteAddress());
            return false;
        } catch (ExecutionException e) {
            logger.warn("Error " + e.getMessage() + " occured while checking aliveness of HSM connection to " + ioSession.getRemoteAddress(), e);
            return false;
        }
    }

    /**
     * Writes the command on an acquired session and returns the response cast to the caller's
     * expected type; any response code other than "00" becomes an HsmCodeException.
     */
    public <T extends DefaultResponse> T sendMessage(DefaultCommand message) throws HsmException {
        long start = System.currentTimeMillis();
        IoSession ioSession = acquireSession();
        long end = System.currentTimeMillis();
        PerformanceLog.writePerformanceLog("HSM acquireSession", end - start);
        boolean success = false;
        try {
            start = System.currentTimeMillis();
            try {
                ResponseFuture responseFuture = new ResponseFuture(ioSession);
                ioSession.write(IoBuffer.wrap(message.getBytes()));
                DefaultResponse hsmResponse = responseFuture.get(lastConfig.getResponseTimeout(),
                        TimeUnit.SECONDS);
                // Reaching this check without a response code of "00" leaves success false, so
                // even a well-formed error reply closes the session instead of reusing it.
                if (!hsmResponse.getResponseCode().equals("00")) {
                    throw new HsmException.HsmCodeException(hsmResponse.getResponseCode());
                }
                success = true;
                return (T) hsmResponse;
            } catch (InterruptedException | TimeoutException e) {
                throw new HsmException("HSM response timed out", e);
            } catch (ExecutionException e) {
                // An HsmException set as the future's cause is rethrown as is; other causes are
                // wrapped with their message.
                if (e.getCause() instanceof HsmException) {
                    throw (HsmException) e.getCause();
                }
                throw new HsmException(e.getCause().getMessage(), e.getCause());
            }
        } finally {
            // Only sessions that completed a successful exchange go back to the cache; every other
            // outcome closes the session.
            if (success)
                releaseSession(ioSession);
            else
                ioSession.close(true);
            // The "HSM operation" time covers the write, the wait and the release or close.
            end = System.currentTimeMillis();
            PerformanceLog.writePerformanceLog("HSM operation", end - start);
        }
    }

    public void setHsmHeaderSize(int hsmHeaderSize) {
        this.hsmHeaderSize = hsmHeaderSize;
    }

    public void setConfigHolder(ConfigPropertyHolder configHolder) {
        this.configHolder = configHolder;
    }

    /**
     * Settings tree with two items: item 0 holds the common timeouts and item 1 holds the per-HSM
     * array; the getters rely on these positions.
     */
    public static class HsmConfig extends ConfigSettings {
        public HsmConfig() {
            super("config.group.hsm", null, new ArrayList<>());
            items.add(new CommonConfig());
            items.add(new HsmInstancesConfig());
        }

        public int getHsmCount() {
            // One array entry per configured HSM; entry n is HSM index n across all the maps.
            return ((ConfigSetArray) items.get(1)).size();
        }

        public String getHost(int n) {
            // Columns in each array entry are host at 0, port at 1 and pool size at 2, matching
            // HsmInstancesConfig.
            return (String) ((StringConfigValue) ((ConfigSetArray) items.get(1)).get(n).get(0)).getValue();
        }

        public int getPort(int n) {
            return (Integer) ((IntConfigValue) ((ConfigSetArray) items.get(1)).get(n).get(1)).getValue();
        }

        public int getPoolSize(int n) {
            return (Integer) ((IntConfigValue) ((ConfigSetArray) items.get(1)).get(n).get(2)).getValue();
        }

        public int getConnectionTimeout() {
            // Common values are connection timeout at 0, response timeout at 1 and idle time at 2,
            // matching the order they are added in CommonConfig.
            return (Integer) ((IntConfigValue) ((ConfigSetSubgroup) items.get(0)).getValues().get(0)).getValue();
        }

        public int getResponseTimeout() {
            return (Integer) ((IntConfigValue) ((ConfigSetSubgroup) items.get(0)).getValues().get(1)).getValue();
        }

        public int getIdleTime() {
            return (Integer) ((IntConfigValue) ((ConfigSetSubgroup) items.get(0)).getValues().get(2)).getValue();
        }

        /**
         * Always true, which fits the fact that HSM list changes only reach the service through
         * currentConfig at startup.
         */
        public boolean requiresRestart() {
            return true;
        }
    }

    /**
     * Each value is given as a default followed by a minimum and maximum: both timeouts default to
     * 15 s within 5–90, and idle time defaults to 60 s within 5–600.
     */
    public static class CommonConfig extends ConfigSetSubgroup {
        public CommonConfig() {
            super("config.group.hsm", "config.group.hsm.common", new ArrayList<>());
            values.add(new IntConfigValue("hsm.connectionTimeout", "config.hsm.connectionTimeout", "config.units.seconds", 15, 5, 90));
            values.add(new IntConfigValue("hsm.responseTimeout", "config.hsm.responseTimeout", "config.units.seconds", 15, 5, 90));
            values.add(new IntConfigValue("hsm.idle", "config.hsm.idleTime", "config.units.seconds", 60, 5, 600));
        }
    }

    /**
     * Per-HSM row template: host of at most 64 characters, matching either four dot-separated
     * digit groups or letters, hyphens and dots; port defaulting to 7100 within 1–65535; pool size
     * defaulting to 1 within 1–64.
     */
    public static class HsmInstancesConfig extends ConfigSetArray {
        public HsmInstancesConfig() {
            super("hsms", "config.group.hsm.ip",
                    new BaseScalarConfigValue[]{
                            new StringConfigValue("host", "config.hsm.host", null, null, 64, "(\\d+\\.){3}(\\d+)|[a-zA-Z\\-\\.]+"),
                            new IntConfigValue("port", "config.hsm.port", null, 7100, 1, 65535),
                            new IntConfigValue("pool", "config.hsm.pool", null, 1, 1, 64)
                    });
        }
    }
}
