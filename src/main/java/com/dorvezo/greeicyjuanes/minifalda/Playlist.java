/*
 * Holds the ordered tracks of one playlist, plus the cursor and modes that AudioService reads to
 * pick what plays next. advance and previous walk either the list order or, under SHUFFLE, a
 * lazily drawn permutation that starts with the track current when it was drawn. Expander builds a
 * Playlist from parallel string arrays and can replace remote M3U or PLS entries with the items
 * they list; it can be cancelled from another thread between tracks. Loader writes and reads the
 * same fields as JSON in private storage. playbackState and the shuffle order are not saved, so a
 * loaded playlist draws a new order when it first needs one.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of AudioItems with a current index, a repeat mode and a play order. SHUFFLE keeps the
 * list as it is and plays it in a shuffled order. Built by an Expander, saved and read as JSON by
 * a Loader.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	// MANUAL: the user asked for the next track. AUTOMATIC: the current track ended.
	public enum AdvanceType { MANUAL, AUTOMATIC }

	// AUTOMATIC: the playlist is expanded from the app's track arrays.
	public enum ExpansionMode { AUTOMATIC }

	public String id;
	public String name;
	public String description;
	public String copyright;
	public String author;
	public String version;
	public String info;
	public String image;
	public String genre;
	public String year;
	// Assets are opened under this folder of assets/.
	public String folder = "audio";
	public String ownerClass;
	public ExpansionMode expansionMode;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;
	/**
	 * Mirrors AudioService's state, written by its setState. Loader does not save it.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * This is -1 exactly when there are no items. build and fromJson set 0 for a non-empty list,
	 * and setCurrentIndex refuses invalid values.
	 */
	private int currentIndex = -1;
	// Shuffled order of the item indexes; null until shuffle() runs.
	private int[] order;

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An invalid index is ignored without notice, and the old current track stays.
		if (isValidIndex(index))
			currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentItem(int index) {
		// The -1 check keeps an empty playlist from claiming index -1 as current.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		// AudioItem does not override equals, so this finds the same instance, not an item that
		// matches().
		return items.indexOf(item);
	}

	public int indexOfUri(String url) {
		if (url != null) {
			for (int i = 0; i < items.size(); i++)
				if (url.equals(items.get(i).url))
					return i;
		}
		return -1;
	}

	// Two builds of one playlist share its id.
	public boolean isSamePlaylist(Playlist other) {
		// A null id matches nothing, not even this playlist, though matches() still accepts the
		// same instance.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isSameInstance(Playlist other) {
		return this == other;
	}

	// Same id, the same tracks in the same order and the same current track.
	public boolean matches(Playlist other) {
		if (other == this)
			return true;
		// Repeat mode, play order and metadata are not compared, so two builds that differ only
		// there still match.
		if (!isSamePlaylist(other) || other.items.size() != items.size() || other.currentIndex != currentIndex)
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!AudioItem.areSame(items.get(i), other.items.get(i)))
				return false;
		return true;
	}

	// Called before comparing two playlists; nothing is shared between instances that needs
	// preparing.
	public static void prepare() {
	}

	/**
	 * Draws a new play order. The current track comes first, so the rest of the list follows it.
	 */
	public void shuffle() {
		// Example: with 4 items and current 2, rest is {0,1,3}. Shuffled to, say, {3,0,1}, it
		// gives the order {2,3,0,1}.
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			if (i != currentIndex)
				rest.add(i);
		Collections.shuffle(rest, new Random());
		order = new int[items.size()];
		int n = 0;
		// With no valid current index, every index goes through the shuffle.
		if (isValidIndex(currentIndex))
			order[n++] = currentIndex;
		for (Integer i : rest)
			order[n++] = i;
	}

	// Position of the current track in the play order, -1 when there is none.
	private int orderPosition() {
		if (playOrder != ShuffleMode.SHUFFLE)
			return currentIndex;
		// A missing order, or one drawn for a different number of items, is redrawn, and the
		// redraw puts the current track first again.
		if (order == null || order.length != items.size())
			shuffle();
		for (int i = 0; i < order.length; i++)
			if (order[i] == currentIndex)
				return i;
		// Not reached while currentIndex is valid, because every index appears in the order. -1
		// makes advance start at position 0.
		return -1;
	}

	private int atOrderPosition(int position) {
		// Callers always call orderPosition first, which makes sure order exists under SHUFFLE.
		return playOrder == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Moves to the next track of the play order. ONE_TRACK stays on the ended track (a MANUAL
	 * advance moves on as ALL_TRACKS does); ALL_TRACKS wraps to the first; OFF stops at the last.
	 * Returns false when there is no next track; the current index is then unchanged.
	 */
	public boolean advance(AdvanceType type) {
		if (items.isEmpty())
			return false;
		// The valid-index test means ONE_TRACK with no current track falls through to a normal
		// advance.
		if (repeatMode == RepeatMode.ONE_TRACK && type == AdvanceType.AUTOMATIC
				&& isValidIndex(currentIndex))
			return true;
		// Example: under SHUFFLE with order {2,3,0,1} and current 0, the position is 2+1 = 3, so
		// current becomes order[3] = 1.
		int position = orderPosition() + 1;
		if (position >= items.size()) {
			if (repeatMode == RepeatMode.OFF)
				return false;
			// Wrapping under SHUFFLE reuses the same order instead of drawing a new one.
			position = 0;
		}
		currentIndex = atOrderPosition(position);
		return true;
	}

	/**
	 * Moves to the previous track of the play order; before the first, ALL_TRACKS wraps to the
	 * last and the other modes stay on the first.
	 */
	public boolean previous() {
		if (items.isEmpty())
			return false;
		int position = orderPosition() - 1;
		if (position < 0) {
			// Outside ALL_TRACKS the cursor still moves to the first track of the play order
			// before false is returned, so AudioService's PREV replays that track.
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				currentIndex = atOrderPosition(0);
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = atOrderPosition(position);
		return true;
	}

	/**
	 * True when the track arrays hold a remote playlist, which only the playlist manager can
	 * expand.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// Only as many entries as both arrays share are checked, so a type without a file is
		// ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromWord(types[i]) == AudioItem.Type.REMOTE_PLAYLIST && isHttp(files[i]))
				return true;
		}
		return false;
	}

	static boolean isHttp(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/**
	 * Builds a Playlist from the track arrays. withTracks() takes the tracks as they are;
	 * expand() also replaces each remote playlist by the entries it lists, fetched over HTTP.
	 */
	public static class Expander {
		/**
		 * PENDING until tracks are first added, RUNNING while adding, DONE afterwards, and
		 * CANCELLED from cancel() on. A cancel is never overwritten by a later step.
		 */
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String id;
		public String name;
		public String description;
		public String copyright;
		public String author;
		public String version;
		public String info;
		public String image;
		public String genre;
		public String year;
		public String ownerClass;
		public ExpansionMode expansionMode;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile because cancel() may be called from another thread while addTracks runs.
		 */
		private volatile State state = State.PENDING;

		// The playlist is named after the screen that builds it.
		public Expander(Context context) {
			// A context that is not an Activity leaves name null.
			if (context instanceof Activity && ((Activity) context).getTitle() != null)
				name = ((Activity) context).getTitle().toString();
		}

		public Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Never fetches, so a remote playlist stays as one REMOTE_PLAYLIST track. Both this and
		 * expand append to the same items.
		 */
		public Expander withTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId), false);
			return this;
		}

		/**
		 * Blocks on network I/O for each remote playlist, so it has to run off the main thread.
		 */
		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			addTracks(files, titles, descriptions, types, true);
			return this;
		}

		private void addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types, boolean fetch) {
			// Once cancelled, the Expander adds nothing more. Tracks already added stay in items
			// and still reach build().
			if (state == State.CANCELLED)
				return;
			state = State.RUNNING;
			// The cancel check falls between tracks, so a fetch already in progress runs to its
			// end, though its line reading stops early.
			for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
				AudioItem item = new AudioItem(files[i], at(titles, i), at(descriptions, i),
						AudioItem.Type.fromWord(at(types, i)));
				List<AudioItem> entries = null;
				if (fetch && item.streamInfo == AudioItem.Type.REMOTE_PLAYLIST && isHttp(item.url)) {
					try {
						entries = fetchEntries(item);
					} catch (IOException e) {
						// Kept as it was
						e.printStackTrace();
					}
				}
				// A remote playlist that fails, is not http, or lists nothing stays in as a single
				// track of its own.
				if (entries != null && !entries.isEmpty())
					items.addAll(entries);
				else
					items.add(item);
			}
			if (state != State.CANCELLED)
				state = State.DONE;
		}

		private static String at(String[] a, int i) {
			// A missing or short array gives "" instead of null, so extra files get empty titles
			// and descriptions.
			return a != null && i < a.length ? a[i] : "";
		}

		/**
		 * Reads an M3U or PLS file. An entry with a known length is a remote file, one without
		 * (or with -1) a live stream. Entries without a title take the playlist track's.
		 */
		private List<AudioItem> fetchEntries(AudioItem pl) throws IOException {
			URL base = new URL(pl.url);
			HttpURLConnection conn = (HttpURLConnection) base.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			List<AudioItem> entries = new ArrayList<AudioItem>();
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + pl.url);
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				List<String> lines = new ArrayList<String>();
				String line;
				// A cancel stops the reading early, and the lines read so far are still parsed.
				while ((line = in.readLine()) != null && state != State.CANCELLED)
					lines.add(line.trim());
				in.close();
				// Only the first line decides: "[playlist]" in any case means PLS. Anything else,
				// including an empty body, is read as M3U.
				boolean pls = !lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]");
				if (pls) {
					// FileN=, TitleN=, LengthN=
					List<String[]> found = new ArrayList<String[]>();
					for (String l : lines) {
						int eq = l.indexOf('=');
						if (eq < 0)
							continue;
						String key = l.substring(0, eq).toLowerCase();
						String value = l.substring(eq + 1).trim();
						for (String k : new String[] { "file", "title", "length" }) {
							// Example: "File2=a.mp3" gives key "file2" and n = 2, so slot 1 gets
							// the file. found grows with empty slots up to n.
							if (key.startsWith(k) && key.length() > k.length()) {
								try {
									int n = Integer.parseInt(key.substring(k.length()));
									while (found.size() < n)
										found.add(new String[3]);
									// Index 0 is skipped, and so is a key such as "filename" whose
									// suffix is not a number, because parseInt throws.
									if (n > 0)
										found.get(n - 1)["file".equals(k) ? 0 : "title".equals(k) ? 1 : 2] = value;
								} catch (NumberFormatException e) {
									// not an entry key
								}
							}
						}
					}
					for (String[] f : found) {
						// Slots without a FileN, such as gaps in the numbering, are dropped.
						if (f[0] != null)
							entries.add(entry(pl, base, f[0], f[1], f[2]));
					}
				} else {
					// #EXTINF:length,title before an entry line
					String title = null, length = null;
					for (String l : lines) {
						if (l.startsWith("#EXTINF:")) {
							String v = l.substring(8);
							int comma = v.indexOf(',');
							// Example: "#EXTINF:215,Song" gives length "215" and title "Song".
							// "#EXTINF:-1" gives length "-1" and no title.
							length = comma >= 0 ? v.substring(0, comma) : v;
							title = comma >= 0 ? v.substring(comma + 1).trim() : null;
						} else if (l.length() > 0 && !l.startsWith("#")) {
							entries.add(entry(pl, base, l, title, length));
							// Title and length apply only to the next entry line, then reset.
							title = null;
							length = null;
						}
					}
				}
			} finally {
				conn.disconnect();
			}
			return entries;
		}

		private static AudioItem entry(AudioItem pl, URL base, String file, String title, String length) throws IOException {
			int seconds = -1;
			try {
				if (length != null)
					seconds = (int) Double.parseDouble(length.trim());
			} catch (NumberFormatException e) {
				seconds = -1;
			}
			// Relative entries resolve against the playlist's own address, so "a.mp3" in a list at
			// .../list.m3u becomes .../a.mp3. A malformed entry throws, which fails the whole
			// fetch, so the remote playlist stays one track. A length of 0 or less, or none at
			// all, makes a live stream.
			return new AudioItem(new URL(base, file).toString(),
					title != null && title.length() > 0 ? title : pl.title, pl.description,
					seconds > 0 ? AudioItem.Type.REMOTE_FILE : AudioItem.Type.LIVE_STREAM);
		}

		public Playlist build() {
			Playlist p = new Playlist();
			p.id = id;
			p.name = name;
			p.description = description;
			p.copyright = copyright;
			p.author = author;
			p.version = version;
			p.info = info;
			p.image = image;
			p.genre = genre;
			p.year = year;
			p.ownerClass = ownerClass;
			p.expansionMode = expansionMode;
			p.repeatMode = repeatMode;
			p.playOrder = playOrder;
			// Only the list is copied, so later Expander calls don't change a built Playlist, but
			// both share the AudioItem objects.
			p.items.addAll(items);
			p.currentIndex = items.isEmpty() ? -1 : 0;
			return p;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/**
	 * Saves a Playlist to, and reads one from, a JSON file in the app's private files. The file
	 * keeps the time it was saved (timestampMillis after a load).
	 */
	public static class Loader {
		public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * volatile because state is public and can be set to CANCELLED from another thread while
		 * load or write runs.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		public long timestampMillis;
		private Playlist playlist;

		public Loader() {
		}

		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A file that is not a
		 * playlist leaves the loader failed.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			// A missing file throws here, before any JSON is parsed.
			InputStream in = context.openFileInput(filename);
			StringBuilder sb = new StringBuilder();
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = r.readLine()) != null) {
					// A cancel leaves playlist as it was and state CANCELLED.
					if (state == LoaderState.CANCELLED)
						return;
					sb.append(line).append('\n');
				}
			} finally {
				in.close();
			}
			try {
				Playlist p = fromJson(new JSONObject(sb.toString()));
				// A cancel during parsing also keeps the previous playlist.
				if (state == LoaderState.CANCELLED)
					return;
				playlist = p;
				state = LoaderState.DONE;
			} catch (JSONException e) {
				e.printStackTrace();
				state = LoaderState.FAILED;
			}
		}

		public void write(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			String json;
			try {
				// Needs a playlist, given to the constructor or taken from an earlier load.
				json = toJson(playlist, System.currentTimeMillis()).toString();
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e.toString());
			}
			if (state == LoaderState.CANCELLED)
				return;
			// MODE_PRIVATE replaces any earlier file of that name.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			if (state != LoaderState.CANCELLED)
				state = LoaderState.DONE;
		}

		/**
		 * The context is not used. This returns the playlist given to the constructor or last
		 * loaded, or null.
		 */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
			JSONObject o = new JSONObject();
			o.put("timestamp", timestamp);
			o.put("id", p.id);
			o.put("name", p.name);
			o.put("description", p.description);
			o.put("copyright", p.copyright);
			o.put("author", p.author);
			o.put("version", p.version);
			o.put("info", p.info);
			o.put("image", p.image);
			o.put("genre", p.genre);
			o.put("year", p.year);
			o.put("folder", p.folder);
			o.put("ownerClass", p.ownerClass);
			if (p.expansionMode != null)
				o.put("expansionMode", p.expansionMode.name());
			o.put("repeatMode", p.repeatMode.name());
			o.put("playOrder", p.playOrder.name());
			// The current index is saved, but the shuffle order and playback state are not.
			o.put("currentIndex", p.currentIndex);
			JSONArray a = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject t = new JSONObject();
				t.put("title", item.title);
				t.put("artist", item.artist);
				t.put("album", item.album);
				t.put("year", item.year);
				t.put("description", item.description);
				t.put("url", item.url);
				t.put("type", item.streamInfo.word);
				a.put(t);
			}
			o.put("items", a);
			return o;
		}

		private Playlist fromJson(JSONObject o) throws JSONException {
			timestampMillis = o.getLong("timestamp");
			Playlist p = new Playlist();
			// put() with a null value drops the key, so fields that were null are absent from the
			// file and read back as null here.
			p.id = o.optString("id", null);
			p.name = o.optString("name", null);
			p.description = o.optString("description", null);
			p.copyright = o.optString("copyright", null);
			p.author = o.optString("author", null);
			p.version = o.optString("version", null);
			p.info = o.optString("info", null);
			p.image = o.optString("image", null);
			p.genre = o.optString("genre", null);
			p.year = o.optString("year", null);
			// A file without a folder key keeps the default "audio".
			p.folder = o.optString("folder", p.folder);
			p.ownerClass = o.optString("ownerClass", null);
			if (o.has("expansionMode"))
				p.expansionMode = ExpansionMode.valueOf(o.getString("expansionMode"));
			p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
			p.playOrder = ShuffleMode.valueOf(o.optString("playOrder", ShuffleMode.SEQUENTIAL.name()));
			JSONArray a = o.getJSONArray("items");
			for (int i = 0; i < a.length(); i++) {
				JSONObject t = a.getJSONObject(i);
				AudioItem item = new AudioItem(t.optString("url", null), t.optString("title", null),
						t.optString("description", null), AudioItem.Type.fromWord(t.optString("type", null)));
				item.artist = t.optString("artist", null);
				item.album = t.optString("album", null);
				item.year = t.optString("year", null);
				p.items.add(item);
			}
			int current = o.optInt("currentIndex", 0);
			// Example: a saved currentIndex of 5 with 3 items is out of range, so the cursor falls
			// back to 0. With no items it is -1.
			p.currentIndex = p.isValidIndex(current) ? current : (p.items.isEmpty() ? -1 : 0);
			return p;
		}
	}
}
