/*
 * Saves and reads string settings in the private "ConnectPreferences" SharedPreferences file; a
 * setting never saved reads back as an empty string.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.player;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

	public static void savePreference(Context context, String setting,
			String value) {
		SharedPreferences settings = context.getSharedPreferences(
				"ConnectPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(setting, value);
		// commit writes to disk before returning; its success flag is ignored.
		editor.commit();
	}

	// Get Preferences
	public static String getPreference(Context context, String setting) {
		SharedPreferences settings = context.getSharedPreferences(
				"ConnectPreferences", Context.MODE_PRIVATE);
		return settings.getString(setting, "");

	}
}
