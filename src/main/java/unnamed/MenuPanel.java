/*
 * A panel that slides in from a screen edge, then either scrolls lines of text or shows an option
 * marker, and slides back out when a key mapped to -5 is pressed. Each frame, update moves it by
 * its velocity and then adds its acceleration to that velocity. The state field holds the
 * direction of motion (±1 vertical, ±2 horizontal, 0 at rest), and targetState holds the direction
 * it came in. The panel shares flags with GameCanvas: it clears inputBlocked when vertical motion
 * ends and writes resultCode into GameCanvas.state once it has left the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel {

	public int posX;
	public int posY;
	public int targetX;
	public int targetY;
	public Image[] frames;
	public String[] lines;
	public int offsetY;
	public int tick;
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	/**
	 * Selects the drawing style in paint: 0 draws scrolling text lines, 1 draws the first frame
	 * with a selection marker, and 2 hands the frames to drawPanel.
	 */
	public byte mode = 0;
	public static byte MODE_IDLE = 0;
	public static byte MODE_LOOP = 1;
	/**
	 * When this is MODE_LOOP, scrolling to the end of the text sets finished, which is what lets
	 * handleKey react.
	 */
	public byte endAction = MODE_IDLE;
	/**
	 * Starts at -1. The constructor copies the same value into targetState, and handleKey later
	 * sets state to the negated targetState to reverse the direction.
	 */
	public byte state = -1;
	public byte targetState = state;
	public boolean finished = false;
	public boolean stopped = false;
	public int selected;
	/**
	 * Copied into GameCanvas.state at the moment the panel is fully off screen.
	 */
	public byte resultCode = 6;
	public static MenuPanel focused;
	public int halfHeight;
	public static final int cellSize = GameCanvas.fontHeight;
	/**
	 * Height of the visible text window: two lines of cellSize each.
	 */
	public static final int scrollLimit = 2 * MenuPanel.cellSize;
	public int extra = 0;

	/**
	 * Sets direction and acceleration from the signs of the velocities, and a nonzero horizontal
	 * velocity overrides the vertical state. For example, velX of -5 gives accelX of -20 and state
	 * -2, so the panel moves left faster each frame. When both velocities are 0, state stays -1
	 * and no acceleration is set.
	 */
	public MenuPanel(Image[] panelImages, String[] infoLines, int startX,
			int startY, int targetX, int targetY, int velX, int velY,
			int halfHeight, byte mode) {
		this.frames = panelImages;
		this.lines = infoLines;
		this.posX = startX;
		this.posY = startY;
		this.targetX = targetX;
		this.targetY = targetY;
		this.velX = velX;
		this.velY = velY;
		this.halfHeight = halfHeight;
		this.mode = mode;
		this.stopped = false;
		if (this.velY < 0) {
			this.accelY = -3;
		} else if (this.velY > 0) {
			this.accelY = 20;
			this.state = 1;
			this.targetState = 1;
		}
		if (this.velX < 0) {
			this.accelX = -20;
			this.state = -2;
			this.targetState = -2;
		} else if (this.velX > 0) {
			this.accelX = 20;
			this.state = 2;
			this.targetState = 2;
		}
	}

	public final void update() {
		if (this.stopped) {
			return;
		}
		switch (this.state) {
		case -1:
		case 1:
			// Position moves before velocity grows, so the first frame moves by exactly the
			// starting velocity.
			this.posY += this.velY;
			this.velY += this.accelY;
			// A targetState of -1 means the panel came in moving up. While still coming in, it
			// snaps to targetY once it passes it. While going out it moves down, and it stops at
			// the screen height plus halfHeight.
			if (this.targetState == -1) {
				if (this.state == this.targetState) {
					if (this.posY < this.targetY) {
						this.posY = this.targetY;
						this.state = 0;
						GameCanvas.inputBlocked = false;
						this.finished = false;
					}
					return;
				}
				if (this.posY > GameCanvas.screenHeight + this.halfHeight) {
					this.posY = GameCanvas.screenHeight + this.halfHeight;
					this.stopped = true;
					GameCanvas.state = this.resultCode;
					GameCanvas.inputBlocked = false;
					this.finished = false;
				}
				return;
			}
			// Here the panel came in moving down: it snaps to targetY once it overshoots, and on
			// the way out it stops at -halfHeight, above the top edge.
			if (this.state == this.targetState) {
				if (this.posY > this.targetY) {
					this.posY = this.targetY;
					this.state = 0;
					GameCanvas.inputBlocked = false;
					this.finished = false;
				}
				return;
			}
			if (this.posY < -this.halfHeight) {
				this.posY = -this.halfHeight;
				this.stopped = true;
				GameCanvas.state = this.resultCode;
				GameCanvas.inputBlocked = false;
				this.finished = false;
			}
			return;
		// Horizontal motion follows the same in-and-out pattern, using targetX and the screen
		// width as limits, but leaves inputBlocked and finished unchanged.
		case -2:
		case 2:
			this.posX += this.velX;
			this.velX += this.accelX;
			if (this.targetState == -2) {
				if (this.state == this.targetState) {
					if (this.posX < this.targetX) {
						this.posX = this.targetX;
						this.state = 0;
						return;
					}
				} else if (this.posX > GameCanvas.screenWidth) {
					this.posX = GameCanvas.screenWidth;
					this.stopped = true;
					GameCanvas.state = this.resultCode;
					return;
				}
				break;
			}
			if (this.state == this.targetState) {
				if (this.posX > this.targetX) {
					this.posX = this.targetX;
					this.state = 0;
					return;
				}
			} else if (this.posX < -GameCanvas.screenWidth) {
				this.posX = -GameCanvas.screenWidth;
				this.stopped = true;
				GameCanvas.state = this.resultCode;
				return;
			}
			break;
		case 0:
			this.tick++;
			// With no text lines, the panel counts as finished as soon as it rests.
			if (this.lines == null) {
				this.finished = true;
				return;
			}
			// tick % 1 is zero on every tick, so the scroll step runs every frame.
			if (this.tick % 1 == 0) {
				if (focused == this) {
					this.offsetY -= 2;
					if (-this.offsetY > scrollLimit) {
						// Text shorter than the window undoes the step, holding offsetY at about
						// -scrollLimit. Longer text keeps scrolling until its full height is
						// passed, then clamps. For example, with a cellSize of 16, five lines (80
						// px) scroll until -82 and clamp to -80.
						if (this.lines.length * cellSize < scrollLimit) {
							if (this.endAction == MODE_LOOP) {
								this.finished = true;
							}
							this.offsetY -= -2;
							return;
						}
						if (-this.offsetY <= this.lines.length * cellSize) {
							return;
						}
						this.offsetY = -this.lines.length * cellSize;
						if (this.endAction == MODE_LOOP) {
							this.finished = true;
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Keys do nothing until the panel is finished, and nothing while it has stopped or input is
	 * blocked.
	 */
	public final void handleKey(int key) {
		if (this.stopped || GameCanvas.inputBlocked) {
			return;
		}
		if (this.finished) {
			switch (GameCanvas.mapKeyCode(key)) {
			case -5:
				this.finished = false;
				if (GameCanvas.state != 8) {
					GameCanvas.inputBlocked = true;
				}
				// Reverses the direction and restarts the motion from zero velocity with negated
				// acceleration, so the panel speeds back out the way it came. Input stays blocked
				// during the exit unless GameCanvas.state is 8.
				this.state = (byte) (-this.targetState);
				this.velY = 0;
				this.velX = 0;
				this.accelY = -this.accelY;
				this.accelX = -this.accelX;
				break;
			}
			// 只有模式1可以左右切换选项
			if (this.mode == 1) {
				// Mapped code -4 moves the selection forward and -3 moves it back, wrapping within
				// 0 to 3. For example, -4 at 3 wraps to 0.
				switch (GameCanvas.mapKeyCode(key)) {
				case -4:
					this.selected++;
					if (this.selected > 3) {
						this.selected = 0;
					}
					break;
				case -3:
					this.selected--;
					if (this.selected < 0) {
						this.selected = 3;
						return;
					}
					break;
				}
			}
		}
	}

	/**
	 * Only the panel passed here last scrolls its text in update, because focused is a single
	 * static field.
	 */
	public final void focus() {
		focused = this;
	}

	public final void paint(Graphics g) {
		if (this.stopped) {
			return;
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		switch (this.mode) {
		case 0:
			iApp.gameCanvas.drawAnimatedPanel(g, 78, 20, 88, 30);
			g.setColor(13434624);
			int line;
			// Clips drawing to a window scrollLimit pixels high, starting 10 pixels below posY.
			// Text is drawn only once gameCanvas reports animationDone.
			g.setClip(5, this.posY + 10, 170, scrollLimit);
			if (iApp.gameCanvas.animationDone) {
				for (line = 0; line < this.lines.length; line++) {
					int top = this.posY + 33 + 10 + this.offsetY;
					int left = 25;
					g.drawString(this.lines[line], left, top + (line * cellSize), Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			break;
		case 1:
			g.setClip(this.posX, this.posY, this.frames[0].getWidth(),
					this.frames[0].getHeight());
			g.drawImage(this.frames[0], this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < 5; i++) {
				// Slots are 60 pixels apart, starting 20 pixels in from posX. The marker beside
				// the selected slot shifts by (tick / 2) % 2, which moves it one pixel every two
				// ticks.
				int selX = this.posX + 20 + (i * 60);
				int selY = this.posY + 8;
				if (i == 2) {
					selY = this.posY + 8;
				} else if (i == 3 && this.selected == i) {
					selY += (this.tick / 2) % 2;
				}
				if (this.selected == i) {
					g.drawImage(GameCanvas.background, (selX - 16)
							+ ((this.tick / 2) % 2), selY + 5, Graphics.TOP | Graphics.LEFT);
				}
			}
			break;
		case 2:
			iApp.gameCanvas.drawPanel(g, this.frames, this.posX, this.posY,
					GameCanvas.screenWidth, GameCanvas.screenHeight);
			break;
		}
	}

}
