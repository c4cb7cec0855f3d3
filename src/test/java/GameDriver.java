import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the Game MIDlet in MicroEmulator's headless mode on a 320x240 screen with record stores in
 * memory, and reads and drives the game canvas it shows. The platform's link requests are kept
 * instead of opened. A restart starts the MIDlet again on the same emulator, so the record stores
 * are kept.
 */
final class GameDriver {
    /**
     * The soft keys use negative codes. The others are number keys: 2 up, 8 down, 4 left, 6 right,
     * 5 fire.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

    final List<String> platformRequests = new ArrayList<String>();
    private final Common emulator;
    Object canvas;

    GameDriver() throws Exception {
        // Reads the headless context out of a new Headless by reflection, so every call but one
        // can be passed on to it.
        final EmulatorContext headless = (EmulatorContext) field(Headless.class, "context").get(new Headless());
        EmulatorContext context = (EmulatorContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{EmulatorContext.class}, (proxy, method, args) -> {
                    // Link requests are recorded and answered false, so nothing is opened and the
                    // MIDlet is not asked to exit.
                    if (method.getName().equals("platformRequest")) {
                        platformRequests.add((String) args[0]);
                        return Boolean.FALSE;
                    }
                    return method.invoke(headless, args);
                });
        emulator = new Common(context);
        // The last argument names the MIDlet class to run.
        emulator.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory", "--resizableDevice", "320", "240", "Game")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        start();
    }

    /** A game past its first launch, on the main menu. */
    static GameDriver atMenu() throws Exception {
        GameDriver game = new GameDriver();
        // The first launch is restarted at once, so each test starts from a later launch and its
        // prompt, state 79.
        game.restart();
        game.awaitState(79, 5);
        // The prompt reads its keys while it is drawn: hold the key until it has answered.
        game.keyDown(RIGHT_SOFT);
        game.await("the cut-scene prompt answered", 10, () -> game.getInt("state") != 79);
        game.keyUp(RIGHT_SOFT);
        game.awaitState(1, 10);
        return game;
    }

    /** Starts the MIDlet and takes the canvas it shows. */
    void start() throws Exception {
        emulator.initMIDlet(true);
        // Polls up to 250 times at 20 ms, about 5 seconds. If the canvas never shows, canvas takes
        // whatever is current.
        for (int i = 0; i < 250 && !(current() != null && current().getClass().getName().equals("GameCanvas")); i++) {
            Thread.sleep(20);
        }
        canvas = current();
    }

    /** Ends the game loop and the MIDlet, keeping the record stores. */
    void stop() throws Exception {
        close();
        // The game loop is stopped before destroyApp runs.
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    void restart() throws Exception {
        stop();
        start();
    }

    Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    Class<?> type(String name) throws ClassNotFoundException {
        // Loads through the canvas's class loader, so the class is the one the running game uses.
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up the superclasses, so inherited fields such as bounds are found; the nearest
        // declaration wins.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of the canvas, or of an object reached through it, such as "player.lives". */
    Object get(String path) throws Exception {
        Object o = canvas;
        for (String name : path.split("\\.")) {
            // Each name is looked up on the runtime class of the value reached so far; a null on
            // the way throws.
            o = field(o.getClass(), name).get(o);
        }
        return o;
    }

    int getInt(String path) throws Exception {
        // Goes through Number so byte, short and int fields all read.
        return ((Number) get(path)).intValue();
    }

    boolean is(String path) throws Exception {
        return (Boolean) get(path);
    }

    void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        // Without a dot the field belongs to the canvas itself.
        Object o = dot < 0 ? canvas : get(path.substring(0, dot));
        field(o.getClass(), path.substring(dot + 1)).set(o, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static method. The first method with a matching name and argument
        // count is taken, without checking the parameter types.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflection wrapper so the test sees the game's own
                        // exception.
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs a method of the canvas between two frames of the game loop. */
    Object callBetweenFrames(String name, Object... args) throws Exception {
        // Holding the canvas lock keeps the call out of a frame as long as the loop takes the same
        // lock.
        synchronized (canvas) {
            return call(canvas, name, args);
        }
    }

    void keyDown(int key) throws Exception {
        // Calls the canvas's key handler directly on the test thread, not through the emulator's
        // event queue.
        call(canvas, "keyPressed", key);
    }

    void keyUp(int key) throws Exception {
        call(canvas, "keyReleased", key);
    }

    /** Presses a key for two frames. */
    void press(int key) throws Exception {
        keyDown(key);
        // 100 ms held counts as two frames; the 50 ms after it lets the release be seen.
        Thread.sleep(100);
        keyUp(key);
        Thread.sleep(50);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to the given seconds for the condition, and fails with the message if it never holds. */
    void await(String message, double seconds, Condition condition) throws Exception {
        // The condition is checked before the deadline, so one that already holds never waits. A
        // failure reports the state reached.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(message + " (state " + getInt("state") + ")");
            }
            Thread.sleep(20);
        }
    }

    void awaitState(int state, double seconds) throws Exception {
        await("state " + state, seconds, () -> getInt("state") == state);
    }

    /** The payment dialog on screen: its title, after waiting for it to show. */
    String dialogTitle() throws Exception {
        // The dialog is matched by its plain class name.
        await("the payment dialog", 5, () -> current().getClass().getName().equals("Dialog"));
        return current().getTitle();
    }

    /** Answers the payment dialog on screen; paid only through the stand-in's test call. */
    void answer(boolean paid) throws Exception {
        dialogTitle();
        // The canvas hears that it is hidden after the dialog is current; a player answers later than that.
        CountDownLatch hidden = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the hide reaches the canvas before
        // the answer.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(hidden::countDown);
        hidden.await(5, TimeUnit.SECONDS);
        Object dialog = current();
        if (paid) {
            // Marks the next answer as paid; this must come before commandAction.
            call(dialog.getClass(), "answerNextPaid");
        }
        // Always answers with the pay command. Whether it counts as paid is set by the call above.
        call(dialog, "commandAction", field(dialog.getClass(), "pay").get(dialog), dialog);
    }

    /** From the main menu: activates the game through the race-mode gate and returns to normal mode in mode select. */
    void payActivation() throws Exception {
        // The activation is asked for at the race gate. After paying, up sets the choice back to
        // normal.
        press(FIRE);
        awaitState(188, 5);
        press(DOWN);
        press(FIRE);
        awaitState(65, 5);
        answer(true);
        awaitState(188, 5);
        press(UP);
    }

    /** From mode select with normal chosen: the level intro, then play. */
    void startPlay(int state) throws Exception {
        press(FIRE);
        awaitState(state, 10);
        await("play after the level intro", 5, () -> getInt("playPhase") == 10);
    }

    /** Moves the world dx pixels sideways, as walking does, between two frames. */
    void scroll(int dx) throws Exception {
        callBetweenFrames("scrollWorld", dx, 0);
    }

    /** Marks every monster of the level dead. */
    void clearMonsters() throws Exception {
        synchronized (canvas) {
            // Done inside the lock, so no frame runs while some monsters are still alive.
            for (Object enemy : (Object[]) get("monsters")) {
                field(enemy.getClass(), "dead").set(enemy, Boolean.TRUE);
            }
        }
    }

    /** Ends the game loop. */
    void close() throws Exception {
        set("running", Boolean.FALSE);
        // Gives the loop time to see the flag and finish its frame.
        Thread.sleep(100);
    }
}
