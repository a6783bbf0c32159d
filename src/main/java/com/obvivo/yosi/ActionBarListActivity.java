/*
 * Abstract base for list screens: an AndromoActivity whose subclasses handle adapter-view item
 * clicks.
 */
package com.obvivo.yosi;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
