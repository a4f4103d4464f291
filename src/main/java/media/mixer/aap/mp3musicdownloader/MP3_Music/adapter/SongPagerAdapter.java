/*
 * Supplies the four pages of a ViewPager, creating a fresh fragment for each index: all songs,
 * artists, albums and folders in that order.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.AlbumFragment;
import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.AllSongsFragment;
import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.ArtistFragment;
import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.FolderFragment;

public class SongPagerAdapter extends FragmentPagerAdapter {
    public SongPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * FragmentPagerAdapter calls this only when its FragmentManager holds no fragment for the
     * position yet.
     */
    public Fragment getItem(int i) {
        switch (i) {
            case 0:
                return new AllSongsFragment();
            case 1:
                return new ArtistFragment();
            case 2:
                return new AlbumFragment();
            case 3:
                return new FolderFragment();
            // Any index outside 0 to 3 falls back to the same fragment type as index 0.
            default:
                return new AllSongsFragment();
        }
    }

    /**
     * must equal the four tabs handled in getItem(i).
     */
    public int getCount() {
        return 4;
    }
}
