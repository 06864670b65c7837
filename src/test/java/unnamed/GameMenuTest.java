/*
 * Drives the game's start-up and main menu through key presses in one emulated run. Tests run in
 * name order and share the menu state, so each starts where the previous one left the cursor; the
 * z_ test runs last because it closes the game. The pay server starts first, and its port is
 * written into the saved pay config before any payment is tried.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import payserver.PayServer;

/** The game's start-up and main menu, run as iApp creates it; the last test closes the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {

    static PayServer server;

    @BeforeClass
    public static void setUp() throws Exception {
        server = PayServer.start(0);
        Game.start();
        Game.usePayServer(server.port());
        // splash, menu loading, "按任意键开始", intro, main menu
        Game.toMenu();
    }

    @AfterClass
    public static void tearDown() {
        server.stop();
    }

    static void select(int entry) throws Exception {
        while (((Number) Game.get("menuCursor")).intValue() != entry) {
            // The cursor wraps, so RIGHT alone reaches any entry; for example, from 5 to 2 it
            // passes 0 and 1. An entry outside 0 to 5 would loop forever.
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void a_leftAndRightMoveOverTheSixEntries() throws Exception {
        for (int i = 1; i <= 6; i++) {
            Game.press(Game.RIGHT);
            // Six RIGHT presses from 0 visit 1 to 5 and wrap back to 0; LEFT from 0 then wraps to
            // 5.
            assertEquals(i % 6, ((Number) Game.get("menuCursor")).intValue());
        }
        Game.press(Game.LEFT);
        assertEquals(5, ((Number) Game.get("menuCursor")).intValue());
    }

    @Test
    public void b_helpAndAboutShowTheirTextAndGoBack() throws Exception {
        select(2);
        Game.awaitState(3, 2000);
        assertTrue(String.join("", (String[]) Game.get("messageLines")).contains("5键"));
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(4, 2000);
        select(3);
        Game.awaitState(3, 2000);
        assertTrue(String.join("", (String[]) Game.get("messageLines")).contains("称霸铃兰"));
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(4, 2000);
    }

    @Test
    public void c_moreGamesAsksBeforeVisiting() throws Exception {
        select(4);
        Game.awaitState(98, 2000);
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(4, 2000);
    }

    @Test
    public void d_newGameUnpaidReturnsToTheMenu() throws Exception {
        Object screen = Emulator.current();
        select(0);
        // Entry 0 opens the pay screen. Cancelling it has to return to the same game screen, still
        // on the menu and with no save data.
        Emulator.await("the pay screen", 10000, () -> Emulator.current().getClass().getName().equals("unnamed.PayCanvas"));
        Emulator.command("取消");
        Emulator.await("the game screen", 10000, () -> Emulator.current() == screen);
        assertEquals(4, Game.state());
        assertFalse((Boolean) Game.get("hasSaveData"));
    }

    @Test
    public void e_hidingPausesUntilAKey() throws Exception {
        Game.call("hideNotify");
        assertFalse((Boolean) Game.get("active"));
        // The first key only ends the pause, so the cursor left at 0 by the previous test does not
        // move.
        Game.press(Game.RIGHT);
        assertTrue((Boolean) Game.get("active"));
        assertEquals(4, Game.state());
        assertEquals(0, ((Number) Game.get("menuCursor")).intValue());
    }

    @Test
    public void z_exitAsksTwiceThenCloses() throws Exception {
        select(5);
        Game.awaitState(99, 2000);
        // Left soft confirms the first question. Right soft on the second closes the game, which
        // the test sees as iApp's instance becoming null.
        Game.press(Game.LEFT_SOFT);
        assertTrue((Boolean) Game.get("popupConfirmed"));
        Game.press(Game.RIGHT_SOFT);
        Emulator.await("the game to close", 5000, () -> Game.appClass.getField("instance").get(null) == null);
    }
}
