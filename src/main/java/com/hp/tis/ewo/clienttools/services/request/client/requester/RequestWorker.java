package com.hp.tis.ewo.clienttools.services.request.client.requester;

import com.hp.tis.ewo.clienttools.services.request.client.comm.CommunicationLayer;

/**
 * A worker class which basically wraps actual request call to the CommunicationLayer. It can be destroyed via the destroy()
 * call
 * 
 */
class RequestWorker extends Thread {
  /**
   * Shared by every worker, so all request threads are grouped together.
   */
  public static ThreadGroup threadGroup = new ThreadGroup("requestWorkerThreadGroup");
  private UnitOfWork myUnitOfWork = null;
  private RequestWorkerCallback requestWorkerCallback = null;

  /**
   * Static and touched only inside the synchronized method, so two workers never receive the same
   * number.
   */
  private static int createThreadNameCounter = 1;
  // builds a numbered thread name for each worker
  /**
   * @return reference to Thread name used
   */
  private static synchronized String createThreadName() {
    // Counters below 10 get a leading zero, e.g. 7 becomes "RequestWorker07". From 10 upward no
    // padding is added.
    String preFix = "";
    if (createThreadNameCounter < 10) {
      preFix = "0";
    }
    return "EWA net - RequestWorker" + preFix + createThreadNameCounter++;
  }

  public RequestWorker() {
    super(createThreadName());
  }

  private boolean destroy = false;

  @Override
  public synchronized void run() {
    while (true) {
      // Work handed over before the thread starts waiting is picked up without waiting, because
      // the null check comes first.
      while (this.myUnitOfWork == null) {
        try {
          this.wait();
          // A wake-up with neither work nor destroy waits again.
          if (this.destroy)
            return;// destroy signal received
        } catch (InterruptedException e) {
          // unexpected exception
          e.printStackTrace();
          return;
        }
      }

      // process request(s) through the CommunicationLayer
      try {
        CommunicationLayer communicationLayer = CommunicationLayer.getInstance(this.myUnitOfWork.getURL());
        // A quit unit carries no envelopes and only tells the communication layer to stop.
        if (this.myUnitOfWork.isQuit()) {
          communicationLayer.sendQuit();
        } else {
          communicationLayer.request(this.myUnitOfWork.getRequests(), this.requestWorkerCallback);
        }
      } catch (Exception e) {
        // pass on exception to every request of the unit
        for (int i = 0; i < this.myUnitOfWork.getSize(); i++) {
          this.requestWorkerCallback.onException(i, this.myUnitOfWork.getRequestEnvelope(i).getPayload(), e);
        }
      } finally {
        // finally notify worker is free again
        this.myUnitOfWork = null;
        this.requestWorkerCallback.workFinished(this);
      }

      // check if the destroy() call was called in the mean time
      if (this.destroy) {
        break;
      }
    }

  }

  /**
   * Process the request
   * 
   * @param unitOfWork
   *          - unit of work to process
   * @param aRequestWorkerCallback
   *          - callback to call for each request in the unit of work and end of processing
   */
  public synchronized void process(UnitOfWork unitOfWork, RequestWorkerCallback aRequestWorkerCallback) {
    // Each worker holds at most one unit. The pool must not reuse it until workFinished has been
    // called.
    if (this.myUnitOfWork != null) {
      throw new IllegalStateException("New unit of work passed before the old unit was completed");
    }
    this.myUnitOfWork = unitOfWork;
    this.requestWorkerCallback = aRequestWorkerCallback;
    this.notify();
  }

  /**
   * terminates the RequestWorker
   */
  public synchronized void destroy() {
    // The flag is set before notify so that a waiting worker sees it on wake-up. A busy worker
    // sees it after its current unit.
    this.destroy = true;
    this.notify();
  }
}
