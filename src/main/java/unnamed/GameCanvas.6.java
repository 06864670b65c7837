package unnamed;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public GameCanvas owner;
    public String serverUrl = "http://portal.example/gamecms/go/jpgd";
    public int frameCount = 0;
    public int screenWidth2 = 240;
    public int screenHeight2 = 320;
    public int originX;
    public int frame;
    public static boolean paused;
    public static boolean actionPending;
    public static final String[] statNames;
    public static final String[] menuLabels2;
    private int charIndex;
    private int lineIndex;
    private int lineCount;
    private boolean isTyping = false;
    private String[] dialogLines2 = null;
    public static int selectedIndex;
    public int tileSize = 16;
    public static int currentScreen;
    public static String[] menuItems;
    public static String[] itemNames;
    public static final String[] helpTexts;
    public static String[] mainMenuItems;
    public static String extraText;
    public static String[] shopItems;
    public static final String[] onOffOptions;
    public static byte cursorState;
    public static byte state;
    public static final Font font;
    public static final int fontHeight;
    public static final int buttonWidth;
    public static int screenWidth;
    public static int screenHeight;
    public static Image backImage;
    public static Image iconImage;
    public static Image cursorImage;
    public static Image[] barImages;
    public static Image cpImage;
    public static Image[] backgrounds;
    public static Image[] buttonImages;
    public static Image[] hudImages;
    public static Image boxImage2;
    public static Image cursorImage2;
    public static Image loadIcon;
    public static Image loadIcon2;
    public static Image loadImage;
    public static byte cursorSlot;
    public byte[][] groundTiles;
    public byte[][] objectTiles;
    public Image mapImage;
    public static Enemy player;
    public static int spriteCount;
    public static int effectCount;
    public static Enemy[] sprites;
    public static Effect[] effects;
    public int mapOffsetX;
    public int mapOffsetY;
    public int mapCols;
    public int mapHeight;
    public int cellWidth;
    public int cellHeight;
    public int viewCols;
    public int viewRows;
    public int targetIndex;
    public static int frameTick;
    public boolean attackPressed = false;
    public int blinkTimer = 0;
    public int weaponChangeTick = 0;
    public int menuCursor = 0;
    public static String[] messageLines;
    public static int boxWidth;
    public static int boxHeight;
    public int loadProgress;
    public Image mapBuffer;
    public Graphics backGraphics;
    public int lastScrollX;
    public int lastScrollY;
    public static int softKeyMode;
    public MenuPanel mainWindow;
    public MenuPanel inventoryPanel;
    public MenuPanel statusPanel;
    public MenuPanel equipPanel;
    public MenuPanel skillPanel;
    public MenuPanel confirmPanel;
    public MenuPanel questPanel;
    public static byte[] equippedItems;
    public static byte[] bagData;
    public static byte[] dataBytes;
    public static int frameReady;
    public boolean active;
    public boolean hasName;
    public Image[] introFrames;
    public int introPhaseA;
    public int introPhaseB;
    public int introPhaseC;
    public int introPhaseD;

    private void drawMapLayers() {
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        int startCol = -mapOffsetX / tileSize;
        int startRow = -mapOffsetY / tileSize;
        int endCol = startCol + viewCols + 1;
        int endRow = startRow + viewRows + 1;
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int tilesPerRow = mapImage.getWidth() / tileSize;
        for (int row = startRow; row < endRow; row++) {
            int py = (row - startRow) * tileSize;
            if (row >= 0 && row < mapHeight) {
                for (int col = startCol; col < endCol; col++) {
                    if (col >= 0 && col < mapCols) {
                        int groundId = Math.abs(groundTiles[col][row]);
                        int px = (col - startCol) * tileSize;
                        backGraphics.setClip(px, py, cellWidth, cellHeight);
                        if (groundId != 0) {
                            backGraphics.drawImage(mapImage, px - (groundId - 1) % tilesPerRow * tileSize, py - (groundId - 1) / tilesPerRow * tileSize, 20);
                        }
                        int objectId;
                        if ((objectId = Math.abs(objectTiles[col][row])) != 0) {
                            backGraphics.drawImage(mapImage, px - (objectId - 1) % tilesPerRow * tileSize, py - (objectId - 1) / tilesPerRow * tileSize, 20);
                        }
                    }
                }
            }
        }
        lastScrollX = startCol;
        lastScrollY = startRow;
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void blitBackBuffer(Graphics graphics) {
        int offX = mapOffsetX + -mapOffsetX / tileSize * tileSize;
        int offY = mapOffsetY + -mapOffsetY / tileSize * tileSize;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(mapBuffer, offX, offY, 20);
    }

    private static void drawLoadingScreen(Graphics graphics) {
        if (cpImage != null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(cpImage, screenWidth / 2, screenHeight / 2, 3);
        }
    }

    private static void drawConfirmScreen(Graphics graphics) {
        String prompt = "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f";
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawOutlinedText(graphics, prompt, screenWidth / 2, screenHeight / 2, 16777215, 0, 17);
        graphics.setColor(16777215);
        if (softKeyMode != 1) {
            graphics.drawString("\u662f", 0, screenHeight - fontHeight, 0);
            graphics.drawString("\u5426", screenWidth - buttonWidth, screenHeight - fontHeight, 0);
        }
        if (softKeyMode == 1) {
            graphics.drawString("\u5426", 0, screenHeight - fontHeight, 0);
            graphics.drawString("\u662f", screenWidth - buttonWidth, screenHeight - fontHeight, 0);
        }
    }

    private void drawStartPrompt(Graphics graphics) {
        blinkTimer++;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backgrounds[0], 0, 0, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int spare1 = 0;
        int spare2 = 0;
        if (state == 2 && frameTick >= 24 && frameTick / 3 % 2 == 0) {
            drawOutlinedText(graphics, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", screenWidth / 2, screenHeight - 30, 16776960, 5001569, 17);
        }
        if (state == 4) {
            Object placeholder = null;
            String label = mainMenuItems[menuCursor];
            if (softKeyMode != 3 && menuCursor == 2) {
                label = new StringBuffer(String.valueOf(label)).append(onOffOptions[cursorSlot]).toString();
            }
            if (menuCursor == 1 && !hasName) {
                label = extraText;
            }
            int stringWidth = font.stringWidth(mainMenuItems[0]);
            int boxX = (screenWidth - stringWidth) / 2 - 21 - 5;
            int boxY = screenHeight - 30;
            graphics.setClip(boxX + frameTick % 2 + 5, boxY + 5, 20, 12);
            graphics.drawImage(buttonImages[0], boxX + frameTick % 2 + 5, boxY + 5, 0);
            boxY -= 5;
            graphics.setClip(boxX + 26, boxY + 5, stringWidth, 25);
            drawOutlinedText(graphics, label, boxX + 26, boxY + 7, 16776960, 5001569, 20);
        }
        if (blinkTimer >= 44) {
            blinkTimer = 0;
        }
    }

    private void drawMessageScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawList(graphics, messageLines, 0, 0, screenWidth, screenHeight);
    }

    private void drawIntroSlide(Graphics graphics) {
        int[] offsets = new int[3];
        offsets[1] = 14;
        offsets[2] = 32;
        int[] steps = {14, 18, 20};
        loadIcon2.getWidth();
        loadIcon2.getHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, screenHeight - loadProgress * screenHeight / 15, screenWidth, screenHeight);
        for (int row = 0; row < screenHeight / loadIcon2.getHeight(); row++) {
            graphics.drawImage(loadIcon2, screenWidth >> 1, row * loadIcon2.getHeight(), 17);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(loadIcon, screenWidth >> 1, screenHeight - loadProgress * screenHeight / 15 - loadIcon.getHeight(), 17);
        graphics.drawImage(loadImage, screenWidth >> 1, (screenHeight >> 1) - (loadImage.getHeight() >> 1), 17);
    }

    private static void drawIntroSlideStatic(Graphics graphics) {
        int[] offsets = new int[3];
        offsets[1] = 14;
        offsets[2] = 32;
        int[] steps = {14, 18, 20};
        loadIcon2.getWidth();
        loadIcon2.getHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, screenHeight - frameTick * screenHeight / 19, screenWidth, screenHeight);
        for (int row = 0; row < screenHeight / loadIcon2.getHeight(); row++) {
            graphics.drawImage(loadIcon2, screenWidth >> 1, row * loadIcon2.getHeight(), 17);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(loadIcon, screenWidth >> 1, screenHeight - frameTick * screenHeight / 19 - loadIcon.getHeight(), 17);
        graphics.drawImage(loadImage, screenWidth >> 1, (screenHeight >> 1) - (loadImage.getHeight() >> 1), 17);
    }

    private void drawCreditsScreen(Graphics graphics) {
        currentScreen++;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (currentScreen >= 0 && currentScreen < 550) {
            graphics.drawImage(backImage, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, 5);
        } else if (currentScreen >= 550) {
            graphics.setColor(16777215);
            graphics.drawString("\u4e00\u5929......", screenWidth >> 1, 50, 17);
            if (currentScreen > 570 && currentScreen <= 630) {
                graphics.drawImage(iconImage, 0, 0 - (currentScreen - 570), 0);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 5);
                graphics.setColor(0);
                graphics.fillRect(0, screenHeight - 70, screenWidth, 70);
            }
            if (currentScreen > 630) {
                graphics.drawImage(iconImage, 0, -60, 0);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 5);
                graphics.setColor(0);
                graphics.fillRect(0, screenHeight - 70, screenWidth, 70);
            }
        }
        if (currentScreen < 550) {
            graphics.setClip(0, screenHeight - 120, screenWidth, 115);
            for (int index = 0; index < menuItems.length; index++) {
                graphics.setColor(16777215);
                graphics.drawString(menuItems[index], screenWidth >> 1, screenHeight - currentScreen + 22 * (index - 1), 17);
            }
        }
        if (currentScreen > 570) {
            graphics.setClip(0, screenHeight - 65, screenWidth, 60);
            graphics.setColor(16777215);
            for (int index = 0; index < itemNames.length; index++) {
                graphics.drawString(itemNames[index], screenWidth >> 1, screenHeight - (currentScreen - 570) + 22 * (index - 1), 17);
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - 25, screenWidth, 25);
        graphics.setColor(-1);
        graphics.drawString("\u8df3\u8fc7", ((Displayable) this).getWidth() - 44, ((Displayable) this).getHeight() - 24,
                0);
        if (currentScreen > 780) {
            startStage(false);
        }
    }

    private void drawDialogBox(Graphics graphics, int left, int top) {
        graphics.setColor(4080216);
        graphics.fillRect(left, top, screenWidth, 50);
        drawTiledPanel(graphics, left, top, screenWidth, 50);
        graphics.setColor(16777215);
        if (lineCount == 0) {
            graphics.drawString(dialogLines2[lineIndex].substring(0, charIndex), left + 10, top + 4, 20);
            graphics.drawString(dialogLines2[lineIndex].substring(0, charIndex), left + 10 + 1, top + 4, 20);
        } else {
            graphics.drawString(dialogLines2[lineIndex], left + 10, top + 4, 20);
            graphics.drawString(dialogLines2[lineIndex], left + 10 + 1, top + 4, 20);
            graphics.drawString(dialogLines2[lineIndex + 1].substring(0, charIndex), left + 10, top + 4 + 20, 20);
            graphics.drawString(dialogLines2[lineIndex + 1].substring(0, charIndex), left + 10 + 1, top + 4 + 20, 20);
        }
        if (isTyping) {
            graphics.drawImage(barImages[frameTick / 2 % 2], left + screenWidth - barImages[0].getWidth() - 5, top + 20 + 10, 20);
        }
    }

    public final void paint(Graphics graphics) {
        System.out.println(new StringBuffer("state ====").append(state).toString());
        graphics.setFont(font);
        switch (state) {
            case 0:
                drawConfirmScreen(graphics);
                break;
            case 1:
                drawLoadingScreen(graphics);
                break;
            case 2:
            case 4:
                drawStartPrompt(graphics);
                break;
            case 3:
                drawMessageScreen(graphics);
                break;
            case 6:
            case 8:
            case 11:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 33:
            case 34:
                if (state != 18 && state != 20 && state != 24 && state != 25 && state != 26 && state != 27 && state != 28 || state == 17 && equipPanel.state != 0
                        || state == 19 && skillPanel.state != 0 || state == 21 && questPanel.state != 0) {
                    drawScrollingMap();
                    blitBackBuffer(graphics);
                    int spare = 0;
                    int visibleCount = 0;
                    int[] spriteOrder = new int[spriteCount];
                    int[] spriteDepth = new int[spriteCount];
                    for (int index = 0; index < spriteDepth.length; index++) {
                        if (isOnScreen(sprites[index])) {
                            spriteDepth[visibleCount] = sprites[index].posY + sprites[index].frameHeight;
                            spriteOrder[visibleCount] = index;
                            visibleCount++;
                        }
                    }
                    // sort visible sprites by their bottom edge so lower ones are drawn on top
                    for (int index = 0; index < visibleCount; index++) {
                        for (int other = index + 1; other < visibleCount; other++) {
                            if (spriteDepth[index] > spriteDepth[other]) {
                                int tmpDepth = spriteDepth[index];
                                spriteDepth[index] = spriteDepth[other];
                                spriteDepth[other] = tmpDepth;
                                int tmpOrder = spriteOrder[index];
                                spriteOrder[index] = spriteOrder[other];
                                spriteOrder[other] = tmpOrder;
                            }
                        }
                    }
                    for (int index = 0; index < visibleCount; index++) {
                        sprites[spriteOrder[index]].draw(graphics, mapOffsetX, mapOffsetY);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16711680);
                for (int effectIndex = 0; effectIndex < effectCount; effectIndex++) {
                    if (effects[effectIndex] != null) {
                        effects[effectIndex].render(graphics, mapOffsetX, mapOffsetY);
                    }
                }
                if (attackPressed) {
                    weaponChangeTick++;
                    graphics.setClip(screenWidth / 2 - cursorImage2.getWidth() / 2, screenHeight / 2 - cursorImage2.getHeight() / 2, cursorImage2.getWidth(),
                            cursorImage2.getHeight());
                    graphics.drawImage(cursorImage2, screenWidth / 2 - cursorImage2.getWidth() / 2, screenHeight / 2 - cursorImage2.getHeight() / 2, 20);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString("\u6b66\u5668\u66f4\u6362", screenWidth / 2 - cursorImage2.getWidth() / 2 + 8,
                            screenHeight / 2 - cursorImage2.getHeight() / 2 + 4, 20);
                    if (weaponChangeTick > 10) {
                        weaponChangeTick = 0;
                        attackPressed = false;
                    }
                }
                if (state == 11) {
                    drawShopMenu(graphics, (screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2);
                } else if (state == 13 || state == 30) {
                    if (frameTick <= 20) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(255, 0, 0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        drawFramedBox(graphics, boxImage2, (screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2, boxWidth, boxHeight);
                        graphics.setColor(16777215);
                        graphics.setClip((screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2, boxWidth, boxHeight);
                        Object placeholder = null;
                        String message;
                        if (state == 13) {
                            message = "\u6218\u6597\u5931\u8d25";
                        } else {
                            message = "\u4efb\u52a1\u5b8c\u6210\uff01";
                        }
                        graphics.drawString(message, (screenWidth - boxWidth) / 2 + 2, (screenHeight - boxHeight) / 2 + 2, 20);
                    }
                    if (frameTick >= 20) {
                        equippedItems = new byte[4];
                        bagData = new byte[36];
                        dataBytes = new byte[36];
                        clearLevel(true);
                        setState((byte) 31);
                        break;
                    }
                }
                if (state != 13 && state != 30) {
                    drawHud(graphics);
                }
                switch (state) {
                    case 8:
                        mainWindow.update();
                        mainWindow.paint(graphics);
                        mainWindow.focus();
                        break;
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                        {
                            if (inventoryPanel != null) {
                                inventoryPanel.update();
                                inventoryPanel.paint(graphics);
                            }
                            if (statusPanel != null) {
                                statusPanel.update();
                                statusPanel.paint(graphics);
                            }
                            if (equipPanel != null) {
                                equipPanel.update();
                                equipPanel.paint(graphics);
                            }
                            if (skillPanel != null) {
                                skillPanel.update();
                                skillPanel.paint(graphics);
                            }
                            if (questPanel != null) {
                                questPanel.update();
                                questPanel.paint(graphics);
                            }
                            if (confirmPanel != null) {
                                confirmPanel.update();
                                confirmPanel.paint(graphics);
                            }
                            if (state == 18 || state == 20 || state == 24 || state == 25) {
                                drawList(graphics, messageLines, (screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2, boxWidth, boxHeight);
                            }
                            if (state != 26 && state != 27 && state != 28 && state != 29) {
                                break;
                            }
                            int panelX = (screenWidth - boxWidth) / 2;
                            int panelY = (screenHeight - boxHeight) / 2;
                            drawFramedBox(graphics, boxImage2, panelX, panelY, boxWidth, boxHeight);
                            graphics.setColor(16777215);
                            graphics.setClip(panelX + 4, panelY + 4, boxWidth, boxHeight);
                            if (state == 26) {
                                graphics.drawString("\u91d1\u94b1\u4e0d\u591f\uff01", panelX + 4, panelY + 4, 20);
                                break;
                            }
                            if (state == 27) {
                                graphics.drawString("\u7b49\u7ea7\u4e0d\u591f\uff01", panelX + 4, panelY + 4, 20);
                                break;
                            }
                            if (state == 28) {
                                graphics.drawString("\u7bb1\u5b50\u5df2\u6ee1\uff01", panelX + 4, panelY + 4, 20);
                                break;
                            }
                            if (state == 29) {
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.drawString("\u6b63\u5728\u4fdd\u5b58\u8d44\u6599...", panelX + 4, panelY + 4, 20);
                                saveRoleRecord();
                                state = 6;
                            }
                            break;
                        }
                    default:
                        break;
                }
                if (state != 33 && state != 34) {
                    break;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawDialogBox(graphics, 0, 0);
                break;
            case 9:
                drawIntroSlide(graphics);
                break;
            case 31:
                drawIntroSlideStatic(graphics);
                break;
            case 32:
                drawCreditsScreen(graphics);
                break;
            case 60:
                drawSplashScreen(graphics);
                break;
            case 70:
                drawIntroAnimation(graphics);
                break;
            case 97:
                drawReturnPrompt(graphics);
                break;
            case 98:
                drawVisitPrompt(graphics);
                break;
            case 99:
                drawExitPrompt(graphics);
                break;
            default:
                break;
        }
        frameReady = 1;
        if (!active) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 340, 320);
            graphics.setColor(-1);
            graphics.drawString("\u6e38\u620f\u6682\u505c", screenWidth2 >> 1, (screenHeight2 >> 1) - 22, 17);
            graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", screenWidth2 >> 1, screenHeight2 >> 1, 17);
            return;
        }
    }

    private void drawIntroAnimation(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth2, this.screenHeight2);
        for (int index = 0; index < introFrames.length; index++) {
            if (introFrames[index] == null) {
                try {
                    introFrames[index] = Image.createImage(new StringBuffer("/DH/").append(index).append(".png").toString());
                } catch (IOException ex) {
                    System.out.println("\u56fe\u7247\u52a0\u8f7d\u6ca1\u6210\u529f\uff01");
                }
            }
        }
        if (introPhaseA > 0) {
            graphics.drawImage(introFrames[0], -screenWidth + introPhaseA * 10, screenHeight / 2 - 80, 0);
        }
        if (introPhaseA > 48) {
            graphics.drawImage(introFrames[1], screenWidth - introPhaseB * 10, screenHeight / 2 - 80, 0);
        }
        if (introPhaseB >= 48) {
            graphics.drawImage(introFrames[2], 0, 0, 0);
        }
        if (introPhaseC > 0) {
            graphics.drawImage(introFrames[3], 0, screenHeight - introPhaseC * 10 - 2, 0);
        }
        if (introPhaseC == 21) {
            graphics.drawImage(introFrames[4], 0, 0, 0);
        }
        introPhaseA++;
        if (introPhaseA > 48) {
            introPhaseB++;
        }
        if (introPhaseB > 48) {
            introPhaseC++;
            if (introPhaseC > 21) {
                introPhaseC = 21;
                introPhaseD++;
            }
        }
        if (introPhaseD > 10) {
            menuCursor = 0;
            state = 4;
            for (int index = 0; index < introFrames.length; index++) {
                introFrames[index] = null;
            }
            introPhaseA = 0;
            introPhaseB = 0;
            introPhaseC = 0;
            introPhaseD = 0;
            return;
        }
    }

    private void updateWindows() {
        switch (state) {
            case 6:
                if (inventoryPanel != null && inventoryPanel.stopped) {
                    inventoryPanel = null;
                }
                if (mainWindow != null && mainWindow.stopped) {
                    if (mainWindow.extra == 10) {
                        setupPanel(0);
                    } else if (mainWindow.extra == 15) {
                        setupPanel(1);
                    }
                    mainWindow = null;
                    targetIndex = -1;
                }
                if (confirmPanel != null && confirmPanel.stopped) {
                    confirmPanel = null;
                    cursorState = 0;
                }
                break;
            case 15:
                if (equipPanel != null && equipPanel.stopped) {
                    equipPanel = null;
                }
                if (skillPanel != null && skillPanel.stopped) {
                    skillPanel = null;
                }
                if (questPanel != null && questPanel.stopped) {
                    questPanel = null;
                    return;
                }
                break;
            case 16:
                return;
            default:
                break;
        }
    }

    private static void drawHud(Graphics graphics) {
        graphics.setClip(11, 7, 67, 9);
        graphics.setColor(0);
        graphics.fillRect(11, 7, 67, 9);
        graphics.setClip(11, 7, player.health * 67 / player.maxHealth, 9);
        graphics.setColor(16711680);
        graphics.fillRect(11, 7, 67, 9);
        graphics.setClip(8, 19, 64, 3);
        graphics.setColor(0);
        graphics.fillRect(8, 19, 64, 3);
        graphics.setClip(8, 19, (player.dirY - player.spawnFlag) * 64 / 40, 3);
        graphics.setColor(13289084);
        graphics.fillRect(8, 19, 64, 3);
        graphics.setClip(0, 0, hudImages[0].getWidth(), hudImages[0].getHeight());
        graphics.drawImage(hudImages[0], 0, 0, 0);
        graphics.setClip(screenWidth - hudImages[1].getWidth(), 0, hudImages[1].getWidth(), hudImages[1].getHeight());
        graphics.drawImage(hudImages[1], screenWidth - hudImages[1].getWidth(), 0, 0);
        graphics.setClip(screenWidth - hudImages[1].getWidth() + 6, 6, cursorImage.getWidth(), cursorImage.getHeight() / 3);
        graphics.drawImage(cursorImage, screenWidth - hudImages[1].getWidth() + 6, 6 - Enemy.variant * cursorImage.getHeight() / 3, 0);
    }

    private void drawShopMenu(Graphics graphics, int left, int top) {
        drawFramedBox(graphics, boxImage2, left - 5, top - 5, boxWidth + 10, boxHeight + 10);
        graphics.setClip(left, top, boxWidth, boxHeight);
        Object placeholder = null;
        for (int index = 0; index < shopItems.length; index++) {
            graphics.setColor(16777215);
            String name = shopItems[index];
            if (softKeyMode != 3 && index == 1) {
                name = shopItems[index];
            }
            if (index == menuCursor) {
                drawOutlinedText(graphics, name, left + 4, top + 5 + index * fontHeight, 13434624, 4866324, 20);
            } else {
                graphics.drawString(name, left + 4, top + 5 + index * fontHeight, 20);
            }
        }
    }
}
