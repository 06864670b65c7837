/*
 * Holds one on-screen character or object: the constructor copies per-type stats and a hit box
 * from the animData row picked by type and loads its picture sheets, and draw paints one cell of
 * the current sheet through a clip rectangle each time it is called. draw also drives the
 * animation: it bumps animTick on every call and, once animTick passes stateTimer, moves the
 * sprite on through setState, which resets the tick, grid size and timer for the new state. The
 * hero (type 0) also shares static fields such as weapon, phase and attacking across instances and
 * sets or clears GameCanvas key, input and combo flags as it changes state. moveTowards and
 * advance shift the position, while containsPoint and intersects test it against points and
 * rectangles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    // tier 等级
    public int tier;
    public int money;

    // collision offsets
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int hitHeight;
    
    // 行走步伐
    public int[] frameCycle = {0, 1, 2, 1, 0};

    /**
     * The health bar and the damage popup divide by maxHealth; the constructor always sets it from
     * animData, where every row gives at least 1.
     */
    public int maxHealth;
    public int health;

    /**
     * Indexes both animData and spriteNames; 0 takes the hero path in the constructor, draw and
     * setState, and 11 and above counts as a one-row, one-column sheet when setState returns to
     * state 0.
     */
    public int type;
    public int index;

    // 攻击图片
    public Image[] attackFrames;
    /**
     * Cell size of the single rr sheet, cut into two columns and rows rows; draw uses it in state
     * 0 while GameCanvas.inputBlocked is set.
     */
    public int attackW, attackH;

    /**
     * Static and shared by every sprite, and replaced each time a type 0 sprite is built.
     */
    public static Image[] demonFrames;

    public Image[] sharpFrames;

    public Image badgeImage;
    public Image deathImage;

    public Image[] frames;
    public Image iconImage;

    /**
     * Ten colours indexed by popupDelay / 2 - 1 and titleDelay / 2 - 1, so both counters must stay
     * between 2 and 20 while text is shown.
     */
    public static final int[] fadeColors = {
            0xff0000, 0xfd1111, 0xfd1111, 0xfd1111, 0xfd2121, 0xfd3131, 0xfd4141, 0xfd5151, 0xfd6161, 0xfd7171};

    static {
        int[] greenFade = {65280, 1440533, 2619687, 4323649, 5831256, 7207277, 9042310, 10680738, 12384700, 13760721};
    }
    
    /**
     * Cell size of the current sheet, recomputed by setState as the sheet size divided by cols and
     * rows; intersects also uses it as the body box.
     */
    public int frameW;
    public int frameH;

    /**
     * Grid of the sheet in use; setState changes both per state, so they describe the current
     * sheet, not the values from animData.
     */
    public int rows;
    public int cols;

    /**
     * Values 1 to 4; draw picks sheet row (direction - 1) % rows, so 1, 2 and 3 map to rows 0, 1
     * and 2, and 4 draws row 2 mirrored.
     */
    public byte direction;
    /**
     * Selects frames[state] for drawing; setState accepts 0 to 5, turns 4 into 2, and state 5
     * draws deathImage instead.
     */
    public byte state = 0;
    public int frameIndex; // 行走帧索引

    /**
     * Pixels moved per moveTowards or advance step.
     */
    public int speed;
    public int attackPow;
    public int defense;

    /**
     * Base path for the sheets: the name plus ".png" for the first sheet and plus "f.png" for the
     * second.
     */
    public String spriteFilePath;
    // per type file name under /r/
    public String[] spriteNames = {"r", "a", "b", "c", "d", "e", "f", "boss1", "boss2", "boss3", "boss4", "i", "j", "k", "", "",
            "", "door", "tree", "trap", "n", "o", "door", "tree", "trap"};

    /**
     * draw paints nothing unless active is true and defeated is false; containsPoint and
     * intersects both return false while active is false.
     */
    public boolean active;
    public boolean defeated;

    public int posX;
    public int posY;
    public int offsetX;
    public int offsetY;
    /**
     * Only slots 0 and 1 are written, by setState: per-type values on entering states 1 and 4,
     * zero on returning to state 0.
     */
    public int[] offset = new int[4];
    /**
     * Added to posX/posY, and hitboxDx/hitboxDy to hitX/hitY, at the end of every accepted
     * setState; entering state 0 negates all four first.
     */
    public int moveDx;
    public int moveDy;

    public int hitboxDx;
    public int hitboxDy;
    
    public int level = 1;
    public int exp = 0;
    public int nextLevelExp = 1;
    public int levelStartExp = 0;

    /**
     * Number of draw calls since the last state change; setState sets it back to 0 and the drawing
     * code derives the cell column from it.
     */
    public int animTick;
    /**
     * Number of ticks a state holds: setState ignores every request until animTick exceeds it, and
     * 0 means the next draw already frees it.
     */
    public int stateTimer;

    public int popupX;
    /**
     * A value of 20 or more hides the damage popup; draw starts it from 0 and adds 5 per call
     * until it reaches 20 again.
     */
    public int popupDelay = 20;
    public int titleX;
    /**
     * Same scheme as popupDelay for the hero's title text, but advancing by 2 per draw, so the
     * text shows for ten frames.
     */
    public int titleDelay = 20;
    public int damageShown;

    public String title = "等级提升";

    /**
     * Picks which hero sheet draw uses for states 1 to 3; values 0, 1 and 2 each have their own
     * branch.
     */
    public static int weapon = 0;
    public static int altFrame;
    /**
     * Shared by all sprites: counts draw calls after state 3 or 5 ends, and on reaching 2 draw
     * releases the held keys and returns the hero to state 0.
     */
    public static int phase;
    /**
     * Set when the hero enters state 3 and cleared when state 3 or state 5 finishes in draw.
     */
    public static boolean shieldActive = false;
    public static boolean attacking = false;

    // per type: tier, health, -, -, rows, cols, speed, attack power, defense, hit box x, y, width, height
    public int[][] animData = {
            {1, 100, 100, 200, 3, 3, 4, 50, 40, 2, 22, 12, 10},
            {2, 100, 20, 100, 3, 3, 2, 50, 30, 3, 22, 17, 8},
            {2, 100, 20, 100, 3, 3, 2, 50, 30, 0, 24, 17, 8},
            {2, 200, 20, 100, 3, 3, 2, 50, 40, 0, 22, 16, 8},
            {2, 200, 20, 100, 3, 3, 2, 50, 40, 0, 17, 16, 8},
            {2, 400, 20, 100, 3, 3, 2, 50, 60, 0, 21, 20, 8},
            {2, 400, 20, 100, 3, 3, 2, 50, 60, 3, 20, 20, 8},
            {2, 1000, 20, 500, 3, 3, 3, 200, 100, 2, 22, 19, 8},
            {2, 2000, 20, 800, 3, 3, 4, 300, 100, 2, 29, 18, 8},
            {2, 2500, 20, 1500, 3, 3, 4, 500, 150, 2, 32, 18, 8},
            {2, 4000, 20, 2000, 3, 3, 4, 600, 200, 0, 26, 18, 8},
            {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 25, 16, 8},
            {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 23, 16, 8},
            {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8},
            {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8},
            {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8},
            {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8},
            {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8},
            {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8},
            {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8},
            {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8},
            {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8},
            {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8},
            {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8},
            {8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8},
    };

    /**
     * Builds a sprite of the given type: stats and hit box come from animData, images from the
     * paths below, and reset then places it at the origin facing direction 2 in state 0.
     */
    public Sprite(int type, int index) {
        int[][] darkStylePos = {{0, 0, -18, 0}, {-2, -2, -17, 21}, {4, 4, -13, 8}};
        int[][] darkStyleHitBox = {{-10, 5, 10, 10}, {-10, 31, 5, 5}, {-15, 18, 15, 15}};
        int[][][] animFrames = new int[][][]{
                {{0, 2}, {15, 3}, {5, 7}, {13, 11}, {6, 14}, {2, 20}, {14, 20}},
                {{0, 4}, {8, 3}, {15, 5}, {5, 9}, {2, 13}, {10, 11}, {13, 13}, {6, 16}, {2, 22}, {14, 22}}
        };
        String[] typeNames = {"主角", "僵尸", "骷髅", "女巫"};
        
        this.index = index;
        this.type = type;
        
        // type must be 0 to 24: animData and spriteNames both hold 25 entries, so any other value
        // throws ArrayIndexOutOfBoundsException here.
        this.tier = animData[this.type][0];
        // Columns 2 and 3 of the row are not read here.
        this.health = this.maxHealth = animData[this.type][1];
        this.money = 100;

        this.rows = animData[this.type][4];
        this.cols = animData[this.type][5];
        this.speed = animData[this.type][6];
        this.attackPow = animData[this.type][7];
        this.defense = animData[this.type][8];
        this.hitX = animData[this.type][9];
        this.hitY = animData[this.type][10];
        this.hitWidth = animData[this.type][11];
        this.hitHeight = animData[this.type][12];
        
        this.spriteFilePath = "/r/" + this.spriteNames[type];

        this.defeated = false;
        // The hero gets five body sheets indexed by state and weapon, plus separate sheets for
        // state 5, the blocked-input pose, and the badge and sharp images.
        if (this.type == 0) {
            this.iconImage = GameCanvas.loadCachedImage("/dI.png");
            this.frames = new Image[5];
            this.frames[0] = GameCanvas.loadCachedImage("/r/r.png");
            this.frames[1] = GameCanvas.loadCachedImage("/r/ra0.png");
            // frames[2] is the same image as frames[1], so the hero's state 1 and state 2 with
            // weapon 0 draw from one sheet.
            this.frames[2] = this.frames[1];
            this.frames[3] = GameCanvas.loadCachedImage("/r/ra1.png");
            this.frames[4] = GameCanvas.loadCachedImage("/r/ra2.png");
            this.deathImage = GameCanvas.loadCachedImage("/r/rh.png");
            this.attackFrames = new Image[1];
            this.attackFrames[0] = GameCanvas.loadCachedImage("/r/rr.png");
            // The rr sheet is split into two columns; draw picks the column with altFrame % 2.
            this.attackW = this.attackFrames[0].getWidth() / 2;
            this.attackH = this.attackFrames[0].getHeight() / this.rows;
            this.badgeImage = GameCanvas.loadCachedImage("/cI.png");
            this.sharpFrames = new Image[3];
            this.sharpFrames[0] = GameCanvas.loadCachedImage("/sharp0.png");
            this.sharpFrames[1] = GameCanvas.loadCachedImage("/sharp1.png");
            this.sharpFrames[2] = GameCanvas.loadCachedImage("/sharp2.png");
            demonFrames = new Image[2];
            demonFrames[0] = GameCanvas.loadCachedImage("/rf1.png");
            demonFrames[1] = GameCanvas.loadCachedImage("/rf3.png");

        } else if (this.type >= 11 && this.type <= 20) {
            this.frames = new Image[1];
            this.frames[0] = GameCanvas.loadCachedImage(spriteFilePath + ".png");
        } else if (this.type == 17) {
            this.frames = new Image[1];
            this.frames[0] = GameCanvas.loadCachedImage(spriteFilePath + ".png");
        } else {
            // All other types load the base sheet for state 0 and the "f" sheet for state 1.
            this.frames = new Image[2];
            this.frames[0] = GameCanvas.loadCachedImage(spriteFilePath + ".png");
            this.frames[1] = GameCanvas.loadCachedImage(spriteFilePath + "f.png");
        }
        // For example, a 96 by 72 sheet with cols 3 and rows 3 gives a 32 by 24 cell.
        if (this.type != 20) {
            this.frameW = this.frames[0].getWidth() / this.cols;
            this.frameH = this.frames[0].getHeight() / this.rows;
        }

        // Type 20 is drawn as one whole image, so its cell is the full sheet.
        if (this.type == 20) {
            this.frameW = this.frames[0].getWidth();
            this.frameH = this.frames[0].getHeight();
        }

        // reset does not touch health, animTick or stateTimer; those start at their field values.
        reset();
    }

    /**
     * Returns the sprite to the origin facing direction 2 in state 0 and makes it active again;
     * defeated, health and timers are left as they are.
     */
    public final void reset() {
        this.offsetY = 0;
        this.offsetX = 0;
        this.posY = 0;
        this.posX = 0;
        this.direction = 2;
        this.state = 0;
        this.active = true;
    }

    /**
     * Paints the sprite relative to the view origin (x, y) and advances its animation by one tick;
     * besides drawing it changes state, GameCanvas flags and the popup counters, so it should run
     * once per frame.
     */
    public final void draw(Graphics graphics, int x, int y) {
        int px;
        int py;
        int frameWidth;
        int frameHeight;
        if (!this.defeated && this.active) {
            px = x + this.posX;
            py = y + this.posY;
            // Incremented before drawing, so the first draw after a state change sees animTick 1.
            this.animTick += 1;
            graphics.setColor(0x000000);
            // Fills a black ellipse the size of the hit box at the hit box position before the
            // body is drawn over it.
            graphics.setClip(px + this.hitX, py + this.hitY, this.hitWidth, this.hitHeight);
            graphics.fillArc(px + this.hitX, py + this.hitY, this.hitWidth, this.hitHeight, 0, 360);
            if (this.type == 0) {
                // State 3 draws column 0 or a fixed column per weapon and sets
                // GameCanvas.attackActive for weapons 0 and 1.
                if (this.state == 3) {
                    if (weapon == 0) {
                        frameWidth = this.frames[3].getWidth() / this.cols;
                        frameHeight = this.frames[3].getHeight() / this.rows;
                        GameCanvas.attackActive = true;
                        graphics.setClip(px, py + 3, frameWidth, frameHeight);
                        if (this.direction == 4) {
                            // Transform 2 is the mirror transform, so direction 4 reuses row 2
                            // (direction 3) flipped horizontally.
                            graphics.drawRegion(this.frames[3], frameWidth, frameHeight * 2, frameWidth, frameHeight, 2, px, py + 3, 0);
                        } else {
                            // Draws the whole sheet shifted so the wanted cell falls inside the
                            // clip: with frameHeight 24 and direction 2 the sheet goes up by 24,
                            // so row 1 lands at py + 3; shifting left by frameWidth shows column
                            // 1.
                            graphics.drawImage(this.frames[3], px - frameWidth, py - (((this.direction - 1) % this.rows) * frameHeight) + 3, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (weapon == 1) {
                        frameWidth = this.frames[2].getWidth() / this.cols;
                        frameHeight = this.frames[2].getHeight() / this.rows;
                        GameCanvas.attackActive = true;
                        graphics.setClip(px, py + 3, frameWidth, frameHeight);
                        if (this.direction == 4) {
                            graphics.drawRegion(this.frames[2], frameWidth, frameHeight * 2, frameWidth, frameHeight, 2, px, py + 3, 0);
                        } else {
                            graphics.drawImage(this.frames[2], px - frameWidth, py - (((this.direction - 1) % this.rows) * frameHeight) + 3, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (weapon == 2) {
                        frameWidth = this.frames[4].getWidth() / this.cols;
                        frameHeight = this.frames[4].getHeight() / this.rows;
                        graphics.setClip(px, py, frameWidth, frameHeight);
                        if (this.direction == 4) {
                            // Column animTick / 2: ticks 1, 2 and 3 show columns 0, 1 and 1, since
                            // a two-tick state ends after the third draw.
                            graphics.drawRegion(this.frames[4], (this.animTick / 2) * frameWidth, frameHeight * 2, frameWidth, frameHeight, 2, px, py, 0);
                        } else {
                            graphics.drawImage(this.frames[4], px - ((this.animTick / 2) * frameWidth), py - (((this.direction - 1) % this.rows) * frameHeight), 0);
                        }
                    }
                }

                if (this.state == 1) {
                    if (weapon == 0) {
                        frameWidth = this.frames[1].getWidth() / this.cols;
                        frameHeight = this.frames[1].getHeight() / this.rows;
                        graphics.setClip(px, py, frameWidth, frameHeight);
                        if (this.direction == 4) {
                            graphics.drawRegion(this.frames[1], (this.animTick / 2) * frameWidth, frameHeight * 2, frameWidth, frameHeight, 2, px, py, 0);
                        } else {
                            graphics.drawImage(this.frames[1], px - ((this.animTick / 2) * frameWidth), py - (((this.direction - 1) % this.rows) * frameHeight), 0);
                        }
                    }
                    if (weapon == 1) {
                        frameWidth = this.frames[3].getWidth() / this.cols;
                        frameHeight = this.frames[3].getHeight() / this.rows;
                        graphics.setClip(px, py, frameWidth, frameHeight);
                        if (this.direction == 4) {
                            graphics.drawRegion(this.frames[3], (this.animTick / 2) * frameWidth, frameHeight * 2, frameWidth, frameHeight, 2, px, py, 0);
                        } else {
                            graphics.drawImage(this.frames[3], px - ((this.animTick / 2) * frameWidth), py - (((this.direction - 1) % this.rows) * frameHeight), 0);
                        }
                    }
                    if (weapon == 2) {
                        frameWidth = this.frames[4].getWidth() / this.cols;
                        frameHeight = this.frames[4].getHeight() / this.rows;
                        graphics.setClip(px, py, frameWidth, frameHeight);
                        if (this.direction == 4) {
                            graphics.drawRegion(this.frames[4], (this.animTick / 2) * frameWidth, frameHeight * 2, frameWidth, frameHeight, 2, px, py, 0);
                        } else {
                            graphics.drawImage(this.frames[4], px - ((this.animTick / 2) * frameWidth), py - (((this.direction - 1) % this.rows) * frameHeight), 0);
                        }
                    }
                }
                if (this.state == 2) {
                    if (weapon == 0) {
                        frameWidth = this.frames[2].getWidth() / this.cols;
                        frameHeight = this.frames[2].getHeight() / this.rows;
                        graphics.setClip(px, py, frameWidth, frameHeight);
                        if (this.direction == 4) {
                            // Reversed columns: 1 - animTick / 2 gives columns 1, 0 and 0 over
                            // ticks 1, 2 and 3.
                            graphics.drawRegion(this.frames[2], (1 - (this.animTick / 2)) * frameWidth, frameHeight * 2, frameWidth, frameHeight, 2, px, py, 0);
                        } else {
                            graphics.drawImage(this.frames[2], px - ((1 - (this.animTick / 2)) * frameWidth), py - (((this.direction - 1) % this.rows) * frameHeight), 0);
                        }
                    }
                    if (weapon == 1) {
                        frameWidth = this.frames[3].getWidth() / this.cols;
                        frameHeight = this.frames[3].getHeight() / this.rows;
                        graphics.setClip(px, py, frameWidth, frameHeight);
                        if (this.direction == 4) {
                            graphics.drawRegion(this.frames[3], (1 - (this.animTick / 2)) * frameWidth, frameHeight * 2, frameWidth, frameHeight, 2, px, py, 0);
                        } else {
                            graphics.drawImage(this.frames[3], px - ((1 - (this.animTick / 2)) * frameWidth), py - (((this.direction - 1) % this.rows) * frameHeight), 0);
                        }
                    }
                    if (weapon == 2) {
                        frameWidth = this.frames[4].getWidth() / this.cols;
                        frameHeight = this.frames[4].getHeight() / this.rows;
                        graphics.setClip(px, py, frameWidth, frameHeight);
                        if (this.direction == 4) {
                            graphics.drawRegion(this.frames[4], (this.animTick / 2) * frameWidth, frameHeight * 2, frameWidth, frameHeight, 2, px, py, 0);
                        } else {
                            graphics.drawImage(this.frames[4], px - ((this.animTick / 2) * frameWidth), py - (((this.direction - 1) % this.rows) * frameHeight), 0);
                        }
                    }
                }

                if (this.state == 0) {
                    // While input is blocked the hero in state 0 shows the two-column rr sheet,
                    // flipping column on every draw through the shared altFrame counter.
                    if (GameCanvas.inputBlocked) {
                        altFrame++;
                        GameCanvas.attackActive = true;
                        graphics.setClip(px, py + 3, this.attackW, this.attackH);
                        if (this.direction == 4) {
                            graphics.drawRegion(this.attackFrames[0], (altFrame % 2) * this.attackW, this.attackH * 2, this.attackW, this.attackH, 2, px, py + 3, 0);
                        } else {
                            graphics.drawImage(this.attackFrames[0], px - ((altFrame % 2) * this.attackW), py - (((this.direction - 1) % this.rows) * this.attackH) + 3, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        graphics.setClip(px, py + 3, this.frameW, this.frameH);
                        if (this.direction == 4) {
                            // frameIndex % 4 walks frameCycle through 0, 1, 2, 1, so the walking
                            // column cycles back and forth across the three columns.
                            graphics.drawRegion(this.frames[this.state], this.frameCycle[this.frameIndex % 4] * this.frameW, this.frameH * 2, this.frameW, this.frameH, 2, px, py + 3, 0);
                        } else {
                            graphics.drawImage(this.frames[this.state], px - (this.frameCycle[this.frameIndex % 4] * this.frameW), py - (((this.direction - 1) % this.rows) * this.frameH) + 3, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                // deathImage has a single column and three rows cut by this.rows, which setState
                // sets to 3 on entering state 5.
                if (this.state == 5) {
                    frameWidth = this.deathImage.getWidth();
                    frameHeight = this.deathImage.getHeight() / this.rows;
                    graphics.setClip(px, py + 3, frameWidth, frameHeight);
                    if (this.direction == 4) {
                        graphics.drawRegion(this.deathImage, 0, frameHeight * 2, frameWidth, frameHeight, 2, px, py + 3, 0);
                    } else {
                        graphics.drawImage(this.deathImage, px, py - (((this.direction - 1) % this.rows) * frameHeight) + 3, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // Non-hero types other than 18 and 20 draw the cell of frames[state], and none of them
            // is drawn while the canvas attackWindow flag is set.
            if (this.type != 0 && this.type != 18 && this.type != 20 && !iApp.gameCanvas.attackWindow) {
                graphics.setClip(px, py + 3, this.frameW, this.frameH);
                if (this.direction == 4) {
                    graphics.drawRegion(this.frames[this.state], this.frameCycle[this.frameIndex % 4] * this.frameW, this.frameH * 2, this.frameW, this.frameH, 2, px, py + 3, 0);
                } else {
                    graphics.drawImage(this.frames[this.state], px - (this.frameCycle[this.frameIndex % 4] * this.frameW), py - (((this.direction - 1) % this.rows) * this.frameH) + 3, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Type 20 skips the cell grid and draws its whole image.
            if (this.type == 20) {
                graphics.setClip(px, py + 3, this.frames[0].getWidth(), this.frames[0].getHeight());
                graphics.drawImage(this.frames[0], px, py + 3, Graphics.TOP | Graphics.LEFT);
            }
            if (this.type == 0) {
                // A hit switches the hero to state 5 only if setState accepts it, which it does
                // not while an attack's stateTimer is still running.
                if (GameCanvas.heroHit && this.state != 5) {
                    setState((byte) 5);
                }
                if (this.state == 5) {
                    // phase counts two draws in state 5, then every held key and the hit, input
                    // and shield flags are cleared and the hero returns to state 0.
                    if (phase < 2) {
                        phase++;
                    }
                    if (phase == 2) {
                        GameCanvas.attackActive = false;
                        GameCanvas.leftKeyHeld = false;
                        GameCanvas.rightKeyHeld = false;
                        GameCanvas.upHeld = false;
                        GameCanvas.downHeld = false;
                        phase = 0;
                        GameCanvas.heroHit = false;
                        GameCanvas.inputBlocked = false;
                        shieldActive = false;
                        setState((byte) 0);
                    }
                }
            }
            // Runs only while a timed state is active; when the timer runs out, a sprite in state
            // 1 or 2 may chain into the next stage if the canvas queued one.
            if (this.stateTimer > 0) {
                if (this.type == 0) {
                    if (this.animTick > this.stateTimer) {
                        // chain into the next combo stage when one is queued
                        if (this.state == 1 && weapon != 2 && GameCanvas.comboQueued[0]) {
                            setState((byte) 2);
                            GameCanvas.comboQueued[0] = false;
                        }
                        // After the switch to state 2 above, animTick is 0 again, so this
                        // setState(3) and the setState(0) below are both ignored; at most one
                        // stage changes per draw.
                        if (this.state == 2 && GameCanvas.comboQueued[1]) {
                            setState((byte) 3);
                            GameCanvas.comboQueued[1] = false;
                        }
                        // State 3 waits two extra draws through phase before it releases only the
                        // key that setState(3) pressed for the current direction.
                        if (this.state == 3) {
                            if (phase < 2) {
                                phase++;
                            }
                            if (phase == 2) {
                                GameCanvas.attackActive = false;
                                if (this.direction == 3) {
                                    GameCanvas.leftKeyHeld = false;
                                }
                                if (this.direction == 4) {
                                    GameCanvas.rightKeyHeld = false;
                                }
                                if (this.direction == 1) {
                                    GameCanvas.upHeld = false;
                                }
                                if (this.direction == 2) {
                                    GameCanvas.downHeld = false;
                                }
                                GameCanvas.inputBlocked = false;
                                phase = 0;
                                shieldActive = false;
                                setState((byte) 0);
                            }
                        } else {
                            setState((byte) 0);
                        }
                    } else {
                        // While the timer runs, frameIndex moves forward once animTick / 2 equals
                        // 1 (ticks 2 and 3), except state 2 facing direction 1 or 2, which steps
                        // back.
                        if ((this.state == 1 || this.state == 2 && this.direction != 2 && this.direction != 1 || this.state == 3) && this.animTick / 2 == 1) {
                            this.frameIndex++;
                        }
                        if (this.state == 2 && (this.direction == 2 || this.direction == 1) && this.animTick / 2 == 1) {
                            this.frameIndex--;
                        }
                        if (this.state == 0) {
                            this.frameIndex++;
                        }
                    }
                }

                // Non-hero types return to state 0 when the timer runs out; in state 1 frameIndex
                // moves at ticks 3 to 5, where animTick / 3 equals 1.
                if (this.type != 0) {
                    if (this.animTick > this.stateTimer) {
                        setState((byte) 0);
                    } else {
                        if (this.state == 1 && this.animTick / 3 == 1) {
                            this.frameIndex++;
                        }
                        if (this.state == 0) {
                            this.frameIndex++;
                        }
                    }
                }
            }

            if (this.type != 0) {
                // The clip is reset to the whole screen so the bar and the popup above the body
                // are not cut off.
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.type < 11 || this.type > 20) {
                    // health bar: green above a quarter, red below
                    graphics.setColor(this.health * 20 / this.maxHealth > 5 ? 0 : 255, this.health * 20 / this.maxHealth > 5 ? 255 : 0, 0);
                    // The bar is up to 20 pixels wide: health 50 of 200 gives 50 * 20 / 200 = 5,
                    // which is not above 5, so it is drawn red and 5 pixels wide. Type 23 in state
                    // 1 moves left by 43, matching offset[0] set in setState.
                    graphics.fillRect(px + (this.frameW - 20) / 2 - (this.type == 23 && this.state == 1 ? 43 : 0), py - 6, (this.health * 20) / this.maxHealth, 3);
                    graphics.setColor(0x000000);
                    graphics.drawRect(px + (this.frameW - 20) / 2 - 1 - (this.type == 23 && this.state == 1 ? 43 : 0), py - 7, 21, 4);
                    if (this.popupDelay < 20) {
                        // The popup x is fixed on its first frame, centred over the cell, so it
                        // stays put while the number rises.
                        if (this.popupDelay == 0) {
                            this.popupX = px + (this.frameW - GameCanvas.font.stringWidth("-" + this.damageShown)) / 2
                                    - (this.type == 23 && this.state == 1 ? 43 : 0);
                        }

                        // Starting from 0 the delay goes 5, 10, 15 and 20, picking colours 1, 4, 6
                        // and 9 and raising the text by that many pixels; at 20 it hides again.
                        this.popupDelay += 5;
                        graphics.setFont(GameCanvas.font);
                        graphics.setColor(fadeColors[(this.popupDelay / 2) - 1]);
                        if (GameCanvas.effectiveHit) {
                            // Digit cells are the image width split 11 ways; the minus sign is
                            // drawn separately 12 pixels to the left of the number.
                            GameCanvas.drawDigits(graphics, "" + this.damageShown, GameCanvas.bigDigitsImage, this.popupX, (py - GameCanvas.fontHeight) - this.popupDelay, GameCanvas.bigDigitsImage.getWidth() / 11);
                            GameCanvas.drawDigits(graphics, "-", GameCanvas.bigDigitsImage, this.popupX - 12, (py - GameCanvas.fontHeight) - this.popupDelay, GameCanvas.bigDigitsImage.getWidth() / 11);
                        } else {
                            GameCanvas.drawNumber(graphics, "-" + this.damageShown, GameCanvas.smallDigitsImage, this.popupX, (py - GameCanvas.fontHeight) - this.popupDelay, GameCanvas.smallDigitsImage.getWidth() / 11);
                        }
                    }
                }
            }

            if (this.type == 0) {
                // Once the title animation is finished or idle, the canvas leveledUp flag is
                // cleared on every draw.
                if (this.titleDelay >= 20) {
                    iApp.gameCanvas.leveledUp = false;
                }

                if (this.titleDelay < 20) {
                    if (this.titleDelay == 0) {
                        this.titleX = px + ((this.frameW - GameCanvas.font.stringWidth(this.title)) / 2);
                    }
                    // Steps 2, 4 and so on up to 20 give colour indices 0 to 9, so the title fades
                    // over ten frames while rising 2 pixels per frame.
                    this.titleDelay += 2;
                    graphics.setFont(GameCanvas.font);
                    graphics.setColor(fadeColors[(this.titleDelay / 2) - 1]);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.drawString(this.title, this.titleX, (py - GameCanvas.fontHeight) - this.titleDelay, Graphics.TOP | Graphics.LEFT);
                    graphics.setFont(GameCanvas.font);
                }
            }
        }
    }

    /**
     * Switches to state s and sets its grid, timer and counters; the request is dropped while the
     * current state's timer is still running.
     */
    public final void setState(byte s) {
        // Right after any accepted change animTick is 0, so a second call before the next draw is
        // ignored even when stateTimer is 0.
        if (this.animTick <= this.stateTimer) {
            return;
        }
        this.state = s;
        switch (this.state) {
            case 0:
                // Rows go back to 1 for types 11 and above and to 3 otherwise; cols is set below.
                if (this.type >= 11) {
                    this.rows = 1;
                } else {
                    this.rows = 3;
                }
                if (this.type == 0) {
                    attacking = false;
                }

                this.stateTimer = 0;
                this.animTick = 0;
                // Negating the deltas here means the additions at the end of the method move the
                // sprite and hit box in the opposite direction from the last change.
                this.moveDx = -this.moveDx;
                this.moveDy = -this.moveDy;
                this.hitboxDx = -this.hitboxDx;
                this.hitboxDy = -this.hitboxDy;
                this.offset[0] = 0;
                this.offset[1] = 0;
                if (this.type == 0) {
                    this.frameIndex = 0;
                    this.cols = 3;
                    break;
                }
                if (this.type >= 11) {
                    this.frameIndex = 0;
                    this.cols = 1;
                    break;
                }
                this.frameIndex = 0;
                this.cols = 3;
                break;
            case 1:
                if (this.type == 0) {
                    attacking = true;
                }
                this.frameIndex = 0;
                this.animTick = 0;
                if (this.type == 0) {
                    this.cols = 2;
                } else if (this.type <= 0 || this.type >= 11) {
                    if (this.type == 22) {
                        this.cols = 3;
                        this.rows = 1;
                    } else if (this.type == 23) {
                        // Type 23 moves its state 1 drawing offset by 43, the same shift draw
                        // applies to its health bar and popup.
                        this.offset[0] = 43;
                        this.offset[1] = 27;
                        this.cols = 2;
                    } else {
                        if (this.type == 1) {
                            this.offset[0] = 11;
                            this.offset[1] = 4;
                        } else {
                            this.offset[0] = 0;
                            this.offset[1] = 0;
                        }
                        this.cols = 1;
                    }
                } else {
                    this.cols = 1;
                }
                // The timer equals the column count: the hero's two-column attack holds for two
                // ticks, and one-column types for one.
                this.stateTimer = this.cols;
                break;
            case 2:
                this.frameIndex = 0;
                this.animTick = 0;
                this.cols = 2;
                this.stateTimer = this.cols;
                break;
            case 3:
                // Entering state 3 presses the canvas key for the facing direction and blocks
                // input; draw releases them when the state ends.
                if (this.direction == 3) {
                    GameCanvas.leftKeyHeld = true;
                }
                if (this.direction == 4) {
                    GameCanvas.rightKeyHeld = true;
                }
                if (this.direction == 1) {
                    GameCanvas.upHeld = true;
                }
                if (this.direction == 2) {
                    GameCanvas.downHeld = true;
                }
                GameCanvas.inputBlocked = true;
                shieldActive = true;
                this.frameIndex = 0;
                this.animTick = 0;
                this.cols = 2;
                this.stateTimer = this.cols;
                break;
            case 4:
                // Request 4 is stored as state 2 facing direction 1 in a one-row grid, held for
                // cols + 4 ticks: 5 for type 23, 6 for type 21.
                this.state = 2;
                this.direction = 1;
                this.frameIndex = 0;
                this.animTick = 0;
                if (this.type == 23) {
                    this.cols = 1;
                    this.offset[0] = 10;
                    this.offset[1] = 28;
                }
                if (this.type == 21) {
                    this.cols = 2;
                }
                this.rows = 1;
                this.stateTimer = this.cols + 4;
                break;
            case 5:
                // State 5 is shown for one tick from deathImage as three rows of one column.
                this.rows = 3;
                this.frameIndex = 0;
                this.animTick = 0;
                this.cols = 1;
                this.stateTimer = 1;
                break;
            default:
                break;
        }
        // These deltas apply on every accepted call, not only on entering state 0.
        this.posX += this.moveDx;
        this.posY += this.moveDy;
        this.hitX += this.hitboxDx;
        this.hitY += this.hitboxDy;
        // States 3 and 5 keep the old cell size because draw measures their sheets itself; for
        // other states frames must hold an entry at index state.
        if (this.state != 3 && this.state != 5) {
            this.frameW = this.frames[this.state].getWidth() / this.cols;
            this.frameH = this.frames[this.state].getHeight() / this.rows;
        }
    }

    /**
     * Moves one step of speed pixels in direction dir if the matching offset is still inside its
     * bound; directions 1 and 3 raise offsetY and offsetX, 2 and 4 lower them, and any other value
     * does nothing.
     */
    public final void moveTowards(int dir, int minX, int minY, int maxX, int maxY) {
        switch (dir) {
            case 1:
                // The bound is checked before the step, so offsets can pass it by up to speed - 1:
                // offsetY 8, maxY 10 and speed 4 end at 12.
                if (this.offsetY < maxY) {
                    this.offsetY += this.speed;
                    advance(dir);
                    return;
                }
                return;
            case 2:
                if (this.offsetY > minY) {
                    this.offsetY -= this.speed;
                    advance(dir);
                    return;
                }
                return;
            case 3:
                if (this.offsetX < maxX) {
                    this.offsetX += this.speed;
                    advance(dir);
                    return;
                }
                return;
            case 4:
                if (this.offsetX > minX) {
                    this.offsetX -= this.speed;
                    advance(dir);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Moves posX or posY one step of speed in the same sign convention as moveTowards and advances
     * frameIndex, which drives the walking cycle in state 0.
     */
    public final void advance(int dir) {
        this.frameIndex++;
        switch (dir) {
            case 1:
                this.posY += this.speed;
                return;
            case 2:
                this.posY -= this.speed;
                return;
            case 3:
                this.posX += this.speed;
                return;
            case 4:
                this.posX -= this.speed;
                return;
            default:
                return;
        }
    }

    /**
     * Strict comparisons leave the hit box border outside, so a point exactly on an edge does not
     * count.
     */
    public final boolean containsPoint(int ptX, int ptY) {
        return this.active && ptX > this.posX + this.hitX && ptY > this.posY + this.hitY && ptX < this.posX + this.hitX + this.hitWidth && ptY < this.posY + this.hitY + this.hitHeight;
    }

    /**
     * Tests overlap against the full cell box from posX/posY with size frameW by frameH, not the
     * hit box; edges that touch count as overlapping.
     */
    public final boolean intersects(int targetX, int targetY, int targetW, int targetH) {
        return this.active && targetX <= this.posX + this.frameW && targetX + targetW >= this.posX && targetY <= this.posY + this.frameH && targetY + targetH >= this.posY;
    }

    /**
     * Only in state 0, sets frameIndex to 1, which shows frameCycle[1], column 1.
     */
    public final void activate() {
        if (this.state == 0) {
            this.frameIndex = 1;
        }
    }

    /**
     * Accepts only 1 to 4; any other value leaves direction unchanged.
     */
    public final void setDirection(int dir) {
        switch (dir) {
            case 1:
                this.direction = 1;
                break;
            case 2:
                this.direction = 2;
                break;
            case 3:
                this.direction = 3;
                break;
            case 4:
                this.direction = 4;
                break;
            default:
                break;
        }
    }

    /**
     * Faces the opposite way: 1 and 2 swap, as do 3 and 4; other values are ignored.
     */
    public final void mirrorDirection(int direction) {
        switch (direction) {
            case 1:
                setDirection(2);
                break;
            case 2:
                setDirection(1);
                break;
            case 3:
                setDirection(4);
                break;
            case 4:
                setDirection(3);
                break;
            default:
                break;
        }
    }
}
