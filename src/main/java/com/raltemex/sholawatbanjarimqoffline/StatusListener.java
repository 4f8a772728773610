/*
 * AudioCacheMap.setStatus calls the callback with the item's key, not a file name.
 */
package com.raltemex.sholawatbanjarimqoffline;

// Listens for status changes of the items in an AudioCacheMap
public interface StatusListener {
	interface StatusCallback {
		void onStatusChanged(String filename, CacheItem.Status newStatus);
	}
}
