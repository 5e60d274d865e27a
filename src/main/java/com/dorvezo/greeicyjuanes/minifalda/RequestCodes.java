/*
 * Counter shared by the whole process; codes start at 1, and synchronized keeps two threads
 * calling together from sharing one.
 */
package com.dorvezo.greeicyjuanes.minifalda;

/**
 * Hands out request codes for PendingIntents, a different one on each call.
 */
public final class RequestCodes {
    private static int lastCode;

    public static synchronized int nextRequestCode() {
        return ++lastCode;
    }
}
