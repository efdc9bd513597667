package com.baidu.platform.comjni.map.cloud;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.cloud.CloudListener;
import com.baidu.mapapi.cloud.CloudRgcResult;
import com.baidu.mapapi.cloud.CloudSearchResult;
import com.baidu.mapapi.cloud.DetailSearchResult;
import com.baidu.mapapi.http.AsyncHttpClient;
import com.baidu.mapapi.http.HttpClient;
import com.baidu.platform.comjni.util.AppMD5;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends cloud search requests built from a URL, adding the token, phone info and signature, and
 * reports each outcome to the listener as the result type chosen by requestType.
 */
public class a implements ICloudCenter {
    private AsyncHttpClient httpClient;

    private CloudListener listener;

    /**
     * Every read of listener and every listener callback happens under this lock, so a listener
     * swap cannot interleave with a delivery.
     */
    protected final Lock a = new ReentrantLock();

    // whether the auth token is appended to the request url
    private boolean appendToken = true;

    // whether the request url is signed
    private boolean signUrl = true;

    // request type: 10001 search, 10002 detail search, 10003 reverse geocoding
    private int requestType;

    String h;

    public a() {
        this.httpClient = new AsyncHttpClient();
    }

    Handler g = new Handler(Looper.getMainLooper());

    /**
     * Reports a failure as an empty result of the type requestType selects. Any other value
     * reports nothing. Codes used here are -4 for no auth token, -3 for a network error and 1 for
     * any other HTTP failure.
     */
    final void a(int error) {
        a.lock();
        try {
            switch(this.requestType) {
                case 10001:
                    this.listener.onGetSearchResult(new CloudSearchResult(), error);
                    break;
                case 10002:
                    this.listener.onGetDetailSearchResult(new DetailSearchResult(), error);
                    break;
                case 10003:
                    this.listener.onGetCloudRgcResult(new CloudRgcResult(), error);
            }
        } finally {
            a.unlock();
        }
    }

    /**
     * True on the main thread. Callers use it to choose between delivering inline and posting
     * through g.
     */
    final boolean a() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Returns false only for a null URL, meaning buildUrl() rejected the request. Otherwise the
     * outcome arrives later through b.
     */
    private boolean send(String url) {
        if(url == null) {
             return false;
        }
        httpClient.get(url, new b(this));
        return true;
    }

    // appends token, phone info and signature to the request url
    private String buildUrl(String url) {
        if (url == null || url.equals("")) {
            return null;
        }

        // With no token, -4 is reported at once and nothing is sent.
        String token = HttpClient.getAuthToken();
        if(token == null) {
            this.a(-4);
            return null;
        }

        if(appendToken) {
            url = url + "&token=" + AppMD5.encodeUrlParamsValue(token);
        }

        url += HttpClient.getPhoneInfo();

        if(signUrl) {
            // The signature covers the encoded query as built so far, token and phone info
            // included. It must stay the last thing appended to the URL.
            String requestParam = Uri.parse(url).buildUpon().build().getEncodedQuery();
            url += "&sign="+ AppMD5.getSignMD5String(requestParam);
        }

        return url;
    }

    /**
     * A response that is not valid JSON is dropped with no listener callback. A JSON object that
     * fails partway through parsing is still delivered with whatever status it holds.
     */
    final void f(String response) {
        JSONObject json = null;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(json == null) {
            return;
        }

        a.lock();

        try {
            switch (this.requestType) {
                case 10001:
                    CloudSearchResult result = new CloudSearchResult();
                    try {
                        result.parseFromJSON(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    this.listener.onGetSearchResult(result, result.status);
                    break;
                case 10002:
                    DetailSearchResult detailResult = new DetailSearchResult();
                    try {
                        detailResult.parseFromJSON(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    this.listener.onGetDetailSearchResult(detailResult, detailResult.status);
                    break;
                case 10003:
                    CloudRgcResult cloudResult = new CloudRgcResult();
                    try {
                        cloudResult.parseFromJSON(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    this.listener.onGetCloudRgcResult(cloudResult, cloudResult.status);
            }
        } finally {
            this.a.unlock();
        }
    }

    @Override
    public void a(CloudListener listener) {
        this.a.lock();
        this.listener = listener;
        this.a.unlock();
    }

    @Override
    public boolean a(String url) {
        // requestType and appendToken must be set before buildUrl() runs, because it reads
        // appendToken. Search and detail requests omit the token and reverse geocoding adds it.
        // requestType is a single field, so a response is parsed as whatever type the latest call
        // set.
        this.requestType = 10001;
        this.appendToken = false;
        return this.send(this.buildUrl(url));
    }

    @Override
    public boolean b(String url) {
        this.requestType = 10002;
        this.appendToken = false;
        return this.send(this.buildUrl(url));
    }

    @Override
    public boolean c(String url) {
        this.requestType = 10003;
        this.appendToken = true;
        return this.send(this.buildUrl(url));
    }
}
