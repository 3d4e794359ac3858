// Stand-in for the WeChat SDK (com.tencent.mm.sdk, not served by any registry here): an answer
// from the WeChat app, kept in a Bundle under "errCode".
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
    }

    public int errCode;

    public void toBundle(Bundle bundle) {
        bundle.putInt("errCode", errCode);
    }
}
