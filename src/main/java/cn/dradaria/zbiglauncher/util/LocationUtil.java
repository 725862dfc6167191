/*
 * Wraps a Baidu LocationClient that asks for high-accuracy positions with address details every 5
 * seconds, and saves the latest city and address into the "shared_file" preferences, the same file
 * name SharedFileUtil and SettingConstant use. The constructor configures the client and registers
 * the listener; startLocationClient or requestLocation start it, stopLocation halts it, and
 * destroy unregisters and drops it. Results arrive asynchronously in CustomBDLocationListener.
 */
package cn.dradaria.zbiglauncher.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationUtil {

	private final static String TAG = "LocationUtil";
	/**
	 * In milliseconds for setScanSpan: 5000 gives one request every 5 seconds.
	 */
	private final static int UPDATE_LOCATION_TIME = 5000;
	private final static String SHARED_FILE = "shared_file";

	private LocationClientOption mLocationClientOption;
	private LocationClient mLocationClient;
	private BDLocationListener mLocationListener;
	private SharedPreferences mSharedPreferences;

	private Context mContext;

	public LocationUtil(Context context) {
		mLocationClientOption = new LocationClientOption();
		mLocationClientOption.setOpenGps(true); // 打开gps
		mLocationClientOption
				.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置高精度定位模式
		mLocationClientOption.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
		mLocationClientOption.setIsNeedAddress(true);
		mLocationClientOption.setScanSpan(UPDATE_LOCATION_TIME); // 设置5秒发起定位请求
		mLocationClient = new LocationClient(context);
		mLocationClient.setLocOption(mLocationClientOption);
		mLocationListener = new CustomBDLocationListener();
		mLocationClient.registerLocationListener(mLocationListener);
		mContext = context;
		mSharedPreferences = mContext.getSharedPreferences(SHARED_FILE,
				Context.MODE_PRIVATE);
	}

	public void startLocationClient() {
		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		}
	}

	public void requestLocation() {
		// Starts the client on demand, so callers need not call startLocationClient first; after
		// destroy the client is null and only an error is logged.
		if (mLocationClient != null && !mLocationClient.isStarted()) {
			mLocationClient.start();
		}
		if (mLocationClient != null) {
			// 发起定位请求
			int requestLocation = mLocationClient.requestLocation();
			Log.e(TAG, "mLocationClient.requestLocation() = " + requestLocation);
		} else {
			Log.e(TAG, "LocationClient is null!");
		}
	}

	public void stopLocation() {
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
	}

	/**
	 * A second call does nothing because the client field is already null.
	 */
	public void destroy() {
		if (mLocationClient != null) {
			if (mLocationListener != null) {
				mLocationClient.unRegisterLocationListener(mLocationListener);
				mLocationListener = null;
			}
			if (mLocationClient.isStarted()) {
				mLocationClient.stop();
			}
			mLocationClient = null;
		}
	}

	private class CustomBDLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				Log.e(TAG, "onReceiveLocation() location is null");
			} else {
				Log.e(TAG, "location.getLocType() = " + location.getLocType());
				Log.e(TAG, "location.getCity() = " + location.getCity());
				Log.e(TAG, "location.getAddrStr() = " + location.getAddrStr());
				Log.e(TAG, "onReceiveLocation() location is NOT null");
				String cityName = location.getCity();
				String addstr = location.getAddrStr();
				// Both city and address must be non-empty; otherwise the values saved earlier stay
				// in place.
				if (!TextUtils.isEmpty(cityName) && !TextUtils.isEmpty(addstr)) {
					// Drops the last character of the city name, e.g. a 5-character city string is
					// saved as its first 4 characters.
					cityName = cityName.substring(0, cityName.length() - 1);
					SharedPreferences.Editor edit = mSharedPreferences.edit();
					edit.putString("addstr", addstr);
					edit.putString("city_name", cityName);
					// commit writes synchronously on the callback's thread.
					edit.commit();
				}
			}
		}

		// 接收poi信息，有需要可以在此进行处理
		@Override
		public void onReceivePoi(BDLocation location) {
		}
	}

	public interface UpdateCityListener {
		public void updateCity(String city);
	}
}
