// Stand-in for the ComplexPreferences library: objects kept as Gson JSON in the SharedPreferences of the given name.
// put/getObject keep only the fields marked @Expose (as the app marks those of the games, and the other objects it
// stores); put/getJsonObject keep every field (the Account, which has no marks).
package br.com.kots.mob.complex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class ComplexPreferences {

    private static ComplexPreferences msInstance;

    private final Gson mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private final Gson mJsonGson = new Gson();
    private final SharedPreferences mPreferences;
    private final SharedPreferences.Editor mEditor;

    private ComplexPreferences(Context context, String name, int mode) {
        mPreferences = context.getSharedPreferences(name, mode);
        mEditor = mPreferences.edit();
    }

    public static synchronized void initWithContext(Context context, String name, int mode) {
        msInstance = new ComplexPreferences(context, name, mode);
    }

    /** The preferences made by initWithContext, or null before it. */
    public static ComplexPreferences getInstance() {
        return msInstance;
    }

    /** Stages the object as JSON; commit() saves it. */
    public void putObject(String key, Object object) {
        mEditor.putString(key, mGson.toJson(object));
    }

    public void putObject(String key, Object object, Type type) {
        mEditor.putString(key, mGson.toJson(object, type));
    }

    public void putJsonObject(String key, Object object, Class<?> clazz) {
        mEditor.putString(key, mJsonGson.toJson(object, clazz));
    }

    /** The saved object, or null when the key has none. */
    public <T> T getObject(String key, Class<T> clazz) {
        return getObject(key, (Type) clazz);
    }

    public <T> T getObject(String key, Type type) {
        String json = mPreferences.getString(key, null);
        return json == null ? null : mGson.<T>fromJson(json, type);
    }

    public <T> T getJsonObject(String key, Class<T> clazz) {
        String json = mPreferences.getString(key, null);
        return json == null ? null : mJsonGson.fromJson(json, clazz);
    }

    /** Saves the flag at once (its caller never commits). */
    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    /** A flag never saved reads true: the caller asks "first launch?" and only ever saves false. */
    public boolean getBoolean(String key) {
        return mPreferences.getBoolean(key, true);
    }

    public void removeObject(String key) {
        mEditor.remove(key);
    }

    public boolean commit() {
        return mEditor.commit();
    }
}
