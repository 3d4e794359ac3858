/*
 * Shows the first PK guide as a full-screen popup over the activity's content with a
 * half-transparent background. showGuide takes the target's screen rectangle and the real play
 * button. It waits for the first layout, when the popup's views have sizes, and centres the circle
 * image and a click area over the rectangle. It then runs an animator set in a loop: the hand
 * slides toward the circle's centre, and the circle plays its frames. A click on the click area
 * closes the popup and passes the click on to the play button. dismiss stops the loop.
 */
package com.ixvalio.gamecenter.challenge;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.util.AnimationUtil;
import com.ixvalio.gamecenter.util.ImageUtil;

/**
 * @Description: pk引导界面
 */
public class PkGuideWindow extends PopupWindow {

    private Context mContext;
    private Activity mActivity;
    private FrameLayout mRoot;
    private ImageView mImgHand;
    private ImageView mImgGuide;
    private ImageView mImgCircle;

    int currentIndex = 0;    //当前显示的圈圈索引
    /**
     * The five circle frames, indexed 0 to 4 by setCircle, which the frame animator steps through.
     */
    int[] circleIds = new int[]{R.drawable.guide_circle1, R.drawable.guide_circle2, R.drawable.guide_circle3,
            R.drawable.guide_circle4, R.drawable.guide_circle5};

    /**
     * An invisible hit area that is moved over the circle. Its click listener is set by each
     * showGuide call.
     */
    private View mVClicked;

    public PkGuideWindow(Activity activity) {
        super(activity);
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        init(mActivity);
    }

    private void init(Activity mActivity) {

        mRoot = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.view_pk_guide, null);
        mImgGuide = (ImageView) mRoot.findViewById(R.id.img_guide);


        //必须要设置宽高
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        setAnimationStyle(R.style.PopupAnimation);

        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0x80000000);

        // 设置弹出窗体的背景
        setBackgroundDrawable(dw);

        setOutsideTouchable(true);

        // 设置弹出窗体的布局
        setContentView(mRoot);

        mImgHand = (ImageView) mRoot.findViewById(R.id.img_guide_hand);
        mImgCircle = (ImageView) mRoot.findViewById(R.id.img_guide_circle);
        mVClicked = mRoot.findViewById(R.id.v_clicked);

        ImageUtil.loadSyncImage(R.drawable.ic_pk_guide_01, mImgGuide);

    }

    /**
     * @param x      圆圈在屏幕上的绝对x位置
     * @param y      圆圈在屏幕上的绝对y位置
     * @param width  矩形的宽，也是圆圈的直径
     * @param height 矩形的高
     */
    public void showGuide(final float x, final float y, final float width, final float height, final ImageView playButton) {

        // dismiss runs before performClick, so the guide is gone before the play button's own
        // handler runs. Calling showGuide again replaces this listener and the captured button.
        mVClicked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                playButton.performClick();
            }
        });

        // The positions below need the measured sizes of the circle and hand images, which are 0
        // until the first layout. The listener removes itself first so the setup runs only once.
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mImgCircle.setVisibility(View.VISIBLE);
                mImgHand.setVisibility(View.VISIBLE);

                //圆圈图片平移的目标左上角坐标，使圆圈居中覆盖在矩形上
                final float targetX = x - (mImgCircle.getWidth() - width) / 2;
                // A worked example for both axes: with x=100, width=60 and a circle image 120
                // wide, targetX = 100 - (120 - 60) / 2 = 70. With y=400, height=40 and a circle
                // image 120 tall, targetY = 400 - (120 - 40) / 2 = 360.
                final float targetY = y - (mImgCircle.getHeight() - height) / 2;

                // getWidth() / 2 is integer division, so odd sizes are rounded down. In the
                // example, centerX = 70 + 60 = 130 and centerY = 360 + 60 = 420, which matches the
                // rectangle's centre at x + width / 2 and y + height / 2.
                final float centerX = targetX + mImgCircle.getWidth() / 2;
                final float centerY = targetY + mImgCircle.getHeight() / 2;

                // The hand starts one circle size to the left of and below the circle's top-left
                // corner, which gives (70 - 120, 360 + 120) = (-50, 480) in the example.
                final float handOriginX = targetX - mImgCircle.getWidth();
                final float handOriginY = targetY + mImgCircle.getHeight();
                // The hand ends with its right edge on the circle's centre and its top at centre
                // height. With a hand 80 wide, that is (130 - 80, 420) = (50, 420).
                final float handFinalX = centerX - mImgHand.getWidth();
                final float handFinalY = centerY;


                // All three calls take the circle's current position as the start. The hand is
                // sent to its starting point, not to the circle.
                AnimationUtil.translateAnimation(mImgCircle, mImgCircle.getX(), targetX, mImgCircle.getY(), targetY);
                AnimationUtil.translateAnimation(mVClicked, mImgCircle.getX(), targetX, mImgCircle.getY(), targetY);
                AnimationUtil.translateAnimation(mImgHand, mImgCircle.getX(), handOriginX, mImgCircle.getY(), handOriginY);

                ObjectAnimator oa = ObjectAnimator.ofFloat(mImgHand, "x", handOriginX, handFinalX);
                ObjectAnimator o3 = ObjectAnimator.ofFloat(mImgHand, "y", handOriginY, handFinalY);
                // The animated int runs from 0 to 5 and each update goes through setCircle. Value
                // 5 fails the range check, so the last frame shown is index 4. Value 0 is skipped
                // while currentIndex is still 0.
                ObjectAnimator o2 = ObjectAnimator.ofInt(mImgCircle, "shadev", 0, 5).setDuration(300);
                o2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int mIndex = (int) animation.getAnimatedValue();
                        setCircle(mIndex);
                    }
                });
                // The circle is visible only while its frames play and is hidden again when each
                // pass ends.
                o2.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mImgCircle.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mImgCircle.setVisibility(View.INVISIBLE);
                        mImgCircle.setClickable(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                mAnimatorSet = new AnimatorSet();
                // The two hand animators run together, and the frame animator starts only after
                // the hand has arrived.
                mAnimatorSet.play(oa).with(o3);
                mAnimatorSet.play(o2).after(oa);
                mAnimatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    // Restarting from inside onAnimationEnd makes the set loop forever. The loop
                    // stops only once dismiss has set the field to null.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mAnimatorSet != null) {
                            mAnimatorSet.start();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                // Setting the duration on the set applies it to every child, replacing o2's 300
                // ms. Each pass is therefore 500 ms of hand movement followed by 500 ms of frames.
                mAnimatorSet.setDuration(500);
                mAnimatorSet.start();
            }
        });

        // Showing the popup triggers the layout that fires the listener above.
        this.showAtLocation((View) mActivity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP, 0, 0);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (mAnimatorSet != null && mAnimatorSet.isRunning()) {
            AnimatorSet animatorSet = mAnimatorSet;
            //先置空，避免取消时onAnimationEnd重新启动动画
            mAnimatorSet = null;
            animatorSet.cancel();
        }
    }

    //眨眼效果
    AnimatorSet mAnimatorSet;

    //圆圈切换不同的图片
    public void setCircle(int resIndex) {

        // Out-of-range and repeated indexes are ignored. For example, setCircle(3) shows
        // guide_circle4, and setCircle(5) does nothing.
        if (currentIndex != resIndex && (resIndex >= 0 && resIndex < circleIds.length)) {
            mImgCircle.setImageResource(circleIds[resIndex]);
            currentIndex = resIndex;
        }
    }

}
