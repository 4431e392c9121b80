/*
 * Stand-in for com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
 * (google-api-client-android, whose token calls need Google Play services that no registry this
 * project reaches serves): a credential usable wherever the Google API clients take an
 * HttpRequestInitializer. It holds no token, so a request it initialises goes out without
 * authorization.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

/**
 * What a Google API client initialises its requests with.
 */
public class GoogleAccountCredential implements HttpRequestInitializer {
    private GoogleAccountCredential() {
    }

    /** A credential for these OAuth 2.0 scopes; with no token to ask for, the scopes are not kept. */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    /** With no token to ask for, requests go out alike for every account: it is not kept. */
    public GoogleAccountCredential setSelectedAccount(Account account) {
        return this;
    }

    /** No token is at hand here: the request is left as it is. */
    @Override
    public void initialize(HttpRequest request) {
    }
}
