// Stand-in for the Orange cloud SDK (com.orange.labs.sdk, not served; the service cannot be had here). Acts on
// the folder on this machine that the session names (system property "ellevel.orange.dir", see AuthSession).
// An entry's id is its URL-encoded path below that folder; a null or empty id is the root. listFolderMy answers
// {"id","name","files":[{"id","name","size"}],"subfolders":[{"id","name"}]}, uploadMy writes (replacing a file of
// the same name), download copies a file into a local directory. The asynchronous calls answer at once.
package com.orange.labs.sdk;

import android.net.Uri;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.orange.labs.sdk.exception.OrangeAPIException;
import com.orange.labs.sdk.session.AuthSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call works on local files below session.getRootFolder() on the caller's thread, where the
 * Orange service would be reached over the network. Each call needs session.isLinked();
 * createFolder and listFolder then call their success or error listener before they return.
 * Uploads are written to name + ".part" and renamed over the target, and children() leaves out
 * every name ending in ".part", so an upload still in progress is not listed.
 */
public class OrangeCloudAPI<S extends AuthSession> {
	private static final String TAG = "OrangeStandIn";

	private final S session;
	private ImageLoader.ImageCache imageCache;

	public OrangeCloudAPI(S session) {
		this.session = session;
	}

	public S getSession() {
		return session;
	}

	public void setImageCache(ImageLoader.ImageCache imageCache) {
		this.imageCache = imageCache;
	}

	/** A file or folder of the account. */
	public static class Entry {
		public String identifier;
		public String name;
		public boolean isDirectory;
		public List<Entry> contents = new ArrayList<Entry>();
	}

	public void createFolder(Entry parent, String name, OrangeListener.Success<Entry> success, OrangeListener.Error error) {
		try {
			File dir = resolve(parent == null ? null : parent.identifier);
			checkName(name);
			File folder = new File(dir, name);
			if (!session.isLinked()) {
				throw new OrangeAPIException("not linked");
			}
			if (folder.exists()) {
				throw new OrangeAPIException("folder already exists: " + name);
			}
			if (!folder.mkdir()) {
				throw new OrangeAPIException("cannot create folder " + name);
			}
			success.onResponse(entryOf(folder));
		} catch (OrangeAPIException e) {
			error.onErrorResponse(e);
		}
	}

	public void listFolder(Entry folder, OrangeListener.Success<Entry> success, OrangeListener.Error error) {
		try {
			if (!session.isLinked()) {
				throw new OrangeAPIException("not linked");
			}
			File dir = resolve(folder == null ? null : folder.identifier);
			if (!dir.isDirectory()) {
				throw new OrangeAPIException("no such folder");
			}
			Entry result = entryOf(dir);
			for (File child : children(dir)) {
				result.contents.add(entryOf(child));
			}
			success.onResponse(result);
		} catch (OrangeAPIException e) {
			error.onErrorResponse(e);
		}
	}

	/** The folder's files and subfolders, or null when it cannot be listed. */
	public JSONObject listFolderMy(String folderId) {
		try {
			if (!session.isLinked()) {
				return null;
			}
			File dir = resolve(folderId);
			if (!dir.isDirectory()) {
				return null;
			}
			JSONArray files = new JSONArray();
			JSONArray subfolders = new JSONArray();
			for (File child : children(dir)) {
				JSONObject item = new JSONObject().put("id", idOf(child)).put("name", child.getName());
				if (child.isDirectory()) {
					subfolders.put(item);
				} else {
					files.put(item.put("size", child.length()));
				}
			}
			return new JSONObject().put("id", idOf(dir)).put("name", dir.getName())
					.put("files", files).put("subfolders", subfolders);
		} catch (OrangeAPIException e) {
			Log.e(TAG, e.getMessage());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return null;
	}

	/** Uploads the content at uri into the folder (null or empty: the root) under name. */
	public boolean uploadMy(Uri uri, String parentFolderId, String name) {
		File part = null;
		try {
			if (!session.isLinked()) {
				return false;
			}
			File dir = resolve(parentFolderId);
			checkName(name);
			if (!dir.isDirectory()) {
				return false;
			}
			InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
					: session.getContext().getContentResolver().openInputStream(uri);
			part = new File(dir, name + ".part");
			try {
				copy(in, new FileOutputStream(part));
			} finally {
				in.close();
			}
			File target = new File(dir, name);
			return (!target.exists() || target.delete()) && part.renameTo(target);
		} catch (IOException e) {
			Log.e(TAG, "upload " + name + ": " + e.getMessage());
		} catch (OrangeAPIException e) {
			Log.e(TAG, "upload " + name + ": " + e.getMessage());
		} finally {
			if (part != null) {
				part.delete();
			}
		}
		return false;
	}

	/** Copies the file fileId into the local directory targetDir under its own name. */
	public void download(String fileId, String targetDir) {
		try {
			if (!session.isLinked()) {
				return;
			}
			File source = resolve(fileId);
			if (!source.isFile()) {
				Log.e(TAG, "download: no such file " + fileId);
				return;
			}
			copy(new FileInputStream(source), new FileOutputStream(new File(targetDir, source.getName())));
		} catch (IOException e) {
			Log.e(TAG, "download " + fileId + ": " + e.getMessage());
		} catch (OrangeAPIException e) {
			Log.e(TAG, "download " + fileId + ": " + e.getMessage());
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private static List<File> children(File dir) {
		List<File> result = new ArrayList<File>();
		File[] list = dir.listFiles();
		if (list != null) {
			Arrays.sort(list);
			for (File f : list) {
				if (!f.getName().endsWith(".part")) {
					result.add(f);
				}
			}
		}
		return result;
	}

	private Entry entryOf(File f) {
		Entry entry = new Entry();
		entry.identifier = idOf(f);
		entry.name = f.getName();
		entry.isDirectory = f.isDirectory();
		return entry;
	}

	private String idOf(File f) {
		String root = session.getRootFolder().getAbsolutePath();
		String path = f.getAbsolutePath();
		String rel = path.equals(root) ? "" : path.substring(root.length() + 1).replace(File.separatorChar, '/');
		try {
			return URLEncoder.encode(rel, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private File resolve(String id) throws OrangeAPIException {
		File root = session.getRootFolder();
		if (id == null || id.length() == 0) {
			return root;
		}
		try {
			String rel = URLDecoder.decode(id, "UTF-8");
			for (String part : rel.split("/")) {
				checkName(part);
			}
			return new File(root, rel);
		} catch (UnsupportedEncodingException e) {
			throw new OrangeAPIException(e.getMessage());
		}
	}

	private static void checkName(String name) throws OrangeAPIException {
		if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")
				|| name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
			throw new OrangeAPIException("invalid name: " + name);
		}
	}
}
