package com.alvovan.lib.server.common;

import com.alvovan.lib.server.listeners.RequestListener;

import java.util.HashMap;

/**
 * Building an instance sends the request at once. The result arrives through the listener.
 */
public class AlvoVanRetrofitGetRequest extends AlvoVanRetrofitRequest {

    /**
     * Performing GET request
     *
     * @param urlPart          Rest API url part
     * @param requestHeaders   Request headers
     * @param requestParams    Query parameters, added to the general parameters
     * @param requestListener  Listener
     */
    public AlvoVanRetrofitGetRequest(String urlPart, boolean skipBadTokenCheck, HashMap<String, String> requestHeaders, HashMap<String, String> requestParams, RequestListener requestListener) {
        super(RequestType.GET, urlPart, skipBadTokenCheck, requestHeaders, requestParams, requestListener);
    }
}
