package com.alvovan.lib.server;

/**
 * Data model for the upload response; data holds the album id on success
 * or the failure reason otherwise.
 */
public class UploadResponse {
    public String result; // "success" on success
    public Object data;

    public boolean isSuccess() {
        return result != null && result.equals("success");
    }

    /**
     * Returns albumId or null if upload failed
     */
    public String getAlbumId() {
        String albumId = null;
        if (isSuccess()) {
            // Gson parses untyped JSON numbers as Double, so an id such as 42.0 becomes "42", and
            // intValue drops any fraction. Any other type gives null.
            if (data instanceof Double) {
                albumId = String.valueOf(((Double) data).intValue());
            } else if (data instanceof Integer) {
                albumId = String.valueOf(data);
            }
        }
        return albumId;
    }

    /**
     * Returns the failure reason, or null if upload succeeded
     */
    public String getFailReason() {
        if (!isSuccess() && data instanceof String) {
            return (String) data;
        } else {
            return null;
        }
    }
}
