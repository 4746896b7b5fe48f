/*
 * A one-method callback through which the tags read by TrackInfo reach a listener.
 */
package com.velvino.lguandrarsptioffln;

/**
 * Receives the tags read from a track's file, on the main thread; null when it has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
