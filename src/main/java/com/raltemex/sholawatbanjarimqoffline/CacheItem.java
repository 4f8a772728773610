/*
 * A plain holder whose package-visible fields AudioCacheMap reads and writes under its own lock; a
 * new item has an empty file name, is not cached, is READY and stands at 0 percent.
 */
package com.raltemex.sholawatbanjarimqoffline;

// One track of the audio cache: its file name, whether the file is cached, its status and its download progress
public class CacheItem {
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String fileName = "";
	boolean cached;
	Status status = Status.READY;
	// download progress in percent
	int progress;

	// the item answered for an unknown key
	static CacheItem empty() {
		return new CacheItem();
	}
}
