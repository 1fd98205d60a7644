// Stand-in for the Microsoft Live SDK (com.microsoft.live, not served): a download of one file of the
// stand-in's folder.
package com.microsoft.live;

import java.io.InputStream;

public class LiveDownloadOperation {
	private final InputStream stream;
	private final int contentLength;

	LiveDownloadOperation(InputStream stream, int contentLength) {
		this.stream = stream;
		this.contentLength = contentLength;
	}

	public int getContentLength() {
		return contentLength;
	}

	public InputStream getStream() {
		return stream;
	}
}
