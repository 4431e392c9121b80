/*
 * Only passes the theme resource to Dialog's two-argument constructor; it adds nothing else.
 */
package ui;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog drawn with the given theme (a dialog style resource).
 */
public class ThemedDialog extends Dialog {

    public ThemedDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
