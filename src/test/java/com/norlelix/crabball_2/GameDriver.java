/*
 * Wraps one MainActivity built by Robolectric, so a test can act as the player from its own thread
 * while the game's thread keeps running. Input goes in as real touch and key events, and every
 * wait pumps the main looper, because what the game thread posts there runs only then. Labels are
 * located through the text and positions the fake surface kept for the last frame, which is how
 * tap(String) and show find things. hold, step and release gate the game thread one frame at a
 * time through the holder's parks counter and go, and finish must end each test so that thread
 * stops.
 */
package com.norlelix.crabball_2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Does the Android host's part for MainActivity under Robolectric: the surface and its
 * callbacks, sound files that play, touches through GameView and keys through the activity, the
 * main looper pumped while the game thread runs, and the screen saved as a PNG.
 */
public final class GameDriver {

    public final ActivityController<MainActivity> controller;

    public final GameView view;

    public GameDriver() {
        // Tests act as a touch player, so menus start in pointer mode, as GameHost sets it after a
        // touch.
        GameUtil.pointerMode = true;
        // Every sound reports a 1000 ms duration with no preparation delay, so media playback
        // works under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        view = MainActivity.gameView;
        ShadowGameSurface.Holder holder = surface().getFakeSurfaceHolder();
        // The callbacks are called on a copy of the list, so one that adds or removes callbacks
        // cannot disturb the loop. Each gets surfaceCreated and then surfaceChanged with the
        // view's size.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        // The game's statics outlive a test as they outlive an activity: start as a new process
        // would (the screens' classes load their tables once the assets are open).
        CrabBallScreen.menuSection = 0;
        // firstRun goes back to true, bringing back the first-match hint that toMatch turns off,
        // and winScore goes back to 11.
        CrabBallGame.level = 0;
        CrabBallGame.gameMode = 0;
        set(CrabBallGame.class, "firstRun", true);
        set(CrabBallGame.class, "winScore", 11);
    }

    private ShadowGameSurface surface() {
        return (ShadowGameSurface) Shadow.extract(view);
    }

    /** Waits ms of real time while the main looper runs what the game thread posts. */
    public void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The do-while idles the looper at least once, so waitMs(0) still runs posted work. The 5
        // ms sleeps keep the loop from spinning.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    void touch(int action, int x, int y) {
        // The down time and event time are both now, with meta state 0. The event is recycled as
        // soon as the view returns, so the view must not keep it.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /** A finger down and up at (x, y) in view pixels. */
    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The waits give the running game thread time to see the press and the release as separate
        // events.
        waitMs(60);
        touch(MotionEvent.ACTION_UP, x, y);
        waitMs(60);
    }

    /** A finger down at (x1, y1), moved to (x2, y2) over ms, then lifted. */
    public void drag(int x1, int y1, int x2, int y2, long ms) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        long start = System.currentTimeMillis();
        long t;
        while ((t = System.currentTimeMillis() - start) < ms) {
            // The path is linear. From (0, 0) to (100, 50) over 200 ms, a move at t = 50 goes to
            // (25, 12). The products are long because t is, so they cannot overflow an int.
            touch(MotionEvent.ACTION_MOVE, (int) (x1 + (x2 - x1) * t / ms), (int) (y1 + (y2 - y1) * t / ms));
            waitMs(20);
        }
        // The loop can stop short of the end, so a last move goes exactly to (x2, y2) before the
        // lift.
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        waitMs(20);
        touch(MotionEvent.ACTION_UP, x2, y2);
        waitMs(60);
    }

    /** A key (an Android key code) held for ms, given to the activity as the phone's window gives it. */
    public void key(int code, long ms) {
        // Goes through the activity's dispatchKeyEvent; keyHeld stays set for the ms between down
        // and up.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        waitMs(ms);
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        waitMs(60);
    }

    /** Waits up to ms for the condition, pumping the main looper; false if it never held. */
    public boolean until(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is tried before any wait, so one that already holds returns at once. After
        // that it is rechecked about every 10 ms, and the deadline is looked at only after a false
        // result.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            waitMs(10);
        }
        return true;
    }

    /** Waits for a frame drawn in state `state` whose text holds `text`, and returns that text. */
    public String show(int state, String text) {
        // seen keeps the text from the check that passed, so the returned text belongs to that
        // frame and not to a later one.
        String[] seen = {""};
        if (!until(() -> GameUtil.state == state && (seen[0] = text()).contains(text), 5000)) {
            // The failure names the state actually reached and prints the frame's whole text.
            throw new AssertionError("state " + GameUtil.state + " shows no \"" + text + "\" in state " + state + ":\n" + text());
        }
        return seen[0];
    }

    /** Where the last frame showed the string label. */
    public int[] surfaceWhere(String label) {
        int[] at = surface().getFakeSurfaceHolder().where(label);
        // A null result means the label was not drawn on the last frame; the failure lists what
        // was.
        if (at == null) throw new AssertionError("not on screen: " + label + " in\n" + text());
        return at;
    }

    /** Taps the string label where the last frame showed it. */
    public void tap(String label) {
        int[] at = surfaceWhere(label);
        tap(at[0], at[1]);
    }

    /** Taps the string row and waits for state `state` to show `shown`. */
    public void open(String row, int state, String shown) {
        tap(row);
        show(state, shown);
    }

    /** The strings on the last frame the game posted. */
    public String text() {
        return surface().getFakeSurfaceHolder().text();
    }

    /** The last frame the game posted. */
    public Bitmap screen() {
        return surface().getFakeSurfaceHolder().screen();
    }

    /** Saves the last posted frame as target/name.png. */
    public File shot(String name) throws Exception {
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Stops the game thread before its next frame. */
    public void hold() {
        ShadowGameSurface.Holder holder = surface().getFakeSurfaceHolder();
        // parks counts the frames at which the game thread has stopped. Once stepping is on, a
        // count above the one read before means the thread is now parked.
        int parks = holder.parks;
        holder.stepping = true;
        if (!until(() -> holder.parks > parks, 5000)) throw new AssertionError("the game thread draws no frame");
    }

    /** Lets the held game thread draw its frame and run one more, up to the next frame. */
    public void step() {
        ShadowGameSurface.Holder holder = surface().getFakeSurfaceHolder();
        int parks = holder.parks;
        // Releasing go once lets the thread draw its frame and run to the next. A rise in parks
        // means it is back at the gate.
        holder.go.release();
        if (!until(() -> holder.parks > parks, 5000)) throw new AssertionError("the game thread draws no frame");
    }

    public void step(int frames) {
        for (int i = 0; i < frames; i++) step();
    }

    /** Lets the game thread run freely again. */
    public void release() {
        ShadowGameSurface.Holder holder = surface().getFakeSurfaceHolder();
        holder.stepping = false;
        // Gives go 1000 releases at once, so a thread parked, or about to park before it sees
        // stepping off, is not left waiting.
        holder.go.release(1000);
    }

    /** From the language menu to the main menu: English, sound off, a tap through each splash. */
    public void toMainMenu() {
        show(44, "English");
        tap("English");
        show(3, "No");
        tap("No");
        // Each splash waits for its state and is then tapped at (160, 120). until's result is
        // ignored, so a splash that never appears costs only the 5 s timeout.
        for (int state : new int[] {1, 0, 2}) {
            until(() -> GameUtil.state == state, 5000);
            tap(160, 120);
        }
        show(4, "Main menu");
    }

    /** From the main menu straight into a match, as a screen enters it; no first-match hint. */
    public void toMatch(int gameMode, int level) {
        toMainMenu();
        // The statics are set before nextState, so GameHost.init sees them when it enters the
        // pending state. A tick above 2 means the match has run a few frames.
        CrabBallGame.gameMode = gameMode;
        CrabBallGame.level = level;
        set(CrabBallGame.class, "firstRun", false);
        GameUtil.nextState = 5;
        if (!until(() -> GameUtil.state == 5 && GameUtil.tick > 2, 5000)) throw new AssertionError("no match");
    }

    /** A private static field of the game's classes. */
    public static Object get(Class<?> owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // With null as the instance this reads static fields only. A missing field becomes an
            // AssertionError wrapping the reflection exception.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Class<?> owner, String name, Object value) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a private static method of the game's classes; the argument types are the primitives' own. */
    public static Object call(Class<?> owner, String name, Object... args) {
        // The first declared method with this name and argument count is used, so overloads with
        // the same count cannot be told apart. invoke unboxes each argument for primitive
        // parameters.
        for (java.lang.reflect.Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The method's own exception is unwrapped, so the failure shows it directly.
                    throw new AssertionError(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Finishes the activity as the back key would, then waits for the game thread to save and stop. */
    public void finish() throws InterruptedException {
        // A held game thread is released first, or it could never reach its end.
        release();
        controller.get().finish();
        controller.pause().stop().destroy();
        // The test has no reference to the game thread, so every thread whose stack holds
        // GameLoop.run is joined, for up to 5 s each.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement element : thread.getStackTrace()) {
                if (element.getClassName().equals(GameLoop.class.getName()) && element.getMethodName().equals("run")) {
                    thread.join(5000);
                    break;
                }
            }
        }
        // A last looper pass runs anything the stopping thread posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
