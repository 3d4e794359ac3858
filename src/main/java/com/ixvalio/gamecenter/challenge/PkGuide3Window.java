/*
 * A two-step guide popup over the history screen that uses a full-screen transparent window. The
 * caller first stores a rectangle with setRectangle and a circle with setCircle, then calls
 * showGuide. showGuide sends the rectangle to the shade view and shows image 04. The first click
 * on the root swaps image 04 for image 05 and draws the stored circle with the shade on. The
 * second click closes the window and clears the history-guide flag in preferences.
 */
package com.ixvalio.gamecenter.challenge;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.util.ImageUtil;
import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.ixvalio.gamecenter.view.ShadeView;

//我的-历史记录中的引导页
public class PkGuide3Window extends PopupWindow {

    private Context mContext;
    private Activity mActivity;
    private FrameLayout mRoot;

    private ImageView mImgGuide04;
    private ImageView mImgGuide05;

    private boolean isFirst = true; //第一次点击显示圆圈
    private ShadeView mShadeView;
    /**
     * Holds x, y and radius, in that order. It is read only when the first click calls showCircle.
     */
    private float[] mCircle = new float[3];

    /**
     * Holds x1, y1, x2 and y2. It is read by showRectangle when showGuide runs, so it stays all
     * zeros unless setRectangle was called first.
     */
    private float[] mRect = new float[4];

    public PkGuide3Window(Activity activity) {
        super(activity);
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        init();
    }

    private void init() {

        mRoot = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.view_pk_guide3, null);

        //必须要设置宽高
        setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
        setHeight(FrameLayout.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.PopupAnimation);

        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0x00000000);
        setBackgroundDrawable(dw);

        setOutsideTouchable(true);

        // 设置弹出窗体的布局
        setContentView(mRoot);

        mShadeView = (ShadeView) mRoot.findViewById(R.id.shade_view);

        mImgGuide04 = (ImageView) mRoot.findViewById(R.id.img_guide_04);
        mImgGuide05 = (ImageView) mRoot.findViewById(R.id.img_guide_05);
        ImageUtil.loadSyncImage(R.drawable.ic_pk_guide_04, mImgGuide04);
        ImageUtil.loadSyncImage(R.drawable.ic_pk_guide_05, mImgGuide05);


        // Each click on the root moves the guide on by one step, and isFirst decides which step
        // runs.
        mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果是第一次点击，引导发送挑战书
                if (isFirst) {
                    mImgGuide04.setVisibility(View.GONE);
                    mImgGuide05.setVisibility(View.VISIBLE);
                    isFirst = false;
                    showCircle();
                } else {
                    dismiss();
                    // The flag is written only on this second-click path, after the window has
                    // closed.
                    PreferencesUtil.getInstance().setFirstHistoryGuide(false);
                }
            }
        });
    }



    /**
     * 显示引导页
     */
    public void showGuide() {
        // The rectangle is sent before the popup is shown, so setRectangle has to come before this
        // call.
        showRectangle();
        mImgGuide04.setVisibility(View.VISIBLE);
        showAtLocation((View) mActivity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP, 0, 0);
    }


    public void setRectangle(float x1,float y1,float x2,float y2) {
         mRect[0] = x1;
         mRect[1] = y1;
         mRect[2] = x2;
         mRect[3] = y2;
    }

    public void setCircle(float x,float y,float radius) {
        mCircle[0] = x;
        mCircle[1] = y;
        mCircle[2] = radius;
    }


    private void showCircle() {
        mShadeView.setCircle(mCircle[0],mCircle[1],mCircle[2]);
        mShadeView.showShade();
    }

    /**
     * Unlike showCircle, this only passes the rectangle on and does not call showShade.
     */
    public void showRectangle() {
        mShadeView.setRectangle(mRect[0],mRect[1],mRect[2],mRect[3]);
    }

}
