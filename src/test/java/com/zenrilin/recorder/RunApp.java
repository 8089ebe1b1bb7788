package com.zenrilin.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The start command: Robolectric as the Android host. It launches the manifest's launcher
 * activity, follows the activities and runs the services the app starts, does what -Dclick names
 * (comma separated: view id names or texts to click, "id=text", "back", "wait:seconds",
 * "broadcast:action;extra=value", "setting:name=value", "key:KEY"; see the README), prints every
 * window's views and saves each as a PNG under target/screens.
 * Run with: mvn -q test -Dtest=RunApp [-Dclick=buttonCallList,...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h960dp-xhdpi")
public class RunApp {

    private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final HashMap<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;
    private Application app;
    private int shot = 0;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The user answers yes to every permission the manifest asks for, unless -Dgrant=none.
        String[] perms = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (perms != null && !"none".equals(System.getProperty("grant")))
            shadowOf(app).grantPermissions(perms);
        // The app read the grants when its process started, before this host granted them.
        AppUtils.loadPermissionState(true);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        // Every device has an Android ID, which identifies it where the IMEI can't be read.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6789");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch);
        show();
        for (String target : System.getProperty("click", "").split(",")) {
            if (target.trim().isEmpty())
                continue;
            click(target.trim());
            show();
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void start(Intent intent) throws Exception {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
            top().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        follow();
    }

    /** Finished activities leave the stack and hand their result back; started ones go on top. */
    private void follow() throws Exception {
        while (true) {
            idle();
            Activity top = top();
            if (top != null && top.isFinishing()) {
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                top.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                int code = shadowOf(top).getResultCode();
                Intent data = shadowOf(top).getResultIntent();
                done.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    try {
                        shadowOf(top()).receiveResult(top.getIntent(), code, data);
                    } catch (RuntimeException notForResult) {
                        // started without a request code
                    }
                    stack.get(stack.size() - 1).restart().resume();
                    top().getWindow().getDecorView().setVisibility(View.VISIBLE);
                }
                continue;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null)
                return;
            ComponentName cn = next.getComponent();
            if (cn == null || !cn.getPackageName().equals(app.getPackageName()))
                System.out.println("-> started outside the app: " + next);
            else
                start(next);
        }
    }

    /**
     * Work on the app's other threads, such as a server's answer, takes real time; meanwhile the
     * services the app starts run, and the microphone's driver tells a running AudioRecord that a
     * period of audio is ready.
     */
    private void idle() throws Exception {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                String name = next.getComponent() == null ? "" : next.getComponent().getClassName();
                System.out.println("-> service " + next);
                if (!services.containsKey(name) && name.startsWith(app.getPackageName()))
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create());
                if (services.containsKey(name))
                    services.get(name).withIntent(next).startCommand(0, ++startId);
            }
            AppProcess.feedAudio();
            services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        }
    }

    private ArrayList<View> windows() {
        ArrayList<View> roots = new ArrayList<>();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View root = wm.getRootView(name);
            if (root != null && root.isShown() && root.getWidth() > 0)
                roots.add(root);
        }
        return roots;
    }

    private void click(String target) throws Exception {
        System.out.println("== click " + target);
        if (target.startsWith("broadcast:")) {
            // A device event, such as a call's android.intent.action.PHONE_STATE;state=OFFHOOK.
            String[] parts = target.substring("broadcast:".length()).split(";");
            Intent intent = new Intent(parts[0]);
            for (int i = 1; i < parts.length; i++)
                intent.putExtra(parts[i].substring(0, parts[i].indexOf('=')), parts[i].substring(parts[i].indexOf('=') + 1));
            app.sendBroadcast(intent);
            follow();
            return;
        }
        if (target.startsWith("setting:")) {
            // A secure setting the user changes in the system's settings.
            String setting = target.substring("setting:".length());
            Settings.Secure.putString(app.getContentResolver(), setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
            follow();
            return;
        }
        if (target.startsWith("key:")) {
            // The system hands a key press to the enabled accessibility service first.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + target.substring("key:".length()));
            boolean used = false;
            if (AppUtils.isAccessibilityServiceEnabled(app, RecordService.HotkeyService.class)) {
                RecordService.HotkeyService hotkey = Robolectric.buildService(RecordService.HotkeyService.class).create().get();
                used = hotkey.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)) | hotkey.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            System.out.println(used ? "key used by the accessibility service" : "key passed on");
            follow();
            return;
        }
        if (target.equals("back")) {
            top().onBackPressed();
            follow();
            return;
        }
        if (target.startsWith("wait:")) {
            for (long end = System.currentTimeMillis() + 1000 * Long.parseLong(target.substring("wait:".length())); System.currentTimeMillis() < end; )
                idle();
            follow();
            return;
        }
        // "id=text" types the text into that view.
        int eq = target.indexOf('=');
        ArrayList<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), eq > 0 ? target.substring(0, eq) : target);
            if (v != null) {
                if (eq > 0)
                    ((TextView) v).setText(target.substring(eq + 1));
                else if (!v.performClick())
                    clickRow(v);
                follow();
                return;
            }
        }
        // Not a view: try the options menu item with that id.
        int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
        if (id != 0 && top() != null) {
            // The handlers' return value doesn't tell whether the item was handled.
            shadowOf(top()).clickMenuItem(id);
            follow();
            return;
        }
        System.out.println("nothing to click: " + target);
    }

    /** A touch on a list row's text, which has no click of its own, clicks the row, as on a device. */
    private static void clickRow(View v) {
        while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView))
            v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        }
    }

    private View find(View v, String target) {
        if (!v.isShown())
            return null;
        if (target.equals(idName(v))
                || (v instanceof TextView && target.equalsIgnoreCase(((TextView) v).getText().toString())))
            return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), target);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID)
            return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception ex) {
            return null;
        }
    }

    private void show() throws Exception {
        for (View root : windows()) {
            System.out.println("== window " + (top() == null ? "" : top().getClass().getSimpleName()));
            print(root, "");
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File file = new File("target/screens", "screen-" + (++shot) + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + file);
        }
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        String id = idName(v);
        if (id != null)
            sb.append(" #").append(id);
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v instanceof Checkable)
            sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null)
            sb.append(" items=").append(((AdapterView<?>) v).getAdapter().getCount());
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                print(g.getChildAt(i), indent + "  ");
        }
    }
}
