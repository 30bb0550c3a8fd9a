package com.hp.tis.ewo.clienttools.services;

/**
 * Holds the id of the user this client runs for, so that code without a reference to the caller
 * (e.g. downloads) can name the user.
 */
public class CurrentClientUserIdService {
    /**
     * There is one shared instance, made when the class loads. The accessors are synchronized, so
     * a set value is seen by every thread.
     */
    private static final CurrentClientUserIdService instance = new CurrentClientUserIdService();

    private String userId = null;

    public static CurrentClientUserIdService getInstance() {
        return instance;
    }

    public synchronized void setUserId(String aUserId) {
        userId = aUserId;
    }

    public synchronized String getUserId() {
        return userId;
    }
}
