package com.Selsalio.lagubersinarmahesalenar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the host's part for a screen's tests under Robolectric: opens the screen from the start screen, binds
 * the real AudioService and AudioCacheService to it, runs the services it starts, and serves the tracks of
 * {@code @string/stream_url} and {@code @string/remote_file_url} on 127.0.0.1:8765 once serve() is called. Every track lasts 10 s.
 */
class ScreenHarness {

	static final byte[] TRACK = "a short tone".getBytes();

	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
	final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
	/** Every intent the screen started a service with, in order. */
	final List<Intent> started = new ArrayList<>();
	/** While set, the stream answers with an error. */
	boolean streamFails;
	private HttpServer server;
	private ActivityController<? extends Activity> screen;

	ScreenHarness() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The screens bind the audio service with several intents, the cache service with its START.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.get().onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
	}

	/** Starts serving the http tracks; another test run may hold the port for a while. */
	void serve() throws Exception {
		// A connection kept alive to the server of an earlier test would fail here.
		System.setProperty("http.keepAlive", "false");
		for (int tries = 0; server == null; tries++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
			} catch (BindException e) {
				if (tries == 300) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
		server.createContext("/", exchange -> {
			boolean stream = exchange.getRequestURI().getPath().equals("/stream");
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().add("icy-name", "Test FM");
			exchange.getResponseHeaders().add("icy-metaint", "4");
			exchange.sendResponseHeaders(stream && streamFails ? 404 : 200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(stream ? new byte[] {9, 9, 9, 9, 2} : TRACK);
			out.write(Arrays.copyOf("StreamTitle='Band - Song';".getBytes(), stream ? 32 : 0));
			out.close();
		});
		server.start();
	}

	/** Taps the screen's title on the start screen and opens what it starts. */
	<T extends Activity> T open(Class<T> type) throws Exception {
		Activity000 start = Robolectric.setupActivity(Activity000.class);
		ListView list = (ListView) start.getWindow().getDecorView().findViewWithTag("screens");
		int position = Arrays.asList(Activity000.SCREENS).indexOf(type);
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(start).getNextStartedActivityForResult();
		screen = Robolectric.buildActivity(type, shadowOf(start).getNextStartedActivity()).setup();
		runServices();
		return type.cast(screen.get());
	}

	/** Stops the screen as leaving it does. */
	void close() throws Exception {
		screen.pause().stop().destroy();
		screen = null;
		runServices();
	}

	/** Runs the services that the app started, as the system would, until none is left; then the main looper. */
	void runServices() throws Exception {
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		List<Intent> intents;
		ShadowLooper.idleMainLooper();
		while (!(intents = new ArrayList<>(shadowOf(app).getAllStartedServices())).isEmpty()) {
			shadowOf(app).clearStartedServices();
			for (Intent intent : intents) {
				started.add(intent);
				String name = intent.getComponent().getClassName();
				if (name.equals(AudioService.class.getName())) {
					audio.withIntent(intent).startCommand(0, started.size());
				} else if (name.equals(AudioCacheService.class.getName())) {
					cache.withIntent(intent).startCommand(0, started.size());
				} else {
					if (name.equals(SetRingtoneService.class.getName())) {
						shadowOf(app.getContentResolver()).registerOutputStream(
								Uri.parse("content://media/external/audio/media/1"), new ByteArrayOutputStream());
					}
					IntentService service = Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent)
							.create().get();
					handle.invoke(service, intent);
				}
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** Long-presses a track's row and picks the menu entry with this title. */
	void chooseFromTrackMenu(View row, int title) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(app);
		row.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(app.getString(title))) {
				screen.get().onContextItemSelected(item);
				runServices();
				return;
			}
		}
		throw new AssertionError("no entry " + app.getString(title) + " in the track menu");
	}

	/** Closes the screen, so that none of its receivers outlives the test, and stops the services and the server. */
	void stop() throws Exception {
		if (screen != null) {
			close();
		}
		if (server != null) {
			server.stop(0);
		}
		audio.destroy();
		cache.destroy();
	}
}
