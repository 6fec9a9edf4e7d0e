/*
 * Runs submitted Callables on a background thread pool and keeps each outcome under an int id, so
 * callers can poll for it later. afterPropertiesSet must create the executor before startOperation
 * is called, and destroy interrupts any running work. Workers write the result and finish time.
 * Pollers and the pruning step read the shared map under this object's monitor. Finished results
 * are dropped once they are older than the retention time, and only when a later operation is
 * started.
 */
package com.alterel.tm.kdh.impl.services;

import com.alterel.tm.kdh.core.services.LongOperationService;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

@Component("longOperationService")
public class LongOperationServiceImpl implements LongOperationService {

    /**
     * A TreeMap ordered by ascending id, so pruning walks from the oldest operation. It is not
     * thread-safe and is touched only inside synchronized blocks.
     */
    private SortedMap<Integer, OperationResult> results = new TreeMap<>();
    private ExecutorService executor;
    /**
     * incrementAndGet runs before first use, so the first id handed out is 2.
     */
    private AtomicInteger operationId = new AtomicInteger(1);
    /**
     * 300_000 ms is 5 minutes.
     */
    private static final long RESULT_STORE_TIME = 300_000; // result of operation stores 5 minutes

    public int startOperation(Callable<Object> processor) {
        synchronized (this) {
            Iterator<OperationResult> it = results.values().iterator();
            while (it.hasNext()) {
                OperationResult r = it.next();
                // Pruning stops at the first entry that is not yet expired. An unfinished entry
                // has finishTime Long.MAX_VALUE, which makes now minus finishTime negative. That
                // entry stays, and so do all later ids, even if they have already expired.
                if (System.currentTimeMillis() - r.finishTime > RESULT_STORE_TIME) {
                    it.remove();
                } else {
                    break;
                }
            }
        }
        int id = operationId.incrementAndGet();

        OperationResult futureResult = new OperationResult(id);
        synchronized (this) {
            // The put takes the same monitor as pruning and getOperationResult, so the map is
            // never changed concurrently.
            results.put(id, futureResult);
        }
        executor.submit(new OperationWrapper(futureResult, processor));

        return id;
    }

    public synchronized Object getOperationResult(int operationId) throws ExecutionException {
        OperationResult result = results.get(operationId);
        if (result == null) {
            throw new IllegalArgumentException("No such operation");
        }
        // Null covers both "still running" and "the callable returned null", and the two cases
        // cannot be told apart.
        if (result.result == null) {
            return null;
        }
        if (result.result instanceof ExecutionException) {
            // A failure is rethrown on every poll, because the entry stays in the map until it is
            // pruned.
            throw (ExecutionException) result.result;
        }
        return result.result;
    }

    @PreDestroy
    public void destroy() {
        // shutdownNow interrupts running callables and drops any queued ones.
        executor.shutdownNow();
    }

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("Long operation executor");
                // Daemon threads do not keep the JVM alive if operations are still running at
                // exit.
                t.setDaemon(true);
                return t;
            }
        });
    }

    private static class OperationResult implements Comparable<OperationResult> {

        private volatile Object result;
        /**
         * This stays at Long.MAX_VALUE until the wrapper finishes, which keeps the entry from
         * being pruned.
         */
        private volatile long finishTime = Long.MAX_VALUE;

        public OperationResult(int id) {
        }

        @Override
        public int compareTo(OperationResult o) {
            return Long.compare(finishTime, o.finishTime);
        }
    }

    private static class OperationWrapper implements Runnable {
        private OperationResult futureResult;
        private Callable<Object> source;

        public OperationWrapper(OperationResult futureResult, Callable<Object> source) {
            this.futureResult = futureResult;
            this.source = source;
        }

        @Override
        public void run() {
            try {
                // A thrown exception is wrapped in ExecutionException so that getOperationResult
                // can tell a failure apart from a normal value.
                futureResult.result = source.call();
            } catch (Exception e) {
                futureResult.result = new ExecutionException(e);
            }
            // This is written after the result, and both fields are volatile, so any thread that
            // sees the finish time also sees the result.
            futureResult.finishTime = System.currentTimeMillis();
        }
    }
}
