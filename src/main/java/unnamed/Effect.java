/*
 * Moves a skill, bullet or dust effect by a fixed velocity on each update and plays its strip of
 * frames once, setting finished after frames × frameTicks ticks. The three hit methods first
 * filter by kind and target type, then share one damage routine. That routine enforces the hit
 * count, clamps damage and health, and passes a defeated target to the game canvas for its reward.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 技能、子弹与尘土效果：按速度移动，逐帧播放，播完即结束（finished）。
 * kind 0~5 为主角的技能，10 为敌人的子弹，-1 为只作显示的尘土。
 */
public final class Effect {

    /** 调试开关：打开时方向键不响应。 */
    public static boolean debug;

    public boolean finished;

    private int kind;
    private Image image;
    private int frames;
    private int x;
    private int y;
    private int speedX;
    private int speedY;
    private int frameTicks;
    private int damage;
    private int hitsLeft;
    private boolean harmful;
    private int tick;

    /** direction：发出者的朝向；图片按原样绘制。 */
    public Effect(int kind, Image image, int frames, int x, int y, int speedX, int speedY, int frameTicks,
            int damage, byte hits, byte harmful, byte direction) {
        this.kind = kind;
        this.image = image;
        this.frames = frames;
        this.x = x;
        this.y = y;
        this.speedX = speedX;
        this.speedY = speedY;
        this.frameTicks = frameTicks;
        this.damage = damage;
        this.hitsLeft = hits;
        this.harmful = harmful == 1;
    }

    public Effect(int kind, Image image, int frames, int x, int y, int speedX, int speedY, int frameTicks,
            int damage, byte hits, byte harmful) {
        this(kind, image, frames, x, y, speedX, speedY, frameTicks, damage, hits, harmful, (byte) 0);
    }

    public void update() {
        x += speedX;
        y += speedY;
        // The tick is incremented before the check, so with 4 frames of 3 ticks each the effect
        // finishes on the 13th update.
        if (++tick > frames * frameTicks) {
            finished = true;
        }
    }

    public void render(Graphics g, int mapOffsetX, int mapOffsetY) {
        if (image == null || finished) {
            return;
        }
        int w = image.getWidth() / frames;
        // The cap matters on the last tick: tick 12 with 3 ticks per frame gives 4, which is
        // clamped to frame 3.
        int frame = Math.min(tick / frameTicks, frames - 1);
        int px = mapOffsetX + x;
        int py = mapOffsetY + y;
        // The image is a horizontal strip of frames. Clipping to one frame's width and shifting
        // the draw left by frame × w shows only that frame: a 128-wide strip of 4 gives w 32, and
        // frame 2 is drawn at px − 64. The clip is then reset to the whole screen.
        g.setClip(px, py, w, image.getHeight());
        g.drawImage(image, px - frame * w, py, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** 武器克制该敌人：伤害高。NPC 与门（类型 11 起）不受伤害。 */
    public void hitEffectively(Sprite target) {
        if (kind >= 0 && kind < 10 && target.type <= 10) {
            hit(target, damage, true);
        }
    }

    /** 武器不克制该敌人：伤害低。 */
    public void hitWeakly(Sprite target) {
        if (kind >= 0 && kind < 10 && target.type <= 10) {
            // Integer division can give 0 (damage 3 gives 0), which hit raises to 1.
            hit(target, damage / 4, false);
        }
    }

    /** 敌人的子弹打中主角，扣去防御。 */
    public void hitHero(Sprite target) {
        // Defense is subtracted only here, and a defense above damage still costs 1 health because
        // hit raises every amount to at least 1.
        if (kind == 10 && hit(target, damage - target.defense, false)) {
            GameCanvas.heroHit = true;
            if (target.health == 0) {
                GameCanvas.showPopup(0);
            }
        }
    }

    private boolean hit(Sprite target, int amount, boolean effective) {
        if (!harmful || damage <= 0 || hitsLeft <= 0 || image == null
                || !target.intersects(x, y, image.getWidth() / frames, image.getHeight())) {
            return false;
        }
        if (--hitsLeft == 0) {
            finished = true;
        }
        amount = Math.max(1, amount);
        target.health = Math.max(0, target.health - amount);
        target.damageShown = amount;
        target.popupDelay = 0;
        GameCanvas.effectiveHit = effective;
        if (target.health == 0 && target.type != 0) {
            target.defeated = true;
            target.active = false;
            iApp.gameCanvas.applyReward(target);
        }
        return true;
    }
}
