/*
 * Handles one action, SET_DOWNLOADED: for the cache file and key in the request it records the
 * downloaded file's name, marks the item cached and DOWNLOADED, and writes the whole map back to
 * that file. The map used is the one AudioCacheService has registered for the file, so a loaded
 * map is updated in place; otherwise it is read from disk, or a new one is made. Like
 * AudioCacheSaver it stays in the foreground for the length of each request, and its broadcast
 * carries every extra of the request, so the receiver gets the file, key and path back.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * AudioCacheUpdater.java - Foreground service marking a downloaded item in a cache file other
 * than the current one, saving that file, and broadcasting the result with the extras it got.
 */
public class AudioCacheUpdater extends IntentService {

  // Id of the notification shown while updating
  private static final int NOTIFICATION_ID = 0x5ca7e002;

  // Action to mark an item downloaded
  private static final String ACTION_SET_DOWNLOADED = "com.fennora.lagudjtrukoleng2020offline.AudioCacheUpdater.action.SET_DOWNLOADED";

  // The name of the cache file to update
  private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fennora.lagudjtrukoleng2020offline.extra.AUDIO_CACHE_FILENAME";

  // The key of the cache item
  private static final String EXTRA_KEY = "com.fennora.lagudjtrukoleng2020offline.extra.KEY";

  // The path of the downloaded file
  private static final String EXTRA_PATH = "com.fennora.lagudjtrukoleng2020offline.extra.PATH";

  // The cache file has been updated and saved
  private static final String BROADCAST_SAVED = "com.fennora.lagudjtrukoleng2020offline.AudioCacheUpdater.broadcast.SAVED";

  // The service was destroyed before saving
  private static final String BROADCAST_CANCELLED = "com.fennora.lagudjtrukoleng2020offline.AudioCacheUpdater.broadcast.CANCELLED";

  // The cache file could not be read or saved
  private static final String BROADCAST_ERROR = "com.fennora.lagudjtrukoleng2020offline.AudioCacheUpdater.broadcast.ERROR";

  // Set in onDestroy (main thread), read by the worker thread
  private volatile boolean cancelled;

  // Local broadcast manager
  LocalBroadcastManager broadcastManager;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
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
  public int onStartCommand(Intent _intent,
                            int _flags,
                            int _startId) {
    // Started with startForegroundService, so go to the foreground at once
    startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this, android.R.drawable.stat_sys_download_done));
    return super.onStartCommand(_intent, _flags, _startId);
  }

  @Override
  protected void onHandleIntent(Intent _intent) {
    // Other actions get no broadcast, but stopForeground still runs, so the notification is
    // removed either way.
    if (ACTION_SET_DOWNLOADED.equals(_intent.getAction())) {
      broadcast(setDownloaded(_intent), _intent);
    }
    stopForeground(true);
  }

  // Mark the item downloaded and save the cache file; returns the broadcast to send
  private String setDownloaded(Intent _intent) {
    String fileName = _intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    String key = _intent.getStringExtra(EXTRA_KEY);
    String path = _intent.getStringExtra(EXTRA_PATH);

    // The registered map if any, else the one in the file, else a new one
    AudioCacheMap map = AudioCacheService.cacheMapFor(fileName);
    if (map == null) {
      // A map made here is not registered with AudioCacheService, so it lives only until it is
      // written.
      map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
      try {
        map.readFrom(this, fileName);
      } catch (FileNotFoundException exc) {
        // No file yet: start from the new map
      } catch (IOException exc) {
        exc.printStackTrace();
        return BROADCAST_ERROR;
      }
    }

    // Checked after any read and before the item is changed, so a destroyed service neither edits
    // nor writes the map.
    if (cancelled) {
      return BROADCAST_CANCELLED;
    }

    // The map keeps a file name rather than a path; AudioCacheMap.getPath joins it to the cache
    // directory.
    map.setFileName(key, AudioCacheService.fileNameOf(path));
    map.setCached(key, true);
    // The status is set last, so a status listener on a registered map is told of DOWNLOADED only
    // once the file name and cached flag are in place.
    map.setStatus(key, CacheItem.Status.DOWNLOADED);

    try {
      map.writeTo(this, fileName);
    } catch (IOException exc) {
      exc.printStackTrace();
      return BROADCAST_ERROR;
    }
    return BROADCAST_SAVED;
  }

  // Broadcast a result carrying all extras of the request
  private void broadcast(String _action,
                         Intent _request) {
    Intent intent = new Intent();
    intent.setAction(_action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // putExtras copies every extra of the request, including any this class does not read.
    intent.putExtras(_request);
    broadcastManager.sendBroadcast(intent);
  }
}
