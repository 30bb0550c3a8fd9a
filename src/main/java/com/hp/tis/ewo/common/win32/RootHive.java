/*
 * A closed set of registry root hives, each pairing a display name with the int value handed to
 * native code. The private constructor limits instances to the constants below, so reference
 * comparison identifies a hive.
 */
package com.hp.tis.ewo.common.win32;

public final class RootHive {
    private final String name;
    private final int value;

    private RootHive(String name, int value) {
        this.name = name;
        this.value = value;
    }
    /**
     * Package code such as RegistryKey reads the raw value through this.
     */
    protected int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }

    public static final RootHive HKEY_CLASSES_ROOT = new RootHive("HKEY_CLASSES_ROOT", (int)0x80000000);
    public static final RootHive HKEY_CURRENT_USER = new RootHive("HKEY_CURRENT_USER", (int)0x80000001);
    public static final RootHive HKEY_LOCAL_MACHINE = new RootHive("HKEY_LOCAL_MACHINE", (int)0x80000002);
    public static final RootHive HKEY_USERS = new RootHive("HKEY_USERS", (int)0x80000003);
    public static final RootHive HKEY_CURRENT_CONFIG = new RootHive("HKEY_CURRENT_CONFIG", (int)0x80000005);
    public static final RootHive HKEY_PERFORMANCE_DATA = new RootHive("HKEY_PERFORMANCE_DATA", (int)0x80000004);
    public static final RootHive HKEY_DYN_DATA = new RootHive("HKEY_DYN_DATA", (int)0x80000006);
}
