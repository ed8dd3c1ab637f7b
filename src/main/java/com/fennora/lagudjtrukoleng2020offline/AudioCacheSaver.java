/*
 * Each request names a cache file; the service looks up the map AudioCacheService has registered
 * under that name, writes it with AudioCacheMap.writeTo and sends a local broadcast saying SAVED,
 * CANCELLED or ERROR with the file name. It goes to the foreground in onStartCommand, on the main
 * thread, and leaves it after each request on the worker thread. The static notification builder
 * is shared with AudioCacheUpdater, which is why it takes the context and icon as arguments.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * AudioCacheSaver.java - Foreground service writing the cache map registered for a file name
 * (AudioCacheService.cacheMapFor) to that file in the app's private files, and broadcasting the
 * result.
 */
public class AudioCacheSaver extends IntentService {

  // Id of the notification shown while saving
  private static final int NOTIFICATION_ID = 0x5ca7e001;

  // The name of the cache file
  private static final String EXTRA_FILENAME = "com.fennora.lagudjtrukoleng2020offline.extra.FILENAME";

  // The file has been saved
  private static final String BROADCAST_SAVED = "com.fennora.lagudjtrukoleng2020offline.AudioCacheSaver.broadcast.SAVED";

  // The service was destroyed before saving
  private static final String BROADCAST_CANCELLED = "com.fennora.lagudjtrukoleng2020offline.AudioCacheSaver.broadcast.CANCELLED";

  // The file could not be saved
  private static final String BROADCAST_ERROR = "com.fennora.lagudjtrukoleng2020offline.AudioCacheSaver.broadcast.ERROR";

  // Set in onDestroy (main thread), read by the worker thread
  private volatile boolean cancelled;

  // Local broadcast manager
  LocalBroadcastManager broadcastManager;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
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
    startForeground(NOTIFICATION_ID, notification(this, android.R.drawable.ic_menu_save));
    // super.onStartCommand queues the intent for onHandleIntent on the worker thread.
    return super.onStartCommand(_intent, _flags, _startId);
  }

  @Override
  protected void onHandleIntent(Intent _intent) {
    String fileName = _intent.getStringExtra(EXTRA_FILENAME);
    // save runs first, so the broadcast tells the final outcome; stopForeground(true) then also
    // removes the notification.
    broadcast(save(fileName), fileName);
    stopForeground(true);
  }

  // Save the map registered for a file; returns the broadcast to send
  private String save(String _fileName) {
    AudioCacheMap map = AudioCacheService.cacheMapFor(_fileName);
    // A file with no registered map counts as an error and is checked before cancellation, so that
    // case reports ERROR even after a destroy.
    if (map == null) {
      return BROADCAST_ERROR;
    }
    // Checked just before writing, since once writeTo starts it runs to the end.
    if (cancelled) {
      return BROADCAST_CANCELLED;
    }
    try {
      map.writeTo(this, _fileName);
    } catch (IOException exc) {
      exc.printStackTrace();
      return BROADCAST_ERROR;
    }
    return BROADCAST_SAVED;
  }

  // The notification the saver and the updater show while in the foreground ("audio_cache" is
  // created by AudioCacheService)
  static Notification notification(Context _context,
                                   int _icon) {
    // setOnlyAlertOnce stops repeated alerts when the same id is posted again, and
    // setShowWhen(false) hides the time.
    return new NotificationCompat.Builder(_context.getApplicationContext(), "audio_cache")
            .setContentTitle(_context.getString(R.string.app_name))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(_icon)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
  }

  // Broadcast a result for a file
  private void broadcast(String _action,
                         String _fileName) {
    Intent intent = new Intent();
    intent.setAction(_action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, _fileName);
    broadcastManager.sendBroadcast(intent);
  }
}
