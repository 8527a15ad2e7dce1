// Stand-in for the Baidu LBS SDK's map (a renderer, not served): the device's position shown on the map.
package com.baidu.mapapi.map;

public class MyLocationData {
    public final double latitude, longitude;

    MyLocationData(Builder b) {
        latitude = b.latitude;
        longitude = b.longitude;
    }

    public static class Builder {
        private double latitude, longitude;

        public Builder accuracy(float accuracy) { return this; }
        public Builder direction(float direction) { return this; }
        public Builder latitude(double latitude) { this.latitude = latitude; return this; }
        public Builder longitude(double longitude) { this.longitude = longitude; return this; }

        public MyLocationData build() {
            return new MyLocationData(this);
        }
    }
}
