/*
 * Keeps one process-wide application context in a singleton made on first use; AppInitializer
 * writes it, and AudioCacheMap and NetworkChecker read it.
 */
package com.obvivo.yosi;

import android.content.Context;

/** Holds the application context for code that has none of its own. */
final class AppRegistry {

    /** Set by AppInitializer.init; the application context, so it lives as long as the process. */
    Context context;

    /** The holder class is loaded, and the instance made, on first use. */
    static final class Holder {
        static final AppRegistry INSTANCE = new AppRegistry();
    }
}
