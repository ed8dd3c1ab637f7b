/*
 * A one-method callback, so the code that reads tags can hand on its result.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * Receives the tags read from a track's file.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
