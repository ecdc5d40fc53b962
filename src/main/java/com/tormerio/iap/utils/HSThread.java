package com.tormerio.iap.utils;

import android.os.HandlerThread;

/**
 * A named HandlerThread that is running once made, so callers can post to its looper at once.
 */
public class HSThread extends HandlerThread {

    public HSThread(String name) {
        super(name);
        // The thread is already started here; calling start again would throw
        // IllegalThreadStateException.
        start();
    }

    public void destroy() {
        quit();
    }
}
