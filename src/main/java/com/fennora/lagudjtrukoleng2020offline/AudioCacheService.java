package com.fennora.lagudjtrukoleng2020offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService.java - Service implementing a local audio file cache.
 * Files are only downloaded when explicitly requested.
 */
public class AudioCacheService extends Service
                                implements CacheController
{

  // Name of the shared preferences
  private static final String PREFS_NAME = "AudioCacheService";

  // Action to start this service
  private static final String ACTION_START = "com.fennora.lagudjtrukoleng2020offline.AudioCache.action.START";

  // Action to set an item (not handled)
  private static final String ACTION_SET_ITEM = "com.fennora.lagudjtrukoleng2020offline.AudioCache.action.SET_ITEM";

  // Action to set a file to be downloaded
  private static final String ACTION_DOWNLOAD = "com.fennora.lagudjtrukoleng2020offline.AudioCache.action.DOWNLOAD";

  // Action to delete a specific file
  private static final String ACTION_DELETE = "com.fennora.lagudjtrukoleng2020offline.AudioCache.action.DELETE";

  // Action to save the cache map
  private static final String ACTION_SAVE_CACHE = "com.fennora.lagudjtrukoleng2020offline.AudioCache.action.SAVE_CACHE";

  // Action to load the cache map
  private static final String ACTION_LOAD_CACHE = "com.fennora.lagudjtrukoleng2020offline.AudioCache.action.LOAD_CACHE";


  // Status of a cached file changed
  public static final String BROADCAST_STATUS_CHANGE = "com.fennora.lagudjtrukoleng2020offline.AudioCache.broadcast.STATUS_CHANGE";

  // A file has been downloaded
  public static final String BROADCAST_DOWNLOADED = "com.fennora.lagudjtrukoleng2020offline.AudioCache.broadcast.DOWNLOADED";

  // Download of specified file in progress
  public static final String BROADCAST_DOWNLOADING = "com.fennora.lagudjtrukoleng2020offline.AudioCache.broadcast.DOWNLOADING";

  // File specified for download is already in cache
  public static final String BROADCAST_ALREADY_IN_CACHE = "com.fennora.lagudjtrukoleng2020offline.AudioCache.broadcast.ALREADY_IN_CACHE";

  // A file has been deleted
  public static final String BROADCAST_DELETED = "com.fennora.lagudjtrukoleng2020offline.AudioCache.broadcast.DELETED";

  // The cache set has been saved
  public static final String BROADCAST_SAVED = "com.fennora.lagudjtrukoleng2020offline.AudioCache.broadcast.SAVED";

  // A cache file has been loaded
  public static final String BROADCAST_LOADED = "com.fennora.lagudjtrukoleng2020offline.AudioCache.broadcast.LOADED";

  // An operation was cancelled
  public static final String BROADCAST_CANCELLED = "com.fennora.lagudjtrukoleng2020offline.AudioCache.broadcast.CANCELLED";

  // Some other error occurred
  public static final String BROADCAST_ERROR = "com.fennora.lagudjtrukoleng2020offline.AudioCache.broadcast.ERROR";


  // The new status of a cached file
  public static final String EXTRA_STATUS = "com.fennora.lagudjtrukoleng2020offline.extra.STATUS";

  // The file a broadcast refers to
  public static final String EXTRA_FILE = "com.fennora.lagudjtrukoleng2020offline.extra.FILE";

  // The name of the file
  public static final String EXTRA_FILENAME = "com.fennora.lagudjtrukoleng2020offline.extra.FILENAME";

  // The URI of the file to download
  public static final String EXTRA_FROM_URI = "com.fennora.lagudjtrukoleng2020offline.extra.FROM_URI";

  // The path of the file to download to
  public static final String EXTRA_TO_PATH = "com.fennora.lagudjtrukoleng2020offline.extra.TO_PATH";

  // The key of a cache item
  public static final String EXTRA_KEY = "com.fennora.lagudjtrukoleng2020offline.extra.KEY";

  // The path of a cache item
  public static final String EXTRA_PATH = "com.fennora.lagudjtrukoleng2020offline.extra.PATH";

  // The current progress bytes downloaded
  public static final String EXTRA_PROGRESS_BYTES = "com.fennora.lagudjtrukoleng2020offline.extra.PROGRESS_BYTES";

  // The total bytes to download
  public static final String EXTRA_TOTAL_BYTES = "com.fennora.lagudjtrukoleng2020offline.extra.TOTAL_BYTES";

  // An error message
  public static final String EXTRA_ERROR_MESSAGE = "com.fennora.lagudjtrukoleng2020offline.extra.ERROR_MESSAGE";

  // Refresh the item regardless of whether it exists in the cache
  public static final String EXTRA_OVERWRITE = "com.fennora.lagudjtrukoleng2020offline.extra.OVERWRITE";

  // Whether to start playing the file after it has downloaded
  public static final String EXTRA_AUTOPLAY = "com.fennora.lagudjtrukoleng2020offline.extra.AUTOPLAY";

  // Intent to send to start playing the file after it has downloaded
  public static final String EXTRA_AUTOPLAY_INTENT = "com.fennora.lagudjtrukoleng2020offline.extra.AUTOPLAY_INTENT";

  // Merge the loaded cache file into the current one and delete it
  public static final String EXTRA_MERGE_AND_DELETE = "com.fennora.lagudjtrukoleng2020offline.extra.MERGE_AND_DELETE";

  // Only perform operation if the data has been modified
  public static final String EXTRA_ONLY_IF_CHANGED = "com.fennora.lagudjtrukoleng2020offline.extra.ONLY_IF_CHANGED";

  // Extras sent to the downloader and updater services
  private static final String EXTRA_ACCEPT_HEADER = "com.fennora.lagudjtrukoleng2020offline.extra.ACCEPT_HEADER";
  private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fennora.lagudjtrukoleng2020offline.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_TIMESTAMP = "com.fennora.lagudjtrukoleng2020offline.extra.TIMESTAMP";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fennora.lagudjtrukoleng2020offline.extra.UNACCEPTABLE_MIME_TYPES";

  // Broadcasts of the FileDownloader service
  private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.fennora.lagudjtrukoleng2020offline.FileDownloader.broadcast.DOWNLOADED";
  private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.fennora.lagudjtrukoleng2020offline.FileDownloader.broadcast.DOWNLOADING";
  private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.fennora.lagudjtrukoleng2020offline.FileDownloader.broadcast.PROGRESS";
  private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.fennora.lagudjtrukoleng2020offline.FileDownloader.broadcast.CANCELLED";
  private static final String DOWNLOADER_BROADCAST_ERROR = "com.fennora.lagudjtrukoleng2020offline.FileDownloader.broadcast.ERROR";

  // Broadcasts of the AudioCacheSaver service
  private static final String SAVER_BROADCAST_SAVED = "com.fennora.lagudjtrukoleng2020offline.AudioCacheSaver.broadcast.SAVED";
  private static final String SAVER_BROADCAST_CANCELLED = "com.fennora.lagudjtrukoleng2020offline.AudioCacheSaver.broadcast.CANCELLED";
  private static final String SAVER_BROADCAST_ERROR = "com.fennora.lagudjtrukoleng2020offline.AudioCacheSaver.broadcast.ERROR";

  // Broadcasts of the AudioCacheLoader service
  private static final String LOADER_BROADCAST_LOADED = "com.fennora.lagudjtrukoleng2020offline.AudioCacheLoader.broadcast.LOADED";
  private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.fennora.lagudjtrukoleng2020offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  private static final String LOADER_BROADCAST_CANCELLED = "com.fennora.lagudjtrukoleng2020offline.AudioCacheLoader.broadcast.CANCELLED";
  private static final String LOADER_BROADCAST_ERROR = "com.fennora.lagudjtrukoleng2020offline.AudioCacheLoader.broadcast.ERROR";

  // Action and broadcasts of the AudioCacheUpdater service
  private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.fennora.lagudjtrukoleng2020offline.AudioCacheUpdater.action.SET_DOWNLOADED";
  private static final String UPDATER_BROADCAST_SAVED = "com.fennora.lagudjtrukoleng2020offline.AudioCacheUpdater.broadcast.SAVED";
  private static final String UPDATER_BROADCAST_CANCELLED = "com.fennora.lagudjtrukoleng2020offline.AudioCacheUpdater.broadcast.CANCELLED";
  private static final String UPDATER_BROADCAST_ERROR = "com.fennora.lagudjtrukoleng2020offline.AudioCacheUpdater.broadcast.ERROR";

  /**
   * Used as the size argument for every AudioCacheMap this service creates.
   */
  static int defaultCacheSize()
  {
    return 1024;
  }

  // Name of the file representing the cache map
  private String currentFileName = "";

  // Name of the file that should be loaded once we are done with current file
  private String pendingFileName = "";

  // Local broadcast manager.
  LocalBroadcastManager broadcastManager;

  // Notification Manager
  private NotificationManager notificationManager;

  // Status listener
  private StatusListener listener;

  // Listener to callback on delete
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDelete(String _key,
                               String _path,
                               boolean _status)
    {
      // Called by AudioCacheMap after it tries to delete an item's file. The result is reported as
      // DELETED or as an error message.
      if (_status) {
        broadcastDeleted(_key, _path);
      } else {
        broadcastErrorMessage(_key,
                getString(R.string.unable_to_delete_file, _path));
      }
    }
  };

  // Dynamic BroadcastReceivers
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  // Cache map
  private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

  // List of all cache maps
  private static Map<String, AudioCacheMap> cacheMaps = null;

  // List of currently pending downloads
  private Set<String> pendingDownloads;

  // File currently being saved
  private String savingFileName;

  // File currently being loaded
  private String loadingFileName;

  // Last time the cache changed
  private long lastChangeTime;

  // Last time we saved the cache
  private long lastSaveTime;

  // Register the cache map of a file, or unregister it if the map is null
  public static void registerCacheMap(String _filename,
                                      AudioCacheMap _handler)
  {
    // Null or empty names are never registered. The registry is static, so a map stays reachable
    // after the service instance is gone.
    if (_filename == null || _filename.length() == 0) return;
    if (cacheMaps == null) {
      // Thread safe map
      cacheMaps = new ConcurrentHashMap<>();
    }
    if (cacheMaps != null) {
      if (_handler != null) {
        cacheMaps.put(_filename, _handler);
      } else {
        cacheMaps.remove(_filename);
      }
    }
  }

  // Return a cache map for a specific file (or null)
  public static AudioCacheMap cacheMapFor(String _filename) {
    if (_filename == null || _filename.length() == 0) return null;
    if (cacheMaps != null) {
      return cacheMaps.get(_filename);
    } else {
      return null;
    }
  }

  // Mark a file as not found
  private static void markNotFound(Context _context,
                                   String _filename)
  {
    if (_filename == null || _filename.length() == 0) return;
    SharedPreferences prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // The flag is stored per file name as "notfound_" + name. mergeFrom reads it, and no code
        // here clears it.
        editor.putBoolean("notfound_" + _filename, true);
        editor.apply();
      }
    }
  }

  // Load contents of a file
  final void loadFile(String _filename)
  {
    // A repeated request for the file that is already loading is ignored.
    if (_filename == null || _filename.length() == 0 ||
        _filename.equals(loadingFileName)) return;
    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
    intent.putExtra(EXTRA_FILENAME, _filename);
    // Only loader replies whose file name matches loadingFileName are acted on by the receiver.
    loadingFileName = _filename;
    startService(intent);
    if (_filename.equals(pendingFileName)) {
      pendingFileName = "";
    }
  }

  // Start or continue saving a file
  private void startSaving(String _filename,
                           AudioCacheMap _handler)
  {
    // A save request for a file that is already being saved is dropped, not queued.
    if (_filename == null || _filename.length() == 0 ||
        _handler == null ||
        _filename.equals(savingFileName)) return;
    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

    // The saver intent carries only the file name. The map reaches the saver through the static
    // registry, so it must be registered first.
    registerCacheMap(_filename, _handler);

    intent.putExtra(EXTRA_FILENAME, _filename);
    savingFileName = _filename;
    // AudioCacheSaver is started as a foreground service. On API 26 and later it must then call
    // startForeground promptly.
    ContextCompat.startForegroundService(this, intent);
  }

  // Make a file the current cache file, loading it if no map is registered for it
  private void setCurrentFile(String _filename, boolean _load)
  {
    // With no registered map, a new empty map becomes current at once and the file is loaded in
    // the background.
    AudioCacheMap handler = cacheMapFor(_filename);

    if (handler == null) {
      cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
      cacheMap.statusListener = cacheStatusListener;
      registerCacheMap(_filename, cacheMap);
      loadFile(_filename);
    } else {
      handler.deleteListener = deleteListener;
      handler.statusListener = cacheStatusListener;
      // Merge the previous map into this one only if requested
      if (_load && cacheMap != null) {
        // Guards against merging a map into itself.
        if (handler != cacheMap) {
          handler.merge(cacheMap);
        }
      }
      cacheMap = handler;
    }
    currentFileName = _filename;
  }

  // Load an old file's contents into the current file and delete the old file
  private boolean mergeAndDelete(String _filename)
  {
    // Returns false for an empty name, for the current file, or when no map is registered for the
    // name.
    boolean retval = false;
    if (_filename == null || _filename.length() == 0 ||
        _filename.equals(currentFileName)) return retval;

    AudioCacheMap handler = cacheMapFor(_filename);
    if (handler == null) return retval;

    handler.deleteListener = deleteListener;
    handler.statusListener = cacheStatusListener;
    if (handler != cacheMap) {
      if (cacheMap != null) {
        // The current map's entries are merged into the old file's map. That map then becomes
        // current and is registered under currentFileName.
        handler.merge(cacheMap);
      }
    }
    cacheMap = handler;
    registerCacheMap(currentFileName, cacheMap);

    // getFileStreamPath resolves the name inside the app's private files directory.
    File file = getFileStreamPath(_filename);
    final String pathname = file.getAbsolutePath();
    if (file.exists()) {
      // The deletion result is ignored. The old file is marked not found and unregistered whether
      // or not the delete succeeds.
      AsyncFileDeleter task = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
        @Override
        public void onComplete(boolean _status)
        {
          return;
        }});
      task.execute(pathname);
    }

    // Set so mergeFrom never asks the loader for this file again.
    markNotFound(this, _filename);
    registerCacheMap(_filename, null);

    return true;
  }

  // Save cache if it has changed since last save
  private void saveCacheIfChanged()
  {
    if (hasUnsavedChanges()) {
      saveCache(currentFileName);
    }
  }

  // Instruct the service to save to file
  private void saveCache(String _filename)
  {
    startSaving(_filename, cacheMap);
  }

  // Number of download tasks currently running
  private int activeDownloads;

  // Start foreground
  private NotificationCompat.Builder notificationBuilder;
  private void startForeground(Notification _notification)
  {
    // Every foreground start counts once. decrementActiveDownloads() must run once per count
    // before the notification is removed.
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, _notification);
  }
  // Decrement download counter and stop foreground if necessary
  private void decrementActiveDownloads()
  {
    --activeDownloads;
    if (activeDownloads <= 0) {
      // Clamped at zero, so extra decrements from the receivers cannot drive the count negative.
      activeDownloads = 0;
      // Unsaved changes are written as soon as the last download ends, then the notification is
      // dropped.
      saveCacheIfChanged();
      stopForeground(true);
    }
  }
  // Get a file's filename from a path or Uri
  static String fileNameOf(String _path)
  {
    // Examples: "/data/x/song.mp3" gives "song.mp3", and "a\\b.mp3" gives "b.mp3". A backslash
    // counts only when there is no '/'. "dir/" gives "", and null gives "".
    String fileName = "";
    if (_path == null) return fileName;
    fileName = _path;
    int i = fileName.lastIndexOf('/');
    if (i < 0) {
      i = fileName.lastIndexOf('\\');
    }
    if (i >= 0) {
      fileName = fileName.substring(i+1);
    }
    return fileName;
  }
  // The current notification builder
  private NotificationCompat.Builder notificationBuilder()
  {
    // A single builder is reused, so the progress updates keep setOnlyAlertOnce and do not alert
    // again. "audio_cache" must match the channel id created in onCreate.
    if (notificationBuilder == null) {

      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  // Methods for handling the list of pending downloads
  private void addPending(String _fileName)
  {
    if (pendingDownloads == null) {
      // Created on first use and set back to null when empty, so null means nothing is pending.
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(_fileName);
  }
  private void removePending(String _fileName)
  {
    if (pendingDownloads != null) {
      pendingDownloads.remove(_fileName);
      if (pendingDownloads.isEmpty()) {
        pendingDownloads = null;
      }
    }
  }
  final boolean isPending(String _fileName)
  {
    return pendingDownloads != null &&
           _fileName != null &&
           pendingDownloads.contains(_fileName);
  }

  // Methods sending messages back

  // Broadcast that an error occurred
  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // No file is known here, so EXTRA_FILE is sent as an empty string.
    intent.putExtra(EXTRA_FILE, "");
    broadcastManager.sendBroadcast(intent);
  }
  final void broadcastErrorMessage(String _key,
                                   String _message)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, _message);
    intent.putExtra(EXTRA_FILE, _key);
    broadcastManager.sendBroadcast(intent);
  }

  // Broadcast that the cache file has been saved
  void broadcastSaved(String _fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, _fileName);
    broadcastManager.sendBroadcast(intent);
  }

  // Broadcast that an operation was cancelled
  final void broadcastCancelled(String _fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, _fileName);
    broadcastManager.sendBroadcast(intent);
  }

  // Broadcast that the cache file has been downloaded
  final void broadcastDownloaded(String _key,
                                 String _path)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, _key);
    intent.putExtra(EXTRA_TO_PATH, _path);
    broadcastManager.sendBroadcast(intent);
  }

  // Broadcast that the cache file is downloading
  void broadcastDownloading(String _key,
                            String _path)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADING);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, _key);
    intent.putExtra(EXTRA_TO_PATH, _path);
    broadcastManager.sendBroadcast(intent);
  }

  // Broadcast that file is already in cache
  private void broadcastAlreadyInCache(String _key,
                                       String _path)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, _key);
    intent.putExtra(EXTRA_TO_PATH, _path);
    broadcastManager.sendBroadcast(intent);
  }

  // Broadcast that the cache file has been deleted
  final void broadcastDeleted(String _key,
                              String _path)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, _key);
    intent.putExtra(EXTRA_TO_PATH, _path);
    broadcastManager.sendBroadcast(intent);
  }

  // Broadcast that the cache file has been loaded
  final void broadcastLoaded(String _fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, _fileName);
    broadcastManager.sendBroadcast(intent);
  }

  // Whether the cache has changed since it was last saved
  private boolean hasUnsavedChanges()
  {
    // Both times start at 0, so a new service reports no unsaved changes until the first status
    // change or load.
    return lastChangeTime > lastSaveTime;
  }

  // Implementation of CacheController methods --------------------------------------------

  // Add a cache item to the list and start downloading it
  public final boolean download(String _key,
                                boolean _overwrite,
                                boolean _autoplay,
                                PendingIntent _play)
  {
    // A second request for a key that is already pending returns at once. It starts no second
    // downloader and does not touch activeDownloads.
    if (isPending(_key)) {
      return true;
    }

    boolean retval = false;
    if (cacheMap != null) {
      // If file is already in cache, return immediately, except if overwrite is set
      do {
        if (_key == null || _key.length() == 0) {
          break;
        }
        // An entry counts as cached only while its file still exists on disk. A missing file falls
        // through to a fresh download.
        if (!_overwrite && cacheMap.isCached(_key)) {
          String filename = cacheMap.getPath(_key);
          File file = new File(filename);
          if (file.exists()) {
            cacheMap.setStatus(_key, CacheItem.Status.READY);
            broadcastAlreadyInCache(_key, filename);
            retval = true;
            break;
          }
        }

        if (!ConnectivityUtil.isConnected()) {
          break;
        }

        // QUEUED is set before the downloader starts, because cancelDownload only acts on QUEUED
        // or DOWNLOADING items.
        cacheMap.setStatus(_key, CacheItem.Status.QUEUED);

        // Make sure we have a cache directory to download to
        {
          File recursivePath = new File(cacheMap.getCacheDirectory());
          recursivePath.mkdirs();
        }

        {
          // Get and set the filename
          String fileName = cacheMap.createFileName(_key);
          // Done before the downloader intent is built, since that intent reads
          // cacheMap.getPath(_key).
          cacheMap.setFileName(_key, fileName);
        }

        // Fire up the downloader
        startForeground(notificationBuilder().setContentText("").build());
        {
          Intent intent = new Intent(this, FileDownloader.class);
          intent.putExtra(EXTRA_FROM_URI,
                                     _key);
          intent.putExtra(EXTRA_TO_PATH,
                                     cacheMap.getPath(_key));
          intent.putExtra(EXTRA_ACCEPT_HEADER,
                                     "audio/*");
          intent.putExtra(EXTRA_AUTOPLAY, _autoplay);
          // Tags the download with the cache file that is current now. The receivers compare this
          // tag with currentFileName, so a download that finishes after a file switch is forwarded
          // to the updater.
          intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
          intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

          if (_play != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, _play);
          }

          // _overwrite only lets the request skip the already-cached check above. The downloader
          // itself is always told false.
          intent.putExtra(EXTRA_OVERWRITE,
                                     false);

          ArrayList<String> array = new ArrayList<>();
          // Do not accept HTML pages as downloaded media
          array.add("text/html");
          intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                                                 array);
          startService(intent);
        }

        // Added after the downloader is started. The DOWNLOADING receiver adds the key as well;
        // the set ignores the duplicate.
        addPending(_key);

        retval = true;
      } while (false);
    }
    return retval;
  }

  // Get the cache directory
  public final String getCacheDirectory() {
    if (cacheMap != null) {
      return cacheMap.getCacheDirectory();
    } else {
      return "";
    }
  }

  // Set the status of a cache item
  public final void setStatus(String _key,
                              CacheItem.Status _status)
  {
    if (cacheMap != null) {
      cacheMap.setStatus(_key, _status);
    }
  }

  // Set the progress of a cache item
  public final void setProgress(String _key,
                                int _progress)
  {
    if (cacheMap != null) {
      cacheMap.setProgress(_key, _progress);
    }
  }

  // Set the progress and status of a cache item
  public final void setProgressAndStatus(String _key,
                                         int _progress,
                                         CacheItem.Status _status)
  {
    if (cacheMap != null) {
      cacheMap.setProgressAndStatus(_key, _progress, _status);
    }
  }

  // Set whether a cache item is cached
  public final void setCached(String _key,
                              boolean _cached)
  {
    if (cacheMap != null) {
      cacheMap.setCached(_key, _cached);
    }
  }

  /**
   * Set the current (actively listened to) cache
   */
  public final void setCurrentCache(String _name) {
    // _name must be non-null. An empty name is ignored, and the current name is a no-op.
    if (_name.length() > 0) {
      if (cacheMap != null) {
        if (_name.equals(currentFileName)) {
          return;
        }
        if (currentFileName != null && currentFileName.length() > 0) {
          // The outgoing map is registered and saved before the switch. The switch then happens
          // without a merge.
          registerCacheMap(currentFileName, cacheMap);
          saveCache(currentFileName);
        } else {
          // With no current file yet, the map in use is merged into the target's map instead of
          // being discarded.
          setCurrentFile(_name, true);
          return;
        }
      }
      setCurrentFile(_name, false);
    }
  }

  // Merge settings from some other file
  public final void mergeFrom(String _name) {
    // Check to see if we already know that this file does not exist
    if (_name.length() > 0) {
      int len = _name.length();
      boolean notfound = false;
      if (len > 0) {
        // A file already known to be missing is skipped, so the loader is not started for it
        // again.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
          notfound = prefs.getBoolean("notfound_" + _name, false);
        }
      }
      if (!notfound) {
        if (!_name.equals(currentFileName)) {
          Intent intent = new Intent(this, AudioCacheLoader.class);
          intent.putExtra(EXTRA_FILENAME, _name);
          // The loader's LOADED reply carries this flag back and leads to mergeAndDelete. A
          // FILE_NOT_FOUND reply marks the name as not found.
          intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
          startService(intent);
        }
      }
    }
  }

  // Delete a file from the cache
  public final boolean delete(final String _key) {
    boolean retval = false;

    if (cacheMap != null) {

      do {

        // If we don't have a connection, do nothing.
        if (_key == null || _key.length() == 0 || !ConnectivityUtil.isConnected()) {
          break;
        }

        // We should only delete files that are in cache
        if (!cacheMap.isCached(_key)) {
          break;
        }

        // Get path to cached file
        final String path = cacheMap.getPath(_key);
        // A cached item with an empty path counts as deleted even though no file is touched.
        if (path == null || path.length() == 0) {
          retval = true;
          break;
        }

        // Delete the file in the background
        File file = new File(path);
        if (file.exists()) {

          // The status changes and the DELETED broadcast happen only when the background delete
          // reports success.
          AsyncFileDeleter.DeleteCallback callback = new AsyncFileDeleter.DeleteCallback() {
            @Override
            public void onComplete(boolean _status)
            {
              if (_status) {
                cacheMap.setCached(_key, false);
                cacheMap.setStatus(_key, CacheItem.Status.READY);
                broadcastDeleted(_key, path);

              } else {
                broadcastErrorMessage(_key,
                        getString(R.string.unable_to_delete_file, path));
              }
            }
          };
          AsyncFileDeleter task = new AsyncFileDeleter(callback);
          task.execute(path);
        } else {
          // Set cached state to false regardless
          cacheMap.setCached(_key, false);
          cacheMap.setStatus(_key, CacheItem.Status.READY);
        }

        retval = true;
      } while (false);
    }
    return retval;
  }

  // Get an item from the cache
  public final CacheItem getItem(String _key)
  {
    if (cacheMap != null) {
      return cacheMap.getItem(_key);
    } else {
      return CacheItem.empty();
    }
  }

  // Check to see if an item is in cache
  public final boolean contains(String _key) {
    if (cacheMap != null) {
      return cacheMap.contains(_key);
    } else {
      return false;
    }
  }

  // Check if a file is cached
  public final boolean isCached(String _key) {
    boolean retval = false;
    if (cacheMap != null) {
      retval = cacheMap.isCached(_key);
    }
    return retval;
  }

  // Get the full path of a cached item
  public final String getPath(String _key) {
    if (cacheMap != null) {
      return cacheMap.getPath(_key);
    }
    return "";
  }

  // Get the filename of a cached item
  public final String getFileName(String _key) {
    if (cacheMap != null) {
      return cacheMap.getFileName(_key);
    }
    return "";
  }

  // Cancel a specific download
  public final void cancelDownload(String _key)
  {
    if (cacheMap != null && _key != null && _key.length() > 0) {
      CacheItem.Status status = cacheMap.getStatus(_key);
      // Items in any other status are left alone.
      if (status == CacheItem.Status.QUEUED ||
          status == CacheItem.Status.DOWNLOADING) {

        Intent intent = new Intent(ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, _key);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        // Carries the same cache-file tag as the download request, so the downloader's cancel
        // reply is matched the same way.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        startService(intent);
      }
    }
  }

  // Local interface methods --------------------------------------------

  // Download an item without overwriting and without autoplay
  public final boolean fetch(String _key)
  {
    return download(_key, false, false, null);
  }

  /**
   * This action is addressed to FileDownloader, not handled by this service.
   */
  private static final String ACTION_CANCEL = "com.fennora.lagudjtrukoleng2020offline.FileDownloader.action.CANCEL";

  // ====================================================================
  // AudioCacheLoaderReceiver
  // Receiver for the AudioCacheLoader broadcasts
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context _context,
                          Intent _intent)
    {
      String action = _intent.getAction();
      if (LOADER_BROADCAST_LOADED.equals(action)) {
        final String fileName = _intent.getStringExtra(EXTRA_FILENAME);
        if (fileName != null && fileName.length() > 0) {
          // A merge load is treated as a change to the current cache even though the loaded file
          // is not current.
          if (_intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
            if (mergeAndDelete(fileName)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          } else if (fileName.equals(currentFileName)) {
            // With _load true, if the registered map for this file is no longer the one in use,
            // the map in use is merged into it.
            setCurrentFile(fileName, true);
            if (fileName.equals(pendingFileName)) {
              pendingFileName = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            loadingFileName = "";
          }
        }

      } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
        final String fileName = _intent.getStringExtra(EXTRA_FILENAME);
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }

      } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
        final String fileName = _intent.getStringExtra(EXTRA_FILENAME);
        if (_intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
          // A missing merge source is recorded so mergeFrom skips it later. No error is broadcast
          // for it.
          markNotFound(AudioCacheService.this, fileName);
        } else if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }

      } else if (LOADER_BROADCAST_ERROR.equals(action)) {
        final String fileName = _intent.getStringExtra(EXTRA_FILENAME);
        // Errors while loading a merge source are not reported.
        if (!_intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  };

  // ====================================================================
  /**
   * AudioCacheSaverReceiver
   * Receiver for the AudioCacheSaver broadcasts
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context _context,
                          Intent _intent)
    {
      String action = _intent.getAction();
      if (SAVER_BROADCAST_SAVED.equals(action)) {
        final String fileName = _intent.getStringExtra(EXTRA_FILENAME);
        // Replies for any file other than the one being saved are ignored.
        if (fileName != null && fileName.equals(savingFileName)) {
          // lastSaveTime moves only on success. After a cancel or error the cache still counts as
          // unsaved.
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(fileName);
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            // Every outcome of a save frees the saver slot and starts any load that was waiting on
            // it.
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
        final String fileName = _intent.getStringExtra(EXTRA_FILENAME);
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if (SAVER_BROADCAST_ERROR.equals(action)) {
        final String fileName = _intent.getStringExtra(EXTRA_FILENAME);
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastError();

          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  };

  // ====================================================================
  /**
   * AudioCacheUpdaterReceiver
   * Receiver for the AudioCacheUpdater broadcasts
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context _context,
                          Intent _intent)
    {
      String action = _intent.getAction();
      if (UPDATER_BROADCAST_SAVED.equals(action)) {
        final String key = _intent.getStringExtra(EXTRA_KEY);
        if (key != null && key.length() > 0) {

          // Get path to underlying file
          String path = _intent.getStringExtra(EXTRA_PATH);

          // Play file if requested
          if (_intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
            PendingIntent autoplay = _intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplay != null) {
              try {
                autoplay.send();
              } catch (PendingIntent.CanceledException exc) {
                // Do nothing
              }
            }
          }

          // If it's in the download queue, decrement the counter
          if (isPending(key)) {
            // Only downloads this instance counted get a decrement. Others get just the DOWNLOADED
            // broadcast.
            removePending(key);

            broadcastDownloaded(key, path);

            decrementActiveDownloads();
          } else {

            broadcastDownloaded(key, path);
          }
        }
      } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
        final String key = _intent.getStringExtra(EXTRA_KEY);
        // Cancels and errors from the updater matter here only for keys counted as pending.
        if (key != null && key.length() > 0 && isPending(key)) {

          // If it's in the download queue, decrement the counter
          removePending(key);
          decrementActiveDownloads();
        }

      } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
        final String key = _intent.getStringExtra(EXTRA_KEY);
        if (key != null && key.length() > 0 && isPending(key)) {

          removePending(key);
          decrementActiveDownloads();
        }
      }
    }
  };

  // ====================================================================
  /**
   * FileDownloaderReceiver
   * Receiver for the FileDownloader broadcasts
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context _context,
                          Intent _intent)
    {
      String action = _intent.getAction();

      // The cache file associated with this download
      final String fileName = _intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

      // Current listener is true if the cache file is the same as this file
      final boolean isCurrentListener = fileName != null &&
         fileName.equals(currentFileName);

      if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {

        final String key = _intent.getStringExtra(EXTRA_FROM_URI);

        // Update the status in local broadcast manager
        if (key != null && key.length() > 0) {

          // A download tagged with another cache file is ignored unless the current map also knows
          // the key. Without this check it would be added to the pending set and never
          // decremented.
          if (!isCurrentListener && !cacheMap.contains(key)) {
            return;
          }

          final String pathname = _intent.getStringExtra(EXTRA_TO_PATH);

          cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
          addPending(key);

          broadcastDownloading(key, pathname);

        }

      } else if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {

        final String key = _intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0) {

          if (isCurrentListener || cacheMap.contains(key)) {

            final String pathname = _intent.getStringExtra(EXTRA_TO_PATH);

            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

            // Computed before removePending below, because isPending(key) is always false once the
            // key has been removed.
            boolean decrement = isCurrentListener || isPending(key);

            // Autoplay the file if requested
            if (_intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
              PendingIntent autoplay = _intent.getParcelableExtra(
                      EXTRA_AUTOPLAY_INTENT);
              if (autoplay != null) {
                try {
                  autoplay.send();
                } catch (PendingIntent.CanceledException exc) {
                  // Do nothing
                }
              }
            }

            removePending(key);

            // Broadcast completion, then decrement active downloads
            broadcastDownloaded(key, pathname);

            if (decrement) {
              decrementActiveDownloads();
            }

          }

          // Runs even when the branch above also handled the key. A download started under a
          // previous cache file is written into that file by AudioCacheUpdater, whose SAVED reply
          // is handled in AudioCacheUpdaterReceiver.
          if (!isCurrentListener) {
            // Merge data into the other cache file by calling our updater service
            final String pathname = _intent.getStringExtra(EXTRA_TO_PATH);

            if (fileName != null && fileName.length() > 0 &&
                    key != null && key.length() > 0 &&
                    pathname != null && pathname.length() > 0 ) {

              Intent intent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                      getApplicationContext(), AudioCacheUpdater.class);
              if (_intent != null) {
                // Every extra the downloader broadcast carried is passed on first. The three puts
                // below then override the file name, key and path.
                intent.putExtras(_intent.getExtras());
              }
              intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
              intent.putExtra(EXTRA_KEY, key);
              intent.putExtra(EXTRA_PATH, pathname);

              // On API 26 and later, a service started this way must call startForeground within
              // the platform's time limit.
              ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
          }
        }

      } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {

        final String key = _intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0) {

          if (isCurrentListener || cacheMap.contains(key)) {

            final long bytes = _intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
            final long total = _intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

            final String pathname = _intent.getStringExtra(EXTRA_TO_PATH);
            String filename = "";

            if (pathname != null) {
              filename = fileNameOf(pathname);
            }

            // The notification id is the foreground one, so this replaces the foreground
            // notification's text and progress. Example: bytes 512000 of total 1024000 draws a
            // half-full bar.
            Notification notification = notificationBuilder()
                    .setContentText(filename)
                    .setProgress((int)total, (int)bytes, false)
                    .build();

            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }

      } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {

        final String key = _intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0) {

          if (isCurrentListener || cacheMap.contains(key)) {

            cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

            // Clean up if this download is ours
            if (isCurrentListener || isPending(key)) {
              removePending(key);

              decrementActiveDownloads();
            }
          } else if (isPending(key)) {
            // Counted before the cache file changed
            removePending(key);
            decrementActiveDownloads();
          }
        }

      } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {

        final String key = _intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0) {

          if (isCurrentListener || cacheMap.contains(key)) {
            cacheMap.setStatus(key, CacheItem.Status.ERROR);

            String errorMessage = _intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if (errorMessage != null && errorMessage.length() > 0) {

              Intent intent = new Intent();
              intent.setAction(BROADCAST_ERROR);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
              intent.putExtra(EXTRA_FILE, key);
              broadcastManager.sendBroadcast(intent);

            } else {
              broadcastError();
            }

            // Clean up if this download is ours
            if (isCurrentListener || isPending(key)) {

              removePending(key);
              decrementActiveDownloads();
            }
          } else if (isPending(key)) {
            // Counted before the cache file changed
            removePending(key);
            decrementActiveDownloads();
          }
        }
      }
    }
  }

  /**
   * Service's OnBind
   */
  @Override
  public IBinder onBind(Intent _intent)
  {
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public boolean onUnbind(Intent _intent)
  {
    // Returning true makes the system call onRebind when a client binds again.
    return true;
  }

  /**
   * Service's onCreate
   */
  @Override
  public void onCreate()
  {
    super.onCreate();

    // Set up local broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);
    ConnectivityUtil.init(this);

    // Set up our notification manager
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist from API 26. IMPORTANCE_LOW keeps downloads silent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String CHANNEL_ID = "audio_cache";
      final int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
              getString(R.string.audio_manager_notification_channel),
              importance);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Create cache map
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
    }
    // Without this listener, status changes would not update lastChangeTime and would never be
    // saved.
    cacheMap.statusListener = cacheStatusListener;

    // Set up broadcast receiver to get downloader broadcasts
    IntentFilter intentFilter;
    if (downloaderReceiver == null) {
      intentFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
      intentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
      intentFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
      intentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
      intentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }

    // Set up broadcast receiver to handle saving files to internal storage
      if (saverReceiver == null) {
        intentFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
        intentFilter.addAction(SAVER_BROADCAST_CANCELLED);
        intentFilter.addAction(SAVER_BROADCAST_ERROR);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        saverReceiver = new AudioCacheSaverReceiver();
        if (saverReceiver != null) {
          broadcastManager.registerReceiver(saverReceiver, intentFilter);
          // Cleared so a stale name cannot block the first save.
          savingFileName = "";
        }
      }

      // Set up broadcast receiver to handle loading files from internal storage
      if (loaderReceiver == null) {
        intentFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
        intentFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
        intentFilter.addAction(LOADER_BROADCAST_CANCELLED);
        intentFilter.addAction(LOADER_BROADCAST_ERROR);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        loaderReceiver = new AudioCacheLoaderReceiver();
        if (loaderReceiver != null) {
          broadcastManager.registerReceiver(loaderReceiver, intentFilter);
          loadingFileName = "";
        }
      }

      // Set up broadcast receiver to get updates from the updater
      if (updaterReceiver == null) {
        intentFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
        intentFilter.addAction(UPDATER_BROADCAST_CANCELLED);
        intentFilter.addAction(UPDATER_BROADCAST_ERROR);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        updaterReceiver = new AudioCacheUpdaterReceiver();
        if (updaterReceiver != null) {
          broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
      }
  }

  /**
   * Service's onDestroy
   */
  @Override
  public void onDestroy()
  {
    // Remove listeners to broadcasts
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Save the map before we ditch the service
    saveCacheIfChanged();

    if (cacheMap != null) {
      // The map can stay in the static registry after the service dies. Detaching the listeners
      // keeps it from calling into this destroyed instance.
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  /**
   * Service's onStartCommand method
   */
  @Override
  public int onStartCommand(Intent _intent,
                            int _flags,
                            int _startId)
  {
    // Every start intent must carry an action, because action.equals would throw on null.
    String action = _intent.getAction();
    if (action.equals(ACTION_START)) {
      // Nothing to do
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      // Save full cache to local file
      String fileName = _intent.getStringExtra(EXTRA_FILENAME);

      // With no name given and no current file, fileName stays empty and startSaving does nothing.
      if (fileName == null || fileName.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          fileName = currentFileName;
        }
      }
      // EXTRA_ONLY_IF_CHANGED skips the save when nothing has changed since the last successful
      // save.
      if (!_intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) ||
              hasUnsavedChanges()) {
        saveCache(fileName);
      }

    } else if (action.equals(ACTION_LOAD_CACHE)) {
      // Load cache from local file
      String fileName = _intent.getStringExtra(EXTRA_FILENAME);
      if (fileName == null || fileName.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          fileName = currentFileName;
        }
      }
      // An empty name is ignored by loadFile.
      loadFile(fileName);

    } else if (action.equals(ACTION_DOWNLOAD)) {
      // Set a path to be downloaded
      download(
              _intent.getStringExtra(EXTRA_FROM_URI),
              _intent.getBooleanExtra(EXTRA_OVERWRITE, false),
              _intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
              _intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));

    } else if (action.equals(ACTION_SET_ITEM)) {
      // Not handled

    } else if (action.equals(ACTION_DELETE)) {
      final String key = _intent.getStringExtra(EXTRA_FROM_URI);
      delete(key);
    }
    // A service killed by the system is not restarted for these commands.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent _intent)
  {
    super.onTaskRemoved(_intent);
  }

  // Record changes and broadcast status changes of cache items
  private CacheController.StatusListener cacheStatusListener =
          new CacheController.StatusListener() {
            @Override
            public final void onStatusChanged(String filename,
                                              CacheItem.Status status) {

              // Every status change of any item marks the cache as changed.
              lastChangeTime = System.currentTimeMillis();

              // Broadcast file status
              Intent intent = new Intent();
              intent.setAction(BROADCAST_STATUS_CHANGE);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.putExtra(EXTRA_STATUS, status.name());
              intent.putExtra(EXTRA_FILE, filename);
              broadcastManager.sendBroadcast(intent);

              if (listener != null) {
                listener.onStatusChanged(filename, status);
              }
            }
          };

}
