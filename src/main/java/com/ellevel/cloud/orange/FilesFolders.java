/*
 * Holds the result of one cloud listing: the root's backup files, its subfolders, and the files in
 * the apps and appsData folders. Each list starts empty. The setters can replace a list with any
 * value, including null, which DownloadBackups checks for apps and appsData.
 */
package com.ellevel.cloud.orange;

import java.util.ArrayList;
import java.util.List;

public class FilesFolders {
	
	List<FileInfo> backups = new ArrayList<FileInfo>();
	List<FileInfo> subFolders = new ArrayList<FileInfo>();
	List<FileInfo> apps = new ArrayList<FileInfo>();
	List<FileInfo> appsData = new ArrayList<FileInfo>();
	
	public List<FileInfo> getBackups() {
		return backups;
	}
	public void setBackups(List<FileInfo> backups) {
		this.backups = backups;
	}
	public List<FileInfo> getSubFolders() {
		return subFolders;
	}
	public void setSubFolders(List<FileInfo> subFolders) {
		this.subFolders = subFolders;
	}
	public List<FileInfo> getApps() {
		return apps;
	}

	public void setApps(List<FileInfo> apps) {
		this.apps = apps;
	}

	public List<FileInfo> getAppsData() {
		return appsData;
	}

	public void setAppsData(List<FileInfo> appsData) {
		this.appsData = appsData;
	}

}
