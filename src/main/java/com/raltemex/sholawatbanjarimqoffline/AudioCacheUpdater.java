/*
 * Handles only SET_DOWNLOADED requests, one at a time on its worker thread. It takes the named
 * index from the registry or, failing that, from its file. It records the key's file name, cached
 * flag and DOWNLOADED status, writes the whole index back and replies through
 * AudioCacheSaver.broadcast.
 */
package com.raltemex.sholawatbanjarimqoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks a downloaded track in a cache index that is not the current one, then saves that index
 * file. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	public static final String ACTION_SET_DOWNLOADED = "com.example.sholawatbanjarimqoffline.AudioCacheUpdater.action.SET_DOWNLOADED";

	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.sholawatbanjarimqoffline.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.example.sholawatbanjarimqoffline.extra.KEY";
	public static final String EXTRA_PATH = "com.example.sholawatbanjarimqoffline.extra.PATH";

	public static final String BROADCAST_SAVED = "com.example.sholawatbanjarimqoffline.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.example.sholawatbanjarimqoffline.AudioCacheUpdater.broadcast.ERROR";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action returns without a reply broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String action = BROADCAST_ERROR;
		try {
			// the registered index if there is one, else the one in its file
			AudioCacheMap map = AudioCacheService.getMap(fileName);
			if (map == null)
				map = AudioCacheMap.load(openFileInput(fileName));
			// Only the last path segment is kept, so the path must lie in getDirectory for
			// getFilePath to find the file again.
			map.setFileName(key, new File(path).getName());
			map.setCached(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.save(openFileOutput(fileName, Context.MODE_PRIVATE));
			action = BROADCAST_SAVED;
		} catch (IOException e) {
			e.printStackTrace();
		}
		AudioCacheSaver.broadcast(this, action, intent);
	}
}
