// Stand-in for the WeChat SDK (com.tencent.mm.sdk, not served by any registry here). There is no
// WeChat app to talk to: sendReq sends nothing and answers false; handleIntent hands an answer
// on to the handler only when the intent carries one (extras "errCode" and "code", as
// BaseResp.toBundle writes them), as a SendAuth.Resp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                // Answers true for any id, and createWXAPI does not use appId or checkSignature;
                // the SDK keeps the id and, with checkSignature set, checks the WeChat app's
                // signature.
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent == null ? null : intent.getExtras();
                if (extras == null || !extras.containsKey("errCode")) {
                    return false;
                }
                handler.onResp(new SendAuth.Resp(extras));
                return true;
            }
        };
    }
}
