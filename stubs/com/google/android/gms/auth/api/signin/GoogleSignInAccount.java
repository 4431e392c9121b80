/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Play services,
 * not served by the registries this project reaches): the signed-in Google account.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * A signed-in account, known by its name.
 */
public class GoogleSignInAccount {
    private final String accountName;

    GoogleSignInAccount(String accountName) {
        this.accountName = accountName;
    }

    public Account getAccount() {
        // Never null here, unlike the library, which can return null when the account has no
        // email.
        return new Account(accountName, GoogleSignIn.ACCOUNT_TYPE);
    }
}
