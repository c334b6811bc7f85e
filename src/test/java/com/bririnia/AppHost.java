/*
 * JUnit rule that acts as the device around each test. before starts the StubServer on fixed local
 * ports and grants the phone and location permissions; after stops the server and destroys every
 * activity still alive, along with ExService if it was started. In between, device sets the
 * telephony id, and launch starts Bienvenu, follows the activities it opens one by one and starts
 * the service the last one asks for. runFor drives the main looper while background threads work,
 * so tests call it after any step that waits on the server or a timer.
 */
package com.bririnia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.bririnia.controler.Bienvenu;
import com.bririnia.controler.ExService;
import com.bririnia.controler.MainControleur;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import server.StubServer;

/**
 * The host's part (Android's, here Robolectric's): runs the server replacement, gives the device
 * its id, launches Bienvenu and starts each activity and service that the app asks for.
 */
public class AppHost extends ExternalResource {

    /**
     * Device ids the tests log in as.
     */
    public static final String AMINE = "351234000000001";
    public static final String SARRA = "351234000000002";
    public static final String MEHDI = "351234000000005";

    public StubServer server;
    public ServiceController<ExService> service;
    /** The simple names of the activities started, in order. */
    public final List<String> opened = new ArrayList<>();
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Passed to StubServer as its update flag; MainScreenTest passes "yes" and expects the update
     * dialog, while the other tests pass "no".
     */
    private final String update;

    public AppHost(String update) {
        this.update = update;
    }

    @Override
    public void before() throws Exception {
        // LaunchTest expects 18092 back as the stored event port, and MapTest writes positions
        // straight to it.
        server = new StubServer("stubs/server/users.txt", 18090, 18091, 18092, update,
                "Nouvelle version disponible", "Bienvenue !");
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public void device(String imei) {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(imei);
    }

    /** Launches Bienvenu and follows the activities it opens, until MainControleur or a screen that stays. */
    public Activity launch() throws Exception {
        Activity activity = start(new Intent(RuntimeEnvironment.getApplication(), Bienvenu.class));
        // At most two hops: Bienvenu to LoginProgresse to MainControleur on a first launch, or
        // Bienvenu straight to MainControleur once subscribed; the loop ends early once
        // MainControleur is reached.
        for (int i = 0; i < 2 && !(activity instanceof MainControleur); i++) {
            Intent next = null;
            // Polls up to 50 times at 100 ms, about five seconds in all, for the next activity,
            // which lets the login request finish.
            for (int wait = 0; next == null && wait < 50; wait++) {
                runFor(100);
                next = shadowOf(activity).getNextStartedActivity();
            }
            // Nothing was started, as after a failed login, so the current screen is returned as
            // the one that stays.
            if (next == null) {
                return activity;
            }
            activity = start(next);
        }
        // Only the last activity is asked for a started service; startCommand runs onStartCommand,
        // so the service reads the account and asks for GPS updates.
        Intent serviceIntent = shadowOf(activity).getNextStartedService();
        if (serviceIntent != null) {
            service = Robolectric.buildService(ExService.class, serviceIntent).create().startCommand(0, 1);
        }
        return activity;
    }

    public MainControleur main(String imei) throws Exception {
        device(imei);
        MainControleur main = (MainControleur) launch();
        // 2000 ms lets MainControleur's first server calls and timer runs deliver their results
        // before the test looks at the screen.
        runFor(2000);
        return main;
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws Exception {
        // Turns the component's class name back into a class so Robolectric can build the
        // activity; setup takes it through create, start and resume and makes it visible.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        // Kept so that after can destroy it, and recorded by name in opened for the routing
        // checks.
        started.add(controller);
        opened.add(cls.getSimpleName());
        return controller.get();
    }

    /** Lets the timers and background tasks run, handing their results to the main thread. */
    public static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // idle runs what is queued on the main looper, and the sleep gives background threads time
        // to post their results; the final idle picks up anything posted during the last pause, so
        // even 0 ms idles twice.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void after() {
        try {
            server.stop();
        } catch (Exception e) {
            // already stopped by the test
        }
        for (ActivityController<?> controller : started) {
            // Activities that are already destroyed are skipped; the rest go through pause, stop
            // and destroy, and MainScreenTest counts on this to see the timer threads end.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        if (service != null) {
            service.destroy();
        }
    }
}
