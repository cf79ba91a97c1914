/* Stand-in for the Parse SDK (a sign-in service): an object with named fields. */
package com.parse;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Named fields, saved and fetched by the subclass. The background calls do their work at once
 * and answer on the main thread.
 */
public class ParseObject {
    final Map<String, Object> data = new HashMap<String, Object>();
    String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public void remove(String key) {
        data.remove(key);
    }

    public String getString(String key) {
        Object value = data.get(key);
        return value instanceof String ? (String) value : null;
    }

    public long getLong(String key) {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public int getInt(String key) {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean getBoolean(String key) {
        Object value = data.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    /** A stored list comes back as a JSONArray too. */
    public JSONArray getJSONArray(String key) {
        Object value = data.get(key);
        if (value instanceof Collection) return new JSONArray((Collection<?>) value);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /** Keeps the fields where they are stored; this object is its own store. */
    public void save() throws ParseException {
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        ParseException error = null;
        try {
            // save runs on the calling thread before this returns, unlike the SDK, which saves on
            // a background thread; only the callback goes to the main thread.
            save();
        } catch (ParseException e) {
            error = e;
        }
        final ParseException result = error;
        if (callback != null) post(new Runnable() {
            @Override
            public void run() {
                callback.done(result);
            }
        });
    }

    /** Reloads the fields from where they are stored. */
    @SuppressWarnings("unchecked")
    public <T extends ParseObject> T fetch() throws ParseException {
        // The base object has no store, so nothing is reloaded and no error can occur; ParseUser
        // overrides this.
        return (T) this;
    }

    public <T extends ParseObject> void fetchInBackground(final GetCallback<T> callback) {
        T object = null;
        ParseException error = null;
        try {
            object = fetch();
        } catch (ParseException e) {
            error = e;
        }
        final T result = object;
        final ParseException failure = error;
        post(new Runnable() {
            @Override
            public void run() {
                callback.done(result, failure);
            }
        });
    }

    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
