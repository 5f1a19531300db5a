/*
 * Collects the fields for one game upload, seeded from a MutableGame, and turns them into string
 * request parameters. It carries the outcome through failed, canceled and done, which set
 * failReason and result and return the same object for chaining.
 */
package com.alvovan.lib.server;

import com.google.gson.Gson;
import com.alvovan.lib.repository.model.mutable.MutableGame;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Package for request params
 */
public class UploadedRequestData {
    public String title;
    public String description;
    public String uniqueId;
    public String originId;
    public String gamePath;
    public String gameContent;

    public Integer langId;
    public Integer ageId;
    public Integer catId;
    public Integer pblic;
    public Integer editable;
    public Integer retina;
    public Double playerVersion;
    public Integer coverType;

    public String albumDirectory;
    public String coverImagePath;
    public String shareImagePath;
    public ArrayList<String> previewsPathes = new ArrayList<String>();

    public String failReason;
    public MutableGame game;
    public UploadResponse submitResponse;
    public boolean result;


    /**
     * Each Integer or Double field is turned into text with toString. langId, ageId, catId, pblic
     * and editable are not set by the constructor, so they must be assigned first or this throws
     * NullPointerException. String fields may be null and are stored as null.
     */
    public HashMap<String, String> getRequestParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("title", title);
        map.put("description", description);
        map.put("uniqueId", uniqueId);
        map.put("originId", originId);

        map.put("gameContent", gameContent);

        map.put("langId", langId.toString());
        map.put("ageId", ageId.toString());
        map.put("catId", catId.toString());
        // pblic is sent under the key public.
        map.put("public", pblic.toString());
        map.put("editable", editable.toString());

        map.put("retina", retina.toString());
        map.put("playerVersion", playerVersion.toString());
        map.put("coverTypeId", coverType.toString());

        // The preview paths go out as one JSON array string, for example ["a.jpg","b.jpg"].
        map.put("previewsPath", new Gson().toJson(previewsPathes));

        map.put("albumDirectory", albumDirectory);
        map.put("coverImagePath", coverImagePath);
        map.put("shareImagePath", shareImagePath);
        map.put("gamePath", gamePath);

        return map;
    }

    public UploadedRequestData(MutableGame game) {
        this.game = game;
        title = game.getName();
        originId = game.getAlbum().getOriginID();
        playerVersion = game.getAlbum().getDocVersion();
        uniqueId = game.getAlbum().getUniqueId();
        // Retina is sent as 1 or 0 rather than a boolean.
        retina = game.getAlbum().isRetina() ? 1 : 0;
        coverType = game.getCoverType();
        setGameContentStringFromGame(game);
    }

    public UploadedRequestData failed(String reason) {
        this.failReason = reason;
        result = false;
        return this;
    }

    /**
     * Cancellation is a failure whose reason is the text Canceled.
     */
    public UploadedRequestData canceled() {
        return failed("Canceled");
    }

    public UploadedRequestData done() {
        result = true;
        return this;
    }

    private void setGameContentStringFromGame(MutableGame game) {
        gameContent = game.getContentString();
    }
}
