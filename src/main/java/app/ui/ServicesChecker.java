/*
 * Tests whether the Google sign-in activity can be resolved here and reports the answer as an int
 * flag.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Whether the Google sign-in can run on this device.
 */
public class ServicesChecker {

    /** 1 when the sign-in screen can be opened here, 0 when it cannot. */
    public static int getServicesStatus(Activity activity) {
        Intent signIn = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent();
        // The sign-in intent is only resolved, never started, so the check opens no screen.
        return signIn.resolveActivity(activity.getPackageManager()) != null ? 1 : 0;
    }
}
