package com.ellevel.cloud.orange;

/**
 * A remote file or folder: its id and name. Two FileInfo are equal when their names are, so a
 * listing can be searched with new FileInfo(name).
 */
public class FileInfo {
	private String id;
	private String name;

	public FileInfo(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public FileInfo(String name) {
		this(null, name);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FileInfo)) {
			return false;
		}
		String other = ((FileInfo) o).name;
		return name == null ? other == null : name.equals(other);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
