package com.dropbox.core;

import com.dropbox.core.util.IOUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DbxDownloader is an open stream containing a file's contents and
 * accompanying metadata. You must close the stream when you're done
 * to avoid leaking resources.
 */
public class DbxDownloader<R> implements Closeable {

    private final R result;
    private final InputStream body;

    /**
     * Makes close idempotent and lets getInputStream refuse a closed body.
     */
    private boolean closed;

    public DbxDownloader(R result, InputStream body) {
        this.result = result;
        this.body = body;
        this.closed = false;
    }

    /**
     * Returns the read portion of the http response of the file download.
     */
    public R getResult() {
        return this.result;
    }

    /**
     * Returns the bytes stream of the file request.
     * It is the caller's responsibility to close the stream.
     */
    public InputStream getInputStream() {
        // Throws IllegalStateException once close or download has run.
        assertOpen();

        return this.body;
    }

    /**
     * Utility method to download the body of the response of the file into the specified
     * output stream and then close the input stream.
     *
     * @param out output stream to write the body to
     * @return the metadata
     */
    public R download(OutputStream out) throws NetworkIOException, IOException {
        try {
            IOUtil.copyStreamToStream(getInputStream(), out);
        }
        catch (IOUtil.WriteException e) {
            // Failures writing to out are rethrown as their own IOException, so only failures
            // reading the body become NetworkIOException below.
            throw e.getCause();
        }
        catch (IOException e) {
            throw new NetworkIOException(e);
        }
        finally {
            // The body is always closed here, even on failure, so a downloader can be downloaded
            // from only once.
            this.close();
        }

        return this.result;
    }

    @Override
    public void close() {
        if (!this.closed) {
            IOUtil.closeQuietly(this.body);
            this.closed = true;
        }
    }

    private void assertOpen() {
        if (this.closed) {
            throw new IllegalStateException("This downloader is already closed.");
        }
    }

}
