// Stand-in for the Baidu LBS SDK's search (a server, not served): the order of nearby results.
package com.baidu.mapapi.search.poi;

public enum PoiSortType { comprehensive, distance_from_near_to_far }
