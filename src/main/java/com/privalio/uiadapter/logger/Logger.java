/*
 * Thin wrapper over Android Log that writes debug lines under one fixed tag.
 */
package com.privalio.uiadapter.logger;

import android.util.Log;

public class Logger {

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    //打印调用者的方法名
    public void beginMethod() {
        // Index 0 is beginMethod itself, so index 1 is the method that called it.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(tag, caller.getClassName() + "." + caller.getMethodName());
    }

    public void d(String msg) {
        Log.d(tag, msg);
    }
}
