/*
 * Thin wrapper over one private preferences file. put and remove come in two forms. Without an
 * editor each call writes at once. The editor forms let a caller stack several changes on one
 * getEditor result and write them with a single push. Reads must use a default of the same type
 * the value was stored with.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored settings in one SharedPreferences file; the type of a value follows the default it is read with.
 */
public class SPUtils {
    public static final String FILE_NAME = "share_data";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static void push(SharedPreferences.Editor editor) {
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = getEditor(context);
        put(context, key, object, editor);
        push(editor);
    }

    /**
     * Strings, ints, booleans, floats and longs keep their type; any other value is stored as its text.
     */
    public static void put(Context context, String key, Object object, SharedPreferences.Editor editor) {
        // Checked in this order; a Double or other type falls to the string branch, e.g. 1.5d is
        // stored as "1.5".
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            // A null value is passed on as a null string, which removes the key.
            editor.putString(key, object == null ? null : object.toString());
        }
    }

    /**
     * With a default of "" the result is a String; reading a key stored as another type throws
     * ClassCastException.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = getPreferences(context);
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // A null default returns null for a missing key.
        return sp.getString(key, defaultObject == null ? null : defaultObject.toString());
    }

    public static void remove(Context context, String key) {
        SharedPreferences.Editor editor = getEditor(context);
        remove(context, key, editor);
        push(editor);
    }

    public static void remove(Context context, String key, SharedPreferences.Editor editor) {
        editor.remove(key);
    }

    public static boolean contains(Context context, String key) {
        return getPreferences(context).contains(key);
    }
}
