package com.hp.tis.ewo.clienttools.services.request.client.cache;

import java.util.List;

/**
 * A source of data of type D that registered subscribers are told about through their updated
 * callback.
 */
public interface Subscription<D> {

  /**
   * Subscribe a subscriber
   * 
   * @param subscriber
   */
  public void subscribe(Subscriber<D> subscriber);

  /**
   * Subscribe a list of subscribers
   * 
   * @param subscribers
   */
  public void subscribe(List<Subscriber<D>> subscribers);

  /**
   * Unsubscribe a subscriber <br>
   * 
   * @param subscriber
   * @return boolean True if the subscriber was found and removed
   */
  public boolean unsubscribe(Subscriber<D> subscriber);

  /**
   * Get the subscription data
   * 
   * @return D
   */
  D getSubscriptionData();

  /**
   * Adds data to the subscription; how it combines with data already held is left to the
   * implementation.
   */
  void addSubscriptionData(D subscriptionData);
}
