package com.alvovan.lib.server;

/**
 * Answer of the download-path and played-game calls: result is "success" or "fail",
 * data is the download path, or the reason of the failure.
 */
public class Response {
    public String result;
    public String data;
}
