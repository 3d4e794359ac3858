// Stand-in for the umeng social SDK (not served by any registry here): the screen the WeChat app
// opens to hand back a sign-in or share result. No WeChat app answers here, so it only closes.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
