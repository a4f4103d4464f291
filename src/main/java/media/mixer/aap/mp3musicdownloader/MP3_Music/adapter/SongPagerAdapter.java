package media.mixer.aap.mp3musicdownloader.MP3_Music.adapter;

import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.p;

import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.AlbumFragment;
import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.AllSongsFragment;
import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.ArtistFragment;
import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.FolderFragment;

public class SongPagerAdapter extends p {
    public SongPagerAdapter(l fm) {
        super(fm);
    }

    /**
     * tabs in order: all songs, artists, albums, folders. Any other index falls back to all songs,
     * and each call makes a new fragment.
     */
    public g a(int i) {
        switch (i) {
            case 0:
                return new AllSongsFragment();
            case 1:
                return new ArtistFragment();
            case 2:
                return new AlbumFragment();
            case 3:
                return new FolderFragment();
            default:
                return new AllSongsFragment();
        }
    }

    /**
     * must equal the four tabs handled in a(i).
     */
    public int b() {
        return 4;
    }
}
