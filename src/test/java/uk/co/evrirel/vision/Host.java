package uk.co.evrirel.vision;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import uk.co.evrirel.vision.ar.ARTrackableManager;
import uk.co.evrirel.vision.model.Data;
import uk.co.evrirel.vision.server.VisionServer;
import uk.co.evrirel.vision.ws.DownloadIndexService;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;
import uk.co.evrirel.vision.ws.volley.RequestManager;

/**
 * What the Android host does for the app under Robolectric: the stand-in server for its remote
 * services, services started as they are asked for, and time passing on the main looper.
 */
public final class Host {

    /** The stand-in server's port, as the build points the app at it. */
    public static final int PORT = URI.create(System.getProperty("vision.soa.url")).getPort();

    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static int starts;

    private Host() {
    }

    /**
     * A new app process (the app's static state cleared, as Robolectric keeps it between tests),
     * the stand-in server, and external storage mounted as on a phone.
     */
    public static void start() throws IOException {
        SERVICES.clear();
        DownloadIndexService.forgetExecution();
        clear(ImageLoader.class, "sContext");
        clear(RequestManager.class, "sRequestQueue");
        ImageLoader.clearImageCache();
        Data.onDestroy();
        ARTrackableManager.onDestroy();
        VisionServer.start(PORT);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void clear(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs each service the app has asked to start, as Android would: a service still running
     * takes the new start on the same instance.
     */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> running = SERVICES.get(name);
            if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                try {
                    running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                SERVICES.put(name, running);
            }
            running.withIntent(intent).startCommand(0, SERVICES.size() + ++starts);
        }
    }

    /**
     * Lets the main looper run until the condition holds, checking it after each task, so that a
     * state lasting only between two tasks is seen; fails after 20 s. The clock moves on, in steps
     * shorter than a frame, only when no task is due.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            runStartedServices();
            long now = SystemClock.uptimeMillis();
            long next = main.getNextScheduledTaskTime().toMillis();
            if (!main.isIdle() && next <= now) {
                main.runOneTask();
                continue;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(next > now && next < now + 10 ? next - now : 10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
