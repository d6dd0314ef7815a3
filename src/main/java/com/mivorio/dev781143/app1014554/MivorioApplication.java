/*
 * Hands NetworkUtil its context as the app starts, before any network query runs.
 */
package com.mivorio.dev781143.app1014554;

import android.app.Application;

public class MivorioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.setContext(this);
    }

}
