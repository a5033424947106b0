/*
 * Holds one unit of background work for WorkerFunnel: the function to run, an optional callback
 * for its result, and an optional key that lets a newer worker replace a pending one with the same
 * key.
 */
package com.selnenia.vivabahrain.lib;

public class Worker {
  private Worker.ICallBack callBack = null;
  private Worker.IThreadFunction threadFct;
  private String key = null;

  public interface ICallBack {
    void onWorkDone(Object result);

  }

  public interface IThreadFunction {
    Object doWork();

  }

  public Worker(IThreadFunction threadFct) {
    this.threadFct = threadFct;
  }

  public Worker(String strKey, IThreadFunction threadFct) {
    this.threadFct = threadFct;
    key = strKey;
  }

  public Worker(Worker.IThreadFunction threadFct, Worker.ICallBack callBack) {
    this.threadFct = threadFct;
    this.callBack = callBack;
  }

  Worker.IThreadFunction getThreadFunction() {
    return threadFct;
  }

  Worker.ICallBack getCallBack() {
    return callBack;
  }

  public String getKey() {
    return key;
  }
}
