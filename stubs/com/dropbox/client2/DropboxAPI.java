// Stand-in for the Dropbox API v1 client (com.dropbox.client2.DropboxAPI; the v1 service is gone and the
// served client only knows its https hosts). The calls the app makes act on files on this machine: the
// signed-in account's app folder is the folder named by the system property "ellevel.dropbox.dir" (default
// <java.io.tmpdir>/ellevel-dropbox); "" or "/" is that folder, "apps/x" a file below it. metadata lists a
// folder, putFile / putFileOverwrite write a file (putFile keeps an existing one and writes "name (1).ext"),
// getFile reads one. Every call needs a linked session, as the service did.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DropboxAPI<SESS_T extends Session> {

	public static final String DIR_PROPERTY = "ellevel.dropbox.dir";

	/** A file or folder: its path, size and, for a listed folder, what it holds. */
	public static class Entry {
		public String path;
		public long bytes;
		/** The size for people, e.g. "2.5 KB". */
		public String size;
		public boolean isDir;
		/** The folder's entries when it was listed, else null. */
		public List<Entry> contents;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	/** An upload that can be aborted; the stand-in's uploads finish inside the call. */
	public interface UploadRequest {
		void abort();
	}

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		if (session == null) {
			throw new IllegalArgumentException("session must be set");
		}
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		File f = resolve(path);
		if (!f.exists()) {
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path '" + path + "' not found");
		}
		Entry e = entry(f);
		if (f.isDirectory() && list) {
			File[] children = f.listFiles();
			Arrays.sort(children);
			if (children.length > fileLimit) {
				throw new DropboxServerException(DropboxServerException._406_NOT_ACCEPTABLE, "Too many files");
			}
			e.contents = new ArrayList<Entry>();
			for (File c : children) {
				e.contents.add(entry(c));
			}
		}
		return e;
	}

	public Entry getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		File f = resolve(path);
		if (!f.isFile()) {
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "File '" + path + "' not found");
		}
		try (InputStream in = new FileInputStream(f)) {
			copy(in, os, f.length(), listener);
		} catch (IOException e) {
			throw new DropboxIOException(e.getMessage());
		}
		return entry(f);
	}

	public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener)
			throws DropboxException {
		File f = resolve(path);
		if (f.exists() && parentRev == null) {
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			String base = dot > 0 ? name.substring(0, dot) : name;
			String ext = dot > 0 ? name.substring(dot) : "";
			for (int n = 1; f.exists(); n++) {
				f = new File(f.getParentFile(), base + " (" + n + ")" + ext);
			}
		}
		return write(f, is, length, listener);
	}

	public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener)
			throws DropboxException {
		return write(resolve(path), is, length, listener);
	}

	private Entry write(File f, InputStream is, long length, ProgressListener listener) throws DropboxException {
		if (f.isDirectory()) {
			throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "A folder is in the way");
		}
		f.getParentFile().mkdirs();
		File part = new File(f.getParentFile(), "." + f.getName() + ".part");
		try {
			long got;
			try (OutputStream out = new FileOutputStream(part)) {
				got = copy(is, out, length, listener);
			}
			if (got < length) {
				throw new DropboxPartialFileException("only " + got + " of " + length + " bytes were sent");
			}
			if (f.exists() && !f.delete() || !part.renameTo(f)) {
				throw new DropboxIOException("cannot write " + f);
			}
		} catch (IOException e) {
			throw new DropboxIOException(e.getMessage());
		} finally {
			part.delete();
		}
		return entry(f);
	}

	private long copy(InputStream in, OutputStream out, long length, ProgressListener listener) throws IOException {
		byte[] buf = new byte[8192];
		long done = 0;
		int n;
		while (done < length && (n = in.read(buf, 0, (int) Math.min(buf.length, length - done))) > 0) {
			out.write(buf, 0, n);
			done += n;
			if (listener != null) {
				listener.onProgress(done, length);
			}
		}
		return done;
	}

	private File resolve(String path) throws DropboxException {
		if (!session.isLinked()) {
			throw new DropboxUnlinkedException("the session is not linked");
		}
		File root = new File(System.getProperty(DIR_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "ellevel-dropbox").getPath()));
		root.mkdirs();
		File f = root;
		for (String part : (path == null ? "" : path).split("/")) {
			if (part.equals("..") || part.equals(".")) {
				throw new DropboxServerException(DropboxServerException._400_BAD_REQUEST, "Bad path '" + path + "'");
			}
			if (part.length() > 0) {
				f = new File(f, part);
			}
		}
		return f;
	}

	private Entry entry(File f) throws DropboxException {
		Entry e = new Entry();
		File root = resolve("");
		String rel = f.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
		e.path = rel.length() == 0 ? "/" : rel;
		e.isDir = f.isDirectory();
		e.bytes = e.isDir ? 0 : f.length();
		e.size = e.bytes < 1024 ? e.bytes + " bytes"
				: e.bytes < 1024 * 1024 ? String.format(Locale.US, "%.1f KB", e.bytes / 1024.0)
				: String.format(Locale.US, "%.1f MB", e.bytes / (1024.0 * 1024.0));
		return e;
	}
}
