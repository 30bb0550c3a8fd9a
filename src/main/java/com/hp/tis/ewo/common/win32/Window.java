package com.hp.tis.ewo.common.win32;

/**
 * Thin JNI layer over native top-level windows; a handle stays valid until destroyWindow.
 */
public class Window {
    static {
        // The native library has to be loaded before any native method of this class can run.
        Hpwin32DllLoader.loadLibrary();
    }

    public static native int createWindow(String title, String className, int style, int exStyle, int x, int y,
            int width, int height);

    public static native boolean showWindow(int handle, int showCommand);

    public static native boolean destroyWindow(int handle);
}
