/*
 * A queued background service. Each request names one cache file, whose map is read and handed to
 * AudioCacheService, and the outcome is broadcast with the request's extras. The result word
 * becomes the last part of the broadcast action.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the private cache file FILENAME into a cache map, registers it with AudioCacheService under
 * that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
		// Opens the app-private file of that name; the whole file must hold one serialised
		// AudioCacheMap.
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
		try {
			return (AudioCacheMap) in.readObject();
		} finally {
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(FileDownloader.PREFIX + "extra.FILENAME");
		String result = "LOADED";
		// FileNotFoundException is caught first because it is itself an IOException; this reports
		// a missing file apart from an unreadable one.
		try {
			AudioCacheService.putCacheMap(filename, read(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			result = "ERROR";
		}
		FileDownloader.broadcast(this, FileDownloader.PREFIX + "AudioCacheLoader.broadcast." + result, intent);
	}
}
