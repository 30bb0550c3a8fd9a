package com.hp.tis.ewo.clienttools.services.request.client.requester;

/**
 * Adds pool bookkeeping to the per-request response callbacks.
 */
public interface RequestWorkerCallback extends CommResponseHandler {
  /**
   * Callback for signaling the request worker has finished its current task
   * 
   * @param worker -
   *          the worker
   */
  public void workFinished(RequestWorker worker);
}
