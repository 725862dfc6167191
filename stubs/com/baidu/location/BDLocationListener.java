// Stand-in for the Baidu location SDK's BDLocationListener: receives the fixes LocationClient
// delivers, on the main thread.
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);

    /** Never called by the stand-in client: it has no POI search. */
    void onReceivePoi(BDLocation location);
}
