/*
 * Inflates the pick-photo layout and routes the two photo buttons to one caller listener and
 * cancel to dismiss. It then sets the window's full width, focus, outside touch and animation.
 */
package com.ixvalio.gamecenter.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ixvalio.gamecenter.R;

/**
 * The sheet at the bottom of the screen that offers a new avatar from the camera or from the
 * gallery. The two photo buttons go to the caller's listener (which tells them apart by id); cancel
 * and a touch outside the sheet close it.
 */
public class SelectPicPopupWindow extends PopupWindow {

    public SelectPicPopupWindow(Context context, View.OnClickListener itemsOnClick) {
        super(context);
        // With a null root, the window's setWidth and setHeight below decide the size.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_pickphoto, null);
        // These clicks do not dismiss the window here; closing it is left to the caller's
        // listener.
        view.findViewById(R.id.takePhotoBtn).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.pickPhotoBtn).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets Back close the window and keeps touches from reaching the screen behind
        // it.
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.PopupAnimation);
        // A background is set so that an outside touch and Back dismiss the window; its colour is
        // fully transparent.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }
}
