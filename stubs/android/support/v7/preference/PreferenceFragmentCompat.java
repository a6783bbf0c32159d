// Stand-in for the support library's shrunk preference fragment, which can't be had here (the
// published one has no a()): only the member that AndromoPreferencesFragment overrides.
package android.support.v7.preference;

import android.app.Fragment;

/**
 * This stub extends the platform android.app.Fragment, unlike the support library's class, which
 * extends the support v4 Fragment.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    public abstract void a();
}
