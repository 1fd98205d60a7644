package com.ellevel.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/***
 * Logs uncaught exceptions, restarts the service and kills the process.
 */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Context m_context;

    public static void attach(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(context));
    }

    /**
     * Constructs this exception handler.
     * @param context context used to restart the service
     */
    private MyUncaughtExceptionHandler(Context context) {
    	m_context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        System.out.println("UncaughtException: " + exception);
        Utils.log2File("UncaughtException: ", exception);

		Intent serviceIntent = new Intent("com.ajas.autobid.gui.AutoBidService");
		if (Build.VERSION.SDK_INT >= 11) {
			Utils.addIncludeStoppedPacksFlag(serviceIntent);
		}
		m_context.startService(serviceIntent);

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);

    }
}
