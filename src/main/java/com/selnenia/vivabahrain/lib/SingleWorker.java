package com.selnenia.vivabahrain.lib;

/**
 * Runs a task on a background thread and blocks the caller for up to the timeout waiting for its
 * result.
 */
public class SingleWorker {
    public interface SingleWorkerRunnable {
        Object run(Object data);
    }

    private int timeout = 60 * 1000; // 1 minute
    private Object result = null;
    private SingleWorkerRunnable workerRunnable = null;
    private Thread workingThread = null;

    public SingleWorker(SingleWorkerRunnable workerRunnable) {
        this.workerRunnable = workerRunnable;
    }

    public SingleWorker(SingleWorkerRunnable workerRunnable, int timeoutMs) {
        this.timeout = timeoutMs;
        this.workerRunnable = workerRunnable;
    }

    public Object startWork(Object data) {
        Runnable work = () -> {
            try {
                // Exceptions are swallowed, and result stays null.
                result = workerRunnable.run(data);
            } catch(Exception e) {}
        };
        Thread runningThread;
        synchronized(this) {
            // Overlapping callers share one live thread. A later caller then waits for that
            // thread, and its own data is never run.
            if (workingThread == null || !workingThread.isAlive()) {
                //the running thread might be still alive after timeout
                result = null;
                workingThread = new Thread(work);
                workingThread.start();
            }
            runningThread = workingThread;
        }
        try {
            // join returns on completion or timeout alike. After a timeout, result is still null
            // unless the worker has stored its value meanwhile. An interrupt returns null.
            runningThread.join(timeout);
            synchronized(this) {
                // Any returning caller drops the reference, so the next call starts a new thread
                // even if a timed-out one is still running.
                workingThread = null;
            }
        } catch (Exception e) {
            synchronized(this) {
                workingThread = null;
            }
            return null;
        }
        return result;
    }

    public Object startWork(Object data, Object timeoutResult) {
        // Pre-seeded so a timeout returns timeoutResult, unless the worker stores its value first.
        this.result = timeoutResult;
        Runnable work = () -> {
            try {
                result = workerRunnable.run(data);
            } catch(Exception e) {}
        };
        Thread w;
        synchronized(this) {
            if (workingThread == null || !workingThread.isAlive()) {
                //the running thread might be still alive after timeout
                workingThread = new Thread(work);
                workingThread.start();
            }
            w = workingThread;
        }
        try {
            w.join(timeout);
            synchronized(this) {
                workingThread = null;
            }
        } catch (Exception e) {
            synchronized(this) {
                workingThread = null;
            }
            return timeoutResult;
        }
        return result;
    }
}
