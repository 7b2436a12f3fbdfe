/*
 * Callbacks for a download: progress per chunk, then one completion call.
 */
package com.sf.isort.support.net;

public interface OnProgressListener {

    void onProgress(long current, long total);

    void onComplete(String filePath, String fileHash);
}
