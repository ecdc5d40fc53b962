/*
 * Keeps one lazily created background thread named "IAPDBThread", built by double-checked locking
 * on HSThread.class. Clearing the field in destroy lets the next getInstance call build a fresh
 * thread.
 */
package com.tormerio.iap.utils;

public class IAPDBThreadManager extends HSThread{

    private static volatile IAPDBThreadManager instance;

    public static IAPDBThreadManager getInstance() {
        if (instance == null) {
            synchronized (HSThread.class) {
                if (instance == null) {
                    instance = new IAPDBThreadManager();
                }
            }
        }
        return instance;
    }

    private IAPDBThreadManager() {
        super("IAPDBThread");
    }

    @Override
    public void destroy() {
        super.destroy();
        instance = null;
    }
}
