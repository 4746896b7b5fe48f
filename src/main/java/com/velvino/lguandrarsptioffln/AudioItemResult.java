/*
 * Mutable package-private holder handed to Downloader.Callback.onResult.
 */
package com.velvino.lguandrarsptioffln;

/**
 * What a Downloader fetched: the URL asked for, and the local file it arrived in, or null when
 * nothing arrived.
 */
final class AudioItemResult {
    String url;
    String path;
}
