/*
 * Boots the app's launcher activity under Robolectric, runs the services it starts, then prints
 * every row of its list. start() resolves and sets up the activity and then calls
 * runStartedServices(), which pops queued service intents one at a time and idles all loopers
 * after each, so work that a service starts or sends is handled before the next intent. The list
 * is read only after that loop ends.
 */
package com.obvivo.yosi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * The README's start command: Robolectric is the host. Launches the app's launcher activity as the
 * launcher would, runs the services it starts as Android would, and prints the rows it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAudioScreen {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is null when the manifest declares no launcher activity, and then the next
        // statement throws NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, postCreate, resume and visible, as a
        // real launch would.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        runStartedServices();
        ListView list = activity.findViewById(R.id.audio223012_list);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItemAtPosition(i));
        }
    }

    /**
     * The host's part, which Robolectric leaves out: each service intent that was started runs in
     * its service, one instance a service, until none is left; then their broadcasts are delivered.
     */
    static void runStartedServices() throws ClassNotFoundException {
        Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        int startId = 0;
        idleAll();
        // Each pass pops one queued intent, so an intent queued by a service's own work during
        // idleAll() is still picked up. The loop ends only when the queue is empty.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idleAll()) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                // A controller is created only on the first intent for a class name; later intents
                // reuse that instance.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, service);
            }
            // Start ids run 1, 2, 3… across all services, with flags always 0.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Lets the services' worker threads finish their work, then the main thread take what they sent. */
    static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The main looper is skipped here and idled last, so that it handles what the worker
            // loopers post to it.
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
