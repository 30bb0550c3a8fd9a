/*
 * Checks the Windows registry and environment wrappers against the live registry. A user variable
 * is written, read back raw and by value type, then removed; lookups of a missing key and missing
 * variables are checked too.
 */
package com.hp.tis.ewo.common.win32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The registry and environment rules that the launcher and the setup program rest on.
 */
public class RegistryEnvironmentTest {

    @Test
    public void userVariablesAreStoredUnexpandedAndRemoved() throws Exception {
        assertTrue(Environment.setVariable("EWANAPI_TEST_DIR", "%ProgramFiles%\\EWANAPI", Environment.USER_ENVIRONMENT));
        // Read back still holding %ProgramFiles%: the value is not expanded when stored or read.
        assertEquals("%ProgramFiles%\\EWANAPI", Environment.getEnvironmentVariableFromRegistry("EWANAPI_TEST_DIR"));
        RegistryKey sameKeyOtherCase = new RegistryKey(RootHive.HKEY_CURRENT_USER, "ENVIRONMENT");
        // The key path and value name match in other case, and the value is stored as
        // REG_EXPAND_SZ.
        assertSame(ValueType.REG_EXPAND_SZ, sameKeyOtherCase.getValueType("ewanapi_test_dir"));

        assertTrue(Environment.removeVariable("EWANAPI_TEST_DIR", Environment.USER_ENVIRONMENT));
        assertNull(Environment.getEnvironmentVariableFromRegistry("EWANAPI_TEST_DIR"));
    }

    @Test
    public void missingKeysFailAndProcessVariablesIgnoreCase() throws Exception {
        try {
            new RegistryKey(RootHive.HKEY_LOCAL_MACHINE, "SOFTWARE\\No Such Key").getValue("x");
            fail("a value of a missing key");
        } catch (RegistryException expected) {
        }
        // Process variable lookup ignores case: "path" finds PATH.
        assertEquals(System.getenv("PATH"), Environment.getEnvironmentVariable("path"));
        assertNull(Environment.getEnvironmentVariable("EWANAPI_NO_SUCH_VARIABLE"));
    }
}
