// Stand-in for the WeChat SDK (com.tencent.mm.sdk, not served by any registry here): the sign-in
// request and its answer (the auth code, kept in a Bundle under "code").
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;

        /**
         * Only errCode and code are read here; the SDK's own Resp also brings back the state the
         * request was sent with.
         */
        public Resp(Bundle bundle) {
            errCode = bundle.getInt("errCode");
            code = bundle.getString("code");
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("code", code);
        }
    }
}
