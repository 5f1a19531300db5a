/*
 * Holds an album as an editable model whose photos are MutablePhoto objects, and writes it to disk
 * as albumModal.plist inside the album's base folder. An album is either new, with fresh
 * identifiers and folder, or copied from an existing album. A copy is built in steps: the
 * constructor, then fillPhotosWith and fillExtendedInfoWith. Changes are detected from an
 * album-level flag, a photo count compared with the count at load or last save, and each photo's
 * own flag. save() removes photo folders no longer referenced, serializes the photos, names the
 * album if it has no name, redraws the cover image, and stores the map with paths relative to the
 * base folder.
 */
package com.alvovan.lib.repository.model.mutable;

import android.content.Context;
import android.graphics.Bitmap;

import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.Settings;
import com.alvovan.lib.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import xmlwise.Plist;

public class MutableAlbum extends Album {

    /**
     * Next number tried for a new photo folder name, starting at photo0.
     */
    private int incremental = 0;
    /**
     * Photo count at load or last save; a different current count marks the album as changed.
     */
    private int originalPhotoCount = 0;

    // set when album-level properties change; combined with the
    // photo-level changes to decide whether the album has changed
    private boolean changedFlag = false;
    private List<MutablePhoto> mutablePhotos = new ArrayList<>();
    private String basePath;

    public MutableAlbum() {
        super(null, null, true);
        // The new unique id is also used as the folder name and the last segment of the base path;
        // originID gets a separate random id.
        uniqueId = UUID.randomUUID().toString();
        folderPath = uniqueId;
        basePath = SettingsWrapper.DESTINATION_FOLDER + File.separator + getUniqueId();

        new File(basePath).mkdirs();
        originID = UUID.randomUUID().toString();
    }

    /**
     * builds mExtendedInfo and mExtendedInfoData with default settings for
     * quiz; does nothing if any argument is null
     * 
     * @param isQuizEnabled
     *            whether quiz is enabled
     * @param timeLimit
     *            seconds for time limit
     * @param livesLimit
     *            number of lives to allow
     * @param isGlobalMode
     *            if mode is global or not, if so we'll assign values to
     *            globalLivesLimit & globalTimeLimit else to
     *            activityTimeLimit & globalLivesLimit
     */

    public void buildExtendedInfo(Boolean isQuizEnabled, Double timeLimit, Integer livesLimit,
            Boolean isGlobalMode) {
        if (isQuizEnabled == null || timeLimit == null || livesLimit == null
                || isGlobalMode == null) {
            return;
        }

        final Map<String, Object> params = new HashMap<>();
        params.put("quizModeEnabled", isQuizEnabled);

        if (isGlobalMode) {
            params.put("globalTimeLimit", timeLimit);
            params.put("globalLivesLimit", livesLimit);
        } else {
            params.put("activityTimeLimit", timeLimit);
            params.put("globalLivesLimit", livesLimit);
        }

        // Replaces the whole extended-info map, so any keys held before are dropped; in non-global
        // mode the time goes under activityTimeLimit while lives still go under globalLivesLimit.
        mExtendedInfoData = new HashMap<>();
        mExtendedInfoData.put("quizParameters", params);
        changedFlag = true;
        mExtendedInfo = Plist.toPlist(mExtendedInfoData);
        setExtendedInfo(mExtendedInfo);
    }

    /**
     * Only the name and retina flag are taken here; identifiers, photos and music come from
     * fillPhotosWith.
     */
    public MutableAlbum(Album album, final String path) {
        super(album.getName(), null, album.isRetina());
        basePath = path;
        new File(basePath).mkdirs();
    }

    public void fillPhotosWith(Album album, final String path) {
        for (Photo photo : album.getPhotos()) {
            mutablePhotos.add(new MutablePhoto(photo));
        }
        uniqueId = album.getUniqueId();
        originID = album.getOriginID();
        folderPath = album.getFolderPath();
        musicFile = album.getMusicFile();
        // Sets the baseline count so a freshly filled album does not count as changed.
        originalPhotoCount = mutablePhotos.size();
    }

    public void fillExtendedInfoWith(Album album) {
        setExtendedInfo(album.getExtendedInfo());
    }

    @Override
    public List<MutablePhoto> getPhotos() {
        return mutablePhotos;
    }

    public MutablePhoto addPhotoFromBitmap(Bitmap bitmap) {
        String photoPath = "photo" + (incremental++);
        // Skips names whose folder already exists, for example photo0 existing gives photo1.
        while (new File(basePath + File.separator + photoPath).exists()) {
            photoPath = "photo" + (incremental++);
        }

        final MutablePhoto photo = MutablePhoto.createQuestionPhotoFromImage(bitmap, basePath,
                photoPath);
        // When the photo cannot be created, null is returned and nothing is added to the list.
        if (photo == null) {
            return null;
        }

        mutablePhotos.add(photo);
        return photo;
    }

    public void save(final Context context) throws IOException {
        // Runs before serializing so that folders of removed photos are deleted from the base
        // folder.
        removeUnusedFiles();

        // iterate over list of photos and save each of them into a List
        List<Map<String, Object>> photos = new ArrayList<>();
        // Photo order is 0-based, unlike the 1-based shape order inside activities.
        int photoOrder = 0;
        for (MutablePhoto photo : mutablePhotos) {
            Map<String, Object> pht = photo.save();
            pht.put("order", photoOrder++);
            photos.add(pht);
        }

        // Must run before the cover is redrawn, since the cover drawing receives the album name.
        generateNameIfNeeded();

        recreateCoverImage(context);

        // create Map object for convert to Plist file
        Map<String, Object> albumMap = new HashMap<String, Object>();

        albumMap.put("ManagedObjectName", "Album");
        albumMap.put("coverType", getCoverType());
        albumMap.put("coverImagePath", getCoverPhoto().getImagePath());
        albumMap.put("date", date == null ? new Date() : date);
        albumMap.put("modifedDate", new Date());
        albumMap.put("folderPath", getFolderPath());
        albumMap.put("isReady", isReadyToPlay() ? 1 : 0);
        albumMap.put("isRetina", isRetina ? 1 : 0);
        albumMap.put("musicFile", getMusicFile());
        albumMap.put("name", getName());
        albumMap.put("order", order);
        albumMap.put("originId", originID);
        albumMap.put("uniqueId", getUniqueId());
        albumMap.put("photos", photos);
        albumMap.put("photosEverAddedCount", photos.size());
        albumMap.put("productIdentifier", "");
        albumMap.put("highestScore", 0);
        if (mExtendedInfoData != null) {
            final String strPList = Plist.toPlist(mExtendedInfoData);
            final byte[] strBytes = strPList.getBytes();
            albumMap.put("extendedInfo", strBytes);
        }
        albumMap.put("version", 0);
        albumMap.put("shuffleType", 0);
        docVersion = docVersion == null ? DOC_VERSION : docVersion;
        albumMap.put("docVersion", DOC_VERSION);

        // Turns absolute paths into paths relative to the base folder before the plist is stored.
        updatePathes(albumMap);

        Plist.storeObject(albumMap, basePath + File.separator + "albumModal.plist");

        // Resets the baseline so that isAlbumChanged compares the photo count against what was
        // just saved.
        originalPhotoCount = photos.size();

    }

    public void recreateCoverImage(final Context context) {
        final Bitmap coverBitmap = ImageUtils.generateCoverFromPhoto(getCoverPhoto(), context,
                getName(), getCoverType());

        if (coverBitmap != null) {
            FileOutputStream out;
            try {
                out = new FileOutputStream(futureCoverImagePath());
                // Writes the cover at quality 90; an I/O failure is printed and swallowed, and a
                // null bitmap leaves any existing cover file in place.
                coverBitmap.compress(Settings.getOpacityCompressFormat(), 90, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private MutablePhoto getCoverPhoto() {
        int coverType = 0;
        MutablePhoto photoOnCover = null;

        // The first photo becomes the cover; the loop below is used only when the list is empty,
        // and then finds nothing.
        if (coverType == 0) {
            // First photo is the cover
            if (mutablePhotos.size() > 0) {
                photoOnCover = mutablePhotos.get(0);
            }
        }
        // if no cover was chosen yet, take the first ready photo
        for (MutablePhoto photo : mutablePhotos) {
            if (photoOnCover == null) {
                if (photo.isReady()) {
                    photoOnCover = photo;
                }
            }
        }
        return photoOnCover;
    }

    private void generateNameIfNeeded() {
        final String name = getName();
        if (name == null || name.isEmpty()) {
            final String newName = generateNewGameName();
            setName(newName);
        }
    }

    private String generateNewGameName() {
        final List<Game> games = Repository.getInstance().getItems();
        // Starts at the game count plus one and counts up until the name is unused, for example
        // games named "Game 1", "Game 4" and "X" give "Game 4", which is taken, then "Game 5".
        int i = games.size() + 1;
        String result = "Game " + i;
        while (true) {
            boolean hasSuchGame = false;
            for (Game game : games) {
                if (game.getName() != null && game.getName().equals(result)) {
                    hasSuchGame = true;
                    break;
                }
            }
            if (!hasSuchGame) {
                setName(result);
                return result;
            }
            i++;
            result = "Game " + i;
        }
    }

    private void removeUnusedFiles() {
        File baseDir = new File(basePath);
        // Deletes each subdirectory whose absolute path does not end with some photo's folder
        // path; plain files are kept.
        for (File f : baseDir.listFiles()) {
            if (f.isDirectory()) {
                String path = f.getAbsolutePath();
                boolean isUsed = false;
                for (MutablePhoto photo : mutablePhotos)
                    if (path.endsWith(photo.getFolderPath()))
                        isUsed = true;
                if (!isUsed)
                    Utils.deleteRecursive(f);

            }
        }
    }

    private String futureCoverImagePath() {
        return basePath + File.separator + Album.SHARE_IMAGE_PATH;
    }

    private void updatePathes(Map<String, Object> map) {
        for (String key : map.keySet()) {
            Object object = map.get(key);
            if (object instanceof String) {
                String str = (String) object;
                // Removes every occurrence of the base path plus separator, for example base
                // "/d/abc" turns "/d/abc/photo0/img" into "photo0/img".
                map.put(key, str.replace(basePath + File.separator, ""));
            } else if (object instanceof Map) {
                // Nested maps and maps inside lists are processed recursively; strings inside
                // lists are left unchanged.
                updatePathes((Map<String, Object>) object);
            } else if (object instanceof List) {
                List<Object> list = (List<Object>) object;
                for (Object obj : list) {
                    if (obj instanceof Map) {
                        Map<String, Object> objMap = (Map<String, Object>) obj;
                        updatePathes(objMap);
                    }
                }
            }
        }
    }

    @Override
    public boolean isReadyToPlay() {
        if (getPhotos() != null) {
            boolean result = false;
            for (Photo photo : getPhotos()) {
                // The album is ready as soon as one photo is ready, and the loop stops there.
                result = result || photo.isReady();
                if (result) {
                    break;
                }
            }
            return result;
        } else {
            return false;
        }
    }

    public String getPath() {
        return basePath;
    }

    public boolean isAlbumChanged() {

        // Any one of three signs is enough: the album flag, a photo count that differs from the
        // baseline, or a changed photo.
        boolean result = changedFlag || originalPhotoCount != getPhotos().size();
        if (getPhotos() != null) {
            for (MutablePhoto photo : getPhotos()) {
                result = (result || photo.isPhotoChanged());
            }
        }
        return result;
    }

    public void setAlbumChanged() {
        changedFlag = true;
    }

    @Override
    public void setName(final String name) {
        // Only a non-null name that differs marks the album changed; setting the name to null does
        // not.
        if (name != this.name) {
            if (name != null && !name.equals(this.name)) {
                setAlbumChanged();
            }
        }
        super.setName(name);
    }

    @Override
    public void setMusicFile(String musicFile) {
        // Follows the same rule as setName: clearing the music file to null does not mark the
        // album changed.
        if (musicFile != this.musicFile) {
            if (musicFile != null && !musicFile.equals(this.musicFile)) {
                setAlbumChanged();
            }
        }
        super.setMusicFile(musicFile);
    }

}
