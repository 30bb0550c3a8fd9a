package com.hp.tis.ewo.common.win32;

/**
 * Fixed set of registry value types; the private constructor keeps the list closed.
 */
public final class ValueType {
    private final String name;
    private final int value;

    private ValueType(String name, int value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The Windows type code passed to native registry calls.
     */
    protected int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * These are the Windows registry type codes 1 and 2.
     */
    public static final ValueType REG_SZ = new ValueType("REG_SZ", 1);
    public static final ValueType REG_EXPAND_SZ = new ValueType("REG_EXPAND_SZ", 2);

    /**
     * The constant for a native type code; null for a code that has none.
     */
    public static ValueType getValueType(int aType) {
        // Lookup is by code only; the codes differ between constants.
        if (aType == REG_SZ.value) {
            return REG_SZ;
        }
        if (aType == REG_EXPAND_SZ.value) {
            return REG_EXPAND_SZ;
        }
        // Callers must check for null, as codes not listed here have no constant.
        return null;
    }
}
