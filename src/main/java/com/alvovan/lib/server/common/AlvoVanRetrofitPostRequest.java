package com.alvovan.lib.server.common;

import com.alvovan.lib.server.listeners.RequestListener;

import java.util.HashMap;

/**
 * Building an instance sends the request at once, either form-encoded or with a raw JSON body.
 */
public class AlvoVanRetrofitPostRequest extends AlvoVanRetrofitRequest {

    /**
     * Performing POST request
     *
     * @param urlPart          Rest API url part
     * @param requestHeaders   Request headers
     * @param requestParams    Form parameters, added to the general parameters
     * @param requestListener  Listener
     */
    public AlvoVanRetrofitPostRequest(String urlPart, boolean skipBadTokenCheck, HashMap<String, String> requestHeaders, HashMap<String, String> requestParams, RequestListener requestListener) {
        super(RequestType.POST, urlPart, skipBadTokenCheck, requestHeaders, requestParams, requestListener);
    }

    /**
     * performing POST request with a JSON body
     *
     * @param urlPart          Rest API url part
     * @param requestHeaders   Request headers
     * @param jsonRowParams    JSON request body
     * @param requestListener  Listener
     */
    public AlvoVanRetrofitPostRequest(String urlPart, boolean skipBadTokenCheck, HashMap<String, String> requestHeaders, String jsonRowParams, RequestListener requestListener) {
        super(urlPart, skipBadTokenCheck, requestHeaders, jsonRowParams, requestListener);
    }
}
