/*
 * Runs every registered runnable on its own thread and uses a separate coordinator thread to wait
 * for all of them, with a timeout, on a shared CountDownLatch. When every worker finishes in time,
 * the coordinator hands a copy of the keyed results to the callback; otherwise it reports a
 * timeout or an interrupt. Callers must add workers with addWorker and then call startWork once;
 * callbacks run on the coordinator thread. After each batch the coordinator clears both maps and
 * raises the batch number, so workers that finish late cannot write into the next batch.
 */
package com.selnenia.vivabahrain.lib;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BatchWorker {

    private boolean working = false;
    /**
     * Default wait is 60000 ms, one minute.
     */
    private int timeout = 1000 * 60  * 1;

    /**
     * Shared between worker threads and the coordinator; every access is synchronized on this map,
     * which also guards batchNumber.
     */
    private final HashMap<Integer, Object> mapResults = new HashMap<>();
    private final HashMap<Integer, BatchWorkerRunnable> mapRunnables = new HashMap<>();
    private final Object lockObject = new Object();
    /**
     * Identifies the current batch; workers capture it at start and store a result only if it is
     * unchanged.
     */
    private int batchNumber = 0;

    public BatchWorker() {

    }

    public BatchWorker(int timeout) {
        this.timeout = timeout;
    }

    public interface IBatchWorker {
        void onWorkersComplete(HashMap<Integer, Object> mapResults);
        void onErrorTimedOut();
        void onErrorInterrupted();
    }

    public interface BatchWorkerRunnable {
        Object run();
    }

    /**
     * Refused while a batch is running, and a key may be registered only once per batch, so a
     * duplicate throws.
     */
    public void addWorker(int key, BatchWorkerRunnable runnable) throws Exception {
        if (isWorking())
            throw new Exception("Working");

        if (this.mapRunnables.containsKey(key))
            throw new Exception("Key exists");

        this.mapRunnables.put(key, runnable);
    }

    public void startWork(IBatchWorker iBatchWorker) {
        final int count = this.mapRunnables.size();

        // One count per registered runnable; with no runnables the latch starts at zero and the
        // callback receives an empty map at once.
        final CountDownLatch mainLatch =  new CountDownLatch(count);
        final int batch;
        synchronized (mapResults) {
            batch = batchNumber;
        }
        setWorking();

        // create a thread to block for the workers
        final Thread mainThread = new Thread(() -> {
            try {
                // block the current thread and wait for workers countdown
                // timeout in order to not block the thread forever
                final boolean finishedOnTime = mainLatch.await(timeout, TimeUnit.MILLISECONDS);

                if (finishedOnTime) {
                    if (iBatchWorker != null) {
                        // create a new object in order to avoid a concurrent call during assignment
                        final HashMap<Integer, Object> results;
                        synchronized (mapResults) {
                            // The callback gets a snapshot so that a late worker or the following
                            // clear cannot change the map it is reading.
                            results = (HashMap<Integer, Object>) mapResults.clone();
                        }
                        iBatchWorker.onWorkersComplete(results);
                    }
                } else {
                    // timeout reached

                    if (iBatchWorker != null)
                        iBatchWorker.onErrorTimedOut();
                }
            } catch (InterruptedException e) {
                if (iBatchWorker != null)
                    iBatchWorker.onErrorInterrupted();
            } finally {
                // clear the maps for the next call
                synchronized (mapResults) {
                    mapResults.clear();
                    batchNumber++;
                }
                // Runnables are dropped after each batch, so workers must be added again before
                // the next startWork.
                mapRunnables.clear();

                setNotWorking();
            }
        });

        // create worker threads
        for (Map.Entry<Integer, BatchWorkerRunnable> entry : this.mapRunnables.entrySet()) {
            final int key = entry.getKey();
            final BatchWorkerRunnable iRunnable = entry.getValue();
            final Thread thread = new Thread(() -> {
                try {
                    final Object result = iRunnable.run();
                    synchronized (mapResults) {
                        // A worker that finishes after the coordinator has moved on sees a new
                        // batch number and discards its result.
                        if (batch == batchNumber)
                            mapResults.put(key, result);
                    }
                } catch (Exception e) {
                    synchronized (mapResults) {
                        // A runnable that throws still gets its key recorded, with a null value.
                        if (batch == batchNumber)
                            mapResults.put(key, null);
                    }

                } finally {
                    // Counting down in finally means a failing worker does not keep the
                    // coordinator waiting until the timeout.
                    mainLatch.countDown();
                }
            });
            thread.start();
        }
        // The coordinator is started only after the loop above, so its clearing of mapRunnables
        // cannot overlap the iteration that starts the workers.
        mainThread.start();
    }

    private void setWorking() {
        synchronized (lockObject) {
            this.working = true;
        }
    }

    private void setNotWorking() {
        synchronized (lockObject) {
            this.working = false;
        }
    }

    private boolean isWorking() {
        synchronized (lockObject) {
            return this.working;
        }
    }
}
