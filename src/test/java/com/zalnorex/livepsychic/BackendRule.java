/*
 * A JUnit rule around each test. before starts a new Backend, points the app's base URL property
 * at it and gives the device an ANDROID_ID. after runs what is left on the main looper and closes
 * the backend. The property must be set before the app builds its API client, which reads it only
 * once. The static waits mix looper idling with real sleeps, because requests run on other
 * threads.
 */
package com.zalnorex.livepsychic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.zalnorex.livepsychic.backend.Backend;
import com.zalnorex.livepsychic.shared.AppModule;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** A fresh backend replacement for each test, with the app pointed at it. */
public class BackendRule extends ExternalResource {

    /**
     * Public so that tests can register answers on it.
     */
    public Backend backend;

    @Override
    protected void before() throws Throwable {
        backend = Backend.start();
        // AppModule reads this when the singleton API client is first built.
        System.setProperty(AppModule.BASE_URL_PROPERTY, backend.url());
        // A device has an ANDROID_ID (the app injects it); Robolectric's settings start without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
    }

    @Override
    protected void after() {
        // Runs what a test's last tap left posted, such as ButterKnife re-enabling clicks app-wide.
        shadowOf(Looper.getMainLooper()).idle();
        backend.close();
    }

    /** Makes the backend answer the endpoint with a server error. */
    public void serverError(String endpoint) {
        backend.register(endpoint, fields -> {
            throw new Backend.HttpError(500, "Down");
        });
    }

    /** Runs the main looper until the condition holds, while the app's requests go on in the background. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is 30 s of wall time. The condition is checked after each idle, so a
        // condition that already holds returns after a single idle.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("condition not reached in 30 s");
            }
            try {
                // The sleep gives background threads time to post their answers to the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turned into a test failure, so the method needs no throws clause.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper until every request the app has started is answered and handled: each runs on
     * its own Rx new thread, which ends once its answer is handed to the main looper (or it is cancelled).
     */
    public static void idleUntilAnswered() {
        // Relies on RxJava naming its new-thread scheduler threads with this prefix. Work on any
        // other scheduler is not waited for.
        idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("RxNewThreadScheduler-")));
        // One more idle runs whatever the last thread posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
