/*
 * Stand-in for the YouTube Android Player API's initialization result, which no registry serves. The
 * stand-in's initialization always succeeds, so it reports none of these.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
