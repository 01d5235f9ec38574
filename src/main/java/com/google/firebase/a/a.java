package com.google.firebase.a;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.internal.aj;

/**
 * Wraps an aj instance; every logged event is forwarded through it, so one instance per
 * measurement service is shared.
 */
public final class a {
    private final aj a;

    public static class c {
    }

    public static class b {
    }

    public static class a_2 {
    }

    public a(aj measurementService) {
        // Rejects a missing service up front so later event calls never see an empty field.
        com.google.android.gms.common.internal.b.a(measurementService);
        this.a = measurementService;
    }

    public static a a(Context internalContext) {
        return aj.a(internalContext).n();
    }

    public void a(String fullyQualifiedEventName, Bundle payload) {
        this.a.m().a(fullyQualifiedEventName, payload);
    }
}
