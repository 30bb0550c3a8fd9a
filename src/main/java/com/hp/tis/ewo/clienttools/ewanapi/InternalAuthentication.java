package com.hp.tis.ewo.clienttools.ewanapi;

import com.hp.tis.ewo.clienttools.connectivity.http.UrlGenerator;
import com.hp.tis.ewo.ewanapi.api.AuthenticationCheckData;
import com.hp.tis.ewo.ewanapi.api.BasicAuthentication;
import com.hp.tis.ewo.ewanapi.api.ExternalCallInterface;
import com.hp.tis.ewo.ewanapi.api.IAuthentication;
import com.hp.tis.ewo.ewanapi.api.IRuntimeConfiguration;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.net.URL;

// extends the default mechanism
public class InternalAuthentication extends BasicAuthentication implements
        IAuthentication {
    /**
     * The universal logger.
     */
    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(InternalAuthentication.class);
    
    /**
     * The AccessGatewayURL the start URLs are derived from.
     */
    URL url = null;
    
    
    public InternalAuthentication() {
        
    }
    
    public InternalAuthentication(URL anAccessGatewayURL) {
        this.url = anAccessGatewayURL;
    }
    
    /**
     * Builds the application start URL from the AccessGatewayURL, dropping the
     * license parameter and adding the start flag and the application id.
     */
    @Override
    public void calculateURLs(IRuntimeConfiguration aConfiguration, AuthenticationCheckData dataToBeCompleted, boolean isFallback) {
        // Background calls are left to the superclass, which sets their start URLs.
        if (dataToBeCompleted.isBackground()) {
            logger.debug("This is a background call. Calling super() method to handle background calls.");
            super.calculateURLs(aConfiguration, dataToBeCompleted, false);
            return;
        }
        // Parsing fails if url is still null, which is the case after the no-argument constructor.
        UrlGenerator urlGen = UrlGenerator.parse(url);
        
        urlGen.removeParameter("license");
        urlGen.addParameter("start", "true");
        // The application id is appended as its string form, so any value returned for the app
        // type ends up in the URL.
        urlGen.addParameter("appid", ""+ExternalCallInterface.getEWAAppIdFromAppType(dataToBeCompleted.getAppType()));
        String generatedUrl = null;

        try {
            // If generation fails the exception is only logged and the start URLs are set to null.
            generatedUrl = urlGen.generate().toString();

        }
        catch (Exception e) {
            logger.debug(e);
        }

        dataToBeCompleted.setApplicationStartUrl(generatedUrl);
        // The debug URL is always the same as the start URL here.
        dataToBeCompleted.setApplicationStartDebugUrl(generatedUrl);
    }
}
