/*
 * Asks the cookie engine whether the server wants a cookie left for the workshop, writing it if so
 * and removing any existing one otherwise. set must be called first. Exceptions are not caught
 * here and reach the caller.
 */
package com.hp.tis.ewo.clienttools.trigger;

import com.hp.tis.ewo.clienttools.services.UrlHelper;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.setup.cookie.CookieEngine;

public class CookieTrigger implements TriggerInterface {

    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(CookieTrigger.class);
    private UrlHelper urlInfo;
    private String workshopId;

    public void set(UrlHelper urlInfo, String workshopId) {
        this.urlInfo = urlInfo;
        this.workshopId = workshopId;
    }

    public void execute() {

        CookieEngine cEngine = new CookieEngine(urlInfo, workshopId);
        logger.debug("Start of cookie check ...");

        if (!cEngine.shouldLeaveCookie(workshopId)) {
            logger.debug("No cookie as server does not want this. Removing any EWANAPI cookie.");
            cEngine.removeCookie();
            return;
        }
        logger.debug("Server triggered to leave a cookie.");
        // The end-of-check message is logged only on the write path, because the removal path
        // returns early.
        cEngine.writeCookie();
        logger.debug("End of cookie check ...");
    }
}
