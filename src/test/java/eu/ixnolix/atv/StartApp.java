/*
 * Runs the launcher activity under Robolectric, sends it a scripted key sequence, and reports each
 * resulting screen. Keys always go to the activity on top of stack. After each key, show advances
 * the main looper, builds any app activity that was started, and pushes it on top. It then drops
 * finished activities and prints the visible texts and a PNG of the top activity. When the -Ddata
 * service is running it is created before the launcher and stopped after the last key, and its
 * request log is written to target/service.log.
 */
package eu.ixnolix.atv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowInstrumentation;

import tvservice.TvService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the launcher activity as Android would, presses the keys
 * given in -Dkeys (names of KeyEvent.KEYCODE_*, "long:" before a name for a long press), and after
 * each step prints what the screen shows and saves it as target/screens/NN.png; an intent started
 * is printed whole, with its extras. The service
 * stand-in serves the data folder in -Ddata (stubs/data unless given; empty for no service).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartApp {

    /**
     * Activities in start order, newest on top; the launcher at the bottom is never popped, so
     * there is always something to show.
     */
    private final Deque<Activity> stack = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        // A TV is never in touch mode: lists keep their selection and focus returns to the picture.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // An empty -Ddata runs the app with no service at all.
        String data = System.getProperty("data", "stubs/data");
        TvService service = null;
        if (!data.isEmpty()) {
            service = new TvService(Paths.get(data).toAbsolutePath(), 0);
            service.proxyThisJvm();
        }
        // setup() takes the activity through create, start and resume, like a real launch.
        stack.push(Robolectric.buildActivity(FullscreenActivity.class).setup().get());
        // Step 0 is the first screen, before any key.
        show(0, "start");
        String[] keys = System.getProperty("keys", "").trim().split("\\s+");
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].isEmpty()) continue;
            boolean longPress = keys[i].startsWith("long:");
            // "long:DPAD_CENTER" becomes "KEYCODE_DPAD_CENTER" with longPress set.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + keys[i].replace("long:", ""));
            press(stack.peek(), code, longPress);
            show(i + 1, keys[i]);
        }
        if (service != null) {
            // One request per line; target already exists because show(0) created target/screens.
            Files.write(Paths.get("target/service.log"), service.requests());
            System.out.println("(requests served: target/service.log)");
            service.stop();
        }
    }

    /**
     * Every event shares downTime now, so the event times show how long the key was held.
     */
    static void press(Activity activity, int code, boolean longPress) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        if (longPress) {
            // Holds the key for 10 settle steps (500 ms of looper time). The repeat then arrives
            // with repeat count 1 and FLAG_LONG_PRESS, as a held key would produce.
            settle(10);
            activity.dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1,
                    0, -1, 0, KeyEvent.FLAG_LONG_PRESS));
        }
        activity.dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /** Lets the app's background tasks finish and the main looper run, steps of 50 ms. */
    static void settle(int steps) {
        for (int i = 0; i < steps; i++) {
            // Each step advances the main looper 50 ms. The 20 ms real sleep lets background
            // threads finish and post their results before the next step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    private void show(int step, String key) throws Exception {
        // settle(40) is 2 s of looper time, long enough for the 1.5 s digit timeout, for example.
        settle(40);
        Intent intent;
        // Drains every activity started since the last step, in order.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("[" + step + "] started: "
                    + (intent.getAction() != null ? intent.getAction() + " " : "") + intent.toUri(0));
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String name : extras.keySet()) {
                    Object value = extras.get(name);
                    System.out.println("    extra " + name + " = "
                            + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
                }
            }
            // Only app activities are built and pushed; any other intent, such as a view action
            // for an external player, is just printed.
            if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith("eu.ixnolix.atv.")) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.push(Robolectric.buildActivity(cls, intent).setup().get());
                settle(40);
            }
        }
        while (stack.size() > 1 && stack.peek().isFinishing()) stack.pop();
        Activity activity = stack.peek();
        View root = activity.getWindow().getDecorView();
        System.out.println("[" + step + "] " + key + " -> " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : "") + ", screen:");
        for (String text : texts(root)) System.out.println("    " + text);
        File dir = new File("target/screens");
        dir.mkdirs();
        // A root that was never laid out gets no picture, but its texts are still printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Step 3 is saved as 03.png.
            File png = new File(dir, String.format("%02d.png", step));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("    (picture: " + png.getPath() + ")");
        }
    }

    /** The texts of the visible text views, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also needs every ancestor visible, so a hidden group skips its whole subtree.
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Turns a multi-line text into one output line, for example "Now\nNext" into "Now /
            // Next".
            texts.add(((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth first: a group's children follow it in child order.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
