package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /** Variables for the splash screen */
    public Image splashImage;
    public long deadline;
    private long currentTime;
    private long lastSwapTime;// Time of the last image swap
    private int frameIndex;// Current frame index

    public GameCanvas canvas;
    public String gameUrl = "http://portal.example/gamecms/go/jpgd";

    public int frameCount = 0;
    public int screenHeight2 = 320;

    public static int selectedIndex;
    public static boolean gameOver;
    public int tileSize = 16;

    public static boolean inBattle;
    public static int currentScreen;
    public static String[] menuItems;
    public static String[] itemNames;
    public static final String[] helpTexts;
    public static final String[] hintTexts;
    public static final int[][] monsterStats;
    public static final int[][] inventoryItemStats;

    public static byte cursorState;
    public static byte previousState;
    public static byte state;

    public static final Font font;
    public static final int fontHeight;

    public static int screenWidth;
    public static int screenHeight;

    public static Image[] arrowImages;
    public static Image[] kImages;

    public static Sprite player;

    public int cellWidth;
    public int cellHeight;

    public boolean animationDone = false;
    public int[] hitCounts = new int[4];
    public int locationIndex;

    private static void selectStoragePage(int offset) {
        for (int i = 0; i < armorCounts.length; ++i)
            armorCounts[i] = bagData[offset + i];
    }

    private static void selectInventoryPage(int offset) {
        for (int i = 0; i < bagFlags.length; ++i)
            bagFlags[i] = dataBytes[offset + i];
    }

    private static void loadDefaultPage(int offset) {
        for (int i = 0; i < equipFlags.length; ++i) {
            if (i + offset < defaultPage.length)
                equipFlags[i] = (byte)(defaultPage[i + offset] + 1);
            else
                equipFlags[i] = 0;
        }
    }

    private static void loadLevelPage(int offset) {
        int v = 0;
        if (player.level > 5)
            v = 1;
        for (int i = 0; i < equipFlags.length; ++i) {
            if (i + offset < groupedIds[v].length)
                equipFlags[i] = (byte)(groupedIds[v][i + offset] + 1);
            else
                equipFlags[i] = 0;
        }
    }

    public static final byte[][] groupedIds;
    public static final byte[] defaultPage;
    public static byte[] equippedItems;
    public static byte[] armorCounts;
    public static byte[] bagData;
    public static byte[] bagFlags;
    public static byte[] dataBytes;
    public static byte[] equipFlags;
    public static int selectedRow;
    public static int scrollRow;
    public static int pageOffset;
    public static int gridBase;
    public static int gridSelected;
    public static int confirmChoice;
    public static int cellIndex;
    public static int cellPage;
    public static int altCursorX;
    public static int altCursorY;

    // Applies the answer of a confirmation dialog (0 = confirmed) and returns to the previous state
    private void updateState2() {
        switch (state) {
            case 18:
                if (confirmChoice == 0) {
                    boolean ok;
                    if (selectedRow < 4)
                        ok = moveItemToStorage(selectedRow);
                    else
                        ok = equipStoredItem(scrollRow - pageOffset);
                    if (!ok)
                        showMessage(2);
                    else
                        state = 17;
                } else {
                    state = 17;
                }
                break;
            case 20:
                if (confirmChoice == 0) {
                    useItem(bagFlags[gridSelected - gridBase * 3] - 1);
                    dataBytes[gridSelected] = 0;
                    selectInventoryPage(gridBase);
                } 
                state = 19;
                break;
            case 24:
                if (confirmChoice == 0) {
                    if (cursorState == 22) {
                        player.money += inventoryItemStats[dataBytes[cellIndex] - 1][5] / 2;
                        dataBytes[cellIndex] = 0;
                        selectInventoryPage(cellPage * 2);
                    } else if (cursorState == 23) {
                        player.money += monsterStats[bagData[cellIndex] - 1][5] / 2;
                        bagData[cellIndex] = 0;
                        selectStoragePage(cellPage * 2);
                    }
                } 
                state = previousState;
                break;
            case 25:
                if (confirmChoice == 0) {
                    int error = 0;
                    boolean added = false;
                    if (cursorState == 22) {
                        for (int i = 0; i < dataBytes.length; ++i)
                            if (dataBytes[i] == 0) {
                                if (player.money >= inventoryItemStats[equipFlags[altCursorX - altCursorY * 2] - 1][5]) {
                                    dataBytes[i] = equipFlags[altCursorX - altCursorY * 2];
                                    player.money -= inventoryItemStats[equipFlags[altCursorX - altCursorY * 2] - 1][5];
                                } else {
                                    error = 1;
                                }
                                added = true;
                                break;
                            }
                        if (added)
                            selectInventoryPage(cellPage * 2);
                        else error = 2;
                    } else if (cursorState == 23) {
                        for (int i = 0; i < bagData.length; ++i) 
                            if (bagData[i] == 0) {
                                if (player.money >= monsterStats[equipFlags[altCursorX - altCursorY * 2] - 1][5]) {
                                    bagData[i] = equipFlags[altCursorX - altCursorY * 2];
                                    player.money -= monsterStats[equipFlags[altCursorX - altCursorY * 2] - 1][5];
                                } else {
                                    error = 1;
                                }
                                added = true;
                                break;
                            }
                        if (added)
                            selectStoragePage(cellPage * 2);
                        else error = 2;
                    }
                    if (error == 1) {
                        showMessage(1);
                        return;
                    }                    
                    if (error == 2) {
                        showMessage(3);
                        return;
                    }
                    state = previousState;
                } else {
                    state = previousState;
                }
                break;
            default:
                break;
        }
    }

    private boolean moveItemToStorage(int slot) {
        boolean found = false;
        for (int i = 0; i < bagData.length; ++i)
            if (bagData[i] == 0) {
                bagData[i] = equippedItems[slot];
                found = true;
                break;
            }
        if (found) {
            applyItemStats(equippedItems[slot] - 1, -1);
            equippedItems[slot] = 0;
            selectStoragePage(pageOffset);
            return true;
        }
        return false;
    }

    private boolean equipStoredItem(int slot) {
        int idx = monsterStats[armorCounts[slot] - 1][0];
        if (player.level >= monsterStats[armorCounts[slot] - 1][6]) {
            if (equippedItems[idx] == 0) {
                equippedItems[idx] = armorCounts[slot];
                bagData[scrollRow] = 0;
                applyItemStats(equippedItems[idx] - 1, 1);
            } else {
                byte temp = equippedItems[idx];
                applyItemStats(equippedItems[idx] - 1, -1);
                equippedItems[idx] = armorCounts[slot];
                bagData[scrollRow] = temp;
                applyItemStats(equippedItems[idx] - 1, 1);
            }
            selectStoragePage(pageOffset);
            return true;
        }
        return false;
    }

    private static void applyItemStats(int itemIndex, int sign) {
        switch (monsterStats[itemIndex][0]) {
            case 0:
                player.maxHp += sign * monsterStats[itemIndex][1];
                player.defense += sign * monsterStats[itemIndex][3];
                break;
            case 1:
                player.attack += sign * monsterStats[itemIndex][2];
                break;
            case 2:
                player.maxHp += sign * monsterStats[itemIndex][1];
                player.defense += sign * monsterStats[itemIndex][3];
                break;
            case 3:
                player.maxHp += sign * monsterStats[itemIndex][1];
                player.defense += sign * monsterStats[itemIndex][3];
                break;
        }
    }

    private void useItem(int index) {
        switch (inventoryItemStats[index][0]) {
            case 0:
                healPlayer(inventoryItemStats[index][1]);
                break;
            case 1:
                break;
            case 3:
                int playerx = player.x / cellWidth;
                int playery = player.y / cellHeight;
                if (locationIndex > 0) {
                    if (isWalkable(playerx, playery - 2)) {
                        spawnSprite(17, 1, playerx, playery - 1);
                        cooldown = locationIndex + 1;
                    } else if (isWalkable(playerx, playery + 2)) {
                        spawnSprite(17, 1, playerx, playery + 1);
                        cooldown = locationIndex + 1;
                    } else if (isWalkable(playerx - 2, playery)) {
                        spawnSprite(17, 1, playerx - 1, playery);
                        cooldown = locationIndex + 1;
                    } else if (isWalkable(playerx + 2, playery)) {
                        spawnSprite(17, 1, playerx + 1, playery);
                        cooldown = locationIndex + 1;
                    }
                }
                break;
        }
    }

    public int cooldown;

    private static void healPlayer(int amount) {
        player.hp += amount;
        if (player.hp > player.maxHp)
            player.hp = player.maxHp;
    }

    private static boolean addToInventory(byte item) {
        for (int i = 0; i < dataBytes.length; ++i)
            if(dataBytes[i] == 0) {
                dataBytes[i] = item;
                return true;
            }
        return false;
    }

    private static void addToStorage(byte item) {
        for (int i = 0; i < bagData.length;  ++i)
            if (bagData[i] == 0) {
                bagData[i] = item;
                return;
            }
    }

    private static int getExpForLevel(int level) {
        int total = 0;
        if (level <= 100) {
            total = level * 40;
            return total;
        }
        return player.exp;
    }

    private boolean levelUp(int level) {
        player.nextLevelExp = getExpForLevel(player.level);
        if (player.exp < player.nextLevelExp)
            return false;
        
        player.level++;
        // Equipment bonuses are taken off so that the caps apply to the base stats only
        byte[] prevEquipped = new byte[4];
        for (int i = 0; i < 4; ++i) {
            prevEquipped[i] = equippedItems[i];
            if (equippedItems[i] > 0) applyItemStats(equippedItems[i] - 1, -1);
        }

        if (level <= 100) {
            player.maxHp += 50;
            player.attack += 10;
            player.defense += 5;
            if(player.maxHp > 900) player.maxHp = 900;
            if(player.attack > 300) player.attack = 300;
            if(player.defense > 300) player.defense = 300;
            if(player.hp < player.maxHp) player.hp = player.maxHp;
        }

        for (int i = 0; i < 4; ++i)
            if (prevEquipped[i] > 0) applyItemStats(prevEquipped[i] - 1, 1);
        player.levelBaseExp = getExpForLevel(player.level - 1);
        return true;
    }

    public final void drawAnimatedPanel(Graphics g, int w, int h, int x, int y) {
        int scaleX = 0;
        int scaleY = 0;
        int i = x;
        int j = y;
        if (hitCounts[0] != w) {
            scaleX += 12;
            scaleY += 24;
            hitCounts[0] += scaleX;
            hitCounts[1] += scaleY;
        }

        if (hitCounts[0] == w) hitCounts[2] += 12;
        if (hitCounts[0] > w) hitCounts[0] = w;
        if (hitCounts[2] > h) hitCounts[2] = h;
        if (hitCounts[2] == h) animationDone = true;

        g.setClip(i - arrowImages[1].getWidth() / 2 - hitCounts[0] + 5, j - hitCounts[2] - 5,
                22 + hitCounts[0] * 2 - 10, hitCounts[2] * 2 + 10);
        g.setColor(4080216);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setClip(i - arrowImages[1].getWidth() / 2 - hitCounts[0], j - 9 - hitCounts[2],
                22 + hitCounts[0] * 2, 9);
        for (int k = 0; k < 8; ++k)
            g.drawImage(arrowImages[1], 0 + k * 22, j - 9 - hitCounts[2], 20);
        g.setClip(i - arrowImages[1].getWidth() / 2 - hitCounts[0], j + hitCounts[2],
                22 + hitCounts[0] * 2, 9);
        for (int k = 0; k < 8; ++k)
            g.drawImage(arrowImages[1], 0 + k * 22, j - 9 + hitCounts[2], 20);

        g.setClip(i - arrowImages[1].getWidth() / 2 - hitCounts[0], j - hitCounts[2],
                11, hitCounts[2] * 2);
        for (int k = 0; k < 12; ++k)
            g.drawImage(arrowImages[2], i - arrowImages[1].getWidth() / 2 - hitCounts[0],
                    0 + k * 18, 20);
        g.setClip(i - arrowImages[1].getWidth() / 2 + 11 + hitCounts[0], j - hitCounts[2], 11,
                hitCounts[2] * 2);
        for (int k = 0; k < 12; ++k)
            g.drawImage(arrowImages[2],
                    i - arrowImages[1].getWidth() / 2 + hitCounts[0], 0 + k * 18, 20);

        if (animationDone) {
            g.setClip(i - arrowImages[1].getWidth() / 2 - hitCounts[0],
                    j - hitCounts[2] - 9, 24, 24);
            g.drawImage(arrowImages[0],
                    i - arrowImages[1].getWidth() / 2 - hitCounts[0], j - hitCounts[2] - 9, 20);
            g.setClip(i - arrowImages[1].getWidth() / 2 - hitCounts[0],
                    j + hitCounts[2] - 15, 24, 24);
            g.drawImage(arrowImages[0],
                    i - arrowImages[1].getWidth() / 2 - hitCounts[0],
                    j + hitCounts[2] - 15 - arrowImages[0].getWidth() / 2, 20);
            g.setClip(i - arrowImages[1].getWidth() / 2 - hitCounts[0] + 22
                    + hitCounts[0]
                            * 2
                    - 24, j + hitCounts[2] - 15, 24, 24);
            g.drawImage(arrowImages[0], i - arrowImages[1].getWidth() / 2 - hitCounts[0] + 22 + hitCounts[0] * 2 - 24 - arrowImages[0].getWidth() / 2, j + hitCounts[2] - 15 - arrowImages[0].getWidth() / 2, 20);
            g.setClip(i - arrowImages[1].getWidth() / 2 - hitCounts[0] + 22 + hitCounts[0] * 2 - 24, j - hitCounts[2] - 9, 24, 24);
            g.drawImage(arrowImages[0], i - arrowImages[1].getWidth() / 2 - hitCounts[0] + 22 + hitCounts[0] * 2 - 24 - arrowImages[0].getWidth() / 2, j - hitCounts[2] - 9, 20);
        }
    }

    private void drawTiledPanel(Graphics g, int x, int y, int width, int height) {
        int w = width;
        int h = height;

        if (w < 32)
            w = 32;
        else
            if (w > screenWidth)
                w = screenWidth;
        if (h <= 16)
            h = 16;
        else
            if (h > screenHeight)
                h = screenHeight;

        for (int i = 0; i < w / 16; ++i) {
            g.drawImage(kImages[1], x + 16 * i, y, 20);
            if (h == 16)
                drawEdgeTile(g, kImages[1], x + 16 * i, y + 8, 20);
            else
                drawEdgeTile(g, kImages[1], x + 16 * i, y + h - 16, 20);
        }

        for (int j = 0; j < h / 16; ++j) {
            g.drawImage(kImages[2], x, y + j * 16, 20);
            drawSideTile(g, kImages[2], x + w - 16, y + j * 16, 20);
        }

        g.drawImage(kImages[0], x, y, 20);
        drawSideTile(g, kImages[0], x + w - 16, y, 20);
        if (h == 16) {
            drawEdgeTile(g, kImages[0], x, y + 8, 20);
            drawCornerTile(g, kImages[0], x + w - 16, y + 8, 20);
        } else {
            drawEdgeTile(g, kImages[0], x, y + h - 16, 20);
            drawCornerTile(g, kImages[0], x + w - 16, y + h - 16, 20);
        }
    }

    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    // Draws the image flipped vertically
    private static void drawEdgeTile(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 1, x, y, anchor);
    }

    // Draws the image mirrored horizontally
    private static void drawSideTile(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x, y, anchor);
    }

    // Draws the image rotated by 180 degrees
    private static void drawCornerTile(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 3, x, y, anchor);
    }

    private static void drawOutlinedText(Graphics g, String text, int x, int y, int shadowColor, int color, int anchor) {
        g.setColor(0);
        g.drawString(text, x + 2, y + 2, anchor);
        g.drawString(text, x + 3, y + 3, anchor);
        g.drawString(text, x + 4, y + 4, anchor);
        g.setColor(shadowColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    private static String[] wrapText(String text, int maxWidth) {
        int start = 0;
        int end = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        String t = String.valueOf(text) + '\n';
        for (int i = 0; i < t.length(); ++i) {
            lineWidth += font.charWidth(t.charAt(i));
            if (lineWidth >= maxWidth || t.charAt(i) == '\n') {
                lines.addElement(new String(t.substring(start, i)));
                end = i;
                start = end;
                if (t.charAt(i) == '\n') ++start;
                lineWidth = 0;
            }
        }
        String[] wrapped = new String[lines.size()];
        for (int i = 0; i < lines.size(); ++i)
            wrapped[i] = (String)lines.elementAt(i);
        return wrapped;
    }

    private void drawSplashScreen(Graphics g) {
        if (System.currentTimeMillis() < deadline) {
            try {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                currentTime = System.currentTimeMillis();
                if (currentTime - lastSwapTime >= 1000L) {
                    lastSwapTime = System.currentTimeMillis();
                    ++frameIndex;
                    if (frameIndex % 2 == 0) {
                        splashImage = Image.createImage("/g01.png");
                        System.out.println("/g01");
                    }
                    if (frameIndex % 2 == 1) {
                        splashImage = Image.createImage("/g02.png");
                        System.out.println("g02");
                    }
                    if (frameIndex == 10) frameIndex = 0;
                }
                g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1,
                        screenHeight - splashImage.getHeight() >> 1, 0);
            } catch (Exception e) {

            }
        } else {
            splashImage = null;
            System.gc();
            setState((byte)31);
        }
    }
}
