/*
 * A one-screen PK guide popup that takes two taps to complete. It fills the activity's content
 * area with a transparent background. On opening it shows guide image 02 with no cutout in the
 * shade. The first tap anywhere switches to image 03, shows the arrow and turns the shade on.
 * Every later tap is tested against the circle stored by setShade, and a hit calls startPk and
 * dismisses the window. setShade must be called before the second tap, since the hit test reads
 * the x, y and radius fields it stores.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.view.ShadeView;

/**
 * @Description: pk引导2
 */
public class PkGuide2Window extends PopupWindow {

    private Context mContext;
    private Activity mActivity;
    private FrameLayout mRoot;
    private ImageView mImgHand;     //手
    private ImageView mImgArrow;    //引导上滑的箭头
    private ImageView mImgGuide;    //引导图片

    private ImageView mImgCircle;
    private PkGuideListener mPkListener;

    /**
     * Because this starts at 0, a call to setCircle(0) is skipped until some other index has been
     * set first.
     */
    int currentIndex = 0;    //当前显示的圈圈索引
    /**
     * The five circle frames, indexed 0 to 4 by setCircle.
     */
    int[] circleIds = new int[]{R.drawable.guide_circle1, R.drawable.guide_circle2, R.drawable.guide_circle3,
            R.drawable.guide_circle4, R.drawable.guide_circle5};


    private ShadeView mShadeView;

    private boolean isFirst = true;

    //圆圈的中心坐标和半径
    float x;
    float y;
    float radius;


    public PkGuide2Window(Activity activity) {
        super(activity);
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        init(mActivity);
    }

    private void init(Activity mActivity) {

        mRoot = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.view_pk_guide2, null);
        mImgGuide = (ImageView) mRoot.findViewById(R.id.img_guide);


        //必须要设置宽高
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        setAnimationStyle(R.style.PopupAnimation);

        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0x00000000);
        // 设置弹出窗体的背景
        setBackgroundDrawable(dw);

        setOutsideTouchable(true);

        // 设置弹出窗体的布局
        setContentView(mRoot);

        mImgHand = (ImageView) mRoot.findViewById(R.id.img_guide_hand);
        mImgArrow = (ImageView) mRoot.findViewById(R.id.img_arrow);
        mImgCircle = (ImageView) mRoot.findViewById(R.id.img_guide_circle);
        mShadeView = (ShadeView) mRoot.findViewById(R.id.shade_view);

        // Tapping the circle image only closes the window, and startPk is not called.
        mImgCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageUtil.loadSyncImage(R.drawable.ic_pk_guide_02, mImgGuide);
        // The first screen has no circle cutout; showShade is only called on the first tap.
        mShadeView.showNoCircle();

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
     * The values are kept for the tap test in GestureListener and also drawn by the shade view.
     * Until this is called all three are 0, so a later tap passes the test only at exactly (0, 0).
     */
    public void setShade(float x,float y,float radius){
        this.x = x;
        this.y = y;
        this.radius = radius;
        mShadeView.setCircle(x, y, radius);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cancels only when a set exists and is still running, then drops the reference.
        if (mAnimatorSet != null && mAnimatorSet.isRunning()) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    /**
     * Receives every touch on the root through the detector set up in init. Only confirmed single
     * taps change state, so drags and double taps do nothing.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true; // the rest of the gesture comes to the detector too
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // isFirst splits the first tap, which only advances the picture, from every later tap,
            // which must land on the circle.
            if (isFirst) {
                isFirst = false;
                ImageUtil.loadSyncImage(R.drawable.ic_pk_guide_03, mImgGuide);
                mImgArrow.setVisibility(View.VISIBLE);
                mShadeView.showShade();

            } else {
                //必须在圆圏内部，才能让其消失
                if (e.getX() >= x-radius && e.getX() <= x+radius
                        && e.getY() >= y-radius && e.getY() <= y+radius) {
                    // The test checks the square around the circle, not the circle itself. With
                    // x=200, y=300 and radius=50 it accepts x from 150 to 250 and y from 250 to
                    // 350, so a corner tap at (155, 255) counts even though it lies about 64 px
                    // from the centre. Taps outside do nothing and the window stays open.
                    if (mPkListener != null) {
                        mPkListener.startPk();
                    }
                    // The listener runs before dismiss, while the popup is still on screen.
                    dismiss();
                }
            }
            // The base implementation returns false, so the tap is not reported as consumed.
            return super.onSingleTapConfirmed(e);
        }
    }



    //圆圈切换不同的图片
    public void setCircle(int resIndex) {

        // Out-of-range and repeated indexes are ignored. For example, setCircle(2) shows
        // guide_circle3, while setCircle(5) or a second setCircle(2) changes nothing.
        if (currentIndex != resIndex && (resIndex >= 0 && resIndex < circleIds.length)) {
            mImgCircle.setImageResource(circleIds[resIndex]);
            currentIndex = resIndex;
        }
    }



    AnimatorSet mAnimatorSet;

    public interface PkGuideListener {
        void startPk();
    }
}
