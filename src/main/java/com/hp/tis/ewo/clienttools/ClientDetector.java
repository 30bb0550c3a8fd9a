/*
 * Tells whether the machine is a diagnosis system, and which variant, by testing registry keys
 * under HKEY_LOCAL_MACHINE. isStarDiagnosis checks the shared key in sdPath, while
 * getStarDiagnosisIdentification builds its own subkey paths and does not consult sdPath. Both
 * methods turn any Throwable from registry access into a logged error and the negative answer,
 * false or null, so callers never see an exception.
 */
package com.hp.tis.ewo.clienttools;

import com.hp.tis.ewo.common.win32.RegistryKey;
import com.hp.tis.ewo.common.win32.RootHive;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

/**
 * This is the default implementation of IClientDetector. 
 * <br/>it identifies client systems by registry queries.
 */
public class ClientDetector
    implements IClientDetector
{
    private static final UniversalLogService logger =
        UniversalLoggerFactory.getLogger(ClientDetector.class);

    /**
     * Built once when the class loads and shared by every instance and subclass.
     */
    protected static final RegistryKey sdPath =
        new RegistryKey(
            RootHive.HKEY_LOCAL_MACHINE,
            "SOFTWARE\\STAR DIAGNOSE");

    /**
     * @see IClientDetector#isStarDiagnosis()
     */
    public boolean isStarDiagnosis()
    {
        try
        {
            return sdPath.exists();
        }
        catch (Throwable ex)
        {
            logger.error(
                "Problem detecting client type, assuming this device is no diagnose system: " + ex,
                ex);
            return false;
        }
    }

    /**
     * @see IClientDetector#getStarDiagnosisIdentification()
     */
    public String getStarDiagnosisIdentification()
    {
        try
        {
            // Subkeys are tried in the order COMPACT2, COMPACT3, COMPACT4 and the first one
            // present decides; if both COMPACT2 and COMPACT4 exist, the COMPACT2 constant is
            // returned.
            RegistryKey registryEntry =
                new RegistryKey(
                    RootHive.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\STAR DIAGNOSE\\COMPACT2");
            if (registryEntry.exists())
                return Compact2String;
            registryEntry =
                new RegistryKey(
                    RootHive.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\STAR DIAGNOSE\\COMPACT3");
            if (registryEntry.exists())
                return Compact3String;
            registryEntry =
                new RegistryKey(
                    RootHive.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\STAR DIAGNOSE\\COMPACT4");
            if (registryEntry.exists())
                return Compact4String;

            // Null means none of the three subkeys exists, the same answer as a registry failure
            // below.
            return null;
        }
        catch (Throwable ex)
        {
            logger.error(
                "Problem detecting client type, assuming this device is no diagnose system: " + ex,
                ex);
            return null;
        }

    }
}
