/*
 * Loads a saved cache index on a worker thread and announces the outcome as a local broadcast. A
 * readable file becomes a registered AudioCacheMap. A missing file yields FILE_NOT_FOUND, and any
 * other read or parse failure yields ERROR. Every outcome echoes the request's extras through
 * AudioCacheSaver.broadcast.
 */
package com.raltemex.sholawatbanjarimqoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache index file FILENAME into a new AudioCacheMap and registers it
 * under that name (AudioCacheService.registerMap).
 */
public class AudioCacheLoader extends IntentService {
	public static final String EXTRA_FILENAME = "com.example.sholawatbanjarimqoffline.extra.FILENAME";

	public static final String BROADCAST_LOADED = "com.example.sholawatbanjarimqoffline.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.example.sholawatbanjarimqoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ERROR = "com.example.sholawatbanjarimqoffline.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String action;
		// FileNotFoundException is an IOException, so its catch must stay first. The map is
		// registered only after the whole file has parsed, never in part.
		try {
			AudioCacheService.registerMap(fileName, AudioCacheMap.load(openFileInput(fileName)));
			action = BROADCAST_LOADED;
		} catch (FileNotFoundException e) {
			action = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			action = BROADCAST_ERROR;
		}
		// the request's extras go back, so MERGE_AND_DELETE reaches AudioCacheService
		AudioCacheSaver.broadcast(this, action, intent);
	}
}
