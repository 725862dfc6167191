/*
 * Asks an update server for a JSON version record and reports the result as a map, and can hand a
 * download address to another app. getVersionFromServer sends a blocking HTTP GET through a fresh
 * client from getHttpClient, so it belongs off the UI thread. It passes the trimmed body to
 * parserJson, which builds a TtsInfo, and always shuts the client's connection manager down
 * afterwards. Callers look in the map for TTSINFO on success, or for ERROR with a numeric code as
 * a string.
 */
package cn.dradaria.zbiglauncher.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckTts{

    private static final boolean DEBUG = true;
    private static final String TAG = "lle";

    // 检查服务器端新版本地址
    private static final String URL_UPDATE_VERSION = "http://update.example/app/apk/beanApp/Ffly/ver.info";
    private static final String URL_DOWNLOAD_APK = "http://update.example/app/apk/beanApp/Ffly/";

    // 错误类型
    public static final int ERROR_UNKONW = 1;
    /**
     * Error codes are put under ERROR as strings; for example, "2" means the server answered with
     * a status other than 200.
     */
    public static final int ERROR_NETWORK = 0;
    public static final int ERROR_SERVER = 2;

    /**
     * Keys of the result map; exactly one of them is present when getVersionFromServer returns
     * normally.
     */
    public static final String ERROR = "error";
    public static final String TTSINFO = "ttsInfo";

    /**
     * Synchronized on the class, so checks run one at a time. A non-200 status gives ERROR_SERVER,
     * a missing or unparsable body gives ERROR_UNKONW, and protocol or I/O failures give
     * ERROR_NETWORK. A non-numeric verCode makes Integer.parseInt throw NumberFormatException,
     * which leaves this method after the finally block runs.
     */
    public static synchronized Map<String, Object> getVersionFromServer() {
        TtsInfo tif = null;
        Map<String, Object> results = new HashMap<String, Object>();
        HttpGet httpRequest = new HttpGet(URL_UPDATE_VERSION);
        HttpClient httpClient = getHttpClient();
        try {
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String temp = null;
                if (httpResponse.getEntity() != null) {
                    temp = EntityUtils.toString(httpResponse.getEntity()).trim();
                }
                if (DEBUG) {
                    Log.i(TAG, temp);
                }
                tif = parserJson(temp);
                if (tif != null) {
                    results.put(TTSINFO, tif);
                } else {
                    results.put(ERROR, String.valueOf(ERROR_UNKONW));
                }
            } else {
                results.put(ERROR, String.valueOf(ERROR_SERVER));
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            results.put(ERROR, String.valueOf(ERROR_NETWORK));
        } catch (IOException e) {
            e.printStackTrace();
            results.put(ERROR, String.valueOf(ERROR_NETWORK));
        } finally {
            // Runs on every path, failures included, to release the client's connections; the
            // client is not reused.
            httpClient.getConnectionManager().shutdown();
        }
        return results;
    }

    /**
     * True only for the MEDIA_MOUNTED state; a read-only mount or missing storage gives false.
     */
    public static boolean externalMemoryAvailable() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
                .getExternalStorageState());
    }

    /**
     * Appends serverApkName to the download base path and starts an ACTION_VIEW intent for it, so
     * whichever app handles that address performs the download.
     */
    public static void downloadNewVersion(String serverApkName, Context context) {
        Log.e(TAG, "download url = " + URL_DOWNLOAD_APK + serverApkName);

        Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_DOWNLOAD_APK + serverApkName));
        context.startActivity(downloadIntent);
    }

    // json数据解析
    private static TtsInfo parserJson(String str) {
        // Returns null for a null body, for text that is not a JSON object, or when appname,
        // apkname or verCode is missing. verCode is read as a string and converted, so "12"
        // becomes 12.
        TtsInfo tif = null;
        Log.i(TAG, "response = " + str);
        if (str != null) {
            try {
                JSONObject jso = new JSONObject(str);
                String appName = jso.getString("appname");
                String apkName = jso.getString("apkname");
                String verCode = jso.getString("verCode");
                Log.i(TAG, "appName: " + appName + " apkName: " + apkName + " verCode: "
                        + verCode);
                System.out.println("appName: " + appName 
                        + " apkName: " + apkName 
                         + " verCode: " + verCode);
                tif = new TtsInfo(appName, apkName, Integer.parseInt(verCode));
            } catch (JSONException e) {
                System.out.println("***************");
                e.printStackTrace();
                tif = null;
            }
        }
        return tif;
    }

    // 获取HttpClient对象
    private static HttpClient getHttpClient() {
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParams = httpClient.getParams();
        // Both limits are 30000 ms: one for opening the connection and one for getting a
        // connection from the manager; the read timeout keeps the client's default.
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        ConnManagerParams.setTimeout(httpParams, 30000);
        return httpClient;
    }
}
