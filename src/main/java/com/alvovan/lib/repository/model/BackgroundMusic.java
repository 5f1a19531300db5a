/*
 * Builds the list of selectable background tracks from the files in one assets folder. Each entry
 * gets a display title and the asset path that the game stores. The silence file is shown as "No
 * Music", and other titles are file names without their extension. A failure to list the folder is
 * logged and gives an empty list.
 */
package com.alvovan.lib.repository.model;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Background music tracks a creator can choose for a game: the files of the assets folder
 * MediaResources/Music. The path stored in the game is the asset path (played by MediaLibrary).
 */
public class BackgroundMusic {

    /**
     * Path relative to the assets root, with no leading or trailing slash, because the stored path
     * is built as folder + "/" + file.
     */
    private static final String MUSIC_FOLDER = "MediaResources/Music";
    // the player plays nothing for this track (GamePlayer.SILENCE_SOUND_PATH_END)
    private static final String SILENCE_FILE = "Silence.m4a";
    private static final String SILENCE_TITLE = "No Music";

    public static List<MusicFile> createListOfMusic(Context context) {
        List<MusicFile> music = new ArrayList<>();
        try {
            String[] files = context.getAssets().list(MUSIC_FOLDER);
            if (files != null) {
                for (String file : files) {
                    // "Happy.m4a" becomes "Happy". The > 0 test keeps names with no dot, or with a
                    // dot only at the start such as ".tmp", whole.
                    String title = file.equals(SILENCE_FILE) ? SILENCE_TITLE
                            : file.lastIndexOf('.') > 0 ? file.substring(0, file.lastIndexOf('.')) : file;
                    // Stored path looks like "MediaResources/Music/Happy.m4a".
                    music.add(new MusicFile(title, MUSIC_FOLDER + "/" + file));
                }
            }
        } catch (IOException e) {
            Log.e("BackgroundMusic", "can't list " + MUSIC_FOLDER, e);
        }
        return music;
    }

    /**
     * A track's title and path are fixed, while the selected and playing flags are UI state that
     * start false and are changed by callers.
     */
    public static class MusicFile {
        private final String mTitle;
        private final String mPath;
        private boolean mSelected;
        private boolean mPlaying;

        public MusicFile(String title, String path) {
            mTitle = title;
            mPath = path;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getPath() {
            return mPath;
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void setSelected(boolean selected) {
            mSelected = selected;
        }

        public boolean isPlaying() {
            return mPlaying;
        }

        public void setPlaying(boolean playing) {
            mPlaying = playing;
        }
    }
}
