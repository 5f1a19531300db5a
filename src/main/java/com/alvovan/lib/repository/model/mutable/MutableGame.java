/*
 * Wraps a Game for editing by keeping a MutableAlbum next to the inherited album, and routes edits
 * and saving through that mutable copy. There are three ways to get one: a blank game, a game
 * loaded asynchronously from a folder, or a synchronous conversion of an existing Game. Loading
 * from a folder chains Observers: the game loads first, then its own album, and only then is the
 * MutableAlbum built and prepared, with its loaded state passed on to the game. Deleting or moving
 * photos rewrites the index-based photo links stored in shapes and activities, then marks the
 * album changed.
 */
package com.alvovan.lib.repository.model.mutable;

import android.content.Context;
import android.util.Log;

import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Question;

import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * Mutable version of {@link Game}
 */
public class MutableGame extends Game {
    public static final String LOG_TAG = MutableGame.class.getSimpleName();

    /**
     * Editable album returned by getAlbum. It is null until a factory assigns it; when loading
     * from a folder that happens only after the album and its questions have loaded, so callers of
     * getAlbum must allow for null.
     */
    private MutableAlbum mutableAlbum;

    /**
     * Creates a new mutable game
     *
     * @return mutable game
     */
    public static MutableGame createNewGame() {
        MutableGame game = new MutableGame();
        game.mutableAlbum = new MutableAlbum();
        // Math.random()*100 lies in [0,100), the cast gives 0..99 and %10 gives 0..9; for example
        // 0.4731 gives 47.31, then 47, then cover type 7.
        game.setCoverType((int)(Math.random()*100)%10);
        return game;
    }

    /**
     * Creates an existing mutable game
     *
     * @param path path to the game's folder
     * @return mutable game
     */
    public static MutableGame editGameWithPath(final String path) {
        final MutableGame game = new MutableGame();
        // The game is marked as loading before anything is observed, so it does not count as
        // loaded until the whole chain below finishes.
        game.setLoading();
        game.path = path;

        // Runs when the game's load state changes. Once the game is loaded, it watches the
        // underlying album until that album is loaded and allQuestionsLoaded passes.
        game.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (game.isLoaded()) {
                    if (game.getSuperAlbum() != null) {
                        game.getSuperAlbum().addObserver(new Observer() {
                            @Override
                            public void update(Observable observable, Object data) {
                                boolean allQuestionsLoaded = allQuestionsLoaded(game);
                                if (game.getSuperAlbum().isLoaded() && allQuestionsLoaded) {
                                    Log.e("EidtGame", "Album prepeared");
                                    // Detaches this observer so that later notifications from the
                                    // underlying album do not build a second MutableAlbum.
                                    game.getSuperAlbum().deleteObserver(this);
                                    game.mutableAlbum = new MutableAlbum(game.getSuperAlbum(), game.getPath());
                                    // From here on the game's loaded or loading state follows the
                                    // MutableAlbum's state.
                                    game.mutableAlbum.addObserver(new Observer() {
                                        @Override
                                        public void update(Observable observable, Object data) {
                                            if (game.mutableAlbum.isLoaded()) {
                                                Log.e("EidtGame", "mutable album loaded");
                                                game.setLoaded();
                                            } else {
                                                Log.e("EidtGame", "mutable album not loaded");
                                                game.setLoading();
                                            }
                                        }
                                    });
                                    game.mutableAlbum.fillPhotosWith(game.getSuperAlbum(), game.getPath());
                                    game.mutableAlbum.fillExtendedInfoWith(game.getSuperAlbum());
                                    // Observer and contents are set up before prepareAsync starts,
                                    // so the first notification finds a filled album.
                                    game.mutableAlbum.prepareAsync();
                                } else {
                                    Log.e(LOG_TAG, "not all questions loaded");
                                    // Keeps the game in the loading state and waits for the next
                                    // notification from the underlying album.
                                    game.setLoading();
                                }
                            }
                        });
                        // Started only after the observer is attached, so the load-complete
                        // notification cannot be missed.
                        game.getSuperAlbum().prepareAsync();
                    } else{
                        Log.e("EidtGame", "Super Album is null");
                    }
                } else {
                    Log.e("EidtGame", "Game not loaded");
                }
            }
        });
        game.prepareAsync(true);
        // mutableAlbum is still null here, so setCoverType does not mark any album changed.
        game.setCoverType((int)(Math.random()*100)%10);

        return game;
    }

    /**
     * Converts regular game to a mutable one
     *
     * @param oldGame game to be converted
     * @return mutable game
     */
    public static MutableGame gameWithGame(final Game oldGame) {
        // Builds the mutable album synchronously from the old game's album and path; no
        // asynchronous preparation is started.
        MutableGame game = new MutableGame();

        game.path = oldGame.path;
        // Runs while mutableAlbum is still null, so copying the cover type does not mark the new
        // game as changed.
        game.setCoverType(oldGame.getCoverType());
        game.metaInfo = oldGame.metaInfo;
        game.album = oldGame.getAlbum();
        game.mutableAlbum = new MutableAlbum(oldGame.getAlbum(), oldGame.getPath());
        game.mutableAlbum.fillPhotosWith(oldGame.getAlbum(), oldGame.getPath());
        game.mutableAlbum.fillExtendedInfoWith(oldGame.getAlbum());

        return game;
    }

    /**
     * A question counts as loaded when it has points, or when its shape file is
     * missing (a broken question that will never get points).
     */
    private static boolean allQuestionsLoaded(MutableGame gameToCheck) {
        // Starts as true, so the result is also true when the album is not yet loaded or has no
        // photo list. For example, a question whose shape path is set but whose file is missing
        // from the game folder counts as loaded even with no points. The first question that has a
        // shape file but no points ends both loops.
        boolean allQuestionsLoaded = true;

        if(gameToCheck.getSuperAlbum().isLoaded() && gameToCheck.getSuperAlbum().getPhotos() != null){
            for (Photo photo : gameToCheck.getSuperAlbum().getPhotos()){
                if (photo.getQuestions() != null)
                {
                    for(Question question: photo.getQuestions()){
                        boolean isQuestionBrokenExpected = (question.getShapePath() == null || !new File (gameToCheck.getPath() + File.separator + question.getShapePath()).exists());
                        boolean hasPoints = question.getPoints() != null && question.getPoints().size() > 0;
                        allQuestionsLoaded = allQuestionsLoaded && (hasPoints || isQuestionBrokenExpected);
                        if(!allQuestionsLoaded)
                            break;
                    }
                }
                if(!allQuestionsLoaded)
                    break;
            }
        }

        return allQuestionsLoaded;
    }

    @Override
    public MutableAlbum getAlbum() {
        return mutableAlbum;
    }

    @Override
    public void setCoverType(Integer coverType) {
        // A different cover type marks the mutable album changed, but only once the album exists.
        // This is why the factories that set it before mutableAlbum is assigned do not flag a
        // change.
        if(this.coverType != coverType && getAlbum() != null)
        {
            getAlbum().setAlbumChanged();
        }
        super.setCoverType(coverType);
    }

    /**
     * Returns the underlying (non-mutable) album of the game
     *
     * @return album
     */
    public Album getSuperAlbum() {
        // getAlbum is overridden to return the mutable copy, so this is the only way to reach the
        // inherited album field.
        return album;
    }

    /**
     * Sets the name of the game
     *
     * @param name string with the name
     */
    @Override
    public void setName(String name) {
        // The name is written to both albums and super.setName is not called; either album may be
        // null while loading.
        if (getAlbum() != null) {
            getAlbum().setName(name);
        }

        if(getSuperAlbum() != null) {
            getSuperAlbum().setName(name);
        }
    }

    /**
     * Persists the game to the disk
     *
     * @param context Android application context
     * @throws IOException if the album can't be saved
     */
    public void save(Context context) throws IOException {
        // The cover type is kept on the game, so it is copied into the album before saving. The
        // path is read back afterwards so the game points at the folder the album was saved to.
        mutableAlbum.setCoverType(getCoverType());
        mutableAlbum.save(context);
        this.path = mutableAlbum.getPath();
    }

    /**
     * Builds the album's extended info (rules); does nothing if any argument is null
     *
     * @param quizRules     whether quiz mode is enabled
     * @param quizTimeLimit quiz time limit
     * @param livesLimit    number of lives
     * @param globalRules   whether the rules are global
     */
    public void buildExtendedInfo(Boolean quizRules, Double quizTimeLimit, Integer livesLimit, Boolean globalRules) {
        // If any argument is null, nothing is built and the existing extended info stays as it is.
        if (quizRules == null || quizTimeLimit == null || livesLimit == null || globalRules == null) {
            return;
        }
        mutableAlbum.buildExtendedInfo(quizRules, quizTimeLimit, livesLimit, globalRules);
    }

    /**
     * Checks if the game is ready to play
     *
     * @return boolean to check whether we can start the game or not.
     */
    @Override
    public boolean isReadyToPlay() {
        // Reports false while the mutable album does not exist yet, for example during loading.
        return mutableAlbum == null ? false : mutableAlbum.isReadyToPlay();
    }

    /**
     * Checks whether the game has ever been changed
     *
     * @return true if any change happened
     */
    public boolean isGameChanged() {
        return this.getAlbum() != null && this.getAlbum().isAlbumChanged();
    }

    /**
     * Deletes a photo from the game
     *
     * @param photoToDelete photo to be deleted
     */
    public void deletePhoto(MutablePhoto photoToDelete) {

        // The index is taken before removal, because links are positions in the photo list. Links
        // equal to it become -1 and higher ones drop by one: deleting index 2 of 5 turns links 2,
        // 3 and 4 into -1, 2 and 3, while links 0 and 1 are unchanged.
        int index = getAlbum().getPhotos().indexOf(photoToDelete);

        for (MutablePhoto photo:getAlbum().getPhotos()) {

            if (photo.getActivities() != null && !photo.getActivities().isEmpty()) {
                for (MutableActivityType activity : photo.getActivities()) {
                    for (MutableShape shape : activity.getShapes()) {
                        int link = shape.getLinkedPhoto();
                        if (link != -1) {
                            if (link == index) {
                                shape.setLinkedPhoto(-1);
                            } else if (link > index) {
                                shape.setLinkedPhoto(link - 1);
                            }
                        }
                    }
                    int link = activity.getLinkToPhoto();
                    if (link != -1) {
                        if (link == index) {
                            activity.setLinkToOtherPhoto(-1);
                        } else if (link > index) {
                            activity.setLinkToOtherPhoto(link - 1);
                        }
                    }
                }
            }
        }

        getAlbum().getPhotos().remove(photoToDelete);
        getAlbum().setAlbumChanged();
    }

    /**
     * Reorders the photos in the game
     *
     * @param fromPosition old position
     * @param toPosition   new position
     */
    public void movePhoto(int fromPosition, int toPosition) {

        // Links to fromPosition become toPosition, and other links in [min, max] shift by one
        // toward the gap. Moving 1 to 3 turns links 1, 2 and 3 into 3, 1 and 2; moving 3 to 1
        // turns 3, 1 and 2 into 1, 2 and 3. Links outside the range are unchanged.
        Log.e("Mutable Game", "Move photo (" + fromPosition + " : " + toPosition + ")");

        for (MutablePhoto photo:getAlbum().getPhotos()) {
            if (photo.getActivities() != null && !photo.getActivities().isEmpty()) {
                for (MutableActivityType activity : photo.getActivities()) {
                    for(MutableShape shape: activity.getShapes()){
                        int link = shape.getLinkedPhoto();
                        if (link != -1) {
                            if (link == fromPosition) {
                                Log.e("Mutable Game", "Move photo shape link: " + link + " became " + toPosition);
                                shape.setLinkedPhoto(toPosition);
                            } else {
                                int minPos = Math.min(fromPosition, toPosition);
                                int maxPos = Math.max(fromPosition, toPosition);
                                if(link >= minPos && link <= maxPos)
                                {
                                    // Moving forward shifts the links in between down by one;
                                    // moving backward shifts them up by one.
                                    int plus = fromPosition < toPosition ? -1 : 1;
                                    shape.setLinkedPhoto(link + plus);
                                    Log.e("Mutable Game", "Start: " + minPos + " finish " + maxPos);
                                    Log.e("Mutable Game", "Move photo shape link: " + link + " became " + (link + plus));
                                }
                            }
                        }
                    }
                    int link = activity.getLinkToPhoto();
                    if(link != -1){
                        if (link == fromPosition) {
                            Log.e("Mutable Game", "Move photo activity link: " + link + " became " + toPosition);
                            activity.setLinkToOtherPhoto(toPosition);
                        } else {
                            int minPos = Math.min(fromPosition, toPosition);
                            int maxPos = Math.max(fromPosition, toPosition);
                            if(link >= minPos && link <= maxPos)
                            {
                                int plus = fromPosition < toPosition ? -1 : 1;
                                activity.setLinkToOtherPhoto(link + plus);
                                Log.e("Mutable Game", "Start: " + minPos + " finish " + maxPos);
                                Log.e("Mutable Game", "Move photo activity link: " + link + " became " + (link + plus));
                            }
                        }
                    }

                }
            }
        }

        // remove(int) takes the index overload, and add inserts at toPosition of the shortened
        // list. Together they produce the same order that the link update above assumes.
        MutablePhoto objToMove = getAlbum().getPhotos().get(fromPosition);
        getAlbum().getPhotos().remove(fromPosition);
        getAlbum().getPhotos().add(toPosition, objToMove);
        getAlbum().setAlbumChanged();
    }
}
