package app.defaults;

/**
 * Created by StorageManager.initDatabase while it writes the default settings; it holds no values
 * of its own.
 */
public class Defaults {
}
