/*
 * The constructor reads the attrs and builds rippleNums equal-size child views centred in the
 * layout. It gives each three endlessly repeating animators (scaleX, scaleY, alpha), with
 * staggered start delays, all in one AnimatorSet. All ring views draw with the shared mPaint, so
 * they differ only by animation. start and stop check mRunning, so repeated calls do nothing, and
 * the rings stay invisible whenever the set is not running.
 */
package com.ixvalio.gamecenter.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvalio.gamecenter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout that draws rings growing and fading out from its centre behind its children (the start
 * button of the challenge screen). Attrs: color, strokeWidth, radius (of a ring at its start),
 * duration (of one ring's growth, ms), rippleNums (rings at once), scale (a ring's final size as a
 * multiple of its start).
 */
public class RippleLayout extends RelativeLayout {

    /**
     * The ring views, kept so that start and stop can show and hide them.
     */
    private final List<View> mRipples = new ArrayList<View>();
    private final AnimatorSet mAnimatorSet = new AnimatorSet();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Ensures the set is started once and ended once per run.
     */
    private boolean mRunning;

    public RippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleLayout);
        int color = a.getColor(R.styleable.RippleLayout_color, Color.WHITE);
        // Defaults are a 2 dp stroke and a 40 dp radius, scaled by density.
        float strokeWidth = a.getDimension(R.styleable.RippleLayout_strokeWidth, 2 * density);
        float radius = a.getDimension(R.styleable.RippleLayout_radius, 40 * density);
        int duration = a.getInt(R.styleable.RippleLayout_duration, 3000);
        int rippleNums = a.getInt(R.styleable.RippleLayout_rippleNums, 3);
        float scale = a.getFloat(R.styleable.RippleLayout_scale, 3f);
        a.recycle();

        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);

        // The view holds the radius plus a stroke on each side: a 40 dp radius and 2 dp stroke at
        // density 2 give 2 * (80 + 4) = 168 px.
        int size = (int) (2 * (radius + strokeWidth));
        List<Animator> animators = new ArrayList<Animator>();
        for (int i = 0; i < rippleNums; i++) {
            View ripple = new RippleView(context);
            LayoutParams params = new LayoutParams(size, size);
            params.addRule(CENTER_IN_PARENT, TRUE);
            // Hidden until start, so no still rings show before the animation runs.
            ripple.setVisibility(INVISIBLE);
            addView(ripple, params);
            mRipples.add(ripple);
            // Spreads the rings evenly over one duration: 3000 ms and 3 rings give delays of 0,
            // 1000 and 2000 ms. The long cast is applied before multiplying, so i * duration
            // cannot overflow int.
            long delay = (long) i * duration / rippleNums;
            // Scale and alpha share duration and delay, so each ring reaches alpha 0 just as it
            // reaches scale times its starting size.
            animators.add(repeated(ObjectAnimator.ofFloat(ripple, "scaleX", 1f, scale), duration, delay));
            animators.add(repeated(ObjectAnimator.ofFloat(ripple, "scaleY", 1f, scale), duration, delay));
            animators.add(repeated(ObjectAnimator.ofFloat(ripple, "alpha", 1f, 0f), duration, delay));
        }
        mAnimatorSet.playTogether(animators);
    }

    private static Animator repeated(ObjectAnimator animator, int duration, long delay) {
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        // The start delay applies only before the first run and repeats restart at once, so the
        // stagger set by the delays lasts for the whole run.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    public void startRippleAnimation() {
        if (!mRunning) {
            for (View ripple : mRipples) {
                ripple.setVisibility(VISIBLE);
            }
            mAnimatorSet.start();
            mRunning = true;
        }
    }

    public void stopRippleAnimation() {
        if (mRunning) {
            // end stops every animator in the set; hiding the views afterwards clears whatever
            // frame was left on screen.
            mAnimatorSet.end();
            for (View ripple : mRipples) {
                ripple.setVisibility(INVISIBLE);
            }
            mRunning = false;
        }
    }

    public boolean isRippleAnimationRunning() {
        return mRunning;
    }

    /**
     * Inner class so every ring draws with the layout's shared mPaint.
     */
    private class RippleView extends View {

        RippleView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The view is square and scaled about its centre; half is both the centre and the
            // outer limit.
            float half = Math.min(getWidth(), getHeight()) / 2f;
            // The stroke is centred on the circle, so subtracting a full stroke width keeps it
            // inside: with half 84 and stroke 4, the radius is 80 and the outer edge is at 82.
            canvas.drawCircle(half, half, half - mPaint.getStrokeWidth(), mPaint);
        }
    }
}
