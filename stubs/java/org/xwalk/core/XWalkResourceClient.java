// Stand-in for the Crosswalk web renderer (org.xwalk.core, not served by any registry here):
// told when an XWalkView page starts, finishes or fails to load (see XWalkView.setResourceClient).
package org.xwalk.core;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadStarted(XWalkView view, String url) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description,
                                    String failingUrl) {
    }
}
