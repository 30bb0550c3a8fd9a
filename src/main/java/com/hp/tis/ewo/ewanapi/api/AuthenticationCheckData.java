/*
 * Holds the inputs for one authentication check: the start URLs, locale, background flag, pipe
 * name, application type and cookie name/value slots. ApplicationStarter builds a new one on every
 * check, reads its debug URL for log lines, and passes it either directly to the in-process
 * checker or, when the authenticator process asks for request info, serialized with
 * ObjectSerializationHelper over the inner channel.
 */
package com.hp.tis.ewo.ewanapi.api;

import java.io.Serializable;

/**
 * Every field must stay serializable, since the whole object is written as a message to another
 * process.
 */
public class AuthenticationCheckData implements Serializable
{
    private String applicationStartUrl = null;
// The SSO URL is null, as long it is not supposed to be used !!
    private String applicationStartSSOUrl = null;
    private String applicationStartDebugUrl = null;

    private String locale = null;
    private boolean isBackground = false;
    private String pipename = null;
    private int appType = 0;

    /**
     * Neither constructor sets the cookie fields; they change only through their setters.
     */
    private String siteminderCookieName = null;
    private String siteminderCookieValue = null;
    
    /**
     * Leaves every string null, the background flag false and the application type 0.
     */
    public AuthenticationCheckData()
    {
    }
    
    public AuthenticationCheckData(IRuntimeConfiguration aConfiguration, IAuthentication anAuthentication,
                                    boolean useFallback, boolean isBackgroundCall, int appType, String aPipeName, String aLocaleString)
    {
        // The plain fields are set before calculateURLs, so the authentication already sees the
        // background flag, type, pipe name and locale on the object it fills.
        setBackground(isBackgroundCall);
        setAppType(appType);
        setPipename(aPipeName);
        setLocale(aLocaleString);
        // Fills the start URLs, choosing the fallback server when useFallback is true; a null
        // anAuthentication throws NullPointerException here.
        anAuthentication.calculateURLs(aConfiguration, this, useFallback);
    }
    
    /**
     * Sets only the three URLs and the locale; background stays false, pipename null and appType
     * 0.
     */
    public AuthenticationCheckData(String anApplicationStartUrl, String anApplicationStartSSOUrl,
                                    String anApplicationStartDebugUrl, String aLocale)
    {
        setApplicationStartUrl(anApplicationStartUrl);
        setApplicationStartSSOUrl(anApplicationStartSSOUrl);
        setApplicationStartDebugUrl(anApplicationStartDebugUrl);
        setLocale(aLocale);
    }        

    public String getApplicationStartDebugUrl()
    {
        return applicationStartDebugUrl;
    }

    public void setApplicationStartDebugUrl(String applicationStartDebugUrl)
    {
        this.applicationStartDebugUrl = applicationStartDebugUrl;
    }

    public String getApplicationStartUrl()
    {
        return applicationStartUrl;
    }

    public void setApplicationStartUrl(String applicationStartUrl)
    {
        this.applicationStartUrl = applicationStartUrl;
    }

    public String getLocale()
    {
        return locale;
    }

    public void setLocale(String locale)
    {
        this.locale = locale;
    }

    public boolean isBackground()
    {
        return isBackground;
    }

    public void setBackground(boolean isBackground)
    {
        this.isBackground = isBackground;
    }

    public int getAppType()
    {
        return appType;
    }

    public void setAppType(int appType)
    {
        this.appType = appType;
    }

    public String getPipename()
    {
        return pipename;
    }

    public void setPipename(String pipename)
    {
        this.pipename = pipename;
    }

    /**
     * @return the applicationStartSSOUrl
     */
    public String getApplicationStartSSOUrl()
    {
        return applicationStartSSOUrl;
    }

    /**
     * @param applicationStartSSOUrl the applicationStartSSOUrl to set
     */
    public void setApplicationStartSSOUrl(String applicationStartSSOUrl)
    {
        this.applicationStartSSOUrl = applicationStartSSOUrl;
    }

    public String getSiteminderCookieName()
    {
        return siteminderCookieName;
    }

    public void setSiteminderCookieName(String siteminderCookieName)
    {
        this.siteminderCookieName = siteminderCookieName;
    }

    public String getSiteminderCookieValue()
    {
        return siteminderCookieValue;
    }

    public void setSiteminderCookieValue(String siteminderCookieValue)
    {
        this.siteminderCookieValue = siteminderCookieValue;
    }
}
