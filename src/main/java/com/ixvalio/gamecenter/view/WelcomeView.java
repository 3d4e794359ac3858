/*
 * Inflates the welcome layout into this RelativeLayout and, while it is being constructed, loads
 * the login background drawable into the logo ImageView through ImageUtil.loadSyncBackground.
 */
package com.ixvalio.gamecenter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.util.ImageUtil;

public class WelcomeView extends RelativeLayout {
	private final ImageView welcomeLogo;
	public WelcomeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_welcome, this);
		welcomeLogo = (ImageView)findViewById(R.id.welcome_logo);
		ImageUtil.loadSyncBackground(R.drawable.login_background, welcomeLogo);
	}
}
