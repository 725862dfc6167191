// Stand-in for the Baidu location SDK's LocationClient: fixes come from the platform's
// android.location.LocationManager (GPS and network providers), the city and address from
// android.location.Geocoder on a worker thread, and every registered BDLocationListener gets
// each result on the main thread. Missing permissions or geocoder are handled quietly.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private static final int LOC_TYPE_GPS = 61;
    private static final int LOC_TYPE_NETWORK = 161;
    /** requestLocation() results other than 0. */
    private static final int ERROR_NOT_STARTED = 1;
    private static final int ERROR_NO_PROVIDER = 2;

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private HandlerThread mGeocodeThread;
    private Handler mGeocodeHandler;
    private boolean mStarted;

    private final LocationListener mPlatformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            handle(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            mOption = option;
        }
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public boolean isStarted() {
        return mStarted;
    }

    /** Starts updates at the scan span. */
    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mGeocodeThread = new HandlerThread("LocationClient");
        mGeocodeThread.start();
        mGeocodeHandler = new Handler(mGeocodeThread.getLooper());
        for (String provider : providers()) {
            try {
                // The span goes to the platform as it is, so the default 0, or any span under 1000
                // ms, gives repeated updates here. The SDK instead takes such a span to mean a
                // single fix.
                mLocationManager.requestLocationUpdates(provider, mOption.scanSpan, 0,
                        mPlatformListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                // no location permission: nothing is delivered
            }
        }
    }

    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        try {
            mLocationManager.removeUpdates(mPlatformListener);
        } catch (SecurityException e) {
            // nothing was registered
        }
        mGeocodeThread.quit();
        mGeocodeThread = null;
        mGeocodeHandler = null;
    }

    /** Delivers the newest last known fix, or asks for the next one; returns 0 when asked. */
    public int requestLocation() {
        if (!mStarted) {
            return ERROR_NOT_STARTED;
        }
        List<String> providers = providers();
        Location best = null;
        for (String provider : providers) {
            try {
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            } catch (SecurityException e) {
                // try the next provider
            }
        }
        if (best != null) {
            handle(best);
            return 0;
        }
        boolean asked = false;
        for (String provider : providers) {
            try {
                mLocationManager.requestSingleUpdate(provider, mPlatformListener,
                        Looper.getMainLooper());
                asked = true;
            } catch (SecurityException e) {
                // try the next provider
            }
        }
        return asked ? 0 : ERROR_NO_PROVIDER;
    }

    /** The enabled network provider, and GPS when the option opens it. */
    private List<String> providers() {
        List<String> result = new ArrayList<String>();
        for (String provider : mLocationManager.getProviders(true)) {
            if (LocationManager.NETWORK_PROVIDER.equals(provider)
                    || (mOption.openGps && LocationManager.GPS_PROVIDER.equals(provider))) {
                result.add(provider);
            }
        }
        return result;
    }

    /** Looks up the address off the main thread when asked for, then delivers. */
    private void handle(final Location location) {
        Handler geocodeHandler = mGeocodeHandler;
        if (!mStarted || geocodeHandler == null) {
            return;
        }
        final boolean needAddress = mOption.needAddress;
        geocodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final BDLocation result = toBDLocation(location, needAddress);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(result);
                    }
                });
            }
        });
    }

    private BDLocation toBDLocation(Location location, boolean needAddress) {
        boolean gps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
        BDLocation result = new BDLocation(gps ? LOC_TYPE_GPS : LOC_TYPE_NETWORK);
        if (!needAddress || !Geocoder.isPresent()) {
            return result;
        }
        try {
            List<Address> addresses = new Geocoder(mContext).getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                result.setCity(address.getLocality());
                StringBuilder lines = new StringBuilder();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    String line = address.getAddressLine(i);
                    if (line != null) {
                        lines.append(lines.length() > 0 ? " " : "").append(line);
                    }
                }
                result.setAddrStr(lines.length() > 0 ? lines.toString() : null);
            }
        } catch (Exception e) {
            // no network or no geocoder backend: deliver without address
        }
        return result;
    }

    private void deliver(BDLocation location) {
        if (!mStarted) {
            return;
        }
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
            listener.onReceiveLocation(location);
        }
    }
}
