/*
 * Sends form or bare POST requests through the app's Volley queue and publishes each outcome on
 * the instance's GetResEvent, to which the caller adds a listener. In boolean mode the reply is
 * parsed as HttpReuslts of Boolean and the first data element is published; in JSON mode the raw
 * object is published. A failure publishes a string beginning with errorTip. A stored cookie, when
 * there is one, goes with each request, while Save uploads a bitmap with a blocking Apache
 * HttpClient call and returns the reply text, so it belongs off the main thread.
 */
package com.melvino.gmf.http;

import android.graphics.Bitmap;
import android.util.Log;

import com.melvino.gmf.MyApp;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.entity.HttpReuslts;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class HttpCookieHelper {
    /**
     * Marker that listeners search for in the published string, e.g. "error:" plus the Volley
     * error text, to tell a failure from a result.
     */
    public static String errorTip = "error";
    /**
     * One event source per helper, so reusing an instance for several requests sends all their
     * outcomes to the same listeners.
     */
    public EventSourceObject GetResEvent = new EventSourceObject();

    public void HttpPost_bool(String url, HashMap<String, String> dataMap) {
        HttpPost(url, dataMap, true);
    }

    public void HttpPost_jsonobj(String url, HashMap<String, String> dataMap) {
        HttpPost(url, dataMap, false);
    }

    /**
     * isBoolean is final so the response listener can read it; it only picks how the reply is
     * published, while dataMap goes to JsonObjectPostRequest.
     */
    void HttpPost(String url, HashMap<String, String> dataMap,
                  final boolean isBoolean) {
        JsonObjectPostRequest jsonObjectPostRequest = new JsonObjectPostRequest(
                url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (isBoolean) {
                    Type type = new TypeToken<HttpReuslts<Boolean>>() {
                    }.getType();
                    HttpReuslts<Boolean> main = MyApp.getInstance().gson.fromJson(
                            jsonObject.toString(), type);
                    // Publishes only the first element of the reply's data list.
                    Boolean isOk = main.getdata().get(0);
                    GetResEvent.setBoolean(isOk);
                } else
                    GetResEvent.setJsonObject(jsonObject);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                String tip = errorTip + ":" + volleyError.toString();
                GetResEvent.setString(tip);
            }
        }, dataMap);

        try {
            // An empty cookie string sends no cookie, and any exception while reading or attaching
            // it is swallowed so the request still goes out.
            String localCookieStr = MyApp.getInstance().getCookie();
            if (!localCookieStr.equals(""))
                jsonObjectPostRequest.setSendCookie(localCookieStr);
        } catch (Exception exp) {
            exp.getMessage();
        }
        MyApp.getInstance().requestQueue.add(jsonObjectPostRequest);
    }

    public void HttpPost_bool(String url) {
        HttpPost(url, true);
    }

    public void HttpPost_jsonobj(String url) {
        HttpPost(url, false);
    }

    public void HttpPost(String url, final boolean isBoolean) {
        JsonObjectPostRequestNoPara jsonObjectPostRequest = new JsonObjectPostRequestNoPara(
                url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (isBoolean) {
                    Type type = new TypeToken<HttpReuslts<Boolean>>() {
                    }.getType();
                    HttpReuslts<Boolean> res = MyApp.getInstance().gson.fromJson(
                            jsonObject.toString(), type);
                    Boolean isOk = res.getdata().get(0);
                    GetResEvent.setBoolean(isOk);
                } else
                    GetResEvent.setJsonObject(jsonObject);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                String tip = errorTip + ":" + volleyError.toString();
                GetResEvent.setString(tip);
            }
        });
        try {
            // Reads the cookie straight from the "myCookie" preference; when it is absent the null
            // default makes equals throw, the catch absorbs it, and the request is sent without a
            // cookie.
            String localCookieStr = MyApp.getInstance().sp
                    .getString("myCookie", null);
            if (!localCookieStr.equals(""))
                jsonObjectPostRequest.setSendCookie(localCookieStr);
        } catch (Exception exp) {
            exp.getMessage();
        }
        MyApp.getInstance().requestQueue.add(jsonObjectPostRequest);
    }

    public static String Save(Bitmap bitmap, String url) {
        StringBuilder s = new StringBuilder();
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost postRequest = new HttpPost(url);
        MultipartEntity reqEntity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The image goes as JPEG at quality 75 in the multipart part "file" with file name
        // "user.jpg", with the stored cookie as a header.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
        byte[] data = bos.toByteArray();
        ByteArrayBody bab = new ByteArrayBody(data, "user.jpg");
        reqEntity.addPart("file", bab);
        postRequest.setEntity(reqEntity);
        postRequest.addHeader("cookie",
                MyApp.getInstance().getCookie());
        try {
            HttpResponse response = httpClient.execute(postRequest);

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    response.getEntity().getContent(), "UTF-8"));
            String sResponse;
            // Lines are joined without separators; on any failure the text read so far, possibly
            // "", is returned and the error is only logged.
            while ((sResponse = reader.readLine()) != null) {
                s = s.append(sResponse);
            }

        } catch (Exception e) {
            Log.e("zph", "", e);
        }
        // Closes the reply's stream and the connection with it.
        httpClient.getConnectionManager().shutdown();
        return s.toString();
    }
}
