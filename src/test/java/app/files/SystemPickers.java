/*
 * Registers one DocumentsUI pick activity with Robolectric's package manager and gives it two
 * intent filters, so an intent for a folder tree and one for an openable document of any type both
 * resolve to it. install has to run before the code under test queries the package manager.
 */
package app.files;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Makes the system folder and file pickers resolvable, as on a device that has them. */
public class SystemPickers {

    public static void install() throws Exception {
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(picker);
        IntentFilter folders = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE);
        folders.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(picker, folders);
        IntentFilter files = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT, "*/*");
        files.addCategory(Intent.CATEGORY_DEFAULT);
        files.addCategory(Intent.CATEGORY_OPENABLE);
        pm.addIntentFilterForActivity(picker, files);
    }
}
