package com.baidu.platform.comjni.map.cloud;

import com.baidu.mapapi.http.HttpClient;

class b extends HttpClient.ProtoResultCallback {
    final a a_4;

    b(a client) {
        a_4 = client;
    }

    @Override
    public void onFailed(HttpClient.HttpStateError error) {
        // Network errors map to -3 and every other failure maps to 1.
        if(error == HttpClient.HttpStateError.NETWORK_ERROR) {
            this.a_4.a(-3);
        } else {
            this.a_4.a(1);
        }
    }

    @Override
    public void onSuccess(String response) {
        // The raw response is kept in h before it is delivered.
        a_4.h = response;
        if (a_4.a()) {
            a_4.f(response);
        } else {
            a_4.g.post(new c(this, response));
        }
    }
}
