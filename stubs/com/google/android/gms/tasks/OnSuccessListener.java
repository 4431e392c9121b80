/*
 * Stand-in for com.google.android.gms.tasks.OnSuccessListener (Google Play services, not served by
 * the registries this project reaches).
 */
package com.google.android.gms.tasks;

/**
 * Told the result of a task that succeeded.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
