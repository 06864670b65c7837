/*
 * Checks the game's combat, reward, shop, bag, equipment and save rules by calling GameCanvas
 * directly, with no key input. A class-wide setup starts the emulator once and builds one canvas.
 * Before each test, the player, the three item arrays and the state are reset, so no test sees
 * another's changes. Hits are built with shot and applied through Effect's hit methods. GameCanvas
 * methods are reached by name through reflection with call, which always runs them on that shared
 * canvas.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game's jobs rest on: damage, rewards and levels, the shop, the bag, equipment and the save.
 * The canvas is made as iApp makes it but never shown, so its loop waits and the rules run alone.
 */
public class GameRulesTest {

    /**
     * Runs once for the class: the emulator is started before the canvas is constructed, and every
     * reflective call later targets this one instance.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.start("peltevel.PayMidlet");
        iApp.gameCanvas = new GameCanvas();
    }

    /**
     * Resets the static state each test touches: a fresh player, 4 empty equipment slots, 36 empty
     * storage and bag slots, and state 6. theSaveRoundTrips also calls it by hand to wipe
     * everything between save and load.
     */
    @Before
    public void newPlayer() {
        GameCanvas.player = new Sprite(0, 0);
        GameCanvas.equippedItems = new byte[4];
        GameCanvas.storageItems = new byte[36];
        GameCanvas.inventoryItems = new byte[36];
        GameCanvas.state = 6;
    }

    /**
     * Builds an effect of the given kind and damage at the target's position, using the player's
     * first sharp frame, with the remaining arguments fixed for every test hit. In these tests
     * kind 1 acts as the player's hit and kind 10 as an enemy's.
     */
    static Effect shot(int kind, int damage, Sprite at) {
        return new Effect(kind, GameCanvas.player.sharpFrames[0], 1, at.posX, at.posY, 0, 0, 1, damage,
                (byte) 1, (byte) 1, (byte) 2);
    }

    /**
     * Picks the first declared GameCanvas method whose name and argument count match, and invokes
     * it on the shared canvas. Overloads with the same count are not told apart, and primitive
     * arguments travel boxed and are unboxed by invoke.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(iApp.gameCanvas, args);
            }
        }
        // Reached only when no declared method matches both name and argument count.
        throw new NoSuchMethodException(name);
    }

    @Test
    public void damageDependsOnWeaponAndSide() {
        Sprite suited = new Sprite(1, 1);
        Sprite unsuited = new Sprite(1, 2);
        // A 40-damage effective hit takes the first sprite from 100 to 60 health, records 40 as
        // the shown damage and sets the effective-hit flag.
        shot(1, 40, suited).hitEffectively(suited);
        assertEquals(60, suited.health);
        assertEquals(40, suited.damageShown);
        assertTrue(GameCanvas.effectiveHit);
        // The weak hit costs only 10 of the 40, leaving 90, and clears the flag.
        shot(1, 40, unsuited).hitWeakly(unsuited);
        assertEquals(90, unsuited.health);
        assertFalse(GameCanvas.effectiveHit);
        // an enemy's shot spares enemies, the player's skills spare the player
        shot(10, 40, suited).hitEffectively(suited);
        assertEquals(60, suited.health);
        shot(1, 40, GameCanvas.player).hitHero(GameCanvas.player);
        assertEquals(100, GameCanvas.player.health);
        // and townsfolk and doors
        Sprite shopkeeper = new Sprite(12, 3);
        shot(1, 40, shopkeeper).hitEffectively(shopkeeper);
        shot(1, 40, shopkeeper).hitWeakly(shopkeeper);
        // Health stays at 1 after both an effective and a weak hit, so neither path damages this
        // sprite type.
        assertEquals(1, shopkeeper.health);
        // one effect hits once
        Effect once = shot(1, 40, suited);
        once.hitEffectively(suited);
        once.hitEffectively(suited);
        assertEquals(20, suited.health);
        assertTrue(once.finished);
    }

    @Test
    public void enemyShotsHurtThroughDefenceAndDefeatThePlayer() {
        Sprite player = GameCanvas.player;
        shot(10, 50, player).hitHero(player);
        // The player's defence is taken off the 50 damage before it reaches health.
        assertEquals(100 - (50 - player.defense), player.health);
        assertTrue(GameCanvas.heroHit);
        // From 5 health a 50-damage hit would go below zero: health stops at 0 and the state
        // switches to 13.
        player.health = 5;
        shot(10, 50, player).hitHero(player);
        assertEquals(0, player.health);
        assertEquals(13, GameCanvas.state);
    }

    @Test
    public void aKillRewardsAndLevelsUp() {
        Sprite enemy = new Sprite(1, 1);
        Sprite player = GameCanvas.player;
        // 38 experience sits just under 40, where level 2 begins according to the last assertion,
        // so the kill reward is enough to level up.
        player.exp = 38;
        enemy.health = 1;
        shot(1, 40, enemy).hitEffectively(enemy);
        assertTrue(enemy.defeated);
        // The reward is the enemy's attack power divided by ten in integer division.
        assertEquals(38 + enemy.attackPow / 10, player.exp);
        // Reaching level 2 sets maximum health to 150 and attack power to 60.
        assertEquals(2, player.level);
        assertEquals(150, player.maxHealth);
        assertEquals(60, player.attackPow);
        assertEquals(40, player.levelStartExp);
    }

    /** Buys shop slot 0 (consumable shop) with the confirm dialog answered yes. */
    static void buy(int item, int money) throws Exception {
        GameCanvas.player.money = money;
        // Only slot 0 of the six-slot shop page holds the item, and shopCellIndex, shopCellPage
        // and cellPage all 0 select it.
        GameCanvas.shopPage = new byte[] {(byte) item, 0, 0, 0, 0, 0};
        GameCanvas.inventoryPage = new byte[6];
        // 22 is the shop screen the flow returns to; state 25 is the confirm dialog that
        // applyConfirmChoice resolves with choice 0.
        GameCanvas.shopState = 22;
        GameCanvas.previousState = 22;
        GameCanvas.shopCellIndex = 0;
        GameCanvas.shopCellPage = 0;
        GameCanvas.cellPage = 0;
        GameCanvas.confirmChoice = 0;
        GameCanvas.state = 25;
        call("applyConfirmChoice");
    }

    @Test
    public void buyingNeedsMoneyAndRoom() throws Exception {
        // With 10 money the purchase is refused: the state goes to 26 and bag slot 0 stays empty.
        buy(1, 10);
        assertEquals(26, GameCanvas.state);
        assertEquals(0, GameCanvas.inventoryItems[0]);
        // With 100 money the item lands in bag slot 0 and the shop screen 22 returns. The price
        // taken is column 5 of consumableStats row 0.
        buy(1, 100);
        assertEquals(22, GameCanvas.state);
        assertEquals(1, GameCanvas.inventoryItems[0]);
        assertEquals(100 - GameCanvas.consumableStats[0][5], GameCanvas.player.money);
        // A bag full of item 2 has no free slot: state 28, and the money is untouched.
        java.util.Arrays.fill(GameCanvas.inventoryItems, (byte) 2);
        buy(1, 100);
        assertEquals(28, GameCanvas.state);
        assertEquals(100, GameCanvas.player.money);
    }

    @Test
    public void equipmentNeedsItsLevelAndAddsItsStats() throws Exception {
        Sprite player = GameCanvas.player;
        GameCanvas.storageItems[0] = 6; // 钢剑, level 6
        // scrollRow and pageOffset 0 make index 0 refer to the first storage cell, which holds the
        // sword.
        GameCanvas.storagePage = new byte[] {6, 0, 0};
        GameCanvas.scrollRow = 0;
        GameCanvas.pageOffset = 0;
        // At level 1 the level-6 sword is refused, and call returns the method's false.
        assertEquals(false, call("equipStoredItem", 0));
        player.level = 6;
        // At level 6 the sword moves from storage to equipment slot 1, adding 60 to the base
        // attack of 50.
        assertEquals(true, call("equipStoredItem", 0));
        assertEquals(6, GameCanvas.equippedItems[1]);
        assertEquals(0, GameCanvas.storageItems[0]);
        assertEquals(50 + 60, player.attackPow);
        // Taking equipment slot 1 back off restores attack 50 and puts the sword in storage slot
        // 0.
        assertEquals(true, call("moveItemToStorage", 1));
        assertEquals(50, player.attackPow);
        assertEquals(6, GameCanvas.storageItems[0]);
    }

    @Test
    public void aHealingItemHealsUpToTheMaximum() throws Exception {
        Sprite player = GameCanvas.player;
        // From 50 health, useItem with argument 0 must leave the player at the 100 maximum and not
        // above it.
        player.health = 50;
        call("useItem", 0);
        assertEquals(100, player.health);
    }

    @Test
    public void theSaveRoundTrips() throws Exception {
        Sprite player = GameCanvas.player;
        // Every saved field gets a distinct value, so a lost or swapped field shows after the
        // reload.
        player.money = 321;
        player.level = 4;
        player.exp = 150;
        player.health = 77;
        player.maxHealth = 250;
        iApp.gameCanvas.stageIndex = 3;
        GameCanvas.storageItems[5] = 2;
        GameCanvas.inventoryItems[7] = 3;
        GameCanvas.equippedItems[1] = 6;
        // After the save, newPlayer resets the player and the item arrays and stageIndex is
        // zeroed, so only loadRoleRecord can bring the values back.
        call("saveRoleRecord");
        newPlayer();
        iApp.gameCanvas.stageIndex = 0;
        call("loadRoleRecord");
        // Read again because newPlayer replaced the Sprite object held before.
        player = GameCanvas.player;
        assertEquals(3, iApp.gameCanvas.stageIndex);
        assertArrayEquals(new int[] {321, 4, 150, 77, 250},
                new int[] {player.money, player.level, player.exp, player.health, player.maxHealth});
        assertEquals(2, GameCanvas.storageItems[5]);
        assertEquals(3, GameCanvas.inventoryItems[7]);
        assertEquals(6, GameCanvas.equippedItems[1]);
    }
}
