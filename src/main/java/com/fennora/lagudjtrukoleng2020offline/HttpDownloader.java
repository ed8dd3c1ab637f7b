/*
 * Fetches a URL with HttpURLConnection and streams its body into a file. download checks the
 * status code and the MIME type before any file is created, passes the content length to the
 * callback, then hands the open stream to copy. copy writes the body, asks the callback after each
 * chunk whether to stop, and deletes the file unless every byte arrived. The connection is
 * disconnected however download ends.
 */
package com.fennora.lagudjtrukoleng2020offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HttpDownloader.java - Downloads an http(s) URI to a file in chunks, reporting the progress to a
 * callback that can cancel the download.
 */
public class HttpDownloader {

  // Receives the size and progress of a download
  public interface Callback {
    // The total size in bytes, called when the server tells it
    void setTotalBytes(long totalBytes);

    // Called after each chunk; returns true when the download is cancelled
    boolean onProgress(long bytesSoFar);

    // Number of bytes per chunk
    int getChunkSize();
  }

  // Download _uri to the file _to. A cancelled download deletes the partial file and returns
  // normally; a failed one throws (deleting the partial file if there is one).
  public static void download(String _uri,
                              File _to,
                              String _accept,
                              Collection<String> _unacceptableMimeTypes,
                              Callback _callback) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(_uri).openConnection();
    try {
      if (_accept != null) {
        connection.setRequestProperty("Accept", _accept);
      }

      // This sends the request; any status outside 200 to 299 throws here, before the target file
      // is opened, so no partial file is left.
      int code = connection.getResponseCode();
      if (code < 200 || code > 299) {
        throw new IOException("Server answered " + code + " " + connection.getResponseMessage() + " for " + _uri);
      }

      // The MIME type is the content type without its parameters, e.g. "text/html; charset=utf-8"
      String contentType = connection.getContentType();
      if (contentType != null && _unacceptableMimeTypes != null) {
        String mimeType = contentType;
        int semicolon = mimeType.indexOf(';');
        if (semicolon >= 0) {
          mimeType = mimeType.substring(0, semicolon);
        }
        // Example: " Audio/MPEG " trims to "Audio/MPEG", which matches an entry "audio/mpeg"
        // because the comparison ignores case.
        mimeType = mimeType.trim();
        for (String unacceptable : _unacceptableMimeTypes) {
          if (mimeType.equalsIgnoreCase(unacceptable)) {
            throw new IOException("Unacceptable content type " + mimeType + " for " + _uri);
          }
        }
      }

      // -1 means the server did not tell the length
      long totalBytes = connection.getContentLength();
      // getContentLength returns an int, so an unknown length, or one above Integer.MAX_VALUE,
      // gives -1 and setTotalBytes is never called.
      if (totalBytes >= 0) {
        _callback.setTotalBytes(totalBytes);
      }

      copy(connection.getInputStream(), _to, _callback);
    } finally {
      connection.disconnect();
    }
  }

  // Copy the body to the file, which is deleted when the copy fails or is cancelled
  private static void copy(InputStream _in,
                           File _to,
                           Callback _callback) throws IOException {
    boolean complete = false;
    OutputStream out = new FileOutputStream(_to);
    try {
      final int chunkSize = _callback.getChunkSize();
      byte[] buffer = new byte[8192];
      long bytesSoFar = 0;
      int bytesInChunk = 0;
      int count;
      while ((count = _in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
        bytesSoFar += count;
        bytesInChunk += count;
        // The counter restarts at zero instead of keeping the overshoot. Example: with a 2 MiB
        // chunk and a 3 MiB body there is one report once at least 2 MiB are written, then the
        // final report below at 3 MiB. A chunk size of zero or less reports after every read.
        if (bytesInChunk >= chunkSize) {
          bytesInChunk = 0;
          if (_callback.onProgress(bytesSoFar)) {
            return;
          }
        }
      }
      // The last, shorter chunk
      if (bytesInChunk > 0 && _callback.onProgress(bytesSoFar)) {
        return;
      }
      complete = true;
    } finally {
      out.close();
      _in.close();
      if (!complete) {
        _to.delete();
      }
    }
  }
}
