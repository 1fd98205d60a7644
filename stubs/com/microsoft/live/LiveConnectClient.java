// Stand-in for the Microsoft Live SDK (com.microsoft.live, not served; the Live Connect REST service is gone).
// Acts on the folder on this machine that the session names (system property "ellevel.onedrive.dir", see
// LiveAuthClient): "me/skydrive" is that folder; a folder's id is "folder." and a file's id "file." followed by
// its URL-encoded path below it. get(ref + "/files") lists {"data":[{"id","name","type","size","updated_time",
// "parent_id"}]}, get(ref) describes one entry, post(ref, {"name"}) creates a folder in ref and answers it,
// upload(folderRef, name, stream, length, option) writes a file, download(fileId + "/content") reads one.
package com.microsoft.live;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call maps its reference through resolve to a path below the session's folder, checking
 * every name part, and builds its JSON answer from that file rather than sending the HTTP requests
 * the SDK class makes to the Live Connect service. A reference is either "me/skydrive" or an id
 * that describe produced, so only ids from earlier answers can be passed back in.
 */
public class LiveConnectClient {
	private static final String ROOT = "me/skydrive";
	private static final String FOLDER = "folder.";
	private static final String FILE = "file.";

	private final File root;

	public LiveConnectClient(LiveConnectSession session) {
		this.root = session.getRoot();
	}

	public LiveOperation get(String path) throws LiveOperationException {
		try {
			if (path.endsWith("/files")) {
				File dir = resolve(path.substring(0, path.length() - "/files".length()));
				if (!dir.isDirectory()) {
					throw new LiveOperationException("resource_not_found: " + path);
				}
				JSONArray data = new JSONArray();
				File[] children = dir.listFiles();
				if (children != null) {
					Arrays.sort(children);
					for (File child : children) {
						if (!child.getName().endsWith(".part")) {
							data.put(describe(child));
						}
					}
				}
				return new LiveOperation(new JSONObject().put("data", data));
			}
			File f = resolve(path);
			if (!f.exists()) {
				throw new LiveOperationException("resource_not_found: " + path);
			}
			return new LiveOperation(describe(f));
		} catch (JSONException e) {
			throw new LiveOperationException(e.getMessage(), e);
		}
	}

	public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
		File parent = resolve(path);
		String name = body.optString("name");
		checkName(name);
		File dir = new File(parent, name);
		if (!parent.isDirectory()) {
			throw new LiveOperationException("resource_not_found: " + path);
		}
		if (dir.exists()) {
			throw new LiveOperationException("resource_already_exists: " + name);
		}
		if (!dir.mkdir()) {
			throw new LiveOperationException("request_failed: cannot create " + name);
		}
		try {
			return new LiveOperation(describe(dir));
		} catch (JSONException e) {
			throw new LiveOperationException(e.getMessage(), e);
		}
	}

	public LiveOperation upload(String path, String filename, InputStream input, long length,
			OverwriteOption overwrite) throws LiveOperationException {
		File parent = resolve(path);
		checkName(filename);
		if (!parent.isDirectory()) {
			throw new LiveOperationException("resource_not_found: " + path);
		}
		File target = new File(parent, filename);
		if (target.exists() && overwrite != OverwriteOption.Overwrite) {
			throw new LiveOperationException("resource_already_exists: " + filename);
		}
		// Bytes go to a "name.part" sibling first, which get leaves out of listings and the
		// finally block deletes. A short or failed upload therefore leaves no entry, whereas the
		// SDK streams the bytes over HTTP.
		File part = new File(parent, filename + ".part");
		long written = 0;
		try {
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = input.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					written += n;
				}
			} finally {
				out.close();
			}
			if (written != length) {
				throw new LiveOperationException("request_body_invalid: " + written + " bytes sent, " + length + " declared");
			}
			if (target.exists() && !target.delete() || !part.renameTo(target)) {
				throw new LiveOperationException("request_failed: cannot write " + filename);
			}
			JSONObject result = describe(target);
			result.put("source", target.toURI().toString());
			return new LiveOperation(result);
		} catch (IOException e) {
			throw new LiveOperationException(e.getMessage(), e);
		} catch (JSONException e) {
			throw new LiveOperationException(e.getMessage(), e);
		} finally {
			part.delete();
		}
	}

	public LiveDownloadOperation download(String path) throws LiveOperationException {
		String ref = path.endsWith("/content") ? path.substring(0, path.length() - "/content".length()) : path;
		File f = resolve(ref);
		if (!f.isFile()) {
			throw new LiveOperationException("resource_not_found: " + path);
		}
		try {
			return new LiveDownloadOperation(new FileInputStream(f), (int) f.length());
		} catch (IOException e) {
			throw new LiveOperationException(e.getMessage(), e);
		}
	}

	private JSONObject describe(File f) throws JSONException {
		JSONObject entry = new JSONObject();
		entry.put("id", idOf(f));
		entry.put("name", f.getName());
		entry.put("type", f.isDirectory() ? "folder" : "file");
		entry.put("size", f.isDirectory() ? 0 : f.length());
		entry.put("updated_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(f.lastModified())));
		File parent = f.getParentFile();
		if (!f.equals(root) && parent != null) {
			entry.put("parent_id", idOf(parent));
		}
		return entry;
	}

	private String idOf(File f) {
		String rel = f.getAbsolutePath().equals(root.getAbsolutePath()) ? ""
				: f.getAbsolutePath().substring(root.getAbsolutePath().length() + 1);
		try {
			return (f.isDirectory() ? FOLDER : FILE) + URLEncoder.encode(rel.replace(File.separatorChar, '/'), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** "me/skydrive" or an id given by this stand-in, to its file below the root folder. */
	private File resolve(String ref) throws LiveOperationException {
		if (ref == null) {
			throw new LiveOperationException("request_url_invalid: null");
		}
		if (ref.equals(ROOT)) {
			return root;
		}
		String encoded;
		if (ref.startsWith(FOLDER)) {
			encoded = ref.substring(FOLDER.length());
		} else if (ref.startsWith(FILE)) {
			encoded = ref.substring(FILE.length());
		} else {
			throw new LiveOperationException("request_url_invalid: " + ref);
		}
		try {
			String rel = URLDecoder.decode(encoded, "UTF-8");
			if (rel.length() == 0) {
				return root;
			}
			for (String part : rel.split("/")) {
				checkName(part);
			}
			return new File(root, rel);
		} catch (UnsupportedEncodingException e) {
			throw new LiveOperationException(e.getMessage(), e);
		}
	}

	private static void checkName(String name) throws LiveOperationException {
		if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")
				|| name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
			throw new LiveOperationException("request_body_invalid: name " + name);
		}
	}
}
