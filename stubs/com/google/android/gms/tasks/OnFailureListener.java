/*
 * Stand-in for com.google.android.gms.tasks.OnFailureListener (Google Play services, not served by
 * the registries this project reaches).
 */
package com.google.android.gms.tasks;

/**
 * Told the exception of a task that failed.
 */
public interface OnFailureListener {
    void onFailure(Exception e);
}
