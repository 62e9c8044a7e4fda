package com.quavitro.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.quavitro.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Android system's part that Robolectric leaves out, for the start and the tests: the
 * manifest's content providers installed, the public Music and Movies folders under external
 * storage as on a device, started services created and run, stopped ones destroyed, and the Dart
 * half of the channels. As a JUnit rule it ends the process after each test: singletons that
 * would outlive it in the same JVM are cleared.
 */
public class Host extends ExternalResource {
    /**
     * The console's and tests' channel names ("to_native", "adblock") are appended to this prefix.
     */
    public static final String CHANNEL_PREFIX = "app.sarki.evreni/";

    public Application app;
    public ActivityController<MainActivity> activity;
    /** Services started and stopped, in order, for the start's console. */
    public final List<String> serviceLog = Collections.synchronizedList(new ArrayList<>());
    /** Every call Java made out to Dart: [channel, method, arguments]. */
    public final List<Object[]> toDart = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keyed by service class, so each class has at most one running instance. Starting it again
     * runs only onStartCommand. Insertion order is kept.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Start ids count up from 1 across all services for the whole process.
     */
    private int startId = 1;

    @Override
    protected void before() {
        start(RuntimeEnvironment.getTempDirectory().create("storage"));
    }

    @Override
    protected void after() {
        endProcess();
    }

    /** Starts the app with external storage at the given folder, then launches MainActivity. */
    public void start(Path storage) {
        app = RuntimeEnvironment.getApplication();
        // Both the storage root and the public folders are set to the same folder, so Music and
        // Movies land under it. The state is mounted so the app treats the storage as usable.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Installed before the first activity, so ProcessLifecycleOwner counts activity starts and
        // its ON_START reaches observers such as AppOpenManager.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, app.getPackageName() + ".lifecycle-process");
        // Every call Java makes to Dart is recorded, from whatever thread makes it.
        DartExecutor.dartHalf = (channel, call) -> toDart.add(new Object[] {channel, call.method, call.arguments});
        // What the application posted while it started runs before its first activity launches.
        pump();
        launch(new Intent(app, MainActivity.class));
    }

    /** Launches MainActivity as Android would: the one showing is paused, the new one resumes, then the old one stops. */
    public MainActivity launch(Intent intent) {
        // Only a resumed activity is paused and then stopped. After background() it is already
        // stopped and is left as is.
        ActivityController<MainActivity> showing = activity != null && activity.get().isResumed() ? activity : null;
        if (showing != null) showing.pause();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        if (showing != null) showing.stop();
        pump();
        return activity.get();
    }

    /** Dart calls METHOD on a channel (to_native or adblock); returns what Result.success got. */
    public Object call(String channel, String method, Object arguments) {
        AtomicReference<Object[]> reply = new AtomicReference<>();
        DartExecutor dart = activity.get().getFlutterEngine().getDartExecutor();
        // callNative returns false when nothing handles that channel.
        if (!dart.callNative(CHANNEL_PREFIX + channel, new MethodCall(method, arguments), result -> reply.set(new Object[] {result}))) {
            throw new IllegalArgumentException("no handler on " + channel);
        }
        // Allows 30 s of real time. Pumping every 2 ms runs replies that background threads post
        // to the main looper.
        long deadline = System.currentTimeMillis() + 30000;
        while (reply.get() == null) {
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException(method + " got no reply");
            pump();
            sleep(2);
        }
        return reply.get()[0];
    }

    /** Lets ms pass on the main looper, in step with real time, so background work goes on too. */
    public void waitFor(long ms) {
        // Runs in steps of 20 ms: waitFor(50) takes steps of 20, 20 and 10. Each step sleeps that
        // long in real time and advances the looper's clock by the same amount. A ms of 0 or less
        // does nothing.
        for (long left = ms; left > 0; left -= 20) {
            long step = Math.min(20, left);
            sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            pump();
        }
    }

    /** Lets time pass (see waitFor) until the condition holds; false when timeoutMs ran out first. */
    public boolean waitUntil(java.util.function.BooleanSupplier condition, long timeoutMs) {
        // Checks every 20 ms. One last check after the timeout counts a condition that came true
        // during the final step.
        for (long waited = 0; waited < timeoutMs; waited += 20) {
            if (condition.getAsBoolean()) return true;
            waitFor(20);
        }
        return condition.getAsBoolean();
    }

    /** Runs what is due on the main looper, and starts and stops services as the system would. */
    public void pump() {
        ShadowApplication system = shadowOf(app);
        boolean changed = true;
        // Repeats until a pass changes nothing, because a started service may post work or start
        // and stop other services.
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = system.getNextStartedService()) != null) {
                changed = true;
                startService(intent);
            }
            while ((intent = system.getNextStoppedService()) != null) {
                changed = true;
                stopService(intent);
            }
            // Iterates over a copy, because destroy removes entries from services.
            for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    changed = true;
                    destroy(service);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        // A service the manifest does not declare is logged but never created.
        if (app.getPackageManager().resolveService(intent, 0) == null) {
            serviceLog.add("service not found: " + intent.getComponent().getClassName());
            return;
        }
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) {
                // Created only on the first start. A running service keeps its instance.
                service = Robolectric.buildService(type, intent).create();
                services.put(type, service);
            }
            serviceLog.add("service started: " + type.getName() + " " + describe(intent));
            service.withIntent(intent).startCommand(0, startId++);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void stopService(Intent intent) {
        for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
            if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                destroy(service);
            }
        }
    }

    private void destroy(ServiceController<? extends Service> service) {
        // Removed from the map first, so a later start of the same class creates a new instance.
        services.remove(service.get().getClass());
        service.destroy();
        serviceLog.add("service stopped: " + service.get().getClass().getName());
    }

    /** The running service of that class, or null. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type);
        return service == null ? null : type.cast(service.get());
    }

    /** The arguments of every call of that method Java made to Dart. */
    public List<Object> sentToDart(String method) {
        List<Object> arguments = new ArrayList<>();
        synchronized (toDart) {
            for (Object[] call : toDart) if (call[1].equals(method)) arguments.add(call[2]);
        }
        return arguments;
    }

    /** A media button with that key code is pressed: the press reaches the registered receivers. */
    public void mediaButton(int keyCode) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        pump();
    }

    /** How many receivers are registered for that intent action. */
    public int receiversFor(String action) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(action)) count++;
        }
        return count;
    }

    /** The app leaves the foreground, as the system would move the process lifecycle. */
    public void background() {
        // ProcessLifecycleOwner sends ON_PAUSE and ON_STOP only 700 ms after the last activity
        // pauses and stops, so this waits 1000 ms.
        activity.pause().stop();
        waitFor(1000);
    }

    public void foreground() {
        // Restarting brings back the process's ON_START, which AppOpenManager answers.
        activity.restart().resume();
        pump();
    }

    /** Ends the process: what a new process would not have is cleared. */
    public void endProcess() {
        services.clear();
        activity = null;
        // The download service's progress thread ends once every task has; it must not outlive the process.
        for (int waited = 0; (Boolean) get(com.quavitro.download_manager.DownloadManager.class, "threadRunning") && waited < 10000; waited += 20) {
            sleep(20);
        }
        DartExecutor.dartHalf = null;
        set(com.quavitro.MainActivity.class, null, "messenger", null);
        set(com.quavitro.exo_player.ExoPlayerManager.class, null, "instance", null);
        set(com.quavitro.download_manager.DownloadQueue.class, null, "instance", null);
        set(com.quavitro.onesignal.NotificationDatabase.class, null, "instance", null);
        set(io.flutter.plugins.videoplayer.VideoPlayerInstance.class, null, "instance", null);
        ((Map<?, ?>) get(androidx.core.content.FileProvider.class, "sCache")).clear();
        set(com.quavitro.download_manager.DownloadManager.class, null, "threadRunning", false);
        // ProcessLifecycleOwner lives for the whole JVM. A fresh registry and zeroed counters make
        // the next test's first activity start send ON_START again. The two "sent" flags set to
        // true match a process that has no started activity.
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        set(ProcessLifecycleOwner.class, owner, "mRegistry", new LifecycleRegistry(owner));
        set(ProcessLifecycleOwner.class, owner, "mStartedCounter", 0);
        set(ProcessLifecycleOwner.class, owner, "mResumedCounter", 0);
        set(ProcessLifecycleOwner.class, owner, "mPauseSent", true);
        set(ProcessLifecycleOwner.class, owner, "mStopSent", true);
    }

    /**
     * Pass null as target for a static field.
     */
    static void set(Class<?> type, Object target, String name, Object value) {
        try {
            field(type, name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Class<?> type, String name) {
        try {
            // Reads static fields only.
            return field(type, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** An intent's action, data, type, package and extras, for the start's console. */
    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder("action=" + intent.getAction());
        if (intent.getData() != null) text.append(" data=").append(intent.getData());
        if (intent.getType() != null) text.append(" type=").append(intent.getType());
        if (intent.getPackage() != null) text.append(" package=").append(intent.getPackage());
        android.os.Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // An Intent nested in the extras is described recursively, in brackets.
                text.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return text.toString();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
