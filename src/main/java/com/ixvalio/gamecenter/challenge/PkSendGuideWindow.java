/*
 * A four-step guide popup for sending a challenge from the home page, over a transparent
 * full-screen window. mState records the step. Step 1 ends only when guide image 01 is clicked.
 * Steps 2 and 3 each end on any tap on the root and cut out the rectangle stored for the next
 * step. Step 4 cuts out the stored circle and waits for a tap inside it, which calls startPk and
 * clears the first-send flag. The rectangles and the circle must be stored with setGuide02Rect,
 * setGuide03Rect and setCircle before the steps that read them.
 */
package com.ixvalio.gamecenter.challenge;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.view.ShadeView;

//首页发送挑战书引导页
public class PkSendGuideWindow extends PopupWindow {

    private Context mContext;
    private Activity mActivity;
    private FrameLayout mRoot;

    private PkGuideListener mPkListener;
    private AnimatorSet mAnimatorSet;
    private TranslateAnimation mTranslateAnimation;

    private ImageView mImgGuide01;
    private ImageView mImgGuide02;
    private ImageView mImgGuide03;
    private ImageView mImgGuide04;

    private ShadeView mShadeView;

    /**
     * Holds left, top, right and bottom for step 2. mRect03 below has the same layout for step 3.
     */
    private float[] mRect02 = new float[4];
    private float[] mRect03 = new float[4];
    /**
     * Holds x, y and radius for step 4. It is used both to draw the cutout and for the tap test.
     */
    private float[] mCircle = new float[3];

    /**
     * Takes the values 1 to 4. State 1 changes only through the click listener on image 01, and
     * the gesture listener handles 2 to 4.
     */
    private int mState = 1;     //记录当前引导所在步骤

    public PkSendGuideWindow(Activity activity) {
        super(activity);
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        init(mActivity);
    }

    private void init(Activity mActivity) {

        mRoot = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.view_pk_send_guide, null);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.PopupAnimation);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        // 设置弹出窗体的背景
        setBackgroundDrawable(dw);

        setOutsideTouchable(true);

        setContentView(mRoot);

        mShadeView = (ShadeView) mRoot.findViewById(R.id.shade_view);
        mImgGuide01 = (ImageView) mRoot.findViewById(R.id.img_send_guide_01);
        mImgGuide02 = (ImageView) mRoot.findViewById(R.id.img_send_guide_02);
        mImgGuide03 = (ImageView) mRoot.findViewById(R.id.img_send_guide_03);
        mImgGuide04 = (ImageView) mRoot.findViewById(R.id.img_send_guide_04);
        ImageUtil.loadSyncImage(R.drawable.ic_pk_send_guide_01, mImgGuide01);
        ImageUtil.loadSyncImage(R.drawable.ic_pk_send_guide_02, mImgGuide02);
        ImageUtil.loadSyncImage(R.drawable.ic_pk_send_guide_03, mImgGuide03);
        ImageUtil.loadSyncImage(R.drawable.ic_pk_send_guide_04, mImgGuide04);

        // The tap on image 01 ends step 1. From then on the root's gesture detector drives the
        // steps.
        mImgGuide01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide01();
                show02();
                mState = 2;
            }
        });


        // one detector for all touches: only a tap (down and up in place) reaches onSingleTapConfirmed
        final GestureDetector mDetector = new GestureDetector(mContext, new GestureListener());
        mRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return mDetector.onTouchEvent(event);

            }
        });
    }

    public void setPkListener(PkGuideListener pkGuideListener) {
        this.mPkListener = pkGuideListener;
    }

    /**
     * 显示引导页
     */
    public void showGuide() {
        this.showAtLocation((View) mActivity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP, 0, 0);
    }


    /**
     * setShade and setRectangle draw at once and switch the shade on. setCircle and the setGuide0x
     * methods only store values for a later step.
     */
    public void setShade(float x, float y, float radius) {
        mShadeView.setCircle(x, y, radius);
        mShadeView.showShade();
    }

    public void setRectangle(float x1, float y1, float x2, float y2) {
        mShadeView.setRectangle(x1, y1, x2, y2);
        mShadeView.showShade();
    }

    public void setCircle(float x, float y, float radius) {
        mCircle[0] = x;
        mCircle[1] = y;
        mCircle[2] = radius;
    }

    public void setGuide02Rect(float left, float top, float right, float bottom) {
        mRect02[0] = left;
        mRect02[1] = top;
        mRect02[2] = right;
        mRect02[3] = bottom;
    }

    public void setGuide03Rect(float left, float top, float right, float bottom) {
        mRect03[0] = left;
        mRect03[1] = top;
        mRect03[2] = right;
        mRect03[3] = bottom;
    }

    private void hide01() {
        mImgGuide01.setVisibility(View.GONE);
    }

    private void show02() {
        setRectangle(mRect02[0], mRect02[1], mRect02[2], mRect02[3]);
        mImgGuide02.setVisibility(View.VISIBLE);
    }

    private void hide02() {
        mImgGuide02.setVisibility(View.GONE);
    }

    private void show03() {
        setRectangle(mRect03[0], mRect03[1], mRect03[2], mRect03[3]);
        mImgGuide03.setVisibility(View.VISIBLE);
    }

    private void hide03() {
        mImgGuide03.setVisibility(View.GONE);
    }

    private void show04() {
        setShade(mCircle[0], mCircle[1], mCircle[2]);
        mImgGuide04.setVisibility(View.VISIBLE);
    }

    //取消动画
    private void cancelAnimation() {
        // Each field is checked, so a field that was never assigned is skipped and the call does
        // nothing.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
        if (mTranslateAnimation != null) {
            mTranslateAnimation.cancel();
        }
    }


    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true; // the rest of the gesture comes to the detector too
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // In state 1 no branch matches, so taps on the root are ignored until image 01 is
            // clicked.
            if (mState == 2) {
                hide02();
                show03();
                mState = 3;
            } else if (mState == 3) {
                hide03();
                show04();
                mState = 4;
            } else if (mState == 4) {
                // The test checks the square around the circle. With (300, 500) and radius 40 it
                // accepts x from 260 to 340 and y from 460 to 540, corners included. Taps outside
                // leave the state at 4.
                if (e.getX() >= mCircle[0] - mCircle[2]
                        && e.getX() <= mCircle[0] + mCircle[2]
                        && e.getY() >= mCircle[1] - mCircle[2]
                        && e.getY() <= mCircle[1] + mCircle[2]) {
                    if (mPkListener != null) {
                        mPkListener.startPk();
                    }
                    // The first-send flag is cleared only after a tap on the circle succeeds.
                    PreferencesUtil.getInstance().setFirstSendChallenge(false);
                    cancelAnimation();
                }
            }
            // The base implementation returns false.
            return super.onSingleTapConfirmed(e);
        }
    }


    public interface PkGuideListener {
        void startPk();
    }
}
