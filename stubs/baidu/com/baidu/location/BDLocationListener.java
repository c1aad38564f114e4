// Stand-in for the Baidu SDK interface BDLocationListener: receives the fixes of a
// LocationClient on the main thread. This is not the SDK.
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
