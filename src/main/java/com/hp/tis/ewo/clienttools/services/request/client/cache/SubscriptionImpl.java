/*
 * Keeps an ordered list of subscribers and notifies them by calling updated with this
 * subscription, both when they subscribe and whenever the data provider calls informSubscribers.
 * Every method is synchronized on the instance, so list changes and notification loops never
 * interleave; subclasses supply the data accessors.
 */
package com.hp.tis.ewo.clienttools.services.request.client.cache;

import java.util.ArrayList;
import java.util.List;

public abstract class SubscriptionImpl<D> implements
    Subscription<D> {
	
  /**
   * All the subscribers
   */
  private final List<Subscriber> allSubscribers = new ArrayList<Subscriber>();

  // ---------------------------------------------------------------------------

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.hp.tis.ewo.clienttools.services.request.client.cache.Subscription#subscribe
   * (com.hp.tis.ewo.clienttools.services.request.client.cache.Subscriber)
   */
  @Override
  public synchronized void subscribe(Subscriber<D> subscriber) {
    allSubscribers.add(subscriber);
    // A new subscriber is notified at once, so it sees the current data without waiting for
    // informSubscribers.
    subscriber.updated(this);
  }

  // ---------------------------------------------------------------------------

  /**
   * @see Subscription#subscribe(List)
   */
  public synchronized void subscribe(List<Subscriber<D>> subscribers) {
    allSubscribers.addAll(subscribers);
    // Iterates the whole list, not only the added ones: with 2 existing and 1 new subscriber, 3
    // updated calls are made.
    for (final Subscriber<D> subscriber : allSubscribers) {
      subscriber.updated(this);
    }
  }

  // ---------------------------------------------------------------------------

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.hp.tis.ewo.clienttools.services.request.client.cache.Subscription#unsubscribe
   * (com.hp.tis.ewo.clienttools.services.request.client.cache.Subscriber)
   */
  @Override
  public synchronized boolean unsubscribe(Subscriber<D> subscriber) {
    // Adding does not check for duplicates; remove drops only the first equal entry and returns
    // false if none exists.
    return allSubscribers.remove(subscriber);
  }

  // ---------------------------------------------------------------------------

  /**
   * Inform all the subscribers that the subscription has been modified or
   * updated. <br>
   * The subscription provider has to call this method.
   */
  @SuppressWarnings("rawtypes")
public synchronized void informSubscribers() {
    // Subscribers are notified in subscription order while the instance lock is held.
    for (final Subscriber<D> subscriber : allSubscribers) {
      subscriber.updated(this);
    }
  }

}
