/*
 * Static native entry points for registry access, each taking a root hive as an int plus a key
 * path, with RegistryKey as the object-level front end. The class initialiser loads the native
 * library, so the first use fails if loading fails.
 */
package com.hp.tis.ewo.common.win32;

public class Registry {
    static {
        Hpwin32DllLoader.loadLibrary();
    }


    protected static native boolean keyExists(int hive, String keyName);

    protected static native int keyCreate(int hive, String keyName);

    protected static native int keyDelete(int hive, String keyName, boolean doBroadcast);

    protected static native boolean keyHasSubKeys(int hive, String keyName);

    protected static native void keyDeleteValue(int hive, String keyName, String valueName, boolean doBroadcast);

    protected static native boolean keyHasValues(int hive, String keyName);

    protected static native boolean keyHasValue(int hive, String keyName, String valueName);

    protected static native int keyGetValueType(int hive, String keyName, String valueName);

    protected static native Object keyGetValue(int hive, String keyName, String valueName);

    /**
     * RegistryKey does not check the results of keyCreate, keyDelete or keySetValue.
     */
    protected static native Object keySetValue(int hive, String keyName, String valueName, int aType, Object aValue,
            boolean doBroadcast);


    public static native void broadcastUpdate();
}
