/*
 * Runs StreamMetadataTask, FileMetadataTask and AssetMetadataTask to completion and records what
 * their listeners receive in result. Each task is run by blocking on the AsyncTask and then idling
 * the main looper so its callbacks run. Stream lookups hit a local HttpServer that serve starts on
 * first use and that stopServer shuts down after each test. That server sends ICY headers and a
 * status page whose text the tests change through status. File and asset lookups read tags
 * registered beforehand with ShadowMediaMetadataRetriever.
 */
package com.Selsalio.lagubersinarmahesalenar;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

	/**
	 * Only lookUp clears it; the file and asset tests let results from several runs accumulate and
	 * compare the joined text.
	 */
	private final StringBuilder result = new StringBuilder();
	private HttpServer server;
	/** What the server's status page /7.html holds. */
	private String status = "12,1,40,100,9,128,Band - Song";

	/** An ICY server on 127.0.0.1: /stream answers with a stream, /7.html and /page with a web page, others 404. */
	private String serve(String path) throws Exception {
		// Once the server exists, later calls only build a URL on its port, so all paths in one
		// test share a server.
		if (server != null) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String requested = exchange.getRequestURI().getPath();
			boolean stream = requested.equals("/stream");
			boolean statusPage = requested.equals("/7.html");
			exchange.getResponseHeaders().add("Content-Type", stream ? "audio/mpeg" : "text/html");
			exchange.getResponseHeaders().add("icy-name", "Test FM");
			exchange.getResponseHeaders().add("icy-genre", "Jazz");
			// Only /stream, /7.html and /page give 200; a length of 0 makes HttpServer send the
			// body chunked.
			exchange.sendResponseHeaders(stream || statusPage || requested.equals("/page") ? 200 : 404, 0);
			OutputStream out = exchange.getResponseBody();
			out.write((stream ? "audio" : "<html><body>" + (statusPage ? status : "") + "</body></html>").getBytes());
			out.close();
		});
		server.start();
		// The recursive call now takes the first branch and returns the URL.
		return serve(path);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@SafeVarargs
	private final <P> void run(AsyncTask<P, ?, ?> task, P... param) throws Exception {
		// The 20-second wait makes a hung task fail the test; the idle then runs the callbacks
		// posted to the main looper.
		task.execute(param).get(20, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
	}

	private String lookUp(final String url) throws Exception {
		result.setLength(0);
		run(new StreamMetadataTask(new StreamMetadataTask.Listener() {
			@Override
			public void onInfoLoaded(ShoutcastInfo info) {
				// Compared by identity, so "empty" means the listener got the shared
				// ShoutcastInfo.empty() instance.
				result.append(info == ShoutcastInfo.empty() ? "empty"
						: info.getName() + ", " + info.genre + "\n" + TrackInfoLookup.describe(RuntimeEnvironment.getApplication(), info));
			}

			@Override
			public void onLoadFailed(String message, int code) {
				// Records the error code and whether the message is exactly the requested URL.
				result.append(code).append(url.equals(message) ? " url " : " ? ");
			}
		}), url);
		return result.toString();
	}

	@Test
	public void streamLookupReadsTheStationFromTheStreamAndTheFiguresFromTheStatusPage() throws Exception {
		assertEquals("Test FM, Jazz\nBand - Song\nOnline\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
				+ "Max listeners: 100\nBitrate: 128 kbps", lookUp(serve("/stream")));
		status = "0,0,40,100,0,0,";
		// With zeros in those fields and no song, the same lookup reads Offline and shows no song
		// line.
		assertEquals("Test FM, Jazz\nOffline\nListeners: 0 (0 unique)\nPeak listeners: 40\nMax listeners: 100\n"
				+ "Bitrate: 0 kbps", lookUp(serve("/stream")));
	}

	@Test
	public void webPageOrHttpErrorGivesTheErrorPathAndTheUrlToSkip() throws Exception {
		// "-1 url empty" shows both callbacks fire: a failure carrying the URL, then the empty
		// info. A 404 gives -3, and a stream whose status page has no figures gives -1.
		assertEquals("-1 url empty", lookUp(serve("/page")));
		assertEquals("-3 url empty", lookUp(serve("/missing")));
		status = "No status here";
		assertEquals("-1 url empty", lookUp(serve("/stream")));
		final String url = serve("/page");
		final AudioItem item = new AudioItem(url, "Radio", "", TrackType.STREAM);
		result.setLength(0);
		run(new StreamMetadataTask(new StreamMetadataTaskListener() {
			@Override
			public void onStreamMetadataTaskFinished(AudioItem found, ShoutcastInfo info, String html) {
				// This listener form must get back the same item, the empty info, and the URL as
				// its html argument.
				result.append(found == item).append(info == ShoutcastInfo.empty()).append(url.equals(html));
			}
		}, item), url);
		assertEquals("truetruetrue", result.toString());
	}

	@Test
	public void fileAndAssetLookupsReturnTheRegisteredTags() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", METADATA_KEY_YEAR, "1999");
		// No album was registered, so StringBuilder appends "null" between artist and year.
		run(new FileMetadataTask(info -> result.append(info.artist).append(info.album).append(info.year)), "/music/a.mp3");
		assertEquals("Artistnull1999", result.toString());

		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		// Asset tags are keyed by a data source built from the descriptor, offset 0 and the file
		// length.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length()), METADATA_KEY_ALBUM, "Album");
		AudioItem item = new AudioItem("a.mp3", "A", "", TrackType.FILE);
		run(new AssetMetadataTask(found -> result.append(found == item), item), asset);
		// The asset task writes the found album into the item itself.
		assertEquals("Album", item.album);
		assertEquals("Artistnull1999true", result.toString());
	}

	@Test
	public void trackWithoutTagsGivesNoInfo() throws Exception {
		AudioItem item = new AudioItem("/music/b.mp3", "B", "", TrackType.FILE);
		// Without registered tags, the info-only listener gets null, while the item listener still
		// gets the same item with artist left null.
		run(new FileMetadataTask(info -> result.append(info)), item.url);
		run(new FileMetadataTask(found -> result.append(found == item), item), item.url);
		assertEquals("nulltrue", result.toString());
		assertNull(item.artist);
	}
}
