package com.velvovia.vpn.diagnose;

/**
 * What a speed test tells, on its own worker thread: progress in percent of the whole test (the
 * download is its first half, the upload its second), the speeds in bytes per second, or why it
 * stopped.
 */
public interface ProgressListener {
    void onStart();

    void onProgress(float progress);

    void onSpeed(float download, float upload);

    void onError(String message);
}
