/*
 * Preference fragment that overrides a() with an empty final body.
 */
package com.obvivo.yosi;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void a() {
    }

}
