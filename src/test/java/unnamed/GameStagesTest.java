/*
 * Drives the running game with key presses, as a player would, to check stage loading from a saved
 * role, buying and using an item, the boss ending and the town portal. The tests run in name
 * order, a_ to d_, and share one running game, so each starts where the previous one stopped. b_
 * leaves stage 8 loaded for c_, and d_ returns to the menu itself. saveRole writes the role record
 * that each continueStage loads, and types summarises what the loaded stage spawned.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Every stage loaded by 继续游戏 from a saved role, through the game's own map loader; the shop NPC's shop;
 * the last boss ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStagesTest {

    /**
     * The first test continues this role on stage 0 with one task done. toMenu leaves the game at
     * the menu, where continueStage's key presses begin.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        Game.start();
        saveRole(0, 1);
        Game.toMenu();
    }

    /** A saved role (RMS "ROLE", the layout saveRoleRecord writes) on the given stage and task count. */
    static void saveRole(int stage, int tasksDone) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record must match the loader field for field: two ints, a flag, the stage, another
        // int, then eight ints ending with the task count.
        out.writeInt(0);
        out.writeInt(0);
        out.writeBoolean(true);
        out.writeInt(stage);
        out.writeInt(1);
        for (int value : new int[] {500, 1, 0, 0, 50, 100, 0, tasksDone}) { // money, level, exp, -, hp, max hp
            out.writeInt(value);
        }
        // Two flags and two ints follow. Then come the equipment, storage and bag arrays, each
        // written as its length (4, 36, 36) and that many zero bytes, so the role owns no items.
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeInt(50);
        out.writeInt(40);
        for (int size : new int[] {4, 36, 36}) {
            out.writeInt(size);
            out.write(new byte[size]);
        }
        byte[] data = bytes.toByteArray();
        // Opening with create set makes the store if it is absent. An existing record 1 is
        // overwritten, so repeated saves keep a single record instead of adding more.
        RecordStore store = RecordStore.openRecordStore("ROLE", true);
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
        store.closeRecordStore();
    }

    static Object[] sprites() throws Exception {
        // Skips slot 0 and keeps slots 1 up to, but not including, spriteCount.
        Object[] all = (Object[]) Game.get("sprites");
        return Arrays.copyOfRange(all, 1, ((Number) Game.get("spriteCount")).intValue());
    }

    /** The sprite types a stage spawned, sorted, without repeats. */
    static String types() throws Exception {
        StringBuilder types = new StringBuilder();
        // Counting per type in a 32-entry table yields ascending order without repeats; a type of
        // 32 or more would throw.
        int[] seen = new int[32];
        for (Object sprite : sprites()) {
            seen[((Number) Game.of(sprite, "type")).intValue()]++;
        }
        for (int type = 0; type < seen.length; type++) {
            if (seen[type] > 0) {
                types.append(type).append(' ');
            }
        }
        // Types are joined with single spaces and the trailing one trimmed, for example "11 12
        // 13"; a stage with no spawns gives an empty string.
        return types.toString().trim();
    }

    static void continueStage(int stage) throws Exception {
        Game.press(Game.RIGHT); // 继续游戏
        Game.press(Game.FIRE);
        // Once the stage is awaited, the loaded stageIndex must equal the saved one.
        Game.awaitStage();
        assertEquals(stage, ((Number) Game.get("stageIndex")).intValue());
    }

    static void backToMenu() throws Exception {
        // Closes any open dialog, opens the menu (state 11), moves down three entries and confirms
        // (state 97), then accepts with the left soft key and waits for the menu.
        Game.readDialog();
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(11, 2000);
        for (int i = 0; i < 3; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.awaitState(97, 2000);
        Game.press(Game.LEFT_SOFT);
        Game.toMenu();
    }

    @Test
    public void a_theShopNpcSellsAndTheBagUses() throws Exception {
        continueStage(0);
        // Stage 0 spawns types 11, 12 and 13; the loop keeps the last type-12 sprite as the
        // shopkeeper.
        assertEquals("11 12 13", types());
        Object shopkeeper = null;
        for (Object sprite : sprites()) {
            if (((Number) Game.of(sprite, "type")).intValue() == 12) {
                shopkeeper = sprite;
            }
        }
        // the shopkeeper steps in front of the hero, who walks into him and talks
        Game.standAboveHero(shopkeeper);
        // Holding UP walks the hero into him; FIRE then starts talk (state 34), and after the
        // dialog the shop opens (state 22).
        Game.hold(Game.UP, 300);
        Game.press(Game.FIRE);
        Game.awaitState(34, 2000);
        Game.readDialog();
        Game.awaitState(22, 3000);
        // A fixed pause before the cursor keys, since only the state is awaited, not the screen's
        // drawing.
        Thread.sleep(1000);
        Game.press(Game.RIGHT); // over the bag's two columns to the shop's goods
        Game.press(Game.RIGHT);
        // FIRE on the first goods cell opens the confirm dialog, state 25.
        Game.press(Game.FIRE);
        Game.awaitState(25, 2000);
        Game.press(Game.LEFT_SOFT); // 购买
        Game.awaitState(22, 2000);
        // The item lands in bag slot 0 and costs 20 of the saved 500.
        assertEquals(1, ((byte[]) Game.get("inventoryItems"))[0]);
        assertEquals(500 - 20, Game.stat("money"));
        // The right soft key leaves the shop back to play, state 6.
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(6, 3000);
        useFirstBagItem(); // the medicine
        // The role was saved at 50 of 100 health; the item restores the full 100 and empties bag
        // slot 0.
        assertEquals(100, Game.stat("health"));
        assertEquals(0, ((byte[]) Game.get("inventoryItems"))[0]);
        backToMenu();
    }

    /** Opens the bag from the menu bar and uses its first item. */
    static void useFirstBagItem() throws Exception {
        // The left soft key opens the menu (state 15), and awaitMenuBar waits for its bar before
        // two RIGHT presses reach the bag (state 19).
        Game.press(Game.LEFT_SOFT);
        Game.awaitState(15, 2000);
        GamePlayTest.awaitMenuBar();
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.awaitState(19, 3000);
        Thread.sleep(1000);
        // FIRE on the first cell opens its dialog (state 20). Afterwards two right soft keys back
        // out through the menu to play.
        Game.press(Game.FIRE);
        Game.awaitState(20, 2000);
        Game.press(Game.LEFT_SOFT); // 使用
        Game.awaitState(19, 2000);
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(15, 3000);
        GamePlayTest.awaitMenuBar();
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(6, 3000);
    }

    @Test
    public void b_everyStageLoadsWithItsSpawns() throws Exception {
        // Expected spawn types by stage index, 0 to 8; the array's length sets how many stages are
        // checked.
        String[] spawns = {"1 2", "1 2", "7", "3 4", "8", "5 6", "5 6", "9", "10"};
        for (int stage = 0; stage < spawns.length; stage++) {
            // The role is rewritten before each continue, so continuing loads exactly this stage.
            saveRole(stage, 0);
            continueStage(stage);
            assertEquals("stage " + stage, spawns[stage], types());
            assertTrue(((Number) Game.get("mapCols")).intValue() >= 15);
            // The last stage stays loaded for c_, which needs its boss.
            if (stage < spawns.length - 1) {
                backToMenu();
            }
        }
    }

    @Test
    public void c_theLastBossEndsTheGame() throws Exception {
        // The final stage spawns only type 10, so the first listed sprite is the boss; at 1
        // health, strikeDown ends it.
        Object boss = sprites()[0];
        Game.setInt(boss, "health", 1);
        Game.strikeDown(boss);
        // State 33 and a dialog, then 30, then 2 within ten seconds: the ending runs through to
        // its close.
        Game.awaitState(33, 5000);
        Game.readDialog();
        Game.awaitState(30, 2000); // 任务完成
        Game.awaitState(2, 10000);
    }

    @Test
    public void d_theTownPortalOpensADoorBackToTown() throws Exception {
        // c_ left the game in its ending, so the menu is reached before continuing stage 8.
        Game.toMenu();
        continueStage(8);
        ((byte[]) Game.get("inventoryItems"))[0] = 3; // 回城卷轴 in the bag
        // Item 3 is placed straight into bag slot 0 and then used through the menus.
        useFirstBagItem();
        // The door the item opens is the newest sprite, so it is read from the end of the list and
        // must be type 17.
        Object door = sprites()[sprites().length - 1];
        assertEquals(17, ((Number) Game.of(door, "type")).intValue());
        // the door opens beside the hero, who walks into it and steps through
        Emulator.await("the town", 20000, () -> {
            // Each poll either sees stage 0 and stops, waits while no hero exists, presses FIRE
            // once the door is the target, or walks 100 ms along the larger distance.
            if (((Number) Game.get("stageIndex")).intValue() == 0) {
                return true;
            }
            Object hero = Game.player();
            if (hero == null) {
                return false; // leaving the stage
            }
            int dx = ((Number) Game.of(door, "posX")).intValue() - ((Number) Game.of(hero, "posX")).intValue();
            int dy = ((Number) Game.of(door, "posY")).intValue() - ((Number) Game.of(hero, "posY")).intValue();
            if (Game.get("targetIndex").equals(Game.of(door, "index"))) {
                Game.press(Game.FIRE);
            } else {
                // For example, a door 30 right of and 10 above the hero gives dx 30 and dy -10, so
                // RIGHT is held.
                Game.hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Game.RIGHT : Game.LEFT) : (dy > 0 ? Game.DOWN : Game.UP), 100);
            }
            return false;
        });
        // The town counts as loaded once inputBlocked is false, and its sprites must include a
        // type-17 door.
        Emulator.await("the town loaded", 10000, () -> Boolean.FALSE.equals(Game.get("inputBlocked")));
        assertTrue(types().contains("17"));
    }
}
