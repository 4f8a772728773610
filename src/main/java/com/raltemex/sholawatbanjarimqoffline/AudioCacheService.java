/*
 * Keeps an in-memory index of downloaded audio files and coordinates separate loader, saver,
 * updater and downloader services through in-process broadcasts. Requests arrive as intents in
 * onStartCommand or as direct calls on the bound instance. Downloads go to FileDownloader, and its
 * progress, completion, cancellation and error broadcasts become status changes on the current
 * AudioCacheMap, which are then re-broadcast under AudioCache actions. Index maps are shared
 * through a static registry keyed by filename: startSaver registers a map before a save, and the
 * loader receiver reads the registry once a load finishes. A foreground count follows outstanding
 * downloads, and when it reaches zero the index is saved if it changed and the foreground
 * notification is removed.
 */
package com.raltemex.sholawatbanjarimqoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The statusListener field at the end of the class receives every status change that
 * statusChangeListener forwards, after the local broadcast has been sent.
 */
public class AudioCacheService extends Service implements StatusListener {
	// in-memory collection of audio caches by filename
	private static Map<String, AudioCacheMap> cacheMaps = null;
	// filename of the cache index being loaded
	private String pendingLoadFile;
	// filename of the cache index being saved
	private String pendingSaveFile;
	// time of the last status change in this.audioCache
	private long lastChangeTime;
	// tracks the time this.audioCache was last saved
	private long lastSaveTime;
	// time the pending save started
	private long pendingSaveTime;
	// keys currently downloading
	private Set<String> downloadingFiles;
	// filename of the current audioCache
	String currentFileName = "";
	// delete listener for AudioCacheMap
	private AudioCacheMap.RemovalListener deleteListener = (key, path, deleted) -> {
		// The flag tells whether the file was removed. A failure is sent as an ERROR broadcast
		// that carries the key in its FILE extra and a formatted message naming the path.
		if (deleted) {
			broadcastDeleted(key, path);
		} else {
			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Fields are initialised in declaration order, so deleteListener already holds its lambda here
	 * while statusChangeListener below is still null; onCreate attaches the status listener.
	 */
	AudioCacheMap audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
	// status change listener for AudioCacheMap
	private StatusCallback statusChangeListener = (filename, newStatus) -> {
		// Each status change stamps lastChangeTime, which isSaveNeeded compares with lastSaveTime.
		// For example, a change at 1000 after a save stamped 900 gives 1000 > 900, so the next
		// saveIfChanged writes the index.
		AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
		broadcastStatusChange(filename, newStatus);
		// The field is copied to a local so that the null check and the call see the same
		// reference.
		StatusCallback listener = AudioCacheService.this.statusListener;
		if (listener != null)
			listener.onStatusChanged(filename, newStatus);
	};
	/**
	 * An empty string means no load is queued. startLoader and the saver receiver clear it after
	 * starting that load.
	 */
	private String queuedLoadFile = "";
	/**
	 * Created lazily by getNotificationBuilder and reused for the start notification and every
	 * progress notification, so values such as the content text carry over from one build to the
	 * next.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Incremented by each showForegroundNotification call and decremented by each completed,
	 * cancelled or failed download that counts; it is clamped at zero, and reaching zero ends
	 * foreground mode.
	 */
	private int foregroundCount;
	/**
	 * Assigned in onCreate before any receiver is registered. Every broadcast this class sends or
	 * receives goes through it, so none leaves the process.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Each of these receivers is null until onCreate registers it and is set back to null in
	 * onDestroy; the null checks keep each one from being registered twice.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	public AudioCacheService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This has to come first because every receiver registered below uses broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// startDownload consults ConnectivityChecker.isAvailable, so its static context is set
		// here to the application context rather than to the service.
		ConnectivityChecker.context = getApplicationContext();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. On older versions NotificationCompat
		// ignores the "audio_cache" channel id used by getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Low importance with lights, vibration and badge turned off, and hidden on the lock
			// screen, keeps the repeated progress updates silent.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initialiser has already built a map, so this replaces it only when it is null
		// or the shared EMPTY instance.
		if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
			audioCache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
		}
		// listen for status changes on current audioCache
		audioCache.statusListener = this.statusChangeListener;
		// register listeners for status changes
		if (downloaderReceiver == null) {
			// Five FileDownloader actions share one receiver, which tells them apart by action
			// string. DEFAULT is added because every category on an intent must appear in the
			// filter, and the matching broadcasts carry it.
			IntentFilter downloaderFilter = new IntentFilter("com.example.sholawatbanjarimqoffline.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.example.sholawatbanjarimqoffline.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.example.sholawatbanjarimqoffline.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.example.sholawatbanjarimqoffline.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.example.sholawatbanjarimqoffline.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.example.sholawatbanjarimqoffline.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.example.sholawatbanjarimqoffline.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.example.sholawatbanjarimqoffline.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, saverFilter);
			// Resetting pendingSaveFile to empty means the first startSaver call for any name
			// passes its duplicate check.
			this.pendingSaveFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.example.sholawatbanjarimqoffline.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.example.sholawatbanjarimqoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.example.sholawatbanjarimqoffline.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.example.sholawatbanjarimqoffline.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			this.pendingLoadFile = "";
		}
		if (updaterReceiver == null) {
			// These are results of the SET_DOWNLOADED requests that the downloader receiver sends
			// for downloads belonging to an index other than the current one.
			IntentFilter updaterFilter = new IntentFilter("com.example.sholawatbanjarimqoffline.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.example.sholawatbanjarimqoffline.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.example.sholawatbanjarimqoffline.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * An event counts for this service when its AUDIO_CACHE_FILENAME equals currentFileName, or
	 * when the current map already holds its key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// verify cache file name matches current cache file
			String fileName = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.AUDIO_CACHE_FILENAME");
			// A missing name is never current. For example, a download started while index "a" was
			// current still carries "a" after a switch to "b", so only keys that "b" also holds
			// are updated.
			boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);
			if ("com.example.sholawatbanjarimqoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.FROM_URI");
				// The key is marked as downloading even if another index started it. A later
				// completion, cancellation or error then decrements the foreground count for it.
				if (key != null && key.length() > 0 && (isCurrentFile || audioCache.hasItem(key))) {
					String path = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.TO_PATH");
					// update status of downloading item
					audioCache.setStatus(key, CacheItem.Status.DOWNLOADING);
					// mark cache item as active
					markDownloading(key);
					// broadcast status change with absolute path
					broadcastDownloading(key, path);
				}
			}
			if ("com.example.sholawatbanjarimqoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentFile || audioCache.hasItem(key)) {
						String path = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.TO_PATH");
						// update cache status
						audioCache.setCached(key, true);
						audioCache.setStatus(key, CacheItem.Status.DOWNLOADED);
						// execute autoplay
						boolean autoplay = intent.getBooleanExtra("com.example.sholawatbanjarimqoffline.extra.AUTOPLAY", false);
						// The autoplay PendingIntent fires only after the item is marked cached
						// and downloaded. A cancelled PendingIntent is skipped without error.
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.sholawatbanjarimqoffline.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
									// ignore
								}
							}
						}
						// decrement downloading count if the download belongs to the current cache or was started here
						boolean decrement = isCurrentFile || isDownloading(key);
						// remove download flag
						if (downloadingFiles != null) {
							// The decrement decision above is made before this removal, because
							// isDownloading(key) would return false afterwards.
							downloadingFiles.remove(key);
							// An empty set is replaced by null, which isDownloading treats as
							// nothing downloading and markDownloading replaces with a new set.
							if (downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						// broadcast status change with absolute path
						broadcastDownloaded(key, path);
						// decrement foreground download count
						if (decrement) {
							// For example, two downloads started give a count of 2. The first
							// completion leaves 1 and does nothing more; the second reaches 0,
							// saves if needed and calls stopForeground(true), which also removes
							// the notification.
							foregroundCount--;
							if (foregroundCount <= 0) {
								// The clamp keeps the count at zero when more end events arrive
								// than downloads started.
								foregroundCount = 0;
								// save cache if changed
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This runs whether or not the key was also found in the current map. It
					// forwards the result to AudioCacheUpdater so that the index named by fileName
					// records the downloaded file.
					if (!isCurrentFile) {
						// save updates to non-current audioCache
						String path = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.TO_PATH");
						// The update is sent only when index name, key and path are all non-empty;
						// otherwise nothing else happens for that index.
						if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent updateLocalIntent = new Intent("com.example.sholawatbanjarimqoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// Every extra of the downloader broadcast is copied first, then the
							// three names the updater reads are set explicitly.
							updateLocalIntent.putExtras(intent.getExtras());
							updateLocalIntent.putExtra("com.example.sholawatbanjarimqoffline.extra.AUDIO_CACHE_FILENAME", fileName);
							updateLocalIntent.putExtra("com.example.sholawatbanjarimqoffline.extra.KEY", key);
							updateLocalIntent.putExtra("com.example.sholawatbanjarimqoffline.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateLocalIntent);
						}
					}
				}
			}
			// Progress updates only the notification; the index map is not touched.
			if ("com.example.sholawatbanjarimqoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.FROM_URI");
				if (key != null && key.length() > 0)
					if (isCurrentFile || audioCache.hasItem(key)) {
						long progress = intent.getLongExtra("com.example.sholawatbanjarimqoffline.extra.PROGRESS_BYTES", 0L);
						long total = intent.getLongExtra("com.example.sholawatbanjarimqoffline.extra.TOTAL_BYTES", 0L);
						String path = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.TO_PATH");
						if (path == null)
							path = "";
						else {
							// Reduces the path to its last segment, trying '/' before '\\'. For
							// example, "/sdcard/Audio/a.mp3" becomes "a.mp3", and a path with no
							// separator is shown whole.
							int lastSlash = path.lastIndexOf('/');
							if (lastSlash < 0)
								lastSlash = path.lastIndexOf('\\');
							if (lastSlash >= 0)
								path = path.substring(lastSlash + 1);
						}
						// The total is used as the bar's maximum and the progress as its current
						// value; both default to 0 when the extras are missing.
						Notification progressNotification = getNotificationBuilder()
								.setContentText(path)
								.setProgress((int) total, (int) progress, false)
								.build();
						// This uses the same id as the foreground notification, so it updates that
						// notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, progressNotification);
					}
			}
			// A cancellation still sets CANCELLED for an event that belongs here, but the count
			// changes only for the current index or a tracked key.
			if ("com.example.sholawatbanjarimqoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentFile || audioCache.hasItem(key))) {
					// set cache status
					audioCache.setStatus(key, CacheItem.Status.CANCELLED);
					// For example, a key from another index that is also present here but was
					// never marked downloading gets its status updated while foregroundCount stays
					// the same.
					if (isCurrentFile || isDownloading(key)) {
						// remove download flag
						if (downloadingFiles != null) {
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						// decrement foreground download count
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							// save cache if changed
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			// Errors set ERROR status and then broadcast either the downloader's message with the
			// key, or a generic error whose FILE is empty.
			if ("com.example.sholawatbanjarimqoffline.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentFile || audioCache.hasItem(key))) {
					// set cache status
					audioCache.setStatus(key, CacheItem.Status.ERROR);
					// broadcast cache error
					String errorMessage = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(key, errorMessage);
					} else {
						broadcastError();
					}
					if (isCurrentFile || isDownloading(key)) {
						// remove download flag
						if (downloadingFiles != null) {
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						// decrement foreground download count
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							// save cache if changed
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each of the three outcomes clears pendingSaveFile, which lets startSaver accept that name
	 * again, and then starts any name held in queuedLoadFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.sholawatbanjarimqoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// verify cache filename matches
				String fileName = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.FILENAME");
				// Results that do not name the save in progress are ignored, so a stale result
				// cannot clear pendingSaveFile. Stamping lastSaveTime with the save's start makes
				// isSaveNeeded false until the next status change, including one made meanwhile.
				if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
					// For example, a save starts at 1000 and a status change happens at 1005
					// during the write. lastSaveTime becomes 1000, so 1005 > 1000 still calls for
					// a save.
					AudioCacheService.this.lastSaveTime = AudioCacheService.this.pendingSaveTime;
					// broadcast save action
					broadcastSaved(fileName);
					AudioCacheService.this.pendingSaveFile = "";
					// load queued file
					if (AudioCacheService.this.queuedLoadFile != null && AudioCacheService.this.queuedLoadFile.length() > 0) {
						// startLoader clears queuedLoadFile itself when it starts that name. The
						// next line only matters when startLoader skipped the name because it
						// equals pendingLoadFile.
						startLoader(AudioCacheService.this.queuedLoadFile);
						AudioCacheService.this.queuedLoadFile = "";
					}
				}
			} else if ("com.example.sholawatbanjarimqoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// verify cache filename matches
				String fileName = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.FILENAME");
				// lastSaveTime is left unchanged after a cancellation, so a pending change still
				// makes the next saveIfChanged write.
				if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
					// broadcast cancelled action
					broadcastCancelled(fileName);
					AudioCacheService.this.pendingSaveFile = "";
					// load queued file
					if (AudioCacheService.this.queuedLoadFile != null && AudioCacheService.this.queuedLoadFile.length() > 0) {
						startLoader(AudioCacheService.this.queuedLoadFile);
						AudioCacheService.this.queuedLoadFile = "";
					}
				}
			} else if ("com.example.sholawatbanjarimqoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// verify cache filename matches
				String fileName = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.FILENAME");
				// A failed save leaves lastSaveTime unchanged as well, so the next saveIfChanged
				// tries again if there were changes.
				if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
					// broadcast save error
					broadcastError();
					AudioCacheService.this.pendingSaveFile = "";
					// load queued file
					if (AudioCacheService.this.queuedLoadFile != null && AudioCacheService.this.queuedLoadFile.length() > 0) {
						startLoader(AudioCacheService.this.queuedLoadFile);
						AudioCacheService.this.queuedLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED is handled in three ways: merging another index into the current one, adopting the
	 * index that is current, or simply reporting another index that was requested.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.sholawatbanjarimqoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// verify cache filename matches
				String fileName = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// With MERGE_AND_DELETE, the entries loaded under fileName and the current
					// map's entries end up in one map, which becomes current under
					// currentFileName. The source file is then deleted and flagged as not found.
					if (intent.getBooleanExtra("com.example.sholawatbanjarimqoffline.extra.MERGE_AND_DELETE", false)) {
						boolean handled = false;
						// merge another cache into current file name, deleting previous cache file
						if (!fileName.equals(currentFileName)) {
							// The loaded map is looked up in the static registry. If no map is
							// registered for fileName, nothing changes.
							AudioCacheMap tempMap = AudioCacheService.getMap(fileName);
							if (tempMap != null) {
								tempMap.removalListener = AudioCacheService.this.deleteListener;
								tempMap.statusListener = AudioCacheService.this.statusChangeListener;
								// Entries flow from the current map into tempMap, which then
								// becomes current. The merge is skipped when both are the same
								// object.
								if (tempMap != AudioCacheService.this.audioCache && AudioCacheService.this.audioCache != null)
									tempMap.mergeFrom(AudioCacheService.this.audioCache);
								AudioCacheService.this.audioCache = tempMap;
								// The merged map is registered under the current name so later
								// saves and loads use it; the source name's entry is removed from
								// the registry below.
								registerMap(currentFileName, AudioCacheService.this.audioCache);
								File cacheFile = getFileStreamPath(fileName);
								String cacheFilePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									// The file is deleted asynchronously, and the callback ignores
									// the outcome.
									FileDeleteTask deleteTask = new FileDeleteTask(new AudioCacheServiceDeleteCallback(AudioCacheService.this, cacheFilePath));
									deleteTask.execute(cacheFilePath);
								}
								markNotFound(AudioCacheService.this, fileName);
								if (AudioCacheService.cacheMaps != null)
									AudioCacheService.cacheMaps.remove(fileName);
								handled = true;
							}
						}
						if (handled) {
							// Stamping the change time makes isSaveNeeded true, so the next
							// saveIfChanged writes the merged index under the current name.
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else if (fileName.equals(currentFileName)) {
						// load completed; make the loaded index the current cache
						setCurrentFile(fileName, true);
						if (fileName.equals(queuedLoadFile))
							queuedLoadFile = "";
						// The merged content counts as unsaved from this point.
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						// pendingLoadFile is cleared only after setCurrentFile, because
						// setCurrentFile's startLoader call compares against it.
						AudioCacheService.this.pendingLoadFile = "";
					} else if (fileName.equals(AudioCacheService.this.pendingLoadFile)) {
						// another index is registered under its name and stays apart from the current one
						broadcastLoaded(fileName);
						AudioCacheService.this.pendingLoadFile = "";
					}
				}
			} else if ("com.example.sholawatbanjarimqoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// verify cache filename matches
				String fileName = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.FILENAME");
				// A cancellation is reported only for the load that is pending; its name is then
				// free for startLoader again.
				if (fileName != null && fileName.equals(AudioCacheService.this.pendingLoadFile)) {
					// broadcast cancelled action
					broadcastCancelled(fileName);
					AudioCacheService.this.pendingLoadFile = "";
				}
			} else if ("com.example.sholawatbanjarimqoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// verify cache filename matches
				String fileName = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.FILENAME");
				// During a merge, a missing source file is only flagged in preferences: nothing is
				// broadcast and pendingLoadFile stays as it is. Outside a merge, a missing file
				// for the pending load is reported as a generic error.
				if (intent.getBooleanExtra("com.example.sholawatbanjarimqoffline.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(AudioCacheService.this.pendingLoadFile)) {
					// broadcast cache load error
					broadcastError();
					AudioCacheService.this.pendingLoadFile = "";
				}
			} else if ("com.example.sholawatbanjarimqoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// verify cache filename matches
				String fileName = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.FILENAME");
				// Errors during a merge are dropped; only a plain load of the pending name reports
				// one.
				if (!intent.getBooleanExtra("com.example.sholawatbanjarimqoffline.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(AudioCacheService.this.pendingLoadFile)) {
						// broadcast cache load error
						broadcastError();
						AudioCacheService.this.pendingLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the results of SET_DOWNLOADED requests that were forwarded for indexes other than
	 * the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@SuppressWarnings("unused")
		public AudioCacheUpdaterReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.sholawatbanjarimqoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.PATH");
					// execute autoplay
					boolean autoplay = intent.getBooleanExtra("com.example.sholawatbanjarimqoffline.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.sholawatbanjarimqoffline.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
								// ignore
							}
						}
					}
					// When the key also exists in the current map, the downloader receiver has
					// already removed its flag and decremented the count, so this branch only
					// broadcasts. For example, a download started under "a" after a switch to "b"
					// that lacks the key is still tracked, so the count is decremented here.
					if (isDownloading(key)) {
						// remove download flag
						if (downloadingFiles != null) {
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						// broadcast status change with absolute path
						broadcastDownloaded(key, path);
						// decrement foreground download count
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							// save cache if changed
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.example.sholawatbanjarimqoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.KEY");
				// Cancelled and failed updates affect only tracked keys and broadcast nothing.
				if (key != null && key.length() > 0 && isDownloading(key)) {
					// remove download flag
					if (downloadingFiles != null) {
						downloadingFiles.remove(key);
						if (downloadingFiles.isEmpty())
							downloadingFiles = null;
					}
					// decrement foreground download count
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						// save cache if changed
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.example.sholawatbanjarimqoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.KEY");
				if (key != null && key.length() > 0 && isDownloading(key)) {
					// remove download flag
					if (downloadingFiles != null) {
						downloadingFiles.remove(key);
						if (downloadingFiles.isEmpty())
							downloadingFiles = null;
					}
					// decrement foreground download count
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						// save cache if changed
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Dispatches on the intent action, and every path returns START_NOT_STICKY, so the system does
	 * not recreate the service after killing it until it is started again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START does no work of its own; starting the service is enough to run onCreate and
		// register the receivers.
		if (action.equals("com.example.sholawatbanjarimqoffline.AudioCache.action.START"))
			return START_NOT_STICKY;
		// SAVE_CACHE - save cache index
		if (action.equals("com.example.sholawatbanjarimqoffline.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFileName. If that is empty as well,
			// the request does nothing.
			if (fileName == null || fileName.length() == 0)
				fileName = currentFileName;
			if (fileName != null && fileName.length() > 0) {
				// When ONLY_IF_CHANGED is set, the save runs only if a status change happened
				// after the last completed save.
				boolean saveIfChanged = intent.getBooleanExtra("com.example.sholawatbanjarimqoffline.extra.ONLY_IF_CHANGED", false);
				if (!saveIfChanged || isSaveNeeded())
					saveCache(fileName);
			}
			return START_NOT_STICKY;
		}
		// LOAD_CACHE - load cache index
		if (action.equals("com.example.sholawatbanjarimqoffline.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
				fileName = currentFileName;
			if (fileName != null && fileName.length() > 0) {
				startLoader(fileName);
			}
			return START_NOT_STICKY;
		}
		// SET_ITEM - nothing to do
		if (action.equals("com.example.sholawatbanjarimqoffline.AudioCache.action.SET_ITEM")) {
			return START_NOT_STICKY;
		}
		// DOWNLOAD - add the specified file
		if (action.equals("com.example.sholawatbanjarimqoffline.AudioCache.action.DOWNLOAD")) {
			// The result of startDownload is not reported back. With no connectivity, for example,
			// nothing is broadcast.
			String key = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.sholawatbanjarimqoffline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.sholawatbanjarimqoffline.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.sholawatbanjarimqoffline.extra.AUTOPLAY_INTENT");
			startDownload(key, overwrite, autoplay, autoplayIntent);
			return START_NOT_STICKY;
		}
		// DELETE - delete the specified file
		if (action.equals("com.example.sholawatbanjarimqoffline.AudioCache.action.DELETE")) {
			// DELETE acts on the key in the current index through deleteCache.
			String key = intent.getStringExtra("com.example.sholawatbanjarimqoffline.extra.FROM_URI");
			deleteCache(key);
			return START_NOT_STICKY;
		}
		// Unknown actions are ignored.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Every call raises the count, while startForeground with the same id keeps updating one
	 * notification. The count therefore follows calls, not notifications.
	 */
	private void showForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	// save cache if changed since last save
	private void saveIfChanged() {
		// saveIfChanged writes to currentFileName; startSaver skips the write when that name is
		// empty.
		if (isSaveNeeded()) {
			startSaver(currentFileName, audioCache);
		}
	}

	// save the specified cache index
	final void saveCache(String fileName) {
		// Saves regardless of change state. Because startSaver registers the map, saving under a
		// name other than currentFileName also registers the current map under that name.
		startSaver(fileName, audioCache);
	}

	// start an AudioCacheSaver
	private void startSaver(String fileName, AudioCacheMap map) {
		// Only a save of the same name is blocked while one is pending. A save under a different
		// name replaces pendingSaveFile, and the saver receiver then ignores the earlier save's
		// result.
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(pendingSaveFile)) {
			// start foreground save service with the cache's filename
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			// After registration, getMap(fileName) returns this map until it is replaced or
			// removed.
			registerMap(fileName, map);
			saveIntent.putExtra("com.example.sholawatbanjarimqoffline.extra.FILENAME", fileName);
			pendingSaveFile = fileName;
			// The start time is kept so that SAVED can copy it into lastSaveTime.
			pendingSaveTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	// load the cache index using the specified filename
	final void startLoader(String fileName) {
		// A request for the name that is already loading is dropped, so two loads of one index
		// never overlap.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(pendingLoadFile)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.example.sholawatbanjarimqoffline.extra.FILENAME", fileName);
			// start loading the indicated file, clearing it from the load queue
			pendingLoadFile = fileName;
			// The loader is started as a plain service, unlike the saver and updater, which are
			// started as foreground services.
			startService(loaderIntent);
			if (fileName.equals(queuedLoadFile))
				queuedLoadFile = "";
		}
	}

	// register the cache index with the filename to load from and save to
	public static void registerMap(String fileName, AudioCacheMap map) {
		// An empty or null name is ignored. ConcurrentHashMap rejects null values, so a null map
		// becomes a removal.
		if (fileName != null && fileName.length() > 0) {
			if (AudioCacheService.cacheMaps == null)
				AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
			if (map != null)
				AudioCacheService.cacheMaps.put(fileName, map);
			else
				AudioCacheService.cacheMaps.remove(fileName);
		}
	}

	// retrieve the cache index associated with the specified filename
	public static AudioCacheMap getMap(String fileName) {
		// Returns null when the name is empty, when the registry has not been created yet, or when
		// no map is registered for the name.
		if (fileName == null || fileName.length() == 0 || AudioCacheService.cacheMaps == null)
			return null;
		return AudioCacheService.cacheMaps.get(fileName);
	}

	// set the current cache file, loading its index if it is not registered yet
	final void setCurrentFile(String fileName, boolean mergeTemp) {
		AudioCacheMap newMap = AudioCacheService.getMap(fileName);
		if (newMap == null) {
			// A fresh empty map is registered before loading starts, so a later LOADED for this
			// name finds it. Entries from the previous map are not carried over in this branch.
			audioCache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
			audioCache.statusListener = this.statusChangeListener;
			registerMap(fileName, audioCache);
			startLoader(fileName);
		} else {
			newMap.removalListener = this.deleteListener;
			newMap.statusListener = this.statusChangeListener;
			// Entries are merged only when the caller asks for it, and never from a map into
			// itself.
			if (mergeTemp && audioCache != null && newMap != audioCache) {
				newMap.mergeFrom(audioCache);
			}
			audioCache = newMap;
		}
		// currentFileName changes in both branches, after audioCache has been switched.
		currentFileName = fileName;
	}

	// determines whether a save is needed (audioCache changed since last save)
	private boolean isSaveNeeded() {
		// The comparison is strict, so equal timestamps count as saved. Both fields start at 0, so
		// no save is needed until the first change.
		return lastChangeTime > lastSaveTime;
	}

	// mark item as downloading in downloadingFiles (used to decide whether to decrement foregroundCount)
	private void markDownloading(String key) {
		// The set is created on first use because downloadingFiles is null whenever nothing is
		// tracked.
		if (downloadingFiles == null)
			downloadingFiles = new ArraySet<>();
		downloadingFiles.add(key);
	}

	// determines whether the specified key is downloading
	final boolean isDownloading(String key) {
		// A null key or an empty tracking set gives false.
		if (downloadingFiles == null || key == null)
			return false;
		return downloadingFiles.contains(key);
	}

	/*
	 * Starts a download of the specified cache key, enqueing it with the current
	 * cache index.
	 */
	public final boolean download(String key) {
		// A plain request that does not overwrite, does not autoplay and sends no autoplay intent.
		return startDownload(key, false, false, null);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Ongoing and alert-once settings keep repeated progress updates from sounding again. The
		// channel id must match the one created in onCreate.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/*
	 * Starts a download, enqueueing it with the current cache index.
	 * Broadcasts AudioCache.broadcast.ALREADY_IN_CACHE if the file is already cached.
	 * Returns whether the key is cached or being downloaded.
	 */
	public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A key that is already tracked returns true without a second request or notification.
		if (isDownloading(key)) {
			return true;
		}
		if (audioCache != null && key != null && key.length() > 0) {
			// When the index says the key is cached and its file exists, the status is set to
			// READY and ALREADY_IN_CACHE is broadcast without downloading. If the file is missing,
			// the key is downloaded again.
			if (!overwrite && audioCache.isCached(key)) {
				String path = audioCache.getFilePath(key);
				File file = new File(path);
				if (file.exists()) {
					audioCache.setStatus(key, CacheItem.Status.READY);
					broadcastAlreadyCached(key, path);
					return true;
				}
			}
			// When offline, it returns false before any status change.
			if (!ConnectivityChecker.isAvailable())
				return false;
			// set cache item's status to queued
			audioCache.setStatus(key, CacheItem.Status.QUEUED);
			// create export directory if missing
			File dir = new File(audioCache.getDirectory());
			// The result of mkdirs is not checked; an existing directory is simply left as it is.
			dir.mkdirs();
			// create cache item with correct name in download folder
			String fileName = audioCache.createFileName(key);
			audioCache.setFileName(key, fileName);
			// start download service
			Intent downloaderIntent = new Intent(this, FileDownloader.class);
			downloaderIntent.putExtra("com.example.sholawatbanjarimqoffline.extra.FROM_URI", key);
			downloaderIntent.putExtra("com.example.sholawatbanjarimqoffline.extra.TO_PATH", audioCache.getFilePath(key));
			downloaderIntent.putExtra("com.example.sholawatbanjarimqoffline.extra.ACCEPT_HEADER", "audio/*");
			downloaderIntent.putExtra("com.example.sholawatbanjarimqoffline.extra.AUTOPLAY", autoplay);
			// The request is tagged with the current index name so the receivers can tell which
			// index the download belongs to after a switch.
			downloaderIntent.putExtra("com.example.sholawatbanjarimqoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
			downloaderIntent.putExtra("com.example.sholawatbanjarimqoffline.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null)
				downloaderIntent.putExtra("com.example.sholawatbanjarimqoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
			// reject text/html content
			downloaderIntent.putExtra("com.example.sholawatbanjarimqoffline.extra.OVERWRITE", overwrite);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			downloaderIntent.putStringArrayListExtra("com.example.sholawatbanjarimqoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			// Foreground mode starts and the count rises before the downloader is started.
			showForegroundNotification(getNotificationBuilder()
				.setContentText("")
				.build());
			this.startService(downloaderIntent);
			markDownloading(key);
			return true;
		} else {
			// A null map or an empty key returns false without side effects.
			return false;
		}
	}

	/*
	 * Deletes the cached file of the specified key from the current cache index.
	 * Removes the file from the file system.
	 * Broadcasts AudioCache.broadcast.DELETED
	 */
	public final boolean deleteCache(String key) {
		// Returns false when the key is not cached. Otherwise it returns true, even though
		// deletion finishes asynchronously and its outcome is reported by broadcast.
		if (audioCache == null || key == null || key.length() == 0 || !audioCache.isCached(key))
			return false;
		// A cached item with an empty path returns true without any change or broadcast.
		String path = audioCache.getFilePath(key);
		if (path == null || path.length() == 0)
			return true;
		File file = new File(path);
		// When the file is already gone, the item is reset to uncached READY without a DELETED
		// broadcast.
		if (!file.exists()) {
			this.audioCache.setCached(key, false);
			this.audioCache.setStatus(key, CacheItem.Status.READY);
			return true;
		}
		// Updates whichever map is current when the delete completes, none once the service is
		// destroyed.
		FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			public void onComplete(boolean success) {
				// The callback updates whichever map the field holds when deletion finishes, using
				// the key and path captured here.
				if (success) {
					if (audioCache != null) {
						audioCache.setCached(key, false);
						audioCache.setStatus(key, CacheItem.Status.READY);
					}
					broadcastDeleted(key, path);
				} else {
					broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
				}
			}
		});
		deleteTask.execute(path);
		return true;
	}

	// Returns the export directory used to store files in the cache index.
	public final String getAudioCacheDir() {
		// Returns an empty string once onDestroy has cleared the map.
		if (audioCache != null) {
			return audioCache.getDirectory();
		}
		return "";
	}

	// Returns the cache item for the specified key.
	public final CacheItem getCacheItem(String key) {
		// Falls back to CacheItem.empty() when there is no map.
		if (audioCache != null) {
			return audioCache.getItem(key);
		}
		return CacheItem.empty();
	}

	// Returns whether the file described by key is available in the cache index
	public final boolean isAvailable(String key) {
		// Reports whether the key has an entry in the index, whether or not its file has been
		// downloaded.
		if (audioCache != null) {
			return audioCache.hasItem(key);
		}
		return false;
	}

	// Returns whether the file described by key has been downloaded to the cache
	public final boolean isCached(String key) {
		// Returns false when there is no map.
		if (audioCache != null) {
			return audioCache.isCached(key);
		}
		return false;
	}

	// Sets whether the item with the specified key has been cached
	public final void setCached(String key, boolean cached) {
		if (audioCache != null) {
			audioCache.setCached(key, cached);
		}
	}

	// Updates the download progress for the specified key
	public final void setProgress(String key, int percent) {
		// Each setter does nothing when there is no map, for example after onDestroy.
		if (audioCache != null) {
			audioCache.setProgress(key, percent);
		}
	}

	public final void setStatus(String key, CacheItem.Status status) {
		if (audioCache != null) {
			audioCache.setStatus(key, status);
		}
	}

	// Convenience method to set download progress and status.
	public final void setProgressStatus(String key, int percent, CacheItem.Status status) {
		if (audioCache != null) {
			audioCache.setProgressStatus(key, percent, status);
		}
	}

	// Retrieves the local file path for the item with the specified key
	public final String getFilePath(String key) {
		// Returns an empty string when there is no map.
		if (audioCache != null) {
			return audioCache.getFilePath(key);
		}
		return "";
	}

	// Retrieves the local filename for the item with the specified key
	public final String getFileName(String key) {
		if (audioCache != null) {
			return audioCache.getFileName(key);
		}
		return "";
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first so that no results arrive during teardown. Pending
		// load and save names are reset along with them.
		if (this.downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.pendingSaveFile = "";
		}
		if (this.loaderReceiver != null) {
			broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.pendingLoadFile = "";
		}
		if (this.updaterReceiver != null) {
			broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		// The save runs before audioCache is cleared because it needs the map. Its SAVED result is
		// not received, since the saver receiver is already gone.
		saveIfChanged();
		if (audioCache != null) {
			// The map stays in the static registry, so its listeners are detached to stop it from
			// calling back into this destroyed service.
			audioCache.statusListener = null;
			audioCache.removalListener = null;
		}
		// From here on, the public accessors return their defaults.
		audioCache = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds instead of onBind.
		return true;
	}

	/**
	 * Each broadcast carries the DEFAULT category so that it matches filters declared like the
	 * ones in onCreate.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent result = new Intent();
		result.setAction("com.example.sholawatbanjarimqoffline.AudioCache.broadcast.DOWNLOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.sholawatbanjarimqoffline.extra.FROM_URI", key);
		result.putExtra("com.example.sholawatbanjarimqoffline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(result);
	}

	private void broadcastDownloading(String key, String path) {
		Intent result = new Intent();
		result.setAction("com.example.sholawatbanjarimqoffline.AudioCache.broadcast.DOWNLOADING");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.sholawatbanjarimqoffline.extra.FROM_URI", key);
		result.putExtra("com.example.sholawatbanjarimqoffline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * The status is sent as its enum name string, and FILE carries the name passed by the map.
	 */
	private void broadcastStatusChange(String fileName, CacheItem.Status status) {
		Intent result = new Intent();
		result.setAction("com.example.sholawatbanjarimqoffline.AudioCache.broadcast.STATUS_CHANGE");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.sholawatbanjarimqoffline.extra.STATUS", status.name());
		result.putExtra("com.example.sholawatbanjarimqoffline.extra.FILE", fileName);
		broadcastManager.sendBroadcast(result);
	}

	private void broadcastAlreadyCached(String key, String path) {
		Intent result = new Intent();
		result.setAction("com.example.sholawatbanjarimqoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.sholawatbanjarimqoffline.extra.FROM_URI", key);
		result.putExtra("com.example.sholawatbanjarimqoffline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(result);
	}

	final void broadcastSaved(String fileName) {
		Intent result = new Intent();
		result.setAction("com.example.sholawatbanjarimqoffline.AudioCache.broadcast.SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.sholawatbanjarimqoffline.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(result);
	}

	final void broadcastLoaded(String fileName) {
		Intent result = new Intent();
		result.setAction("com.example.sholawatbanjarimqoffline.AudioCache.broadcast.LOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.sholawatbanjarimqoffline.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(result);
	}

	final void broadcastCancelled(String fileName) {
		Intent result = new Intent();
		result.setAction("com.example.sholawatbanjarimqoffline.AudioCache.broadcast.CANCELLED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.sholawatbanjarimqoffline.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(result);
	}

	final void broadcastDeleted(String key, String path) {
		Intent result = new Intent();
		result.setAction("com.example.sholawatbanjarimqoffline.AudioCache.broadcast.DELETED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.sholawatbanjarimqoffline.extra.FROM_URI", key);
		result.putExtra("com.example.sholawatbanjarimqoffline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * A generic error whose FILE extra is empty.
	 */
	final void broadcastError() {
		Intent result = new Intent();
		result.setAction("com.example.sholawatbanjarimqoffline.AudioCache.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.sholawatbanjarimqoffline.extra.FILE", "");
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * Callers in this class pass a cache key as fileName.
	 */
	final void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent result = new Intent();
		result.setAction("com.example.sholawatbanjarimqoffline.AudioCache.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.sholawatbanjarimqoffline.extra.ERROR_MESSAGE", errorMessage);
		result.putExtra("com.example.sholawatbanjarimqoffline.extra.FILE", fileName);
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * Stores "notfound_" + fileName in the private preferences file "AudioCacheService".
	 * apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		// A null or empty name is ignored. Since apply() writes asynchronously, no success result
		// comes back.
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor preferencesEditor = settings.edit();
				if (preferencesEditor != null) {
					preferencesEditor.putBoolean("notfound_" + fileName, true);
					preferencesEditor.apply();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns a new LocalBinder wrapping this service.
		return new LocalBinder<>(this);
	}

	// default size of cache
	static int defaultCacheSize() {
		// Every AudioCacheMap constructed in this class receives this value as its first
		// constructor argument.
		return 1024;
	}

	private StatusListener.StatusCallback statusListener;
}
