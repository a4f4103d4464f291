package media.mixer.aap.mp3musicdownloader.MP3_Music.model;

/**
 * A plain song record with public fields and accessors. duration holds the album id used to
 * build the album-art content URI; size holds the duration in ms as text.
 */
public class Song {
	public String title;
	public String id;
	public String artist;
	public String album;
	public long albumId;
	public String genre;
	public String path;
	public String folderName;
	public long duration;
	public String size;
	public int trackNumber;
	public String songCount;

	public Song() {
		
	}
	
	private boolean loaded = false;

	public void setTrackNumber(int trackNumber) {
		this.trackNumber = trackNumber;
	}
	public void setSize(String size) {
		this.size = size;
	}

	public void setSize(long size) {
		this.size = String.valueOf(size);
	}

	/**
	 * Duration in ms; 0 when none was stored.
	 */
	public long getSize() {
		try {
			return Long.parseLong(size);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getDuration() {
		return duration;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public long getAlbumId() {
		return albumId;
	}

	// A group row's (artist, album, folder, playlist) song count, held as text.
	public void setSongCount(String songCount) {
		this.songCount = songCount;
	}

	public String getSongCount() {
		return songCount;
	}

	// A group row's name is held in the artist field.
	public String getName() {
		return artist;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getGenre() {
		return genre;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Songs compare equal when their folderName strings match, and every other field is ignored. A
	 * null folderName on this song makes the call throw.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof Song) {
			return this.folderName.equals(((Song) o).folderName);
		}
		return false;
	}

	@Override
	public String toString() {
		// Returns the title as is, so it can be null.
		return title;
	}
}
