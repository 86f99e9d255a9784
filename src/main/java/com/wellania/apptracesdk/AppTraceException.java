/*
 * Checked exception type carrying a message and an optional cause.
 */
package com.wellania.apptracesdk;

public class AppTraceException extends Exception {
    public AppTraceException(String msg) {
        super(msg);
    }

    public AppTraceException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
