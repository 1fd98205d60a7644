package com.ellevel.kitkat;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Headless service for the respond-via-message action ("reply with a message" to an incoming
 * call), which a default SMS app must provide. It sends the text to the number in the intent
 * data and stops.
 */
public class RespondViaMessageService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())) {
            Uri uri = intent.getData();
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (uri != null && !TextUtils.isEmpty(text)) {
                String recipient = uri.getSchemeSpecificPart();
                if (!TextUtils.isEmpty(recipient)) {
                    SmsManager.getDefault().sendTextMessage(recipient, null, text, null, null);
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
