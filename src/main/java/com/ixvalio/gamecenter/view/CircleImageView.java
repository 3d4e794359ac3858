/*
 * Passes the layout's attributes straight to the library view; this two-argument constructor is
 * the one that layout inflation calls.
 */
package com.ixvalio.gamecenter.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A round avatar with a border (attrs border_width, border_color), drawn by the hdodenhof
 * CircleImageView library; the screens' layouts name it under this package.
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
