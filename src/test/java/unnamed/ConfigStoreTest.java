/*
 * Runs ConfigStore.load in an emulated PayMidlet with no saved copy, then checks that the account,
 * provider and host list come from the bundled /test.txt.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigStoreTest {

    @BeforeClass
    public static void startEmulator() {
        Emulator.start("peltevel.PayMidlet");
        try {
            // Deleting the RMS copy makes load read /test.txt. If no copy exists yet, the delete
            // throws, and that is ignored.
            RecordStore.deleteRecordStore("PelteVelPay1.3");
        } catch (RecordStoreException e) {
            // no copy saved yet
        }
    }

    @Test
    public void loadReadsTestTxt() {
        ConfigStore config = new ConfigStore();
        config.load();
        assertEquals("player1", config.currentRoute.accountName);
        assertEquals("123456", config.currentRoute.password);
        assertEquals("ch", config.currentProvider.url);
        assertEquals(-1, config.hostIndex);
        // Each setting's value becomes one entry of the host list.
        assertArrayEquals(new String[] {"127.0.0.1:8765"},
                NetworkProbe.getHosts(new NetworkProbe(config.settings)));
    }
}
