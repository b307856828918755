/*
 * A queued background service that writes one cache map to its file per request. The map is the
 * one AudioCacheService holds under that name, so only names the service knows can be saved; for
 * any other name the result is ERROR and no file is touched. The foreground helper here is shared
 * with AudioCacheUpdater.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to that private file, and
 * broadcasts SAVED or ERROR. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The saver and the updater are started in the foreground: they show this while they run. */
	static void startForeground(Service service) {
		// The notification id is a resource id, and both services use the same one.
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces whatever the file held before.
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
		try {
			out.writeObject(map);
		} finally {
			out.close();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The service is in the foreground from creation, which covers every request queued to
		// this instance.
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(FileDownloader.PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getAudioCacheMap(filename);
		String result = "ERROR";
		try {
			// A name the service holds no map for is reported as ERROR, with nothing written.
			if (map != null) {
				write(this, filename, map);
				result = "SAVED";
			}
		} catch (IOException e) {
			// result stays ERROR
		}
		FileDownloader.broadcast(this, FileDownloader.PREFIX + "AudioCacheSaver.broadcast." + result, intent);
	}
}
