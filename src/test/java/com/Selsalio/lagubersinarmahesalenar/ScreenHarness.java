/*
 * Each harness owns one AudioService and one AudioCacheService controller, and their binders are
 * registered with the shadow application so that bindService from any screen reaches these same
 * instances. runServices is the pump behind every action: it idles the main looper, then takes the
 * started-service queue again and again, logging each intent in started. It sends intents for the
 * two bound services to onStartCommand with a rising start id and handles every other
 * IntentService synchronously. Rows, menus and texts are read from the screen's RecyclerView and
 * windows, and apply wraps each test so that stop runs even when the test fails.
 */
package com.Selsalio.lagubersinarmahesalenar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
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
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the host's part for a screen's tests under Robolectric: opens the screen from the start screen, binds
 * the real AudioService and AudioCacheService to it, runs the services it starts, and serves the tracks of
 * {@code @string/stream_url} and {@code @string/remote_file_url}, with the stream server's status page /7.html, on
 * 127.0.0.1:8765 once serve() is called. Every track lasts 10 s.
 * A test's {@code @Rule}: it stops all after each test.
 */
class ScreenHarness implements TestRule {

	/**
	 * The same body serves every track and the stream.
	 */
	static final byte[] TRACK = "a short tone".getBytes();
	/** The stream server's status line: 12 listeners (9 unique), on air, peak 40, max 100, 128 kbps. */
	static final String STATUS = "12,1,40,100,9,128,Band - Song";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The controllers are built in field initializers, so each harness, one per test, has its own
	 * services.
	 */
	final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
	final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
	/** Every intent the screen started a service with, in order. */
	final List<Intent> started = new ArrayList<>();
	/** While set, the stream answers with an error. */
	boolean streamFails;
	private HttpServer server;
	private ActivityController<? extends Activity> screen;

	ScreenHarness() {
		// Every prepared source reports 10000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// AsyncTask work runs on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// External storage is reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The screens bind the audio service with several intents, the cache service with its START.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.get().onBind(null));
		// Only the START action for AudioCacheService is mapped to the cache's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.Orvan.lagubersinarmahesalenar.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
	}

	/** Starts serving the http tracks; another test run may hold the port for a while. */
	void serve() throws Exception {
		// A connection kept alive to the server of an earlier test would fail here.
		System.setProperty("http.keepAlive", "false");
		// Retries once a second and rethrows the BindException after the 301st failed attempt,
		// about five minutes in.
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
			// /stream answers 404 while streamFails is set, /7.html returns STATUS inside an HTML
			// body, and any other path returns TRACK as audio/mpeg.
			boolean stream = exchange.getRequestURI().getPath().equals("/stream");
			boolean status = exchange.getRequestURI().getPath().equals("/7.html");
			exchange.getResponseHeaders().add("Content-Type", status ? "text/html" : "audio/mpeg");
			exchange.getResponseHeaders().add("icy-name", "Test FM");
			// A length of 0 sends the body chunked, of any length.
			exchange.sendResponseHeaders(stream && streamFails ? 404 : 200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(status ? ("<html><body>" + STATUS + "</body></html>").getBytes() : TRACK);
			out.close();
		});
		server.start();
	}

	/** Taps the screen's title on the start screen and opens what it starts. */
	<T extends Activity> T open(Class<T> type) throws Exception {
		// The screen must appear in Activity000.SCREENS; its index there is the row clicked in the
		// list tagged screens.
		Activity000 start = Robolectric.setupActivity(Activity000.class);
		ListView list = (ListView) start.getWindow().getDecorView().findViewWithTag("screens");
		int position = Arrays.asList(Activity000.SCREENS).indexOf(type);
		list.performItemClick(list.getChildAt(position), position, position);
		// This takes the activity started for result off the queue, so the next started activity
		// read is the screen's intent.
		shadowOf(start).getNextStartedActivityForResult();
		screen = Robolectric.buildActivity(type, shadowOf(start).getNextStartedActivity()).setup();
		// Runs the services that the screen started while it was being set up.
		runServices();
		return type.cast(screen.get());
	}

	/** Recreates the screen as a rotation does, while its playlist manager reports this status; gives the new screen. */
	<T extends Activity> T recreate(Class<T> type, String managerPreferences, PlaylistStatus status) throws Exception {
		// commit writes the STATUS synchronously, so the recreated screen reads it.
		app.getSharedPreferences(managerPreferences, 0).edit().putString("STATUS", status.name()).commit();
		// Whether the last managed dialog was showing is captured before recreate replaces the
		// activity.
		Integer dialog = shadowOf(screen.get()).getLastShownDialogId();
		boolean showing = dialog != null && shadowOf(screen.get()).getDialogById(dialog).isShowing();
		screen.recreate();
		// Android shows a managed dialog again on the new screen; Robolectric keeps none.
		if (showing) {
			screen.get().showDialog(dialog);
		}
		ShadowLooper.idleMainLooper();
		return type.cast(screen.get());
	}

	/** Stops the screen as leaving it does. */
	void close() throws Exception {
		// Pause, stop and destroy run in the order leaving a screen takes; screen is set to null
		// so that stop() does not close it twice.
		screen.pause().stop().destroy();
		screen = null;
		runServices();
	}

	/** Runs the services that the app started, as the system would, until none is left; then the main looper. */
	void runServices() throws Exception {
		// onHandleIntent is protected and is reached by reflection.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		List<Intent> intents;
		// Posts already queued run first, since they may start services.
		ShadowLooper.idleMainLooper();
		while (!(intents = new ArrayList<>(shadowOf(app).getAllStartedServices())).isEmpty()) {
			shadowOf(app).clearStartedServices();
			for (Intent intent : intents) {
				started.add(intent);
				String name = intent.getComponent().getClassName();
				if (name.equals(AudioService.class.getName())) {
					// The start id is the number of intents seen so far, so ids keep rising over
					// the harness's life.
					audio.withIntent(intent).startCommand(0, started.size());
				} else if (name.equals(AudioCacheService.class.getName())) {
					cache.withIntent(intent).startCommand(0, started.size());
				} else {
					// A ByteArrayOutputStream is registered for the media URI, so
					// SetRingtoneService has an output stream to write to under Robolectric.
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
		// The context menu is built directly from the row, and the entry is matched by the
		// resolved title string.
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
		// Reached only when no entry's title matches.
		throw new AssertionError("no entry " + app.getString(title) + " in the track menu");
	}

	/** The entries of the track menu of a track's row. */
	List<String> trackMenu(View row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(app);
		row.createContextMenu(menu);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	/** The same for the track at this position in the list. */
	void chooseFromTrackMenu(int index, int title) throws Exception {
		chooseFromTrackMenu(row(index), title);
	}

	/** The screen's list of tracks. */
	RecyclerView list() {
		return (RecyclerView) screen.get().findViewById(R.id.recycler);
	}

	/** The view of the track at this position in the list. */
	View row(int index) {
		// Gives null for a position that is not laid out, which is why state() scrolls first.
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	/** What the row of the track at this position shows of its offline copy. */
	String state(int index) {
		// Scrolling and idling lay the row out before row() looks it up.
		list().scrollToPosition(index);
		ShadowLooper.idleMainLooper();
		return text(row(index), R.id.track_row_state);
	}

	/** The text of the view with this id below the parent. */
	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The text of this view of the screen. */
	String text(int id) {
		// Searching from the decor view finds ids anywhere in the screen's window.
		return text(screen.get().getWindow().getDecorView(), id);
	}

	/** The text of this view of the dialog shown last. */
	String dialogText(int id) {
		// Reads the dialog that ShadowDialog recorded last.
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
	}

	/** Taps the view and runs the services it starts. */
	void click(View view) throws Exception {
		view.performClick();
		runServices();
	}

	void click(int id) throws Exception {
		click(screen.get().findViewById(id));
	}

	/** Picks the options menu entry and runs the services it starts. */
	void menu(int id) throws Exception {
		shadowOf(screen.get()).clickMenuItem(id);
		runServices();
	}

	AudioService service() {
		return audio.get();
	}

	/** Lets the app write the system settings or not (an AppOpsManager mode). */
	void writeSettings(int mode) {
		// Sets the WRITE_SETTINGS mode for this app's uid and package.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), mode);
	}

	/** What the screens asked their playlist managers to do since the last call, e.g. [LOAD, EXPAND]; forgets all started. */
	List<String> actions() {
		// Keeps only the part after the last "action." of each manager intent, then clears
		// started, so each call gives what came since the last one.
		List<String> actions = new ArrayList<>();
		for (Intent intent : started) {
			if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
				actions.add(intent.getAction().replaceAll(".*action\\.", ""));
			}
		}
		started.clear();
		return actions;
	}

	@Override
	public Statement apply(Statement test, Description description) {
		// stop() runs in finally, even when the test fails.
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				try {
					test.evaluate();
				} finally {
					stop();
				}
			}
		};
	}

	/** Closes the screen, so that none of its receivers outlives the test, and stops the services and the server. */
	void stop() throws Exception {
		// The screen is closed first, which also runs the services it starts when stopped; then
		// the server stops and both services are destroyed.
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
