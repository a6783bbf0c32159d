/*
 * Robolectric checks of app start-up, the preferences fragment and the header image's sizing. Each
 * test builds what it needs by itself, so the tests share no state.
 */
package com.obvivo.yosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartsWithMultiDexAndFillsTheRegistry() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AndromoApplication);
        // The first MultiDex log line shows the install ran during start-up, and the registry must
        // hold this same Application object.
        assertEquals("Installing application", ShadowLog.getLogsForTag("MultiDex").get(0).msg);
        assertSame(app, AppRegistry.Holder.INSTANCE.context);
    }

    @Test
    public void preferencesFragmentAttachesToTheScreenAndShows() {
        Audio223012 activity = Robolectric.buildActivity(Audio223012.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow adds the fragment synchronously, so its activity and resumed state can be
        // checked right away.
        activity.getFragmentManager().beginTransaction().add(fragment, "preferences").commitNow();
        assertSame(activity, fragment.getActivity());
        assertTrue(fragment.isAdded() && fragment.isResumed() && !fragment.isHidden());
    }

    @Test
    public void headerImageKeepsItsAspectRatioWithinThreeTenthsOfTheScreen() {
        Audio223012 activity = Robolectric.buildActivity(Audio223012.class).setup().get();
        View root = activity.findViewById(R.id.audio223012_root);
        View header = activity.findViewById(R.id.audio223012_header);
        // Measured again now that the reference view has a size: its first measure had none.
        header.forceLayout();
        header.measure(MeasureSpec.makeMeasureSpec(root.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(root.getMeasuredHeight(), MeasureSpec.AT_MOST));
        // The height is capped at three tenths of the root: a root measured at 800 px tall gives a
        // header 240 px tall.
        assertEquals(Math.round(root.getMeasuredHeight() * 0.3), header.getMeasuredHeight());
        // the placeholder is 320 by 180
        assertEquals(header.getMeasuredHeight() * 320 / 180.0, header.getMeasuredWidth(), 1);
        // The width follows the 320:180 ratio to within one pixel of rounding, so 240 px high
        // gives about 426.7 and passes as 426 or 427; the header must also fit inside the root.
        assertTrue(header.getMeasuredWidth() < root.getMeasuredWidth());
    }
}
