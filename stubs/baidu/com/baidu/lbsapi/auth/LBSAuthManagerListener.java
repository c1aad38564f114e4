// Stand-in for the Baidu SDK interface LBSAuthManagerListener: told the result of the key
// check; the stand-in BaiduNaviManager always reports status 0 (passed). This is not the SDK.
package com.baidu.lbsapi.auth;

public interface LBSAuthManagerListener {

    void onAuthResult(int status, String msg);
}
