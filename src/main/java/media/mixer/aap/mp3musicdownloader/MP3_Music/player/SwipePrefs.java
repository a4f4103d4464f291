/*
 * Reads one boolean flag from the private "swipe_pref" file and returns the caller's default when
 * the key was never stored.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.player;

import android.content.Context;
import android.content.SharedPreferences;

public class SwipePrefs {

    public static boolean getSwipePref(Context context, String pref, boolean value){
        SharedPreferences prefs = context.getSharedPreferences("swipe_pref", Context.MODE_PRIVATE);
        boolean b = prefs.getBoolean(pref, value);

        return b;
    }

}
