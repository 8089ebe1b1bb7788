package com.zenrilin.recorder;

import android.app.Application;
import android.media.AudioRecord;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

/**
 * Robolectric runs a test class's tests in one JVM, while the app keeps its process state in
 * BBApplication's static fields, and a new application attaches the cached context as its base.
 * A test ends its "process" with end(), before the next test's application is created, and
 * start() points the statics at this test's application. feedAudio() plays the microphone's driver.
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

    /** The audio driver: tells the running AudioRecord that a period of audio is ready. */
    static void feedAudio() {
        Object record = RecordingSession.getAudioRecord();
        if (record != null)
            ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(record)),
                    ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
    }
}
