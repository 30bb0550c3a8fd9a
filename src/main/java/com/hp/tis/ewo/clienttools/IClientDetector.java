package com.hp.tis.ewo.clienttools;

/**
 * Interface detects information about an Client outside of the Browser
 */
public interface IClientDetector
{
    /**
     * Interface fields are implicitly public, static and final.
     */
    public String Compact2String = "Compact2";
    public String Compact3String = "Compact3";
    public String Compact4String = "Compact4";

    public boolean isStarDiagnosis();
    public String getStarDiagnosisIdentification();
}
