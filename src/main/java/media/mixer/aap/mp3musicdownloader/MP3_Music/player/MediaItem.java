/*
 * Holds thirteen string fields for one media entry, each starting null; every method is a one-line
 * getter or setter with no check or conversion.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.player;

/**
 * A simple media record. The fields are package-private, so code in this package can read them
 * directly. folder and appName have a setter but no getter.
 */
public class MediaItem {
    /**
     * Fields keep whatever a setter gives them, including null, and nothing here ties one field to
     * another.
     */
    String id;
    String title;
    String artist;
    String album;
    String genre;
    String albumArt;
    String folder;
    /**
     * farm, server and secret are plain strings written and read only through their accessors; no
     * method here combines them.
     */
    String farm;
    String server;
    String secret;
    String packageName;
    String appName;
    /**
     * imageUrl is stored as given; nothing here checks it or builds it from the other fields.
     */
    String imageUrl;
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    /**
     * The value is stored as given, with no check that it is a path or a URI.
     */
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

    public String getFarm() {
        return farm;
    }

    public void setFarm(String farm) {
        this.farm = farm;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
