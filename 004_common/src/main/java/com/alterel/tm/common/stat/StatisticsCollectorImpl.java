/*
 * Keeps per-protocol, per-subject counters in memory. A daemon thread turns them into StatEntry
 * samples every period seconds and hands them to the storage. Reports, resets and the sampling
 * pass all synchronize on this object, which owns the netValues map. init starts the thread and
 * destroy interrupts it.
 */
package com.alterel.tm.common.stat;

import com.alterel.tm.common.net.NetworkProtocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsCollectorImpl implements StatisticsCollector, Runnable {
    /**
     * Tracks a current value and the highest value seen since the last resetMaxValue or reset.
     */
    public static class Value {
        private long currentValue;
        private long maxValue;

        public Value(long v) {
            this.currentValue = v;
            this.maxValue = v;
        }

        public void setValue(long v) {
            this.currentValue = v;
            if (v > maxValue)
                maxValue = v;
        }

        public void resetMaxValue() {
            maxValue = currentValue;
        }

        /**
         * Goes through setValue so that the maximum also follows sums.
         */
        public void add(long v) {
            setValue(currentValue + v);
        }

        public void reset() {
            this.currentValue = 0;
            this.maxValue = 0;
        }
    }

    /**
     * Maps protocol to subject to counter; read and written only while holding this object's
     * monitor.
     */
    Map<NetworkProtocol, Map<StatSubject, Value>> netValues = new HashMap<>();

    private Thread thread;
    private int period = 5; // seconds
    private int storagePeriod = 600; // seconds
    private StatisticsStorage storage;

    /**
     * Creates entries at 0 on first use, then adds the value for accumulative subjects or replaces
     * it otherwise. Each accumulative ancestor gets the value added, even when the child is not
     * accumulative, up to the first non-accumulative one. For example, reporting 5 under a parent
     * holding 10 gives the parent 15.
     */
    @Override
    public synchronized void reportNetworkValue(NetworkProtocol protocol, StatSubject subject, long value) {
        Map<StatSubject, Value> subjects = netValues.get(protocol);
        if (subjects == null)
            netValues.put(protocol, subjects = new HashMap<>());
        Value v = subjects.get(subject);
        if (v == null)
            subjects.put(subject,  v = new Value(0));
        if (subject.isAccumulative())
            v.add(value);
        else
            v.setValue(value);

        // update parents values
        StatSubject parent = subject.getParent();
        while (parent != null && parent.isAccumulative()) {
            v = subjects.get(parent);
            if (v == null)
                subjects.put(parent,  v = new Value(0));
            v.setValue(v.currentValue + value);
            parent = parent.getParent();
        }
    }

    /**
     * Zeroes the subject and every ancestor that has a counter, whatever their modes; returns
     * quietly if the subject was never reported for this protocol.
     */
    @Override
    public synchronized void resetValues(NetworkProtocol protocol, StatSubject subject) {
        Map<StatSubject, Value> subjects = netValues.get(protocol);
        if (subjects == null)
            return;
        Value v = subjects.get(subject);
        if (v == null)
            return;

        v.reset();

        // reset parents values
        StatSubject parent = subject.getParent();
        while (parent != null) {
            v = subjects.get(parent);
            if (v != null)
                v.reset();
            parent = parent.getParent();
        }
    }

    /**
     * Daemon status keeps the sampling thread from holding the JVM open.
     */
    public void init() {
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.setName("Statistics Thread");
        thread.start();
    }

    /**
     * The loop ends when its Thread.sleep throws InterruptedException, so a pass that is already
     * running finishes first.
     */
    public void destroy() {
        if (thread != null && thread.isAlive())
            thread.interrupt();
    }

    /**
     * Each pass snapshots all counters under the lock, then stores outside it so that reporters
     * are not blocked by database work.
     */
    @Override
    public void run() {
        try {
            while (true) {
                long now = System.currentTimeMillis();
                List<StatEntry> entries = new ArrayList<>();

                synchronized (this) {
                    for (Map.Entry<NetworkProtocol, Map<StatSubject, Value>> e1 : netValues.entrySet())
                        for (Map.Entry<StatSubject, Value> e2 : e1.getValue().entrySet()) {
                            double v;
                            // Relative subjects give a per-second rate: a current value of 50 with
                            // a period of 5 gives 10.0. Other subjects give their peak since the
                            // last pass.
                            if (e2.getKey().isRelative())
                                v = (double) e2.getValue().currentValue / period;
                            else
                                v = e2.getValue().maxValue;
                            entries.add(new StatEntry(e1.getKey(), e2.getKey(), v));
                            // Reset subjects go back to 0, while the others keep their current
                            // value and restart their peak from it.
                            if (e2.getKey().isReset())
                                e2.getValue().reset();
                            else
                                e2.getValue().resetMaxValue();
                        }
                }

                // Empty passes skip storing, but old rows are still purged on every pass.
                if (storage != null && !entries.isEmpty())
                    storage.storeStatistic(entries);

                // Cutoff is now minus storagePeriod seconds, so 600 purges rows older than ten
                // minutes.
                if (storage != null)
                    storage.cleanBefore(new Date(new Date().getTime() - storagePeriod * 1000L));

                // Subtracts this pass's duration so that passes start about every period seconds;
                // after a pass that ran longer, the next one starts at once.
                long sleep = 1000L * period - (System.currentTimeMillis() - now);
                if (sleep > 0)
                    Thread.sleep(sleep);
            }
        }
        catch(InterruptedException e) { // shut it down
        }
    }

    public StatisticsStorage getStorage() {
        return storage;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setStorage(StatisticsStorage storage) {
        this.storage = storage;
    }

    public int getStoragePeriod() {
        return storagePeriod;
    }

    public void setStoragePeriod(int storagePeriod) {
        this.storagePeriod = storagePeriod;
    }
}
