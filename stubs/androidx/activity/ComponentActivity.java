/*
 * Stand-in for androidx.activity.ComponentActivity (androidx activity library, not served by the
 * registries this project reaches). The app's screens only use it as their Activity base class.
 */
package androidx.activity;

import android.app.Activity;

/**
 * An Activity base class; the app calls no androidx-only member on it.
 */
public class ComponentActivity extends Activity {
}
