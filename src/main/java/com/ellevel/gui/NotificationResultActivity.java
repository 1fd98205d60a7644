/*
 * Shows a screen whose text view displays the string passed under the "message" extra of the
 * launching intent, leaving the layout's text unchanged when the intent has no extras.
 */
package com.ellevel.gui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ellevel.R;

public class NotificationResultActivity extends Activity {

	Bundle extras;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.notification_result);
	
		TextView notificationResultMessage = (TextView) findViewById(R.id.notificationResultMessage);
		
		Bundle extras = getIntent().getExtras();
		this.extras = extras;
		if(extras != null) {		
			notificationResultMessage.setText(extras.getString("message"));		
		}
	}
}
