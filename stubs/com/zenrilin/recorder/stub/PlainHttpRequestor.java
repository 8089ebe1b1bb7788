package com.zenrilin.recorder.stub;

import com.dropbox.core.http.StandardHttpRequestor;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Part of the local stand-in for the Dropbox servers: the Dropbox SDK always builds
 * https://<dropbox host>/ addresses, and this requestor sends each of them as plain http:// to the
 * loopback stand-in (CloudServerStub) at the host:port that the local server setting names.
 */
public class PlainHttpRequestor extends StandardHttpRequestor {

    private final String server;

    public PlainHttpRequestor(String server) {
        super(Config.DEFAULT_INSTANCE);
        this.server = server;
    }

    @Override
    protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming)
            throws IOException {
        return super.prepRequest(url.replaceFirst("^https://[^/]*", "http://" + server), headers, streaming);
    }
}
