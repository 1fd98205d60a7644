/*
 * Keeps one Dropbox client for the whole process, built from the first access token passed to
 * initClient, with the client identifier ElleVel and an OkHttp3 transport.
 */
package com.ellevel.cloud.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientHolder {
    private static DbxClientV2 client;

    public static void initClient(String accessToken) {
        // Later calls keep the existing client, even when they pass a different token.
        if (client == null) {
            // Create Dropbox client
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("ElleVel")
                    .withHttpRequestor(OkHttp3Requestor.INSTANCE)
                    .build();
            client = new DbxClientV2(requestConfig, accessToken);
        }
    }

    public static DbxClientV2 getClient() {
        // Calling this before initClient has run throws IllegalStateException instead of returning
        // null.
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }
}
