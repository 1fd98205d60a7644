/*
 * Contract for app backup and restore: packing an app or its data into a zip, unpacking data, root
 * APK install, bulk push, count, listing and errors.
 */
package com.ellevel.dao;

import com.ellevel.model.App;

import java.util.ArrayList;
import java.util.List;

public interface AppsDAO {

    String copyAndPackApp(App app, String zipPath);

    String copyAndPackAppData(App app, String zipPath);

    String unpackAndCopyAppData(String filePath, String pkg);

    boolean installAPKAsRoot(String source);

	public int push(List<App> apps);

	public int getAmount();

	public ArrayList<App> get();

    public String getErrors();

    public void setErrors(String errors);
}
