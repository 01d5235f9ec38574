/*
 * Gives each screen a Firebase Analytics instance, created in onCreate, and two helpers that log
 * events through it. trackContentType wraps a content type in a bundle and logs it as a "click"
 * event.
 */
package com.dorrinor.swapstyle;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BaseActivity extends Activity {

    private FirebaseAnalytics analytics;

    protected void trackContentType(String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", contentType);

        logEvent("click", bundle);
    }

    protected void logEvent(String event, Bundle bundle) {
        // onCreate must have run before this is called, since the analytics field stays null until
        // then.
        this.analytics.logEvent(event, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.analytics = FirebaseAnalytics.getInstance(this);
    }
}
