/*
 * Pairs a backup file name with a label built once at construction: the given text, a space, then
 * Utils.getDateFromBackupFile of that name.
 */
package com.ellevel.gui;

import com.ellevel.utils.Utils;

public class FileLabelItem {

    public String file;
    public String label;

    public FileLabelItem(String f, String l) {
        this.file = f;
        this.label = l + " " + Utils.getDateFromBackupFile(f);
    }
}
