/*
 * Plain mutable record for one cache entry; its public fields start with no file name, status
 * READY, progress 0 and not cached.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * CacheItem.java - What the audio cache map keeps for one key (the URL of an audio file).
 */
public class CacheItem {

  // Status of a cache item
  public enum Status {
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
  }

  // Name of the downloaded file inside the cache directory ("" while there is none)
  public String fileName = "";

  // Current status
  public Status status = Status.READY;

  // Download progress
  public int progress;

  // Whether the file is in the cache
  public boolean cached;

  // A new item that holds nothing
  public static CacheItem empty() {
    // Each call returns a new instance, so callers never share one empty item.
    return new CacheItem();
  }
}
