/*
 * Stand-in for Google's measurement service, which is not served: one shared instance that logs
 * every event with its name and bundle under the tag "Measurement", so events can be seen.
 */
package com.google.android.gms.measurement.internal;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class aj {
    private static aj instance;
    private com.google.firebase.a.a wrapper;

    public static synchronized aj a(Context context) {
        if (instance == null) {
            instance = new aj();
        }
        return instance;
    }

    public synchronized com.google.firebase.a.a n() {
        if (wrapper == null) {
            wrapper = new com.google.firebase.a.a(this);
        }
        return wrapper;
    }

    public aj m() {
        return this;
    }

    public void a(String name, Bundle params) {
        Log.i("Measurement", name + " " + params);
    }
}
