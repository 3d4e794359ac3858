// Stand-in for the umeng push SDK (not served by any registry here): BadoApplication switches
// push messages on through it; with no push service behind it, enabling does nothing.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

    private static PushAgent instance;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void enable() {
    }
}
