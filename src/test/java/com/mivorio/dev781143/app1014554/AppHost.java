package com.mivorio.dev781143.app1014554;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for a screen under Robolectric: AudioService and the cache service are
 * there to be bound, and every intent a service is started with is handed to that service, as
 * the system would; an IntentService handles it on the calling thread. Robolectric also lists the
 * screen's binds of AudioService and AudioCacheService as starts; each service takes that START as
 * a plain start.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * The action of every intent handed to a service, in order.
     */
    final List<String> actions = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();

    AppHost() throws Exception {
        close();
        // AudioService binds the cache service as it is created.
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // The screen binds it with its START action.
        Intent cacheStart = new Intent("com.mivorio.dev781143.app1014554.AudioCache.action.START",
                null, app, AudioCacheService.class);

        services.put(AudioCacheService.class.getName(), cacheService);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(cacheIntent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(cacheStart));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class.getName(), audioService);
        // Robolectric lists a bound intent among the started ones; that bind is done.
        shadowOf(app).clearStartedServices();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    /**
     * LocalBroadcastManager is one per process, and Robolectric keeps it from test to test: each
     * test's screens get a new one, so no other test's receivers hear them.
     */
    static void close() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");

        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Runs the main thread and the started services until neither has anything left to do.
     */
    void run() throws Exception {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();

            Intent intent = shadowOf(app).getNextStartedService();

            if (intent == null) {
                return;
            }

            deliver(intent);
        }
    }

    @SuppressWarnings("unchecked")
    void deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();

        actions.add(intent.getAction());

        Service service = services.get(name);

        if (service == null) {
            service = Robolectric.buildService((Class<Service>) Class.forName(name), intent)
                    .create().get();
            services.put(name, service);
        }

        if (service instanceof IntentService) {
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);

            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * A long press on the row, then a tap on the context menu's entry.
     */
    static void chooseFromContextMenu(Audio574599 screen, int row, String entry) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        if (!rows.getChildAt(row).performLongClick()) {
            throw new AssertionError("No context menu on row " + row);
        }
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int index = 0; index < entries.getCount(); ++index) {
            if (entry.equals(entries.getItemAtPosition(index).toString())) {
                entries.performItemClick(entries.getChildAt(index), index, index);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No entry " + entry);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int wait = 0; wait < 500; ++wait) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out");
    }
}
