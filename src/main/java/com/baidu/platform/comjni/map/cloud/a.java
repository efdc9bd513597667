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
 * reports each outcome to listener c as the result type chosen by b.
 */
public class a implements ICloudCenter {
    private AsyncHttpClient f;

    private CloudListener c;

    /**
     * Every read of c and every listener callback happens under this lock, so a listener swap
     * cannot interleave with a delivery.
     */
    protected final Lock a = new ReentrantLock();

    // whether the auth token is appended to the request url
    private boolean d = true;

    // whether the request url is signed
    private boolean e = true;

    // request type: 10001 search, 10002 detail search, 10003 reverse geocoding
    private int b;

    String h;

    public a() {
        this.f = new AsyncHttpClient();
    }

    Handler g = new Handler(Looper.getMainLooper());

    /**
     * Reports a failure as an empty result of the type b selects. Any other b value reports
     * nothing. Codes used here are -4 for no auth token, -3 for a network error and 1 for any
     * other HTTP failure.
     */
    final void a(int error) {
        a.lock();
        try {
            switch(this.b) {
                case 10001:
                    this.c.onGetSearchResult(new CloudSearchResult(), error);
                    break;
                case 10002:
                    this.c.onGetDetailSearchResult(new DetailSearchResult(), error);
                    break;
                case 10003:
                    this.c.onGetCloudRgcResult(new CloudRgcResult(), error);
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
     * Returns false only for a null URL, meaning e() rejected the request. Otherwise the outcome
     * arrives later through b.
     */
    private boolean d(String url) {
        if(url == null) {
             return false;
        }
        f.get(url, new b(this));
        return true;
    }

    // appends token, phone info and signature to the request url
    private String e(String url) {
        if (url == null || url.equals("")) {
            return null;
        }

        // With no token, -4 is reported at once and nothing is sent.
        String token = HttpClient.getAuthToken();
        if(token == null) {
            this.a(-4);
            return null;
        }

        if(d) {
            url = url + "&token=" + AppMD5.encodeUrlParamsValue(token);
        }

        url += HttpClient.getPhoneInfo();

        if(e) {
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
            switch (this.b) {
                case 10001:
                    CloudSearchResult result = new CloudSearchResult();
                    try {
                        result.parseFromJSON(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    this.c.onGetSearchResult(result, result.status);
                    break;
                case 10002:
                    DetailSearchResult detailResult = new DetailSearchResult();
                    try {
                        detailResult.parseFromJSON(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    this.c.onGetDetailSearchResult(detailResult, detailResult.status);
                    break;
                case 10003:
                    CloudRgcResult cloudResult = new CloudRgcResult();
                    try {
                        cloudResult.parseFromJSON(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    this.c.onGetCloudRgcResult(cloudResult, cloudResult.status);
            }
        } finally {
            this.a.unlock();
        }
    }

    @Override
    public void a(CloudListener listener) {
        this.a.lock();
        this.c = listener;
        this.a.unlock();
    }

    @Override
    public boolean a(String url) {
        // b and d must be set before e() runs, because e() reads d. Search and detail requests
        // omit the token and reverse geocoding adds it. b is a single field, so a response is
        // parsed as whatever type the latest call set.
        this.b = 10001;
        this.d = false;
        return this.d(this.e(url));
    }

    @Override
    public boolean b(String url) {
        this.b = 10002;
        this.d = false;
        return this.d(this.e(url));
    }

    @Override
    public boolean c(String url) {
        this.b = 10003;
        this.d = true;
        return this.d(this.e(url));
    }
}
