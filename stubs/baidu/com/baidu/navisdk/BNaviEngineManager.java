// Stand-in for the Baidu SDK class BNaviEngineManager: here only the holder of the engine-start
// listener interface. This is not the SDK.
package com.baidu.navisdk;

public final class BNaviEngineManager {

    private BNaviEngineManager() {
    }

    public interface NaviEngineInitListener {
        void engineInitSuccess();

        void engineInitStart();

        void engineInitFail();
    }
}
