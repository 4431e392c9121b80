/*
 * Applies the app's theming. A theme index stored in private preferences named after the package
 * picks one of two styles. Theme attributes are resolved through TypedValue into colours or
 * drawable ids for dialogs, frames, toolbars and link buttons. The helper also shows toasts, OK
 * messages and yes/no questions through AlertDialog, and reports back through a Handler.Callback
 * once the dialog closes. applyTheme(Activity) must run before the views are inflated, while
 * applyFrame and styleToolbar need those views to exist already.
 */
package app.absence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.dds2.free.LogViewActivity;
import gmin.app.reservations.dds2.free.R;

/**
 * The app's look: the theme index chosen for the app, the theme styles it selects, theme
 * attributes resolved to colours and resource ids, and the small messages and dialogs shown in
 * that theme. Theme indices below 4 select the dark theme, the others the light one.
 */
public class ThemeHelper {

    /**
     * Returns the theme index stored in the app preferences, or the default index when none is
     * stored.
     */
    public static int getThemeIndex(Context context) {
        // The preferences file is named after the package, so every caller of this helper reads
        // the same store.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // When the key is missing, the default_theme_index resource is returned and nothing is
        // written back.
        return prefs.getInt(context.getString(R.string.pref_theme_index_key),
                context.getResources().getInteger(R.integer.default_theme_index));
    }

    /** Returns the theme style selected by the stored theme index. */
    private static int themeStyle(Context context) {
        // Any index below 4, negatives included, gives the dark style. For example, index 3 gives
        // AppTheme_Dark and index 4 gives AppTheme.
        return getThemeIndex(context) < 4 ? R.style.AppTheme_Dark : R.style.AppTheme;
    }

    /** Sets the selected theme on the activity; it must run before setContentView. */
    public static void applyTheme(Activity activity) {
        // setTheme only affects views inflated afterwards.
        activity.setTheme(themeStyle(activity));
    }

    /** Gives the dialog's window the background colour of its theme. */
    public static void applyTheme(Dialog dialog) {
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(resolveColor(dialog.getContext(), android.R.attr.colorBackground)));
    }

    /** Gives the view with the given id, usually a screen's root layout, the theme's frame background. */
    public static void applyFrame(Activity activity, int viewId) {
        activity.findViewById(viewId).setBackgroundResource(resolveResourceId(activity, R.attr.frameBackground));
    }

    /** Returns the colour the current theme gives the attribute. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true for resolveRefs follows attribute references through to their final value.
        context.getTheme().resolveAttribute(attr, value, true);
        // A non-zero resourceId means the attribute points to a colour resource, which
        // ContextCompat.getColor loads as a colour int.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        // Otherwise data holds the colour literal itself. An attribute the theme lacks leaves both
        // fields at 0, so 0 is returned.
        return value.data;
    }

    /** Returns the resource id (a drawable) the current theme gives the attribute, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // This is 0 when the theme lacks the attribute or gives it a literal value instead of a
        // resource.
        return value.resourceId;
    }

    /** Sets the text appearance style on a text view or button. */
    public static void applyTextStyle(Context context, TextView view, int style) {
        view.setTextAppearance(context, style);
    }

    /** Styles a button as a link: underlined, in the theme's active item colour. */
    public static void styleButton(Activity activity, Button button) {
        // OR-ing keeps the button's existing paint flags and only adds underlining.
        button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        button.setTextColor(resolveColor(activity, R.attr.activeItemColor));
    }

    /** Colours the toolbar view with the given id in the theme's title colour. */
    public static void styleToolbar(Activity activity, int toolbarId) {
        activity.findViewById(toolbarId).setBackgroundColor(resolveColor(activity, R.attr.windowTitleBackgroundColor));
    }

    /** Shows the help text of the settings screen, with a button that opens the log viewer. */
    public static void openHelp(final Activity activity) {
        // OK has no listener and only closes the dialog. The neutral button starts LogViewActivity
        // from the same activity.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.help_title)
                .setMessage(R.string.help_settings)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.RsvPrint_list_Log, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, LogViewActivity.class));
                    }
                })
                .show();
    }

    /** Shows the text in a toast. */
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /** Shows a message with an OK button. */
    public static void showMessage(Context context, String text) {
        showMessage(context, text, null, null);
    }

    /**
     * Shows a message with an OK button. With details, text is the title and details the message;
     * without, text is the message. The callback, if any, runs once the dialog is closed.
     */
    public static void showMessage(Context context, String text, String details, final Handler.Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // For example, text "Error" with details "Disk full" gives title Error and message Disk
        // full. With null details, the same text becomes the message and there is no title.
        if (details != null) {
            builder.setTitle(text);
            builder.setMessage(details);
        } else {
            builder.setMessage(text);
        }
        // With a null listener, OK just dismisses the dialog, which then reaches the dismiss
        // listener below.
        builder.setPositiveButton(android.R.string.ok, null);
        // The dismiss listener runs however the dialog closes, whether by OK, the back key or an
        // outside tap, so each shown dialog calls the callback once.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    // The Message is empty, so callers only learn that the dialog was closed.
                    callback.handleMessage(new Message());
                }
            }
        });
        builder.show();
    }

    /**
     * Asks a yes/no question. The callback gets arg1 = 1 for yes and 0 for no or cancel.
     */
    public static void showDialog(Activity activity, String title, String text, final Handler.Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(text);
        // The yes button and the dismiss listener share one Message. arg1 starts at 0, and a yes
        // click sets it before the dialog dismisses itself.
        final Message answer = new Message();
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answer.arg1 = 1;
            }
        });
        // No, back and an outside tap all leave arg1 at 0, so the callback cannot tell them apart.
        builder.setNegativeButton(android.R.string.no, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The callback is invoked without a null check, so callers must pass one.
                callback.handleMessage(answer);
            }
        });
        builder.show();
    }

    /** Hides the soft keyboard shown for the view. */
    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 request a plain hide, and the view's window token picks the window whose
        // keyboard is hidden.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
