/*
 * Runs on an AsyncTask worker. doInBackground makes two requests, records the first failure in
 * errorCode and returns null; onPostExecute then reports to the Listener on the main thread. The
 * second constructor adapts a StreamMetadataTaskListener by keeping the URL from onLoadFailed and
 * passing it on in onInfoLoaded.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Looks up a live stream's station info: asks the server at the URL for the stream and reads its
 * ICY headers (icy-name, icy-genre), then reads the server's status page, /7.html at the stream's
 * host and port, whose body holds one line
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
public class StreamMetadataTask extends AsyncTask<String, Void, ShoutcastInfo> implements PlaylistStatusTaskHolder {

	/** The server answered with a web page, not a stream, or its status page holds no status line. */
	static final int ERROR_HTML = -1;
	/** No answer: the server could not be reached or broke off. */
	static final int ERROR_CONNECTION = -2;
	/** The server answered with an HTTP error. */
	static final int ERROR_HTTP = -3;

	/**
	 * Used for both connecting and reading; a timeout raises an IOException, which becomes
	 * ERROR_CONNECTION.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * On failure onLoadFailed(url, code) comes first, then onInfoLoaded(ShoutcastInfo.empty()),
	 * so that the dialog shows the item without station info.
	 */
	public interface Listener {

		void onInfoLoaded(ShoutcastInfo info);

		void onLoadFailed(String url, int code);
	}

	private final Listener listener;
	private String url;
	/**
	 * 0 until a step fails; it is checked after each request, so the task stops at the first
	 * failure.
	 */
	private int errorCode;

	public StreamMetadataTask(Listener listener) {
		this.listener = listener;
	}

	/** Hands the item back, with the URL as third argument for codes -1 and -3. */
	public StreamMetadataTask(final StreamMetadataTaskListener listener, final AudioItem item) {
		this(new Listener() {
			// Set by onLoadFailed, which onPostExecute always calls before onInfoLoaded; it stays
			// null after a successful lookup.
			private String badUrl;

			@Override
			public void onInfoLoaded(ShoutcastInfo info) {
				listener.onStreamMetadataTaskFinished(item, info, badUrl);
			}

			@Override
			public void onLoadFailed(String url, int code) {
				// A connection error keeps no URL, so an unreachable server can be tried again
				// later; web page and HTTP error codes keep it.
				badUrl = code != ERROR_CONNECTION ? url : null;
			}
		});
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			// Headers are read even from an error response; getHeaderField returns null for a
			// missing header, and ShoutcastInfo turns that into "".
			connection = connect(stream, null);
			String name = connection.getHeaderField("icy-name");
			String genre = connection.getHeaderField("icy-genre");
			// String.valueOf turns a null content type into "null", which avoids a
			// NullPointerException and is not text/html; an HTTP error set by connect takes
			// precedence.
			if ((errorCode == 0) && String.valueOf(connection.getContentType()).startsWith("text/html")) {
				errorCode = ERROR_HTML;
			}
			// Only the headers were needed, so the stream body is never read.
			connection.disconnect();
			if (errorCode != 0) {
				return null;
			}
			// The server shows its status page to a browser; anyone else gets the stream.
			connection = connect(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"),
					"Mozilla/5.0");
			if (errorCode != 0) {
				return null;
			}
			// The "\\A" delimiter makes next() return the whole body as one token.
			Scanner page = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			// Tags are stripped and the limit of 7 keeps commas inside the title. Example:
			// "<body>12,1,40,100,9,128,Artist - Song, Live</body>" gives a song title of "Artist -
			// Song, Live".
			String[] fields = (page.hasNext() ? page.next() : "").replaceAll("<[^>]*>", "").trim().split(",", 7);
			// Fewer than seven fields leave the title null, which becomes "".
			ShoutcastInfo info = new ShoutcastInfo(name, genre, fields.length > 6 ? fields[6] : null);
			try {
				info.currentListeners = Integer.parseInt(fields[0].trim());
				info.streamStatus = Integer.parseInt(fields[1].trim());
				info.peakListeners = Integer.parseInt(fields[2].trim());
				info.maxListeners = Integer.parseInt(fields[3].trim());
				info.uniqueListeners = Integer.parseInt(fields[4].trim());
				info.bitrate = Integer.parseInt(fields[5].trim());
				return info;
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				errorCode = ERROR_HTML;
			}
		} catch (IOException e) {
			errorCode = ERROR_CONNECTION;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	/** Asks for the URL, as the user agent when one is given; an HTTP error sets ERROR_HTTP. */
	private HttpURLConnection connect(URL at, String userAgent) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) at.openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		// getResponseCode sends the request; the connection is still returned so its headers stay
		// readable.
		if (connection.getResponseCode() >= 400) {
			errorCode = ERROR_HTTP;
		}
		return connection;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// Runs on the main thread; every failure path reaches the listener as the shared empty
		// info.
		if (info == null) {
			listener.onLoadFailed(url, errorCode);
			info = ShoutcastInfo.empty();
		}
		listener.onInfoLoaded(info);
	}
}
