/*
 * Stand-in for Google's precondition helper, which is not served: rejects null.
 */
package com.google.android.gms.common.internal;

public final class b {
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
