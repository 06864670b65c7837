package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public GameCanvas instance;
    public String serviceUrl = "http://games.example/gamecms/go/jpgd";
    public int menuSelection = 0;
    public int layoutWidth = 240;
    public int frameCounter;
    public static boolean gameActive;
    public static final String[] menuItems;
    public static final String[] helpLines;
    private boolean firstVisit = false;
    public static int stepEvent;
    public static boolean paused;
    public static final String[] messages;
    public static byte gameState;
    public static boolean messageVisible;
    public static final int lineHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static Image backgroundImage;
    public static Image[] tileFrames;
    public static Image[] npcFrames;
    public static Image[] itemFrames;
    public static Image mapImage;
    public static Image portraitImage;
    public static Image shadowImage;
    public static Image iconImage;
    public static Image markerImage;
    public static Image[] effectFrames;
    public static Image[] doorFrames;
    public static Image hudImage;
    public static Image currentArmImage;
    public static Image dialogImage;
    public static Image[] panelFrames;
    public byte[][] groundTiles;
    public byte[][] objectTiles;
    public Image mapBuffer;
    public static Sprite player;
    public static int spriteCount;
    public static int effectCount;
    public static Sprite[] sprites;
    public static Effect[] effects;
    public int mapOffsetX;
    public int mapOffsetY;
    public int mapCols;
    public int mapHeight;
    public int cellWidth;
    public int cellHeight;
    public int targetIndex;
    public boolean blocked;
    public boolean bumped;
    public int lastTile;
    public int pendingAction;
    public static int messageTimer;
    public boolean inputLocked = false;
    public boolean scrollLocked = false;
    public int stageIndex;
    public int[][] stageLinks;
    public int[][] exitTiles;
    public final int[][] exitPositions;
    public final byte[] exitDirections;
    public int[] spawnPosition;
    public byte spawnDirection;
    public Image overlayImage;
    public Image cursorImage;
    public static int softKeyLayout;
    public static Image stageTitleImage;

    private void walkSteps(int dir, int count) {
        player.mirrorDirection(dir);
        this.targetIndex = -1;
        for (int step = 0; step < count; ++step) {
            int tileIndex = (player.posY + player.hitY + player.hitHeight / 2) / this.cellHeight * this.mapCols + (player.posX + player.hitX + player.hitWidth / 2) / this.cellWidth;
            boolean found = false;
            int foundIndex = -1;
            for (int r = 0; r < this.exitTiles.length; ++r) {
                for (int c = 0; c < this.exitTiles[r].length; ++c) {
                    if (tileIndex != this.exitTiles[r][c]) continue;
                    found = true;
                    foundIndex = r;
                    break;
                }
            }
            // Stepping onto a new exit tile either switches to the linked stage or flags the event
            if (found && this.lastTile != tileIndex) {
                if (this.firstVisit) {
                    this.spawnPosition = new int[2];
                    this.spawnPosition[0] = this.exitPositions[this.stageIndex * 4 + foundIndex][0];
                    this.spawnPosition[1] = this.exitPositions[this.stageIndex * 4 + foundIndex][1];
                    this.spawnDirection = this.exitDirections[this.stageIndex * 2 + foundIndex];
                    this.stageIndex = this.stageLinks[this.stageIndex][foundIndex];
                    this.clearLevel(false);
                    this.startStage(false);
                    return;
                }
                stepEvent = 3;
            }
            this.lastTile = tileIndex;
            if (!this.canMove(player) || this.scrollLocked || this.inputLocked) continue;
            this.scrollView(dir);
        }
    }

    public final boolean canMove(Sprite who) {
        this.blocked = false;
        this.bumped = false;
        int nextA = who.posX + who.hitX;
        int nextB = who.posY + who.hitY;
        int curA = who.posX;
        int curB = who.posY;
        switch (who.direction) {
            case 1: {
                nextB -= who.speed;
                curB -= who.speed;
                break;
            }
            case 2: {
                nextB += who.speed;
                curB += who.speed;
                break;
            }
            case 3: {
                nextA -= who.speed;
                curA -= who.speed;
                break;
            }
            case 4: {
                nextA += who.speed;
                curA += who.speed;
            }
        }
        if (curA < 0 || curB < 0 || curA + who.frameWidth >= this.mapCols * this.cellWidth || curB + who.frameHeight >= this.mapHeight * this.cellHeight) {
            if (who.index == 0) {
                this.targetIndex = -1;
            }
            return false;
        }
        if (!this.isWalkable((nextA + who.hitWidth / 2) / this.cellWidth, nextB / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        if (!this.isWalkable((nextA + who.hitWidth / 2) / this.cellWidth, (nextB + who.hitHeight) / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        if (!this.isWalkable(nextA / this.cellWidth, (nextB + who.hitHeight / 2) / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        if (!this.isWalkable((nextA + who.hitWidth) / this.cellWidth, (nextB + who.hitHeight / 2) / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        if (!this.isWalkable(nextA / this.cellWidth, nextB / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        if (!this.isWalkable((nextA + who.hitWidth) / this.cellWidth, nextB / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        if (!this.isWalkable((nextA + who.hitWidth) / this.cellWidth, (nextB + who.hitHeight) / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        if (!this.isWalkable(nextA / this.cellWidth, (nextB + who.hitHeight) / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        if (!this.isWalkable((nextA + who.hitWidth / 2) / this.cellWidth, (nextB + who.hitHeight / 2) / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        boolean findConflict = true;
        for (int ns = 0; ns < spriteCount; ++ns) {
            if (!this.isOnScreen(sprites[ns])) continue;
            int widthConflict = Math.abs(sprites[ns].posX - who.posX) / this.cellWidth;
            int heightConflict = Math.abs(sprites[ns].posY - who.posY) / this.cellHeight;
            if (sprites[ns].index == who.index || widthConflict >= 4 || heightConflict >= 4) continue;
            if (sprites[ns].containsPoint(nextA + who.hitWidth / 4, nextB)) {
                findConflict = false;
            } else if (sprites[ns].containsPoint(nextA + 3 * who.hitWidth / 4, nextB)) {
                findConflict = false;
            } else if (sprites[ns].containsPoint(nextA + who.hitWidth / 4, nextB + who.hitHeight)) {
                findConflict = false;
            } else if (sprites[ns].containsPoint(nextA + 3 * who.hitWidth / 4, nextB + who.hitHeight)) {
                findConflict = false;
            } else if (sprites[ns].containsPoint(nextA, nextB)) {
                findConflict = false;
            } else if (sprites[ns].containsPoint(nextA + who.hitWidth, nextB)) {
                findConflict = false;
            } else if (sprites[ns].containsPoint(nextA, nextB + who.hitHeight)) {
                findConflict = false;
            } else if (sprites[ns].containsPoint(nextA + who.hitWidth, nextB + who.hitHeight)) {
                findConflict = false;
            } else if (sprites[ns].containsPoint(nextA + who.hitWidth / 2, nextB + who.hitHeight / 2)) {
                findConflict = false;
            } else if (sprites[ns].containsPoint(nextA, nextB + who.hitHeight / 2)) {
                findConflict = false;
            } else if (sprites[ns].containsPoint(nextA + who.hitWidth, nextB + who.hitHeight / 2)) {
                findConflict = false;
            } else if (sprites[ns].containsPoint(nextA + who.hitWidth / 2, nextB)) {
                findConflict = false;
            } else if (sprites[ns].containsPoint(nextA + who.hitWidth / 2, nextB + who.hitHeight)) {
                findConflict = false;
            } else if (sprites[ns].containsPoint(nextA + who.hitWidth, nextB + who.hitHeight / 4)) {
                findConflict = false;
            } else if (sprites[ns].containsPoint(nextA, nextB + who.hitHeight / 4)) {
                findConflict = false;
            } else if (sprites[ns].containsPoint(nextA + who.hitWidth, nextB + 3 * who.hitHeight / 4)) {
                findConflict = false;
            } else if (sprites[ns].containsPoint(nextA, nextB + 3 * who.hitHeight / 4)) {
                findConflict = false;
            }
            if (findConflict) continue;
            if (who.tier == 1 && sprites[ns].health > 0) {
                this.targetIndex = sprites[ns].index;
            } else if (who.tier != 1 && ns == 0 && who.health > 0) {
                this.bumped = true;
                this.targetIndex = who.index;
            }
            return false;
        }
        return true;
    }

    private static void applyAction(Sprite who, byte action) {
        switch (action) {
            case 1: {
                who.setDirection(1);
                break;
            }
            case 2: {
                who.setDirection(2);
                break;
            }
            case 3: {
                who.setDirection(3);
                break;
            }
            case 4: {
                who.setDirection(4);
            }
        }
    }

    private static void stepSprite(Sprite who) {
        if (who == null) {
            return;
        }
        ++who.frameIndex;
        if (!who.active) {
            return;
        }
        switch (who.direction) {
            case 1: {
                who.posY -= who.speed;
                break;
            }
            case 2: {
                who.posY += who.speed;
                break;
            }
            case 3: {
                who.posX -= who.speed;
                break;
            }
            case 4: {
                who.posX += who.speed;
            }
        }
    }

    private boolean isWalkable(int tx, int ty) {
        return tx >= 0 && tx < this.mapCols && ty >= 0 && ty < this.mapHeight && this.groundTiles[tx][ty] > 0 && this.objectTiles[tx][ty] >= 0;
    }

    private boolean isOnScreen(Sprite who) {
        return who != null && !who.removed && (who.posX + who.frameWidth) > Math.abs(this.mapOffsetX) && (who.posY + who.frameHeight) > Math.abs(this.mapOffsetY) && who.posX < Math.abs(this.mapOffsetX) + screenWidth && who.posY < Math.abs(this.mapOffsetY) + screenHeight;
    }

    private static boolean isDirectionOpen(int dir) {
        int px = player.offsetX + player.frameWidth / 2;
        int py = player.offsetY + player.frameHeight / 2;
        int midX = screenWidth / 2;
        int midY = screenHeight / 2;
        if (dir == 3) {
            return px >= midX;
        }
        if (dir == 4) {
            return px <= midX;
        }
        if (dir == 1) {
            return py >= midY;
        }
        if (dir == 2) {
            return py <= midY;
        }
        return true;
    }

    private static Sprite findSpriteById(int index) {
        if (index < 0) {
            return null;
        }
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i].index != index) continue;
            return sprites[i];
        }
        return null;
    }

    private boolean scrollByDir(int dir, int amount) {
        switch (dir) {
            case 1: {
                if (this.mapOffsetY - amount > screenHeight - this.mapHeight * this.cellHeight - amount) {
                    this.mapOffsetY -= amount;
                    return true;
                }
                return false;
            }
            case 2: {
                if (this.mapOffsetY < 0) {
                    this.mapOffsetY += amount;
                    return true;
                }
                return false;
            }
            case 3: {
                if (this.mapOffsetX - amount > screenWidth - this.mapCols * this.cellWidth - amount) {
                    this.mapOffsetX -= amount;
                    return true;
                }
                return false;
            }
            case 4: {
                if (this.mapOffsetX < 0) {
                    this.mapOffsetX += amount;
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    public final void scrollView(int dir) {
        if (isDirectionOpen(dir)) {
            if (this.scrollByDir(dir, player.speed)) {
                player.advance(dir);
                return;
            }
            player.moveTowards(dir, 0, 0, screenWidth, screenHeight);
            return;
        }
        player.moveTowards(dir, 0, 0, screenWidth, screenHeight);
    }

    private void centerOnTile(int tx, int ty) {
        this.mapOffsetY = 0;
        this.mapOffsetX = 0;
        player.reset();
        for (int i = 0; i < tx * this.cellWidth + (this.cellWidth - player.frameWidth) / 2; i += player.speed) {
            this.scrollView(3);
        }
        for (int i = 0; i < ty * this.cellHeight - player.frameHeight + this.cellHeight / 2; i += player.speed) {
            this.scrollView(1);
        }
    }

    private void clearLevel(boolean resetPlayer) {
        int i;
        if (resetPlayer) {
            player = null;
        }
        for (i = 0; i < spriteCount; ++i) {
            sprites[i] = null;
        }
        for (i = 0; i < effectCount; ++i) {
            effects[i] = null;
        }
        spriteCount = 0;
        effectCount = 0;
        iconImage = null;
        markerImage = null;
        stageTitleImage = null;
        panelFrames = null;
        dialogImage = null;
        this.mapBuffer = null;
        npcFrames = null;
        tileFrames = null;
        portraitImage = null;
        this.overlayImage = null;
        this.cursorImage = null;
        shadowImage = null;
        itemFrames = null;
        backgroundImage = null;
        releaseStageResources();
        releaseStageCaches();
        this.objectTiles = null;
        this.groundTiles = null;
        hudImage = null;
        currentArmImage = null;
        effectFrames = null;
        doorFrames = null;
        mapImage = null;
        System.gc();
    }

    private Sprite spawnSprite(int typeId, int dir, int tx, int ty) {
        ++this.pendingAction;
        Sprite npc = new Sprite(typeId, this.pendingAction);
        npc.setDirection(dir);
        npc.posX = tx * this.cellWidth + (this.cellWidth - npc.frameWidth) / 2;
        npc.posY = ty * this.cellHeight - npc.frameHeight + this.cellHeight / 2;
        sprites[spriteCount] = npc;
        ++spriteCount;
        return npc;
    }

    private void showMessage(String text) {
        messageVisible = true;
        messageTimer = 0;
    }

    private static void resetFlags() {
        gameState = 6;
        messageVisible = false;
    }

    // Nine-slice box: the frame image is split into a 3x3 grid of corner, edge and fill cells
    private static void drawFramedBox(Graphics g2d, Image frame, int x, int y, int width, int height) {
        int t;
        g2d.setClip(x, y, width, height);
        g2d.setColor(7093770);
        g2d.fillRect(x, y, width, height);
        int w = frame.getWidth() / 3;
        int h = frame.getHeight() / 3;
        for (t = 0; t < (width - 2 * w) / w + 1; ++t) {
            g2d.setClip(x + w + w * t, y, w, h);
            g2d.drawImage(frame, x + w + w * t - w, y, 20);
            g2d.setClip(x + w + w * t, y + height - h, w, h);
            g2d.drawImage(frame, x + w + w * t - w, y + height - h - 2 * h, 20);
        }
        for (t = 0; t < (height - 2 * h) / h + 1; ++t) {
            g2d.setClip(x, y + h + h * t, w, h);
            g2d.drawImage(frame, x, y + h + h * t - h, 20);
            g2d.setClip(x + width - w, y + h + h * t, w, h);
            g2d.drawImage(frame, x + width - w - 2 * w, y + h + h * t - h, 20);
        }
        g2d.setClip(x, y, w, h);
        g2d.drawImage(frame, x, y, 20);
        g2d.setClip(x + width - w, y, w, h);
        g2d.drawImage(frame, x + width - w - w * 2, y, 20);
        g2d.setClip(x, y + height - h, w, h);
        g2d.drawImage(frame, x, y + height - h - 2 * h, 20);
        g2d.setClip(x + width - w, y + height - h, w, h);
        g2d.drawImage(frame, x + width - w - 2 * w, y + height - h - 2 * h, 20);
    }

    public final void drawPanel(Graphics g2d, Image[] theme, int offsetX, int offsetY, int width, int height) {
        int k;
        g2d.setColor(4080216);
        g2d.fillRect(offsetX, offsetY, width, height);
        int tw = theme[1].getWidth();
        int th = theme[1].getHeight() / 2;
        for (k = 0; k < width / tw; ++k) {
            g2d.setClip(offsetX + k * tw, offsetY, tw, th);
            g2d.drawImage(theme[1], offsetX + k * tw, offsetY, 20);
            g2d.setClip(offsetX + k * tw, offsetY + height - th, tw, th);
            g2d.drawImage(theme[1], offsetX + k * tw, offsetY + height - th * 2, 20);
        }
        tw = theme[1].getWidth() / 2;
        th = theme[1].getHeight() / 2;
        for (k = 0; k < height / th; ++k) {
            g2d.setClip(offsetX, offsetY + k * th, tw, th);
            g2d.drawImage(theme[2], offsetX, offsetY + k * th, 20);
            g2d.setClip(offsetX + width - tw, offsetY + k * th, tw, th);
            g2d.drawImage(theme[2], offsetX + width - tw - tw, offsetY + k * th, 20);
        }
        int cw = theme[0].getWidth() / 2;
        int ch = theme[0].getHeight() / 2;
        g2d.setClip(offsetX, offsetY, cw, ch);
        g2d.drawImage(theme[0], offsetX, offsetY, 20);
        g2d.setClip(offsetX + width - cw, offsetY, cw, ch);
        g2d.drawImage(theme[0], offsetX + width - cw - cw, offsetY, 20);
        g2d.setClip(offsetX, offsetY + height - ch, cw, ch);
        g2d.drawImage(theme[0], offsetX, offsetY + height - ch - ch, 20);
        g2d.setClip(offsetX + width - cw, offsetY + height - ch, cw, ch);
        g2d.drawImage(theme[0], offsetX + width - cw - cw, offsetY + height - ch - ch, 20);
        paintPanel(g2d, offsetX, offsetY);
        g2d.setClip(0, 0, 176, 220);
        g2d.setColor(0xFFFFFF);
        if (offsetY > -20) {
            g2d.setClip(0, 0, 240, 320);
            if (softKeyLayout == 1) {
                g2d.setColor(0);
                g2d.drawString("\u8fd4\u56de", 1, this.getHeight() - 22 + 1, 0);
                g2d.setColor(13434624);
                g2d.drawString("\u8fd4\u56de", 0, this.getHeight() - 22, 0);
            } else {
                g2d.setColor(0);
                g2d.drawString("\u8fd4\u56de", this.getWidth() - 44 + 1, this.getHeight() - 22 + 1, 0);
                g2d.setColor(13434624);
                g2d.drawString("\u8fd4\u56de", this.getWidth() - 44, this.getHeight() - 22, 0);
                g2d.setColor(0);
                g2d.drawString("\u786e\u5b9a", 11, this.getHeight() - 22 + 1, 0);
                g2d.setColor(13434624);
                g2d.drawString("\u786e\u5b9a", 10, this.getHeight() - 22, 0);
            }
        }
    }
}
