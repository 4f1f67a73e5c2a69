/*
 * Reads the outcome of an upload: success when result equals "success", in which case numeric data
 * holds the album id, and otherwise string data holds the failure reason.
 */
package com.alvovan.lib.server;

public class UploadResponse {
    public String result;
    public Object data;

    public boolean isSuccess() {
        return result != null && result.equals("success");
    }

    public String getAlbumId() {
        if (!isSuccess())
            return null;

        // A Double is truncated to its int, e.g. 42.0 gives "42".
        if (data instanceof Double){
            return String.valueOf(((Double) data).intValue());
        } else if (data instanceof Integer){
            return String.valueOf(data);
        }
        return null;
    }

    public String getFailReason() {
        if (!isSuccess()) {
            if (data instanceof String) {
                return (String) data;
            }
        }

        return null;
    }
}
