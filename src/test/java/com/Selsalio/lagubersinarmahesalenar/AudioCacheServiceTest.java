/*
 * Exercises AudioCacheService against a local HTTP server that returns the same short byte array
 * for any path, a 404 for paths ending in missing.mp3, and an audio/mpeg or text/html type chosen
 * by extension. Each test starts from a freshly bound service whose cache map for audio_cache.dat
 * has been reset, and AsyncTask work runs inline so that downloads finish inside runServices.
 * runServices takes the place of the system: it drains the started-service queue and hands
 * FileDownloader and the AudioCache Saver, Loader and Updater intents to onHandleIntent. It
 * records any other service intent in others, then idles the main looper so that local broadcasts
 * reach broadcasts. The tests then check the cache directory, each item's state and whether the
 * service is in the foreground.
 */
package com.Selsalio.lagubersinarmahesalenar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Offline copies, driven as a screen drives the cache service: bound, or through its intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * O is the prefix that every action, extra and broadcast name in this test is built from.
	 */
	private static final String O = "com.Orvan.lagubersinarmahesalenar.";
	/**
	 * Body of every found track; a finished copy must equal it byte for byte.
	 */
	private static final byte[] TRACK = "a short tone".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	/** Services started that are not the cache's, e.g. the autoplay PLAY intent */
	private final List<Intent> others = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the part after AudioCache.broadcast. is kept, so the tests compare against
			// short lists such as List.of("ERROR", "ERROR").
			broadcasts.add(intent.getAction().replace(O + "AudioCache.broadcast.", ""));
		}
	};
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private FileDownloader downloader;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port, and base is built from the port that was actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Only missing.mp3 gets a 404, and the length of -1 sends no body; page.html gets a
			// 200 with text/html, and the failing-URL test expects ERROR for both.
			boolean found = !path.endsWith("missing.mp3");
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? TRACK.length : -1);
			if (found) exchange.getResponseBody().write(TRACK);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// AsyncTask work runs on the calling thread, so a download started from onHandleIntent has
		// finished when that call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The receiver is registered before bind, and bind() clears whatever its first run
		// delivers.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter("DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE"));
		// Called with null before every bind, so the service created next does not inherit a map
		// left by the previous one.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		bind();
	}

	/** LocalBroadcastManager outlives a test: what a test registers it unregisters. */
	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	private static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(O + "AudioCache.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/** Binds as a screen's cacheConnection does, and names the cache files as Audio517631 does. */
	private void bind() throws Exception {
		// One downloader instance serves the whole test, so a CANCEL and the downloads it affects
		// reach the same object.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// The binder's serviceRef gives the service instance, as a screen's connection gets it.
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(O + "AudioCache.action.START"));
		service = (AudioCacheService) binder.serviceRef.get();
		// The current file must be set before preloadCache, and runServices then handles the
		// intents these start before the test body runs.
		service.setCurrentFile("audio_cache.dat");
		service.preloadCache("Audio517631_cache.dat");
		runServices();
		broadcasts.clear(); // the first run finds no cache file
	}

	/**
	 * Plays the system's part for the services started so far: a CANCEL reaches the downloader at
	 * once, the other requests are handled in order; then the local broadcasts are delivered.
	 */
	private void runServices() throws Exception {
		// onHandleIntent is protected, so it is reached by reflection, which lets each intent be
		// handled synchronously on the test thread.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		List<Intent> started;
		// The loop repeats until a pass starts no service, because handling one intent may start
		// another; the list is copied before the queue is cleared.
		while (!(started = new ArrayList<>(shadowOf(app).getAllStartedServices())).isEmpty()) {
			shadowOf(app).clearStartedServices();
			for (Intent intent : started) {
				// CANCEL intents go to the shared downloader's onStartCommand before any queued
				// download in the same pass is handled, so a download enqueued and cancelled
				// together never writes a file.
				if ((O + "FileDownloader.action.CANCEL").equals(intent.getAction())) downloader.onStartCommand(intent, 0, 0);
			}
			for (Intent intent : started) {
				String name = intent.getComponent().getClassName();
				// Downloads run on the shared instance, so they see any cancel delivered above.
				if (name.equals(FileDownloader.class.getName())) handle.invoke(downloader, intent);
				else if (name.matches(".*AudioCache(Saver|Loader|Updater)")) {
					// Each saver, loader or updater intent gets a fresh IntentService built with
					// that intent.
					handle.invoke(Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent).create().get(), intent);
				} else others.add(intent);
			}
			// This delivers the broadcasts and main-thread posts made during the pass before the
			// next pass reads the queue.
			ShadowLooper.idleMainLooper();
		}
	}

	private boolean foreground() {
		// The shadow's flag is negated, so this is true from startForeground until stopForeground.
		return !shadowOf(service).isForegroundStopped();
	}

	@Test
	public void downloadsIntoTheCacheAndKeepsItAcrossAReload() throws Exception {
		String url = base + "track.mp3";
		// enqueueDownload returns true and enters the foreground with a notification titled
		// Downloading before any service has run.
		assertTrue(service.enqueueDownload(url));
		assertTrue(foreground());
		assertEquals("Downloading", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
		runServices();
		// The copy lies directly in the app's cache directory.
		File copy = new File(service.getFilePath(url));
		assertEquals(app.getCacheDir(), copy.getParentFile());
		assertArrayEquals(TRACK, Files.readAllBytes(copy.toPath()));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
		assertTrue(service.getItem(url).downloaded);
		assertFalse(foreground());
		assertEquals(List.of("DOWNLOADED"), broadcasts);
		// Saving the map leaves a file under the current file name in the app's files directory.
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

		// The service is destroyed, the map reset and the service bound again, so the item, its
		// state and its path can only come from the saved file.
		controller.destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		bind();
		assertTrue(service.hasItem(url));
		assertTrue(service.isDownloaded(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
		assertEquals(copy.getPath(), service.getCacheFilePath(service.getItem(url).fileName));

		// A change made while the saver writes, before its SAVED arrives, is saved next.
		controller.withIntent(new Intent(O + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
		// Idling 1 ms lets the SAVE_CACHE command start AudioCacheSaver, whose intent is taken off
		// the queue and handled right away.
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		Robolectric.buildIntentService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		// The saver has written but its result is still on the main looper, so this change comes
		// after the write.
		service.setState(url, CacheItem.CacheState.READY);
		runServices();
		// After the destroy and the second runServices, the reload shows READY and not the
		// DOWNLOADED that the first save held.
		controller.destroy();
		runServices();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		bind();
		assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
	}

	@Test
	public void autoplaySendsThePlayIntentOnceTheCopyIsThere() throws Exception {
		String url = base + "track.mp3";
		Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
		// When sent under Robolectric, this PendingIntent starts AudioService, which runServices
		// only records in others.
		PendingIntent autoplay = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
		// As a screen sends it while the cache service is not bound (context group 11).
		controller.withIntent(new Intent(O + "AudioCache.action.DOWNLOAD")
				.putExtra(O + "extra.FROM_URI", url)
				.putExtra(O + "extra.AUTOPLAY", true)
				.putExtra(O + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
		// The download and the PLAY that follows it both happen within this one call.
		runServices();
		assertEquals(1, others.size());
		assertEquals(play.getAction(), others.get(0).getAction());
		assertTrue(new File(service.getFilePath(url)).exists());
		// AudioService plays the copy, not the URL.
		List<DataSource> played = new ArrayList<>();
		// Records every data source that gets prepared and gives each one a 1000 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		// A one-track playlist holding the remote URL; the data source checked below shows whether
		// the URL or the copy was prepared.
		audio.get().setPlaylist(new Playlist.PlaylistExpander(app)
				.expand(new String[] {url}, new String[] {"Remote"}, new String[] {""}, new String[] {"2"}).build());
		audio.withIntent(others.get(0).putExtra(AudioService.EXTRA_TRACK_INDEX, 0)).startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(DataSource.toDataSource(service.getFilePath(url))), played);

		// Already in the cache: played at once, and the service stays out of the foreground.
		assertTrue(service.downloadFile(url, false, true, autoplay));
		runServices();
		// The call for the cached URL returned true and led to a second PLAY, with no download, in
		// a single pass.
		assertEquals(2, others.size());
		assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
		// other.mp3 is a real download run to completion; the service being out of the foreground
		// afterwards shows that the already-cached request left nothing holding it there.
		service.enqueueDownload(base + "other.mp3");
		runServices();
		assertFalse(foreground());
	}

	@Test
	public void cancelAndDelete() throws Exception {
		String url = base + "track.mp3";
		// Both calls come before runServices, so the CANCEL is delivered first in the same pass.
		service.enqueueDownload(url);
		service.cancelDownload(url);
		runServices();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
		assertFalse(service.isDownloaded(url));
		// No partial file is left after the cancel.
		assertEquals(0, app.getCacheDir().list().length);
		assertFalse(foreground());

		service.enqueueDownload(url);
		runServices();
		File copy = new File(service.getFilePath(url));
		assertTrue(copy.exists());
		// A DELETE by intent is finished by idling the main looper alone, without any
		// IntentService running.
		controller.withIntent(new Intent(O + "AudioCache.action.DELETE").putExtra(O + "extra.FROM_URI", url)).startCommand(0, 2);
		ShadowLooper.idleMainLooper();
		assertFalse(copy.exists());
		assertFalse(service.isDownloaded(url));
		assertTrue(broadcasts.contains("DELETED"));

		// The service ends before the deletion does: the map it held is updated.
		service.enqueueDownload(url);
		runServices();
		// deleteCache is followed by destroy before the looper runs, so the deletion runs after
		// the service is gone; bind() here skips putCacheMap.
		service.deleteCache(url);
		controller.destroy();
		ShadowLooper.idleMainLooper();
		assertFalse(copy.exists());
		bind();
		assertFalse(service.isDownloaded(url));
	}

	@Test
	public void aFailingUrlGivesTheErrorState() throws Exception {
		// A 404 and a 200 with text/html must both end in ERROR, and the URL is passed as the
		// assertion's message.
		for (String url : new String[] {base + "missing.mp3", base + "page.html"}) {
			service.enqueueDownload(url);
			runServices();
			assertEquals(url, CacheItem.CacheState.ERROR, service.getItem(url).state);
			assertFalse(service.isDownloaded(url));
		}
		// No file is left for either URL.
		assertEquals(0, app.getCacheDir().list().length);
		assertEquals(List.of("ERROR", "ERROR"), broadcasts);
		assertFalse(foreground());

		// Another list became current while the download ran: it still leaves the foreground.
		service.enqueueDownload(base + "missing.mp3");
		// The current file changes between the enqueue and the run that fails.
		service.setCurrentFile("Audio517632_cache.dat");
		runServices();
		assertFalse(foreground());
	}
}
