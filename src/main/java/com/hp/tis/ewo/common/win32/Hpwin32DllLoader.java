/*
 * Loads the native hpwin library at most once, choosing a 32- or 64-bit library name from the
 * JVM's data model unless an explicit file path was set beforehand.
 */
package com.hp.tis.ewo.common.win32;

public class Hpwin32DllLoader {
  private static boolean libraryLoaded = false;
  public static final String HPWIN32_LIBRARY_NAME="hpwin32";
  public static final String HPWIN64_LIBRARY_NAME="hpwin64";
  private static String libraryPath = null;

  public static synchronized void loadLibrary() {
    // The flag is set only after a successful load, so a failed load throws and the next call
    // tries again.
    if(!libraryLoaded) {
        if(libraryPath == null) {
            System.loadLibrary(getHPWinLibraryName());
        } else {
            System.load(libraryPath);
        }
        libraryLoaded = true;
    }
  }


  /**
   * WARNING: THIS HAS TO BE DONE BEFORE loadLibrary() - IT HAS NO EFFECT ONCE
   * THE LIBRARY IS LOADED!!!
   *
   * @param aLibraryPath
   */
  public static synchronized void setLibraryPath(String aLibraryPath) {
      libraryPath = aLibraryPath;
  }

  public static synchronized boolean isLibraryLoaded() {
    return libraryLoaded;
  }

  public static String getHPWinLibraryName() {
      // Any value other than "64", including a missing property (default "?"), selects the 32-bit
      // name.
      if(System.getProperty("sun.arch.data.model", "?").equals("64")) {
          return HPWIN64_LIBRARY_NAME;
      } else {
          return HPWIN32_LIBRARY_NAME;
      }
  }

  public static String getHPWinDllName() {
      return getHPWinLibraryName() + ".dll";
  }
}
