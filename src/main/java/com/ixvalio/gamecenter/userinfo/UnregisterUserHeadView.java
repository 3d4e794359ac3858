/*
 * Header for a user who is not signed in. It inflates its layout in the constructor and, once
 * setAction is called, sends taps on the avatar or the button to Util.logout with the given
 * activity.
 */
package com.ixvalio.gamecenter.userinfo;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.util.Util;
import com.ixvalio.gamecenter.view.CircleImageView;

public class UnregisterUserHeadView extends LinearLayout {

	private final CircleImageView avatarLogin;

	private final TextView buttonLogin;

	public UnregisterUserHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflate(context, R.layout.view_unregister_user_head, this);

		avatarLogin = (CircleImageView) findViewById(R.id.avatar_to_be_login);
		buttonLogin = (TextView) findViewById(R.id.button_to_be_login);
	}

	/**
	 * Until this is called the two views have no click handlers; both get the same action.
	 */
	public void setAction(final Activity mContext) {
		avatarLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                Util.logout(mContext);
			}
		});
		buttonLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                Util.logout(mContext);
			}
		});
	}
}
