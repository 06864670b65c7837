package unnamed;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs a MIDlet in MicroEmulator, headless, in this JVM (one MIDlet per test class). */
final class Emulator {

    static void start(String midletClass) {
        System.setProperty("java.awt.headless", "true");
        // Unlike Game.start, the MIDlet shares the test's class loader here.
        Headless.main(new String[] {"--usesystemclassloader", "--device",
                "org/microemu/device/large/device.xml", midletClass});
    }

    /** Waits up to the given time for the condition, failing the test on time-out. */
    static void await(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.met()) {
            // The deadline is checked only after a failed check, so a condition met just in time
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Gives the current screen's command with this label, as its soft key would. */
    static void command(String label) throws Exception {
        Displayable screen = current();
        // Read through reflection with setAccessible, to list the commands the screen holds.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                // Goes through the display's command handling, as a soft key press does, rather
                // than calling the listener directly.
                MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess()
                        .commandAction((Command) c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }
}
