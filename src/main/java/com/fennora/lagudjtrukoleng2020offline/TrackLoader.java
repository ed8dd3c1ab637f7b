/*
 * Resolves an AudioItem to a TrackResult in one synchronous call, with exactly one onTrackLoaded
 * per load, and null after onTrackError on failure. URL tracks try the cache first, then
 * ConnectivityUtil. Asset tracks are checked by opening their descriptor.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Finds where a track plays from. An asset track plays from the app's assets; a URL track plays
 * from its cached file when the cache holds one, else from its URL.
 *
 * A track that can't be played is reported with onTrackError, code -1 when its file is missing or
 * unreadable and -3 when a URL track is not cached and there is no connection, followed by
 * onTrackLoaded(null).
 */
final class TrackLoader {

    interface LoadCallback {
        void onTrackLoaded(TrackResult result);

        void onTrackError(String error, int errorCode);
    }

    static final int ERROR_FILE = -1;
    static final int ERROR_NO_CONNECTION = -3;

    private final Context context;
    private final CacheController cache;

    /**
     * The cache may be null while it is not bound yet; URL tracks then play from their URL.
     */
    TrackLoader(Context context, CacheController cache) {
        this.context = context;
        this.cache = cache;
    }

    void load(AudioItem item, LoadCallback callback) {
        if (item.isUrl()) {
            // A cache entry whose file no longer exists falls through to the network path below
            // instead of failing.
            if (cache != null && cache.isCached(item.location)) {
                String path = cache.getPath(item.location);
                if (new File(path).exists()) {
                    callback.onTrackLoaded(new TrackResult(item.title, path, false));
                    return;
                }
            }
            // ConnectivityUtil reports false until init has run, so before then every uncached URL
            // track ends here.
            if (!ConnectivityUtil.isConnected()) {
                callback.onTrackError(context.getString(R.string.no_connection), ERROR_NO_CONNECTION);
                callback.onTrackLoaded(null);
                return;
            }
            callback.onTrackLoaded(new TrackResult(item.title, item.location, false));
            return;
        }
        try {
            // The descriptor is opened only to show that the asset exists and can be read, then
            // closed at once.
            AssetFileDescriptor afd = context.getAssets().openFd(item.location);
            afd.close();
        } catch (IOException e) {
            callback.onTrackError(context.getString(R.string.unable_to_open_track, item.location), ERROR_FILE);
            callback.onTrackLoaded(null);
            return;
        }
        // Only asset tracks are marked asset; cached files and URLs both go out with false.
        callback.onTrackLoaded(new TrackResult(item.title, item.location, true));
    }
}
