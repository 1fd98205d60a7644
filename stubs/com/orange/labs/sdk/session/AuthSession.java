// Stand-in for the Orange cloud SDK (com.orange.labs.sdk, not served). Sign-in part: startAuthentication()
// links the account at once (no Orange page is shown) and remembers it in the app's preference file
// "orange_standin" until unlink(); checkAuthentication() answers success while it is linked. The account's
// cloud is the folder named by the system property "ellevel.orange.dir" (default
// <java.io.tmpdir>/ellevel-orange). Client id and secret are kept as given.
package com.orange.labs.sdk.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.orange.labs.sdk.OrangeListener;
import com.orange.labs.sdk.exception.OrangeAPIException;

import java.io.File;

public class AuthSession {
	public static final String ROOT_PROPERTY = "ellevel.orange.dir";
	private static final String PREFS = "orange_standin";
	private static final String LINKED = "linked";

	private final Context context;
	private final String clientId;
	private final String clientSecret;
	private final String redirectUri;

	public AuthSession(Context context, String clientId, String clientSecret, String redirectUri) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public Context getContext() {
		return context;
	}

	public File getRootFolder() {
		String dir = System.getProperty(ROOT_PROPERTY);
		File root = dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "ellevel-orange");
		root.mkdirs();
		return root;
	}

	public boolean isLinked() {
		return prefs().getBoolean(LINKED, false);
	}

	public void startAuthentication() {
		prefs().edit().putBoolean(LINKED, true).commit();
	}

	public void unlink() {
		prefs().edit().putBoolean(LINKED, false).commit();
	}

	public void checkAuthentication(OrangeListener.Success<String> success, OrangeListener.Error error) {
		if (isLinked()) {
			success.onResponse("linked");
		} else {
			error.onErrorResponse(new OrangeAPIException("not linked"));
		}
	}
}
