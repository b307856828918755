/*
 * Runs one track-info lookup at a time for a screen and builds the two dialogs around it. start
 * picks a stream, asset or file metadata task and keeps it in task, which cancel stops and
 * finished clears; the progress dialog's cancel goes through cancel, so closing that dialog drops
 * the lookup. The static helpers turn a result into the dialog's text: withStation and describe
 * build the title and the stream row, and showInfo writes them with the tag rows into the info
 * dialog's view, hiding every empty row.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The track info of a MusicScreen (Audio517634, 35, 36, 38): the lookup that
 * fits a track, run while the "getting track info" dialog (3) shows, and the track info dialog (2, layout
 * audio_track_info). The screen's own listener, callback and runnables (TrackLoadListener, TrackInfoReceiver,
 * TrackInfoUpdater, TrackInfoErrorToast) take the results.
 */
class TrackInfoLookup {

	/**
	 * The screen whose managed dialogs and assets the lookup uses.
	 */
	private final Activity activity;
	/**
	 * Made with no looper given, so it posts to the thread that builds this object, and posted
	 * runnables run on a later pass of that thread's loop.
	 */
	private final Handler handler = new Handler();
	/**
	 * The running lookup, or null once it has finished or been cancelled; a later start that
	 * begins a task overwrites it.
	 */
	private PlaylistStatusTaskHolder task;

	/** Each row of audio_track_info below the title: heading, line and text. */
	private static final int[][] ROWS = {
			{ R.id.artist_heading, R.id.artist_line, R.id.artist_text },
			{ R.id.album_heading, R.id.album_line, R.id.album_text },
			{ R.id.year_heading, R.id.year_line, R.id.year_text },
			{ R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
			{ R.id.description_heading, R.id.description_line, R.id.description_text } };

	TrackInfoLookup(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Shows dialog 3 and starts the lookup that fits the item: the station info of a live stream, but none for
	 * a stream whose URL answered with a page or an HTTP error before (badUrl); the tags of an asset (relative
	 * to the playlist's folder) or of a file. An asset that cannot be opened gives the error. Dialog 2 is made
	 * afresh for the item.
	 */
	void start(Playlist playlist, AudioItem item, String badUrl, StreamMetadataTask.Listener streamListener,
			TrackInfoCallback tagsCallback, Runnable none, Runnable error) {
		// Removing the managed dialog makes the activity build dialog 2 again on its next
		// showDialog, so the previous item's view is never shown for this one.
		activity.removeDialog(MusicScreen.DIALOG_TRACK_INFO);
		activity.showDialog(MusicScreen.DIALOG_GETTING_TRACK_INFO);
		if (item.trackType.isLive()) {
			// A URL that failed before is not asked again; none is posted rather than run, so it
			// comes after start has returned and dialog 3 is up.
			if (item.url.equals(badUrl)) {
				handler.post(none);
			} else {
				StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
				// Stored before execute so that cancel can reach the task as soon as it exists.
				task = streamTask;
				streamTask.execute(item.url);
			}
		} else if (item.isAsset()) {
			String folder = playlist.folder;
			try {
				AssetMetadataTask assetTask = new AssetMetadataTask(tagsCallback);
				// openFd runs before execute, so an asset that cannot be opened throws here,
				// starts nothing and leaves task as it was. Example: folder "music" and url
				// "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3" as it stands.
				assetTask.execute(activity.getAssets().openFd(
						(folder != null) && !folder.isEmpty() ? folder + "/" + item.url : item.url));
				task = assetTask;
			} catch (IOException e) {
				// Posted like none, so the error handling also runs after start returns.
				handler.post(error);
			}
		} else {
			FileMetadataTask fileTask = new FileMetadataTask(tagsCallback);
			task = fileTask;
			fileTask.execute(item.url);
		}
	}

	/** The lookup has ended. */
	void finished() {
		// Dropping the reference means a later cancel finds nothing to stop.
		task = null;
	}

	/** Stops a running lookup, whose result then never comes. */
	void cancel() {
		// Null means nothing is running, so cancelling twice, or after finished, does nothing.
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	/** The item's title, and the station's name after a blank line when the stream sent one. */
	static String withStation(AudioItem item, ShoutcastInfo info) {
		// Example: title "Live stream" and name "Band - Song" give "Live stream\n\nBand - Song";
		// an empty name gives the title alone.
		return info.getName().isEmpty() ? item.title : item.title + "\n\n" + info.getName();
	}

	/**
	 * What the dialog tells of a stream: the title on air, on or off air, the listener figures and the bitrate;
	 * "" for no info.
	 */
	static String describe(Context context, ShoutcastInfo info) {
		// Compared by reference, so only the object empty() returns gives ""; showInfo then hides
		// the stream row.
		if (info == ShoutcastInfo.empty()) {
			return "";
		}
		// The song line and its newline appear only when the stream named a song, so otherwise the
		// text starts with the status.
		String onAir = info.getSongTitle().isEmpty() ? "" : info.getSongTitle() + "\n";
		// Any nonzero streamStatus counts as online; the lines after it give current and unique
		// listeners, the peak, the maximum and the bitrate, one per line.
		return onAir + context.getString(info.streamStatus != 0 ? R.string.metadata_status_online
				: R.string.metadata_status_offline)
				+ "\n" + context.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ "\n" + context.getString(R.string.metadata_peak_listeners, info.peakListeners)
				+ "\n" + context.getString(R.string.metadata_max_listeners, info.maxListeners)
				+ "\n" + context.getString(R.string.metadata_bitrate, info.bitrate);
	}

	/** Dialog 3; cancelling it cancels the lookup. */
	Dialog createProgressDialog() {
		ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage(activity.getString(R.string.getting_track_info));
		progress.setIndeterminate(true);
		// Back or a touch outside cancels the dialog, and that stops the task, so no result is
		// shown once the dialog is gone.
		progress.setOnCancelListener(dialog -> cancel());
		return progress;
	}

	/** Dialog 2 on the view; onDismiss runs when it closes. */
	Dialog createInfoDialog(View view, DialogInterface.OnDismissListener onDismiss) {
		// The OK button has no listener of its own; pressing it only dismisses, which still runs
		// onDismiss.
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.track_info_dialog_title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(onDismiss)
				.create();
	}

	/**
	 * Fills the dialog's view: the title, then artist, album, year, stream and description, each row hidden
	 * with its heading and line when its text is empty.
	 */
	static void showInfo(View view, String title, String... rows) {
		((TextView) view.findViewById(R.id.title_text)).setText((title == null) || title.isEmpty()
				? view.getContext().getString(R.string.track_has_no_title)
				: title);
		// rows must hold at least ROWS.length entries in ROWS's order (artist, album, year,
		// stream, description); a shorter array throws.
		for (int i = 0; i < ROWS.length; i++) {
			// A null or empty text hides the whole row.
			boolean empty = (rows[i] == null) || rows[i].isEmpty();
			((TextView) view.findViewById(ROWS[i][2])).setText(rows[i]);
			// Heading, line and text share one visibility, so a hidden row leaves no heading or
			// separator behind.
			for (int id : ROWS[i]) {
				view.findViewById(id).setVisibility(empty ? View.GONE : View.VISIBLE);
			}
		}
	}
}
