/*
 * Runs the purchase flow end to end: ActivationService.activate on its own thread against a local
 * PayServer, checked through the forms the emulator shows. setUp deletes the saved pay config,
 * points the first setting at the server's port and saves it. Later flows are meant to reach that
 * server through this saved copy. Each test credits an account or not, then waits on the shown
 * form and on the result array activate fills. The demo form captured in setUp must be current
 * again when a flow ends.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import payserver.PayServer;

/** The whole purchase flow, against the pay-server stand-in, through the SDK's own config. */
public class PayFlowTest {

    /**
     * Set up once per class. The server is stopped in tearDown, and midlet and demo are passed to
     * every activate call.
     */
    static PayServer server;
    static MIDlet midlet;
    static Displayable demo;

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.start("peltevel.PayMidlet");
        // Port 0 lets the server take any free port, which port() reports.
        server = PayServer.start(0);
        try {
            // Deleting the store first means load cannot pick up a copy saved earlier.
            RecordStore.deleteRecordStore("PelteVelPay1.3");
        } catch (RecordStoreException e) {
            // nothing saved yet
        }
        // the saved copy of the config names the stand-in; getInstance() loads it
        ConfigStore cfg = new ConfigStore();
        cfg.load();
        cfg.settings[0].value = "127.0.0.1:" + server.port();
        cfg.save();
        midlet = MIDletBridge.getCurrentMIDlet();
        // The demo form is whatever the MIDlet shows first, awaited for up to five seconds.
        Emulator.await("demo form", 5000, () -> Emulator.current() != null);
        demo = Emulator.current();
    }

    @AfterClass
    public static void tearDown() {
        server.stop();
    }

    @Test
    public void paysFromTheBalance() throws Exception {
        // The 4 credited matches the 4 passed to activate, so the flow ends true without asking
        // for a card.
        server.credit("player1", 4);
        boolean[] result = activate();
        Emulator.await("flow end", 15000, () -> result[1]);
        assertTrue(result[0]);
        assertSame(demo, Emulator.current());
    }

    @Test
    public void unpaidCardFails() throws Exception {
        boolean[] result = activate();
        // With no credit the form asks for a card and shows a zero balance.
        Emulator.await("card asked", 10000, () -> card() != null);
        Form pay = (Form) Emulator.current();
        assertTrue(text(pay), text(pay).contains("余额：0"));
        // Confirming with the card field empty adds a prompt and keeps the same form.
        Emulator.command("确定");
        assertTrue(text(pay), text(pay).contains("请输入充值卡号"));
        assertSame(pay, Emulator.current());

        // The server refuses this card, so the recharge fails, the result code is no longer -1,
        // and activate returns false.
        card().setString("1234567890");
        Emulator.command("确定");
        Emulator.await("recharge failed", 40000, () -> text(pay).contains("充值失败"));
        assertTrue(text(pay), text(pay).contains("正在处理订单..."));
        assertTrue(PayCanvas.getResultCode((PayCanvas) pay) != -1);
        Emulator.await("flow end", 10000, () -> result[1]);
        assertFalse(result[0]);
        assertSame(demo, Emulator.current());
    }

    @Test
    public void theDemoPaysATwoDigitAmount() throws Exception {
        // 12 is both credited and typed into the demo's first field, so paying succeeds. The
        // success text must show on a PayCanvas before the demo form returns.
        server.credit("player1", 12);
        ((TextField) ((Form) demo).get(0)).setString("12");
        Emulator.command("支付");
        Emulator.await("bought", 15000,
                () -> Emulator.current() instanceof PayCanvas && text((Form) Emulator.current()).contains("购买成功"));
        Emulator.await("the demo form", 10000, () -> Emulator.current() == demo);
    }

    /** Starts activate on its own thread; result[1] is set when it returns result[0]. */
    static boolean[] activate() {
        // result[1] is written only after result[0], so it marks that the return value is in
        // place.
        boolean[] result = new boolean[2];
        new Thread(() -> {
            result[0] = ActivationService.getInstance().activate(midlet, demo, 4, "游戏激活", 0);
            result[1] = true;
        }).start();
        return result;
    }

    static TextField card() {
        // Only a PayCanvas is searched, returning its first TextField, or null while no such form
        // is shown.
        Displayable d = Emulator.current();
        if (d instanceof PayCanvas) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                if (((Form) d).get(i) instanceof TextField) {
                    return (TextField) ((Form) d).get(i);
                }
            }
        }
        return null;
    }

    static String text(Form form) {
        // Joins each StringItem's text with a | after every one, for example "a|b|", so one
        // contains check can find a message anywhere on the form.
        String text = "";
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                text += ((StringItem) form.get(i)).getText() + "|";
            }
        }
        return text;
    }
}
