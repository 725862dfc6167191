/*
 * Validates feedback input and submits it over HTTP, reducing every outcome to one of the SUBMIT_
 * codes. checkInputValid checks the raw fields on its own. submitFeedback calls postToServer,
 * which form-encodes the fields with device details from Build and getBuildId, posts them, and
 * returns a map holding either the trimmed body under "data" or a SUBMIT_ code as text under
 * "error". submitFeedback then turns "data" into a code through parseResultCode's XML scan, or
 * parses "error" back into an int. All members are static, and no state is kept between calls.
 */
package cn.dradaria.zbiglauncher.util;

import android.os.Build;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserFeedback {

    private static final String TAG = UserFeedback.class.getSimpleName();
    private static final boolean DEBUG = true;
    private static final String URL_FEEDBACK = "http://feedback.example/appFeedback/receiveAppFeedback.action";

    /**
     * The SUBMIT_ codes (3 to 6) do not overlap the MATCH_ codes (0 to 2), so one int can carry
     * either kind of result.
     */
    public static final int SUBMIT_SUCCESS = 6;
    public static final int SUBMIT_ERROR_SERVER = 5;
    public static final int SUBMIT_ERROR_UNKONW = 4;
    public static final int SUBMIT_ERROR_NETWORK = 3;

    /**
     * With String.matches the pattern must cover the whole string, so it accepts the empty string
     * and whitespace-only text.
     */
    private static final String SPACE_PATTERN = "\\s*";
    private static final String FORMAT_CHECK_EMAIL = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]"
            + "+(?:[-.][a-zA-Z0-9]+)*?\\.[a-zA-Z]+\\s*$";
    public static final int MATCH_SUCCESS = 0;
    public static final int MATCH_CONTENT_ERROR = 1;
    public static final int MATCH_EMAIL_ERROR = 2;

    public static int checkInputValid(String content, String email) {
        // The content check runs first, so if both fields are bad the content error is reported;
        // for example, "  \n" gives MATCH_CONTENT_ERROR.
        if (content == null || content.matches(SPACE_PATTERN)) {
            return MATCH_CONTENT_ERROR;
        }
        if (email != null && !email.equals("") && !email.matches(FORMAT_CHECK_EMAIL)) {
            return MATCH_EMAIL_ERROR;
        }

        return MATCH_SUCCESS;
    }

    /**
     * Synchronized on the class, so concurrent callers submit one at a time, each possibly waiting
     * out the network timeouts.
     */
    public static synchronized int submitFeedback(String packageName, String content, String email,
                                                  String appVersion) {
        int ret;
        Map<String, String> resp = postToServer(packageName, content, email, appVersion);
        String error = resp.get("error");
        String data = resp.get("data");
        // postToServer puts exactly one key into the map on every return path, so only one of
        // these branches applies.
        if (data != null) {
            ret = parseResultCode(data);
        } else if (error != null) {
            // The "error" value is always String.valueOf of a SUBMIT_ constant, so parsing it
            // gives that constant back.
            ret = Integer.parseInt(error);
        } else {
            ret = SUBMIT_ERROR_UNKONW;
        }
        return ret;
    }

    /**
     * Maps the text of a <code> element: "1" gives SUBMIT_SUCCESS and any other text gives
     * SUBMIT_ERROR_SERVER. The result stays -1 when no <code> with text is reached. Malformed XML
     * or a read failure gives SUBMIT_ERROR_UNKONW.
     */
    private static int parseResultCode(String xml) {
        int ret = -1;
        XmlPullParser parser = Xml.newPullParser();
        String returnCode;
        try {
            if (xml != null) {
                String name = "code";
                parser.setInput(new StringReader(xml.trim()));
                // Moves to the root start tag and skips leading whitespace. It throws if the first
                // event is not a tag, so an empty body "" ends as SUBMIT_ERROR_UNKONW.
                parser.nextTag();

                // The loop stops at the first end tag it meets outside a <code> element, such as
                // the root's closing tag; the body consumes the end tags of <code> elements
                // itself.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    if (parser.getName().equals(name)) {
                        parser.require(XmlPullParser.START_TAG, null, name);
                        // Steps onto the element's text. For "<r><code>0</code></r>" the text is
                        // "0", which gives SUBMIT_ERROR_SERVER.
                        parser.next();
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            returnCode = parser.getText();
                            if (DEBUG) {
                                Log.i(TAG, "result code = " + returnCode);
                            }
                            if (returnCode.equals("1")) {
                                ret = SUBMIT_SUCCESS;
                            } else {
                                ret = SUBMIT_ERROR_SERVER;
                            }
                            parser.next();
                        }
                        // Checks that the parser now sits on </code>, so the loop's next() resumes
                        // after it; any other position throws and yields SUBMIT_ERROR_UNKONW.
                        parser.require(XmlPullParser.END_TAG, null, name);
                    }
                }
            } else {
                ret = SUBMIT_ERROR_SERVER;
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            ret = SUBMIT_ERROR_UNKONW;
        } catch (IOException e) {
            e.printStackTrace();
            ret = SUBMIT_ERROR_UNKONW;
        }
        return ret;
    }

    private static Map<String, String> postToServer(String packageName, String content,
                                                    String email, String appVersion) {
        Map<String, String> result = new HashMap<String, String>();

        ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();
        String model = Build.MODEL;
        String systemVersion = Build.VERSION.RELEASE;
        String releaseVersion = getBuildId();

        mList.add(new BasicNameValuePair("package_name", packageName));
        mList.add(new BasicNameValuePair("content", content));
        mList.add(new BasicNameValuePair("email", email));
        mList.add(new BasicNameValuePair("model", model));
        mList.add(new BasicNameValuePair("system_version", systemVersion));
        mList.add(new BasicNameValuePair("release_version", releaseVersion));
        mList.add(new BasicNameValuePair("app_version", appVersion));

        if (DEBUG) {
            Log.i(TAG, "post to server, package name: " + packageName + ", model: " + model
                    + ", system version: " + systemVersion + ", release version:"
                    + releaseVersion + ", content: " + content + ", email: " + email);
        }

        HttpEntity entity = null;
        try {
            // UTF-8 is always supported, so the catch only wraps the checked exception.
            entity = new UrlEncodedFormEntity(mList, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            throw new IllegalStateException(e1);
        }

        HttpPost httpPost = new HttpPost(URL_FEEDBACK);

        httpPost.addHeader("type", "json");
        httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; text.html; charset=utf-8");
        httpPost.addHeader("User-Agent", "Mozilla/4.0");
        httpPost.setEntity(entity);

        // A new client is built on every call and is shut down in the finally block below, which
        // releases its connections on every path.
        HttpClient httpClient = getHttpClient();
        try {
            String response = null;
            HttpResponse httpResponse = httpClient.execute(httpPost);

            // Only status 200 reads the body; any other status gives SUBMIT_ERROR_SERVER without
            // reading it.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                if (httpResponse.getEntity() != null) {
                    // Trimming lets the XML parse start at the root tag even when the body begins
                    // with whitespace.
                    response = EntityUtils.toString(httpResponse.getEntity()).trim();
                }
                if (response != null) {
                    result.put("data", response);
                } else {
                    result.put("error", String.valueOf(SUBMIT_ERROR_UNKONW));
                }
            } else {
                result.put("error", String.valueOf(SUBMIT_ERROR_SERVER));
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            result.put("error", String.valueOf(SUBMIT_ERROR_NETWORK));
        } catch (ParseException e) {
            e.printStackTrace();
            result.put("error", String.valueOf(SUBMIT_ERROR_UNKONW));
        } catch (IOException e) {
            e.printStackTrace();
            result.put("error", String.valueOf(SUBMIT_ERROR_NETWORK));
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    private static HttpClient getHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        // Both limits are 30000 ms: one for opening a connection and one for obtaining a
        // connection from the manager.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        ConnManagerParams.setTimeout(params, 30000L);
        return client;
    }

    // Reads the internal build id through the hidden SystemProperties API.
    private static String getBuildId() {
        // str starts empty, so any reflection failure returns an empty string, never null.
        String str = new String();
        try {
            @SuppressWarnings("rawtypes") Class clas = Class.forName("android.os.SystemProperties");
            @SuppressWarnings("unchecked") Method method = clas.getMethod("get", String.class);
            // get is static, so the receiver passed to invoke is null.
            str = (String) method.invoke(null, "ro.build.internal.id");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return str;
    }
}
