/*
 * Routes an a request's outcome back to it: a network failure reports -3 and any other failure 1.
 */
package com.baidu.platform.comjni.map.cloud;

import com.baidu.mapapi.http.HttpClient;

class b extends HttpClient.ProtoResultCallback {
    final a client;

    b(a client) {
        this.client = client;
    }

    @Override
    public void onFailed(HttpClient.HttpStateError error) {
        if(error == HttpClient.HttpStateError.NETWORK_ERROR) {
            this.client.a(-3);
        } else {
            this.client.a(1);
        }
    }

    @Override
    public void onSuccess(String response) {
        client.h = response;
        // On the main looper f parses at once; otherwise c carries the response to handler g.
        if (client.a()) {
            client.f(response);
        } else {
            client.g.post(new c(this, response));
        }
    }
}
