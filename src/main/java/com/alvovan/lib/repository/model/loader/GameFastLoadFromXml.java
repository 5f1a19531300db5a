package com.alvovan.lib.repository.model.loader;

import android.util.Log;
import android.util.Xml;

import com.alvovan.lib.repository.model.Game;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads only what the games list needs from a game's albumModal.plist (name, order, cover type:
 * the values GameXmlRepresentation gives the album), streaming the root dict and stopping as soon
 * as they are found, so the photos are neither parsed nor loaded.
 */
public class GameFastLoadFromXml {

    private static final String TAG = GameFastLoadFromXml.class.getSimpleName();
    // <plist> is at depth 1, its root <dict> at 2, the dict's keys and values at 3
    private static final int ROOT_ENTRY_DEPTH = 3;

    /** The game in the folder path with its basic info, or null when its plist can't be read. */
    public Game fastLoadInfoToGame(String path) {
        Game game = new Game(path);
        String name = null;
        Integer order = null;
        Integer coverType = null;
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(game.getPlistPath()));
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String key = null;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && (name == null || order == null || coverType == null)) {
                    if (event == XmlPullParser.START_TAG && parser.getDepth() == ROOT_ENTRY_DEPTH) {
                        String tag = parser.getName();
                        if ("key".equals(tag)) {
                            key = parser.nextText();
                        } else if (PlistKeys.Album.NAME_KEY.equals(key) && "string".equals(tag)) {
                            name = parser.nextText();
                        } else if (PlistKeys.Album.ORDER_KEY.equals(key) && "integer".equals(tag)) {
                            order = Integer.valueOf(parser.nextText().trim());
                        } else if (PlistKeys.Album.COVER_TYPE_KEY.equals(key) && "integer".equals(tag)) {
                            coverType = Integer.valueOf(parser.nextText().trim());
                        }
                    }
                    event = parser.next();
                }
            } finally {
                in.close();
            }
        } catch (IOException | XmlPullParserException e) {
            Log.e(TAG, "path: " + path + " Error: " + e);
            return null;
        }
        game.setName(name);
        game.setOrder(order);
        game.setCoverType(coverType);
        return game;
    }
}
