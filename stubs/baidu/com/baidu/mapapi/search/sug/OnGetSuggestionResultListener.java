// Stand-in for the Baidu SDK interface OnGetSuggestionResultListener: receives the stand-in
// SuggestionSearch's results on the main thread. This is not the SDK.
package com.baidu.mapapi.search.sug;

public interface OnGetSuggestionResultListener {

    void onGetSuggestionResult(SuggestionResult result);
}
