// Stand-in for the Baidu LBS SDK's location part (not served): one position fix of the device.
package com.baidu.location;

public class BDLocation {
    private double latitude, longitude;
    private String locationDescribe;

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public String getLocationDescribe() { return locationDescribe; }
    public void setLocationDescribe(String locationDescribe) { this.locationDescribe = locationDescribe; }
}
