/*
 * Runs Worker functions on new threads, caps how many run at once, and keeps the rest in a queue.
 * Every change to the running count, the queue and the key map happens under the queue lock. When
 * a thread finishes, it frees its slot and starts the head of the queue if there is room. It then
 * passes the result to the worker's callback on that same thread.
 */
package com.selnenia.vivabahrain.lib;

import java.util.HashMap;
import java.util.Vector;

public class WorkerFunnel {
  /**
   * Number of workers started and not yet finished; runWorker is only called when this is below
   * maxCount.
   */
  private int count = 0;
  private int maxCount = 0;
  private final Vector<Worker> queue = new Vector<>();
  private final HashMap <String, Worker>  mapKeys = new HashMap<>();

  /**
   * With 0 nothing ever starts: every worker is queued, and no finishing thread exists to drain
   * the queue.
   */
  public WorkerFunnel(int maxWorkerCount) {
    maxCount = maxWorkerCount;
  }

  public void clearWorkers() {
    synchronized (queue) {
      queue.clear();
      mapKeys.clear();
      queue.notify();
    }
  }
  private void runWorker(final Worker worker) {
    synchronized (queue) {
      count++;
    }
    Runnable task = new Runnable() {
      public void run() {
        Object result = null;
        try {
          result = worker.getThreadFunction().doWork();
        } catch (RuntimeException oom) {
          oom.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          // always release the slot and start the next queued worker, even on failure
          synchronized (queue) {
            // The key is dropped only if it still maps to this worker, so a newer worker that
            // replaced it keeps its entry.
            if (worker.getKey() != null && mapKeys.get(worker.getKey()) == worker)
              mapKeys.remove(worker.getKey());
            count--;

            if (queue.size() > 0) {
              // Example with maxCount 2: two workers run and one is queued; when one finishes,
              // count drops to 1, so the queued worker starts.
              if (count < maxCount) {
                final Worker queuedWorker = queue.firstElement();
                queue.removeElementAt(0);
                runWorker(queuedWorker);
              }
            }
          }
          // Runs outside the lock on the worker thread, with a null result if doWork threw;
          // exceptions from the callback are swallowed.
          if (worker.getCallBack() != null)
            try {
              worker.getCallBack().onWorkDone(result);
            } catch (Exception e) {
            }
        }
      }
    };
    Thread thread = new Thread(task);
    thread.start();
  }

  public void addWorker(Worker worker) {
    synchronized (queue) {
      if (worker.getKey() == null) {
        if (count < maxCount) {
          runWorker(worker);
        } else {
          queue.addElement(worker);
        }
      } else {
        Worker oldWorker;
        if (mapKeys.containsKey(worker.getKey())) {
          oldWorker = mapKeys.get(worker.getKey());
          // Only a still-queued older worker is removed; one that is already running carries on
          // alongside the new one.
          queue.remove(oldWorker);
          mapKeys.remove(worker.getKey());
        }
        mapKeys.put(worker.getKey(), worker);
        if (count < maxCount) {
          runWorker(worker);
        } else {
          queue.addElement(worker);
        }
      }
    }
  }
  public void addPriorityWorker(Worker worker) {
    synchronized (queue) {
      if (worker.getKey() == null) {
        if (count < maxCount) {
          runWorker(worker);
        } else {
          // Front insertion means the most recently added priority worker runs first among those
          // waiting.
          queue.add(0,worker);
        }
      } else {
        Worker oldWorker;
        if (mapKeys.containsKey(worker.getKey())) {
          oldWorker = mapKeys.get(worker.getKey());
          queue.remove(oldWorker);
          mapKeys.remove(worker.getKey());
        }
        mapKeys.put(worker.getKey(), worker);
        if (count < maxCount) {
          runWorker(worker);
        } else {
          queue.add(0,worker);
        }
      }
    }
  }

}
