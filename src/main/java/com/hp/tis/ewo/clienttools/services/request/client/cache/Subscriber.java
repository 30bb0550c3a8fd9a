/*
 * Callback that receives the Subscription whose data has changed.
 */
package com.hp.tis.ewo.clienttools.services.request.client.cache;

public interface Subscriber<D> {
    public void updated(Subscription<D> subscription);
}
