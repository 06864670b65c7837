package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布：同时承担渲染、输入与主循环职责。
 */
public final class GameCanvas extends Canvas implements Runnable {
    public GameCanvas canvas;
    public String serverUrl = "http://portal.example/gamecms/go/jpgd";
    public int screenOrigin = 0;
    public int screenWidth = 240;
    public int screenHeight = 320;
    public int canvasWidth;
    public int canvasHeight;
    public static boolean soundEnabled;
    /** 地图图块边长（像素）。 */
    public int tileSize = 16;
    public static int stageIndex;
    public static String[] dialogTexts;
    public static String[] hintTexts;
    public static final String[] fixedTexts;
    /** 开火键是否按下。 */
    public static boolean firePressed;
    /** 当前界面状态。 */
    public static byte screenState;
    public static boolean downPressed;
    public static boolean upPressed;
    public static boolean rightPressed;
    public static boolean leftPressed;
    public static boolean fireLocked;
    public static final Font font;
    public static final int fontHeight;
    /** 横幅动画的纵向基准位置。 */
    public static int centerY;
    public static Image[] bannerImages;
    /** 地面层图块编号。 */
    public byte[][] groundLayer;
    /** 物件层图块编号。 */
    public byte[][] objectLayer;
    public Image tileSet;
    public static Sprite player;
    public static Sprite[] actors;
    public int mapOffsetX;
    public int mapOffsetY;
    public int mapCols;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    public int viewCols;
    public int viewRows;
    /** 敌人移动受阻时置位，敌人随即掉头。 */
    public boolean blocked;
    public boolean hitPlayer;
    /** 全局帧计数，敌人 AI 按它切换行动阶段。 */
    public static int tick;
    public static int bossTick;
    /** Boss 处于蓄力阶段。 */
    public boolean bossCharging = false;
    /** 提示框尺寸。 */
    public static int popupWidth;
    public static int popupHeight;
    public boolean keyHeld;
    /** 地图离屏缓冲与滚动时用的中转缓冲。 */
    public Image mapBuffer;
    public Image scrollBuffer;
    public Graphics mapGraphics;
    public Graphics scrollGraphics;
    /** 缓冲区上次绘制时左上角的图块坐标。 */
    public int lastTileX;
    public int lastTileY;
    /** 置位时整张地图缓冲重画。 */
    public boolean mapDirty;
    public ImageAnimation banner;

    /** 按类型准备提示框的尺寸并切到相应的界面状态。 */
    public static void showPopup(int type) {
        if (type == -1) {
            tick = 0;
            popupWidth = font.stringWidth("\u4efb\u52a1\u5b8c\u6210\uff01") + 4;
            popupHeight = fontHeight + 8;
            screenState = 30;
            return;
        }
        if (type == 0) {
            tick = 0;
            popupWidth = font.stringWidth("\u6218\u6597\u5931\u8d25") + 4;
            popupHeight = fontHeight + 8;
            screenState = 13;
            return;
        }
        if (type == 1) {
            popupWidth = font.stringWidth("\u91d1\u94b1\u4e0d\u591f\uff01") + 4;
            popupHeight = fontHeight + 8;
            screenState = 26;
            return;
        }
        if (type == 2) {
            popupWidth = font.stringWidth("\u7b49\u7ea7\u4e0d\u591f\uff01") + 4;
            popupHeight = fontHeight + 8;
            screenState = 27;
            return;
        }
        if (type == 3) {
            popupWidth = font.stringWidth("\u7bb1\u5b50\u5df2\u6ee1\uff01") + 4;
            popupHeight = fontHeight + 8;
            screenState = 28;
            return;
        }
        if (type == 4) {
            popupWidth = font.stringWidth("\u6b63\u5728\u4fdd\u5b58\u8d44\u6599...") + 4;
            popupHeight = fontHeight + 8;
            screenState = 29;
        }
    }

    /** 用数字图（0~9 后接 '-'）逐位绘制数字串。 */
    public static void drawNumber(Graphics graphics, String text, Image digits, int x, int y, int digitWidth) {
        int offset = 0;
        int height = digits.getHeight();
        for (int pos = 0; pos < text.length(); pos++) {
            int frame;
            if (text.charAt(pos) == '-') {
                frame = 10;
            } else {
                frame = text.charAt(pos) - 48;
            }
            graphics.setClip(x + pos * digitWidth, y, digitWidth, height);
            graphics.drawImage(digits, x + (pos - frame) * digitWidth, y, 20);
        }
    }

    public static void drawDigits(Graphics graphics, String text, Image digits, int x, int y, int digitWidth) {
        int offset = 0;
        int height = digits.getHeight();
        for (int pos = 0; pos < text.length(); pos++) {
            int frame;
            if (text.charAt(pos) == '-') {
                frame = 10;
            } else {
                frame = text.charAt(pos) - 48;
            }
            graphics.setClip(x + pos * digitWidth, y, digitWidth, height);
            graphics.drawImage(digits, x + (pos - frame) * digitWidth, y, 20);
        }
    }

    private Image[] loadPanelImages() {
        Image[] images = new Image[3];
        for (int index = 0; index < 3; index++) {
            images[index] = loadImage(new StringBuffer("/ui/p").append(index).append(".png").toString());
        }
        return images;
    }

    private void startBanner() {
        banner = new ImageAnimation(bannerImages, null, 0, centerY + bannerImages[0].getHeight(), 0,
                centerY - bannerImages[0].getHeight(), 0, -5, 20, (byte) 1);
        screenState = 15;
        tick = 0;
    }

    public final void keyReleased(int keyCode) {
        if (firePressed) {
            fireLocked = false;
        }
        if (!Sprite.autoMove) {
            firePressed = false;
        }
        keyHeld = false;
        if (!Sprite.autoMove) {
            leftPressed = false;
            rightPressed = false;
            upPressed = false;
            downPressed = false;
        }
    }

    /** 按角色类型与当前关卡进度决定进入哪一关。 */
    private void checkStageProgress() {
        if (Sprite.heroType == 0) {
            if (player.stage == 1 && player.step > 1) {
                enterStage(2);
            }
            if (player.stage == 2 && player.step > 1) {
                enterStage(3);
            }
            if (player.stage == 3 && player.step == 1) {
                enterStage(4);
            }
        }
        if (Sprite.heroType == 1) {
            if (player.stage == 1 && player.step > 1) {
                enterStage(5);
            }
            if (player.stage == 2 && player.step > 1) {
                enterStage(6);
            }
            if (player.stage == 3 && player.step == 1) {
                enterStage(7);
            }
        }
        if (Sprite.heroType == 2) {
            if ((player.stage == 1 || player.stage == 2) && player.step > 1) {
                enterStage(1);
            }
            if (player.stage == 3) {
                if (player.step == 1) {
                    enterStage(1);
                }
                if (player.step == 2) {
                    enterStage(1);
                }
            }
        }
    }

    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /** 按方向键移动玩家；同时按住开火键时在对应方向发射子弹。 */
    private void handleMovement(int speed) {
        if (downPressed) {
            if (firePressed) {
                if (Sprite.heroType == 2 && player.stage == 3) {
                    movePlayer(1, 2 * speed);
                } else {
                    movePlayer(2, speed);
                    addBullet(new Bullet(-1, player.shotImage, 3, actors[0].x + 4, actors[0].y + 30, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            movePlayer(2, speed);
            return;
        }
        if (upPressed) {
            if (firePressed) {
                if (Sprite.heroType == 2 && player.stage == 3) {
                    movePlayer(2, 2 * speed);
                    addBullet(new Bullet(-1, player.shotImage, 3, actors[0].x + 4, actors[0].y + 30, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    movePlayer(1, speed);
                    addBullet(new Bullet(-1, player.shotImage, 3, actors[0].x + 3, actors[0].y - 4, 0, 0, 1, 0, (byte) 1, (byte) 0));
                }
            }
            movePlayer(1, speed);
            return;
        }
        if (rightPressed) {
            if (firePressed) {
                if (Sprite.heroType == 2 && player.stage == 3) {
                    movePlayer(3, 2 * speed);
                    addBullet(new Bullet(-1, player.shotImage, 3, actors[0].x - 6, actors[0].y + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    movePlayer(4, speed);
                    addBullet(new Bullet(-1, player.shotImage, 3, actors[0].x + 13, actors[0].y + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            movePlayer(4, speed);
            return;
        }
        if (leftPressed) {
            if (firePressed) {
                if (Sprite.heroType == 2 && player.stage == 3) {
                    movePlayer(4, 2 * speed);
                    addBullet(new Bullet(-1, player.shotImage, 3, actors[0].x + 13, actors[0].y + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    movePlayer(3, speed);
                    addBullet(new Bullet(-1, player.shotImage, 3, actors[0].x - 6, actors[0].y + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            movePlayer(3, speed);
            return;
        }
        player.idle();
    }

    /** 普通敌人：轮流沿横向、纵向逼近玩家，贴近时开火。 */
    private boolean updateEnemy(Sprite enemy) {
        if (enemy.dead) {
            return false;
        }
        int tilesX = Math.abs(enemy.x - player.x) / tileWidth;
        int tilesY = Math.abs(enemy.y - player.y) / tileHeight;
        if (tick % 20 < 10) {
            if (tilesX <= 3 && tilesX >= 0) {
                if (enemy.x > player.x) {
                    enemy.move(3);
                    if (tilesX <= 1 && tilesX >= 0 && tick % 8 == 0) {
                        // 各行按朝向（1~4）给出子弹的 x、y 偏移与 x、y 速度
                        int[][] offsets = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                        int power = enemy.power;
                        addBullet(new Bullet(10, player.shotImages[0], 1, enemy.x + offsets[0][enemy.direction - 1], enemy.y + offsets[1][enemy.direction - 1], offsets[2][enemy.direction - 1],
                                offsets[3][enemy.direction - 1], 1, power, (byte) 1, (byte) 1, enemy.direction));
                    }
                } else if (enemy.x < player.x) {
                    enemy.move(4);
                    if (tilesX <= 1 && tilesX >= 0 && tick % 8 == 0) {
                        int[][] offsets = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                        int power = enemy.power;
                        addBullet(new Bullet(10, player.shotImages[0], 1, enemy.x + offsets[0][enemy.direction - 1], enemy.y + offsets[1][enemy.direction - 1], offsets[2][enemy.direction - 1],
                                offsets[3][enemy.direction - 1], 1, power, (byte) 1, (byte) 1, enemy.direction));
                    }
                }
            } else if (tilesX == 0 && tilesY <= 3 && tilesY >= 0) {
                if (enemy.y > player.y) {
                    enemy.move(1);
                } else if (enemy.y < player.y) {
                    enemy.move(2);
                }
            }
        } else if (tilesY <= 3 && tilesY >= 0) {
            if (enemy.y > player.y) {
                enemy.move(1);
                if (tilesY <= 1 && tilesY >= 0 && tick % 8 == 0) {
                    int[][] offsets = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                    int power = enemy.power;
                    addBullet(new Bullet(10, player.shotImages[0], 1, enemy.x + offsets[0][enemy.direction - 1], enemy.y + offsets[1][enemy.direction - 1], offsets[2][enemy.direction - 1],
                            offsets[3][enemy.direction - 1], 1, power, (byte) 1, (byte) 1, enemy.direction));
                }
            } else if (enemy.y < player.y) {
                enemy.move(2);
                if (tilesY <= 1 && tilesY >= 0 && tick % 8 == 0) {
                    int[][] offsets = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                    int power = enemy.power;
                    addBullet(new Bullet(10, player.shotImages[0], 1, enemy.x + offsets[0][enemy.direction - 1], enemy.y + offsets[1][enemy.direction - 1], offsets[2][enemy.direction - 1],
                            offsets[3][enemy.direction - 1], 1, power, (byte) 1, (byte) 1, enemy.direction));
                }
            }
        } else if (tilesY == 0 && tilesX <= 3 && tilesX >= 0) {
            if (enemy.x > player.x) {
                enemy.move(3);
            } else if (enemy.x < player.x) {
                enemy.move(4);
            }
        }
        if (!checkCollision(enemy)) {
            int reverse = 1;
            if (blocked) {
                switch (enemy.direction) {
                    case 1:
                        reverse = 2;
                        break;
                    case 2:
                        reverse = 1;
                        break;
                    case 3:
                        reverse = 4;
                        break;
                    case 4:
                        reverse = 3;
                        break;
                    default:
                        break;
                }
                turnEnemy(enemy, (byte) reverse);
            } else if (hitPlayer) {
                enemy.setAction((byte) 1);
            }
        } else {
            retireEnemy(enemy);
        }
        return false;
    }

    private boolean updateLargeEnemy(Sprite enemy) {
        int tilesX = 0;
        int tilesY = 0;
        if (enemy.dead) {
            return false;
        }
        if (enemy.hp > 20) {
            tilesX = Math.abs(enemy.x + 20 - player.x) / tileWidth;
            tilesY = Math.abs(enemy.y + 10 - player.y) / tileHeight;
        }
        if (tick % 60 < 35) {
            if (tilesX <= 3 && tilesX >= 0) {
                if (enemy.x + 20 > player.x) {
                    enemy.move(3);
                } else if (enemy.x + 20 < player.x) {
                    enemy.move(4);
                }
            } else if (tilesX == 0 && tilesY <= 3 && tilesY >= 0) {
                if (enemy.y + 10 > player.y) {
                    enemy.move(1);
                } else if (enemy.y + 10 < player.y) {
                    enemy.move(2);
                }
            }
        }
        if (tick % 60 >= 35) {
            if (tilesY <= 3 && tilesY >= 0) {
                if (enemy.y + 10 > player.y) {
                    enemy.move(1);
                } else if (enemy.y + 10 < player.y) {
                    enemy.move(2);
                }
            } else if (tilesY == 0 && tilesX <= 3 && tilesX >= 0) {
                if (enemy.x + 20 > player.x) {
                    enemy.move(3);
                } else if (enemy.x + 20 < player.x) {
                    enemy.move(4);
                }
            }
        }
        if (!checkCollision(enemy)) {
            int reverse = 1;
            if (blocked) {
                switch (enemy.direction) {
                    case 1:
                        reverse = 2;
                        break;
                    case 2:
                        reverse = 1;
                        break;
                    case 3:
                        reverse = 4;
                        break;
                    case 4:
                        reverse = 3;
                        break;
                    default:
                        break;
                }
                turnEnemy(enemy, (byte) reverse);
            } else if (hitPlayer) {
                enemy.setAction((byte) 1);
            }
        } else {
            retireEnemy(enemy);
        }
        return false;
    }

    /** Boss：先横向追击，中段蓄力，之后纵向追击。 */
    private boolean updateBoss(Sprite enemy) {
        int spareX = 0;
        int spareY = 0;
        if (enemy.dead) {
            return false;
        }
        int tilesX = Math.abs(enemy.x + 20 - player.x) / tileWidth;
        int tilesY = Math.abs(enemy.y + 30 - player.y) / tileHeight;
        if (tick % 60 < 25 && tilesX <= 4 && tilesX >= 0) {
            if (enemy.x + 20 > player.x) {
                enemy.move(3);
            } else if (enemy.x + 20 < player.x) {
                enemy.move(4);
            }
        }
        if (tick % 60 >= 25 && tick % 60 <= 35) {
            bossCharging = true;
        }
        if (tick % 60 > 35) {
            bossCharging = false;
            if (tilesY <= 4 && tilesY >= 0) {
                if (enemy.y + 30 > player.y) {
                    enemy.move(1);
                } else if (enemy.y + 30 < player.y) {
                    enemy.move(2);
                }
            }
        }
        if (!checkCollision(enemy)) {
            int reverse = 1;
            if (blocked) {
                switch (enemy.direction) {
                    case 1:
                        reverse = 2;
                        break;
                    case 2:
                        reverse = 1;
                        break;
                    case 3:
                        reverse = 4;
                        break;
                    case 4:
                        reverse = 3;
                        break;
                    default:
                        break;
                }
                turnEnemy(enemy, (byte) reverse);
            } else if (hitPlayer) {
                enemy.setAction((byte) 1);
            }
        } else {
            retireEnemy(enemy);
        }
        return false;
    }

    private boolean updateFinalBoss(Sprite enemy) {
        int spareX = 0;
        int spareY = 0;
        if (enemy.dead) {
            return false;
        }
        bossTick++;
        int tilesX = Math.abs(enemy.x + 20 - player.x) / tileWidth;
        int tilesY = Math.abs(enemy.y + 25 - player.y) / tileHeight;
        if (tick % 30 <= 14) {
            if (tilesX <= 4 && tilesX > 0) {
                if (enemy.x + 20 > player.x) {
                    enemy.move(3);
                } else if (enemy.x + 20 < player.x) {
                    enemy.move(4);
                }
            } else if (tilesX == 0 && tilesY <= 4 && tilesY > 0) {
                if (enemy.y + 35 > player.y) {
                    enemy.move(1);
                } else if (enemy.y + 35 < player.y) {
                    enemy.move(2);
                }
            }
        }
        if (tick % 30 > 15) {
            if (tilesY <= 4 && tilesY > 0) {
                if (enemy.y + 35 > player.y) {
                    enemy.move(1);
                } else if (enemy.y + 35 < player.y) {
                    enemy.move(2);
                }
            } else if (tilesY == 0 && tilesX <= 4 && tilesX > 0) {
                if (enemy.x + 20 > player.x) {
                    enemy.move(3);
                } else if (enemy.x + 20 < player.x) {
                    enemy.move(4);
                }
            }
        }
        if (!checkCollision(enemy)) {
            int reverse = 1;
            if (blocked) {
                switch (enemy.direction) {
                    case 1:
                        reverse = 2;
                        break;
                    case 2:
                        reverse = 1;
                        break;
                    case 3:
                        reverse = 4;
                        break;
                    case 4:
                        reverse = 3;
                        break;
                    default:
                        break;
                }
                turnEnemy(enemy, (byte) reverse);
            } else if (hitPlayer) {
                enemy.setAction((byte) 1);
            }
        } else {
            retireEnemy(enemy);
        }
        return false;
    }

    /**
     * 地图滚动一格后平移离屏缓冲，只补画新露出的那一列或一行图块。
     */
    private void scrollMapBuffer() {
        if (mapDirty) {
            redrawMapBuffer();
            mapDirty = false;
            return;
        }
        int firstCol = -mapOffsetX / tileSize;
        int firstRow = -mapOffsetY / tileSize;
        int cols = viewCols + 1;
        int rows = this.viewRows + 1;
        int lastRow = firstRow + rows - 1;
        int lastCol = firstCol + cols - 1;
        int spareX = 0;
        int spareY = 0;
        int tilesPerRow = tileSet.getWidth() / tileSize;
        mapGraphics.setClip(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        if (lastTileX < firstCol) {
            for (int row = this.viewRows; row >= 0; row--) {
                int rowY = row * tileWidth;
                scrollGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                scrollGraphics.drawImage(mapBuffer, -tileWidth, -rowY, 20);
                mapGraphics.drawImage(scrollBuffer, 0, rowY, 20);
            }
            mapGraphics.setColor(0);
            if (lastCol >= 0 && lastCol < mapCols) {
                for (int row = firstRow; row < firstRow + rows; row++) {
                    if (row >= 0 && row < mapRows) {
                        int ground = Math.abs(groundLayer[lastCol][row]);
                        int drawY = (row - firstRow) * tileSize;
                        mapGraphics.setClip((lastCol - firstCol) * tileSize, drawY, tileWidth, tileHeight);
                        if (ground != 0) {
                            mapGraphics.drawImage(tileSet, (lastCol - firstCol) * tileSize - (ground - 1) % tilesPerRow * tileSize, drawY - (ground - 1) / tilesPerRow * tileSize, 20);
                        }
                        int object;
                        if ((object = Math.abs(objectLayer[lastCol][row])) != 0) {
                            mapGraphics.drawImage(tileSet, (lastCol - firstCol) * tileSize - (object - 1) % tilesPerRow * tileSize, drawY - (object - 1) / tilesPerRow * tileSize, 20);
                        }
                    }
                }
            }
            lastTileX = firstCol;
            return;
        }
        if (lastTileX > firstCol) {
            for (int row = this.viewRows; row >= 0; row--) {
                scrollGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                scrollGraphics.drawImage(mapBuffer, 0, -(row * tileSize), 20);
                mapGraphics.drawImage(scrollBuffer, tileWidth, row * tileSize, 20);
            }
            if (firstCol >= 0 && firstCol < mapCols) {
                for (int row = firstRow; row < firstRow + rows; row++) {
                    if (row >= 0 && row < mapRows) {
                        int ground = Math.abs(groundLayer[firstCol][row]);
                        int drawY = (row - firstRow) * tileSize;
                        mapGraphics.setClip(0, drawY, tileWidth, tileHeight);
                        if (ground != 0) {
                            mapGraphics.drawImage(tileSet, -((ground - 1) % tilesPerRow * tileSize), drawY - (ground - 1) / tilesPerRow * tileSize, 20);
                        }
                        int object;
                        if ((object = Math.abs(objectLayer[firstCol][row])) != 0) {
                            mapGraphics.drawImage(tileSet, -((object - 1) % tilesPerRow * tileSize), drawY - (object - 1) / tilesPerRow * tileSize, 20);
                        }
                    }
                }
            }
            lastTileX = firstCol;
            return;
        }
        if (lastTileY < firstRow) {
            for (int row = 1; row <= this.viewRows; row++) {
                scrollGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                scrollGraphics.drawImage(mapBuffer, 0, -row * tileHeight, 20);
                mapGraphics.drawImage(scrollBuffer, 0, (row - 1) * tileHeight, 20);
            }
            if (lastRow >= 0 && lastRow < mapRows) {
                for (int col = firstCol; col < firstCol + cols; col++) {
                    if (col >= 0 && col < mapCols) {
                        int ground = Math.abs(groundLayer[col][lastRow]);
                        int drawY = (lastRow - firstRow) * tileSize;
                        mapGraphics.setClip((col - firstCol) * tileSize, drawY, tileWidth, tileHeight);
                        if (ground != 0) {
                            mapGraphics.drawImage(tileSet, (col - firstCol) * tileSize - (ground - 1) % tilesPerRow * tileSize, drawY - (ground - 1) / tilesPerRow * tileSize, 20);
                        }
                        int object;
                        if ((object = Math.abs(objectLayer[col][lastRow])) != 0) {
                            mapGraphics.drawImage(tileSet, (col - firstCol) * tileSize - (object - 1) % tilesPerRow * tileSize, drawY - (object - 1) / tilesPerRow * tileSize, 20);
                        }
                    }
                }
            }
            lastTileY = firstRow;
            return;
        }
        if (lastTileY > firstRow) {
            for (int row = this.viewRows; row >= 0; row--) {
                scrollGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                scrollGraphics.drawImage(mapBuffer, 0, -(row * tileSize), 20);
                mapGraphics.drawImage(scrollBuffer, 0, (row + 1) * tileSize, 20);
            }
            if (firstRow >= 0 && firstRow < mapRows) {
                for (int col = firstCol; col < firstCol + cols; col++) {
                    if (col >= 0 && col < mapCols) {
                        int ground = Math.abs(groundLayer[col][firstRow]);
                        mapGraphics.setClip((col - firstCol) * tileSize, 0, tileWidth, tileHeight);
                        if (ground != 0) {
                            mapGraphics.drawImage(tileSet, (col - firstCol) * tileSize - (ground - 1) % tilesPerRow * tileSize, -((ground - 1) / tilesPerRow * tileSize), 20);
                        }
                        int object;
                        if ((object = Math.abs(objectLayer[col][firstRow])) != 0) {
                            mapGraphics.drawImage(tileSet, (col - firstCol) * tileSize - (object - 1) % tilesPerRow * tileSize, -((object - 1) / tilesPerRow * tileSize), 20);
                        }
                    }
                }
            }
            lastTileY = firstRow;
            return;
        }
    }
}
