import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the Game MIDlet in MicroEmulator's headless mode on a 320x240 screen with record stores
 * in memory, and reads and drives the game canvas it shows. A restart starts the MIDlet again on
 * the same emulator, so the record stores are kept.
 */
final class GameDriver {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

    private final Common emulator;
    Object canvas;

    GameDriver() throws Exception {
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(new Headless());
        emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--resizableDevice", "320", "240", "Game")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        start();
    }

    /** Starts the MIDlet (again) and takes the canvas it shows. */
    void start() throws Exception {
        emulator.initMIDlet(true);
        for (int i = 0; i < 200 && !isCanvas(current()); i++) {
            Thread.sleep(20);
        }
        canvas = current();
    }

    private static boolean isCanvas(Object o) {
        return o != null && o.getClass().getName().equals("GameCanvas");
    }

    /** Ends the game loop and the MIDlet, keeping the record stores. */
    void stop() throws Exception {
        set("exitFlag", Boolean.FALSE);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    Class type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    static Field field(Class type, String name) throws NoSuchFieldException {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of the canvas, or of an object reached through it: "player.lives". */
    Object get(String path) throws Exception {
        Object o = canvas;
        for (String name : path.split("\\.")) {
            o = field(o.getClass(), name).get(o);
        }
        return o;
    }

    int getInt(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object o = dot < 0 ? canvas : get(path.substring(0, dot));
        field(o.getClass(), path.substring(dot + 1)).set(o, value);
    }

    Object call(Object target, String name, Object... args) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    void keyDown(int key) throws Exception {
        call(canvas, "keyPressed", key);
    }

    void keyUp(int key) throws Exception {
        call(canvas, "keyReleased", key);
    }

    /** Presses a key for two frames. */
    void press(int key) throws Exception {
        keyDown(key);
        Thread.sleep(100);
        keyUp(key);
        Thread.sleep(50);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to the given seconds for the condition; fails with the message if it never holds. */
    void await(String message, double seconds, Condition condition) throws Exception {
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
}
