/*
 * Host configuration, not the app's: without the app's Firebase project (its google_app_id),
 * Firebase Analytics drops every event, so this one also logs each event that the app hands it
 * under the tag "FirebaseAnalytics", before handing it on.
 */
package com.dorrinor.swapstyle;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(FirebaseAnalytics.class)
public class ShadowFirebaseAnalytics {
    @RealObject
    private FirebaseAnalytics analytics;

    @Implementation
    protected void logEvent(String name, Bundle params) {
        // The Bundle is printed through its toString. A null Bundle prints as "null".
        Log.i("FirebaseAnalytics", name + " " + params);
        // The @Direct reflector reaches the real logEvent and skips this shadow. Calling
        // analytics.logEvent here would re-enter this method and recurse without end.
        reflector(Analytics.class, analytics).logEvent(name, params);
    }

    @ForType(FirebaseAnalytics.class)
    interface Analytics {
        @Direct
        void logEvent(String name, Bundle params);
    }
}
