package com.zenrilin.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The start command: Robolectric as the Android host. It launches the manifest's launcher
 * activity, follows the activities the app starts, clicks the views named by -Dclick (id names or
 * texts, comma separated), prints every window's views and saves each as a PNG under
 * target/screens. Run with: mvn -q test -Dtest=RunApp [-Dclick=buttonCallList,...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    private int shot = 0;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The user answers yes to every permission the manifest asks for.
        String[] perms = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (perms != null)
            shadowOf(app).grantPermissions(perms);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);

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

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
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
        ArrayList<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), target);
            if (v != null) {
                tap(v);
                follow();
                return;
            }
        }
        // Not a view: try the options menu item with that id.
        int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
        if (id != 0 && top() != null && shadowOf(top()).clickMenuItem(id)) {
            follow();
            return;
        }
        System.out.println("nothing to click: " + target);
    }

    /** A view that takes no clicks itself, in a list's row, taps that row of the list. */
    private static void tap(View v) {
        for (View row = v; !v.isClickable() && row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        v.performClick();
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
