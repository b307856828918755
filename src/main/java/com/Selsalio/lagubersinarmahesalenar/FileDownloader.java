/*
 * Requests run one at a time on the IntentService worker thread, while CANCEL requests are caught
 * on the main thread in onStartCommand and recorded by URL and timestamp in a shared map. That map
 * is checked before a download starts and again before every 16 KiB read. Each outcome goes out as
 * a local broadcast built from the request's extras, its action being the result name added to the
 * broadcast prefix.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo the request's extras.
 * A CANCEL request stops the download of its URL asked for before it.
 */
public class FileDownloader extends IntentService {

	static final String PREFIX = "com.Orvan.lagubersinarmahesalenar.";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

	/** Time of the latest CANCEL of each URL */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/** Sends a local broadcast that carries the extras of the request it answers */
	static void broadcast(Context context, String action, Intent request) {
		// CATEGORY_DEFAULT is added, so a receiver's filter must list that category to match;
		// putExtras copies FROM_URI and the other extras, letting receivers tell requests apart.
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel must reach the download that is running, so it is taken here and not queued behind it.
		if ((intent != null) && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			// Written on the main thread and read on the worker thread, hence the concurrent map;
			// a later cancel of the same URL overwrites the earlier time, and a missing TIMESTAMP
			// counts as 0.
			cancelTimes.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"),
					intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0));
		}
		// The CANCEL intent is still queued, and onHandleIntent drops it because it has an action.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String fromUri, long timestamp) {
		Long cancelTime = cancelTimes.get(fromUri);
		// A request counts as cancelled when the cancel's time is at or after its own: a cancel
		// stamped 1000 stops requests stamped 900 or 1000 but not one stamped 1100.
		return (cancelTime != null) && (cancelTime >= timestamp);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ((intent == null) || (intent.getAction() != null)) return; // only downloads carry no action
		String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
		long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
		// Stays CANCELLED when the request was cancelled before it began, so no DOWNLOADING
		// broadcast is sent.
		String result = "CANCELLED";
		if (!isCancelled(fromUri, timestamp)) {
			broadcast(this, BROADCAST + "DOWNLOADING", intent);
			result = download(intent, fromUri, file, timestamp);
		}
		// Nothing but a whole copy stays on disk; a cancel is spent on the download it stopped.
		if (!result.equals("DOWNLOADED")) file.delete();
		if (result.equals("CANCELLED")) cancelTimes.remove(fromUri);
		broadcast(this, BROADCAST + result, intent);
	}

	/** Copies the response to the file; gives the result to broadcast */
	private String download(Intent intent, String fromUri, File file, long timestamp) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Integer division keeps the status class: 200 and 206 give 2 and pass, while 304
			// gives 3 and 404 gives 4, which end as ERROR.
			if ((code / 100) != 2) throw new IOException("HTTP " + code + " " + fromUri);
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			for (int i = 0; (type != null) && (unacceptable != null) && (i < unacceptable.size()); i++) {
				// Prefix match, so an entry text/html also rejects text/html; charset=utf-8, and
				// with no Content-Type header nothing is rejected.
				if (type.startsWith(unacceptable.get(i))) throw new IOException(type + " from " + fromUri);
			}
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[16384];
				long done = 0, reported = 0;
				int count;
				// Cancel is checked before each read; read returns -1 at end of stream, which ends
				// the loop.
				while (!isCancelled(fromUri, timestamp) && ((count = in.read(buffer)) > 0)) {
					out.write(buffer, 0, count);
					done += count;
					// Progress at most twice a second: each one updates the notification.
					if (SystemClock.elapsedRealtime() - reported >= 500) {
						reported = SystemClock.elapsedRealtime();
						// The progress extras go into the request itself, so later broadcasts, the
						// final one included, also carry the last values.
						intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
						intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
						broadcast(this, BROADCAST + "PROGRESS", intent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// Checked again so that a cancel landing after the last read still yields CANCELLED,
			// and the file is then deleted.
			return isCancelled(fromUri, timestamp) ? "CANCELLED" : "DOWNLOADED";
		} catch (IOException e) {
			// Stored in the request so that the ERROR broadcast carries it.
			intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.toString());
			return "ERROR";
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
