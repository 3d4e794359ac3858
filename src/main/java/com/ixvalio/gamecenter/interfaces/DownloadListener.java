package com.ixvalio.gamecenter.interfaces;

/**
 * Callback interface with one method that reports a finished download.
 */
public interface DownloadListener {
	public void OnFinished();
}
