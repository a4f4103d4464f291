package media.mixer.aap.mp3musicdownloader.MP3_Music.player;

/**
 * A simple media record. The fields are package-private, so code in this package can read them
 * directly. folder has a setter but no getter.
 */
public class MediaItem {
    String id;
    String title;
    String artist;
    String album;
    String genre;
    String albumArt;
    String folder;
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public void setAlbumArt(String album_art) {
        this.albumArt = album_art;
    }

    public String getArtist() {
        return artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbum() {
        return album;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getGenre() {
        return genre;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getId() {
        return id;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }
    public void setId(String id) {
        this.id = id;
    }
}
