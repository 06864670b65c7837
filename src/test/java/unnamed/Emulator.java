package unnamed;

import org.microemu.app.Headless;

/** Test helper: runs a MIDlet in MicroEmulator, headless, in this JVM (one MIDlet per test class). */
final class Emulator {

    static void start(String midletClass) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--usesystemclassloader", "--device",
                "org/microemu/device/large/device.xml", midletClass});
    }

    /** Waits up to the given time for the condition, failing the test on time-out. */
    static void await(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    interface Condition {
        boolean met() throws Exception;
    }
}
