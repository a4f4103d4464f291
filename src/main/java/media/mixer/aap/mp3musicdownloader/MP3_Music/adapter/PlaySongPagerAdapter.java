/*
 * Supplies the pages of a two-tab ViewPager. FragmentPagerAdapter calls getItem only when it holds
 * no fragment for a position, and it keeps the fragment returned in the FragmentManager. Each
 * tab's fragment is therefore normally built once per manager.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.AllSongFragment;
import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.VisualizerFragment;

public class PlaySongPagerAdapter extends FragmentPagerAdapter {
    public PlaySongPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * tab 0 is the song list, tab 1 the visualizer; any other index falls back to the song list.
     */
    public Fragment getItem(int i) {
        switch (i) {
            case 0:
                // A new instance is made on every call; keeping it is up to the pager.
                return new AllSongFragment();

            case 1:
                return new VisualizerFragment();

            default:
                return new AllSongFragment();
        }
    }

    /**
     * must equal the two tabs handled in getItem(i).
     */
    public int getCount() {
        return 2;
    }
}
