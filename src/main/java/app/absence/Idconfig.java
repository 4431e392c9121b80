/*
 * Two hooks that take a Context and return at once, without touching it or the database.
 */
package app.absence;

import android.content.Context;

/**
 * Called by StorageManager.initDatabase once every table exists. Nothing in the app keeps an id
 * configuration apart from the tables themselves, so there is nothing to set up or refresh.
 */
public class Idconfig {

    public static void initialize(Context context) {
    }

    public static void refresh(Context context) {
    }
}
