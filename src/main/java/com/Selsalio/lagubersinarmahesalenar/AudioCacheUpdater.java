/*
 * Per request, finds the cache map of the named file: the service's copy first, then the saved
 * file, else a new empty map. It marks KEY as downloaded with its copy's file name, writes the
 * whole map back and broadcasts the result.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, copy at PATH) in the cache file AUDIO_CACHE_FILENAME, which is not
 * the service's current one, and broadcasts SAVED or ERROR with the request's extras (AUTOPLAY among
 * them). Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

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
		String filename = intent.getStringExtra(FileDownloader.PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(FileDownloader.PREFIX + "extra.KEY");
		String result = "SAVED";
		try {
			// The map of that file as the service last held it, else as it was saved.
			AudioCacheMap map = AudioCacheService.getAudioCacheMap(filename);
			try {
				// Only this read is covered by the inner catch: a missing file starts an empty
				// map. A failure to open the file for writing falls to the outer catch and gives
				// ERROR.
				if (map == null) map = AudioCacheLoader.read(this, filename);
			} catch (FileNotFoundException e) {
				map = new AudioCacheMap(null);
			}
			// The path is stored before the flags, so a listener woken by setDownloaded or
			// setState can already read it through getFilePath.
			map.setFilePath(key, intent.getStringExtra(FileDownloader.PREFIX + "extra.PATH"));
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			// When the map came from the service, the service's own object has changed in memory
			// as well.
			AudioCacheSaver.write(this, filename, map);
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			result = "ERROR";
		}
		FileDownloader.broadcast(this, FileDownloader.PREFIX + "AudioCacheUpdater.broadcast." + result, intent);
	}
}
