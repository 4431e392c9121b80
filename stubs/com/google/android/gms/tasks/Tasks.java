/*
 * Stand-in for com.google.android.gms.tasks.Tasks (Google Play services, not served by the
 * registries this project reaches): makes finished tasks.
 */
package com.google.android.gms.tasks;

/**
 * Factory of finished tasks.
 */
public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(null, e);
    }
}
