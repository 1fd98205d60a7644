package com.ellevel.cloud.nextcloud;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class NextCloudActivity extends Activity {


    private View rootView;


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
