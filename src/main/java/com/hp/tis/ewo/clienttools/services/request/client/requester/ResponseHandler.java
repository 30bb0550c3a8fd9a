package com.hp.tis.ewo.clienttools.services.request.client.requester;

import java.io.Serializable;

/**
 * Defines how to implement a handler that will be called after a client request is executed
 * 
 * @param <T>
 *          type of the received response the implementation should deal with
 */
public interface ResponseHandler<T extends Serializable> {

  /**
   * Notifies arrival of response
   * 
   * @param request
   *          request based on which the response is received
   * @param response
   *          actual response payload object
   */
  public void onResponse(Serializable request, T response);

  /**
   * Notifies runtime exception during processing of request
   * 
   * @param request
   *          request based on which the response is received
   * @param exception
   *          the exception raised while processing the request
   */
  public void onException(Serializable request, Exception exception);
}
