/*
 * Holds share details as strings, namely a page URL, title, text, icon, invite code and invite
 * count, each read and written through plain accessors.
 */
package com.ixvalio.gamecenter.data;

public class ShareInfoData extends BaseData {
	private String pageUrl;
	/**
	 * Kept as a String, so counting or comparing it as a number needs a parse first.
	 */
	private String inviteCount;
	private String shareTitle;
	private String inviteCode;
	private String shareText;

	public void setPageUrl(String url) {
		pageUrl = url;
	}

	public void setInviteCount(String count) {
		inviteCount = count;
	}

	public void setShareTitle(String title) {
		shareTitle = title;
	}

	public void setInviteCode(String code) {
		inviteCode = code;
	}

	public void setShareText(String text) {
		shareText = text;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public String getInviteCount() {
		return inviteCount;
	}

	public String getShareTitle() {
		return shareTitle;
	}

	public String getInviteCode() {
		return inviteCode;
	}

	public String getShareText() {
		return shareText;
	}

	private String shareIcon;

	public void setShareIcon(String icon) {
		shareIcon = icon;
	}

	public String getShareIcon() {
		return shareIcon;
	}

}
