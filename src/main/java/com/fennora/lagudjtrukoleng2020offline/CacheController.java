/*
 * Declares the audio cache operations, all keyed by a string key. The player activity calls
 * several of them on its bound service: isCached and getPath before reading tags, and fetch,
 * cancelDownload and delete from the context menu. For each key the cache tracks a status, a
 * progress value and a cached flag. Each has its own setter, a combined setter handles progress
 * and status together, and StatusListener receives each status that is set.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.app.PendingIntent;

/**
 * CacheController.java - The audio cache as its clients see it; implemented by AudioCacheService.
 */
public interface CacheController {

  // Called whenever the status of a cache item is set
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
  }

  // Add a cache item and start downloading it
  boolean download(String _key, boolean _overwrite, boolean _autoplay, PendingIntent _play);

  // Get the cache directory
  String getCacheDirectory();

  // Set the status of a cache item
  void setStatus(String _key, CacheItem.Status _status);

  // Set the progress of a cache item
  void setProgress(String _key, int _progress);

  // Set the progress and status of a cache item
  void setProgressAndStatus(String _key, int _progress, CacheItem.Status _status);

  // Set whether a cache item is cached
  void setCached(String _key, boolean _cached);

  // Set the current (actively listened to) cache
  void setCurrentCache(String _name);

  // Merge the items of some other cache file into the current one
  void mergeFrom(String _name);

  // Delete a file from the cache
  boolean delete(String _key);

  // Get an item from the cache
  CacheItem getItem(String _key);

  // Check to see if an item is in the cache
  boolean contains(String _key);

  // Check if a file is cached
  boolean isCached(String _key);

  // Get the full path of a cached item
  String getPath(String _key);

  // Get the file name of a cached item
  String getFileName(String _key);

  // Cancel a specific download
  void cancelDownload(String _key);

  // Download an item without overwriting and without autoplay
  boolean fetch(String _key);
}
