package com.hp.tis.ewo.clienttools.services.request.client.requester;

import org.apache.commons.pool.PoolableObjectFactory;

/**
 * Factory to generate workers in a pool
 * 
 */
public class WorkerThreadFactory implements PoolableObjectFactory {

  public void activateObject(Object obj) throws Exception {
    // nothing needed at the moment
  }

  public void destroyObject(Object obj) throws Exception {
    // The pool only ever gets RequestWorker objects from makeObject, so this cast holds for every
    // object it destroys.
    RequestWorker workerThread = (RequestWorker) obj;
    workerThread.destroy();
  }

  public Object makeObject() throws Exception {
    RequestWorker workerThread = new RequestWorker();
    // Workers are started right away and then wait idle until process() gives them work.
    workerThread.start();
    return workerThread;
  }

  public void passivateObject(Object obj) throws Exception {
    // nothing needed at the moment
  }

  public boolean validateObject(Object obj) {
    // everything used is valid
    return true;
  }

}
