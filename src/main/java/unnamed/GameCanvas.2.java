package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	public GameCanvas owner;

	public String serverUrl = "http://portal.example/gamecms/go/page";
	public int frameCount = 0;
	public int screenWidth2 = 240;
	public int screenHeight2 = 320;
	public int originX;
	public int frame;

	public static boolean paused;
	public static boolean actionPending;

	public static final String[] menuTexts;
	public static final String[] infoTexts;

	// 对话逐字显示参数
	private int charIndex;
	private int lineIndex;
	private int lineCount;
	private boolean isTyping = false;
	private String[] dialogLines2 = null;

	private boolean firstVisit = false;
	private int comboCount = 0;

	public static int selectedIndex;
	public static boolean gameOver;
	public static boolean inBattle;
	public static int currentScreen;
	public static String[] introLines;
	public static String[] helpLines;
	public static final String[] introTexts;
	public static String statusText;
	public static byte state;
	public static final int configValue;

	private Thread gameThread;

	public static int frameDelayMs;
	public static int screenWidth;
	public static int screenHeight;

	public static Image backImg;
	public static Image nowImg;
	public static Image cpImg;
	public static Image[] titleImg;
	public static Image[] listImg;
	public static Image loadIconImg;
	public static Image loadIconImg2;
	public static Image loadImg;

	// 音效开关，保存在 "SND" 记录中
	public static byte soundMode;

	public static Image[] uiImgs;

	public static int spriteCount;
	public static int effectCount;
	public static Enemy[] sprites;
	public static Effect[] effects;

	public int mapOffsetY;
	public int mapOffsetX;
	public int targetIndex;

	public static int frameTick;
	public static int totalTicks;

	public boolean animationDone = false;
	public int[] hitCounts = new int[4];
	public int dungeonLevel;
	public static boolean hasSave;
	public static int remainingEnemies;
	public static int entityCount;
	public int stageIndex;

	public final int[][][] enemySpawns = {
			{{29,22},{29,23}},
			{{36,39},{37,39}},
			{{11,1},{12,1}},
			{{0,31},{0,32}},
			{{8,1},{9,1}},
			{{2,39},{3,39}},
			{{6,38},{7,38}},
			{{4,19},{5,19}},
			{{-1,-1},{-1,-1}},
	};
	public final int[][][] itemSpawns = {
			{{-1,-1},{-1,-1}},
			{{35,39},{38,39}},
			{{13,1},{13,1}},
			{{27,39},{28,39}},
			{{10,1},{10,1}},
			{{4,39},{4,39}},
			{{8,38},{8,38}},
			{{19,3},{19,4}},
			{{-1,-1},{-1,-1}},
	};
	public final int[][][] posTableC = {
			{{-1,-1},{-1,-1}},
			{{13,1},{14,1}},
			{{16,19},{17,19}},
			{{29,39},{29,39}},
			{{2,19},{3,19}},
			{{20,19},{20,19}},
			{{0,18},{0,19}},
			{{-1,-1},{-1,-1}},
			{{-1,-1},{-1,-1}},
	};
	public final int[][][] doorSpawns = {
			{{-1,-1},{-1,-1}},
			{{12,1},{15,1}},
			{{18,19},{18,19}},
			{{-1,-1},{-1,-1}},
			{{-1,-1},{-1,-1}},
			{{-1,-1},{-1,-1}},
			{{0,20},{0,20}},
			{{-1,-1},{-1,-1}},
			{{-1,-1},{-1,-1}},
	};
	public int[][] moveTable = {
			{1,-1,-1,-1},
			{2,2,0,0},
			{1,1,3,3},
			{2,4,4,-1},
			{3,3,5,-1},
			{4,4,6,-1},
			{5,5,7,7},
			{8,6,-1,-1},
			{-1,-1,-1,-1},
	};
	public final int[][] exits = {
			{13,2},{-1,-1},{-1,-1},{-1,-1},
			{12,2},{12,2},{28,22},{28,22},
			{36,38},{36,38},{1,31},{1,31},
			{17,18},{9,2},{9,2},{-1,-1},
			{28,38},{28,38},{3,38},{-1,-1},
			{2,18},{2,18},{7,37},{-1,-1},
			{20,20},{20,20},{17,4},{17,4},
			{11,5},{1,19},{-1,-1},{-1,-1},
			{-1,-1},{-1,-1},{-1,-1},{-1,-1}
		};
	public final byte[] contents = {
			2,2,2,3,3,4,1,2,
			2,2,3,3,2,2,2,3,
			3,4,1,2,2,2,3,3,
		};

	public int[] cursorPos;
	public byte startMode;
	public int lastKey;
	public Player bgmPlayer;

	public static int softKeyMode;
	public static final byte[] keyFrom;
	public static final byte[] attackCodes;

	public int[] slotX = {68, 21, 67, 114, 45, 74, 103};
	public int[] slotY = {18, 48, 83, 46, 145, 145, 145};

	public int cameraX = 72;
	public int cameraY = 55;

	public static byte[] equippedItems;
	public static byte[] bagData;
	public static byte[] dataBytes;

	public boolean mapVisible = true;
	public int mapX = 0;
	public int mapY = -4;

	public static int frameReady;

	public boolean active = true;
	public boolean hasName = false;
	public Image popupImage = null;
	public boolean popupConfirmed = false;
	public boolean saveRequested;
	public boolean hasSaveData;
	public Image[] iconImgs = new Image[5];
	public int imageCount = 5;
	public long logoEndTime;
	private long markTime = 0L;
	private long pauseTime = 0L;
	private int timeCounter = 0;

	private void saveRole() {
		try {
			RecordStore rs = RecordStore.openRecordStore("kof97", true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(originX);
			dos.writeInt(frame);
			dos.writeBoolean(hasSaveData);
			byte[] data = bos.toByteArray();

			if (rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);

			bos.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Can't save Role RMS");
		}
	}

	private void loadRole() {
		try {
			RecordStore rs = RecordStore.openRecordStore("kof97", true);

			if (rs.getNumRecords() > 0)
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(1));
				DataInputStream dis = new DataInputStream(bis);
				originX = dis.readInt();
				frame = dis.readInt();
				hasSaveData = dis.readBoolean();
				dis.close();
				bis.close();
			}

			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Can't load Role RMS");
		}
	}

	public GameCanvas() {
		owner = this;
		loadRole();
		setFullScreenMode(true);
		screenWidth = 240;
		screenHeight = 320;
		Runtime.getRuntime();
		cursorPos = new int[2];
		cursorPos[0] = 16;
		cursorPos[1] = 14;
		startMode = 3;
		equippedItems = new byte[4];
		bagData = new byte[36];
		dataBytes = new byte[36];
		logoEndTime = System.currentTimeMillis() + 3000L;
		state = 60;
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}
		for (int i = 0; i < effects.length; i++) {
			effects[i] = null;
		}
		frameDelayMs = 80;
		gameThread = new Thread(this);
		gameThread.start();
	}

	private void drawExitPrompt(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, this.screenWidth2, this.screenHeight2);
		g.drawImage(this.popupImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x00FFFFFF);
		if (!this.popupConfirmed) {
			g.drawString("退出游戏", this.screenWidth2 >> 1, this.screenHeight2 >> 1, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString("是", 0, this.screenHeight2 - 2, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("否", this.screenWidth2, this.screenHeight2 - 2, Graphics.RIGHT | Graphics.BOTTOM);
			return;
		}
		g.drawString("更多精彩游戏", this.screenWidth2 >> 1, this.screenHeight2 >> 1, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("尽在游戏频道", this.screenWidth2 >> 1, (this.screenHeight2 >> 1) + 25, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("确定", 0, this.screenHeight2 - 2, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("退出", this.screenWidth2, this.screenHeight2 - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	private void handleExitPrompt(int key) {
		if (this.popupConfirmed) {
			if (key == -6) {
				try {
					((MIDlet)iApp.instance).platformRequest(this.serverUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				iApp.quit();
			}
			if (key == -7) {
				this.popupImage = null;
				iApp.quit();
			}
		} else {
			if (key == -6) {
				this.popupConfirmed = true;
				return;
			}
			if (key == -7) {
				this.popupImage = null;
				setState((byte) 4);
			}
		}
	}

	private void drawVisitPrompt(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, this.screenWidth2, this.screenHeight2);
		g.drawImage(this.popupImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x00FFFFFF);
		g.drawString("你确认要访问", this.screenWidth2 >> 1, this.screenHeight2 >> 1, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("游戏频道？", this.screenWidth2 >> 1, (this.screenHeight2 >> 1) + 25, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("是", 0, this.screenHeight2 - 2, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("否", this.screenWidth2, this.screenHeight2 - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	private void handleVisitPrompt(int key) {
		if (key == -6) {
			try {
				((MIDlet)iApp.instance).platformRequest(this.serverUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			iApp.quit();
		}
		if (key == -7) {
			this.popupImage = null;
			setState((byte) 4);
		}
	}

	private void drawReturnPrompt(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, this.screenWidth2, this.screenHeight2);
		g.setColor(0x00FFFFFF);
		g.drawString("你确认要返", this.screenWidth2 >> 1, this.screenHeight2 >> 1, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("回主菜单？", this.screenWidth2 >> 1, (this.screenHeight2 >> 1) + 25, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("是", 0, this.screenHeight2 - 2, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("否", this.screenWidth2, this.screenHeight2 - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	private void handleResetPrompt(int key) {
		if (key == -6) {
			equippedItems = new byte[4];
			bagData = new byte[36];
			dataBytes = new byte[36];
			clearLevel(true);
			setState((byte) 31);
		}
		if (key == -7) {
			state = 11;
		}
	}

	public final void showNotify() {
	}

	public final void hideNotify() {
		this.active = false;
		keyReleased(this.lastKey);
	}

	private static int mapKey(int key) {
		if (softKeyMode == 1) {
			key = Math.abs(key);
			for (int i = 0; i < keyFrom.length; i++) {
				if (key == keyFrom[i]) {
					return attackCodes[i];
				}
			}
		}
		if (key == -11) {
			return -7;
		}
		return key;
	}

	private void startBgm() {
		try {
			InputStream stream = "0".getClass().getResourceAsStream("/bg.mid");
			this.bgmPlayer = Manager.createPlayer(stream, "audio/midi");
			this.bgmPlayer.realize();
			this.bgmPlayer.setLoopCount(-1);
			this.bgmPlayer.prefetch();
		} catch (Exception e) {
		}
	}

	private void resumeBgm() {
		if (soundMode == 0) {
			return;
		}
		try {
			this.bgmPlayer.start();
		} catch (Exception e) {
		}
	}

	public final void stopBgm() {
		if (this.bgmPlayer != null) {
			try {
				// 400 = Player.STARTED
				if (this.bgmPlayer.getState() == 400) {
					this.bgmPlayer.stop();
				}
			} catch (Exception e) {
			}
			this.bgmPlayer.deallocate();
			this.bgmPlayer.close();
			this.bgmPlayer = null;
		}
	}

	public static void saveSound() {
		byte[] buffer = new byte[1];
		buffer[0] = soundMode;
		try {
			RecordStore rs = RecordStore.openRecordStore("SND", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, buffer, 0, buffer.length);
			} else {
				rs.addRecord(buffer, 0, buffer.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// 菜单资源分帧加载
	private void loadMenuImages() {
		selectedIndex = 0;
		mapOffsetX = 0;
		mapOffsetY = 0;
		firstVisit = false;
		comboCount = 0;
		actionPending = false;
		introLines = wrapText(introTexts[0], screenWidth - 20);
		helpLines = wrapText(introTexts[1], screenWidth - 20);
		if (frameTick < 3) {
			cpImg = null;
			titleImg = new Image[1];
			for (int i = 0; i < titleImg.length; i++) {
				titleImg[i] = loadImage((new StringBuffer("/menu/m")).append(i).append(".png").toString());
			}
		} else if (frameTick == 3) {
			listImg = new Image[1];
			listImg[0] = loadImage("/menu/menu0.png");
		} else if (frameTick == 4) {
			uiImgs = new Image[7];
			if (uiImgs[0] == null) {
				uiImgs[0] = loadImage("/ui/k0.png");
			}
		} else if (frameTick == 5) {
			if (uiImgs[1] == null) {
				uiImgs[1] = loadImage("/ui/k1.png");
			}
		} else if (frameTick == 6) {
			if (uiImgs[2] == null) {
				uiImgs[2] = loadImage("/ui/k2.png");
			}
		} else if (frameTick == 7) {
			if (uiImgs[3] == null) {
				uiImgs[3] = loadImage("/ui/k3.png");
			}
		} else if (frameTick == 8) {
			if (uiImgs[4] == null) {
				uiImgs[4] = loadImage("/ui/k4.png");
			}
		} else if (frameTick == 9) {
			if (uiImgs[5] == null) {
				uiImgs[5] = loadImage("/ui/k5.png");
			}
		} else if (frameTick == 10) {
			if (uiImgs[6] == null) {
				uiImgs[6] = loadImage("/ui/k6.png");
			}
		} else if (frameTick == 14) {
			animationDone = false;
			for (int i = 0; i < hitCounts.length; i++) {
				hitCounts[i] = 0;
			}
			loadRoleFlag();
		} else if (frameTick == 16) {
			backImg = loadImage("/sence/back.png");
		} else if (frameTick == 19) {
			nowImg = loadImage("/sence/now.png");
		} else if (frameTick >= 20) {
			loadIconImg = null;
			loadIconImg2 = null;
			loadImg = null;
			state = 2;
		}
	}

	private void loadRoleFlag() {
		try {
			RecordStore rs = RecordStore.openRecordStore("ROLE", true);
			if (rs.getNumRecords() > 0)
				hasName = true;
			else
				hasName = false;
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private void setState(byte s) {
		state = s;
		frameTick = 0;
		switch (state) {
			case 0:
				loadIconImg = null;
				loadIconImg2 = null;
				loadImg = null;
				break;
			case 31:
				System.out.println("当前状态：state =STATE_MENULOAD");
				if (loadIconImg == null) {
					loadIconImg = loadImage("/loadIcon.png");
				}
				if (loadIconImg2 == null) {
					loadIconImg2 = loadImage("/loadIcon2.png");
				}
				if (loadImg == null) {
					loadImg = loadImage("/load.png");
				}
				break;
			case 32:
				currentScreen = 0;
				break;
			case 33:
				dialogLines2 = wrapText(stageDialogs[stageIndex][selectedIndex - 1], screenWidth - 50);
				System.out.println((new StringBuffer("keyIndex = ")).append(stageIndex).toString());
				System.out.println((new StringBuffer("fstate = ")).append(selectedIndex - 1).toString());
				lineCount = lineIndex = charIndex = 0;
				isTyping = false;
				break;
			case 34:
				Enemy target = findSpriteById(targetIndex);
				dialogLines2 = wrapText(spriteDialogs[target.type - 11], screenWidth - 50);
				lineCount = lineIndex = charIndex = 0;
				isTyping = false;
				break;
			case 98:
			case 99:
				popupImage = loadImage("/last.png");
				break;
			default:
				break;
		}
	}

	// ==================== 状态更新方法 ====================

	private void updateLoad() {
		if (frameTick == 4) {
			soundMode = 0;
			startBgm();
		} else if (frameTick == 5) {
			cpImg = loadImage("/menu/cp.png");
		} else if (frameTick == 30) {
			cpImg = loadImage("/menu/cp.png");
		} else if (frameTick > 50) {
			setState((byte) 0);
		}
	}

	private void updateGame() {
		if (gameOver && selectedIndex == 1) {
			setState((byte) 33);
			selectedIndex = 0;
		}
		if (selectedIndex == 2) {
			setState((byte) 33);
			selectedIndex = 0;
			if (stageIndex == 8) {
				actionPending = true;
			}
		}
		if (selectedIndex == 3) {
			setState((byte) 33);
			selectedIndex = 0;
		}
		applyDirectionalMove(1);
		remainingEnemies = entityCount;
		for (int k = 0; k < spriteCount; k++) {
			if (stageIndex < 5 || stageIndex == 7) {
				if (sprites[k].removed) remainingEnemies--;
				if (remainingEnemies == 0 && !firstVisit) {
					selectedIndex = 2;
					firstVisit = true;
					comboCount++;
				}
			}
			if (stageIndex == 8) {
				if (sprites[k].removed) remainingEnemies--;
				if (remainingEnemies == 0 && !firstVisit) {
					selectedIndex = 2;
					firstVisit = true;
				}
			}
			if (!sprites[k].removed && isOnScreen(sprites[k])) {
				if (sprites[k].type > 0) {
					for (int m = 0; m < effectCount; m++) {
						if (effects[m] != null) {
							if (Enemy.variant == 0 && (sprites[k].type == 2 || sprites[k].type == 3)
									|| Enemy.variant == 1 && (sprites[k].type == 1 || sprites[k].type == 5)
									|| Enemy.variant == 2 && (sprites[k].type == 4 || sprites[k].type == 6)
									|| Enemy.variant != 2 && (sprites[k].type == 7 || sprites[k].type == 8 || sprites[k].type == 9 || sprites[k].type == 10)) {
								effects[m].hitMelee(sprites[k]);
							} else {
								effects[m].hitRanged(sprites[k]);
							}
						}
					}
				}
				if (sprites[k].type == 0) {
					for (int m = 0; m < effectCount; m++) {
						if (effects[m] != null) {
							effects[m].hitMagic(sprites[k]);
						}
					}
				}
				if (sprites[k].type != 0 && (sprites[k].type < 11 || sprites[k].type == 17) && frameTick % 2 == 0) {
					moveSprite(sprites[k]);
				}
				if (sprites[k].type == 21) {
					updateKind21Sprite(sprites[k]);
				}
				if (sprites[k].type == 22) {
					updateKind22Sprite(sprites[k]);
				}
				if (sprites[k].type == 23) {
					updateKind23Sprite(sprites[k]);
				}
			}
		}
		for (int k = 0; k < effectCount; k++) {
			if (effects[k] != null) {
				if (effects[k].finished) {
					effects[k] = null;
				} else {
					effects[k].update();
				}
			}
		}
	}

	private void updateDialog() {
		if (charIndex <= dialogLines2[lineIndex + lineCount].length() - 1) {
			charIndex++;
			return;
		}
		lineCount = lineCount + 1;
		if (lineCount <= 1 && lineIndex + lineCount <= dialogLines2.length - 1) {
			charIndex = 0;
			return;
		}
		lineCount = lineCount - 1;
		isTyping = true;
	}

	// ==================== 主循环 ====================

	public final void run() {
		while (true) {
			long startTime = System.currentTimeMillis();
			if (frameTick < 500) {
				frameTick++;
			} else {
				frameTick = 0;
			}
			totalTicks++;
			updateState();
			if (saveRequested) {
				hasSaveData = ActivationService.getInstance().activate(iApp.instance, owner, 4, "游戏激活", 0);
				saveRole();
				if (hasSaveData) {
					listImg = null;
					titleImg = null;
					stageIndex = 0;
					dungeonLevel = 0;
					hasSave = false;
					cursorPos = new int[2];
					cursorPos[0] = 1;
					cursorPos[1] = 28;
					System.gc();
					setState((byte) 32);
				} else {
					saveRequested = false;
					hasSaveData = false;
					setState((byte) 4);
				}
				saveRequested = false;
			}
			switch (state) {
				case 1:
					updateLoad();
					break;
				case 2:
					resumeBgm();
					break;
				case 6:
					checkLevelProgress();
					updateGame();
					break;
				case 31:
					loadMenuImages();
					break;
				case 33:
				case 34:
					updateDialog();
					break;
				default:
					break;
			}

			updateWindows();

			repaint();
			// 等待绘制完成
			while (frameReady == 0) {
				Thread.yield();
			}
			frameReady = 0;
			while ((System.currentTimeMillis() - startTime) < frameDelayMs) {
				Thread.yield();
			}
		}
	}

}
