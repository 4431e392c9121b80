/*
 * Wraps a PopupWindow around a layout placed inside a fixed frame with a title line. inflate must
 * come first: it sets frame, contentView and popupWindow, which every other method uses, so
 * calling them earlier throws NullPointerException. After that a caller may set a title or
 * gravity. show then picks the colours from the theme index and the placement from the gravity and
 * the anchor.
 */
package popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

/**
 * Builds a popup window around a layout: the layout is inflated into a frame with a title line,
 * and the window is shown next to an anchor view in the colours of the current theme index.
 */
public class PopupBuilder {

    private View frame;
    private View contentView;
    private PopupWindow popupWindow;
    /**
     * NO_GRAVITY means none was set; show then drops down below the anchor, or centres the popup
     * when there is no anchor.
     */
    private int gravity = Gravity.NO_GRAVITY;

    /**
     * Inflates the layout into the popup frame and creates the window, focusable so that a touch
     * outside or the back key dismisses it.
     */
    public void inflate(Activity activity, int layoutId) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no parent because the frame itself becomes the window's content, sized by
        // WRAP_CONTENT.
        frame = inflater.inflate(R.layout.popup_frame, null);
        FrameLayout content = (FrameLayout) frame.findViewById(R.id.popup_content);
        // Inflating against the content frame without attaching keeps the layout params from the
        // layout's root; addView then attaches it.
        contentView = inflater.inflate(layoutId, content, false);
        content.addView(contentView);
        popupWindow = new PopupWindow(frame, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
    }

    /** The root of the inflated layout. */
    public View getView() {
        return contentView;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /** Sets the title line; it may be changed while the popup is shown. */
    public void setTitle(String title) {
        ((TextView) frame.findViewById(R.id.popup_title)).setText(title);
    }

    /**
     * With a gravity set, show places the popup at that gravity in the anchor's window instead of
     * below the anchor.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Shows the popup below the anchor (or at the gravity set); without an anchor, in the middle of
     * the activity's window. Theme indexes below 4 are the dark themes and get the dark popup
     * colours; the others get the light ones.
     */
    public void show(Activity activity, View anchor, int themeIndex) {
        // Colours are set again on every show, so one builder can be shown again under another
        // theme index.
        boolean dark = themeIndex < 4;
        popupWindow.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(
                dark ? R.color.popup_background_dark : R.color.popup_background_light)));
        ((TextView) frame.findViewById(R.id.popup_title)).setTextColor(activity.getResources().getColor(
                dark ? R.color.popup_title_dark : R.color.popup_title_light));

        // showAtLocation uses the given view only to find its window, so with a gravity the
        // anchor's own position plays no part.
        if (anchor == null) {
            popupWindow.showAtLocation(activity.getWindow().getDecorView(),
                    gravity != Gravity.NO_GRAVITY ? gravity : Gravity.CENTER, 0, 0);
        }
        else if (gravity != Gravity.NO_GRAVITY) {
            popupWindow.showAtLocation(anchor, gravity, 0, 0);
        }
        else {
            popupWindow.showAsDropDown(anchor);
        }
    }
}
