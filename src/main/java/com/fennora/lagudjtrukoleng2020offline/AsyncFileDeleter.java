/*
 * Deletes a batch of files on a background thread and hands one combined result to a callback on
 * the main thread; the callback is fixed at construction and, as with any AsyncTask, each instance
 * runs once.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * AsyncFileDeleter.java - Deletes the given paths in the background and reports on the main
 * thread whether all of them were deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

  // Called on the main thread once the files are deleted
  public interface DeleteCallback {
    void onComplete(boolean success);
  }

  private final DeleteCallback callback;

  public AsyncFileDeleter(DeleteCallback _callback) {
    callback = _callback;
  }

  @Override
  protected Boolean doInBackground(String... _paths) {
    boolean success = true;
    // Keeps going after a failed delete, so every path is tried; with no paths at all the result
    // is true.
    for (String path : _paths) {
      if (!new File(path).delete()) {
        success = false;
      }
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean _success) {
    callback.onComplete(_success);
  }
}
