/*
 * Plain mutable holder for a label, optional detail text and a position; the one-argument
 * constructor leaves detail null and position 0.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.player;

public class Track {
    public String label;
    public String detail;
    public int position;

    public Track(String label) {
        this.label = label;
    }

    public Track(String label, String detail, int position) {
        this.label = label;
        this.detail = detail;
        this.position = position;
    }
}
