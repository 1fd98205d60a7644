package com.ellevel.utils;

import android.content.ContentProviderResult;
import android.net.Uri;

/**
 * Helpers for the results of ContentResolver.applyBatch.
 */
public class UtilsContentProvider {

	/**
	 * The uri of the raw contact that the first operation of the batch inserted, or null.
	 */
	public static Uri getRawContactUri(ContentProviderResult[] results) {
		if (results == null || results.length == 0) {
			return null;
		}
		return results[0].uri;
	}
}
