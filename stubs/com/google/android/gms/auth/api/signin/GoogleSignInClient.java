/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Play services,
 * not served by the registries this project reaches): its sign-in screen is the system account
 * chooser for Google accounts.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

/**
 * Gives the Intent that lets the user pick the account to sign in with.
 */
public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    /** The account chooser; its result Intent carries the chosen account's name. */
    @SuppressWarnings("deprecation")
    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null,
                new String[] {GoogleSignIn.ACCOUNT_TYPE}, false, null, null, null, null);
    }
}
