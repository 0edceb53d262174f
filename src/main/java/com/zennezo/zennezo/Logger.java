/*
 * Static logging helpers pass priority, tag and message to a native log function from the
 * "zennezo" library, which is loaded when the class initializes. The trace variants append the
 * throwable's stack trace after a newline, and check defers to the ZennezoActivity instance.
 */
package com.zennezo.zennezo;

import android.util.Log;

public class Logger {
    public static int debug(String tag, String msg)
    {
        return log(Log.DEBUG, tag, msg);
    }

    public static int debugWithTrace(String tag, String msg, Throwable t)
    {
        return log(Log.DEBUG, tag, msg + '\n' + getStackTraceString(t));
    }

    public static int errorWithTrace(String tag, String msg, Throwable t)
    {
        return log(Log.ERROR, tag, msg + '\n' + getStackTraceString(t));
    }

    /**
     * Implemented in the native library loaded in the static block.
     */
    public static native int log(int priority, String tag, String msg);

    public static boolean check(String key)
    {
        return ZennezoActivity.getInstance().check(key);
    }

    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }

    static
    {
        System.loadLibrary("zennezo");
    }
}
