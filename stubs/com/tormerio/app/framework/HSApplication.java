// Stand-in for the maker's framework (not served by any registry): the application class that
// hands out the running application as the context.
package com.tormerio.app.framework;

import android.app.Application;
import android.content.Context;

public class HSApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
