// Stand-in for the Crosswalk web renderer (org.xwalk.core, not served by any registry here):
// an android.webkit.WebView under the Crosswalk method names the game screens call, so they run
// on the system WebView (and under Robolectric). The system WebView exposes to a page only the
// methods marked android.webkit.JavascriptInterface; it does not read the Crosswalk annotation.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    public void setUserAgentString(String userAgent) {
        getSettings().setUserAgentString(userAgent);
    }

    /** Loads url, or shows content as the page at url when content is given. */
    public void load(String url, String content) {
        if (content == null) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    public void setResourceClient(final XWalkResourceClient client) {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Crosswalk calls onLoadStarted and onLoadFinished for every resource loaded; here
                // only the page's start and finish call them.
                client.onLoadStarted(XWalkView.this, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                client.onLoadFinished(XWalkView.this, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                client.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
            }
        });
    }

    public void onHide() {
        onPause();
    }

    public void onShow() {
        onResume();
    }

    public void onDestroy() {
        destroy();
    }

    /**
     * Crosswalk passes this result on to its file chooser; here it is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }
}
