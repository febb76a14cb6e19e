/*
 * Stands in for the Android system in the tests: it runs each service class as a single in-process
 * instance and records the local broadcasts that match the actions given to it. start creates a
 * service once and after that only calls onStartCommand. runUntil idles the main looper over and
 * over, so posted work and broadcasts are delivered, and starts any service the app asked for,
 * until a condition holds or 15 seconds pass. received reads back the recorded broadcasts by
 * action.
 */
package com.daldavan.djtiktok.djremix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part in the tests: runs the services the app starts, one instance per class, and
 * records the local broadcasts of the given actions.
 */
final class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * There is one instance per service class, so later starts reach the same object, as with a
     * running service.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * The counter is shared across all services and raised before each start, so every
     * onStartCommand gets a new id.
     */
    private int startId;

    Host(String... actions) throws Exception
    {
        // The broadcast manager is a process singleton: a new test gets a new one, as a new process would.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Without this reset the singleton would keep the receivers registered by earlier tests.
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(action);
        }
        // An intent filter without categories rejects intents that carry any, so adding the
        // default category lets such broadcasts be recorded too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    <T extends Service> T start(Class<T> serviceClass, Intent intent)
    {
        Service service = services.get(serviceClass);
        if (service == null)
        {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        service.onStartCommand(intent, 0, ++startId);
        return serviceClass.cast(service);
    }

    /** Delivers broadcasts and starts the services the app asked for until done holds. */
    void runUntil(BooleanSupplier done) throws Exception
    {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null)
            {
                // One pending start request is taken per turn and run through start, which loads
                // the class named in the intent's component.
                start(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next);
            }
            else
            {
                // When there is nothing to start, a short sleep lets background threads progress
                // before the next check.
                Thread.sleep(5);
            }
        }
    }

    List<Intent> received(String action)
    {
        List<Intent> result = new ArrayList<Intent>();
        for (Intent intent : broadcasts)
        {
            // Arrival order is kept, and a new list is returned on each call.
            if (intent.getAction().equals(action))
            {
                result.add(intent);
            }
        }
        return result;
    }
}
