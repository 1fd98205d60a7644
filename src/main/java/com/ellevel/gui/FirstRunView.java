/*
 * Shows a web page in a portrait-locked activity, chosen by the boolean extras "help", "about" and
 * "pp". They are checked in that order, and the first-run page loads when none of them is set. A
 * long press on the page closes the activity. If the layout has no web view, the resulting
 * NullPointerException finishes the activity before it is used.
 */
package com.ellevel.gui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.ellevel.R;

public class FirstRunView extends Activity 
{
	//Variables
	private WebView myWebView;
	boolean isHelp;
	boolean isAbout;
	boolean isPp;

	@Override
	protected void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.firstrunweb);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // get any values sent in to the activity
		Bundle extras = getIntent().getExtras(); 
		// With no extras, all three flags keep their default false, so the first-run branch runs.
		if (extras != null) 
		{
			isHelp = extras.getBoolean("help");
			isAbout = extras.getBoolean("about");
			isPp = extras.getBoolean("pp");
		}

		try
		{
	        myWebView = (WebView)findViewById(R.id.webview);

			if (isHelp)
			{
				setTitle(R.string.HelpLbl);
				myWebView.loadUrl(getResources().getString(R.string.helpMsg));
			}
			else if (isAbout)
			{
				setTitle(R.string.about);
				myWebView.loadUrl("file:///android_asset/about_en.html"); // this needs to be dependent on language !!!
			}
			else if (isPp)
			{
				setTitle(R.string.privacyPolicy);
				// This loads the same asset as the about page, and the URL fragment jumps to the
				// element named "privacy" in it.
				myWebView.loadUrl("file:///android_asset/about_en.html#privacy");
			}
			else
			{
				// assumes "else" is the first run
				myWebView.loadUrl(getResources().getString(R.string.firstRunMsg));
			}

			setListeners();
		}
		catch (NullPointerException ex)
		{
			finish();
		}
	}
	
	private void setListeners()
	{
		myWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) 
			{
				finish();
				return true;
			}
		});
	}
}
