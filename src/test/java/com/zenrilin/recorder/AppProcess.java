package com.zenrilin.recorder;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric runs a test class's tests in one JVM, while the app keeps its process state in
 * BBApplication's static fields, and a new application attaches the cached context as its base.
 * A test ends its "process" with end(), before the next test's application is created, and
 * start() points the statics at this test's application.
 */
final class AppProcess {

    private AppProcess() {
    }

    static Application start() {
        end();
        Application app = RuntimeEnvironment.getApplication();
        BBApplication.refreshContext(app);
        StorageManager.refreshStorage();
        return app;
    }

    static void end() {
        for (String name : new String[] {"context", "preferences", "handler", "audioManager", "powerManager", "wakeLock"})
            ReflectionHelpers.setStaticField(BBApplication.class, name, null);
        for (String name : new String[] {"contextForMainProcess", "handlerForMainProcess", "prefsForMainProcess"})
            ReflectionHelpers.setStaticField(BBApplication.class, name, false);
        ReflectionHelpers.setStaticField(BBApplication.class, "mainPid", -1);
    }
}
