/*
 * Shows one long toast with the title and the message on separate lines; a Toast needs a thread
 * with a Looper, which the main thread provides.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the licence notice to the user; posted to the main thread.
 */
public class LicenseNoticeTask implements Runnable {
    private final Context context;
    private final String title;
    private final String message;

    public LicenseNoticeTask(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
