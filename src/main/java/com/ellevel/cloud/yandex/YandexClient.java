/*
 * Links the app to Yandex.Disk and moves backups between the local backup folder and the disk. A
 * token comes either from a sign-in redirect (saveTokenFromUri) or from the phone's AccountManager
 * (authorizeAccount). It is stored with an optional expiry, and getJson sends it on every API
 * call. listFiles pages through the folder, prepareFiles filters and sorts the result, and
 * getBackupList chains the two for YandexTransferTask and countBackups. upload and downloadFile
 * first ask the API for a transfer link, then stream the bytes through one lazily built OkHttp
 * client that close shuts down.
 */
package com.ellevel.cloud.yandex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import unnamed.BackupFileUtils;

/**
 * The app's Yandex.Disk account: the OAuth token (kept in the app preferences) and the backups in
 * the app's folder on the disk, through the Yandex.Disk REST API (v1/disk). The API's base
 * address is read from the system property "ellevel.yandex.apiUrl" (default the public one).
 */
public class YandexClient {

    /**
     * api() reads this property on every request, so a changed value applies to the next call
     * without a new client.
     */
    public static final String API_URL_PROPERTY = "ellevel.yandex.apiUrl";
    private static final String DEFAULT_API_URL = "https://cloud-api.yandex.net/v1/disk/";
    /** The app's own folder on the disk. */
    private static final String FOLDER = "app:/";
    /**
     * Token type passed to both peekAuthToken and getAuthToken in authorizeAccount.
     */
    private static final String AUTH_TOKEN_TYPE = "oauth";
    private static final String TOKEN_PREF = "yandex_token";
    /**
     * Holds the token's expiry as epoch milliseconds; 0 means no expiry was given.
     */
    private static final String VALID_UNTIL_PREF = "yandex_token_valid_until";
    /**
     * Content type of the upload body; the file's bytes are sent unchanged.
     */
    private static final MediaType BINARY = MediaType.parse("application/octet-stream");

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Built on first use by http() and set back to null by close(), so a call after close builds a
     * fresh client.
     */
    private OkHttpClient http;

    public YandexClient(Context context) {
        // Keeps the application context when there is one, so a client kept past an activity does
        // not hold that activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = BackupFileUtils.getAppPreferences(this.context);
    }

    // ---- account ----

    /**
     * Takes the token from the sign-in redirect: app://ellevel#access_token=...&expires_in=...
     */
    public void saveTokenFromUri(Uri uri) {
        // With no fragment there is nothing to read, so any token already saved stays as it is.
        if (uri == null || uri.getFragment() == null) {
            return;
        }
        // The fragment is parsed again as the query of a placeholder URI so that getQueryParameter
        // can split and decode its pairs; for example a fragment access_token=abc&expires_in=3600
        // gives token abc and lifetime 3600.
        Uri fragment = Uri.parse("app://token?" + uri.getFragment());
        String token = fragment.getQueryParameter("access_token");
        if (StringUtils.isNotEmpty(token)) {
            // A missing or non-numeric expires_in becomes 0 through NumberUtils.toLong, and
            // saveToken then stores no expiry.
            saveToken(token, NumberUtils.toLong(fragment.getQueryParameter("expires_in"), 0));
        }
    }

    public void saveTokenFromUrl(String url) {
        if (url != null) {
            saveTokenFromUri(Uri.parse(url));
        }
    }

    private void saveToken(String token, long expiresInSeconds) {
        BackupFileUtils.setStringPref(prefs, TOKEN_PREF, token);
        // Converts the lifetime to an absolute time: 3600 s saved at time t ms stores t +
        // 3,600,000. A lifetime of 0 or less stores 0, which getValidUntil turns into "".
        BackupFileUtils.setLongPref(prefs, VALID_UNTIL_PREF,
                expiresInSeconds > 0 ? System.currentTimeMillis() + expiresInSeconds * 1000L : 0L);
    }

    public String getToken() {
        return BackupFileUtils.getStringPref(prefs, TOKEN_PREF);
    }

    /** The token's end of validity as a date, or "" when the sign-in gave none. */
    public String getValidUntil() {
        long validUntil = BackupFileUtils.getLongPref(prefs, VALID_UNTIL_PREF, 0L);
        // Formats with the device's default locale and date style, without the time of day.
        return validUntil > 0 ? DateFormat.getDateInstance().format(new Date(validUntil)) : "";
    }

    public boolean isLinked() {
        // Only checks that a token is stored; an expiry in the past still counts as linked.
        return StringUtils.isNotEmpty(getToken());
    }

    public void unlink() {
        // commit writes synchronously, so the token is gone before this method returns.
        prefs.edit().remove(TOKEN_PREF).remove(VALID_UNTIL_PREF).commit();
        // Also zeroes the disk backup count that YandexTransferTask stores under the same key.
        BackupFileUtils.setIntPref(prefs, "yandex_backups_no", 0);
    }

    /**
     * Links the Yandex account of the phone's account manager: its token is taken at once when
     * the account holds one; otherwise it is asked for (the account's sign-in may show), and the
     * screen is opened again once it arrives.
     */
    public void authorizeAccount(Account account, final Activity activity) {
        AccountManager accountManager = AccountManager.get(context);
        // peekAuthToken only reads a cached token and shows no UI. Tokens from the account manager
        // are saved with lifetime 0, so no expiry date is shown for them.
        String token = accountManager.peekAuthToken(account, AUTH_TOKEN_TYPE);
        if (StringUtils.isNotEmpty(token)) {
            saveToken(token, 0);
            activity.finish();
            activity.startActivity(new Intent(activity, YandexActivity.class));
            return;
        }
        // Passing the activity lets the authenticator show its own sign-in. With a null handler
        // the callback runs on the main thread, where finishing and starting activities is
        // allowed.
        accountManager.getAuthToken(account, AUTH_TOKEN_TYPE, null, activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    // getResult throws when the request was cancelled or failed. That is only
                    // logged, and so is an empty token's absence of action: the account then stays
                    // unlinked.
                    String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                    if (StringUtils.isNotEmpty(token)) {
                        saveToken(token, 0);
                        activity.finish();
                        activity.startActivity(new Intent(activity, YandexActivity.class));
                    }
                } catch (Exception e) {
                    BackupFileUtils.logException(e);
                }
            }
        }, null);
    }

    // ---- files ----

    /** The files in the app's folder on the disk (none while the folder does not exist yet). */
    public List<YandexFile> listFiles() throws IOException, JSONException {
        List<YandexFile> files = new ArrayList<YandexFile>();
        // Pages of 100 items are requested at a growing offset until a page is empty or the
        // reported total is reached.
        int offset = 0;
        while (true) {
            HttpUrl url = api("resources").addQueryParameter("path", FOLDER)
                    .addQueryParameter("limit", "100").addQueryParameter("offset", String.valueOf(offset)).build();
            JSONObject folder;
            try {
                folder = getJson(url);
            } catch (StatusException e) {
                // A 404 means the app folder does not exist yet. The files gathered so far (none
                // on the first page) are returned instead of an error; any other status
                // propagates.
                if (e.code == 404) {
                    return files;
                }
                throw e;
            }
            JSONObject embedded = folder.optJSONObject("_embedded");
            JSONArray items = embedded == null ? null : embedded.optJSONArray("items");
            if (items == null || items.length() == 0) {
                return files;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Subfolders and other non-file entries are skipped but still advance the offset
                // below.
                if ("file".equals(item.optString("type"))) {
                    files.add(new YandexFile(item.getString("name"), item.getString("path"),
                            item.optLong("size"), item.optString("modified")));
                }
            }
            offset += items.length();
            // When the response has no total, optInt falls back to the new offset and the loop
            // ends after this page. Example: a total of 250 fetches offsets 0, 100 and 200, and
            // the third page of 50 items brings the offset to 250 and stops.
            if (offset >= embedded.optInt("total", offset)) {
                return files;
            }
        }
    }

    /** Keeps the backups only, newest first. */
    public void prepareFiles(List<YandexFile> files) {
        for (Iterator<YandexFile> it = files.iterator(); it.hasNext(); ) {
            String name = it.next().getName();
            // Drops names without the backup_ prefix and any name that File reduces to a shorter
            // last segment, that is, one containing a path separator.
            if (!name.startsWith("backup_") || !name.equals(new File(name).getName())) {
                it.remove();
            }
        }
        Collections.sort(files, new Comparator<YandexFile>() {
            @Override
            public int compare(YandexFile a, YandexFile b) {
                // Modification times are compared as strings, newest first, which orders ISO 8601
                // stamps of one format and offset by time; equal times put the larger name first.
                int byTime = b.getModified().compareTo(a.getModified());
                return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
            }
        });
    }

    public YandexBackupList getBackupList() throws IOException, JSONException {
        // Each call goes to the network; nothing is cached between calls.
        List<YandexFile> files = listFiles();
        prepareFiles(files);
        return new YandexBackupList(files);
    }

    public int countBackups() throws IOException, JSONException {
        // Counts by fetching and filtering the full listing, so this costs as many requests as
        // listFiles.
        return getBackupList().getFiles().size();
    }

    public void handleNoBackups() {
        // Zeroes the same stored count that unlink and YandexTransferTask write.
        BackupFileUtils.setIntPref(prefs, "yandex_backups_no", 0);
    }

    /** Uploads one local file into the app's folder, replacing a file of the same name. */
    public boolean upload(String filePath) {
        File file = new File(filePath);
        if (!file.isFile()) {
            BackupFileUtils.writeLog("yandex upload: no file " + filePath);
            return false;
        }
        try {
            // The API call carries the token and answers with the href, and optionally the method,
            // to send the bytes to; overwrite=true replaces a disk file of the same name.
            JSONObject link = getJson(api("resources/upload").addQueryParameter("path", FOLDER + file.getName())
                    .addQueryParameter("overwrite", "true").build());
            Request put = new Request.Builder().url(link.getString("href"))
                    .method(link.optString("method", "PUT"), RequestBody.create(BINARY, file)).build();
            Response response = http().newCall(put).execute();
            try {
                BackupFileUtils.writeLog("yandex upload " + file.getName() + ": " + response.code());
                // Success means a 2xx status. The finally block closes the response whether or not
                // the status was good.
                return response.isSuccessful();
            } finally {
                response.close();
            }
        } catch (IOException e) {
            BackupFileUtils.logException(e);
        } catch (JSONException e) {
            BackupFileUtils.logException(e);
        }
        // Reached after a logged IOException or JSONException, including a failed link request.
        return false;
    }

    /**
     * Downloads the disk file at path into the backup folder under the file's name; an existing
     * local file is kept unless overwrite is set. The screen's onCreate and onResume may both fetch
     * the newest backup, so one download runs at a time and the second finds the file there.
     */
    public synchronized boolean downloadFile(YandexFile file, String path, boolean overwrite, Context context) {
        // Rejects a name containing a path separator before any network call, so the target always
        // lies inside the backup folder.
        if (!file.getName().equals(new File(file.getName()).getName())) {
            return false;
        }
        File target = new File(backupFolder(context), file.getName());
        // When overwrite is false, an existing file counts as success with no transfer; this is
        // how the second of two serialized callers returns.
        if (target.exists() && !overwrite) {
            return true;
        }
        // Bytes are written to <name>.part first, so a failed transfer never creates or replaces a
        // file under the backup's own name.
        File part = new File(target.getPath() + ".part");
        try {
            JSONObject link = getJson(api("resources/download").addQueryParameter("path", path).build());
            // The download link is fetched without the Authorization header; only the API call
            // above sends the token.
            Request get = new Request.Builder().url(link.getString("href")).get().build();
            Response response = http().newCall(get).execute();
            try {
                if (!response.isSuccessful()) {
                    BackupFileUtils.writeLog("yandex download " + file.getName() + ": " + response.code());
                    return false;
                }
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                response.close();
            }
            // The target is replaced only after the whole body is written. An existing target is
            // deleted first (the overwrite case), then the part file is renamed; if either step
            // fails, the result is false.
            return (!target.exists() || target.delete()) && part.renameTo(target);
        } catch (IOException e) {
            BackupFileUtils.logException(e);
        } catch (JSONException e) {
            BackupFileUtils.logException(e);
        }
        // Reached only after an exception, so a half-written part file is removed.
        part.delete();
        return false;
    }

    /** Uploads the local backups that are not on the disk yet; true when all of them went up. */
    public boolean sync() {
        try {
            Set<String> remote = new HashSet<String>();
            // Uses the unfiltered listing, so a local name matching any file in the disk folder
            // counts as already uploaded.
            for (YandexFile file : listFiles()) {
                remote.add(file.getName());
            }
            boolean result = true;
            for (String name : BackupFileUtils.listBackupFiles(context)) {
                // The && short-circuits, so upload runs only for names missing on the disk. A
                // failed upload sets the result to false, but the loop goes on with the remaining
                // files.
                if (!remote.contains(name) && !upload(new File(backupFolder(context), name).getPath())) {
                    result = false;
                }
            }
            return result;
        } catch (IOException e) {
            BackupFileUtils.logException(e);
        } catch (JSONException e) {
            BackupFileUtils.logException(e);
        }
        // An IOException or JSONException from the listing lands here.
        return false;
    }

    /** Releases the connections. */
    public void close() {
        if (http != null) {
            // Stops the dispatcher's threads and drops pooled connections; the next http() call
            // builds a new client.
            http.dispatcher().executorService().shutdown();
            http.connectionPool().evictAll();
            http = null;
        }
    }

    // ---- HTTP ----

    static File backupFolder(Context context) {
        // The one local folder used by upload paths, downloadFile, sync and YandexTransferTask.
        return new File(BackupFileUtils.getStorageDirectory(context));
    }

    private OkHttpClient http() {
        if (http == null) {
            // Uploads and downloads of whole backups get longer read and write timeouts than the
            // connect timeout.
            http = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
        }
        return http;
    }

    private static HttpUrl.Builder api(String resource) {
        String base = System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL);
        // A base without a trailing slash gets one, so a base ending in disk and one ending in
        // disk/ both give disk/resources. HttpUrl.get throws IllegalArgumentException for a
        // malformed base.
        return HttpUrl.get(base.endsWith("/") ? base + resource : base + "/" + resource).newBuilder();
    }

    private JSONObject getJson(HttpUrl url) throws IOException, JSONException {
        Request request = new Request.Builder().url(url).header("Authorization", "OAuth " + getToken()).get().build();
        Response response = http().newCall(request).execute();
        try {
            if (!response.isSuccessful()) {
                // A non-2xx status becomes a StatusException carrying the code, which lets
                // listFiles detect 404; the finally block still closes the response.
                throw new StatusException(response.code(), url.encodedPath());
            }
            // A body that is not a JSON object raises JSONException to the caller.
            return new JSONObject(response.body().string());
        } finally {
            response.close();
        }
    }

    /**
     * Extends IOException, so callers that catch IOException treat a bad status like a network
     * failure.
     */
    private static class StatusException extends IOException {
        final int code;

        StatusException(int code, String path) {
            super("Yandex.Disk answered " + code + " for " + path);
            this.code = code;
        }
    }
}
