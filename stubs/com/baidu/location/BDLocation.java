// Stand-in for the Baidu location SDK's BDLocation: one fix as LocationClient reports it, with
// the SDK's result code and, when it was looked up, the city and address.
package com.baidu.location;

public class BDLocation {

    private final int mLocType;
    private String mCity;
    private String mAddrStr;

    public BDLocation(int locType) {
        mLocType = locType;
    }

    public int getLocType() {
        return mLocType;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getAddrStr() {
        return mAddrStr;
    }

    public void setAddrStr(String addrStr) {
        mAddrStr = addrStr;
    }
}
