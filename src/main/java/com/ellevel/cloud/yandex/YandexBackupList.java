/*
 * Wraps the file list built by YandexClient.getBackupList; getFiles returns that same list object,
 * raw-typed.
 */
package com.ellevel.cloud.yandex;

import java.util.List;

/**
 * The backups on Yandex.Disk, newest first.
 */
public class YandexBackupList {

    private final List<YandexFile> files;

    public YandexBackupList(List<YandexFile> files) {
        this.files = files;
    }

    public List getFiles() {
        return files;
    }
}
