/*
 * Reads artist, album and genre with a fresh MediaMetadataRetriever on each call. The data source
 * depends on where the track lives: an asset descriptor, a cached file path, or the remote URL
 * itself. The retriever is released on every path, including exceptions.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track's file, read with MediaMetadataRetriever.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the tags of an asset track, or of a URL track from its cached file when there is one.
     * Returns null when the file has none of the three tags; a file that can't be read throws.
     */
    static TrackInfo read(Context context, AudioItem item, String cachedPath) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (!item.isUrl()) {
                // An asset is passed as a file descriptor with the asset's offset and length, and
                // the descriptor is closed as soon as setDataSource returns.
                AssetFileDescriptor afd = context.getAssets().openFd(item.location);
                try {
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else if (cachedPath != null) {
                retriever.setDataSource(cachedPath);
            } else {
                // With no cached file, the tags are read over the network from the URL, with no
                // extra request headers.
                retriever.setDataSource(item.location, new HashMap<String, String>());
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (artist == null && album == null && genre == null) {
                return null;
            }
            // Missing tags become empty strings. Example: artist "A" with no album or genre gives
            // TrackInfo("A", "", "").
            return new TrackInfo(artist != null ? artist : "", album != null ? album : "",
                    genre != null ? genre : "");
        } finally {
            retriever.release();
        }
    }
}
