/*
 * Reads and writes string and Uri values in the app's default SharedPreferences, with each key
 * given as a string resource id that is resolved through the Context on every call. The private
 * lookup with a default writes the resource default back when no value is stored, so later plain
 * reads find it. Uris are kept as their string form and parsed again on read, and getTreeUris
 * gathers the one stored external card Uri, if any, into an array.
 */
package com.ellevel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ellevel.R;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class PreferenceUtil {

    /**
     * Throws so that no instance is ever made; every member of the class is static.
     */
    private PreferenceUtil(){
        throw new UnsupportedOperationException();
    }


    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Nullable
    public static String getSharedPreferenceString(int preferenceId, Context context){
        final SharedPreferences preferences = getSharedPreferences(context);
        // Returns null when the key has never been stored or has been removed.
        return preferences.getString(context.getString(preferenceId), null);
    }

    @Nullable
    private static String getSharedPreferenceString(int preferenceId, int defaultId, Context context){
        String result = getSharedPreferenceString(preferenceId, context);

        // Only an absent value falls back to the default; a stored empty string is returned as it
        // is.
        if(result == null){
            result = context.getString(defaultId);
            // Writing the default back means the next call reads it from storage instead of the
            // resource.
            PreferenceUtil.setSharedPreferenceString(preferenceId, result, context);
        }

        return result;
    }

    public static void setSharedPreferenceString(int preferenceId, String value, Context context){
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(context.getString(preferenceId), value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate read already sees the new value.
        editor.apply();
    }


    public static Uri getSharedPreferenceUri(int preferenceId, Context context){
        final SharedPreferences preferences = getSharedPreferences(context);
        String uriString = preferences.getString(context.getString(preferenceId), null);
        // A missing key gives null rather than a parsed empty Uri.
        return uriString != null ? Uri.parse(uriString) : null;
    }

    public static Uri[] getTreeUris(final Context context) {
        final List<Uri> uris = new ArrayList<>();
        final Uri externalSdCardInputUri = PreferenceUtil.getSharedPreferenceUri(R.string.key_internal_uri_extsdcard_input, context);
        if (externalSdCardInputUri != null) {
            uris.add(externalSdCardInputUri);
        }
        // The array is empty when nothing is stored and never holds more than one Uri.
        return uris.toArray(new Uri[uris.size()]);
    }


    public static void setSharedPreferenceUri(int preferenceId, @Nullable Uri uri, Context context){
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        if(uri == null){
            // Putting null for a key removes it, so getSharedPreferenceUri then returns null.
            editor.putString(context.getString(preferenceId), null);
        } else {
            editor.putString(context.getString(preferenceId), uri.toString());
        }
        editor.apply();
    }


}
