/*
 * Application subclass that installs MultiDex, then on creation keeps static Resources and Context
 * references and creates the shared registry, initializer and session.
 */
package com.obvivo.yosi;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

    private a libraryHelper;

    /**
     * Null until onCreate runs.
     */
    private static Resources resources;
    private static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after super so classes in secondary dex files can load before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        libraryHelper = a.a;

        // keep reference to resource object
        resources = getResources();

        appContext = getApplicationContext();

        // touch the shared instances so they are created at startup
        AppRegistry registry = AppRegistry.Holder.INSTANCE;
        AppInitializer.init(this);
        AppSession session = AppSession.Holder.INSTANCE;
    }
}
