package com.alvovan.lib.utils.youtube;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeUtils {

    private static final Pattern VIDEO_ID_IN_URL = Pattern.compile(
            "(?:youtu\\.be/|[?&]v=|/embed/|/v/|/shorts/)([\\w-]{11})");
    private static final Pattern VIDEO_ID = Pattern.compile("[\\w-]{11}");

    /**
     * @param url a YouTube link (watch?v=, youtu.be/, embed/, v/, shorts/) or a bare video id
     * @return the 11-character video id, or null if there is none
     */
    public static String getNewYoutubeVideoId(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = VIDEO_ID_IN_URL.matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        String trimmed = url.trim();
        return VIDEO_ID.matcher(trimmed).matches() ? trimmed : null;
    }
}
