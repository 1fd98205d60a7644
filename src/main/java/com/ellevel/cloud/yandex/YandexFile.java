package com.ellevel.cloud.yandex;

/**
 * A file on Yandex.Disk, as the resources listing gives it.
 */
public class YandexFile {

    private final String name;
    private final String path;
    private final long size;
    private final String modified;

    public YandexFile(String name, String path, long size, String modified) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.modified = modified;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    /** ISO 8601 time of the last change, as the service writes it. */
    public String getModified() {
        return modified;
    }

    @Override
    public String toString() {
        return name;
    }
}
