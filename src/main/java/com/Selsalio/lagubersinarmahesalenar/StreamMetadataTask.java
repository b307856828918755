package com.Selsalio.lagubersinarmahesalenar;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's station info: asks the server at the URL for the stream with its
 * metadata, reads the ICY headers (icy-name, icy-genre, icy-br) and the StreamTitle of the first
 * metadata block, then drops the connection.
 */
public class StreamMetadataTask extends AsyncTask<String, Void, ShoutcastInfo> implements PlaylistStatusTaskHolder {

	/** The server answered with a web page, not a stream. */
	static final int ERROR_HTML = -1;
	/** No answer: the server could not be reached or broke off. */
	static final int ERROR_CONNECTION = -2;
	/** The server answered with an HTTP error. */
	static final int ERROR_HTTP = -3;

	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * On failure onLoadFailed(url, code) comes first, then onInfoLoaded(ShoutcastInfo.empty()),
	 * so that the dialog shows the item without station info.
	 */
	public interface Listener {

		void onInfoLoaded(ShoutcastInfo info);

		void onLoadFailed(String message, int code);
	}

	private final Listener listener;
	private String url;
	private int errorCode;

	public StreamMetadataTask(Listener listener) {
		this.listener = listener;
	}

	/** Hands the item back, with the URL as third argument for codes -1 and -3. */
	public StreamMetadataTask(final StreamMetadataTaskListener listener, final AudioItem item) {
		this(new Listener() {
			private String badUrl;

			@Override
			public void onInfoLoaded(ShoutcastInfo info) {
				listener.onStreamMetadataTaskFinished(item, info, badUrl);
			}

			@Override
			public void onLoadFailed(String message, int code) {
				badUrl = code != ERROR_CONNECTION ? message : null;
			}
		});
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("Icy-MetaData", "1");
			if (connection.getResponseCode() >= 400) {
				errorCode = ERROR_HTTP;
			} else if (String.valueOf(connection.getContentType()).startsWith("text/html")) {
				errorCode = ERROR_HTML;
			} else {
				ShoutcastInfo info = new ShoutcastInfo(connection.getHeaderField("icy-name"),
						connection.getHeaderField("icy-genre"),
						readStreamTitle(connection, connection.getHeaderFieldInt("icy-metaint", 0)));
				info.streamStatus = 1;
				info.bitrate = connection.getHeaderFieldInt("icy-br", 0);
				return info;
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

	/**
	 * The title in the first metadata block, which follows metaInt bytes of audio and gives its
	 * length in 16-byte units, e.g. "StreamTitle='Artist - Song';". Null when the stream sends none.
	 */
	private static String readStreamTitle(HttpURLConnection connection, int metaInt) throws IOException {
		if (metaInt <= 0) {
			return null;
		}
		DataInputStream in = new DataInputStream(connection.getInputStream());
		in.readFully(new byte[metaInt]);
		byte[] block = new byte[in.readUnsignedByte() * 16];
		in.readFully(block);
		String metadata = new String(block, "UTF-8");
		int start = metadata.indexOf("StreamTitle='") + 13;
		int end = metadata.indexOf("';", start);
		return (start >= 13) && (end >= 0) ? metadata.substring(start, end) : null;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			listener.onLoadFailed(url, errorCode);
			info = ShoutcastInfo.empty();
		}
		listener.onInfoLoaded(info);
	}
}
