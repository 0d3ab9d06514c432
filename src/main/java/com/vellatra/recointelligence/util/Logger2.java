/*
 * Thin wrappers over android.util.Log. di, de and dw all log at debug level, with de and dw
 * putting ERROR or WARN in front of the message, while e logs at error level.
 */
package com.vellatra.recointelligence.util;

import android.util.Log;

/** The SDK's log calls: debug info, debug error, debug warning, and error. */
public class Logger2 {
    public static void di(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void de(String tag, String msg) {
        Log.d(tag, "ERROR " + msg);
    }

    public static void dw(String tag, String msg) {
        Log.d(tag, "WARN " + msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
