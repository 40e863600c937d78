/*
 * Unchecked exception that wraps any throwable as its cause under one fixed message.
 */
package net.lantenex.pixl.pixl;

public final class AppUncaughtException extends RuntimeException {
    public AppUncaughtException(Throwable thrown) {
        super("Unhandled app exception", thrown);
    }
}
