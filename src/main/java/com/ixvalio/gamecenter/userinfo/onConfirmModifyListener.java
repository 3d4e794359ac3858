/*
 * Callback through which edit screens return the confirmed text.
 */
package com.ixvalio.gamecenter.userinfo;

public abstract class onConfirmModifyListener {
	public abstract void onModifyText(String currentString);
}
