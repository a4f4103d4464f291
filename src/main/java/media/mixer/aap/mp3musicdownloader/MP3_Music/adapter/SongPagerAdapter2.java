package media.mixer.aap.mp3musicdownloader.MP3_Music.adapter;

import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.p;

import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.AllSongFragment;
import media.mixer.aap.mp3musicdownloader.MP3_Music.fragment.VisualizerFragment;

public class SongPagerAdapter2 extends p {
    public SongPagerAdapter2(l fm) {
        super(fm);
    }

    /**
     * tab 0 is the song list, tab 1 the visualizer; any other index falls back to the song list.
     */
    public g a(int i) {
        switch (i) {
            case 0:
                return new AllSongFragment();

            case 1:
                return new VisualizerFragment();

            default:
                return new AllSongFragment();
        }
    }

    /**
     * must equal the two tabs handled in a(i).
     */
    public int b() {
        return 2;
    }
}
