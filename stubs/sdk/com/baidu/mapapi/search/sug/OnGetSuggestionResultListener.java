// Stand-in for the Baidu LBS SDK's suggestion search (a server, not served): receives suggestions.
package com.baidu.mapapi.search.sug;

public interface OnGetSuggestionResultListener {
    void onGetSuggestionResult(SuggestionResult result);
}
