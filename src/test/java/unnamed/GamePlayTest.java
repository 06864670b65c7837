/*
 * Plays one game run through the activation, a stage, its exit and the menus. Tests run in name
 * order, so each continues from the previous test's state. Setup credits the account, skips the
 * story, reads stage 0's task dialog and waits for play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import payserver.PayServer;

/** Play, reached through the activation purchase (the test's own credit pays it), in one game run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GamePlayTest {

    static PayServer server;

    @BeforeClass
    public static void setUp() throws Exception {
        server = PayServer.start(0);
        // No card is ever entered here, so the flow relies on this credit covering the price at
        // login.
        server.credit("player1", 4);
        Game.start();
        Game.usePayServer(server.port());
        Game.toMenu();
        Game.press(Game.FIRE); // 开始游戏
        Game.awaitState(32, 20000); // paid: the story screen
        Emulator.await("the game screen", 5000, () -> Emulator.current() == Game.canvas);
        Game.press(Game.FIRE); // the pay screen hid the canvas: the first key ends the pause
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(33, 10000); // stage 0 and its task
        Game.readDialog();
        Game.awaitState(6, 2000);
    }

    @AfterClass
    public static void tearDown() {
        server.stop();
    }

    static Object[] enemies() throws Exception {
        Object[] all = (Object[]) Game.get("sprites");
        int count = ((Number) Game.get("spriteCount")).intValue();
        // Index 0 of sprites is skipped, and the rest up to spriteCount are taken; a count of 4
        // gives three enemies.
        Object[] enemies = new Object[count - 1];
        System.arraycopy(all, 1, enemies, 0, count - 1);
        return enemies;
    }

    @Test
    public void a_theHeroWalksAndSwitchesWeapon() throws Exception {
        int x = Game.stat("posX");
        Game.hold(Game.RIGHT, 500);
        assertTrue(Game.stat("posX") > x);
        int y = Game.stat("posY");
        Game.hold(Game.UP, 500);
        assertTrue(Game.stat("posY") < y);
        // Sprite is loaded through the game's own class loader, because the test's copy of the
        // class would have separate static fields.
        Class<?> sprite = Game.canvasClass.getClassLoader().loadClass("unnamed.Sprite");
        Game.press(42);
        assertEquals(1, sprite.getField("weapon").getInt(null));
    }

    @Test
    public void b_attacksKillTheEnemiesAndCompleteTheTask() throws Exception {
        int exp = Game.stat("exp");
        for (Object enemy : enemies()) {
            // strikeDown keeps placing the enemy above the hero and refilling his health until the
            // enemy is defeated.
            Game.strikeDown(enemy);
        }
        assertTrue(Game.stat("exp") > exp);
        Game.awaitState(33, 5000); // "task complete" dialog
        assertEquals(1, ((Number) Game.get("tasksDone")).intValue());
        Game.readDialog();
    }

    @Test
    public void c_theExitLeadsToTheNextStage() throws Exception {
        // stage 0's exit is at the right edge, tiles (29,22) and (29,23)
        Emulator.await("stage 1", 30000, () -> {
            if (((Number) Game.get("stageIndex")).intValue() == 1) {
                return true;
            }
            // up until the hero's feet (posY + 22 .. + 32) are in rows 22-23, then right to column 29
            Game.hold((Game.stat("posY") + 32) / 16 > 23 ? Game.UP : Game.RIGHT, 300);
            return false;
        });
        Game.awaitState(33, 10000);
        Game.readDialog();
    }

    static void awaitMenuBar() throws Exception {
        Emulator.await("the menu bar", 5000, () -> {
            Object bar = Game.get("menuBar");
            // The bar may not exist right after opening. Keys are sent only once its finished flag
            // is set.
            return bar != null && Boolean.TRUE.equals(Game.of(bar, "finished"));
        });
    }

    @Test
    public void d_theMenuBarOpensStatusEquipmentAndBag() throws Exception {
        Game.press(Game.LEFT_SOFT);
        Game.awaitState(15, 2000);
        int[] panels = {16, 17, 19};
        for (int i = 0; i < panels.length; i++) {
            awaitMenuBar();
            if (i > 0) {
                // This relies on the bar keeping its cursor between openings, so one RIGHT moves
                // on from the last panel opened, reaching states 16, 17 and 19.
                Game.press(Game.RIGHT);
            }
            Game.press(Game.FIRE);
            Game.awaitState(panels[i], 3000);
            Thread.sleep(1000);
            Game.press(Game.RIGHT_SOFT);
            Game.awaitState(15, 3000);
        }
        awaitMenuBar();
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(6, 3000);
    }

    @Test
    public void da_afterTheEquipmentShopTheStorageRowScrollsToItsEnd() throws Exception {
        Game.call("openShop", 1); // the equipment shop, as updateWindows opens it
        Game.awaitState(23, 2000);
        Thread.sleep(1000);
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(6, 3000);
        Game.press(Game.LEFT_SOFT);
        Game.awaitState(15, 2000);
        awaitMenuBar();
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE); // 装备
        Game.awaitState(17, 3000);
        Thread.sleep(1000);
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN); // to the storage row
        }
        // Thirty-five presses are more than the row needs, so stopping at offset 33 shows that the
        // row scrolls to its end and no further.
        for (int i = 0; i < 35; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals(33, ((Number) Game.get("pageOffset")).intValue());
        Game.press(Game.RIGHT_SOFT); // the game still answers
        Game.awaitState(15, 3000);
        awaitMenuBar();
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(6, 3000);
    }

    @Test
    public void e_theGameMenuSavesAndTheMainMenuContinues() throws Exception {
        int exp = Game.stat("exp");
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(11, 2000);
        // This relies on the game menu keeping its cursor: one DOWN reaches help, the next single
        // DOWN reaches save, and three more reach the return to the main menu.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE); // 游戏帮助
        Game.awaitState(3, 2000);
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(11, 2000);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE); // 保存游戏
        Game.awaitState(6, 3000);
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(11, 2000);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE); // 返回主菜单
        Game.awaitState(97, 2000);
        Game.press(Game.LEFT_SOFT);
        Game.toMenu();
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE); // 继续游戏
        Game.awaitStage();
        // Stage 1 and an unchanged exp show that the continued game is the one saved above, after
        // stage 0 was left.
        assertEquals(1, ((Number) Game.get("stageIndex")).intValue());
        assertEquals(exp, Game.stat("exp"));
    }

    @Test
    public void f_theHeroCanBeDefeated() throws Exception {
        Game.setInt(Game.player(), "health", 1);
        Object enemy = enemies()[0];
        Emulator.await("the defeat popup", 20000, () -> {
            // The enemy is put back above the hero on every poll until its attack takes the single
            // health point and state 13 is reached.
            Game.standAboveHero(enemy);
            return Game.state() == 13;
        });
        Game.awaitState(2, 10000); // back through the menu loading
    }
}
