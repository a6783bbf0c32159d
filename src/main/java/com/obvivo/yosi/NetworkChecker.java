/*
 * Asks the system connectivity service through the registry's application context, so
 * AppInitializer.init must run first.
 */
package com.obvivo.yosi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether a network can be used, for code that has no Context of its own. */
final class NetworkChecker {

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                AppRegistry.Holder.INSTANCE.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as unavailable.
        return info != null && info.isConnected();
    }
}
