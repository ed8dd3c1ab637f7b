/*
 * Keeps cache items in a LinkedHashMap ordered by access, so each get moves an item to the end and
 * the front holds the least recently used one. Every add goes through removeEldestEntry, which,
 * once the count passes the size, calls drop to delete the eldest item's file and tell the delete
 * listener. All access to items is under the map's own lock, and both listeners are called while
 * that lock is held, on whichever thread made the change. writeTo keeps the order, so a map
 * written and read back into an empty map has the same least recently used item.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AudioCacheMap.java - The items of the audio cache by key (the URL of an audio file). Past its
 * size the map drops its least recently used item and deletes that item's file. It is read from
 * and written to a JSON file by the cache services.
 */
public class AudioCacheMap {

  // Called after the map dropped an item and tried to delete its file
  public interface DeleteListener {
    void onDelete(String key, String path, boolean deleted);
  }

  // A map that keeps nothing
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  // Name of the cache folder inside the music directory
  private static final String CACHE_FOLDER = "com.fennora.lagudjtrukoleng2020offline";

  // Called on every status change (volatile: set on the main thread, used on worker threads too)
  public volatile CacheController.StatusListener statusListener;

  // Called when an item is dropped
  public volatile DeleteListener deleteListener;

  // Largest number of items kept
  private final int size;

  // Items in access order, the least recently used first
  private final LinkedHashMap<String, CacheItem> items;

  public AudioCacheMap(int _size, DeleteListener _deleteListener) {
    size = _size;
    deleteListener = _deleteListener;
    // The third argument, true, orders entries by access rather than insertion; 16 and 0.75 are
    // the usual initial capacity and load factor.
    items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> _eldest) {
        // Called after each put with the new entry already counted: with size 3, adding a fourth
        // key makes size() 4, so the eldest is dropped and 3 remain.
        if (size() <= size) {
          return false;
        }
        drop(_eldest.getKey(), _eldest.getValue());
        return true;
      }
    };
  }

  // Check to see if an item is in the map
  public synchronized boolean contains(String _key) {
    // containsKey does not count as an access, so unlike get this leaves the item's place in the
    // order alone.
    return items.containsKey(_key);
  }

  // Check if an item's file is cached
  public synchronized boolean isCached(String _key) {
    CacheItem item = items.get(_key);
    return item != null && item.cached;
  }

  // Get an item, or an empty one for an unknown key
  public synchronized CacheItem getItem(String _key) {
    // The lookup counts as a use and moves a known item to the most recently used end; an unknown
    // key is not added.
    CacheItem item = items.get(_key);
    return item != null ? item : CacheItem.empty();
  }

  // Get the full path of an item's file ("" while it has none)
  public synchronized String getPath(String _key) {
    CacheItem item = items.get(_key);
    if (item == null || item.fileName.length() == 0) {
      return "";
    }
    return getCacheDirectory() + "/" + item.fileName;
  }

  // Get the file name of an item ("" while it has none)
  public synchronized String getFileName(String _key) {
    CacheItem item = items.get(_key);
    return item != null ? item.fileName : "";
  }

  // Set the file name of an item
  public synchronized void setFileName(String _key,
                                       String _fileName) {
    itemFor(_key).fileName = _fileName;
  }

  // Make a file name for a key's URL that no other item uses, keeping the extension
  public synchronized String createFileName(String _key) {
    // For example "http://host/a/song.mp3" gives "song.mp3", or "song-1.mp3" when taken.
    String fileName = URLUtil.guessFileName(_key, null, null);
    String base = fileName;
    String extension = "";
    // dot > 0 keeps a name whose only dot is its first character, such as .mp3, whole as the base,
    // so the number goes after it (.mp3-1); for a.b.mp3 the base is a.b and the extension .mp3.
    int dot = fileName.lastIndexOf('.');
    if (dot > 0) {
      base = fileName.substring(0, dot);
      extension = fileName.substring(dot);
    }
    String candidate = fileName;
    // The key's own item is not counted, so asking again for a key that already owns its name
    // gives that same name back; the number starts at 1 and rises until a free name turns up.
    for (int n = 1; isFileNameTaken(candidate, _key); ++n) {
      candidate = base + "-" + n + extension;
    }
    return candidate;
  }

  // Get the cache directory
  public String getCacheDirectory() {
    File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    return new File(music, CACHE_FOLDER).getAbsolutePath();
  }

  // Get the status of an item (READY for an unknown key)
  public synchronized CacheItem.Status getStatus(String _key) {
    CacheItem item = items.get(_key);
    return item != null ? item.status : CacheItem.Status.READY;
  }

  // Set the status of an item
  public synchronized void setStatus(String _key,
                                     CacheItem.Status _status) {
    // itemFor adds a missing key, so setting a status on an unknown key creates the item and can
    // drop the least recently used one.
    itemFor(_key).status = _status;
    notifyStatus(_key, _status);
  }

  // Set the progress of an item
  public synchronized void setProgress(String _key,
                                       int _progress) {
    itemFor(_key).progress = _progress;
  }

  // Set the progress and status of an item
  public synchronized void setProgressAndStatus(String _key,
                                                int _progress,
                                                CacheItem.Status _status) {
    CacheItem item = itemFor(_key);
    item.progress = _progress;
    item.status = _status;
    notifyStatus(_key, _status);
  }

  // Set whether an item's file is cached
  public synchronized void setCached(String _key,
                                     boolean _cached) {
    itemFor(_key).cached = _cached;
  }

  // Bring the other map's items into this one; where both hold a key, the cached item wins
  public void merge(AudioCacheMap _other) {
    // Copied first, so the two maps are never locked at the same time
    List<Map.Entry<String, CacheItem>> others = _other.copyItems();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : others) {
        CacheItem item = items.get(entry.getKey());
        // Where neither or both are cached, the item already here is kept; a new key is added,
        // which can push out the least recently used item and delete its file.
        if (item == null || (!item.cached && entry.getValue().cached)) {
          items.put(entry.getKey(), entry.getValue());
        }
      }
    }
  }

  // Write the items to an app-private file as a JSON array, the least recently used first
  public synchronized void writeTo(Context _context,
                                   String _fileName) throws IOException {
    JSONArray array = new JSONArray();
    try {
      // Iterating the entries does not reorder them, so the array starts with the least recently
      // used item.
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        JSONObject object = new JSONObject();
        object.put("key", entry.getKey());
        object.put("fileName", item.fileName);
        object.put("status", item.status.name());
        object.put("progress", item.progress);
        object.put("cached", item.cached);
        array.put(object);
      }
    } catch (JSONException exc) {
      throw new IOException(exc.getMessage(), exc);
    }
    // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
    Writer writer = new OutputStreamWriter(_context.openFileOutput(_fileName, Context.MODE_PRIVATE), "UTF-8");
    try {
      writer.write(array.toString());
    } finally {
      writer.close();
    }
  }

  // Read the items that writeTo wrote to an app-private file into this map; a missing file throws
  // FileNotFoundException
  public void readFrom(Context _context,
                       String _fileName) throws IOException {
    // The file is read in full before the lock is taken, so other threads can use the map during
    // the slow part.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    InputStream in = _context.openFileInput(_fileName);
    try {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        bytes.write(buffer, 0, count);
      }
    } finally {
      in.close();
    }
    try {
      JSONArray array = new JSONArray(bytes.toString("UTF-8"));
      synchronized (this) {
        // Items are put in file order, oldest first, so the last one read ends up most recently
        // used; a key already in the map is replaced and moved to the end, and past the size the
        // earliest ones are dropped and their files deleted.
        for (int i = 0; i < array.length(); ++i) {
          JSONObject object = array.getJSONObject(i);
          // A field that is missing or of the wrong type throws JSONException, which leaves the
          // items read before it in the map.
          CacheItem item = CacheItem.empty();
          item.fileName = object.getString("fileName");
          item.status = CacheItem.Status.valueOf(object.getString("status"));
          item.progress = object.getInt("progress");
          item.cached = object.getBoolean("cached");
          items.put(object.getString("key"), item);
        }
      }
    } catch (JSONException exc) {
      throw new IOException(exc.getMessage(), exc);
    }
  }

  // The item of a key, added when missing
  private CacheItem itemFor(String _key) {
    // Every setter goes through here, so a setter on an unknown key adds an empty item first; for
    // a known key the get also marks it as just used.
    CacheItem item = items.get(_key);
    if (item == null) {
      item = CacheItem.empty();
      items.put(_key, item);
    }
    return item;
  }

  // Whether an item other than the key's uses a file name (case is ignored, as on FAT storage)
  private boolean isFileNameTaken(String _fileName,
                                  String _key) {
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      if (!entry.getKey().equals(_key) &&
          entry.getValue().fileName.equalsIgnoreCase(_fileName)) {
        return true;
      }
    }
    return false;
  }

  // Copies of all items, so another map never shares them
  private synchronized List<Map.Entry<String, CacheItem>> copyItems() {
    List<Map.Entry<String, CacheItem>> list = new ArrayList<>();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      CacheItem copy = CacheItem.empty();
      copy.fileName = item.fileName;
      copy.status = item.status;
      copy.progress = item.progress;
      copy.cached = item.cached;
      list.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copy));
    }
    return list;
  }

  // Delete the file of a dropped item and tell the delete listener
  private void drop(String _key,
                    CacheItem _item) {
    // An item that never got a file has nothing to delete
    if (_item.fileName.length() == 0) {
      return;
    }
    String path = getCacheDirectory() + "/" + _item.fileName;
    File file = new File(path);
    // A file already gone counts as deleted; only a file that exists and could not be removed
    // reports false.
    boolean deleted = !file.exists() || file.delete();
    // The volatile field is read once into a local, so the null check and the call always use the
    // same listener even if another thread changes it meanwhile.
    DeleteListener listener = deleteListener;
    if (listener != null) {
      listener.onDelete(_key, path, deleted);
    }
  }

  // Tell the status listener about a status change
  private void notifyStatus(String _key,
                            CacheItem.Status _status) {
    CacheController.StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(_key, _status);
    }
  }
}
