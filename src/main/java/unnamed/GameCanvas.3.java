package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Game canvas: role record load and save, stage setup that places sprites from
// map data, and the image and tile cache helpers.
public final class GameCanvas extends Canvas implements Runnable {

	public GameCanvas owner;

	public String serverUrl = "http://portal.example/gamecms/go/jpgd";

	public int rmsNum = 0;

	public int screenWidth2 = 240;

	public int screenHeight2 = 320;

	public int frame;

	public static boolean actionPending;

	private boolean firstVisit = false;

	private int comboCount = 0;

	public static int selectedIndex;

	public static boolean gameOver;

	public int tileSize = 16;

	public static int currentScreen;

	public static final String[] equipSlotNames;

	public static byte state;

	public static boolean fireFlag;

	public static final int fontHeight;

	public static ResourcePack mapFile;

	public static int screenWidth;

	public static int screenHeight;

	public static Random random;

	public static Image background;

	public static Image cursorImage;

	public static Image[] barImages;

	public static Image[] hudImages;

	public static Image[] buttonImages2;

	public static Image boxImage2;

	public static Image cursorImage2;

	public static Image iconImage2;

	public static Image digitsImage;

	public static Image heartImage;

	public static Image[] boxImages;

	public static Image[] boxIndexImages;

	public static Image currentArmImage;

	public static Image armImage;

	public static Image boxImage;

	public static Image loadIcon;

	public static Image loadIcon2;

	public static Image loadImage;

	public static Image[] arrowImages;

	public byte[][] groundTiles;

	public byte[][] objectTiles;

	public Image mapImage;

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

	public int viewCols;

	public int viewRows;

	public static byte imageCacheCount;

	public static byte dialogCapacity;

	public static String[] dialogLines;

	public static Image[] dialogImages;

	public int readPos;

	public int pendingAction;

	public int dungeonLevel;

	public static boolean hasSave;

	public int score;

	public static int chaseCounter;

	public static int entityCount;

	public static int difficulty;

	public static String[] messageLines;

	public int stageIndex;

	public int loadProgress;

	public final int[][][] enemySpawns;

	public final int[][][] itemSpawns;

	public final int[][][] posTableC;

	public final int[][][] doorSpawns;

	public int[][] roomTiles;

	public int[] cursorPos;

	public byte cursorSpeed;

	public boolean keyTriggered;

	public int lastKey;

	public Image mapBuffer;

	public Image scrollBuffer;

	public Graphics backGraphics;

	public Graphics bufferGraphics;

	public boolean mapReady;

	public static byte[] equippedItems;

	public static byte[] armorCounts;

	public static byte[] bagData;

	public static byte[] bagFlags;

	public static byte[] dataBytes;

	public static byte[] equipFlags;

	public boolean firstLoad;

	public boolean active;

	public int cooldown;

	public boolean hasSeal;

	public static Image dialogImage;

	private void loadRoleRecord() {
		try {
			RecordStore table;
			if ((table = RecordStore.openRecordStore("ROLE", true)).getNumRecords() > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(table.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				score = dis.readInt();
				dungeonLevel = dis.readInt();
				hasSave = dis.readBoolean();
				stageIndex = dis.readInt();
				difficulty = dis.readInt();
				cursorPos = new int[2];
				switch (stageIndex) {
				case 0:
					cursorPos[0] = 1;
					cursorPos[1] = 27;
					break;
				case 1:
					cursorPos[0] = 13;
					cursorPos[1] = 5;
					break;
				case 2:
					cursorPos[0] = 12;
					cursorPos[1] = 3;
					break;
				case 3:
					cursorPos[0] = 3;
					cursorPos[1] = 31;
					break;
				case 4:
					cursorPos[0] = 9;
					cursorPos[1] = 3;
					break;
				case 5:
					cursorPos[0] = 3;
					cursorPos[1] = 35;
					break;
				case 6:
					cursorPos[0] = 7;
					cursorPos[1] = 34;
					break;
				case 7:
					cursorPos[0] = 15;
					cursorPos[1] = 3;
					break;
				case 8:
					cursorPos[0] = 11;
					cursorPos[1] = 5;
					break;
				default:
					break;
				}
				player.scale = dis.readInt();
				player.dirX = dis.readInt();
				player.dirY = dis.readInt();
				player.spawnFlag = dis.readInt();
				player.health = dis.readInt();
				player.maxHealth = dis.readInt();
				selectedIndex = dis.readInt();
				comboCount = dis.readInt();
				firstVisit = dis.readBoolean();
				actionPending = dis.readBoolean();
				player.power = dis.readInt();
				player.range = dis.readInt();
				int size = dis.readInt();
				for (int i = 0; i < size; i++) {
					equippedItems[i] = dis.readByte();
				}
				size = dis.readInt();
				for (int i = 0; i < size; i++) {
					bagData[i] = dis.readByte();
				}
				size = dis.readInt();
				for (int i = 0; i < size; i++) {
					dataBytes[i] = dis.readByte();
				}
				dis.close();
				bais.close();
			}
			table.closeRecordStore();
		} catch (Exception e2) {
			System.out.println("Can't load Role RMS");
		}
	}

	private void saveRoleRecord() {
		try {
			RecordStore table = RecordStore.openRecordStore("ROLE", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(score);
			dos.writeInt(dungeonLevel);
			dos.writeBoolean(hasSave);
			dos.writeInt(stageIndex);
			dos.writeInt(difficulty);
			dos.writeInt(player.scale);
			dos.writeInt(player.dirX);
			dos.writeInt(player.dirY);
			dos.writeInt(player.spawnFlag);
			dos.writeInt(player.health);
			dos.writeInt(player.maxHealth);
			dos.writeInt(selectedIndex);
			dos.writeInt(comboCount);
			dos.writeBoolean(firstVisit);
			dos.writeBoolean(actionPending);
			dos.writeInt(player.power);
			dos.writeInt(player.range);
			dos.writeInt(equippedItems.length);
			for (int i = 0; i < equippedItems.length; i++) {
				dos.writeByte(equippedItems[i]);
			}
			dos.writeInt(bagData.length);
			for (int i = 0; i < bagData.length; i++) {
				dos.writeByte(bagData[i]);
			}
			dos.writeInt(dataBytes.length);
			for (int i = 0; i < dataBytes.length; i++) {
				dos.writeByte(dataBytes[i]);
			}
			byte[] dataArray = baos.toByteArray();
			if (table.getNumRecords() > 0) {
				table.setRecord(1, dataArray, 0, dataArray.length);
			} else {
				table.addRecord(dataArray, 0, dataArray.length);
			}
			dos.close();
			baos.close();
			table.closeRecordStore();
		} catch (Exception e2) {
			System.out.println("Can't save Role RMS");
		}
	}

	private void startStage(boolean loadSave) {
		Sprite.shielded = false;
		Sprite.bossActive = false;
		state = 9;
		entityCount = 0;
		currentScreen = 0;
		fireFlag = true;
		loadProgress = 0;
		chaseCounter = 0;
		if (loadIcon == null) {
			loadIcon = loadImage("/loadIcon.png");
		}
		if (loadIcon2 == null) {
			loadIcon2 = loadImage("/loadIcon2.png");
		}
		if (loadImage == null) {
			loadImage = loadImage("/load.png");
		}
		flushFrame();
		loadProgress = 1;
		flushFrame();
		messageLines = null;
		System.gc();
		loadProgress = 2;
		flushFrame();
		if (player == null) {
			player = new Sprite(0, 0);
			player.tier = 1;
		}
		mapOffsetY = 0;
		mapOffsetX = 0;
		loadProgress = 3;
		flushFrame();
		if (!loadSave) {
			if (firstLoad) {
				equippedItems = new byte[4];
				bagData = new byte[36];
				dataBytes = new byte[36];
			}
		} else {
			loadRoleRecord();
		}
		resetCounters("");
		switch (stageIndex) {
		case 0:
			loadMapFile("/map/0.pak");
			break;
		case 1:
			loadMapFile("/map/1.pak");
			break;
		case 2:
			loadMapFile("/map/1.pak");
			break;
		case 3:
			loadMapFile("/map/2.pak");
			break;
		case 4:
			loadMapFile("/map/2.pak");
			break;
		case 5:
			loadMapFile("/map/3.pak");
			break;
		case 6:
			loadMapFile("/map/4.pak");
			break;
		case 7:
			loadMapFile("/map/4.pak");
			break;
		case 8:
			loadMapFile("/map/4.pak");
			break;
		default:
			break;
		}
		loadProgress = 4;
		flushFrame();
		switch (stageIndex) {
		case 0:
			loadMapData("/0.map", "/map/0.png"); // 用地图文件 来描述
			break;
		case 1:
			loadMapData("/1.map", "/map/1.png"); // 用地图文件 来描述
			break;
		case 2:
			loadMapData("/boss1.map", "/map/1.png"); // 用地图文件 来描述
			break;
		case 3:
			loadMapData("/2.map", "/map/2.png"); // 用地图文件 来描述
			break;
		case 4:
			loadMapData("/boss2.map", "/map/2.png"); // 用地图文件 来描述
			break;
		case 5:
			loadMapData("/3.map", "/map/3.png"); // 用地图文件 来描述
			break;
		case 6:
			loadMapData("/4.map", "/map/4.png"); // 用地图文件 来描述
			break;
		case 7:
			loadMapData("/boss3.map", "/map/4.png"); // 用地图文件 来描述
			break;
		case 8:
			loadMapData("/boss4.map", "/map/4.png"); // 用地图文件 来描述
			break;
		default:
			break;
		}

		loadProgress = 5;
		flushFrame();
		buttonImages2 = new Image[1];
		for (int i = 0; i < buttonImages2.length; i++) {
			buttonImages2[i] = loadImage(new StringBuffer("/ui/m").append(i).append("1.png").toString());
		}
		hudImages = new Image[2];
		hudImages[0] = loadImage("/ui/hp0.png");
		hudImages[1] = loadImage("/ui/hp1.png");
		cursorImage = loadImage("/ui/wq.png");
		barImages = new Image[2];
		barImages[0] = loadImage("/ui/b0.png");
		barImages[1] = loadImage("/ui/b1.png");
		cursorImage2 = loadImage("/title.png");
		loadProgress = 6;
		arrowImages = loadUiImages();
		digitsImage = loadImage("/ui/number.png");
		heartImage = loadImage("/ui/number1.png");

		dialogImage = loadImage("/ui/snum.png");// 数字
		iconImage2 = loadImage("/ui/role.png");

		loadProgress = 7;
		boxImage = loadImage("/equipImg.png");
		background = loadImage("/ui/dao.png");

		armImage = loadImage("/arm.png");
		loadProgress = 8;
		currentArmImage = armImage;
		boxImages = new Image[1];
		boxIndexImages = new Image[1];

		boxImages[0] = loadImage("/ui/box1.png");
		boxImage2 = loadImage("/ui/box1.png");
		boxIndexImages[0] = loadImage("/ui/boxIndex1.png");
		loadProgress = 9;
		centerOnTile(cursorPos[0], cursorPos[1]);
		player.setDirection(cursorSpeed);
		loadProgress = 10;

		flushFrame();
		if (stageIndex == 0) {
			if (comboCount == 0) {
				selectedIndex = 1;
				firstVisit = false;
				for (int x = 0; x < mapCols; x++) {
					for (int y = 0; y < mapHeight; y++) {
						if (groundTiles[x][y] == 1 || groundTiles[x][y] == 2) {
							spawnSprite(groundTiles[x][y], (random.nextInt() >>> 1) % 4 + 1, x, y);
							entityCount++;
						}
					}
				}
			} else {
				for (int x = 0; x < mapCols; x++) {
					for (int y = 0; y < mapHeight; y++) {
						if (groundTiles[x][y] == 3 || groundTiles[x][y] == 4 || groundTiles[x][y] == 5) {
							spawnSprite(groundTiles[x][y] + 8, 1, x, y);
							entityCount++;
						}
					}
				}
			}
		}

		if (stageIndex == 1) {
			if (comboCount < 2) {
				selectedIndex = 1;
				firstVisit = false;
				for (int x = 0; x < mapCols; x++) {
					for (int y = 0; y < mapHeight; y++) {
						if (objectTiles[x][y] == 25 || objectTiles[x][y] == 26) {
							spawnSprite(objectTiles[x][y] - 24, (random.nextInt() >>> 1) % 4 + 1, x, y);
							entityCount++;
						}
					}
				}
			} else {
				for (int x = 0; x < mapCols; x++) {
					for (int y = 0; y < mapHeight; y++) {
						if (objectTiles[x][y] == 42) {
							spawnSprite(13, 1, x, y);
							entityCount++;
						}
					}
				}
			}
		}

		loadProgress = 11;

		if (stageIndex == 2) {
			if (comboCount < 3) {
				selectedIndex = 1;
				firstVisit = false;
				spawnSprite(7, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
				entityCount++;
			}
		}

		if (stageIndex == 3) {
			if (comboCount < 4) {
				selectedIndex = 1;
				firstVisit = false;
				for (int x = 0; x < mapCols; x++) {
					for (int y = 0; y < mapHeight; y++) {
						if (objectTiles[x][y] == 30) {
							spawnSprite(3, (random.nextInt() >>> 1) % 4 + 1, x, y);
							entityCount++;
						}
						if (objectTiles[x][y] == 37) {
							spawnSprite(4, (random.nextInt() >>> 1) % 4 + 1, x, y);
							entityCount++;
						}
					}
				}
			} else {
				for (int x = 0; x < mapCols; x++) {
					for (int y = 0; y < mapHeight; y++) {
						if (objectTiles[x][y] == 35) {
							spawnSprite(13, 1, x, y);
							entityCount++;
						}
					}
				}
			}
		}

		loadProgress = 12;

		if (stageIndex == 4) {
			if (comboCount < 5) {
				selectedIndex = 1;
				firstVisit = false;
				spawnSprite(8, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
				entityCount++;
			}
		}

		if (stageIndex == 5) {
			for (int x = 0; x < mapCols; x++) {
				for (int y = 0; y < mapHeight; y++) {
					if (objectTiles[x][y] == 35) {
						spawnSprite(5, (random.nextInt() >>> 1) % 4 + 1, x, y);
						entityCount++;
					}
					if (objectTiles[x][y] == 42) {
						spawnSprite(6, (random.nextInt() >>> 1) % 4 + 1, x, y);
						entityCount++;
					}
				}
			}
		}

		if (stageIndex == 6) {
			for (int x = 0; x < mapCols; x++) {
				for (int y = 0; y < mapHeight; y++) {
					if (groundTiles[x][y] == 1) {
						spawnSprite(5, (random.nextInt() >>> 1) % 4 + 1, x, y);
						entityCount++;
					}
					if (groundTiles[x][y] == 2) {
						spawnSprite(6, (random.nextInt() >>> 1) % 4 + 1, x, y);
						entityCount++;
					}
				}
			}
		}

		if (stageIndex == 7) {
			if (comboCount < 6) {
				selectedIndex = 1;
				firstVisit = false;
				spawnSprite(9, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
				entityCount++;
			}
		}

		if (stageIndex == 8) {
			if (comboCount < 7) {
				selectedIndex = 1;
				firstVisit = false;
				spawnSprite(10, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
				entityCount++;
			}
		}

		loadProgress = 13;

		flushFrame();
		if (hasSeal && cooldown >= 1) {
			spawnSprite(17, 1, cursorPos[0] - 2, cursorPos[1]);
		}

		loadProgress = 14;

		flushFrame();
		roomTiles = new int[4][];
		roomTiles[0] = new int[enemySpawns[stageIndex].length];
		for (int i = 0; i < roomTiles[0].length; i++) {
			roomTiles[0][i] = enemySpawns[stageIndex][i][0] + enemySpawns[stageIndex][i][1] * mapCols;
		}

		loadProgress = 15;

		flushFrame();
		roomTiles[1] = new int[itemSpawns[stageIndex].length];
		for (int i = 0; i < roomTiles[1].length; i++) {
			roomTiles[1][i] = itemSpawns[stageIndex][i][0] + itemSpawns[stageIndex][i][1] * mapCols;
		}

		roomTiles[2] = new int[posTableC[stageIndex].length];
		for (int i = 0; i < roomTiles[2].length; i++) {
			roomTiles[2][i] = posTableC[stageIndex][i][0] + posTableC[stageIndex][i][1] * mapCols;
		}

		roomTiles[3] = new int[doorSpawns[stageIndex].length];
		for (int i = 0; i < roomTiles[3].length; i++) {
			roomTiles[3][i] = doorSpawns[stageIndex][i][0] + doorSpawns[stageIndex][i][1] * mapCols;
		}

		resetFlags();

		loadProgress = 16;

		loadIcon = null;

		loadIcon2 = null;

		loadImage = null;

		mapFile.release();
		mapFile = null;
		System.gc();
		if (firstLoad) {
			armorCounts = new byte[3];
			bagFlags = new byte[9];
			equipFlags = new byte[6];
			firstLoad = false;
		}
		loadProgress = 17;

		loadProgress = 18;

		loadProgress = 19;

		loadProgress = 20;

		flushFrame();

		fireFlag = false;
	}

	private static void clearImageCache() {
		for (int i = 0; i < spriteCount; i++)
			sprites[i] = null;

		dialogLines = null;
		dialogImages = null;
		System.gc();
		dialogLines = new String[dialogCapacity];
		dialogImages = new Image[dialogCapacity];
		imageCacheCount = 0;
	}

	public static Image loadCachedImage(String path) {
		int foundIndex = -1;
		for (int i = 0; i < imageCacheCount; i++) {
			if (path.compareTo(dialogLines[i]) == 0) {
				foundIndex = i;
				break;
			}
		}
		if (foundIndex == -1) {
			dialogLines[imageCacheCount] = path;
			dialogImages[imageCacheCount] = loadImage(path);
			imageCacheCount++;
			return dialogImages[imageCacheCount - 1];
		} else {
			return dialogImages[foundIndex];
		}
	}

	private static void collectGarbage() {
		System.gc();
	}

	private void loadMapFile(String path) {
		releaseTiles();
		clearImageCache();
		System.gc();
		mapFile = new ResourcePack(path);
	}

	private boolean loadMapData(String mapPath, String imagePath) {
		mapOffsetY = 0;
		mapOffsetX = 0;
		mapReady = true;
		clearImageCache();
		System.gc();

		pendingAction = 0;
		sprites[spriteCount++] = player;
		player.reset();
		readPos = 0;
		loadMapImage(imagePath);
		byte data[] = mapFile.get(mapPath);
		mapCols = data[readPos++];
		mapHeight = data[readPos++];
		cellWidth = data[readPos++];
		cellHeight = data[readPos++];
		groundTiles = new byte[mapCols][mapHeight];
		objectTiles = new byte[mapCols][mapHeight];
		for (int row = 0; row < mapHeight; row++)
			for (int col = 0; col < mapCols; col++) {
				groundTiles[col][row] = data[readPos++];
				objectTiles[col][row] = data[readPos++];
			}
		if (screenWidth / cellWidth == 0)
			viewCols = screenWidth / cellWidth;
		else
			viewCols = screenWidth / cellWidth + 1;
		if (screenHeight / cellHeight == 0)
			viewRows = screenHeight / cellHeight;
		else
			viewRows = screenHeight / cellHeight + 1;
		if (mapBuffer == null) {
			mapBuffer = Image.createImage((viewCols + 1) * 16, (viewRows + 1) * 16);

		}

		if (scrollBuffer == null) {
			scrollBuffer = Image.createImage((viewCols + 1) * 16, cellHeight);
		}
		backGraphics = mapBuffer.getGraphics();
		bufferGraphics = scrollBuffer.getGraphics();
		mapImage.getWidth();
		mapImage.getHeight();

		return true;
	}

	private void releaseTiles() {
		for (int i = 0; i < effectCount; i++)
			effects[i] = null;

		mapImage = null;
		System.gc();
	}

	private void loadMapImage(String path) {
		releaseTiles();
		mapImage = loadImage(path);
		System.gc();
	}

	public static int mapKeyCode(int keyCode) {
		int mappedKey;
		mappedKey = -1;
		switch (keyCode) {
		case -1:
		case 50: // '2'
			mappedKey = -1;
			break;

		case -2:
		case 56: // '8'
			mappedKey = -2;
			break;

		case -3:
		case 52: // '4'
			mappedKey = -3;
			break;

		case -4:
		case 54: // '6'
			mappedKey = -4;
			break;

		case -5:
		case -6:
		case 53: // '5'
			mappedKey = -5;
			break;

		case -7:
			mappedKey = -7;
			break;

		default:
			mappedKey = -1;
			break;
		}
		return mappedKey;
	}

	public final void keyPressed(int keyCode) {
		if (!active) {
			active = true;
		} else {
			if (fireFlag) {
				return;
			}
			keyTriggered = true;

			gameOver = true;

			lastKey = mapKey(keyCode);

		}
	}

}
