/*
 * Creates Windows shortcut files through a native call, after checking that the target and link
 * names are non-empty. A zero result means success, and other results are mapped to exceptions.
 * Access denied is reported as AccessDeniedException, so callers can tell it apart from other
 * IOExceptions.
 */
package com.hp.tis.ewo.common.win32;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.IOException;

public class Win32File {
  private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(Win32File.class);
  /**
   * Window show modes, passed through unchanged as the mode argument; SW_NORMAL and SW_SHOWNORMAL
   * share the value 1.
   */
  public static final int SW_HIDE           = 0;
  public static final int SW_SHOWNORMAL     = 1;
  public static final int SW_NORMAL         = 1;

  protected static final int WIN_ACCESS_DENIED = 5;
  protected static final int WIN_PATH_NOT_FOUND = 3;


  static {
    Hpwin32DllLoader.loadLibrary();
  }


  private static native int winCreateShortcut(String targetFile, String targetArgs, String linkFile, String linkDescription, String currentDir, int mode);

  public static void createShortcut(String targetFile, String targetArgs, String linkFile, String linkDescription, String currentDir, int mode) throws IOException {
      // A null or empty target or link name is rejected with an unchecked IllegalArgumentException
      // before any native call. The arguments, description and directory are not checked.
      if ((targetFile == null) || targetFile.length() == 0)
          throw new IllegalArgumentException("The target file the shortcut will point to must be provided!");
      if ((linkFile == null) || linkFile.length() == 0)
          throw new IllegalArgumentException("The filename of the shortcut must be provided!");
      int err = winCreateShortcut(targetFile, targetArgs, linkFile, linkDescription, currentDir, mode);
      if (err == 0) {
          return;
      }
      // Every non-zero code other than the two named ones becomes a generic IOException that names
      // both paths.
      switch (err) {
      case WIN_PATH_NOT_FOUND:
          throw new IOException("Path invalid to create link at '" + linkFile + "'");
      case WIN_ACCESS_DENIED:
          throw new AccessDeniedException("Access denied for the link file: '" + linkFile + "'");
      default:
          throw new IOException("Unknown IOException creating link from '" + linkFile + "' to target file: '" + targetFile + "'");
      }
  }


  /**
   * Manual exercise that creates a shortcut with the hidden window mode and logs any exception.
   */
  public static void main(String[] args) {
      Environment.getEnvironmentVariable("windir");
      try {
          Win32File.createShortcut("C:\\Program Files\\EWANAPI\\EWANAPI.exe", "-application EPC-Net -V [registry] -S [registry]", "C:\\dbepc.lnk", "EPC FP Emulator for Autoline", "", SW_HIDE);
      } catch(Exception ex) {
          logger.error(ex, ex);
      }
  }
}
