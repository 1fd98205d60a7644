package com.ellevel.cloud.orange;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of one listing: root backup files, subfolder entries, and the files inside the apps and
 * appsData folders.
 */
public class FolderListing {
    List<FileEntry> rootFiles = new ArrayList<FileEntry>();
    List<FileEntry> subfolders = new ArrayList<FileEntry>();
    List<FileEntry> appsFiles = new ArrayList<FileEntry>();
    List<FileEntry> appsDataFiles = new ArrayList<FileEntry>();

    /**
     * Returns the live list; ListFilesTask adds entries to it directly. Lists start empty.
     */
    public List<FileEntry> getRootFiles() {
        return rootFiles;
    }

    public void setRootFiles(List<FileEntry> rootFiles) {
        this.rootFiles = rootFiles;
    }

    public List<FileEntry> getSubfolders() {
        return subfolders;
    }

    public void setSubfolders(List<FileEntry> subfolders) {
        this.subfolders = subfolders;
    }

    public List<FileEntry> getAppsFiles() {
        return appsFiles;
    }

    public void setAppsFiles(List<FileEntry> appsFiles) {
        this.appsFiles = appsFiles;
    }

    public List<FileEntry> getAppsDataFiles() {
        return appsDataFiles;
    }

    public void setAppsDataFiles(List<FileEntry> appsDataFiles) {
        this.appsDataFiles = appsDataFiles;
    }
}
