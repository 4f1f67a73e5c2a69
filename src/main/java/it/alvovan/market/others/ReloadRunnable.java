package it.alvovan.market.others;

/**
 * A Runnable that carries the URL to load. The URL can be replaced before the runnable is posted
 * again.
 */
public abstract class ReloadRunnable implements Runnable {

    private String mUrl;

    public ReloadRunnable(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
