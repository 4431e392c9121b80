/*
 * Stand-in for com.google.android.gms.common.api.Scope (Google Play services, not served by the
 * registries this project reaches): an OAuth scope named by its URL. The stand-in's sign-in asks
 * for no scope, so the name is not kept.
 */
package com.google.android.gms.common.api;

/**
 * One OAuth scope.
 */
public class Scope {

    public Scope(String scopeUri) {
    }
}
