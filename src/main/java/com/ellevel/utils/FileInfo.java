package com.ellevel.utils;

/**
 * A remote file's id (or name) and its size in bytes. Two entries are equal when their ids are,
 * so a list can be searched with a name and a zero size.
 */
public class FileInfo {

    private String id;
    private long size;

    public FileInfo(String id, long size) {
        this.id = id;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public long getSize() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FileInfo)) {
            return false;
        }
        String other = ((FileInfo) o).id;
        return id == null ? other == null : id.equals(other);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return id + " (" + size + " bytes)";
    }
}
