/*
 * Keeps per-track cache state in an access-ordered LinkedHashMap guarded by the map's own lock, so
 * reads through get reorder entries and eviction happens inside put. Every setter goes through the
 * private item lookup, which creates entries on demand. Status changes are pushed to
 * statusListener outside the lock. save and load turn the map into a tab-separated text index and
 * back.
 */
package com.raltemex.sholawatbanjarimqoffline;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Index of the audio cache: CacheItems by key (the track's URL), least recently used first. When
 * the capacity is reached, the least recently used item is dropped and its file deleted. A setter
 * on an unknown key adds the item.
 */
public class AudioCacheMap {
	public interface RemovalListener {
		void onRemoved(String key, String path, boolean deleted);
	}

	/**
	 * With capacity 0 every put evicts the new entry at once, so EMPTY never keeps an item and
	 * setters on it change only a detached CacheItem.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	StatusListener.StatusCallback statusListener;
	RemovalListener removalListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, RemovalListener removalListener) {
		this.removalListener = removalListener;
		// The third argument true orders entries by access: get and put move a key to the end,
		// while containsKey in hasItem does not, so hasItem never changes which item is evicted
		// next.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each put; with capacity 2, adding a third key evicts the first in
				// order. The file is deleted only if it is a regular file, and an empty file name
				// gives path "", which counts as deleted.
				if (size() <= capacity)
					return false;
				String path = path(eldest.getValue().fileName);
				File file = new File(path);
				boolean deleted = !file.isFile() || file.delete();
				RemovalListener listener = AudioCacheMap.this.removalListener;
				if (listener != null)
					listener.onRemoved(eldest.getKey(), path, deleted);
				return true;
			}
		};
	}

	/**
	 * Every caller holds the map's lock, or in load owns a map nobody else sees yet; adding a new
	 * item may itself evict the eldest entry.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized void setCached(String key, boolean cached) {
		item(key).cached = cached;
	}

	public void setStatus(String key, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(key);
			// Comparing before assigning means the listener hears only real changes; it is called
			// after the lock is released, so it can call back into the map.
			changed = item.status != status;
			item.status = status;
		}
		StatusListener.StatusCallback listener = statusListener;
		if (changed && listener != null)
			listener.onStatusChanged(key, status);
	}

	public synchronized void setProgress(String key, int percent) {
		item(key).progress = percent;
	}

	public void setProgressStatus(String key, int percent, CacheItem.Status status) {
		setProgress(key, percent);
		setStatus(key, status);
	}

	public synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	public synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	// a file name for the track from its URL, told apart from other URLs' files of the same name
	public String createFileName(String key) {
		// toHexString treats the hash as unsigned, so a negative hash gives eight digits; a hash
		// of 255 with a guessed name track.mp3 gives "ff_track.mp3".
		return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
	}

	// the cache folder and the item's file name, or "" when the item has no file name
	public String getFilePath(String key) {
		return path(getFileName(key));
	}

	private String path(String fileName) {
		// An empty name yields "" rather than the folder itself, so an item without a file never
		// points at the directory.
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
	}

	// the folder on the device's shared storage where downloaded tracks go
	public String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
	}

	// takes in the other map's items, which replace items of the same key
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> otherItems;
		// The snapshot is taken under the other map's lock, which is released before this map's
		// lock is taken, so the two are never held together. The copied CacheItems are the same
		// objects, now shared by both maps. putAll counts as access and may evict this map's
		// oldest entries.
		synchronized (other) {
			otherItems = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(otherItems);
		}
	}

	// writes the index as one line per item: key, file name, cached flag and status, tab separated
	synchronized void save(OutputStream stream) throws IOException {
		Writer writer = new OutputStreamWriter(stream, "UTF-8");
		try {
			// Progress is not written, so loaded items start at 0. A key or file name holding a
			// tab or line break would not read back as four fields. Closing the writer also closes
			// the stream.
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.cached + "\t" + item.status.name() + "\n");
			}
		} finally {
			writer.close();
		}
	}

	// reads an index written by save into a new map
	static AudioCacheMap load(InputStream stream) throws IOException {
		// Eviction still runs while loading: an index with more lines than defaultCacheSize drops
		// the earliest ones and deletes their files, with no listener told.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Limit -1 keeps trailing empty fields, so the count of four is exact. A line
				// without tabs, such as "no fields here", gives one field and fails.
				String[] fields = line.split("\t", -1);
				if (fields.length != 4)
					throw new IOException("Malformed audio cache index line: " + line);
				// A repeated key reuses its item, so the last line wins and that key moves to the
				// end.
				CacheItem item = map.item(fields[0]);
				item.fileName = fields[1];
				item.cached = Boolean.parseBoolean(fields[2]);
				try {
					// Names must match the enum exactly, so renaming a constant makes older index
					// files unreadable.
					item.status = CacheItem.Status.valueOf(fields[3]);
				} catch (IllegalArgumentException e) {
					throw new IOException("Unknown status in audio cache index: " + fields[3]);
				}
			}
		} finally {
			reader.close();
		}
		return map;
	}
}
