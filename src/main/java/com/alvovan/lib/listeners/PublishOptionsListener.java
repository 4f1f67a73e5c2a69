/*
 * Receives the publish options response, or hears that the device is offline.
 */
package com.alvovan.lib.listeners;

import com.alvovan.lib.server.PublishOptionsResponse;

public interface PublishOptionsListener {
    void onResponse(PublishOptionsResponse response);

    void onOffline();
}
