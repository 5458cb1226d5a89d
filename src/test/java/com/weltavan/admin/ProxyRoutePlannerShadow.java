package com.weltavan.admin;

import java.net.ProxySelector;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Android's DefaultHttpClient honours the system proxy; httpclient 4.5's doesn't. This makes the host behave like Android. */
@Implements(AbstractHttpClient.class)
public class ProxyRoutePlannerShadow {
    @RealObject
    private AbstractHttpClient realClient;

    @Implementation
    protected HttpRoutePlanner createHttpRoutePlanner() {
        return new ProxySelectorRoutePlanner(realClient.getConnectionManager().getSchemeRegistry(),
                ProxySelector.getDefault());
    }
}
