/*
 * Stands up the app under Robolectric and drives it until it goes quiet. The constructor resets
 * process-wide statics, routes AsyncTasks into its own pool, registers each bundled WAV's length
 * with ShadowMediaPlayer, and wires each audio service's onBind result to the intents the app
 * binds with. Tests then call launch, and after each action settle, await or advance, which pump
 * started-service intents, IntentService worker loopers, the task pool and the main looper. The
 * services map holds the one instance of each service, shared by binding, start delivery and test
 * lookups.
 */
package com.zenmevik.gematakbirremix;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Android's part under Robolectric: launches the app's screen through the manifest's launcher
 * entry, runs the services the app starts and binds (one instance each, created on first use, as
 * Android does), and gives the media framework each bundled track's length, which Robolectric's
 * MediaPlayer cannot read from the file.
 */
final class AppHost {

    /**
     * The bundled tones are 8 kHz, 8-bit mono WAV files: 8 bytes a millisecond after a 44-byte
     * header.
     */
    private static final int WAV_HEADER = 44;
    /**
     * Example: a tone whose asset is 8044 bytes long plays for (8044 − 44) / 8 = 1000 ms.
     */
    private static final int WAV_BYTES_PER_MS = 8;
    /**
     * This length goes to every source that has no registered entry, such as a stream URL.
     */
    private static final int STREAM_DURATION_MS = 5000;
    /**
     * settle fails after this long rather than spinning forever on an app that keeps itself busy.
     */
    private static final long SETTLE_LIMIT_MS = 30000;
    /**
     * Entries 0 (no action) and 1 (START) are the forms isBindIntent treats as binds; PLAY is
     * registered for binding as well.
     */
    private static final String[] BIND_ACTIONS = {null, "com.zenmevik.gematakbirremix.audio.action.START",
            "com.zenmevik.gematakbirremix.audio.action.PLAY"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class. service() fills it lazily, and a test can remove an entry so the
     * next lookup builds a fresh instance after newProcess.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Set by launch; null until then.
     */
    ActivityController<? extends Activity> controller;
    /**
     * Runs the app's AsyncTasks, so that settle can tell when they are done.
     */
    final ThreadPoolExecutor tasks = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Counts up across every delivery, so each onStartCommand gets a distinct start id (1, 2, 3
     * and so on).
     */
    private int startId;

    AppHost() throws Exception {

        // Runs before anything else touches the statics, so state left by an earlier test cannot
        // leak into this one.
        newProcess();
        // Sends the app's AsyncTasks to tasks, which settle polls for running and queued work.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Keys an asset descriptor by its offset alone, so reopening the same asset, which yields
        // a new descriptor, still maps to the same key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // This is the fallback for every source not registered below: 5000 ms long, with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(STREAM_DURATION_MS, 0));
        for (String name : app.getAssets().list("")) {

            // Only WAV assets get a computed length; other assets fall back to the default.
            if (name.endsWith(".wav")) {

                try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {

                    // The integer division and cast truncate, so a trailing partial millisecond of
                    // samples is dropped.
                    ShadowMediaPlayer.addMediaInfo(assetSource(fd), new ShadowMediaPlayer.MediaInfo(
                            (int) ((fd.getLength() - WAV_HEADER) / WAV_BYTES_PER_MS), 0));
                }
            }
        }
        // Robolectric binds by the intent's action and component: the app binds its services with
        // these actions, or none.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        // Only the two audio services get bind wiring; any other service in the manifest is
        // reached only through starts.
        for (ServiceInfo service : info.services) {

            ComponentName name = new ComponentName(app, service.name);
            if (AudioService.class.getName().equals(service.name) || AudioCacheService.class.getName().equals(service.name)) {

                // Creating the instance here means the same object later receives start commands,
                // as one running service does on Android.
                Service instance = service(Class.forName(service.name));
                for (String action : BIND_ACTIONS) {

                    Intent intent = new Intent(action).setComponent(name);
                    // The binder is taken once per action and returned for every matching
                    // bindService call, so binds and starts reach one instance.
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, instance.onBind(intent));
                }
            }
        }
    }

    /**
     * Clears what a new process starts without and Robolectric keeps from test to test: the
     * registry of cache maps, the playlist manager's playlist, and the local broadcast manager,
     * which would deliver to earlier tests' receivers.
     */
    static void newProcess() throws ReflectiveOperationException {

        Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        // Null makes the next AudioCacheService begin with an empty registry, as after a real
        // process death.
        cacheMaps.set(null, null);
        Audio528860_PlaylistManager.setCurrentPlaylist(null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With the singleton cleared, the next getInstance builds a fresh manager that has no
        // receivers.
        broadcasts.set(null, null);
    }

    /**
     * The media framework's key for a bundled asset opened through the asset manager.
     */
    static DataSource assetSource(AssetFileDescriptor fd) {

        // Offset and length make this key match the one produced when the app opens the same
        // asset, through the transform set in the constructor.
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    /**
     * The app's running instance of a service class, created on first use.
     */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<?> serviceClass) {

        Service service = services.get(serviceClass);
        if (service == null) {

            // Building through Robolectric runs onCreate exactly once, on the first request; later
            // calls return the stored object.
            service = Robolectric.buildService((Class<? extends Service>) serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (S) service;
    }

    /**
     * Starts the activity that the manifest names as the launcher, the way Android does.
     */
    @SuppressWarnings("unchecked")
    <A extends Activity> A launch() throws Exception {

        // The launcher is resolved through the package manager rather than by a hard-coded class,
        // so the test follows the manifest.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) throws when the manifest declares no launcher activity.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, launcher.activityInfo.name);
        // setup drives create, start, resume and visible before the first settle runs.
        controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher.activityInfo.name), main).setup();
        settle();
        return (A) controller.get();
    }

    /**
     * Hands each service start the app asked for to its service, as Android does; true when
     * there was one.
     */
    boolean deliverStartedServices() {

        boolean delivered = false;
        Intent intent;
        // Drains Robolectric's queue of started-service intents; each intent is taken off once and
        // never seen again.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isBindIntent(intent)) {

                // Binds appear in this queue too; delivering them would start a service that
                // Android never started.
                continue;
            }

            try {

                // The target is found by its component class and created on first start; an intent
                // with no component throws here.
                service(Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {

                // An unknown class becomes an unchecked failure, so the test stops at once.
                throw new IllegalStateException(e);
            }
            delivered = true;
        }
        return delivered;
    }

    /**
     * Robolectric lists a bind as a start too, where Android starts nothing: the app binds with
     * no action or START, and never starts its services with those.
     */
    private static boolean isBindIntent(Intent intent) {

        String service = intent.getComponent().getClassName();
        // Only the two audio services' intents with no action or START count as binds; PLAY, and
        // every other service's intents, pass as real starts.
        return (AudioService.class.getName().equals(service) || AudioCacheService.class.getName().equals(service)) &&
                ((intent.getAction() == null) || intent.getAction().equals(BIND_ACTIONS[1]));
    }

    /**
     * Runs the main thread, the service starts, the services' worker threads and the app's
     * background tasks until none of them has anything left to do.
     */
    void settle() {

        // Wall-clock deadline, checked once per pass.
        long end = System.currentTimeMillis() + SETTLE_LIMIT_MS;
        // Two passes in a row must find nothing to do. Work done late in one pass, such as a
        // main-thread message that starts a service, only shows up in the next pass.
        for (int quietPasses = 0; quietPasses < 2; ) {

            boolean busy = deliverStartedServices();
            for (Service service : services.values()) {

                // Only an IntentService has a worker looper to pump; other services work on the
                // main looper or through tasks.
                Looper looper = (service instanceof IntentService) ? workerLooper((IntentService) service) : null;
                if ((looper != null) && !shadowOf(looper).isIdle()) {

                    busy = true;
                    shadowOf(looper).idle();
                }
            }
            // Tasks run on real threads, so this waits in 5 ms steps until the pool has neither
            // running nor queued work.
            while ((tasks.getActiveCount() > 0) || !tasks.getQueue().isEmpty()) {

                busy = true;
                pause(5);
            }
            // The main looper runs last, so callbacks posted by finished tasks or workers run in
            // the same pass.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {

                busy = true;
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Example: the passes busy, quiet, busy, quiet, quiet end the loop after the fifth;
            // any busy pass resets the count to 0.
            quietPasses = busy ? 0 : quietPasses + 1;
            // The deadline is checked after the pass, so a pass that overruns the limit still
            // completes before the failure.
            if (System.currentTimeMillis() > end) {

                throw new IllegalStateException("The app did not settle");
            }
        }
    }

    private static Looper workerLooper(IntentService service) {

        try {

            // IntentService keeps its worker looper in this private field, which has no public
            // getter.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {

            throw new IllegalStateException(e);
        }
    }

    private static void pause(long millis) {

        try {

            Thread.sleep(millis);
        } catch (InterruptedException e) {

            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the main thread and the service starts, without waiting for the worker threads, until
     * the condition holds; false when it did not within the time.
     */
    boolean await(BooleanSupplier condition, long millis) {

        long end = System.currentTimeMillis() + millis;
        // The condition is checked before any pumping, so one that already holds returns true at
        // once.
        while (!condition.getAsBoolean()) {

            if (System.currentTimeMillis() > end) {

                return false;
            }
            // Worker loopers and the task pool are not pumped here; work on real threads, such as
            // downloads, is simply given time in 10 ms steps.
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            pause(10);
        }
        return true;
    }

    /**
     * Lets time pass on the main thread (playback and the blinking time move with it).
     */
    void advance(long millis) {

        // idleFor moves the paused main looper's clock forward and runs the delayed messages that
        // fall due; settle then drains whatever they set off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    static String text(Activity activity, int id) {

        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {

        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Row POSITION of the list, scrolled into view first: the screen shows three rows at a time.
     */
    static View row(Activity activity, int position) {

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Scrolling does not lay the rows out by itself, so the list is measured and laid out at
        // its current size before the holder is looked up.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // If the row is still not laid out, for example a position past the adapter's end, the
        // holder is null and this throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Row POSITION's long-press menu.
     */
    static ContextMenuBuilder rowMenu(Activity activity, int position) {

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu runs the row's own context-menu listener to fill the builder, as a
        // long press would.
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    /**
     * The entry of row POSITION's long-press menu in the group, or null when it is not offered.
     */
    static MenuItem rowMenuItem(Activity activity, int position, int group) {

        ContextMenuBuilder menu = rowMenu(activity, position);
        for (int i = 0; i < menu.size(); i++) {

            // Items are matched by group id, not item id, and the first match wins.
            if (menu.getItem(i).getGroupId() == group) {

                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * What the screen shows: its title, each row in view, and the controls' text and state.
     */
    static String describe(Activity activity) {

        StringBuilder out = new StringBuilder();
        out.append("Title: ").append(activity.getTitle()).append('\n');
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows attached as children appear, numbered from 1 by adapter position.
        for (int i = 0; i < list.getChildCount(); i++) {

            View row = list.getChildAt(i);
            out.append("Row ").append(list.getChildAdapterPosition(row) + 1).append(": ").append(text(row, R.id.title_text));
            // The description is printed only when it is visible.
            if (row.findViewById(R.id.description_text).getVisibility() == View.VISIBLE) {

                out.append(" - ").append(text(row, R.id.description_text));
            }
            out.append('\n');
        }
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Play and pause are told apart by the play button alone: a visible play button prints
        // [play], otherwise [pause]. The other four buttons are fixed text and are not checked.
        out.append("Track: ").append(text(activity, R.id.track_title)).append('\n')
                .append("Time: ").append(text(activity, R.id.time_current)).append(" / ")
                .append(text(activity, R.id.time_total)).append('\n')
                .append("Seek bar: ").append(seekBar.isEnabled() ? "enabled" : "disabled").append(", ")
                .append(seekBar.getProgress()).append(" of ").append(seekBar.getMax()).append('\n')
                .append("Buttons: ").append(shown(activity, R.id.play) ? "[play]" : "[pause]")
                .append(" [prev] [next] [shuffle] [repeat]\n");
        return out.toString();
    }

    private static String text(View row, int id) {

        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's ShadowActivity keeps its own dialog map: removeDialog does not dismiss and a
     * recreated screen gets no dialogs back. This shadow lets Android's own managed dialogs run
     * (registered in robolectric.properties).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        /**
         * Robolectric injects the Activity this shadow belongs to.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {

            // The @Direct call reaches Activity's real method instead of ShadowActivity's, so
            // Android's managed-dialog bookkeeping runs.
            return reflector(Dialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {

            reflector(Dialogs.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Dialogs {

            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }
}
