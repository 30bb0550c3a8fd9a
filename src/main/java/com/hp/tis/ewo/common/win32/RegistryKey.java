/*
 * Binds a root hive and a key path and forwards every operation to the matching native Registry
 * method, passing the hive's int value. Nothing is cached: each call goes to the registry, and the
 * key need not exist when the object is built.
 */
package com.hp.tis.ewo.common.win32;

public class RegistryKey {
  private RootHive hive = null;
  private String path = null;

  public RegistryKey(RootHive aHive, String aPath) {
    this.hive = aHive;
    this.path = aPath;
  }


  public boolean exists() {
    return Registry.keyExists(hive.getValue(), path);
  }

  /**
   * The result of the native create is discarded, so success is not reported here.
   */
  public void create() throws RegistryException {
    Registry.keyCreate(hive.getValue(), path);
  }

  /**
   * This overload, like the no-flag deleteValue and setValue, passes doBroadcast false.
   */
  public void delete() throws RegistryException {
    Registry.keyDelete(hive.getValue(), path, false);
  }

  public void delete(boolean doBroadcast) throws RegistryException {
      Registry.keyDelete(hive.getValue(), path, doBroadcast);
    }

  public boolean hasValue(String aValue) throws RegistryException {
      return Registry.keyHasValue(hive.getValue(), path, aValue);
    }


  public boolean hasValues() throws RegistryException {
      return Registry.keyHasValues(hive.getValue(), path);
    }

  public boolean hasSubKeys() throws RegistryException {
      return Registry.keyHasSubKeys(hive.getValue(), path);
    }


  public void deleteValue(String aValue) throws RegistryException {
      Registry.keyDeleteValue(hive.getValue(), path, aValue, false);
    }

  public void deleteValue(String aValue, boolean doBroadcast) throws RegistryException {
        Registry.keyDeleteValue(hive.getValue(), path, aValue, doBroadcast);
      }


  public Object getValue(String aValue) throws RegistryException {
    return Registry.keyGetValue(hive.getValue(), path, aValue);
  }

  public ValueType getValueType(String aValue) throws RegistryException {
    // The native int type code is mapped back to a ValueType constant.
    int valueType = Registry.keyGetValueType(hive.getValue(), path, aValue);
    return ValueType.getValueType(valueType);
  }

  public void setValue(String aValue, ValueType aType, Object aData, boolean doBroadcast) throws RegistryException {
    // aType is passed as its int code; the native return value is discarded.
    Registry.keySetValue(hive.getValue(), path, aValue, aType.getValue(), aData, doBroadcast);
  }

  public void setValue(String aValue, ValueType aType, Object aData) throws RegistryException {
    setValue(aValue, aType, aData, false);
  }
}
