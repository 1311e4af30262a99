/*
 * Draws a translucent scrim over the whole view, with a transparent rounded hole where the camera
 * frame shows through. Callers place the hole in this view's pixel coordinates through setCutout.
 * Until then the rect is empty and only the scrim is drawn.
 */
package com.velnotra.switchpasspos.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ScannerOverlayView extends View {

    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cutoutRect = new RectF();

    private float cornerRadiusPx;

    public ScannerOverlayView(Context context) {
        super(context);
        init();
    }

    public ScannerOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScannerOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        overlayPaint.setColor(0x4D000000); // ~30% black scrim outside camera window
        overlayPaint.setStyle(Paint.Style.FILL);

        // CLEAR makes the pixels it covers fully transparent instead of painting a color over
        // them.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setStyle(Paint.Style.FILL);

        // A plain View may skip onDraw unless this flag is turned off.
        setWillNotDraw(false);
    }

    /**
     * The coordinates are in this view's pixels, and the radius applies to both axes. invalidate
     * schedules the redraw that shows the new hole.
     */
    public void setCutout(float left, float top, float right, float bottom, float cornerRadiusPx) {
        cutoutRect.set(left, top, right, bottom);
        this.cornerRadiusPx = cornerRadiusPx;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawing into an offscreen layer makes CLEAR erase only the scrim pixels. The layer is
        // then composited over whatever lies beneath the view.
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);

        canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);

        // isEmpty is true when left >= right or top >= bottom. A zero-sized or inverted cutout,
        // like the initial all-zero rect, leaves the scrim whole.
        if (!cutoutRect.isEmpty()) {
            canvas.drawRoundRect(cutoutRect, cornerRadiusPx, cornerRadiusPx, clearPaint);
        }

        canvas.restoreToCount(save);
    }
}
