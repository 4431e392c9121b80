/*
 * Shows a popup menu whose visible row of buttons is chosen by an integer type, and reports the
 * tapped button back through a Handler callback. showButtonDialog inflates the menu layout with
 * PopupBuilder, hides the option rows, reveals the one row that matches buttonType, and gives each
 * Button in that row a listener before anchoring the popup at the given view. Each listener
 * dismisses the popup and then calls sendViewResult, which posts the button's id and text to a
 * Handler built on the caller's callback, so the callback runs after the click handler has
 * returned.
 */
package app.absence;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

public abstract class ButtonDialog {
    /**
     * Values that showButtonDialog compares buttonType against, one per option row; they are plain
     * static ints, so callers pass them by value and any other number makes showButtonDialog
     * return without showing anything.
     */
    public static int typeOne = 1;
    public static int typeTwo = 2;// with close button
    public static int typeThree = 3;
    public static int typeFour = 4;
    public static int typeFive = 5;
    public static int typeSix = 6;
    public static int typeSeven = 7;
   public static int typeEight =8;
    public static int typeNine = 9;
    public static int typeTen = 10;
    public static int typeEleven = 11;
    public static int typeTwelve = 12;
    public static int typeThirteen = 13;
    public static int typeFourteen = 14;
    public static int typeFifteen = 15;

    /**
     * Wraps the tapped view in a Message and posts it, so the callback sees the result on a later
     * pass of the Handler's looper, never inside this call. Tapping a Button with text "Delete"
     * gives arg1 = that button's id and obj = "Delete". The return value is true on every path.
     */
    public static boolean sendViewResult(View v, Handler.Callback callback) {

        Handler handler = new Handler(callback);
        Message message = new Message();

        message.arg1 = v.getId();
        // Non-Button views keep the empty string, so obj is never null when the callback reads it.
        message.obj = "";
        if (v instanceof Button) {
            message.obj = ((Button) v).getText().toString();
        }

        handler.sendMessage(message);
        return true;
    }

    /**
     * The popup is built and shown only when buttonType matches one of the type constants and the
     * chosen row exists in the layout; otherwise the method returns early and the callback is
     * never called.
     */
    public static void showButtonDialog(Activity activity, View view, String message, int buttonType, final Handler.Callback callback) {
        final View dialogView;
        final PopupWindow popupWindow;
        LinearLayout buttonRow = null;
        final PopupBuilder builder = new PopupBuilder();
        {
            builder.inflate(activity, R.layout.dialog_tab_menu);
            dialogView = builder.getView();
            popupWindow = builder.getPopupWindow();

            builder.setTitle(message);

            // These rows are hidden first, so a row hidden here is visible only if the branch
            // below picks it.
            dialogView.findViewById(R.id.dialog_option_1).setVisibility(View.GONE);
            dialogView.findViewById(R.id.dialog_option_2).setVisibility(View.GONE);
            dialogView.findViewById(R.id.dialog_option_3).setVisibility(View.GONE);
            dialogView.findViewById(R.id.dialog_option_11).setVisibility(View.GONE);
            dialogView.findViewById(R.id.dialog_option_12).setVisibility(View.GONE);
            dialogView.findViewById(R.id.dialog_option_4).setVisibility(View.GONE);
            dialogView.findViewById(R.id.dialog_option_5).setVisibility(View.GONE);
            dialogView.findViewById(R.id.dialog_option_8).setVisibility(View.GONE);
            dialogView.findViewById(R.id.dialog_option_7).setVisibility(View.GONE);
            dialogView.findViewById(R.id.dialog_option_9).setVisibility(View.GONE);
            dialogView.findViewById(R.id.dialog_option_14).setVisibility(View.GONE);

            // Several types share a row: typeThree uses the same row as typeTwo but hides
            // dialog_cancel, and typeSeven and typeEight both use option row 4, with typeSeven
            // also hiding that row's two image buttons.
            if (buttonType == typeOne) {
                buttonRow = dialogView.findViewById(R.id.dialog_option_1);
            }
            else if (buttonType == typeTwo) {
                buttonRow = dialogView.findViewById(R.id.dialog_option_2);
            }
            else if (buttonType == typeThree) {
                buttonRow = dialogView.findViewById(R.id.dialog_option_2);
                dialogView.findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
            }
            else if (buttonType == typeFour) {
                buttonRow = dialogView.findViewById(R.id.dialog_option_3);
            }
            else if (buttonType == typeFive) {
                buttonRow = dialogView.findViewById(R.id.dialog_option_11);
            }
            else if (buttonType == typeSix) {
                buttonRow = dialogView.findViewById(R.id.dialog_option_12);
            }
            else if (buttonType == typeSeven || buttonType == typeEight) {
                buttonRow = dialogView.findViewById(R.id.dialog_option_4);
                if (buttonType == typeSeven) {
                    dialogView.findViewById(R.id.dialog_option_4_img_btn_1).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.dialog_option_4_img_btn_2).setVisibility(View.GONE);
                }
            }
            else if (buttonType == typeTen) {
                buttonRow = dialogView.findViewById(R.id.dialog_option_5);
            }
            else if (buttonType == typeNine) {
                buttonRow = dialogView.findViewById(R.id.dialog_option_6);
            }
            else if (buttonType == typeEleven) {
                buttonRow = dialogView.findViewById(R.id.dialog_option_8);
            }
            else if (buttonType == typeTwelve) {
                buttonRow = dialogView.findViewById(R.id.dialog_option_7);
            }
            else if (buttonType == typeThirteen) {
                buttonRow = dialogView.findViewById(R.id.dialog_option_9);
            }
            else if (buttonType == typeFourteen) {
                buttonRow = dialogView.findViewById(R.id.dialog_option_10);
            }
            else if (buttonType == typeFifteen) {
                buttonRow = dialogView.findViewById(R.id.dialog_option_14);
            }

            else return;

            // findViewById gives null when the id is not in the inflated layout; the method then
            // stops before showing anything.
            if (buttonRow == null) return;
            buttonRow.setVisibility(View.VISIBLE);

            // Only typeTwo wires dialog_cancel, and it reports through the same path as the row
            // buttons, so the callback sees the cancel view's id in arg1.
            if (buttonType == typeTwo) {
                dialogView.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        sendViewResult(v, callback);
                    }
                });
            }
            // Only direct children that are Button instances get a listener; ImageButton does not
            // extend Button, so image buttons in the row stay without one here.
            int i = 0;
            while (i < buttonRow.getChildCount()) {
                if (!(buttonRow.getChildAt(i) instanceof Button)) {
                    i++;
                    continue;
                }

                buttonRow.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing first means the popup is already gone when the posted message
                        // reaches the callback.
                        popupWindow.dismiss();
                        sendViewResult(v, callback);
                    }
                });
                i++;
            }
        }

        builder.show(activity, view, ThemeHelper.getThemeIndex(activity));
    }
}
