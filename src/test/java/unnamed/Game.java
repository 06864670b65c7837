package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the game as iApp creates it, run by MicroEmulator headless in its own MIDlet class loader
 * (which serves the MIDlet's resources); its fields are read through reflection, keys go to the canvas.
 */
final class Game {

    /**
     * Key codes passed to keyPressed. Tests also use 53 for the 5 key and 42 for the * key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Object canvas;
    static Class<?> canvasClass;
    static Class<?> appClass;

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // --appclasspath loads the game in its own MIDlet class loader, so its classes are not the
        // test's. Hence the reflection throughout.
        Headless.main(new String[] {"--appclasspath", "target/classes", "--device",
                "org/microemu/device/large/device.xml", "unnamed.iApp"});
        Emulator.await("the game", 10000, () -> MIDletBridge.getCurrentMIDlet() != null);
        // Game classes must come from the MIDlet's loader. The test's own unnamed classes would be
        // different types.
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        canvasClass = loader.loadClass("unnamed.GameCanvas");
        appClass = loader.loadClass("unnamed.iApp");
        canvas = appClass.getField("gameCanvas").get(null);
    }

    /** A field of GameCanvas, static or of the running canvas. */
    static Object get(String name) throws Exception {
        // For a static field the canvas argument is ignored.
        return field(canvasClass, name).get(canvas);
    }

    static void set(String name, Object value) throws Exception {
        field(canvasClass, name).set(canvas, value);
    }

    /** A field of a game object, such as the player Sprite. */
    static Object of(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void setInt(Object target, String name, int value) throws Exception {
        field(target.getClass(), name).setInt(target, value);
    }

    /** Test setup: the sprite stands just above the hero. */
    static void standAboveHero(Object sprite) throws Exception {
        setInt(sprite, "posX", stat("posX"));
        setInt(sprite, "posY", stat("posY") - 20);
    }

    /** The hero faces up and strikes with 5, kept alive, until the sprite brought before him falls. */
    static void strikeDown(Object target) throws Exception {
        // Facing is set once. Each round puts the target back in reach and refills health, since
        // both may have moved.
        hold(UP, 60);
        Emulator.await("a kill", 20000, () -> {
            standAboveHero(target);
            setInt(player(), "health", 100);
            // 53 is the 5 key.
            press(53);
            return Boolean.TRUE.equals(of(target, "defeated"));
        });
    }

    static int state() throws Exception {
        return ((Number) get("state")).intValue();
    }

    static Object player() throws Exception {
        return get("player");
    }

    static int stat(String name) throws Exception {
        return ((Number) of(player(), name)).intValue();
    }

    static void press(int key) throws Exception {
        hold(key, 60);
        // The pause after release lets the game see the key up before the next press.
        Thread.sleep(120);
    }

    static void hold(int key, long millis) throws Exception {
        key("keyPressed", key);
        Thread.sleep(millis);
        key("keyReleased", key);
    }

    static void awaitState(int state, long millis) throws Exception {
        Emulator.await("state " + state, millis, () -> state() == state);
    }

    /** Reads a typed dialog to its end: each page is answered once its text is typed. */
    static void readDialog() throws Exception {
        Emulator.await("the dialog to end", 60000, () -> {
            // 33 and 34 are the dialog states. Any other state means the dialog has ended.
            if (state() != 33 && state() != 34) {
                return true;
            }
            if (Boolean.TRUE.equals(get("pageTyped"))) {
                press(53);
            }
            return false;
        });
    }

    /** Waits for a stage to load and take keys again, then reads its task dialog, if it opens. */
    static void awaitStage() throws Exception {
        Emulator.await("the stage", 10000,
                () -> (state() == 6 || state() == 33) && Boolean.FALSE.equals(get("inputBlocked")));
        Thread.sleep(400); // the task dialog opens from play, a frame later
        readDialog();
    }

    /** Start-up to the main menu. */
    static void toMenu() throws Exception {
        awaitState(2, 20000);
        press(53);
        awaitState(4, 20000);
    }

    /** Points the pay SDK at the stand-in through its own saved config (RMS), as an update would. */
    static void usePayServer(int port) throws Exception {
        ConfigStore config = new ConfigStore();
        config.load();
        // Must run before the first pay screen, because ActivationService loads the config once,
        // at first use.
        config.settings[0].value = "127.0.0.1:" + port;
        config.save();
    }

    /** Invokes a GameCanvas method by name (one int argument or none). */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : canvasClass.getDeclaredMethods()) {
            // Matches by name and argument count only, and takes the first match found.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // Static methods get a null receiver.
                return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void key(String method, int key) throws Exception {
        call(method, key);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
