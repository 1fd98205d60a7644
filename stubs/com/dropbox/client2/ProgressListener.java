// Stand-in for the Dropbox API v1 client (com.dropbox.client2; the v1 service is gone): told how many
// bytes of a transfer have moved. The app passes none.
package com.dropbox.client2;

public abstract class ProgressListener {

	public abstract void onProgress(long bytes, long total);
}
