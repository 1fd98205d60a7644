/*
 * When the screen is created, shows the five FAQ string resources in order in one text view, with
 * a blank line between each pair.
 */
package com.ellevel.gui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ellevel.R;

public class FaqView extends Activity {

    private TextView text;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.faq);

        text = (TextView) findViewById(R.id.faqText);

        String faq1 = getString(R.string.faq1);
        String faq2 = getString(R.string.faq2);
        String faq3 = getString(R.string.faq3);
        String faq4 = getString(R.string.faq4);
        String faq5 = getString(R.string.faq5);

        // Four "\n\n" separators join five entries, and none follows the last.
        String result = faq1 + "\n\n" + faq2 + "\n\n" + faq3 + "\n\n" + faq4 + "\n\n" + faq5;
        text.setText(result);

    }

}
