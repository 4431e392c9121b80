/*
 * Draws an appointment block as a custom View. The constructor fixes the shape, the colours and
 * the optional icon. Each onDraw rebuilds the outline path, fills it in the fill or pressed
 * colour, strokes the border, and then fits the icon into the straight part of the block.
 * drawableStateChanged redraws so the fill follows touches. The width and height given are only
 * minimums; drawing uses the laid-out size.
 */
package o3;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;

import gmin.app.reservations.dds2.free.R;

/**
 * One appointment block on the schedule grid: the block's outline in the status colours (the
 * pressed colour while touched), with a cut side where the appointment runs past the shown time
 * window, and the status icon at its right end.
 */
public class AppointmentView extends View {

    /**
     * Public and mutable; the view only stores it for the caller to read back.
     */
    public long appointmentId;

    private final BlockShape shape;
    private final float iconScale;
    private final int fillColor;
    private final int pressColor;
    private final int borderColor;
    private final Drawable icon;
    /**
     * Paint and path are reused across draws so that onDraw allocates nothing; outline is reset at
     * the start of each draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outline = new Path();

    public AppointmentView(Activity activity, long appointmentId, BlockShape shape, int width, int height,
                           float iconScale, int fillColor, int pressColor, int borderColor, int iconId) {
        super(activity);
        this.appointmentId = appointmentId;
        this.shape = shape;
        this.iconScale = iconScale;
        this.fillColor = fillColor;
        this.pressColor = pressColor;
        this.borderColor = borderColor;
        // -1 is the caller's "no status matched yet" value: the block is then drawn without icon.
        this.icon = iconId == -1 ? null : activity.getDrawable(iconId);
        setMinimumWidth(width);
        setMinimumHeight(height);
    }

    /**
     * Runs when the pressed state changes; invalidate makes onDraw run again so isPressed picks
     * the press colour.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // The cut depth is half the height. For an 80 px high block, a cut left side starts its
        // straight edges at x 40 and puts its point at (0, 40).
        float cut = h / 2;
        boolean leftCut = shape == BlockShape.SQUARE_LEFT_CUT || shape == BlockShape.SQUARE_LR_CUT;
        boolean rightCut = shape == BlockShape.SQUARE_RIGHT_CUT || shape == BlockShape.SQUARE_LR_CUT;

        // A cut side ends in a point, like an arrow to the part outside the window.
        outline.reset();
        outline.moveTo(leftCut ? cut : 0, 0);
        outline.lineTo(rightCut ? w - cut : w, 0);
        if (rightCut) {
            outline.lineTo(w, h / 2);
        }
        outline.lineTo(rightCut ? w - cut : w, h);
        outline.lineTo(leftCut ? cut : 0, h);
        if (leftCut) {
            outline.lineTo(0, h / 2);
        }
        outline.close();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isPressed() ? pressColor : fillColor);
        canvas.drawPath(outline, paint);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is 2 dp in pixels, e.g. 6 px at density 3.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(borderColor);
        canvas.drawPath(outline, paint);

        if (icon == null) {
            return;
        }
        // Sized like the grid's other block icons: smaller on the larger scales, never above
        // 60% of the block's height, and left out of blocks too narrow for it.
        float side = getResources().getDimensionPixelSize(R.dimen.block_icon_size) * 0.7f;
        // Example: block_icon_size 40 px gives side 28. iconScale 2 divides that by 1.4, giving
        // 20. A 30 px high block then caps it at 18.
        if (iconScale > 1) {
            side = side / (iconScale * 0.7f);
        }
        side = Math.min(side, h * 0.6f);
        // right is the icon's right edge, half an icon width in from the straight right edge
        // (before the point when that side is cut).
        float right = (rightCut ? w - cut : w) - side / 2;
        // The icon needs its own width plus a one-icon gap from the left straight edge. Example: w
        // 100, no cuts, side 20 gives right 90, and 70 is not below 20, so it is drawn.
        if (right - side < (leftCut ? cut : 0) + side) {
            return;
        }
        // Centred vertically; the int casts truncate, so the bounds can be a pixel off side.
        int top = (int) ((h - side) / 2);
        icon.setBounds((int) (right - side), top, (int) right, (int) (top + side));
        icon.draw(canvas);
    }
}
