// Stand-in for the umeng social SDK (not served by any registry here): the handler that a
// platform app's sign-in answer is handed to from onActivityResult. No platform app is started
// by the stand-in service, so there is never an answer to hand on.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
