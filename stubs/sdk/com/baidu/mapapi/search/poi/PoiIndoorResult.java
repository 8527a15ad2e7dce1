// Stand-in for the Baidu LBS SDK's search (a server, not served): an indoor search answer (this stand-in sends none).
package com.baidu.mapapi.search.poi;

public class PoiIndoorResult {
}
