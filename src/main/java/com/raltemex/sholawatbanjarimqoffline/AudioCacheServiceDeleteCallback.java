package com.raltemex.sholawatbanjarimqoffline;

// callback for deleting a merged cache index file; ignores the result
final class AudioCacheServiceDeleteCallback implements FileDeleteTask.DeleteCallback {
	final AudioCacheService service;
	final String path;

	@SuppressWarnings("WeakerAccess")
	AudioCacheServiceDeleteCallback(AudioCacheService service, String path) {
		this.service = service;
		this.path = path;
	}

	/**
	 * The outcome is not acted on, and a failed delete of a merged index file is not reported.
	 */
	@Override
	public final void onComplete(boolean success) {
	}
}
