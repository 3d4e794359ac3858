// Stand-in for the umeng social SDK (not served by any registry here): the platforms the app
// signs in with and shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, SINA, QQ, QZONE
}
