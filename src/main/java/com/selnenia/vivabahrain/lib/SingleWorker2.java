/*
 * Runs a task on a background thread and blocks the caller for up to a timeout, in milliseconds,
 * waiting for its result. A caller that arrives while that thread is running waits on the same
 * thread instead of starting another.
 */
package com.selnenia.vivabahrain.lib;

public class SingleWorker2 {
    public interface SingleWorkerRunnable {
        Object run(Object... data);
    }

    private int timeout = 60 * 1000; // 1 minute
    private Object result = null;
    private SingleWorkerRunnable workerRunnable = null;
    private Thread workingThread = null;

    public SingleWorker2(SingleWorkerRunnable workerRunnable) {
        this.workerRunnable = workerRunnable;
    }

    public SingleWorker2(SingleWorkerRunnable workerRunnable, int timeoutMs) {
        this.timeout = timeoutMs;
        this.workerRunnable = workerRunnable;
    }

    public Object startWork(Object... data) {
        Runnable work = () -> {
            try {
                // Exceptions are swallowed, and result is cleared.
                result = workerRunnable.run(data);
            } catch(Exception e) {
                result = null;
            }
        };
        Thread runningThread;
        synchronized(this) {
            // A caller that finds a live thread joins it, and its own data is not used.
            if (workingThread == null || !workingThread.isAlive()) {
                //the running thread might be still alive after timeout
                workingThread = new Thread(work);
                workingThread.start();
            }
            runningThread = workingThread;
        }
        try {
            // Returns on completion or timeout. After a timeout, null is returned.
            runningThread.join(timeout);
            synchronized(this) {
                // Clearing the reference lets the next call start a new thread, even while a
                // timed-out one is still running.
                workingThread = null;
            }
            // A thread still alive after join means the timeout passed; it keeps running and may
            // write result later.
            if (runningThread.isAlive())
                return null;
        } catch (Exception e) {
            synchronized(this) {
                workingThread = null;
            }
            return null;
        }
        return result;
    }
}
