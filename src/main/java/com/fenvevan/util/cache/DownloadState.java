/*
 * Download lifecycle of a cached image: none, loading, loaded or failed.
 */
package com.fenvevan.util.cache;

enum DownloadState {
    NONE, LOADING, LOADED, FAILED
}
