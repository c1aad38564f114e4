// Stand-in for the Baidu SDK class SearchResult: the base of the stand-in search results,
// carrying only the error code. This is not the SDK.
package com.baidu.mapapi.search.core;

public class SearchResult {

    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND
    }

    public ERRORNO error = ERRORNO.NO_ERROR;
}
