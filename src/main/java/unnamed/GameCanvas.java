package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public GameCanvas owner;
    public String serverUrl = "http://portal.example/download";
    public int originX = 0;
    public int screenWidth = 240;
    public int screenHeight = 320;
    public int canvasWidth;
    public int canvasHeight;
    public static boolean gameOver;
    public static boolean paused;
    public static final String[] menuItems;
    public static final String[] itemNames;
    public String[] signTexts = {"\u597d\u6837\u7684\u56fd\u96c4\u529b\u3002\u4f60\u6709\u4e00\u5929\u4e00\u5b9a\u4f1a\u79f0\u9738\u94c3\u5170\uff01",
            "\u8fd9\u91cc\u662f\u836f\u54c1\u8865\u7ed9\u7684\u5730\u65b9\uff0c\u6b22\u8fce\u6765\u5230\u8fd9\u91cc\uff01",
            "\u8fd9\u91cc\u5df2\u7ecf\u88ab\u56fd\u96c4\u529b\u5360\u9886"};
    public String[][] chapterTexts = {{"\u4e00\u6279\u5171\u540c\u6218\u6597\u670b\u53cb\u805a\u96c6\u5230\u4e86\u56fd\u96c4\u529b\u8eab\u8fb9\uff0c\u65b0\u52bf\u529bGPS\uff08\u610f\u4e3a\u6e90\u6cbb\u5b8c\u5168\u5236\u9738\uff09\u52a0\u5165\u4e86\u94c3\u5170\u7eb7\u4e71\u7684\u6218\u5c40\u3002\u6ec2\u6cb1\u5927\u96e8\u4e4b\u4e2d\uff0c\u56fd\u96c4\u529b\u548c\u82b9\u6cfd\u5c55\u5f00\u4e86\u4e00\u573a\u6076\u6597\u2026\u2026 \u6ce8\u610f\uff01\uff01\uff01\u4e0d\u540c\u7684\u654c\u4eba\u8981\u7528\u4e0d\u540c\u7684\u6280\u80fd\u6765\u5bf9\u4ed8\uff01\u9009\u62e9\u5408\u9002\u7684\u6280\u80fd\u4f1a\u7ed9\u654c\u4eba\u5e26\u6765\u6709\u6548\u7684\u4f24\u5bb3\uff01\u76f8\u53cd\uff0c\u5219\u4f24\u5bb3\u4f1a\u5f88\u4f4e\uff01\u65b9\u5411\u952e\u53ca2\u30014\u30016\u30018\u952e: \u56db\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355\u3001\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3001\u53d6\u6d88\n5\u952e\uff1a\u780d\u6740\n*\u952e\uff1a\u5207\u6362\u6b66\u5668\u3002\u5f53\u6389\u8840\u663e\u793a\u4e3a\u5927\u5b57\u4f53\u65f6\u5c31\u662f\u4e3a\u6709\u6548\u4f24\u5bb3\uff01",
            "\u8fd9\u91cc\u5df2\u7ecf\u6062\u590d\u4e86\u5e73\u9759!\u6539\u6210\u56fd\u96c4\u529b\u7ee7\u7eed\u524d\u8fdb",
            "\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210!\u4e0d\u80fd\u79bb\u5f00!"},
            {"\u79f0\u9738\u94c3\u5170\u7684\u8def\u4e0a\uff0c\u56fd\u96c4\u529b\u53d1\u73b0\u4e86\u8bb8\u591a\u4f0a\u5d0e\u77ac\u7684\u722a\u7259\uff0c\u6253\u8d25\u4ed6\u4eec\uff0c\u7136\u540e\u51fb\u8d25\u4f0a\u5d0e\u77ac\uff0c\u5c31\u53ef\u4ee5\u5728\u5b66\u4e60\u83b7\u5f97\u4e00\u5e2d\u4e4b\u5730\u4e86.",
            "\u4f0a\u5d0e\u77ac\u7684\u722a\u7259\u5df2\u7ecf\u88ab\u6253\u8d25\uff0c\u4e0b\u9762\u5c31\u662f\u4f0a\u5d0e\u77ac\uff01",
            "\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210!\u4e0d\u80fd\u79bb\u5f00!"},
            {"\u6253\u8d25\u4f0a\u5d0e\u77ac\uff01", "\u56fd\u96c4\u529b\u7ee7\u7eed\u5f81\u9014",
            "\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210!\u4e0d\u80fd\u79bb\u5f00!"},
            {"\u62a5\u7740\u6210\u4e3a\u79f0\u9738\u94c3\u5170\u7684\u68a6\u60f3\uff0c\u56fd\u96c4\u529b\u6765\u5230\u4e86\u91ce\u5916\uff0c\u5728\u8fd9\u91cc\u5374\u5f97\u5230\u4e86\u7267\u6fd1\u9686\u53f2\u7684\u963b\u62e6\u3002",
            "\u7267\u6fd1\u9686\u53f2\u7684\u624b\u4e0b\u5df2\u7ecf\u88ab\u6253\u8d25\u4e86\uff0c\u7ee7\u7eed\u524d\u8fdb\uff0c\u6311\u6218\u7267\u6fd1\u9686\u53f2\u5427\uff01",
            "\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210!\u4e0d\u80fd\u79bb\u5f00!"},
            {"\u6253\u8d25\u7267\u6fd1\u9686\u53f2\uff01",
            "\u56fd\u96c4\u529b\u524d\u5f80\u7267\u6fd1\u9686\u53f2\u7684\u5de2\u7a74!",
            "\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210!\u4e0d\u80fd\u79bb\u5f00!"}, new String[0], new String[0],
            {"\u6253\u8d25\u6850\u5c9b\u5e7f\u6d77\uff01",
            "\u6850\u5c9b\u5e7f\u6d77\u5df2\u7ecf\u8d25\u5728\u56fd\u96c4\u529b\u7684\u624b\u4e0b\uff0c\u63a5\u7740\u5c31\u5269\u4e0b\u552f\u4e00\u7684\u963b\u788d\u6749\u539f\u8bda\u4e86\u3002\u53bb\u4e4b\u524d\u8981\u505a\u597d\u5145\u5206\u7684\u51c6\u5907",
            "\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210!\u4e0d\u80fd\u79bb\u5f00!"},
            {"\u56fd\u96c4\u529b\u6765\u5230\u4e86\u6749\u539f\u8bda\u7684\u85cf\u8eab\u4e4b\u5730\uff0c\u79f0\u9738\u94c3\u5170\u7684\u68a6\u60f3\u5c31\u5728\u4eca\u5929\u5b8c\u6210\u5427\uff01",
            "\u56fd\u96c4\u529b\u5b8c\u6210\u79f0\u9738\u94c3\u5170\u7684\u68a6\u60f3\u2026\u2026\u5c31\u5728\u4eca\u5929\uff01",
            "\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210!\u4e0d\u80fd\u79bb\u5f00!"}};
    private int charIndex;
    private int lineIndex;
    private int lineCount;
    private boolean isTyping = false;
    private String[] pendingLines = null;
    private boolean firstVisit = false;
    private int frameNo = 0;
    public static int frameTick;
    public static boolean hasSave;
    public int tileSize = 16;
    public static boolean inBattle;
    public static int timer;
    public static String[] helpTexts;
    public static String[] hintTexts;
    public static final String[] introTexts;
    public static final String[] equipSlotNames;
    public static String[] options;
    public static String currentMessage;
    public static final String[] dropOptions;
    public static final String[] shopItems;
    public static final String[] onOffOptions;
    public static final String[] infoTabNames;
    public static final String[] skillLabels;
    public static final String[] itemLabels;
    public static String[] mainMenuItems;
    public static final String[] altOptions;
    public static final String[] targetNames;
    public static final String[] statNames;
    public static final String[] menuLabels;
    public static final String[][] itemTable;
    public static final String[][] consumableTable;
    public static final byte[] eventIds;
    public static final byte[] skillPool;
    public static final int[][] monsterStats;
    public static final int[][] inventoryItemStats;
    public static byte state;
    public static boolean[] keyUnlocked;
    public static boolean fireFlag;
    public static byte cursorLayer;
    public static byte previousState;
    public static byte cursorState;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean fireHeld;
    public static final Font font;
    public static final int fontHeight;
    public static final int lineHeight;
    private Thread gameThread;
    public static int frameDelayMs;
    public static GameApp app;
    public static int scrollOffset;
    public static int selectedIndex;
    public static Random random;
    public static Image background;
    public static Image backImage;
    public static Image iconImage;
    public static Image cursorImage;
    public static Image[] barImages;
    public static Image cpImage;
    public static Image[] backgrounds;
    public static Image[] buttonImages;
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
    public static byte imageCacheCount;
    public static Image[] frameImages;
    public byte[][] groundTiles;
    public byte[][] objectTiles;
    public Image mapImage;
    public static Actor player;
    public static int entityCount;
    public static int cellIndex;
    public static Actor[] actors;
    public static MapObject[] mapObjects;
    public int mapOffsetX;
    public int mapOffsetY;
    public int mapCols;
    public int mapRows;
    public int cellWidth;
    public int cellHeight;
    public int viewCols;
    public int viewRows;
    public static byte buttonSize;
    public static byte hudSlotSize;
    public static String[] messageLines;
    public static Image[] messagePool;
    public static byte gridBase;
    public int stageIndex;
    public boolean mapReady;
    public boolean scrolling;
    public int scrollX;
    public int scrollY;
    public int scrollStep;
    public static int cursorSlot;
    public static int currentScreen;
    public boolean confirmed = false;
    public int[] hitCounts = new int[4];
    public boolean blocked = false;
    public int cameraX;
    public int cameraY;
    public static boolean animationDone;
    public int menuCursor;
    public static int totalTicks;
    public boolean leveledUp = false;
    public boolean hasName = false;
    public boolean hasSeal = false;
    public int difficulty = 1;
    public static int frameCount;
    public static int softKeyMode;
    public static int chaseCounter;
    public boolean saveRequested = false;
    public int loadProgress = 0;
    public long[] keyTimes = new long[4];
    public int pendingAction = 0;
    public int readPos = 0;
    public static int lastStage;
    public static String[] menuLabels2;
    public static final int panelHeight;
    public static int panelX;
    public static int panelY;
    public int lastScrollX;
    public int lastScrollY;
    public final int[][][] enemySpawns;
    public final int[][][] npcSpawns;
    public final int[][][] itemSpawns;
    public final int[][][] exitPoints;
    public int[][] moveTable;
    public int[][] roomTiles;
    public final int[][] dirTable;
    public final byte[] roomTypes;
    public int[] posArray;
    public byte animTick;
    public boolean active;
    public int animState;
    public Player bgmPlayer;
    public Image mapBuffer;
    public Image scrollBuffer;
    public Graphics backGraphics;
    public Graphics bufferGraphics;
    public int bufferX;
    public int bufferY;
    public boolean bufferDirty;
    public static int tickCount;
    public static final byte[] keyFrom;
    public static final byte[] attackCodes;
    public Panel mainWindow;
    public Panel inventoryPanel;
    public Panel statusPanel;
    public Panel equipPanel;
    public Panel skillPanel;
    public Panel confirmPanel;
    public Panel questPanel;
    public int[] itemIds;
    public int[] itemCounts;
    public int listTop;
    public int listSize;
    public static final byte[][] dropTable;
    public static final byte[] triggerRules;
    public static byte[] equipData;
    public static byte[] inventoryCounts;
    public static byte[] itemFlags;
    public static byte[] skillLevels;
    public static byte[] questFlags;
    public static byte[] shopStock;
    public static int playerLevel;
    public static int playerExp;
    public static int playerHp;
    public static int playerMaxHp;
    public static int playerMp;
    public static int playerMaxMp;
    public static int playerAttack;
    public static int playerDefense;
    public static int playerGold;
    public static int playerSpeed;
    public boolean attackWindow;
    public int cooldown;
    public int keyCooldown;
    public static int lastKey;
    public boolean busy;
    public boolean locked;
    public int selectedTab;
    public boolean introShown;
    public Image splashImage;
    public boolean soundOn;
    public boolean vibrationOn;
    public boolean showHelp;
    public static Image dialogImage;
    public Image[] introFrames;
    public int introPhaseA;
    public int introPhaseB;
    public int introPhaseC;
    public int introPhaseD;
    public Image popupImage;
    public long lastFrameTime;
    private long startTime;
    private long elapsedTime;
    private int returnScreen;
}
