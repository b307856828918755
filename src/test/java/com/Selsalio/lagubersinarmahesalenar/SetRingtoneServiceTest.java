/*
 * Runs SetRingtoneService's handler under Robolectric with an audio item and a sound type. It then
 * checks four things: the broadcast the service sends through LocalBroadcastManager, the default
 * URI RingtoneManager reports, the values of the MediaStore insert, and the bytes written to the
 * new entry. Before each test, listen collects RINGTONE_SET and ERROR intents into broadcasts and
 * points the resolver's output for the first MediaStore entry at stored. setSound starts the
 * service, drains the main looper and returns the first insert. The tests cover a bundled asset,
 * the alarm type, a missing file and a file served over local HTTP.
 */
package com.Selsalio.lagubersinarmahesalenar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	/** Robolectric's MediaStore numbers its first new entry 1; the host keeps that file's bytes here. */
	private final Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
	/**
	 * Receives whatever the service writes to entry, so tests can compare it byte for byte with
	 * the source.
	 */
	private final ByteArrayOutputStream stored = new ByteArrayOutputStream();
	/**
	 * Kept in arrival order; tests read index 0 as the service's first broadcast.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		// Both actions share one filter, so success and failure land in the same list.
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Makes an output stream opened on entry write into stored, which lets the copied sound be
		// inspected.
		shadowOf(ctx.getContentResolver()).registerOutputStream(entry, stored);
	}

	/** Starts the service as a screen does, and returns the values of the MediaStore entry it added. */
	private ContentValues setSound(AudioItem item, int type) {
		Intent intent = new Intent(ctx, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.AUDIO_FOLDER, "").putExtra(SetRingtoneService.RINGTONE_TYPE, type);
		// handleIntent runs the service's work on the test thread, so the copy and insert are done
		// when it returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
		// LocalBroadcastManager delivers through a main-thread handler, so the looper must be
		// idled before broadcasts holds anything.
		shadowOf(Looper.getMainLooper()).idle();
		List<InsertStatement> inserts = shadowOf(ctx.getContentResolver()).getInsertStatements();
		// Null when the service inserted nothing, which is what the missing-file test asserts.
		return inserts.isEmpty() ? null : inserts.get(0).getContentValues();
	}

	private byte[] asset() throws Exception {
		// The bytes the service is expected to copy when given "tone1.wav" as a FILE item.
		return ctx.getAssets().open("tone1.wav").readAllBytes();
	}

	@Test
	public void anAssetBecomesTheDefaultRingtone() throws Exception {
		ContentValues values = setSound(new AudioItem("tone1.wav", "Tone 1", "", TrackType.FILE), RingtoneManager.TYPE_RINGTONE);
		assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0).getAction());
		assertEquals("Tone 1", broadcasts.get(0).getStringExtra(SetRingtoneService.TITLE));
		assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE));
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		// The entry's bytes must equal the asset's exactly, so a partial or altered copy fails.
		assertArrayEquals(asset(), stored.toByteArray());
	}

	@Test
	public void typeFourSetsTheAlarm() {
		ContentValues values = setSound(new AudioItem("tone1.wav", "Tone 1", "", TrackType.FILE), RingtoneManager.TYPE_ALARM);
		assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE));
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertEquals("Alarms", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
	}

	@Test
	public void aMissingFileGivesErrorAndChangesNoDefault() {
		// A path that does not exist yields no insert (so null), an ERROR broadcast, and no
		// default set.
		assertNull(setSound(new AudioItem("/no/such.mp3", "None", "", TrackType.FILE), RingtoneManager.TYPE_RINGTONE));
		assertEquals(SetRingtoneService.ERROR, broadcasts.get(0).getAction());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aRemoteFileIsDownloaded() throws Exception {
		byte[] tone = asset();
		// Port 0 lets the system pick a free port, read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.wav", exchange -> {
			// The declared length equals the body, so the client reads the whole tone.
			exchange.sendResponseHeaders(200, tone.length);
			exchange.getResponseBody().write(tone);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
			setSound(new AudioItem(url, "Tone", "", TrackType.REMOTE_FILE), RingtoneManager.TYPE_NOTIFICATION);
		} finally {
			// The server stops even if the service throws; the download already finished because
			// setSound runs synchronously.
			server.stop(0);
		}
		assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION));
		assertArrayEquals(tone, stored.toByteArray());
	}
}
