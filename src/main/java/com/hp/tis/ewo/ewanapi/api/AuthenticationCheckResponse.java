/*
 * Reply from the authenticator process, deserialized by ApplicationStarter: a result of 0 becomes
 * HTTP 200, any other value is returned as the code, and the JNLP file name is kept for the
 * launch.
 */
package com.hp.tis.ewo.ewanapi.api;

import java.io.Serializable;

public class AuthenticationCheckResponse implements Serializable
{
    private int result = 0;
    private String jnlpFileName = null;
    
    public AuthenticationCheckResponse(int aResult, String aJnlpFileName)
    {
        setResult(aResult);
        setJnlpFileName(aJnlpFileName);
    }

    public String getJnlpFileName()
    {
        return jnlpFileName;
    }

    public void setJnlpFileName(String jnlpFileName)
    {
        this.jnlpFileName = jnlpFileName;
    }

    public int getResult()
    {
        return result;
    }

    public void setResult(int result)
    {
        this.result = result;
    }
}
