/*
 * setCircle or setRectangle stores one hole path in screen coordinates. onDraw rebuilds an
 * inverse-filled path from that hole, shifted into this view's coordinates, so painting covers
 * everything outside the hole. showShade and showNoCircle only decide whether the hole is added;
 * with no hole, the inverse fill of an empty path covers the whole view.
 */
package com.ixvalio.gamecenter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The dim layer of the guide windows. It covers itself with a translucent black except for a clear
 * hole, a circle or a rectangle given in screen coordinates, that shows the control the guide points
 * at. The shape set last is the hole; showNoCircle hides the hole until showShade shows it again.
 */
public class ShadeView extends View {

    private static final int SHADE_COLOR = 0xB3000000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mHole = new Path();
    private final Path mShade = new Path();
    private final int[] mLocation = new int[2];
    private boolean mShowHole = true;

    public ShadeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(SHADE_COLOR);
        // INVERSE_WINDING fills outside the path's shape, which is what makes the hole the clear
        // area.
        mShade.setFillType(Path.FillType.INVERSE_WINDING);
    }

    public void setCircle(float x, float y, float radius) {
        // Reset first, so only the latest shape is the hole.
        mHole.reset();
        mHole.addCircle(x, y, radius, Path.Direction.CW);
        invalidate();
    }

    public void setRectangle(float left, float top, float right, float bottom) {
        mHole.reset();
        mHole.addRect(left, top, right, bottom, Path.Direction.CW);
        invalidate();
    }

    public void showShade() {
        mShowHole = true;
        invalidate();
    }

    public void showNoCircle() {
        mShowHole = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mShade.reset();
        if (mShowHole) {
            // The hole is in screen coordinates; this view may not start at the screen's corner.
            getLocationOnScreen(mLocation);
            // A view whose corner is at screen (0, 200) moves a circle centred at (100, 300) to
            // (100, 100) in its own coordinates.
            mShade.addPath(mHole, -mLocation[0], -mLocation[1]);
        }
        canvas.drawPath(mShade, mPaint);
    }
}
