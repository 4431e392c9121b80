/*
 * Shows a themed, centred confirmation dialog with two buttons and an optional don't-confirm
 * checkbox, and reports the choice to a Handler.Callback. Both buttons share sendDialogChoice, so
 * the callback tells them apart by arg1.
 */
package app.absence;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import ui.ThemedDialog;
import gmin.app.reservations.dds2.free.R;

public abstract class ConfirmDialog {

    /**
     * arg1 carries the clicked button's id, and arg2 is 1 when the don't-confirm box is checked,
     * otherwise 0. The box is read even when its row is hidden. The message is posted before the
     * dialog is dismissed, and the callback runs afterwards on the calling thread's Looper.
     */
    public static boolean sendDialogChoice (View v, Dialog dialog, Handler.Callback callback)  {
        Handler h = new Handler( callback );
        Message msg = new Message();
        CheckBox cb = dialog.findViewById( R.id.cbDontConfirmOption );
        final boolean dontConfirmChecked = cb.isChecked();

        msg.arg1 = v.getId();

        msg.arg2 = (dontConfirmChecked ? 1: 0);

        h.sendMessage(msg);

        dialog.dismiss();

        return true;
    }


    public static void showDialog ( View v, String title, String instructions,
                                    final Handler.Callback callback, final boolean didPreviouslySkipDialog ) {

        final Dialog dialog = new ThemedDialog( v.getContext(), R.style.AppThemeDialogTheme );
        dialog.setContentView(R.layout.dialogconfirm);
        dialog.setTitle(title);
        ThemeHelper.applyTheme(dialog);

        // The dialog is cancelable, so the back key dismisses it without any message reaching the
        // callback.
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(layoutParams);

        // Null or empty instructions leave the layout's own text in place.
        if( instructions != null && ! instructions.isEmpty() ) {
            TextView instructionsView = dialog.findViewById(R.id.tvMail);
            instructionsView.setText(instructions);
        }

        View btn = dialog.findViewById(R.id.confirm_default_key);
        btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                sendDialogChoice (v, dialog, callback);}
        });

        View btnCancel = dialog.findViewById(R.id.confirm_alternate_key);
        btnCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                sendDialogChoice (v, dialog, callback);}
        });

        // The don't-confirm row is shown only when the caller reports that the dialog was skipped
        // before.
        if( didPreviouslySkipDialog ) {
            dialog.findViewById(R.id.confirm_checkOption).setVisibility(View.VISIBLE);
        }
        else {
            dialog.findViewById(R.id.confirm_checkOption).setVisibility(View.GONE);
        }

        dialog.show();
    }
}
