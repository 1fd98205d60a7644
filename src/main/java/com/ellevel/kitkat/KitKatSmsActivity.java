/*
 * Shows the activity_kit_kat_sms layout when the screen is created and holds no other logic or
 * state.
 */
package com.ellevel.kitkat;

import android.app.Activity;
import android.os.Bundle;

import com.ellevel.R;

public class KitKatSmsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kit_kat_sms);
    }

}
