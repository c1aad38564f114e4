// Stand-in for the Baidu SDK class WalkingRouteResult: only named by the listener interface;
// the stand-in never produces one. This is not the SDK.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class WalkingRouteResult extends SearchResult {
}
