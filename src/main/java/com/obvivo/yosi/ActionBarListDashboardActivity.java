/*
 * Abstract DashboardActivity base whose subclasses handle adapter-view item clicks.
 */
package com.obvivo.yosi;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
