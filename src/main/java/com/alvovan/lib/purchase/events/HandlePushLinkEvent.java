/*
 * Event object that carries one URL string, set at construction and only read afterwards.
 */
package com.alvovan.lib.purchase.events;

public class HandlePushLinkEvent
{
    private String mUrl;

    public String getUrl()
    {
        return mUrl;
    }

    public HandlePushLinkEvent(String url)
    {
        mUrl = url;
    }
}
