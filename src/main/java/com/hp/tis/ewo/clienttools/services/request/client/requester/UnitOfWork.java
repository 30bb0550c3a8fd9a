package com.hp.tis.ewo.clienttools.services.request.client.requester;

import com.hp.tis.ewo.services.request.RequestEnvelope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An object that wraps up a batch of requests to send through a CommunicationLayer
 * 
 * 
 */
public class UnitOfWork {
  /**
   * A null list marks a quit unit, which is what isQuit() checks for.
   */
  private final List<RequestEnvelope> requestEnvelopes;
  private final String url;
  // flags for requests that are already completed
  private final boolean[] completed;

  /**
   * Private, so the only way to get a quit unit is through getQuit().
   */
  private UnitOfWork(String url) {
    this.requestEnvelopes = null;
    this.url = url;
    this.completed = null;
  }

  /**
   * Constructor UnitOfWork
   * 
   * @param url
   *          - url to which the unit of work is targeted
   * @param envelope
   *          - a single request to be contained in the unit of work
   */
  public UnitOfWork(String url, RequestEnvelope envelope) {
    if (envelope == null) {
      throw new IllegalArgumentException("envelope may not be null");
    }
    this.requestEnvelopes = new ArrayList<RequestEnvelope>(1);
    this.requestEnvelopes.add(envelope);
    this.url = url;
    this.completed = new boolean[1];
  }

  /**
   * Constructor UnitOfWork
   * 
   * @param url
   *          - url to which the unit of work is targeted
   * @param envelopes
   *          - bulk list of requests to be contained in the unit of work
   */
  public UnitOfWork(String url, List<RequestEnvelope> envelopes) {
    if (envelopes == null || envelopes.size() == 0) {
      throw new IllegalArgumentException("envelopes may not be null or have size zero");
    }
    // The caller's list is kept rather than copied. Changing its size afterwards would put it out
    // of step with the completed flags.
    this.requestEnvelopes = envelopes;
    this.url = url;
    this.completed = new boolean[envelopes.size()];
  }

  /**
   * Returns the specified request envelope
   * 
   * @param idx
   *          - an index in the requestEnvelope list
   * @return - the request envelope at that index
   */
  public RequestEnvelope getRequestEnvelope(int idx) {
    return this.requestEnvelopes.get(idx);
  }

  /**
   * Sets the specified request envelope to "completed" status
   * 
   * @param idx
   *          - an index in the requestEnvelope list
   */

  public void setCompleted(int idx) {
    // The index must lie within the batch. Calling this on a quit unit fails because there are no
    // flags.
    this.completed[idx] = true;
  }

  /**
   * return the size of the Unit of Work
   * 
   * @return - size of the batch as an integer
   */
  public int getSize() {
    // A quit unit reports size 0, so the loops below do nothing instead of touching the null list.
    if (this.isQuit()) {
      return 0;
    }
    return this.requestEnvelopes.size();
  }

  /**
   * returns an array of request objects extracted from the unit of work's requestEnvelopes
   * 
   * @return - the array of Serializable objects
   */
  public Serializable[] getRequests() {
    int len = this.getSize();
    Serializable[] ret = new Serializable[len];

    for (int i = 0; i < len; ++i) {
      ret[i] = this.getRequestEnvelope(i).getPayload();
    }
    return ret;
  }

  /**
   * returns request contents as a list
   * 
   * @return - a list of the Serializable parts
   */
  public List<Serializable> getRequestsAsList(boolean ignoreCompleted) {
    // With ignoreCompleted set, only requests still outstanding are returned. For example, three
    // envelopes with index 1 completed give the payloads at 0 and 2.
    int len = this.getSize();
    List<Serializable> ret = new ArrayList<Serializable>(len);

    for (int i = 0; i < len; ++i) {
      if (!ignoreCompleted || !this.completed[i]) {
        ret.add(this.getRequestEnvelope(i).getPayload()); // add the payload
      }
    }
    return ret;
  }

  /**
   * returns a UnitOfWork that signifies a quit request, i.e. terminate the communication layer processing when
   * encountered
   * 
   * @param url
   *          - the host for which the Quit should apply
   * @return - returns UnitOfWork
   */
  public static UnitOfWork getQuit(String url) {
    return new UnitOfWork(url);
  }

  /**
   * @return - true, if this Unit of Work represents a Quit command
   */
  public boolean isQuit() {
    return this.requestEnvelopes == null;
  }

  /**
   * returns the url this unit of work connects to
   * 
   * @return - the url of the host to connect to
   */
  public String getURL() {
    return this.url;
  }

}
