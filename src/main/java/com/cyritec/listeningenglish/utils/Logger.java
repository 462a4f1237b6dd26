/*
 * Thin wrappers over android.util.Log that log at debug, error or info level only while
 * LogConfig.debugEnabled is true. The caller still builds each message string when logging is off.
 */
package com.cyritec.listeningenglish.utils;

import android.util.Log;

public class Logger {
    public static void logDebug(String tag, String msg) {
        if (LogConfig.debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void logError(String tag, String msg) {
        if (LogConfig.debugEnabled) {
            Log.e(tag, msg);
        }
    }

    public static void logErrorWithThrowable(String tag, String msg, Throwable tr) {
        if (LogConfig.debugEnabled) {
            Log.e(tag, msg, tr);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (LogConfig.debugEnabled) {
            Log.i(tag, msg);
        }
    }

}
