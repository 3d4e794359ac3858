/*
 * Mutable fields for one social share; title starts with a preset value.
 */
package com.ixvalio.gamecenter.data;

import android.graphics.Bitmap;

public class SocialShareData {
	public String title = "趣玩游戏，快乐一触即发";
	public String content;
	public String imageUrl;
	public Bitmap image;
	public String targetUrl;
}
