// Stand-in for the Baidu SDK class SDKInitializer. Here it only remembers the application
// context handed to it at start; nothing is loaded or checked. This is not the SDK.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context sContext;

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
        sContext = context;
    }
}
