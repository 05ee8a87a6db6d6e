/*
 * Drives the app under Robolectric the way one process would. start resets service state and opens
 * the launcher, open and launch build activities, and each step ends in pump, which idles the main
 * looper and runs the services started meanwhile. Bound services are created once per start, kept
 * in services and reached by component through routeBindsByComponent. The intents of those binds
 * are recorded in bound so that pump doesn't run them as commands. start must come first in a
 * test, since it clears services and installs the MediaPlayer answer the other helpers rely on.
 */
package com.mp3.master.kicau.burung.lengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, under Robolectric: launches the manifest's launcher, opens screens from it, runs the services
 * that intents start or bind, answers MediaPlayer for data sources and idles the main looper. Used by the start
 * driver and the tests.
 */
public final class AppHost {
    /** Duration the host's MediaPlayer reports for every data source. */
    public static final int TRACK_MILLIS = 5000;

    /**
     * One controller per service class, so every bind and command reaches the same instance until
     * start clears the map.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Compared by identity, so only the exact intent object recorded at bind time is skipped.
     */
    private static final Set<Intent> bound = Collections.newSetFromMap(new IdentityHashMap<>());

    private AppHost() {
    }

    /** Launches the activity the manifest names as MAIN/LAUNCHER and answers MediaPlayer from now on. */
    public static Activity start() {
        // Controllers from an earlier test belong to an old application and must not be reused.
        services.clear();
        // Every data source reports TRACK_MILLIS as its duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Application app = RuntimeEnvironment.getApplication();
        // As on a device: temporary files go to the app's cache folder, and shared storage is mounted.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // A new process has no local receivers: drop those of an earlier test's application, keep this one's.
        Object broadcasts = ReflectionHelpers.getStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        // The singleton's application context shows which application created it: only a stale one
        // is dropped, so receivers already registered by this application survive.
        if (broadcasts != null && ReflectionHelpers.getField(broadcasts, "mAppContext") != app) {
            ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves the launcher activity through the package manager, so the test follows the
        // manifest rather than a fixed class.
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, info.activityInfo.name);
        return launch(main);
    }

    public static ListView launcherList(Activity launcher) {
        // Assumes the launcher's content view has the ListView as its first child.
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Picks the screen with this title in the launcher and launches what it starts. */
    public static Activity open(Activity launcher, String title) {
        ListView list = launcherList(launcher);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // Passes the position as the id too; the launcher's reaction is read back as the
                // next started activity.
                list.performItemClick(null, i, i);
                return launch(shadowOf(launcher).getNextStartedActivity());
            }
        }
        throw new IllegalArgumentException("no screen titled " + title);
    }

    /** Creates and resumes the activity an intent names, then runs what it starts. */
    public static Activity launch(Intent intent) {
        try {
            // Binders are registered before the activity is built, so binds made in onCreate or
            // onStart already connect.
            bindable();
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, post-create and resume and makes
            // it visible.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            pump();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Registers a binder for each service of the manifest, so that bindService connects to its one instance. */
    private static void bindable() {
        Application app = RuntimeEnvironment.getApplication();
        // Must precede the registrations below, which go through the replaced map.
        routeBindsByComponent();
        try {
            android.content.pm.ServiceInfo[] declared = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_SERVICES).services;
            for (android.content.pm.ServiceInfo s : declared == null ? new android.content.pm.ServiceInfo[0] : declared) {
                Class<? extends Service> cls;
                try {
                    cls = Class.forName(s.name).asSubclass(Service.class);
                } catch (ClassNotFoundException notBuiltYet) {
                    // Services declared in the manifest but not on the test class path are
                    // skipped.
                    continue;
                }
                if (IntentService.class.isAssignableFrom(cls)) {
                    // IntentServices aren't bound; pump builds a fresh one for each intent.
                    continue;
                }
                // service(cls) reuses a cached controller, so calling this on every launch keeps
                // one instance per service.
                IBinder binder = service(cls).get().onBind(new Intent(app, cls));
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls), binder);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric answers a bind by its intent's action and component, or else with one binder for all; a device
     * answers it by component. Its intent also lands among the started ones, but a bind runs no command: pump skips it.
     */
    private static void routeBindsByComponent() {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        // Depends on Robolectric's internal field name and on its bind code calling put and
        // getOrDefault on this map.
        ReflectionHelpers.setField(instrumentation, "serviceConnectionDataForIntent", new HashMap<Object, Object>() {
            @Override
            public Object put(Object key, Object value) {
                // Stores under the component alone, so any intent naming the same service finds
                // this binder whatever its action.
                return super.put(((Intent.FilterComparison) key).getIntent().getComponent(), value);
            }

            @Override
            public Object getOrDefault(Object key, Object byDefault) {
                Intent intent = ((Intent.FilterComparison) key).getIntent();
                // Every looked-up bind intent is recorded here so that pump can recognise it among
                // the started services.
                bound.add(intent);
                return super.getOrDefault(intent.getComponent(), byDefault);
            }
        });
    }

    private static ServiceController<? extends Service> service(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create() runs onCreate once, at the first use of the class.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return controller;
    }

    /** The running instance of a service, created if needed. */
    public static <T extends Service> T service(Class<T> cls, boolean create) {
        // With create false, a service that was never bound or started gives null.
        ServiceController<? extends Service> controller = create ? service(cls) : services.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    /**
     * Idles the main looper and delivers every intent given to startService, until nothing is left: a service is
     * created once and gets each command; an IntentService handles each intent in turn.
     */
    public static void pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Each round delivers at most one intent, and at most 100 intents are delivered per call,
        // which bounds services that keep starting each other.
        for (int round = 0; round < 100; round++) {
            // Idling first lets posted work run and start the services that this round then
            // delivers.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent intent = app.getNextStartedService();
            if (intent == null) {
                return;
            }
            if (bound.remove(intent)) {
                // A bind intent lands among the started ones but runs no command.
                continue;
            }
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(cls)) {
                    // A fresh instance per intent, as on a device, created with that intent.
                    ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    // onHandleIntent is protected, hence the reflection. It runs here on the test
                    // thread, so its broadcasts are already sent when pump returns.
                    handle.invoke(controller.get(), intent);
                    controller.destroy();
                } else {
                    // start ids count up from 1 with the round, and flags are 0.
                    service(cls).withIntent(intent).startCommand(0, round + 1);
                }
            } catch (Exception e) {
                throw new IllegalStateException("running " + intent, e);
            }
        }
    }

    /** Clicks a view of the screen, then runs what that starts. */
    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    /** The context menu a long press on the row builds: the screen's items and the adapter's. */
    public static ContextMenuBuilder contextMenu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    public static List<Integer> groups(Activity screen, int position) {
        ContextMenuBuilder menu = contextMenu(screen, position);
        List<Integer> groups = new ArrayList<>();
        // Group ids are listed in the order the items were added.
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    public static MenuItem item(Activity screen, int position, int group) {
        ContextMenuBuilder menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first item of the group.
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        throw new AssertionError("no group " + group + " in " + groups(screen, position));
    }

    /** Picks the context menu entry of this group on the row, then runs what that starts. */
    public static void choose(Activity screen, int position, int group) {
        // Calls the screen's handler directly instead of going through a menu popup.
        screen.onContextItemSelected(item(screen, position, group));
        pump();
    }

    /** The texts shown in a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Only visible TextViews count, but a hidden ViewGroup's children are still walked.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first, so the texts follow the order of the view tree.
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    /** Draws the activity's window into target/NAME.png. */
    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The window must have been laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, whose target folder must exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
