package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public GameCanvas instance;

    public String portalUrl = "http://portal.example/gamecms/go/jpgd";

    public int selectedIndex = 0;

    public static final String[] statNames;

    public static int frameCount;

    public static boolean paused;

    public int tileSize = 16;

    public static boolean gameOver;

    public static final String[] equipSlotNames;

    public static final String[] hintTexts;

    public static final String[] altOptions;

    public static final String[] options;

    public static final String[] targetNames;

    public static final String[] dropOptions;

    public static final String[][] itemTable;

    public static final String[][] consumableTable;

    public static final byte[] eventIds;

    public static final byte[] skillPool;

    public static byte cursorLayer;

    public static byte cursorState;

    public static byte state;

    public static final Font font;

    public static final int fontHeight;

    public static int screenWidth;

    public static int screenHeight;

    public static Random random;

    public static Image iconImage2;

    public static Image digitsImage;

    public static Image[] boxImages;

    public static Image[] boxIndexImages;

    public static Image currentArmImage;

    public static Image armImage;

    public static Image boxImage;

    public static Image[] arrowImages;

    public static Sprite player;

    public static int effectCount;

    public static Sprite[] sprites;

    public static Effect[] effects;

    public static int frameTick;

    public boolean leveledUp = false;

    public static String[] messageLines;

    public static final int panelHeight;

    public static int softKeyMode;

    public MenuPanel confirmPanel;

    public int[] slotX;

    public int[] slotY;

    public int cameraX;

    public int cameraY;

    public static byte[] equippedItems;

    public static byte[] armorCounts;

    public static byte[] bagFlags;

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

    public int mapX;

    public int mapY;

    private void paintPanel(javax.microedition.lcdui.Graphics g, int ox, int oy) {
        int col = 0;
        switch (state) {
            case 16: {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(iconImage2, ox + 10, oy + (screenHeight - iconImage2.getHeight()) / 2 - 10, 20);
                g.setColor(16757760);
                g.drawString("\u56fd\u96c4\u529b", ox + 15, oy + (screenHeight + iconImage2.getHeight()) / 2 - 10, 0);
                g.setColor(16771584);
                for (int i = 0; i < 6; i++) {
                    g.drawString(statNames[i], ox + 38 + iconImage2.getWidth(), i * 20 + oy + 60, 0);
                }
                // the digit strip holds 11 glyphs
                int dw = digitsImage.getWidth() / 11;
                int dStartX = ox + 42 + iconImage2.getWidth() + 60;
                int dStartY = oy + 60 + 3;
                drawDigits(g, "" + player.health, digitsImage, dStartX, dStartY, dw);
                drawDigits(g, "" + player.power, digitsImage, dStartX, dStartY + 20, dw);
                drawDigits(g, "" + player.xp, digitsImage, dStartX, dStartY + 40, dw);
                drawDigits(g, "" + player.animFrame, digitsImage, dStartX, dStartY + 60, dw);
                drawDigits(g, "" + player.attackTimer, digitsImage, dStartX, dStartY + 80, dw);
                drawDigits(g, "" + player.animCounter, digitsImage, dStartX, dStartY + 100, dw);
            }
            break;
            case 17:
            case 18:
            case 27: {
                col = boxImage.getWidth() / 24;
                for (int i = 0; i < slotX.length; i++) {
                    int cx = ox + slotX[i];
                    int cy = oy + slotY[i];
                    g.setClip(cx, cy, boxImages[0].getWidth(), boxImages[0].getWidth());
                    g.drawImage(boxImages[0], cx, cy, 20);
                    if ((frameTick / 2) % 2 == 0 && state == 17) {
                        if (selectedRow < 4 && i == selectedRow) {
                            g.drawImage(boxIndexImages[0], cx, cy, 20);
                        } else if (selectedRow >= 4 && i == 4 + (scrollRow - pageOffset)) {
                            g.drawImage(boxIndexImages[0], cx, cy, 20);
                        }
                    }
                    // the first four slots show equipped items, the rest the armor page
                    if (i < 4 && equippedItems[i] >= 1 || i >= 4 && armorCounts[i - 4] >= 1) {
                        byte itemId;
                        if (i < 4 && equippedItems[i] >= 1) {
                            itemId = equippedItems[i];
                        } else {
                            itemId = armorCounts[i - 4];
                        }
                        int ax = cx + (boxImages[0].getWidth() - 24) / 2;
                        int ay = cy + (boxImages[0].getHeight() - 24) / 2;
                        g.setClip(ax, ay, 24, 24);
                        g.drawImage(boxImage, ax - 24 * ((itemId - 1) % col), ay - 24 * ((itemId - 1) / col), 20);
                    }
                }
                g.setClip(ox + cameraX, oy + cameraY, 50, 30);
                int nameIdx = selectedRow > equipSlotNames.length - 1 ? equipSlotNames.length - 1 : selectedRow;
                drawOutlinedText(g, equipSlotNames[nameIdx], ox + cameraX, oy + cameraY, 13434624, 4866324, 20);
            }
            break;
            case 19:
            case 20: {
                col = currentArmImage.getWidth() / 24;
                g.setClip(0, 0, screenWidth, screenHeight);
                int gridCellW = boxImages[0].getWidth();
                int gridCellH = boxImages[0].getHeight();
                int gx = (screenWidth - gridCellW * 3) / 2;
                for (int i = 0; i < 9; i++) {
                    int cellX = ox + gx + gridCellW * (i % 3);
                    int cellY = oy + 60 + gridCellH * (i / 3);
                    g.setClip(cellX, cellY, gridCellW, gridCellH);
                    g.drawImage(boxImages[0], cellX, cellY, 20);
                    if (state == 19 && gridSelected - gridBase * 3 == i && (frameTick / 2) % 2 == 0) {
                        g.drawImage(boxIndexImages[0], cellX, cellY, 20);
                    }
                    if (bagFlags[i] >= 1) {
                        int mx = cellX + (gridCellW - 24) / 2;
                        int my = cellY + (gridCellH - 24) / 2;
                        g.setClip(mx, my, 24, 24);
                        g.drawImage(currentArmImage, mx - 24 * ((bagFlags[i] - 1) % col), my - 24 * ((bagFlags[i] - 1) / col), 20);
                    }
                }
            }
            break;
            case 21: {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(13434624);
                if (oy >= 0) {
                    for (int i = 0; i < messageLines.length; i++) {
                        g.drawString(messageLines[i], screenWidth >> 1, i * 20 + (screenHeight >> 1) - 20, 17);
                    }
                }
            }
            break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 28: {
                col = currentArmImage.getWidth() / 24;
                // first the title index, then the item id of each left-hand cell
                byte iconIdx = 0;
                g.setClip(ox, oy, screenWidth, 60);
                if (cursorState == 22) {
                    iconIdx = 0;
                } else if (cursorState == 23) {
                    iconIdx = 1;
                }
                drawOutlinedText(g, hintTexts[iconIdx], ox + (screenWidth - font.stringWidth(hintTexts[iconIdx])) / 2, oy + 10, 13434624, 4866324, 20);
                g.setColor(2279665);
                g.drawString("\u91d1\u94b1", ox + 15, oy + 40, 0);
                drawDigits(g, "" + player.health, digitsImage, ox + 15 + 40 + 5, oy + 42, 7);
                int gridCellW = boxImages[0].getWidth();
                int gridCellH = boxImages[0].getHeight();
                int bagCellW;
                int bagCellH;
                for (int i = 0; i < 6; i++) {
                    bagCellW = ox + 10 + i % 2 * gridCellW;
                    bagCellH = oy + 60 + i / 2 * gridCellH;
                    g.setClip(bagCellW, bagCellH, gridCellW, gridCellH);
                    g.drawImage(boxImages[0], bagCellW, bagCellH, 20);
                    if ((state == 22 || state == 23) && cursorLayer == 0 && cellIndex - cellPage * 2 == i && (frameTick / 2) % 2 == 0) {
                        g.drawImage(boxIndexImages[0], bagCellW, bagCellH, 20);
                    }
                    if (cursorState == 22) {
                        iconIdx = bagFlags[i];
                    } else if (cursorState == 23) {
                        iconIdx = armorCounts[i];
                    }
                    if (iconIdx >= 1) {
                        int mx = bagCellW + (gridCellW - 24) / 2;
                        int my = bagCellH + (gridCellH - 24) / 2;
                        g.setClip(mx, my, 24, 24);
                        g.drawImage(currentArmImage, mx - 24 * ((iconIdx - 1) % col), my - 24 * ((iconIdx - 1) / col), 20);
                    }
                }
                for (int i = 0; i < 6; i++) {
                    bagCellW = ox + 100 + i % 2 * gridCellW;
                    bagCellH = oy + 60 + i / 2 * gridCellH;
                    g.setClip(bagCellW, bagCellH, gridCellW, gridCellH);
                    g.drawImage(boxImages[0], bagCellW, bagCellH, 20);
                    if ((state == 22 || state == 23) && cursorLayer == 1 && altCursorX - altCursorY * 2 == i && (frameTick / 2) % 2 == 0) {
                        g.drawImage(boxIndexImages[0], bagCellW, bagCellH, 20);
                    }
                    if (equipFlags[i] >= 1) {
                        int mx = bagCellW + (gridCellW - 24) / 2;
                        int my = bagCellH + (gridCellH - 24) / 2;
                        g.setClip(mx, my, 24, 24);
                        g.drawImage(currentArmImage, mx - 24 * ((equipFlags[i] - 1) % col), my - 24 * ((equipFlags[i] - 1) / col), 20);
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    public static int readInt(byte[] data) {
        return (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
    }

    private void drawList(javax.microedition.lcdui.Graphics g, String[] lines, int x, int y, int w, int h) {

        g.setColor(4080216);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int prevColor = g.getColor();
        g.setColor(0xFFFFFF);
        if (state == 3) {
            g.setClip(x, y + 5, w, h - 30);
            if (30 + fontHeight * lines.length > screenHeight - mapX) {
                mapX -= 2;

                if (30 + fontHeight * lines.length <= screenHeight - mapX) {
                    mapX += 2;
                }
            }
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], x + 4, y + mapX + 5 + i * fontHeight, 20);
            }
        } else {
            g.setClip(x + 2, y + 26, w - 4, panelHeight - 26);
            // scroll every other frame and stop once the text has passed
            if (frameTick % 2 == 0) {
                mapX += mapY;
                if (messageLines.length * fontHeight <= panelHeight - 26) {
                    if (mapX < -(panelHeight - 26)) mapX -= mapY;
                } else if (mapX < -messageLines.length * fontHeight) {
                    mapX -= mapY;
                }
            }
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], x + 5, y + panelHeight + mapX + i * fontHeight, 20);
            }
        }
        if (state == 18 || state == 20 || state == 24 || state == 25) {
            g.setClip(x + 2, y + 2, 26, 26);
            g.setColor(4866324);
            g.fillRect(x + 2, y + 2, 24, 24);
            g.setColor(0xFF);
            g.drawRect(x + 2, y + 2, 24, 24);
        }
        int colCount;
        int index = 0;
        int offsetY;
        switch (state) {
            case 18: {
                colCount = boxImage.getWidth() / 24;
                if (selectedRow < 4) {
                    index = equippedItems[selectedRow] - 1;
                } else {
                    index = armorCounts[scrollRow - pageOffset] - 1;
                }

                g.drawImage(boxImage, x + 2 - index % colCount * 24, y + 2 - index / colCount * 24, 20);
                g.setClip(x, y, w, h);
                g.setColor(65280);
                g.drawString(itemTable[index][1], x + 2 + 24 + 10, y + 2, 20);
                String[] actions = dropOptions;
                if (selectedRow >= 4) actions = targetNames;
                for (int i = 0; i < actions.length; i++) {

                    g.setColor(4866324);
                    offsetY = 0;
                    if (confirmChoice == i) {
                        g.setColor(65280);
                        offsetY = (frameTick / 2) % 2;
                    }
                    g.drawString(actions[i], x + 5 + i * (w - font.stringWidth(actions[i]) - 5) + offsetY, y + h - fontHeight - 4, 20);
                }
            }
            break;
            case 20: {
                colCount = currentArmImage.getWidth() / 24;
                index = bagFlags[gridSelected - gridBase * 3] - 1;
                g.drawImage(currentArmImage, x + 2 - index % colCount * 24, y + 2 - index / colCount * 24, 20);
                g.setClip(x, y, w, h);
                g.setColor(65280);
                g.drawString(consumableTable[index][0], x + 2 + 24 + 10, y + 2, 20);
                for (int i = 0; i < targetNames.length; i++) {

                    g.setColor(65280);
                    offsetY = 0;
                    if (confirmChoice == i) {
                        g.setColor(0);
                        offsetY = (frameTick / 2) % 2;
                    }
                    g.drawString(targetNames[i], x + 5 + i * (w - font.stringWidth(targetNames[i]) - 5) + offsetY, y + h - fontHeight - 4, 20);
                }
            }
            break;
            case 24:
            case 25: {
                colCount = currentArmImage.getWidth() / 24;
                if (state == 24) {
                    if (cursorState == 22) {
                        index = bagFlags[cellIndex - cellPage * 2] - 1;
                    } else if (cursorState == 23) {
                        index = armorCounts[cellIndex - cellPage * 2] - 1;
                    }
                } else if (state == 25) {
                    index = equipFlags[altCursorX - altCursorY * 2] - 1;
                }
                g.drawImage(currentArmImage, x + 2 - index % colCount * 24, y + 2 - index / colCount * 24, 20);
                g.setClip(x, y, w, h);
                g.setColor(65280);
                String itemName = "";
                if (cursorState == 22) {
                    itemName = consumableTable[index][0];
                } else if (cursorState == 23) {
                    itemName = itemTable[index][1];
                }
                g.drawString(itemName, x + 2 + 24 + 10, y + 2, 20);
                String[] actions = options;
                if (state == 25) actions = altOptions;
                for (int i = 0; i < actions.length; i++) {
                    g.setColor(65280);
                    offsetY = 0;
                    if (confirmChoice == i) {
                        g.setColor(0);
                        offsetY = (frameTick / 2) % 2;
                    }
                    g.drawString(actions[i], x + 5 + i * (w - font.stringWidth(actions[i]) - 5) + offsetY, y + h - fontHeight - 4, 20);
                }
            }
            break;
            default:
                break;
        }

        // Restore canvas to full screen so soft-key labels are always painted.
        g.setClip(0, 0, 240, 320);
        if (softKeyMode == 1) {
            g.setColor(0);
            g.drawString("返回", 1, this.getHeight() - 22 + 1, 0);
            g.setColor(13434624);
            g.drawString("返回", 0, this.getHeight() - 22, 0);
        } else {
            g.setColor(0);
            g.drawString("返回", this.getWidth() - 44 + 1, this.getHeight() - 22 + 1, 0);
            g.setColor(13434624);
            g.drawString("返回", this.getWidth() - 44, this.getHeight() - 22, 0);
            g.setColor(0);
            g.drawString("确定", 11, this.getHeight() - 22 + 1, 0);
            g.setColor(13434624);
            g.drawString("确定", 10, this.getHeight() - 22, 0);
        }
        g.setColor(prevColor);
    }

    public final void applyReward(Sprite reward) {
        player.xp += reward.attackTimer / 10;
        int roll = Math.abs(random.nextInt()) % 5;
        if (roll == 0) {
            player.health += reward.attackTimer / 10;
            player.title = "\u5f97\u5230\u91d1\u5e01 " + reward.attackTimer / 10;
        } else if (roll == 1) {
            int idx = Math.abs(random.nextInt()) % skillPool.length;
            if (idx != 3 && addToInventory((byte) (skillPool[idx] + 1))) {
                player.title = "\u5f97\u5230" + consumableTable[skillPool[idx]][0];
            } else if (idx != 3) {
                player.title = "\u7bb1\u5b50\u5df2\u6ee1\uff01";
            }
        } else if (roll == 2) {
            int idx = Math.abs(random.nextInt()) % eventIds.length;
            addToStorage((byte) (eventIds[idx] + 1));
            player.title = "\u5f97\u5230" + itemTable[eventIds[idx]][1];
        }
        if (levelUp(player.power)) {
            leveledUp = true;
            player.title = "\u7b49\u7ea7\u63d0\u5347\uff01";
        }
        if (roll > 2 && !leveledUp) return;
        if (player.titleTimer >= 20) player.titleTimer = 0;
    }

    public static void addSprite(Effect effect) {
        boolean placed = false;
        // reuse a free slot before growing the list
        for (int i = 0; i < effectCount; i++) {
            if (effects[i] == null) {
                effects[i] = effect;
                placed = true;
                break;
            }
        }
        if (!placed) {
            effects[effectCount++] = effect;
        }
    }

    private void spawnStageSprites(int stage) {
        if (stage <= 0 || stage > 10) return;
        int p = player.attackTimer;
        // rows: x offset, y offset, x speed, y speed; columns: facing direction
        int[][] idxTable1 = {{6, 6, -4, 8}, {-2, 15, 10, 10}, {0, 0, -15, 15}, {-15, 15, 0, 0}};
        if (stage == 1) {
            addSprite(new Effect(0, player.badgeImage, 1, sprites[0].posX + idxTable1[0][player.direction - 1],
                    sprites[0].posY + idxTable1[1][player.direction - 1],
                    idxTable1[2][player.direction - 1], idxTable1[3][player.direction - 1],
                    4, p, (byte) 1, (byte) 1, player.direction));
        }
        int[][] idxTable2 = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
        if (stage == 2) {
            addSprite(new Effect(1, player.sharpFrames[0], 1, sprites[0].posX + idxTable2[0][player.direction - 1],
                    sprites[0].posY + idxTable2[1][player.direction - 1],
                    idxTable2[2][player.direction - 1], idxTable2[3][player.direction - 1],
                    1, p, (byte) 1, (byte) 1, player.direction));
        }
        int[][] idxTable3 = {{-2, -2, -17, 21}, {-10, 31, 5, 5}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
        if (stage == 3) {
            addSprite(new Effect(2, player.sharpFrames[1], 1, sprites[0].posX + idxTable3[0][player.direction - 1],
                    sprites[0].posY + idxTable3[1][player.direction - 1],
                    idxTable3[2][player.direction - 1], idxTable3[3][player.direction - 1],
                    1, p, (byte) 1, (byte) 1, player.direction));
        }
        int[][] idxTable4 = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -5, 5}, {-5, 5, 0, 0}};
        if (stage == 4) {
            addSprite(new Effect(3, player.sharpFrames[0], 1, sprites[0].posX + idxTable4[0][player.direction - 1],
                    sprites[0].posY + idxTable4[1][player.direction - 1],
                    idxTable4[2][player.direction - 1], idxTable4[3][player.direction - 1],
                    2, p, (byte) 1, (byte) 1, player.direction));
        }
        int[][] idxTable5 = {{4, 4, -13, 8}, {-15, 18, 15, 15}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
        if (stage == 5) {
            addSprite(new Effect(4, player.sharpFrames[2], 1, sprites[0].posX + idxTable5[0][player.direction - 1],
                    sprites[0].posY + idxTable5[1][player.direction - 1],
                    idxTable5[2][player.direction - 1], idxTable5[3][player.direction - 1],
                    1, p, (byte) 1, (byte) 1, player.direction));
        }
        if (stage == 6) {
            addSprite(new Effect(5, player.sharpFrames[2], 1, sprites[0].posX + idxTable5[0][player.direction - 1],
                    sprites[0].posY + idxTable5[1][player.direction - 1],
                    idxTable5[2][player.direction - 1], idxTable5[3][player.direction - 1],
                    1, p, (byte) 1, (byte) 1, player.direction));
        }
        int[][] idxTable6 = {{-2, -2, -17, 21}, {-10, 31, 5, 5}, {0, 0, -5, 5}, {-5, 5, 0, 0}};
        if (stage == 7) {
            addSprite(new Effect(2, player.sharpFrames[1], 1, sprites[0].posX + idxTable6[0][player.direction - 1],
                    sprites[0].posY + idxTable6[1][player.direction - 1],
                    idxTable6[2][player.direction - 1], idxTable6[3][player.direction - 1],
                    2, p, (byte) 1, (byte) 1, player.direction));
        }
    }

    private void setupPanel(int gridMode) {
        cursorLayer = 0;
        cellPage = 0;
        cellIndex = 0;
        altCursorY = 0;
        altCursorX = 0;
        if (gridMode == 0) {
            bagFlags = new byte[6];
            selectInventoryPage(0);
            loadDefaultPage(0);
            currentArmImage = armImage;
            state = 22;
            cursorState = 22;
        } else {
            armorCounts = new byte[6];
            selectStoragePage(0);
            loadLevelPage(0);
            currentArmImage = boxImage;
            state = 23;
            cursorState = 23;
        }
        confirmPanel = new MenuPanel(arrowImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
        confirmPanel.handleKey(-6);
    }
}
