/*
 * Stores the application context in the shared registry; this must run before any code reads
 * AppRegistry's context, or that code gets null.
 */
package com.obvivo.yosi;

import android.content.Context;

/** Fills the registry when the application starts. */
final class AppInitializer {

    static void init(Context context) {
        // The application context, not the caller's, so no activity is kept alive by the registry.
        AppRegistry.Holder.INSTANCE.context = context.getApplicationContext();
    }
}
