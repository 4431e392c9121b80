/*
 * Shows a one-line text popup built by PopupBuilder and reports the entered text once OK is
 * pressed.
 */
package app.absence;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

/**
 * Asks for one line of text in a popup (layout popup_input). OK posts arg1 = R.id.btn_ok and obj =
 * the text; closing the popup otherwise posts nothing.
 */
public abstract class InputDialog {

    public static void show(Activity activity, View anchor, String title, String text, final Handler.Callback callback) {
        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, R.layout.popup_input);
        View inputView = builder.getView();
        final PopupWindow popupWindow = builder.getPopupWindow();
        builder.setTitle(title);

        // The field opens holding the given text, and a null text shows an empty field.
        final EditText input = inputView.findViewById(R.id.input_text);
        input.setText(text);
        inputView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the message is posted, so it is gone by the time
                // the callback runs on a later pass of this thread's looper.
                popupWindow.dismiss();
                Message message = new Message();
                // Always R.id.btn_ok, since that is the only view with this listener; an empty
                // field posts an empty string.
                message.arg1 = v.getId();
                message.obj = input.getText().toString();
                new Handler(callback).sendMessage(message);
            }
        });
        builder.show(activity, anchor, ThemeHelper.getThemeIndex(activity));
    }
}
