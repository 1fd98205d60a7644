// Stand-in for the Microsoft Live SDK (com.microsoft.live, not served; the Live Connect service is gone).
// Sign-in part: login() reports the account connected (no Microsoft page is shown) and remembers it in the
// app's preference file "live_standin" until logout(); initialize() reports CONNECTED while it is remembered.
// The account's OneDrive is the folder named by the system property "ellevel.onedrive.dir" (default:
// <java.io.tmpdir>/ellevel-onedrive).
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class LiveAuthClient {
	public static final String ROOT_PROPERTY = "ellevel.onedrive.dir";
	private static final String PREFS = "live_standin";
	private static final String SIGNED_IN = "signed_in";

	private final Context context;
	private final String clientId;

	public LiveAuthClient(Context context, String clientId) {
		this.context = context;
		this.clientId = clientId;
	}

	static File getRootFolder() {
		String dir = System.getProperty(ROOT_PROPERTY);
		File root = dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "ellevel-onedrive");
		root.mkdirs();
		return root;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void initialize(Iterable<String> scopes, LiveAuthListener listener) {
		if (prefs().getBoolean(SIGNED_IN, false)) {
			listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(getRootFolder(), scopes), null);
		} else {
			listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null);
		}
	}

	public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
		prefs().edit().putBoolean(SIGNED_IN, true).commit();
		listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(getRootFolder(), scopes), null);
	}

	public void logout(LiveAuthListener listener) {
		prefs().edit().putBoolean(SIGNED_IN, false).commit();
		listener.onAuthComplete(LiveStatus.UNKNOWN, null, null);
	}
}
