/*
 * Handles one request at a time on the IntentService worker thread: it reads the named cache file
 * into a fresh AudioCacheMap, registers that map with AudioCacheService under the file name and
 * announces the outcome by local broadcast. Every result carries the file name and the
 * merge-and-delete flag back, so the receiver can act on the outcome without keeping its own
 * record of the request. A destroy during the read is noticed only after the read finishes, and
 * then the map is not registered.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * AudioCacheLoader.java - Service loading a cache file from the app's private files into an
 * AudioCacheMap, which it registers with AudioCacheService, and broadcasting the result.
 */
public class AudioCacheLoader extends IntentService {

  // The name of the cache file
  private static final String EXTRA_FILENAME = "com.fennora.lagudjtrukoleng2020offline.extra.FILENAME";

  // Merge the loaded cache file into the current one and delete it (echoed back)
  private static final String EXTRA_MERGE_AND_DELETE = "com.fennora.lagudjtrukoleng2020offline.extra.MERGE_AND_DELETE";

  // The file has been loaded
  private static final String BROADCAST_LOADED = "com.fennora.lagudjtrukoleng2020offline.AudioCacheLoader.broadcast.LOADED";

  // The file does not exist
  private static final String BROADCAST_FILE_NOT_FOUND = "com.fennora.lagudjtrukoleng2020offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

  // The service was destroyed while loading
  private static final String BROADCAST_CANCELLED = "com.fennora.lagudjtrukoleng2020offline.AudioCacheLoader.broadcast.CANCELLED";

  // The file could not be read
  private static final String BROADCAST_ERROR = "com.fennora.lagudjtrukoleng2020offline.AudioCacheLoader.broadcast.ERROR";

  // Set in onDestroy (main thread), read by the worker thread
  private volatile boolean cancelled;

  // Local broadcast manager
  LocalBroadcastManager broadcastManager;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent _intent) {
    String fileName = _intent.getStringExtra(EXTRA_FILENAME);
    boolean mergeAndDelete = _intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

    // The map has no delete listener, so items it drops while reading are reported to no one.
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
    try {
      map.readFrom(this, fileName);
    } catch (FileNotFoundException exc) {
      broadcast(BROADCAST_FILE_NOT_FOUND, fileName, mergeAndDelete);
      return;
    } catch (IOException exc) {
      exc.printStackTrace();
      broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
      return;
    }

    // Checked after the read, so a map loaded while the service was being destroyed is never
    // registered.
    if (cancelled) {
      broadcast(BROADCAST_CANCELLED, fileName, mergeAndDelete);
      return;
    }

    AudioCacheService.registerCacheMap(fileName, map);
    broadcast(BROADCAST_LOADED, fileName, mergeAndDelete);
  }

  // Broadcast a result for a file
  private void broadcast(String _action,
                         String _fileName,
                         boolean _mergeAndDelete) {
    Intent intent = new Intent();
    intent.setAction(_action);
    // With CATEGORY_DEFAULT added, only receivers whose filters include that category match this
    // broadcast.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, _fileName);
    intent.putExtra(EXTRA_MERGE_AND_DELETE, _mergeAndDelete);
    broadcastManager.sendBroadcast(intent);
  }
}
