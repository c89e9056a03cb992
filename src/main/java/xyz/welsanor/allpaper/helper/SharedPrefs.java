/*
 * Stores the app's settings and its favorite wallpapers in one private SharedPreferences file.
 * Every method is static, reaches the file through getWallpaperSharedPreferences and saves with a
 * synchronous commit. Boolean and string settings are plain key lookups with fixed defaults.
 * Favorites are kept as one JSON string of Wallpaper objects under FAVORITES. Each favorites
 * method parses that string with Gson, treating an empty string as an empty list, and the add
 * methods write the whole list back. The plain variants match wallpapers by id and the underscore
 * variants by URL, yet both read and write the same stored list.
 */
package xyz.welsanor.allpaper.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import xyz.welsanor.allpaper.niggas.Wallpaper;

public class SharedPrefs {

    /**
     * Keys inside the wallpaper_pref file. FAVORITES holds the JSON list; each of the others holds
     * a single boolean or string.
     */
    public final static String IS_FIRSTRUN = "first_run";
    public final static String PREF_WALLPAPER = "wallpaper_pref";
    public final static String ACCOUNT_NAME = "account_name";
    public final static String ACCOUNT_EMAIL = "account_email";
    public final static String COMFY = "comfy";
    public final static String FULL_RESOLUTION = "full_resolution";
    public final static String COMFY_FAVORITES = "comfy_favorites";
    public final static String FAVORITES = "favorites";
    public final static String THUMB_QUALITY = "thumb_quality";

    /**
     * Writes true under IS_FIRSTRUN, so isFirstRun returns false until this has been called once
     * and true from then on; nothing in this class sets it back to false.
     */
    public static void setIsFirstrun(Context context){
        SharedPreferences.Editor editor = getWallpaperSharedPreferences(context).edit();
        editor.putBoolean(IS_FIRSTRUN, true);
        editor.commit();
    }

    public static boolean isFirstRun(Context context){
        return getWallpaperSharedPreferences(context).getBoolean(IS_FIRSTRUN, false);
    }

    /**
     * Reads a separate "dropbox-client" preferences file rather than wallpaper_pref. Any stored
     * access-token, even an empty string, counts as connected; only an absent key gives false.
     */
    public static boolean isDropboxConnected(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("dropbox-client", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        return accessToken != null;
    }

    /**
     * Every other method here goes through this, so all the keys above live in the one private
     * file named by PREF_WALLPAPER.
     */
    public static SharedPreferences getWallpaperSharedPreferences(Context context){
        return context.getSharedPreferences(PREF_WALLPAPER, Context.MODE_PRIVATE);
    }

    public static void setAccountName(Context context, String accountName){
        SharedPreferences.Editor editor = getWallpaperSharedPreferences(context).edit();
        editor.putString(ACCOUNT_NAME, accountName);
        editor.commit();
    }

    public static String getAccountName(Context context){
        // Returns an empty string, not null, when no name has been saved; getAccountEmail behaves
        // the same way.
        return getWallpaperSharedPreferences(context).getString(ACCOUNT_NAME, "");
    }

    public static void setAccountEmail(Context context, String accountEmail){
        SharedPreferences.Editor editor = getWallpaperSharedPreferences(context).edit();
        editor.putString(ACCOUNT_EMAIL, accountEmail);
        editor.commit();
    }

    public static String getAccountEmail(Context context){
        return getWallpaperSharedPreferences(context).getString(ACCOUNT_EMAIL, "");
    }

    public static void setComfy(Context context, boolean value){
        SharedPreferences.Editor editor = getWallpaperSharedPreferences(context).edit();
        editor.putBoolean(COMFY, value);
        editor.commit();
    }

    public static boolean isComfy(Context context){
        // Defaults to true when never set, unlike full resolution and thumbnail quality, which
        // default to false.
        return getWallpaperSharedPreferences(context).getBoolean(COMFY, true);
    }

    public static void setFullResolution(Context context, boolean value){
        SharedPreferences.Editor editor = getWallpaperSharedPreferences(context).edit();
        editor.putBoolean(FULL_RESOLUTION, value);
        editor.commit();
    }

    public static boolean isFullResolution(Context context){
        return getWallpaperSharedPreferences(context).getBoolean(FULL_RESOLUTION, false);
    }

    public static void setComfyFavorites(Context context, boolean value){
        SharedPreferences.Editor editor = getWallpaperSharedPreferences(context).edit();
        editor.putBoolean(COMFY_FAVORITES, value);
        editor.commit();
    }

    public static boolean isComfyFavorites(Context context){
        // Also defaults to true when never set.
        return getWallpaperSharedPreferences(context).getBoolean(COMFY_FAVORITES, true);
    }

    /**
     * Acts as a toggle. If a stored wallpaper has the same id (ignoring case), it is removed and
     * false is returned. Otherwise the wallpaper is appended and true is returned. Either way the
     * list is rewritten and a "favorites_added" broadcast is sent.
     */
    public static boolean addToFavorites(Context context, Wallpaper wallpaper){
        List<Wallpaper> wallpapers;
        String wallpapers_string = getWallpaperSharedPreferences(context).getString(FAVORITES, "");

        Gson gson = new Gson();

        // An empty or missing FAVORITES value stands for no favorites, so Gson is only asked to
        // parse non-empty text.
        if(wallpapers_string.equals("")){
            wallpapers = new ArrayList<Wallpaper>();
        }else{
            // The anonymous TypeToken subclass keeps the List<Wallpaper> element type at runtime,
            // so Gson builds Wallpaper objects rather than generic maps.
            Type collectionType = new TypeToken<List<Wallpaper>>(){}.getType();
            wallpapers = gson.fromJson(wallpapers_string, collectionType);
        }

        Intent i = new Intent();
        i.setAction("favorites_added");

        // isWallpapersExists removes a match from this list as a side effect, which is why the
        // else branch saves the list without that entry.
        if(!isWallpapersExists(wallpapers, wallpaper)){
            wallpapers.add(wallpaper);
            wallpapers_string = gson.toJson(wallpapers);

            Log.d("SharedPrefs", "Favorites: " + wallpapers_string);

            SharedPreferences.Editor editor = getWallpaperSharedPreferences(context).edit();
            editor.putString(FAVORITES, wallpapers_string);
            editor.commit();

            context.sendBroadcast(i);
            return true;
        }else{
            // By this point the list has already lost the matching entry, so this write is what
            // removes it from storage.
            wallpapers_string = gson.toJson(wallpapers);

            Log.d("SharedPrefs", "Favorites: " + wallpapers_string);

            SharedPreferences.Editor editor = getWallpaperSharedPreferences(context).edit();
            editor.putString(FAVORITES, wallpapers_string);
            editor.commit();

            // The same action is broadcast for removals as for additions, so a receiver cannot
            // tell them apart by action and has to re-read the list.
            context.sendBroadcast(i);

            return false;
        }
    }

    /**
     * The removal inside isWallpapersExists only affects this freshly parsed copy, which is never
     * saved, so checking does not change the stored favorites.
     */
    public static boolean isFavorited(Context context, Wallpaper wallpaper){
        List<Wallpaper> wallpapers;
        String wallpapers_string = getWallpaperSharedPreferences(context).getString(FAVORITES, "");

        Gson gson = new Gson();

        if(wallpapers_string.equals("")){
            wallpapers = new ArrayList<Wallpaper>();
        }else{
            Type collectionType = new TypeToken<List<Wallpaper>>(){}.getType();
            wallpapers = gson.fromJson(wallpapers_string, collectionType);
        }

        return isWallpapersExists(wallpapers, wallpaper);
    }

    // Removes the matching wallpaper from the list when found.
    private static boolean isWallpapersExists(List<Wallpaper> wallpapers, Wallpaper wallpaper){
        // Returning right after remove ends the loop before the iterator advances again, so the
        // list is never walked after it has changed.
        for (Wallpaper wall: wallpapers){
            // Stored entries with a null id are skipped. A null id on the wallpaper being checked
            // matches nothing, because equalsIgnoreCase(null) is false. Only the first match is
            // removed, so a duplicate id would stay in the list.
            if(wall.getId() != null && wall.getId().equalsIgnoreCase(wallpaper.getId())){
                wallpapers.remove(wall);
                return true;
            }
        }

        return false;
    }

    /**
     * Parses a new list on each call; changes made to it are not saved unless another method
     * writes them back.
     */
    public static List<Wallpaper> getFavorites(Context context){
        List<Wallpaper> wallpapers;
        String wallpapers_string = getWallpaperSharedPreferences(context).getString(FAVORITES, "");

        Gson gson = new Gson();

        if(wallpapers_string.equals("")){
            wallpapers = new ArrayList<Wallpaper>();
        }else{
            Type collectionType = new TypeToken<List<Wallpaper>>(){}.getType();
            wallpapers = gson.fromJson(wallpapers_string, collectionType);
        }

        return wallpapers;
    }

    /**
     * Same toggle as addToFavorites, except that an entry counts as the same wallpaper when its
     * URL matches ignoring case, through _isWallpapersExists.
     */
    public static boolean _addToFavorites(Context context, Wallpaper wallpaper){
        List<Wallpaper> wallpapers;
        String wallpapers_string = getWallpaperSharedPreferences(context).getString(FAVORITES, "");

        Gson gson = new Gson();

        if(wallpapers_string.equals("")){
            wallpapers = new ArrayList<Wallpaper>();
        }else{
            Type collectionType = new TypeToken<List<Wallpaper>>(){}.getType();
            wallpapers = gson.fromJson(wallpapers_string, collectionType);
        }

        Intent i = new Intent();
        i.setAction("favorites_added");

        if(!_isWallpapersExists(wallpapers, wallpaper)){
            wallpapers.add(wallpaper);
            wallpapers_string = gson.toJson(wallpapers);

            Log.d("SharedPrefs", "Favorites: " + wallpapers_string);

            SharedPreferences.Editor editor = getWallpaperSharedPreferences(context).edit();
            editor.putString(FAVORITES, wallpapers_string);
            editor.commit();

            context.sendBroadcast(i);
            return true;
        }else{
            wallpapers_string = gson.toJson(wallpapers);

            Log.d("SharedPrefs", "Favorites: " + wallpapers_string);

            SharedPreferences.Editor editor = getWallpaperSharedPreferences(context).edit();
            editor.putString(FAVORITES, wallpapers_string);
            editor.commit();

            context.sendBroadcast(i);
            return false;
        }
    }

    /**
     * URL-matching counterpart of isFavorited; the removal again only affects an unsaved copy.
     */
    public static boolean _isFavorited(Context context, Wallpaper wallpaper){
        List<Wallpaper> wallpapers;
        String wallpapers_string = getWallpaperSharedPreferences(context).getString(FAVORITES, "");

        Gson gson = new Gson();

        if(wallpapers_string.equals("")){
            wallpapers = new ArrayList<Wallpaper>();
        }else{
            Type collectionType = new TypeToken<List<Wallpaper>>(){}.getType();
            wallpapers = gson.fromJson(wallpapers_string, collectionType);
        }

        return _isWallpapersExists(wallpapers, wallpaper);
    }

    // Removes the wallpaper with the matching URL from the list when found.
    private static boolean _isWallpapersExists(List<Wallpaper> wallpapers, Wallpaper wallpaper){
        for (Wallpaper wall: wallpapers){
            // Compares by URL ignoring case, so two URLs that differ only in letter case count as
            // one favorite.
            if(wall.getUrl().equalsIgnoreCase(wallpaper.getUrl())){
                wallpapers.remove(wall);
                return true;
            }
        }

        return false;
    }

    public static void setThumbQuality(Context context, boolean isHQ){
        SharedPreferences.Editor editor = getWallpaperSharedPreferences(context).edit();
        editor.putBoolean(THUMB_QUALITY, isHQ);
        editor.commit();
    }

    /**
     * Returns false until setThumbQuality stores true.
     */
    public static boolean isThumbHQ(Context context){
        return getWallpaperSharedPreferences(context).getBoolean(THUMB_QUALITY, false);
    }

}
