package com.ellevel.gui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.ellevel.R;
import com.ellevel.utils.Utils;

/**
 * Shows the HTML preview of a backup category (extra "web_preview"). Pictures the preview names by
 * relative path are looked up in the attachments folder.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firstrunweb);

		String html = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			html = extras.getString("web_preview");
		}
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadDataWithBaseURL("file://" + Utils.getAttachmentsDirectory(this), html == null ? "" : html,
				"text/html", "utf-8", null);
	}
}
