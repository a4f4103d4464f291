/*
 * Holds playback flags, the current index and query, and the song lists as mutable static fields
 * shared by every reader; callers must keep currentIndex inside currentPlaylist, because the
 * fragment indexes it without a bounds check.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.player;

import java.util.ArrayList;

import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;

public class NowPlaying {
	public static boolean isPlaying = false,
			isStarted = false, isRepeating = false, isAutoNext = true,
			isRepeatOnce = false, isShuffling = false;
	public static int currentIndex = 0;
	public static String currentQuery = "";
	public static ArrayList<Song> queue = new ArrayList<>();
	// songs of the current playlist; currentIndex points into this list
	public static ArrayList<Song> currentPlaylist = new ArrayList<>();
}
