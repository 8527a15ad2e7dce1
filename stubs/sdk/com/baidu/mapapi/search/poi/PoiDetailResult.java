// Stand-in for the Baidu LBS SDK's search (a server, not served): the old form of a detail answer (this stand-in sends none).
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {
}
