/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Play services, not
 * served by the registries this project reaches). A result Intent that carries an account name
 * (AccountManager.KEY_ACCOUNT_NAME, as the account chooser returns it) signs in; any other fails.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Entry point of the sign-in.
 */
public class GoogleSignIn {
    /** Account type of Google accounts. */
    static final String ACCOUNT_TYPE = "com.google";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The signed-in account from the sign-in screen's result, or the failure. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String accountName = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (TextUtils.isEmpty(accountName)) {
            // A plain Exception here; the library fails this task with an ApiException that
            // carries a status code.
            return Tasks.forException(new Exception("No account was chosen"));
        }
        return Tasks.forResult(new GoogleSignInAccount(accountName));
    }
}
