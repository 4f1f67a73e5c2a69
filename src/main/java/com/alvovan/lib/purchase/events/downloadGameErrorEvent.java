/*
 * Event object that carries an error message string for a failed game download.
 */
package com.alvovan.lib.purchase.events;

public class downloadGameErrorEvent
{
    private String mError;

    public downloadGameErrorEvent(String error)
    {
        mError = error;
    }

    public String getError()
    {
        return mError;
    }
}
