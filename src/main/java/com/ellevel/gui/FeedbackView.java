package com.ellevel.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ellevel.R;
import com.ellevel.utils.Utils;

/**
 * Asks the user for feedback and opens a mail app with the app version and the device details
 * filled in. Opened from the menu, and once by MainActivity after several runs (extra
 * "support_showed"), where it asks for support instead.
 */
public class FeedbackView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		boolean support = getIntent().getBooleanExtra("support_showed", false);
		TextView text = (TextView) findViewById(R.id.feedbackText);
		text.setText(support ? R.string.feedbackSupportText : R.string.feedbackText);

		Button send = (Button) findViewById(R.id.feedbackSend);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.feedback)
						+ " (" + Utils.getBymVersion(FeedbackView.this) + ")");
				intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + Utils.getDeviceInfo());
				try {
					startActivity(Intent.createChooser(intent, getString(R.string.feedback)));
				} catch (ActivityNotFoundException e) {
					Utils.showOKDialog(FeedbackView.this, getString(R.string.error), getString(R.string.feedbackNoMailApp));
				}
			}
		});
	}
}
