package com.android.vending.utils;

/**
 * Exception thrown when something goes wrong with in-app billing.
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    /**
     * The message is taken from r, so r must not be null; getResult returns this same r.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
    
    /** 
     * Returns the result that caused this exception
     */
    public IabResult getResult() { return mResult; }
}
