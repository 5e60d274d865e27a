/*
 * Describes one playable track: its address, its text fields and a Type that tells AudioService
 * how to open it and whether it may be cached or shared. Type words round-trip through fromWord,
 * which is how both the Parcel form and the saved JSON store the kind of track. Tracks are
 * compared by address and type through matches and areSame rather than by identity, so
 * Playlist.matches and AudioService can recognise one track across two builds of a playlist.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist.
 *
 * The words of the *_track_types arrays (one per entry of *_track_files, read by Type.fromWord):
 *   asset            a file shipped in assets/, under the playlist's folder ("audio"), e.g. "song.mp3"
 *   file             a file on the device, by absolute path
 *   remote_file      an audio file at an http(s) address (can be cached)
 *   live_stream      a live stream at an http(s) address (no length, not cached)
 *   remote_playlist  an M3U or PLS file at an http(s) address; expanding the playlist replaces it
 *                    by the entries it lists
 */
public class AudioItem implements Parcelable {

	public enum Type {
		ASSET("asset"),
		FILE("file"),
		REMOTE_FILE("remote_file"),
		LIVE_STREAM("live_stream"),
		REMOTE_PLAYLIST("remote_playlist");

		/**
		 * This is the exact text stored in parcels and JSON. Changing it makes tracks saved
		 * earlier read back as ASSET through fromWord's fallback.
		 */
		public final String word;

		Type(String word) {
			this.word = word;
		}

		public boolean isLive() {
			return this == LIVE_STREAM;
		}

		// An unknown or missing word is taken as an asset.
		public static Type fromWord(String word) {
			// Trimming and ignoring case let " Remote_File " in a resource array still match
			// REMOTE_FILE.
			if (word != null) {
				for (Type t : values())
					if (t.word.equalsIgnoreCase(word.trim()))
						return t;
			}
			return ASSET;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String url;
	public Type streamInfo;

	/**
	 * A null type falls back to ASSET, so streamInfo is set after construction. writeToParcel and
	 * the JSON writer read streamInfo.word without a check.
	 */
	public AudioItem(String url, String title, String description, Type streamInfo) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.streamInfo = streamInfo != null ? streamInfo : Type.ASSET;
	}

	public static AudioItem none() {
		return new AudioItem(null, null, null, Type.ASSET);
	}

	public boolean isAsset() {
		return streamInfo == Type.ASSET;
	}

	// Only a remote file can be downloaded to the cache (callers also rule out live streams).
	public boolean isCacheable() {
		return streamInfo == Type.REMOTE_FILE;
	}

	// An internet address means something to the receiver of a share; a local path does not.
	public boolean isShareable() {
		return streamInfo == Type.REMOTE_FILE || streamInfo == Type.LIVE_STREAM
				|| streamInfo == Type.REMOTE_PLAYLIST;
	}

	// Same address and kind of track.
	public boolean matches(AudioItem other) {
		// A null url matches nothing, not even itself, so two items from none() differ here.
		// areSame still treats one reference as the same item.
		return other != null && url != null && url.equals(other.url) && streamInfo == other.streamInfo;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them. A new field must be added at
	 * the same place in both.
	 */
	protected AudioItem(Parcel in) {
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		description = in.readString();
		url = in.readString();
		streamInfo = Type.fromWord(in.readString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(url);
		dest.writeString(streamInfo.word);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
