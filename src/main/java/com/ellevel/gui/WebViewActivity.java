package com.ellevel.gui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.ellevel.R;

/**
 * Shows the HTML preview page of a backup category, whose file:// address is the extra "web_preview".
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
		webView.getSettings().setAllowFileAccess(true);
		webView.loadUrl(html == null ? "" : html);
	}
}
