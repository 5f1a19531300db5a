package com.alvovan.lib.websearch;

import android.util.Pair;

import com.alvovan.lib.server.common.ServerUrls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import xmlwise.XmlElement;
import xmlwise.XmlParseException;
import xmlwise.Xmlwise;

/**
 * Web image search of the image picker. The search server answers
 * {@code <images><image url="full image URL" thumbnail="thumbnail URL"/>...</images>} for one page of results.
 */
public class ImageSearch {

    public static final String SEARCH_URL = ServerUrls.SECURED_SERVER_BASE_URL + "api/image_search";

    /**
     * Blocking: call it off the main thread.
     * @return (full image URL, thumbnail URL) pairs of the results from offset on
     */
    public static List<Pair<String, String>> search(String query, int offset) throws XmlParseException, IOException {
        // The query is URL-encoded as UTF-8; offset says where this page of results starts.
        URL url = new URL(SEARCH_URL + "?q=" + URLEncoder.encode(query, "UTF-8") + "&offset=" + offset);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        String xml;
        try {
            // Answers other than 200 are thrown as IOException before any body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Image search answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // The body is read as UTF-8 whatever charset the answer names.
            xml = out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }

        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        // Results keep the server's order; an answer with no image elements gives an empty list.
        for (XmlElement image : Xmlwise.createXml(xml).get("image")) {
            result.add(Pair.create(image.getAttribute("url"), image.getAttribute("thumbnail")));
        }
        return result;
    }
}
