/*
 * Keeps one ServiceController per service class, made at bind time or on its first started intent,
 * and a running start id per service instance so stopSelf with an id is judged as Android judges
 * it. The bound classes and their exact bind intents let settle tell a recorded bind from a real
 * start and keep bound services alive. A test calls start, acts, calls settle after each action,
 * may read screen, and must end with stop.
 */
package com.obtano.harishverma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtano.harishverma.standin.StandInHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Does the Android host's part for the app under Robolectric: starts the stand-in host, stands in
 * for the media decoder, binds the audio and cache services, builds the launcher activity and runs
 * the services the app starts (Robolectric only records those intents). Call from a Robolectric
 * test; the test thread is the main thread.
 */
public final class AppHost
{
    /** The duration the decoder stand-in reports for every source. */
    public static final int MEDIA_DURATION_MS = 3000;
    /**
     * Wall-clock cap on one settle call; the same deadline is passed to the worker and AsyncTask
     * waits, so they share this budget.
     */
    static final long SETTLE_TIMEOUT_MS = 20000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Insertion-ordered, so stop destroys services in creation order; an entry removed by
     * stopSelfStopped makes a later intent for that class build a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Highest start id given to each service instance; starts at 0 and rises by one per delivered
     * intent.
     */
    private final Map<Service, Integer> lastStartId = new LinkedHashMap<>();
    private final List<Class<?>> bound = new ArrayList<>();
    /**
     * FilterComparison compares intents by action, data, type, class, component and categories,
     * ignoring extras, so a recorded start equal to a bind intent is recognised.
     */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    private ActivityController<Audio314038> controller;

    private AppHost()
    {
    }

    /** Starts the stand-in host, binds the services, builds the launcher activity and settles. */
    public static AppHost start() throws IOException
    {
        return start(null);
    }

    /** As {@link #start()}, with the activity launched by the given intent. */
    public static AppHost start(Intent launch) throws IOException
    {
        StandInHost.start();
        // Every data source reports the same duration and a zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));

        try
        {
            AppHost host = new AppHost();
            // The intents Audio314038 binds with; the audio service's binder also answers any other bind.
            host.bind(AudioCacheService.class, null);
            host.bind(AudioService.class, "com.example.audioplayer.audio.action.START");
            // setup runs the activity through create, start, resume and visible; the bindings
            // above must already exist so the activity's bindService calls connect.
            host.controller = Robolectric.buildActivity(Audio314038.class, launch).setup();
            host.settle();
            return host;
        }
        catch (RuntimeException | Error e)
        {
            // The port is freed for the next test, which may run in another sandbox.
            StandInHost.stop();
            throw e;
        }
    }

    private void bind(Class<? extends Service> cls, String action)
    {
        Intent intent = new Intent(action, null, app, cls);
        ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create();
        services.put(cls, service);
        lastStartId.put(service.get(), 0);
        bound.add(cls);
        bindIntents.add(new Intent.FilterComparison(intent));
        ComponentName component = new ComponentName(app, cls);
        // onBind runs once here, and its binder answers every later bindService, both for this
        // exact intent and for any intent naming the component.
        IBinder binder = service.get().onBind(intent);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        shadowApp.setComponentNameAndServiceForBindService(component, binder);
    }

    public Audio314038 activity()
    {
        return controller.get();
    }

    public ActivityController<Audio314038> controller()
    {
        return controller;
    }

    /** The running instance of a service class, or null when none runs. */
    public <T extends Service> T service(Class<T> cls)
    {
        ServiceController<? extends Service> service = services.get(cls);
        // Looks up the exact class, so a subclass is not found; null once the service was
        // destroyed by stopSelfStopped or stop.
        return service == null ? null : cls.cast(service.get());
    }

    /**
     * Runs what is pending until quiet, for at most SETTLE_TIMEOUT_MS: idles the main looper,
     * delivers each started-service intent to its service, waits for the IntentService workers and
     * AsyncTasks, and destroys the unbound services that stopped themselves. Quiet means two passes
     * in a row found nothing to do; delayed messages (timers) are left for the test's clock.
     */
    public void settle()
    {
        long deadline = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
        int quietPasses = 0;

        // Example: a pass that delivers an intent resets the count to 0; two following passes must
        // each find nothing before the loop ends.
        while (quietPasses < 2 && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            // Compared by reference, so only the same Intent object recorded twice in a row is
            // skipped.
            Intent last = null;

            // Robolectric records each bindService intent as started too; a bind is no start. An
            // intent both started and bound shows up twice in a row.
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; last = intent)
            {
                if (intent != last && !bindIntents.contains(new Intent.FilterComparison(intent)))
                {
                    deliver(intent);
                }

                busy = true;
            }

            busy |= waitForWorkers(deadline);
            busy |= waitForAsyncTasks(deadline);
            busy |= stopSelfStopped();
            // Checked again because the waits above may have posted messages or started services.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle() || shadowApp.peekNextStartedService() != null;
            quietPasses = busy ? 0 : quietPasses + 1;

            if (!busy)
            {
                // Pausing before a quiet pass is repeated gives background threads time to post
                // their results.
                sleep(20);
            }
        }
    }

    private void deliver(Intent intent)
    {
        Class<? extends Service> cls;

        try
        {
            // The started intent must name its component; the class is loaded by that name and
            // must be a Service.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException("No service class for " + intent, e);
        }

        ServiceController<? extends Service> service = services.get(cls);

        // A service not yet running is created here, as Android creates one on its first start.
        if (service == null)
        {
            service = Robolectric.buildService(cls, intent).create();
            services.put(cls, service);
            lastStartId.put(service.get(), 0);
        }

        // Example: the third intent to a fresh service gets start id 3, which a later stopSelf
        // must match or exceed to destroy it.
        int startId = lastStartId.get(service.get()) + 1;
        lastStartId.put(service.get(), startId);
        service.get().onStartCommand(intent, 0, startId);
    }

    /** Waits until each IntentService worker has run what it holds; true if any held work. */
    private boolean waitForWorkers(long deadline)
    {
        boolean busy = false;

        for (ServiceController<? extends Service> service : services.values())
        {
            if (!(service.get() instanceof IntentService))
            {
                continue;
            }

            // Reads IntentService's private looper field; the worker thread runs that looper.
            Looper looper = ReflectionHelpers.getField(service.get(), "mServiceLooper");
            // Sampled before the probe is posted, so this reports whether work was already queued.
            busy |= !looper.getQueue().isIdle();
            CountDownLatch done = new CountDownLatch(1);

            // The probe runs after every message already queued, so its countdown means the
            // earlier intents are handled; post returns false once the looper has quit, and then
            // nothing waits.
            if (new Handler(looper).post(done::countDown))
            {
                try
                {
                    // Waits at least 1 ms even past the deadline; a timeout is not reported, the
                    // loop just moves on.
                    done.await(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }

        return busy;
    }

    /** Waits while AsyncTasks run on the shared pool; true if any ran. */
    private boolean waitForAsyncTasks(long deadline)
    {
        ThreadPoolExecutor pool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
        boolean busy = false;

        // Polls every 10 ms; a finished task's onPostExecute is posted to the main looper and runs
        // on a later settle pass.
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < deadline)
        {
            busy = true;
            sleep(10);
        }

        return busy;
    }

    /**
     * Destroys the services that are not bound and stopped themselves with their latest start id
     * (or with none), as Android does; true if any was destroyed.
     */
    private boolean stopSelfStopped()
    {
        boolean stopped = false;

        // Iterates over a copy because matching services are removed from the map inside the loop.
        for (Class<?> cls : new ArrayList<>(services.keySet()))
        {
            Service service = services.get(cls).get();
            ShadowService shadow = shadowOf(service);
            int stopId = shadow.getStopSelfId();

            // Example: after starts 1 and 2, a stopSelf with id 1 keeps the service and one with
            // id 2 destroys it; a stop id of 0 or below counts as a stop without an id.
            if (!bound.contains(cls) && shadow.isStoppedBySelf() && (stopId <= 0 || stopId >= lastStartId.get(service)))
            {
                services.remove(cls).destroy();
                lastStartId.remove(service);
                stopped = true;
            }
        }

        return stopped;
    }

    /** What the screen shows: the toolbar title, each playlist row, the visible controls. */
    public String screen()
    {
        Audio314038 activity = activity();
        StringBuilder text = new StringBuilder();
        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
        text.append("Title: ").append(toolbar.getTitle()).append('\n');

        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        int rows = adapter == null ? 0 : adapter.getItemCount();

        // Each row is bound the way the list binds it, so rows scrolled out of sight show too.
        for (int i = 0; i < rows; i++)
        {
            // Each row gets a fresh holder, so the on-screen list's own views are left unchanged.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            List<String> texts = new ArrayList<>();
            collectTexts(holder.itemView, texts);
            text.append("Row ").append(i + 1).append(": ").append(String.join(" | ", texts)).append('\n');
        }

        text.append("Controls:");
        // ids and names are parallel arrays: index i of one labels index i of the other.
        int[] ids = { R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat };
        String[] names = { "prev", "play", "pause", "next", "shuffle", "repeat" };

        for (int i = 0; i < ids.length; i++)
        {
            View control = activity.findViewById(ids[i]);

            // isShown needs the view and all its ancestors visible, so controls inside a hidden
            // bar are left out.
            if (control != null && control.isShown())
            {
                text.append(' ').append(names[i]);
            }
        }

        TextView nowPlaying = (TextView)activity.findViewById(R.id.track_title);
        // A missing title view prints an empty value but keeps the line, so AppStartTest can still
        // cut the text there.
        text.append("\nNow playing: ").append(nowPlaying == null ? "" : nowPlaying.getText()).append('\n');
        return text.toString();
    }

    private static void collectTexts(View view, List<String> texts)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }

        // A non-empty TextView, buttons included, adds its text and its subtree is not searched;
        // an empty one, like any other leaf, adds nothing.
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
        {
            texts.add(((TextView)view).getText().toString());
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                collectTexts(((ViewGroup)view).getChildAt(i), texts);
            }
        }
    }

    /** Closes the activity, lets its last work run, destroys the services and stops the stand-in host. */
    public void stop()
    {
        // Pausing and stopping first lets whatever the activity does on leaving run through settle
        // before the activity and services are destroyed.
        controller.pause().stop();
        settle();
        controller.destroy();

        for (ServiceController<? extends Service> service : services.values())
        {
            service.destroy();
        }

        services.clear();
        lastStartId.clear();
        StandInHost.stop();
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
