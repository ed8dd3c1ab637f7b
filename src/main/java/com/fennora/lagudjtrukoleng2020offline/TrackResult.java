/*
 * An immutable value passed from TrackLoader to its callback. asset tells whether location names
 * an asset, or a path or URL.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * A track ready to play: an asset path, or a file path or URL for MediaPlayer.setDataSource.
 */
final class TrackResult {
    final String title;
    final String location;
    final boolean asset;

    TrackResult(String title, String location, boolean asset) {
        this.title = title;
        this.location = location;
        this.asset = asset;
    }
}
