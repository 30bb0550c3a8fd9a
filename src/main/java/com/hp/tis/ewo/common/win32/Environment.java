/*
 * Reads, expands and writes Windows environment variables, and reports host and computer names.
 * Reads go through a native lookup, or through two RegistryKey objects: the current user's
 * Environment key and the machine-wide Session Manager Environment key. Writes and removals pick
 * one of those two keys by namespace flag. Written values are stored as REG_EXPAND_SZ. Inside a
 * terminal session, the name lookups defer to TerminalServer and return the client name.
 */
package com.hp.tis.ewo.common.win32;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.net.InetAddress;

public class Environment {
    private static final UniversalLogService  logger = UniversalLoggerFactory.getLogger(Environment.class);
    
    protected static final RegistryKey userEnv = new RegistryKey(RootHive.HKEY_CURRENT_USER, "Environment");
    protected static final RegistryKey systemEnv = new RegistryKey(RootHive.HKEY_LOCAL_MACHINE, "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment");

    /**
     * Namespace flags for setVariable and removeVariable; any value other than SYSTEM_ENVIRONMENT
     * selects the user key.
     */
    public final static int USER_ENVIRONMENT  = 0x01;
    public final static int SYSTEM_ENVIRONMENT = 0x02;

    static {
        try {
            Hpwin32DllLoader.loadLibrary();
        } catch(Exception ex) {
            // a missing native library is ignored here
        }
    }

  /**
   * NATIVE
   */
  public static native String getEnvironmentVariable(String name);


  /**
   * Looks in the user key first and falls back to the system key only when the user lookup
   * returned null or threw. Every exception is swallowed, including a failed cast of a non-String
   * value, so null means the name was not found in either key.
   */
  public static String getEnvironmentVariableFromRegistry(String name) {
    String value = null;

    try {
      value = (String)userEnv.getValue(name);
    } catch(Exception ex) {
    }
    if(value == null) {
      try {
        value = (String)systemEnv.getValue(name);
      } catch(Exception ex) {
      }
    }
    return value;
  }

    // Expands %NAME% references; an unknown variable leaves the rest of the string unexpanded.
    public static String replaceEnvironmentVariables(String aFileName) {
        if(aFileName != null) {
            int startIndex = aFileName.indexOf('%');
            if(startIndex >= 0) {
                // Only the first %...% pair is handled at this level; text before it is kept as
                // is, and a lone % with no closing partner leaves the string unchanged.
                int endIndex = aFileName.indexOf('%', startIndex + 1);
                if(endIndex > startIndex) {
                    String varName = aFileName.substring(startIndex + 1, endIndex);
                    String var = getEnvironmentVariable(varName);
                    if(var != null) {
                        // Recursion expands later references in the remainder only. Example:
                        // "%TEMP%\a\%X%" with TEMP = C:\T and X unknown gives "C:\T\a\%X%".
                        String tail = replaceEnvironmentVariables(aFileName.substring(endIndex + 1));
                        aFileName = aFileName.substring(0, startIndex) + var + tail;
                    }
                }
            }
        }
        return aFileName;
  }


  public static String getRealClientName() {
      String hostName = null;
      // Inside a terminal session the client name from TerminalServer is returned; otherwise a
      // failed local host lookup leaves null.
      if (TerminalServer.getInstance().isTerminalServer()) {
          return TerminalServer.getInstance().getClientName();
      }
      try {
          hostName = InetAddress.getLocalHost().getHostName();
      } catch (Exception ex) {}
      return hostName;
  }


    public static String getComputerName() {
        if (TerminalServer.getInstance().isTerminalServer()) {
            return TerminalServer.getInstance().getClientName();
        }
        // Outside a terminal session this is the native lookup of COMPUTERNAME, which may return
        // null.
        return getEnvironmentVariable("COMPUTERNAME");
    }


    public static boolean setVariable(String aVariable, String aValue, int aNamespace, boolean doBroadcast) {
        boolean success = true;
        RegistryKey aKey = userEnv;

        // A null name becomes the empty value name so the registry call always receives a string.
        if(aVariable==null) {
          aVariable = "";
        }
        if(aNamespace == SYSTEM_ENVIRONMENT) {
            aKey = systemEnv;
        }
        try {
            // The key is created first when missing so the write has a place to go.
            if(!aKey.exists()) {
                aKey.create();
            }
            // REG_EXPAND_SZ keeps %...% references in the value for later expansion. Only a
            // RegistryException turns into false; other exceptions propagate.
            aKey.setValue(aVariable, ValueType.REG_EXPAND_SZ, aValue, doBroadcast);
        } catch(RegistryException ex) {
            success = false;
        }
        return success;
    }

    /**
     * This overload always broadcasts the change.
     */
    public static boolean setVariable(String aVariable, String aValue, int aNamespace) {
        return setVariable(aVariable, aValue, aNamespace, true);
    }


    public static boolean removeVariable(String aVariable, int aNamespace) {
        return removeVariable(aVariable, aNamespace, true);
    }

    public static boolean removeVariable(String aVariable, int aNamespace, boolean doBroadcast) {
        boolean success = true;
        RegistryKey aKey = userEnv;

        if(aNamespace == SYSTEM_ENVIRONMENT) {
            aKey = systemEnv;
        }
        try {
            // A missing key means there is nothing to remove, which counts as success; an absent
            // value is likewise not treated as an error.
            if(!aKey.exists()) {
                return true;
            }
            if(aKey.hasValue(aVariable)) {
                aKey.deleteValue(aVariable, doBroadcast);
            }
        } catch(RegistryException ex) {
            success = false;
        }
        return success;
    }

    /**
     * Useful after several changes made with doBroadcast false, as main does.
     */
    public static void broadcastUpdate() {
        Registry.broadcastUpdate();
    }

    /**
     * Manual exercise: clears a test variable in both namespaces, writes it twice to each without
     * broadcasting, removes it again and broadcasts once at the end.
     */
    public static void main(String[] args) {
        logger.info("Host name: " + Environment.getRealClientName());
        logger.info("Computername: " + Environment.getComputerName());
        logger.info("" + Environment.removeVariable("AUTOLINE_8.2", Environment.USER_ENVIRONMENT, false));
        logger.info("" + Environment.removeVariable("AUTOLINE_8.2", Environment.SYSTEM_ENVIRONMENT, false));
        Environment.setVariable("AUTOLINE_8.2", "1", Environment.USER_ENVIRONMENT, false);
        Environment.setVariable("AUTOLINE_8.2", "2", Environment.SYSTEM_ENVIRONMENT, false);
        Environment.setVariable("AUTOLINE_8.2", "3", Environment.USER_ENVIRONMENT, false);
        Environment.setVariable("AUTOLINE_8.2", "4", Environment.SYSTEM_ENVIRONMENT, false);
        logger.info("" + Environment.removeVariable("AUTOLINE_8.2", Environment.USER_ENVIRONMENT, false));
        logger.info("" + Environment.removeVariable("AUTOLINE_8.2", Environment.SYSTEM_ENVIRONMENT, false));
        broadcastUpdate();
    }

    public static boolean isClientOn64BitWindows() {
        // A non-empty PROGRAMFILES(X86) variable is taken as the sign of 64-bit Windows; null or
        // empty yields false.
        String x86 = getEnvironmentVariable("PROGRAMFILES(X86)");
        if(x86 != null && x86.length() >= 1) {
            return true;
        }
        return false;
    }
}
