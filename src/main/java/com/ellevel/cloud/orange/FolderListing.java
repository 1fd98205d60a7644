/*
 * Holds one listing of the cloud backup folder: root files, subfolders, and the files inside the
 * apps and appsData subfolders. Every list starts empty, and ListFilesTask fills them by adding to
 * what the getters return.
 */
package com.ellevel.cloud.orange;

import java.util.ArrayList;
import java.util.List;

public class FolderListing {
    /**
     * Each getter returns the list itself, so adding to or sorting the returned list changes this
     * listing, as CopyFilesTask's in-place sort does.
     */
    List<FileInfo> rootFiles = new ArrayList<FileInfo>();
    List<FileInfo> subfolders = new ArrayList<FileInfo>();
    List<FileInfo> appsFiles = new ArrayList<FileInfo>();
    List<FileInfo> appsDataFiles = new ArrayList<FileInfo>();

    public List<FileInfo> getRootFiles() {
        return rootFiles;
    }

    public void setRootFiles(List<FileInfo> rootFiles) {
        this.rootFiles = rootFiles;
    }

    public List<FileInfo> getSubfolders() {
        return subfolders;
    }

    public void setSubfolders(List<FileInfo> subfolders) {
        this.subfolders = subfolders;
    }

    public List<FileInfo> getAppsFiles() {
        return appsFiles;
    }

    public void setAppsFiles(List<FileInfo> appsFiles) {
        this.appsFiles = appsFiles;
    }

    public List<FileInfo> getAppsDataFiles() {
        return appsDataFiles;
    }

    public void setAppsDataFiles(List<FileInfo> appsDataFiles) {
        this.appsDataFiles = appsDataFiles;
    }
}
