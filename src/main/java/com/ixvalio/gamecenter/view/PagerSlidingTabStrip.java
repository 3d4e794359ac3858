/*
 * The constructor moves the library's indicator height into mIndicatorHeight, sets the library's
 * own height to 0, and takes the library's page-listener slot for an inner listener. That listener
 * records the pager's position and offset, redraws, and forwards each call to mListener. onDraw
 * uses the recorded values to place the inset bar, and setViewPager seeds them from the pager's
 * current page.
 */
package com.ixvalio.gamecenter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The tab row above a ViewPager, drawn by the astuetz PagerSlidingTabStrip library. This class adds
 * setIndicatorPadding: the indicator is drawn here, inset by that padding on each side of its tab,
 * so the library's own indicator is kept at height 0. The pager's callbacks still reach the listener
 * given to setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

    private final Paint mIndicatorPaint = new Paint();
    /**
     * The height the indicator is drawn at here; the library's own height stays 0.
     */
    private int mIndicatorHeight;
    private int mIndicatorPadding;
    private int mPosition;
    private float mPositionOffset;
    private ViewPager.OnPageChangeListener mListener;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read before zeroing, so a height set through XML attrs still applies to the bar drawn
        // here.
        mIndicatorHeight = super.getIndicatorHeight();
        super.setIndicatorHeight(0);
        // Goes to super directly because the override below only stores the caller's listener.
        super.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mPosition = position;
                mPositionOffset = positionOffset;
                invalidate();
                if (mListener != null) {
                    mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (mListener != null) {
                    mListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mListener != null) {
                    mListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    @Override
    public void setViewPager(ViewPager pager) {
        super.setViewPager(pager);
        // Without this, a pager that opens on a later page would show the bar under tab 0 until
        // the first scroll event.
        mPosition = pager.getCurrentItem();
        mPositionOffset = 0;
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Not passed to super: the library's slot already holds the inner listener, which forwards
        // here.
        mListener = listener;
    }

    @Override
    public void setIndicatorHeight(int indicatorLineHeightPx) {
        // Kept local only; super's height stays 0 so the library draws no second bar.
        mIndicatorHeight = indicatorLineHeightPx;
        invalidate();
    }

    public void setIndicatorPadding(int indicatorPaddingPx) {
        mIndicatorPadding = indicatorPaddingPx;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ViewGroup tabs = (ViewGroup) getChildAt(0);
        // Nothing is drawn before the tabs exist, or when the position lies past the last tab.
        if (tabs == null || mPosition >= tabs.getChildCount()) {
            return;
        }
        View tab = tabs.getChildAt(mPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // Between two tabs the indicator slides from one to the next.
        if (mPositionOffset > 0 && mPosition < tabs.getChildCount() - 1) {
            View next = tabs.getChildAt(mPosition + 1);
            // With tab 2 spanning 0..100, tab 3 spanning 100..220 and an offset of 0.5, the bar
            // spans 50..160 before padding.
            left += (next.getLeft() - left) * mPositionOffset;
            right += (next.getRight() - right) * mPositionOffset;
        }
        // The colour is read at every draw, so a colour set on the library applies without extra
        // state here.
        mIndicatorPaint.setColor(getIndicatorColor());
        int height = getHeight();
        // The bar rests on the bottom edge. A padding of 10 on the 50..160 span draws it from 60
        // to 150.
        canvas.drawRect(left + mIndicatorPadding, height - mIndicatorHeight,
                right - mIndicatorPadding, height, mIndicatorPaint);
    }
}
