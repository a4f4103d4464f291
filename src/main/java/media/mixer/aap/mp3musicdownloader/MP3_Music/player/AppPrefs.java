/*
 * Wraps two SharedPreferences stores. A private named file, opened by the constructor into the
 * static prefs and editor, holds audio-effect settings as strings that default to "0". Favorites,
 * last-played and recent-songs values go to the default shared preferences with "" as their
 * default. The static effect accessors need an AppPrefs to have been built first, because prefs
 * and editor stay null until then.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPrefs {

    /**
     * Shared by every instance; each construction reopens the file and replaces both fields.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
    Context context;

    public AppPrefs(Context context) {
        super();
        this.context = context;
        prefs = this.context.getSharedPreferences(
                "VolumeBoosterProSharesPrefrencesUtil", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }


    public static String getBassBoostProgress() {
        return prefs.getString("numnberProgressBassBooster", "0");

    }


    public static String getVirtualizerProgress() {
        return prefs.getString("numnberProgressVirtualize", "0");
    }

    public static void setReverbPreset(String id) {
        editor.putString("numberPresetReverb", id);
        // commit() writes synchronously, so the preset is on disk before this returns.
        editor.commit();
    }

    public static String getReverbPreset() {
        return prefs.getString("numberPresetReverb", "0");
    }

    public static String getEqualizerOn() {
        return prefs.getString("turnON_OFEQUALIZER", "0");
    }



    /**
     * Stores the whole favorites value as one string; the caller builds and parses its format.
     */
    public static void setFavoriteSongs(Context context, String favs) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ALL_FAV_SONG", favs).commit();
    }


    public static String getFavoriteSongs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ALL_FAV_SONG", "");
    }
    public static void setLastPlayed(Context context, String lastPlayed) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("LAST_PLAY", lastPlayed).commit();
    }

    public static String getLastPlayed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("LAST_PLAY", "");
    }

    public static void setRecentSongs(Context context, String recentSong) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("RECENT", recentSong).commit();
    }

    public static String getRecentSongs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("RECENT", "");
    }
}
