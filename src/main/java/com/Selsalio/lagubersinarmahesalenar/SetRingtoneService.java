/*
 * Each request runs on the IntentService worker thread, one at a time. onHandleIntent reads the
 * extras, and copyToMediaStore picks a folder and MediaStore flag from the type, opens the source
 * and copies it into a new audio entry. That entry's URI then becomes the default for the type.
 * Any IOException or runtime failure ends in the ERROR broadcast, so every request produces
 * exactly one broadcast.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. A screen starts it with the track, the
 * playlist's folder and the RingtoneManager type (1, 2 or 4). The track (an asset under the folder, a file,
 * or a remote file over http) is copied to the shared folder of its type and added to MediaStore with the
 * type's flag, then made the default of that type. RINGTONE_SET (with the title) or ERROR is broadcast
 * locally.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Every extra and action name starts with the package name, so none clash with other apps'
	 * names.
	 */
	private static final String PREFIX = "com.Selsalio.lagubersinarmahesalenar.SetRingtoneService.";
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";
	/** The track's title, on RINGTONE_SET. */
	public static final String TITLE = PREFIX + "TITLE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		// A missing type extra means ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR and is replaced only once both the copy and setActualDefaultRingtoneUri
		// succeed.
		Intent result = new Intent(ERROR);
		try {
			Uri uri = copyToMediaStore(item, intent.getStringExtra(AUDIO_FOLDER), type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(RINGTONE_SET).putExtra(TITLE, item.title);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Copies the track into a new MediaStore audio entry flagged for the type, and returns the entry. */
	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
		// Only the last path segment names the entry; for example "music/song.mp3" gives
		// "song.mp3".
		String name = Uri.parse(item.url).getLastPathSegment();
		// Ringtone folder and flag are the defaults, so any type other than notification or alarm
		// is treated as a ringtone.
		String dir = Environment.DIRECTORY_RINGTONES;
		String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			dir = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			dir = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.AudioColumns.IS_ALARM;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(flag, true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// From Android Q on, MediaStore places the file itself under this relative folder.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
		} else {
			// Before scoped storage the entry names its file, which WRITE_EXTERNAL_STORAGE lets us write.
			File shared = Environment.getExternalStoragePublicDirectory(dir);
			shared.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(shared, name).getPath());
		}
		// An empty or null folder leaves the url as is; otherwise folder "tracks" and url "a.mp3"
		// give the asset path "tracks/a.mp3".
		String asset = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
		// The source is opened before the MediaStore insert, so a track that cannot be opened
		// leaves no empty entry behind.
		try (InputStream in = item.isAsset() ? getAssets().open(asset) : item.isHttp()
				? new URL(item.url).openStream() : new FileInputStream(item.url)) {
			ContentResolver resolver = getContentResolver();
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// The output is closed before the URI is returned, so the entry is fully written
			// before it becomes the default.
			try (OutputStream out = resolver.openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
			return uri;
		}
	}
}
