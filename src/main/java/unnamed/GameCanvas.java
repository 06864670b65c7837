/*
 * Runs a tile-map action RPG on a fixed 240 by 320 canvas. One thread in run() advances frameTick,
 * passes the newest key to updateState and runs the update for the current screen. It then
 * repaints and waits for paint to set frameReady before padding the frame to frameDelayMs. The
 * static byte state selects both key handling and drawing, and setState resets frameTick so timed
 * sequences start from zero. startStage loads a map, spawns sprites from tile codes and builds
 * exit lists that walkSteps follows between stages, while item screens work on page arrays copied
 * from 36-slot storage and inventory, and progress is kept in record stores.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布：同时承担渲染、输入与主循环职责。
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set to this instance in the constructor and passed as the canvas argument of the activation
     * call in run().
     */
    public GameCanvas owner;
    public int originX = 0;
    public int canvasWidth;
    public int canvasHeight;
    /**
     * Set by keyPressed; updateGame waits for it before it opens a stage's opening chapter text
     * (pendingChapterText 1).
     */
    public static boolean anyKeyPressed;
    public static boolean effectiveHit;
    public static boolean attackActive;
    public static final String[] storyLines;
    public static final String[] battleStartLines;
    /**
     * Texts for state 34, chosen as signTexts[type - 11] of the sprite the player touched, so type
     * 11 reads entry 0 and type 13 reads entry 2.
     */
    public String[] signTexts = {"\u597d\u6837\u7684\u56fd\u96c4\u529b\u3002\u4f60\u6709\u4e00\u5929\u4e00\u5b9a\u4f1a\u79f0\u9738\u94c3\u5170\uff01",
            "\u8fd9\u91cc\u662f\u836f\u54c1\u8865\u7ed9\u7684\u5730\u65b9\uff0c\u6b22\u8fce\u6765\u5230\u8fd9\u91cc\uff01",
            "\u8fd9\u91cc\u5df2\u7ecf\u88ab\u56fd\u96c4\u529b\u5360\u9886"};
    /**
     * Indexed [stageIndex][pendingChapterText - 1]: column 0 opens the stage, column 1 follows its
     * task and column 2 answers a closed exit. Rows 5 and 6 are empty, and startStage queues no
     * opening text for those stages.
     */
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
    /**
     * Typewriter state for dialogLines: lineIndex is the first line of the two-line page, pageLine
     * (0 or 1) is the line being typed, and charIndex is how many of its characters are shown.
     */
    private int charIndex;
    private int lineIndex;
    private int pageLine;
    /**
     * Set when updateDialog has typed every line of the page; only then does updateState accept
     * the key that turns the page.
     */
    private boolean pageTyped = false;
    private String[] pendingLines = null;
    /**
     * Set once per stage when remainingEnemies reaches zero; walkSteps only follows an exit while
     * it is true, and saveRoleRecord stores it.
     */
    private boolean taskComplete = false;
    private int frameNo = 0;
    public static boolean hasSave;
    /**
     * Pixel size of one tile in the map buffers and in mapImage; the buffer sizes in loadMapData
     * use the same 16.
     */
    public int tileSize = 16;
    public static boolean heroHit;
    public static int timer;
    public static final String[] introTexts;
    public static final String[] equipSlotNames;
    public static String currentMessage;
    public static final String[] unequipOptions;
    public static final String[] systemMenuItems;
    public static final String[] onOffOptions;
    public static final String[] infoTabNames;
    public static final String[] equipStatLabels;
    public static final String[] itemLabels;
    public static String[] mainMenuItems;
    public static final String[] buyOptions;
    public static final String[] useOptions;
    public static final String[] statNames;
    public static final String[][] equipTable;
    public static final String[][] consumableTable;
    public static final byte[] equipDrops;
    public static final byte[] itemDrops;
    public static final int[][] equipStats;
    public static final int[][] consumableStats;
    /**
     * Current screen: 0 music prompt, 1 loading picture, 2 title, 3 text page, 4 main menu, 6
     * play, 8 main window, 9 stage load, 11 system menu, 13 and 30 banners, 15 menu bar, 16
     * status, 17 equipment, 18 equipment detail, 19 bag, 20 bag detail, 21 task, 22 and 23 shops,
     * 24 sell, 25 buy, 26 to 28 notices, 29 saving, 31 menu load, 32 story, 33 and 34 dialogs, 60
     * splash, 70 intro, 97 to 99 prompts.
     */
    public static byte state;
    /**
     * Set in play when fire is pressed during the player's state 1 (index 0) or state 2 (index 1).
     */
    public static boolean[] comboQueued;
    /**
     * While true, keyPressed drops keys and updateState handles nothing; startStage holds it for
     * the whole load, and keyReleased clears it after a double tap.
     */
    public static boolean inputBlocked;
    /**
     * Which shop grid holds the cursor: 0 for the player's items on the left, 1 for the goods on
     * the right; it decides whether cellIndex/cellPage or shopCellIndex/shopCellPage is edited.
     */
    public static byte cursorLayer;
    /**
     * Screen to return to after a detail or notice box; showTooltip stores it before switching
     * state.
     */
    public static byte previousState;
    /**
     * 22 for the item shop, 23 for the equipment shop; it survives while detail and notice states
     * replace state, and updateWindows resets it to 0 when the shop panel stops.
     */
    public static byte shopState;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean rightHeld;
    public static boolean fireHeld;
    public static final Font font;
    public static final int fontHeight;
    private Thread gameThread;
    /**
     * Minimum frame length in milliseconds; run() yields until this much time has passed since the
     * frame began.
     */
    public static int frameDelayMs;
    public static int scrollOffset;
    public static Random random;
    public static Image background;
    public static Image backImage;
    public static Image iconImage;
    public static Image[] barImages;
    public static Image cpImage;
    public static Image[] backgrounds;
    public static Image[] buttonImages;
    public static Image[] hudImages;
    public static Image[] menuBarImages;
    public static Image framedBoxImage;
    public static Image weaponChangeImage;
    public static Image roleImage;
    public static Image digitsImage;
    public static Image bigDigitsImage;
    public static Image[] boxImages;
    public static Image[] boxIndexImages;
    public static Image shopIcons;
    public static Image itemIcons;
    public static Image equipIcons;
    public static Image loadIcon;
    public static Image loadIcon2;
    public static Image loadingImage;
    public static Image[] panelImages;
    /**
     * Number of filled entries in imageCachePaths and imageCache; clearImageCache sets it back to
     * 0.
     */
    public static byte imageCacheCount;
    public static Image[] frameImages;
    /**
     * Tile codes indexed [column][row]. A non-zero code is a 1-based tile of mapImage after
     * Math.abs; isWalkable needs ground above 0 and object not below 0, and startStage also reads
     * codes as spawn markers.
     */
    public byte[][] groundTiles;
    public byte[][] objectTiles;
    public Image mapImage;
    /**
     * Number of sprites spawned by startStage for the stage; updateGame subtracts defeated sprites
     * from it to get remainingEnemies.
     */
    public static int entityCount;
    public static int cellIndex;
    /**
     * World-to-screen offset in pixels; scrollMapBuffer takes -mapOffsetX / tileSize as the first
     * visible column.
     */
    public int mapOffsetX;
    public int mapOffsetY;
    public int mapCols;
    public int cellWidth;
    public int cellHeight;
    /**
     * Visible cells across and down, rounded up by loadMapData; the map buffer holds one more in
     * each direction.
     */
    public int viewCols;
    public int viewRows;
    public static byte buttonSize;
    public static byte hudSlotSize;
    public static String[] messageLines;
    public static Image[] messagePool;
    /**
     * Current stage 0 to 8; it selects the map files, spawn rules, exit tables and chapter texts.
     */
    public int stageIndex;
    /**
     * Set by loadMapData so the next paint redraws the whole map buffer instead of shifting it.
     */
    public boolean mapNeedsRedraw;
    public boolean scrolling;
    public int scrollX;
    public int scrollY;
    public int scrollStep;
    public static int storyTick;
    public boolean confirmed = false;
    /**
     * Open animation for drawAnimatedPanel: [0] is the half width and [2] the half height, while
     * [1] grows by 24 per step; callers zero every entry to restart the animation.
     */
    public int[] panelOpenSize = new int[4];
    /**
     * Side result of canMove: true when a map tile stopped the move, which makes the enemy AI turn
     * around.
     */
    public boolean blocked = false;
    public static int totalTicks;
    public boolean leveledUp = false;
    public boolean hasSavedRole = false;
    public boolean viaPortal = false;
    public int difficulty = 1;
    public static int softKeyMode;
    public static int chaseCounter;
    /**
     * Set by the main menu when hasSaveData is false; run() then makes the activation call in the
     * same frame.
     */
    public boolean saveRequested = false;
    /**
     * Stage-load step 0 to 20. drawStageLoading fills loadProgress * screenHeight / 15 pixels, so
     * step 6 gives 128 of 320 and steps from 15 on fill the screen.
     */
    public int loadProgress = 0;
    public long[] keyTimes = new long[4];
    /**
     * Last id handed out by spawnSprite; loadMapData resets it, so the first sprite spawned in a
     * stage gets id 1.
     */
    public int lastSpriteIndex = 0;
    /**
     * Read cursor into the map bytes while loadMapData parses them.
     */
    public int readPos = 0;
    public static int lastStage;
    public static final int panelHeight;
    public static int panelX;
    public static int panelY;
    /**
     * Top-left tile column and row that mapBuffer currently shows; scrollMapBuffer compares them
     * with the view to find the edge it must redraw.
     */
    public int lastScrollX;
    public int lastScrollY;
    /**
     * Four exit groups for the stage, each a list of linear tile indices x + y * mapCols built by
     * startStage from the exit tables.
     */
    public int[][] exitTiles;
    public int[] posArray;
    public byte animTick;
    public int animState;
    public Player bgmPlayer;
    /**
     * Off-screen copy of the visible tiles plus one extra row and column; loadMapData creates it
     * when missing and clearLevel drops it.
     */
    public Image mapBuffer;
    /**
     * Strip one tile row high, used by scrollMapBuffer to move rows of mapBuffer within itself.
     */
    public Image scrollBuffer;
    public Graphics backGraphics;
    public Graphics bufferGraphics;
    public int bufferX;
    public int bufferY;
    public boolean bufferDirty;
    public static int tickCount;
    public static final byte[] keyFrom;
    public static final byte[] keyTo;
    public int[] itemIds;
    public int[] itemCounts;
    public int listTop;
    public int listSize;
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
    public int portalStage;
    public int keyCooldown;
    public boolean busy;
    public boolean locked;
    public boolean introShown;
    public Image splashImage;
    public boolean soundOn;
    public boolean vibrationOn;
    public boolean showHelp;
    public static Image smallDigitsImage;
    public int introPhaseA;
    public int introPhaseB;
    public int introPhaseC;
    public int introPhaseD;
    public long lastFrameTime;
    private long startTime;
    private long elapsedTime;
    private int returnScreen;

	public String serverUrl = "http://portal.example/gamecms/go/page";
	/**
	 * 2 when the help page was opened from the system menu, so leaving the page returns to state
	 * 11 instead of the main menu.
	 */
	public int helpFromSystemMenu = 0;
	/**
	 * Size used by the prompts and the pause overlay, fixed at 240 by 320.
	 */
	public int promptWidth = 240;
	public int promptHeight = 320;
	public int frame;
	public static boolean gameCompleted;
	/**
	 * Wrapped lines of the current dialog, built by setState for states 33 and 34.
	 */
	private String[] dialogLines = null;
	/**
	 * Count of finished tasks; startStage compares it with per-stage thresholds to choose which
	 * sprites to spawn, and it is saved with the role.
	 */
	private int tasksDone = 0;

	/**
	 * Queued chapter text: 1 for the stage opening, 2 for task done, 3 for a closed exit;
	 * updateGame turns a non-zero value into state 33 and clears it.
	 */
	public static int pendingChapterText;
	public static String[] introLines;
	public static String[] helpLines;
	public static String statusText;
	public static int screenWidth;
	public static int screenHeight;

	public static Image[] kImages;

	public static int spriteCount;
	public static int effectCount;
	public static Effect[] effects;
	/**
	 * Id of the sprite the player last touched, set by canMove; values below 1 mean there is
	 * nothing for the fire key to act on.
	 */
	public int targetIndex;

	/**
	 * Frame counter for timed sequences; run() counts it from 0 to 500 and wraps, and setState
	 * resets it to 0.
	 */
	public static int frameTick;

	public boolean animationDone = false;
	public int dungeonLevel;
	/**
	 * Recomputed each play frame as entityCount minus the defeated sprites.
	 */
	public static int remainingEnemies;

	/**
	 * Exit group 0 for each stage, each entry two {x, y} tiles. Only the two listed tiles become
	 * exits, and {-1, -1} gives a negative index that no on-map tile matches.
	 */
	public final int[][][] firstExitTiles = {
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
	public final int[][][] secondExitTiles = {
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
	public final int[][][] thirdExitTiles = {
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
	public final int[][][] fourthExitTiles = {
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
	/**
	 * Destination stage for [stage][exit group]; -1 marks a group with no exit.
	 */
	public int[][] exitStages = {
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
	/**
	 * Arrival tile in the destination stage, indexed stageIndex * 4 + group; leaving stage 2
	 * through group 2 reads entry 10, {1, 31}.
	 */
	public final int[][] exitStartTiles = {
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
	/**
	 * Facing after arrival, indexed stageIndex * 2 + group by walkSteps; stage 2 with group 2
	 * reads entry 6, which is 1.
	 */
	public final byte[] exitDirections = {
			2,2,2,3,3,4,1,2,
			2,2,3,3,2,2,2,3,
			3,4,1,2,2,2,3,3,
		};

	/**
	 * Tile where centerOnTile puts the player when a stage loads.
	 */
	public int[] startTile;
	public int lastKey;

	/**
	 * Cell positions in the equipment panel: four equipped slots first, then three cells of the
	 * storage page.
	 */
	public int[] slotX = {68, 21, 67, 114, 45, 74, 103};
	public int[] slotY = {18, 48, 83, 46, 145, 145, 145};

	public int slotNameX = 72;
	public int slotNameY = 55;

	/**
	 * Item ids are 1-based and 0 means empty. There are four equipped slots indexed by body part
	 * (equipStats column 0), plus 36-slot storage and 36-slot inventory.
	 */
	public static byte[] equippedItems;
	public static byte[] storageItems;
	public static byte[] inventoryItems;

	public boolean mapVisible = true;
	public int textScrollY = 0;
	public int textScrollStep = -4;

	/**
	 * Handshake with the UI thread: paint sets it to 1 and run() spins until it sees it, so an
	 * update never starts before the previous paint has finished.
	 */
	public static int frameReady;

	/**
	 * Cleared by hideNotify; while it is false, paint draws the pause overlay and the next key
	 * press only sets it back.
	 */
	public boolean active = true;
	public Image popupImage = null;
	public boolean popupConfirmed = false;
	public boolean hasSaveData;
	public Image[] introFrames = new Image[5];
	public int imageCount = 5;
	/**
	 * End time of the splash screen, three seconds after construction.
	 */
	public long deadline;
	private long markTime = 0L;
	private long pauseTime = 0L;
	private int timeCounter = 0;

	/**
	 * Writes originX, frame and hasSaveData to record 1 of the store, or adds the record when the
	 * store is empty; any failure is only printed.
	 */
	private void saveRole() {
		try {
			RecordStore rs = RecordStore.openRecordStore("kof97", true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(originX);
			dos.writeInt(frame);
			dos.writeBoolean(hasSaveData);
			byte[] data = bos.toByteArray();

			// A new store numbers its first record 1, so setRecord(1) targets the record added on
			// an earlier save.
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

	/**
	 * Reads back the three values in the order saveRole writes them; with no record the fields
	 * keep their defaults.
	 */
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

	/**
	 * Loads the stored activation flag, fixes the screen at 240 by 320, prepares the item arrays
	 * and start tile, enters the splash state and starts the game thread.
	 */
	public GameCanvas() {
		owner = this;
		// Runs first so hasSaveData is set before any menu code reads it.
		loadRole();
		setFullScreenMode(true);
		// The screen size is fixed here, not read from the canvas.
		screenWidth = 240;
		screenHeight = 320;
		centerY = screenHeight;
		startTile = new int[2];
		startTile[0] = 16;
		startTile[1] = 14;
		startDirection = 3;
		equippedItems = new byte[4];
		storageItems = new byte[36];
		inventoryItems = new byte[36];
		deadline = System.currentTimeMillis() + 3000L;
		// Splash state; paint shows the splash until deadline and then moves on to the menu load.
		state = 60;
		// The sprite and effect arrays are static, so they are cleared here for this instance.
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}
		for (int i = 0; i < effects.length; i++) {
			effects[i] = null;
		}
		frameDelayMs = 80;
		// Started last, because run() reads state and frameDelayMs on its first frame.
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Two-page exit prompt over popupImage. Before popupConfirmed it shows the question with the
	 * left and right labels; after it, it shows the follow-up text with its own labels.
	 */
	private void drawExitPrompt(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, this.promptWidth, this.promptHeight);
		g.drawImage(this.popupImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x00FFFFFF);
		if (!this.popupConfirmed) {
			g.drawString("退出游戏", this.promptWidth >> 1, this.promptHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString("是", 0, this.promptHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("否", this.promptWidth, this.promptHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
			return;
		}
		g.drawString("更多精彩游戏", this.promptWidth >> 1, this.promptHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("尽在游戏频道", this.promptWidth >> 1, (this.promptHeight >> 1) + 25, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("确定", 0, this.promptHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("退出", this.promptWidth, this.promptHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Key -6 matches the left label and -7 the right one. On the first page -6 turns to the second
	 * page and -7 goes back to the main menu; on the second page -6 asks the platform to open
	 * serverUrl before quitting, and -7 just quits.
	 */
	private void handleExitPrompt(int key) {
		if (this.popupConfirmed) {
			if (key == -6) {
				try {
					iApp.instance.platformRequest(this.serverUrl);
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

	/**
	 * One-page version of the exit prompt, answered through handleVisitPrompt.
	 */
	private void drawVisitPrompt(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, this.promptWidth, this.promptHeight);
		g.drawImage(this.popupImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x00FFFFFF);
		g.drawString("你确认要访问", this.promptWidth >> 1, this.promptHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("游戏频道？", this.promptWidth >> 1, (this.promptHeight >> 1) + 25, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("是", 0, this.promptHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("否", this.promptWidth, this.promptHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * -6 asks the platform to open serverUrl and then quits even if the request throws; -7 drops
	 * the popup image and returns to the main menu.
	 */
	private void handleVisitPrompt(int key) {
		if (key == -6) {
			try {
				iApp.instance.platformRequest(this.serverUrl);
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

	/**
	 * Yes/no prompt for state 97, answered through handleResetPrompt.
	 */
	private void drawReturnPrompt(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, this.promptWidth, this.promptHeight);
		g.setColor(0x00FFFFFF);
		g.drawString("你确认要返", this.promptWidth >> 1, this.promptHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("回主菜单？", this.promptWidth >> 1, (this.promptHeight >> 1) + 25, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("是", 0, this.promptHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("否", this.promptWidth, this.promptHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * -6 wipes the item arrays and the level, including the player, then reloads the menu through
	 * state 31; -7 goes back to the system menu without touching frameTick.
	 */
	private void handleResetPrompt(int key) {
		if (key == -6) {
			equippedItems = new byte[4];
			storageItems = new byte[36];
			inventoryItems = new byte[36];
			clearLevel(true);
			setState((byte) 31);
		}
		if (key == -7) {
			state = 11;
		}
	}

	public final void showNotify() {
	}

	/**
	 * Pauses the game and runs keyReleased so held direction flags do not stay set while the
	 * canvas is hidden.
	 */
	public final void hideNotify() {
		this.active = false;
		keyReleased(this.lastKey);
	}

	/**
	 * Normalises a raw key code. In softKeyMode 1 it takes the absolute value and looks it up in
	 * keyFrom/keyTo, which are empty here; after that, -11 becomes -7.
	 */
	private static int mapKey(int key) {
		if (softKeyMode == 1) {
			key = Math.abs(key);
			for (int i = 0; i < keyFrom.length; i++) {
				if (key == keyFrom[i]) {
					return keyTo[i];
				}
			}
		}
		if (key == -11) {
			return -7;
		}
		return key;
	}

	/**
	 * Builds the looping music player from /bg.mid but does not start it; on any failure bgmPlayer
	 * stays null.
	 */
	private void startBgm() {
		try {
			InputStream stream = "0".getClass().getResourceAsStream("/bg.mid");
			this.bgmPlayer = Manager.createPlayer(stream, "audio/midi");
			this.bgmPlayer.realize();
			// -1 loops the clip without end.
			this.bgmPlayer.setLoopCount(-1);
			this.bgmPlayer.prefetch();
		} catch (Exception e) {
		}
	}

	/**
	 * Starts the music when musicOn is set. run() calls this on every title frame; starting a
	 * Player that is already started returns at once, and a null player or a start failure is
	 * swallowed.
	 */
	private void resumeBgm() {
		if (musicOn == 0) {
			return;
		}
		try {
			this.bgmPlayer.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Stops a playing player, then frees and closes it and drops the reference.
	 */
	public final void stopBgm() {
		if (this.bgmPlayer != null) {
			try {
				if (this.bgmPlayer.getState() == Player.STARTED) {
					this.bgmPlayer.stop();
				}
			} catch (Exception e) {
			}
			this.bgmPlayer.deallocate();
			this.bgmPlayer.close();
			this.bgmPlayer = null;
		}
	}

	/**
	 * Stores musicOn as a one-byte record, replacing record 1 when it exists.
	 */
	public static void saveSound() {
		byte[] buffer = new byte[1];
		buffer[0] = musicOn;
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
		// These resets run on every call of the staged load, not only on its first frame.
		pendingChapterText = 0;
		mapOffsetX = 0;
		mapOffsetY = 0;
		taskComplete = false;
		tasksDone = 0;
		gameCompleted = false;
		introLines = wrapText(introTexts[0], screenWidth - 20);
		helpLines = wrapText(introTexts[1], screenWidth - 20);
		// One step per frame, keyed by frameTick, which setState(31) reset: ticks below 3 load the
		// background, tick 3 the menu button, ticks 4 to 10 the seven panel pieces, tick 14 the
		// saved-role check, ticks 16 and 19 the story pictures, and tick 20 or later ends the
		// load.
		if (frameTick < 3) {
			cpImage = null;
			backgrounds = new Image[1];
			for (int i = 0; i < backgrounds.length; i++) {
				backgrounds[i] = loadImage("/menu/m" + i + ".png");
			}
		} else if (frameTick == 3) {
			buttonImages = new Image[1];
			buttonImages[0] = loadImage("/menu/menu0.png");
		} else if (frameTick == 4) {
			// The array is created at tick 4 and filled with one image per tick up to tick 10;
			// these are the pieces drawTiledPanel uses.
			kImages = new Image[7];
			if (kImages[0] == null) {
				kImages[0] = loadImage("/ui/k0.png");
			}
		} else if (frameTick == 5) {
			if (kImages[1] == null) {
				kImages[1] = loadImage("/ui/k1.png");
			}
		} else if (frameTick == 6) {
			if (kImages[2] == null) {
				kImages[2] = loadImage("/ui/k2.png");
			}
		} else if (frameTick == 7) {
			if (kImages[3] == null) {
				kImages[3] = loadImage("/ui/k3.png");
			}
		} else if (frameTick == 8) {
			if (kImages[4] == null) {
				kImages[4] = loadImage("/ui/k4.png");
			}
		} else if (frameTick == 9) {
			if (kImages[5] == null) {
				kImages[5] = loadImage("/ui/k5.png");
			}
		} else if (frameTick == 10) {
			if (kImages[6] == null) {
				kImages[6] = loadImage("/ui/k6.png");
			}
		} else if (frameTick == 14) {
			// Resets the panel animation so the next drawAnimatedPanel opens from zero.
			animationDone = false;
			for (int i = 0; i < panelOpenSize.length; i++) {
				panelOpenSize[i] = 0;
			}
			loadRoleFlag();
		} else if (frameTick == 16) {
			backImage = loadImage("/sence/back.png");
		} else if (frameTick == 19) {
			iconImage = loadImage("/sence/now.png");
		} else if (frameTick >= 20) {
			// The loading pictures are released once the menu is ready, and state 2 shows the
			// title; drawMenuLoading reaches full height at tick 19, one tick earlier.
			loadIcon = null;
			loadIcon2 = null;
			loadingImage = null;
			state = 2;
		}
	}

	/**
	 * hasSavedRole tells the main menu whether the continue entry can load a role record.
	 */
	private void loadRoleFlag() {
		try {
			RecordStore rs = RecordStore.openRecordStore("ROLE", true);
			if (rs.getNumRecords() > 0)
				hasSavedRole = true;
			else
				hasSavedRole = false;
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Switches screen, resets frameTick and prepares what the new state draws. State 33 needs
	 * pendingChapterText still between 1 and 3, and state 34 needs targetIndex to name a live
	 * sprite.
	 */
	void setState(byte s) {
		state = s;
		frameTick = 0;
		switch (state) {
			case 0:
				loadIcon = null;
				loadIcon2 = null;
				loadingImage = null;
				break;
			case 31:
				System.out.println("当前状态：state =STATE_MENULOAD");
				// The loading pictures are loaded only if missing, because drawMenuLoading draws
				// them from the next paint on.
				if (loadIcon == null) {
					loadIcon = loadImage("/loadIcon.png");
				}
				if (loadIcon2 == null) {
					loadIcon2 = loadImage("/loadIcon2.png");
				}
				if (loadingImage == null) {
					loadingImage = loadImage("/load.png");
				}
				break;
			case 32:
				storyTick = 0;
				break;
			case 33:
				// The text comes from chapterTexts[stageIndex][pendingChapterText - 1], wrapped 50
				// pixels narrower than the screen, and the typewriter restarts at the first
				// character.
				dialogLines = wrapText(chapterTexts[stageIndex][pendingChapterText - 1], screenWidth - 50);
				System.out.println("keyIndex = " + stageIndex);
				System.out.println("fstate = " + (pendingChapterText - 1));
				pageLine = lineIndex = charIndex = 0;
				pageTyped = false;
				break;
			case 34:
				Sprite target = findSpriteById(targetIndex);
				// Signs use the sprite type offset by 11, so type 12 reads signTexts[1].
				dialogLines = wrapText(signTexts[target.type - 11], screenWidth - 50);
				pageLine = lineIndex = charIndex = 0;
				pageTyped = false;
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
		// Timed load for state 1: music is turned off and prepared at tick 4, the picture loads at
		// ticks 5 and 30, and after tick 50 the music prompt (state 0) follows.
		if (frameTick == 4) {
			musicOn = 0;
			startBgm();
		} else if (frameTick == 5) {
			cpImage = loadImage("/menu/cp.png");
		} else if (frameTick == 30) {
			cpImage = loadImage("/menu/cp.png");
		} else if (frameTick > 50) {
			setState((byte) 0);
		}
	}

	private void updateGame() {
		// The opening text waits for a key press. setState must read pendingChapterText before the
		// next line clears it.
		if (anyKeyPressed && pendingChapterText == 1) {
			setState((byte) 33);
			pendingChapterText = 0;
		}
		// Task-done text. On stage 8 it also marks the game finished, which sends the end of that
		// dialog to the completion banner.
		if (pendingChapterText == 2) {
			setState((byte) 33);
			pendingChapterText = 0;
			if (stageIndex == 8) {
				gameCompleted = true;
			}
		}
		// Exit-closed text, queued by walkSteps.
		if (pendingChapterText == 3) {
			setState((byte) 33);
			pendingChapterText = 0;
		}
		// Movement runs before any AI, so enemies react to the player's new position.
		handleMovement(1);
		// Recounted from scratch each frame: start from the spawned total and subtract every
		// sprite whose defeated flag is set.
		remainingEnemies = entityCount;
		for (int k = 0; k < spriteCount; k++) {
			// On stages 0 to 4 and 7 the task completes once: zero remaining queues the task-done
			// text and raises tasksDone. Stage 8 does the same without raising tasksDone, and
			// stages 5 and 6 have no task check here.
			if (stageIndex < 5 || stageIndex == 7) {
				if (sprites[k].defeated) remainingEnemies--;
				if (remainingEnemies == 0 && !taskComplete) {
					pendingChapterText = 2;
					taskComplete = true;
					tasksDone++;
				}
			}
			if (stageIndex == 8) {
				if (sprites[k].defeated) remainingEnemies--;
				if (remainingEnemies == 0 && !taskComplete) {
					pendingChapterText = 2;
					taskComplete = true;
				}
			}
			// Only live sprites inside the view take hits or think.
			if (!sprites[k].defeated && isOnScreen(sprites[k])) {
				if (sprites[k].type > 0) {
					for (int m = 0; m < effectCount; m++) {
						if (effects[m] != null) {
							// Weapon matchup: weapon 0 hits types 2 and 3 well, weapon 1 hits
							// types 1 and 5, weapon 2 hits types 4 and 6, and types 7 to 10 are
							// hit well by any weapon but 2. Every other pairing takes the weak
							// hit.
							if (Sprite.weapon == 0 && (sprites[k].type == 2 || sprites[k].type == 3)
									|| Sprite.weapon == 1 && (sprites[k].type == 1 || sprites[k].type == 5)
									|| Sprite.weapon == 2 && (sprites[k].type == 4 || sprites[k].type == 6)
									|| Sprite.weapon != 2 && (sprites[k].type == 7 || sprites[k].type == 8 || sprites[k].type == 9 || sprites[k].type == 10)) {
								effects[m].hitEffectively(sprites[k]);
							} else {
								effects[m].hitWeakly(sprites[k]);
							}
						}
					}
				}
				// Type 0 is the player, so effects test their hits on the hero here.
				if (sprites[k].type == 0) {
					for (int m = 0; m < effectCount; m++) {
						if (effects[m] != null) {
							effects[m].hitHero(sprites[k]);
						}
					}
				}
				// Types 1 to 10 and type 17 think on even frames only; types 21 to 23 below think
				// every frame.
				if (sprites[k].type != 0 && (sprites[k].type < 11 || sprites[k].type == 17) && frameTick % 2 == 0) {
					updateEnemy(sprites[k]);
				}
				if (sprites[k].type == 21) {
					updateLargeEnemy(sprites[k]);
				}
				if (sprites[k].type == 22) {
					updateBoss(sprites[k]);
				}
				if (sprites[k].type == 23) {
					updateFinalBoss(sprites[k]);
				}
			}
		}
		// Finished effects free their slot for addEffect, and the others advance one step, after
		// the hit tests above.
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

	/**
	 * Types one character per frame. At the end of a line it moves to the page's second line if
	 * there is one, otherwise it marks the page typed. With lines "abc" and "de", charIndex climbs
	 * to 3, pageLine becomes 1 and charIndex climbs to 2, then pageLine tries 2, falls back to 1
	 * and pageTyped is set.
	 */
	private void updateDialog() {
		// charIndex stops at the line length, the largest value drawDialogBox's substring accepts.
		if (charIndex <= dialogLines[lineIndex + pageLine].length() - 1) {
			charIndex++;
			return;
		}
		pageLine = pageLine + 1;
		if (pageLine <= 1 && lineIndex + pageLine <= dialogLines.length - 1) {
			charIndex = 0;
			return;
		}
		pageLine = pageLine - 1;
		pageTyped = true;
	}

	// ==================== 主循环 ====================

	public final void run() {
		// The frame loop, which runs for the life of the thread.
		while (true) {
			long startTime = System.currentTimeMillis();
			// frameTick counts from 0 to 500 and then restarts at 0.
			if (frameTick < 500) {
				frameTick++;
			} else {
				frameTick = 0;
			}
			totalTicks++;
			// Keys are handled before the per-state update, so a screen entered by a key gets its
			// first update in the same frame.
			updateState();
			// The activation call runs here on the game thread. Its result becomes hasSaveData and
			// is stored by saveRole; on success a new game starts at tile (1, 28) through the
			// story, otherwise the main menu returns.
			if (saveRequested) {
				hasSaveData = ActivationService.getInstance().activate(iApp.instance, owner, 4, "游戏激活", 0);
				saveRole();
				if (hasSaveData) {
					buttonImages = null;
					backgrounds = null;
					stageIndex = 0;
					dungeonLevel = 0;
					hasSave = false;
					startTile = new int[2];
					startTile[0] = 1;
					startTile[1] = 28;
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
					spawnComboAttacks();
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

			// Drops panels that have finished closing.
			updateWindows();

			repaint();
			// 等待绘制完成
			while (frameReady == 0) {
				Thread.yield();
			}
			frameReady = 0;
			// Pads the frame with yields until frameDelayMs has passed since this iteration began,
			// measured with the local startTime, not the field.
			while ((System.currentTimeMillis() - startTime) < frameDelayMs) {
				Thread.yield();
			}
		}
	}

	public int rmsNum = 0;

	public static ResourcePack mapFile;

	public static Image weaponIcons;

	public static Sprite player;

	public static Sprite[] sprites;

	public int mapRows;

	public static byte imageCacheSize;

	public static String[] imageCachePaths;

	public static Image[] imageCache;

	public int score;

	public byte startDirection;

	public boolean keyTriggered;

	public static byte[] storagePage;

	public static byte[] inventoryPage;

	public static byte[] shopPage;

	public boolean firstLoad = true;

	/**
	 * Reads the role record in the same order saveRoleRecord writes it. player must exist, and the
	 * item arrays must be at least as long as the stored counts (4, 36 and 36 when written).
	 */
	private void loadRoleRecord() {
		try {
			RecordStore table = RecordStore.openRecordStore("ROLE", true);
			if (table.getNumRecords() > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(table.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				score = dis.readInt();
				dungeonLevel = dis.readInt();
				hasSave = dis.readBoolean();
				stageIndex = dis.readInt();
				difficulty = dis.readInt();
				startTile = new int[2];
				// The arrival tile is not saved; each stage restarts at a fixed tile instead.
				switch (stageIndex) {
				case 0:
					startTile[0] = 1;
					startTile[1] = 27;
					break;
				case 1:
					startTile[0] = 13;
					startTile[1] = 5;
					break;
				case 2:
					startTile[0] = 12;
					startTile[1] = 3;
					break;
				case 3:
					startTile[0] = 3;
					startTile[1] = 31;
					break;
				case 4:
					startTile[0] = 9;
					startTile[1] = 3;
					break;
				case 5:
					startTile[0] = 3;
					startTile[1] = 35;
					break;
				case 6:
					startTile[0] = 7;
					startTile[1] = 34;
					break;
				case 7:
					startTile[0] = 15;
					startTile[1] = 3;
					break;
				case 8:
					startTile[0] = 11;
					startTile[1] = 5;
					break;
				default:
					break;
				}
				player.money = dis.readInt();
				player.level = dis.readInt();
				player.exp = dis.readInt();
				player.levelStartExp = dis.readInt();
				player.health = dis.readInt();
				player.maxHealth = dis.readInt();
				pendingChapterText = dis.readInt();
				tasksDone = dis.readInt();
				taskComplete = dis.readBoolean();
				gameCompleted = dis.readBoolean();
				player.attackPow = dis.readInt();
				player.defense = dis.readInt();
				// Each item array is stored as its length followed by its bytes.
				int size = dis.readInt();
				for (int i = 0; i < size; i++) {
					equippedItems[i] = dis.readByte();
				}
				size = dis.readInt();
				for (int i = 0; i < size; i++) {
					storageItems[i] = dis.readByte();
				}
				size = dis.readInt();
				for (int i = 0; i < size; i++) {
					inventoryItems[i] = dis.readByte();
				}
				dis.close();
				bais.close();
			}
			table.closeRecordStore();
		} catch (Exception e2) {
			System.out.println("Can't load Role RMS");
		}
	}

	/**
	 * Serialises score, dungeon level, the save flag, stage, difficulty, player stats, task state
	 * and the three item arrays into record 1 of the role store; paint calls it in state 29.
	 */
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
			dos.writeInt(player.money);
			dos.writeInt(player.level);
			dos.writeInt(player.exp);
			dos.writeInt(player.levelStartExp);
			dos.writeInt(player.health);
			dos.writeInt(player.maxHealth);
			dos.writeInt(pendingChapterText);
			dos.writeInt(tasksDone);
			dos.writeBoolean(taskComplete);
			dos.writeBoolean(gameCompleted);
			dos.writeInt(player.attackPow);
			dos.writeInt(player.defense);
			// The length prefixes tell loadRoleRecord how many bytes to read for each array.
			dos.writeInt(equippedItems.length);
			for (int i = 0; i < equippedItems.length; i++) {
				dos.writeByte(equippedItems[i]);
			}
			dos.writeInt(storageItems.length);
			for (int i = 0; i < storageItems.length; i++) {
				dos.writeByte(storageItems[i]);
			}
			dos.writeInt(inventoryItems.length);
			for (int i = 0; i < inventoryItems.length; i++) {
				dos.writeByte(inventoryItems[i]);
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

	/**
	 * Loads a stage synchronously while painting a progress bar: map pack and tiles, HUD and panel
	 * images, the player's start position, the stage's sprites, the exit indices, then play state.
	 * With loadSave it reads the role record first.
	 */
	private void startStage(boolean loadSave) {
		Sprite.shieldActive = false;
		Sprite.attacking = false;
		// State 9 makes paint draw the loading bar while the steps below run.
		state = 9;
		entityCount = 0;
		storyTick = 0;
		// Keys are ignored until the load finishes at the end of this method.
		inputBlocked = true;
		loadProgress = 0;
		chaseCounter = 0;
		if (loadIcon == null) {
			loadIcon = loadImage("/loadIcon.png");
		}
		if (loadIcon2 == null) {
			loadIcon2 = loadImage("/loadIcon2.png");
		}
		if (loadingImage == null) {
			loadingImage = loadImage("/load.png");
		}
		// repaintNow paints at once, so each loadProgress step shows even though this method holds
		// its caller until it returns.
		repaintNow();
		loadProgress = 1;
		repaintNow();
		messageLines = null;
		System.gc();
		loadProgress = 2;
		repaintNow();
		// The player survives stage changes; clearLevel(true) drops it, so a new player starts at
		// tier 1.
		if (player == null) {
			player = new Sprite(0, 0);
			player.tier = 1;
		}
		mapOffsetY = 0;
		mapOffsetX = 0;
		loadProgress = 3;
		repaintNow();
		// A fresh start empties the item arrays only on the very first load; later loads keep what
		// the player carries, and a saved game overwrites them from the record.
		if (!loadSave) {
			if (firstLoad) {
				equippedItems = new byte[4];
				storageItems = new byte[36];
				inventoryItems = new byte[36];
			}
		} else {
			loadRoleRecord();
		}
		showMessage("");
		// Stages share packs: stages 1 and 2 use pack 1, stages 3 and 4 pack 2, stages 6 to 8 pack
		// 4. loadMapFile must run before loadMapData, which reads from mapFile.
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
		repaintNow();
		// Each stage pairs its own map layout with the tile sheet of its pack.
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
		repaintNow();
		// HUD and panel images are reloaded for every stage because clearLevel releases many of
		// them.
		menuBarImages = new Image[1];
		for (int i = 0; i < menuBarImages.length; i++) {
			menuBarImages[i] = loadImage("/ui/m" + i + "1.png");
		}
		hudImages = new Image[2];
		hudImages[0] = loadImage("/ui/hp0.png");
		hudImages[1] = loadImage("/ui/hp1.png");
		weaponIcons = loadImage("/ui/wq.png");
		barImages = new Image[2];
		barImages[0] = loadImage("/ui/b0.png");
		barImages[1] = loadImage("/ui/b1.png");
		weaponChangeImage = loadImage("/title.png");
		loadProgress = 6;
		panelImages = loadPanelImages();
		digitsImage = loadImage("/ui/number.png");
		bigDigitsImage = loadImage("/ui/number1.png");

		smallDigitsImage = loadImage("/ui/snum.png");// 数字
		roleImage = loadImage("/ui/role.png");

		loadProgress = 7;
		equipIcons = loadImage("/equipImg.png");
		background = loadImage("/ui/dao.png");

		itemIcons = loadImage("/arm.png");
		loadProgress = 8;
		shopIcons = itemIcons;
		boxImages = new Image[1];
		boxIndexImages = new Image[1];

		boxImages[0] = loadImage("/ui/box1.png");
		framedBoxImage = loadImage("/ui/box1.png");
		boxIndexImages[0] = loadImage("/ui/boxIndex1.png");
		loadProgress = 9;
		// Needs the map size from loadMapData, so it runs after the map is read.
		centerOnTile(startTile[0], startTile[1]);
		player.setDirection(startDirection);
		loadProgress = 10;

		repaintNow();
		// Stage 0 spawns types 1 and 2 from ground codes 1 and 2 on its first visit, and later the
		// dialog sprites, types 11 to 13, from codes 3 to 5; every spawn is counted in
		// entityCount.
		if (stageIndex == 0) {
			if (tasksDone == 0) {
				pendingChapterText = 1;
				taskComplete = false;
				for (int x = 0; x < mapCols; x++) {
					for (int y = 0; y < mapRows; y++) {
						if (groundTiles[x][y] == 1 || groundTiles[x][y] == 2) {
							// (nextInt() >>> 1) is never negative, so % 4 + 1 gives a facing from
							// 1 to 4.
							spawnSprite(groundTiles[x][y], (random.nextInt() >>> 1) % 4 + 1, x, y);
							entityCount++;
						}
					}
				}
			} else {
				for (int x = 0; x < mapCols; x++) {
					for (int y = 0; y < mapRows; y++) {
						if (groundTiles[x][y] == 3 || groundTiles[x][y] == 4 || groundTiles[x][y] == 5) {
							spawnSprite(groundTiles[x][y] + 8, 1, x, y);
							entityCount++;
						}
					}
				}
			}
		}

		// Until two tasks are done, object codes 25 and 26 spawn types 1 and 2; after that, each
		// code 42 spawns a type 13 sprite.
		if (stageIndex == 1) {
			if (tasksDone < 2) {
				pendingChapterText = 1;
				taskComplete = false;
				for (int x = 0; x < mapCols; x++) {
					for (int y = 0; y < mapRows; y++) {
						if (objectTiles[x][y] == 25 || objectTiles[x][y] == 26) {
							spawnSprite(objectTiles[x][y] - 24, (random.nextInt() >>> 1) % 4 + 1, x, y);
							entityCount++;
						}
					}
				}
			} else {
				for (int x = 0; x < mapCols; x++) {
					for (int y = 0; y < mapRows; y++) {
						if (objectTiles[x][y] == 42) {
							spawnSprite(13, 1, x, y);
							entityCount++;
						}
					}
				}
			}
		}

		loadProgress = 11;

		// Boss stages (2, 4, 7 and 8) place one enemy at tile (10, 10) while the task count is
		// below their threshold, and spawn nothing once it is reached.
		if (stageIndex == 2) {
			if (tasksDone < 3) {
				pendingChapterText = 1;
				taskComplete = false;
				spawnSprite(7, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
				entityCount++;
			}
		}

		// Stage 3 spawns types 3 and 4 from object codes 30 and 37 until four tasks are done, then
		// a type 13 sprite at each code 35.
		if (stageIndex == 3) {
			if (tasksDone < 4) {
				pendingChapterText = 1;
				taskComplete = false;
				for (int x = 0; x < mapCols; x++) {
					for (int y = 0; y < mapRows; y++) {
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
					for (int y = 0; y < mapRows; y++) {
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
			if (tasksDone < 5) {
				pendingChapterText = 1;
				taskComplete = false;
				spawnSprite(8, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
				entityCount++;
			}
		}

		// Stages 5 and 6 spawn their enemies on every load, from object codes 35 and 42 or ground
		// codes 1 and 2, with no task threshold.
		if (stageIndex == 5) {
			for (int x = 0; x < mapCols; x++) {
				for (int y = 0; y < mapRows; y++) {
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
				for (int y = 0; y < mapRows; y++) {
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
			if (tasksDone < 6) {
				pendingChapterText = 1;
				taskComplete = false;
				spawnSprite(9, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
				entityCount++;
			}
		}

		if (stageIndex == 8) {
			if (tasksDone < 7) {
				pendingChapterText = 1;
				taskComplete = false;
				spawnSprite(10, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
				entityCount++;
			}
		}

		loadProgress = 13;

		repaintNow();
		// Arriving through a portal puts the return portal two tiles left of the start; it is not
		// counted in entityCount.
		if (viaPortal && portalStage >= 1) {
			spawnSprite(17, 1, startTile[0] - 2, startTile[1]);
		}

		loadProgress = 14;

		repaintNow();
		// Each exit endpoint becomes a linear index x + y * mapCols, the same form walkSteps
		// computes for the player's tile; with 40 columns, {29, 22} becomes 909.
		exitTiles = new int[4][];
		exitTiles[0] = new int[firstExitTiles[stageIndex].length];
		for (int i = 0; i < exitTiles[0].length; i++) {
			exitTiles[0][i] = firstExitTiles[stageIndex][i][0] + firstExitTiles[stageIndex][i][1] * mapCols;
		}

		loadProgress = 15;

		repaintNow();
		exitTiles[1] = new int[secondExitTiles[stageIndex].length];
		for (int i = 0; i < exitTiles[1].length; i++) {
			exitTiles[1][i] = secondExitTiles[stageIndex][i][0] + secondExitTiles[stageIndex][i][1] * mapCols;
		}

		exitTiles[2] = new int[thirdExitTiles[stageIndex].length];
		for (int i = 0; i < exitTiles[2].length; i++) {
			exitTiles[2][i] = thirdExitTiles[stageIndex][i][0] + thirdExitTiles[stageIndex][i][1] * mapCols;
		}

		exitTiles[3] = new int[fourthExitTiles[stageIndex].length];
		for (int i = 0; i < exitTiles[3].length; i++) {
			exitTiles[3][i] = fourthExitTiles[stageIndex][i][0] + fourthExitTiles[stageIndex][i][1] * mapCols;
		}

		// resetFlags switches to play state 6.
		resetFlags();

		loadProgress = 16;

		loadIcon = null;

		loadIcon2 = null;

		loadingImage = null;

		// The pack is only needed while loading, so it is released here.
		mapFile.release();
		mapFile = null;
		System.gc();
		// The page arrays are created once; the menus reallocate them at the size each screen
		// needs.
		if (firstLoad) {
			storagePage = new byte[3];
			inventoryPage = new byte[9];
			shopPage = new byte[6];
			firstLoad = false;
		}
		loadProgress = 17;

		loadProgress = 18;

		loadProgress = 19;

		loadProgress = 20;

		repaintNow();

		// Keys are accepted again only after the whole stage is ready.
		inputBlocked = false;
	}

	/**
	 * Clears the first spriteCount sprite slots and replaces the image cache arrays with empty
	 * ones of imageCacheSize entries.
	 */
	private static void clearImageCache() {
		for (int i = 0; i < spriteCount; i++)
			sprites[i] = null;

		imageCachePaths = null;
		imageCache = null;
		System.gc();
		imageCachePaths = new String[imageCacheSize];
		imageCache = new Image[imageCacheSize];
		imageCacheCount = 0;
	}

	/**
	 * Returns the cached image for path, loading and appending it on a miss; the cache has room
	 * for imageCacheSize (32) distinct paths between clears.
	 */
	public static Image loadCachedImage(String path) {
		int foundIndex = -1;
		for (int i = 0; i < imageCacheCount; i++) {
			if (path.compareTo(imageCachePaths[i]) == 0) {
				foundIndex = i;
				break;
			}
		}
		if (foundIndex == -1) {
			imageCachePaths[imageCacheCount] = path;
			imageCache[imageCacheCount] = loadImage(path);
			imageCacheCount++;
			return imageCache[imageCacheCount - 1];
		} else {
			return imageCache[foundIndex];
		}
	}

	private static void collectGarbage() {
		System.gc();
	}

	/**
	 * Frees effects, the tile sheet and cached images, then opens the pack into mapFile.
	 */
	private void loadMapFile(String path) {
		releaseTiles();
		clearImageCache();
		System.gc();
		mapFile = new ResourcePack(path);
	}

	/**
	 * Parses a map from mapFile: four header bytes (columns, rows, cell width, cell height), then
	 * one ground byte and one object byte per cell, row by row, so a 40 by 40 map is 4 + 3200
	 * bytes. It also makes the player sprite 0 and sizes the view.
	 */
	private boolean loadMapData(String mapPath, String imagePath) {
		mapOffsetY = 0;
		mapOffsetX = 0;
		mapNeedsRedraw = true;
		clearImageCache();
		System.gc();

		lastSpriteIndex = 0;
		// The player takes the next sprite slot, which is slot 0 after clearLevel; canMove treats
		// slot 0 as the player.
		sprites[spriteCount++] = player;
		player.reset();
		readPos = 0;
		loadMapImage(imagePath);
		byte[] data = mapFile.get(mapPath);
		// Header values are signed bytes, so a map size above 127 cannot be stored.
		mapCols = data[readPos++];
		mapRows = data[readPos++];
		cellWidth = data[readPos++];
		cellHeight = data[readPos++];
		groundTiles = new byte[mapCols][mapRows];
		objectTiles = new byte[mapCols][mapRows];
		for (int row = 0; row < mapRows; row++)
			for (int col = 0; col < mapCols; col++) {
				groundTiles[col][row] = data[readPos++];
				objectTiles[col][row] = data[readPos++];
			}
		// Visible cells are rounded up: 240 / 16 = 15 becomes 16 columns and 320 / 16 = 20 becomes
		// 21 rows.
		if (screenWidth / cellWidth == 0)
			viewCols = screenWidth / cellWidth;
		else
			viewCols = screenWidth / cellWidth + 1;
		if (screenHeight / cellHeight == 0)
			viewRows = screenHeight / cellHeight;
		else
			viewRows = screenHeight / cellHeight + 1;
		// Buffers use 16-pixel cells, so with the numbers above mapBuffer is 17 by 22 tiles, 272
		// by 352 pixels; both buffers are created only when missing.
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

	/**
	 * Drops live effects and the tile sheet so the next load has memory free.
	 */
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

	/**
	 * Folds arrows and keypad digits into -1 up, -2 down, -3 left, -4 right, -5 fire (which -6
	 * joins) and -7 back; any other key, star included, comes out as -1, the same as up.
	 */
	public static int mapKeyCode(int keyCode) {
		int mappedKey = -1;
		switch (keyCode) {
		case -1:
		case KEY_NUM2:
			mappedKey = -1;
			break;

		case -2:
		case KEY_NUM8:
			mappedKey = -2;
			break;

		case -3:
		case KEY_NUM4:
			mappedKey = -3;
			break;

		case -4:
		case KEY_NUM6:
			mappedKey = -4;
			break;

		case -5:
		case -6:
		case KEY_NUM5:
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

	/**
	 * Only records the key; run() handles it on the game thread, so when several keys are pressed
	 * within one frame, only the last lastKey is acted on.
	 */
	public final void keyPressed(int keyCode) {
		// The first press after hideNotify only resumes the game and is not handled.
		if (!active) {
			active = true;
		} else {
			if (inputBlocked) {
				return;
			}
			keyTriggered = true;

			anyKeyPressed = true;

			lastKey = mapKey(keyCode);

		}
	}
  public static final String[] stageGoals;
  public static final String[] helpTexts;
  public static final String[] shopTitles;
  /**
   * Set when the same direction is pressed twice within 300 ms; handleMovement then adds a dash
   * step, and keyReleased clears it unless the shield is up.
   */
  public static boolean doubleTap;
  public static boolean leftKeyHeld;
  public static boolean rightKeyHeld;
  /**
   * 1 when music is on; chosen at the music prompt and stored by saveSound.
   */
  public static byte musicOn;
  /**
   * Tab 1 to 4, cycled in play by keys 1 and 7.
   */
  public int selectedTab = 1;
  public boolean weaponChanged = false;
  /**
   * Time of the last press of each direction: 0 up, 1 down, 2 left, 3 right.
   */
  public long[] lastKeyTimes = new long[4];
  public int menuCursor = 0;
  /**
   * Size of the current popup or detail box, set by the code that opens it and used by paint to
   * centre the box.
   */
  public static int boxWidth;
  public static int boxHeight;
  public MenuPanel mainWindow;
  public MenuPanel menuBar;
  public MenuPanel statusPanel;
  public MenuPanel equipPanel;
  public MenuPanel bagPanel;
  public MenuPanel shopPanel;
  public MenuPanel questPanel;
  /**
   * Equipment screen cursor: rows 0 to 3 are the equipped slots, and 4 means the storage row.
   */
  public static int selectedRow;
  /**
   * Absolute storage index, 0 to 35, selected on the storage row.
   */
  public static int scrollRow;
  /**
   * First storage index shown in the three-cell storage page, 0 to 33.
   */
  public static int pageOffset;
  /**
   * First visible bag row; the bag shows three rows of three, and gridBase * 3 is the first index
   * shown.
   */
  public static int gridBase;
  /**
   * Absolute bag index, 0 to 35.
   */
  public static int gridSelected;
  /**
   * Selected button in a detail box: 0 for the first action, 1 for cancel.
   */
  public static int confirmChoice;
  /**
   * Left-grid shop paging: cellIndex is an absolute item index and cellPage the first visible row
   * of two cells; shopCellIndex and shopCellPage do the same for the right grid.
   */
  public static int cellPage;
  public static int shopCellIndex;
  public static int shopCellPage;

  // Dispatches the pending key press according to the current screen state.
  private void updateState() {
    // keyTriggered is cleared only after a key is handled, so a press flagged while inputBlocked
    // waits until the block ends.
    if (keyTriggered && !inputBlocked) {
      switch (state) {
        // Music prompt: -7 sets musicOn to 0 and -6 sets it to 1, and both continue to the menu
        // load.
        case 0:
          switch (lastKey) {
            case -7:
              musicOn = 0;
              setState((byte) 31);
              break;
            case -6:
              musicOn = 1;
              setState((byte) 31);
              break;
            default:
              break;
          }
          break;
        // Title: any key starts the intro animation; state is assigned directly, so frameTick
        // keeps running.
        case 2:
      System.out.println("当前状态：state =STATE_MAIN2");
          state = 70;
          break;
        // Text page: back or fire leaves it, returning to the system menu when it was opened
        // there.
        case 3:
          if (lastKey == -7 || mapKeyCode(lastKey) == -5) {
            messageLines = null;
            if (helpFromSystemMenu == 2) {
              helpFromSystemMenu = 0;
              state = 11;
            } else {
              state = 4;
            }
          }
          repaint();
          break;
        // Main menu: left and right step menuCursor with wrap-around, and fire runs the chosen
        // entry.
        case 4:
      System.out.println("当前状态：state =STATE_MENU4");
          switch (mapKeyCode(lastKey)) {
            case -5:
              switch (menuCursor) {
                case 0:
                  // New game: with an activation result already stored it resets to stage 0, tile
                  // (1, 28), and plays the story; otherwise run() makes the activation call this
                  // frame.
                  if (hasSaveData) {
                    buttonImages = null;
                    backgrounds = null;
                    stageIndex = 0;
                    dungeonLevel = 0;
                    hasSave = false;
                    startTile = new int[2];
                    startTile[0] = 1;
                    startTile[1] = 28;
                    System.gc();
                    setState((byte) 32);
                  } else {
                    saveRequested = true;
                  }
                  break;
                case 1:
                  // Continue loads the role record through startStage(true), but only when
                  // loadRoleFlag found one.
                  if (hasSavedRole) {
                    buttonImages = null;
                    backgrounds = null;
                    startStage(true);
                  }
                  break;
                case 2:
                case 3:
                  // Entries 2 and 3 show helpTexts[0] and helpTexts[1] on the text page.
                  messageLines = wrapText(helpTexts[menuCursor - 2], screenWidth - 20);
                  textScrollY = 0;
                  helpFromSystemMenu = 0;
                  state = 3;
                  break;
                case 4:
                  MenuLinks.getInstance().openMoreGames(iApp.instance);
                  break;
                case 5:
                  MenuLinks.getInstance().openExitPrompt(iApp.instance);
                  break;
                default:
                  break;
              }
              break;
            case -4:
              if (++menuCursor > mainMenuItems.length - 1) {
                menuCursor = 0;
              }
              break;
            case -3:
              if (--menuCursor < 0) {
                menuCursor = mainMenuItems.length - 1;
              }
              break;
            default:
              break;
          }
          break;
        // Play screen keys. Direction keys here only set held flags, which handleMovement reads
        // each frame.
        case 6:
          switch (lastKey) {
            case -7:
              // The system menu box is as wide as its widest item plus 8, and as high as one font
              // line per item plus 10.
              boxWidth = font.stringWidth(systemMenuItems[0]);
              for (int idx = 0; idx < systemMenuItems.length; idx++) {
                if (font.stringWidth(systemMenuItems[idx]) > boxWidth) {
                  boxWidth = font.stringWidth(systemMenuItems[idx]);
                }
              }
              boxWidth = boxWidth + 8;
              boxHeight = fontHeight * systemMenuItems.length + 10;
              menuCursor = 0;
              state = 11;
              break;
            case -6:
              openMenuBar();
              break;
            // Fire queues the next combo hit when already attacking, then acts on the sprite
            // canMove last touched, or starts an attack when there is none.
            case -5:
            case KEY_NUM5:
              if (player.state == 1) {
                comboQueued[0] = true;
              }
              if (player.state == 2) {
                comboQueued[1] = true;
              }
              if (targetIndex > 0 && !findSpriteById(targetIndex).defeated) {
                // Types 11 to 16 open their dialog (state 34).
                if (findSpriteById(targetIndex).type >= 11 && findSpriteById(targetIndex).type <= 16) {
                  setState((byte) 34);
                } else if (findSpriteById(targetIndex).type == 17) {
                  // The portal takes the player from any later stage to stage 0 at tile (7, 9),
                  // keeping the player. viaPortal is set only for this load, so startStage places
                  // a return portal.
                  if (stageIndex > 0) {
                    viaPortal = true;
                    stageIndex = 0;
                    startTile = new int[2];
                    startTile[0] = 7;
                    startTile[1] = 9;
                    clearLevel(false);
                    startStage(false);
                    viaPortal = false;
                  }
                } else if (findSpriteById(targetIndex).type == 20) {
                  // Type 20 is pushed: it turns to the player's facing and steps once if the
                  // player overlaps it and its way is clear.
                  player.setState((byte) 1);
                  Sprite target = findSpriteById(targetIndex);
                  target.setDirection(player.direction);
                  if (player.intersects(target.posX, target.posY, target.frameW, target.frameH) && canMove(target)) {
                    stepSprite(target);
                  }
                } else {
                  player.setState((byte) 1);
                }
              } else {
                player.setState((byte) 1);
              }
              break;
            case -4:
            case KEY_NUM6:
              // Direction keys are ignored in debug mode or during an attack; a second press of
              // the same key within 300 ms sets doubleTap.
              if (!Effect.debug && !Sprite.attacking) {
                rightKeyHeld = true;
                if (System.currentTimeMillis() - lastKeyTimes[3] < 300L) {
                  doubleTap = true;
                }

                lastKeyTimes[3] = System.currentTimeMillis();
              }
              break;
            case -3:
            case KEY_NUM4:
              if (!Effect.debug && !Sprite.attacking) {
                leftKeyHeld = true;
                if (System.currentTimeMillis() - lastKeyTimes[2] < 300L) {
                  doubleTap = true;
                }

                lastKeyTimes[2] = System.currentTimeMillis();
              }
              break;
            case -2:
            case KEY_NUM8:
              if (!Effect.debug && !Sprite.attacking) {
                downHeld = true;
                if (System.currentTimeMillis() - lastKeyTimes[1] < 300L) {
                  doubleTap = true;
                }

                lastKeyTimes[1] = System.currentTimeMillis();
              }
              break;
            case -1:
            case KEY_NUM2:
              if (!Effect.debug && !Sprite.attacking) {
                upHeld = true;
                if (System.currentTimeMillis() - lastKeyTimes[0] < 300L) {
                  doubleTap = true;
                }

                lastKeyTimes[0] = System.currentTimeMillis();
              }
              break;
            case KEY_STAR:
              weaponChanged = true;
              // Cycles 0, 1, 2 and back to 0: weapon 2 becomes 3, which is reset to 0 at once.
              if (Sprite.weapon < 3) {
                Sprite.weapon++;
              }

              if (Sprite.weapon == 3) {
                Sprite.weapon = 0;
              }
              break;
            // Keys 1 and 7 turn selectedTab between 1 and 4 with wrap-around.
            case KEY_NUM1:
              if (!Effect.debug && !Sprite.attacking) {
                scrollOffset = 0;
                if (scrollOffset == 0) {
                  selectedTab--;
                  if (selectedTab < 1) {
                    selectedTab = 4;
                  }
                }
              }
              break;
            case KEY_NUM7:
              if (!Effect.debug && !Sprite.attacking) {
                scrollOffset = 0;
                if (scrollOffset == 0) {
                  selectedTab++;
                  if (selectedTab > 4) {
                    selectedTab = 1;
                  }
                }
              }
            default:
              break;
          }
          break;
        case 8:
          // Main window: a key other than back, after the window has finished, restarts the panel
          // animation before the window gets the key.
          if (lastKey != -7 && mainWindow.finished) {
            animationDone = false;
            for (int idx = 0; idx < panelOpenSize.length; idx++) {
              panelOpenSize[idx] = 0;
            }
          }
          mainWindow.handleKey(lastKey);
          break;
        case 11:
          // System menu: up and down move with wrap-around. Fire resumes, opens help, saves
          // through the state-29 popup, or asks about returning to the main menu; back resumes.
          switch (mapKeyCode(lastKey)) {
            case -7:
              menuCursor = 0;
              state = 6;
              break;
            case -5:
              switch (menuCursor) {
                case 0:
                  menuCursor = 0;
                  state = 6;
                  break;
                case 1:
                  messageLines = wrapText(helpTexts[0], screenWidth - 20);
                  textScrollY = 0;
                  helpFromSystemMenu = 2;
                  state = 3;
                  break;
                case 2:
                  showPopup(4);
                  break;
                case 3:
                  setState((byte) 97);
              }
            case -4:
            case -3:
            default:
              break;
            case -2:
              if (++menuCursor > systemMenuItems.length - 1) {
                menuCursor = 0;
              }
              break;
            case -1:
              if (--menuCursor < 0) {
                menuCursor = systemMenuItems.length - 1;
              }
          }
          break;
        case 15:
          // The menu bar gets the raw key first; then fire opens the chosen panel, and back passes
          // -6 to the bar.
          menuBar.handleKey(lastKey);
          switch (mapKeyCode(lastKey)) {
            case -7:
              menuBar.handleKey(-6);
              break;
            case -5:
              // Blocks further key handling once a panel is chosen.
              inputBlocked = true;
              switch (menuBar.selected) {
                case 0: {
                  // Each option builds its panel with a starting y of -screenHeight, switches
                  // state, and records that state as the bar's resultCode.
                  statusPanel = new MenuPanel(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                  menuBar.handleKey(-6);
                  state = 16;
                  menuBar.resultCode = 16;
                  break;
                }
                case 1: {
                  selectedRow = 0;
                  // Equipment shows three storage cells, so the page array is made that size and
                  // filled from index 0.
                  storagePage = new byte[3];
                  selectStoragePage(0);
                  equipPanel = new MenuPanel(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                  menuBar.handleKey(-6);
                  state = 17;
                  menuBar.resultCode = 17;
                  break;
                }
                case 2: {
                  gridBase = 0;
                  gridSelected = 0;
                  // The bag shows nine cells, three rows of three, filled from index 0.
                  inventoryPage = new byte[9];
                  selectInventoryPage(0);
                  bagPanel = new MenuPanel(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                  menuBar.handleKey(-6);
                  state = 19;
                  menuBar.resultCode = 19;
                  break;
                }
                case 3: {
                  // The task panel shows the stage goal, or a fixed line once the task is done.
                  messageLines = wrapText(taskComplete ? "任务完成！" : stageGoals[stageIndex], screenWidth - 20);
                  questPanel = new MenuPanel(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                  menuBar.handleKey(-6);
                  state = 21;
                  menuBar.resultCode = 21;
                }
              }
            case -4:
            case -3:
            case -2:
            case -1:
            default:
              break;
          }
          break;
        case 16:
          // Status panel: only the raw -7 or -6 codes close it, returning to the menu bar.
          if (lastKey == -7 || lastKey == -6) {
            openMenuBar();
            statusPanel.handleKey(-6);
            statusPanel.resultCode = 15;
          }
          break;
        case 17:
          // The key is normalised and written back to lastKey before the equipment navigation.
          lastKey = mapKeyCode(lastKey);
          if (lastKey == -7) {
            openMenuBar();
            equipPanel.handleKey(-6);
            equipPanel.resultCode = 15;
            menuBar.selected = 1;
          } else if (lastKey == -1) {
            if (selectedRow < 4) {
              if (--selectedRow < 0) {
                selectedRow = 0;
              }
            } else {
              selectedRow = 3;
            }
          } else if (lastKey == -2) {
            if (selectedRow < 4) {
              selectedRow++;
            }
          } else if (lastKey == -3) {
            if (selectedRow < 4) {
              if (--selectedRow < 0) {
                selectedRow = 0;
              }
            } else {
              if (--scrollRow < 0) {
                scrollRow = 0;
              }
              if (scrollRow < pageOffset) {
                pageOffset--;
                if (pageOffset < 0) {
                  pageOffset = 0;
                }
                selectStoragePage(pageOffset);
              }
            }
          } else if (lastKey == -4) {
            if (selectedRow < 4) {
              if (selectedRow < 4) {
                selectedRow++;
              }
            } else {
              if (++scrollRow > 35) {
                scrollRow = 35;
              }
              if (scrollRow - pageOffset > 2) {
                pageOffset++;
                if (pageOffset > 33) {
                  pageOffset = 33;
                }
                selectStoragePage(pageOffset);
              }
            }
          } else {
            if (lastKey != -5) {
              break;
            }
            // Fire opens the detail box only for a non-empty slot or cell.
            int hasItem = 0;
            if (selectedRow < 4) {
              if (equippedItems[selectedRow] >= 1) {
                hasItem = 1;
              }
            } else if (storagePage[scrollRow - pageOffset] >= 1) {
              hasItem = 1;
            }
            if (hasItem != 0) {
              showTooltip(0);
              state = 18;
            }
          }
          break;
        // Detail boxes read raw keys: left and right pick the button, -6 applies it and -7 backs
        // out; the mapped fire code is not used here.
        case 18:
          if (lastKey == -7) {
            state = 17;
          } else if (lastKey == -3) {
            confirmChoice = 0;
          } else if (lastKey == -4) {
            confirmChoice = 1;
          } else if (lastKey == -6) {
            applyConfirmChoice();
          }
          break;
        case 19:
          // Bag grid with three columns: up and down step by 3 within 0 to 35 and slide gridBase
          // so the selected row stays among the three shown. With gridBase 0, down from 7 gives
          // 10, in row 3, and gridBase becomes 1.
          lastKey = mapKeyCode(lastKey);
          if (lastKey == -7) {
            openMenuBar();
            bagPanel.handleKey(-6);
            bagPanel.resultCode = 15;
            menuBar.selected = 2;
          } else if (lastKey == -1) {
            gridSelected -= 3;
            if (gridSelected < 0) {
              gridSelected += 3;
            }
            if (gridSelected / 3 < gridBase) {
              gridBase--;
              if (gridBase < 0) {
                gridBase = 0;
              }
              selectInventoryPage(gridBase * 3);
            }
          } else if (lastKey == -2) {
            gridSelected += 3;
            if (gridSelected > inventoryItems.length - 1) {
              gridSelected -= 3;
            }
            if (gridSelected / 3 - gridBase > 2) {
              gridBase++;
              if (gridBase > (inventoryItems.length - 1) / 3) {
                gridBase = (inventoryItems.length - 1) / 3;
              }
              selectInventoryPage(gridBase * 3);
            }
          } else if (lastKey == -3) {
            // gridSelected / 3 * 3 is the first index of the row, so left and right stay within
            // the row.
            if (gridSelected > gridSelected / 3 * 3) {
              gridSelected--;
            }
          } else if (lastKey == -4) {
            if (gridSelected < gridSelected / 3 * 3 + 2) {
              gridSelected++;
            }
          } else if (lastKey == -5 && inventoryPage[gridSelected - gridBase * 3] >= 1) {
            showTooltip(1);
            state = 20;
          }
          break;
        case 20:
          if (lastKey == -7) {
            state = 19;
          } else if (lastKey == -3) {
            confirmChoice = 0;
          } else if (lastKey == -4) {
            confirmChoice = 1;
          } else if (lastKey == -6) {
            applyConfirmChoice();
          }
          break;
        case 21:
          // Task panel: the raw -7 or -6 code closes it, returning to the menu bar.
          if (lastKey == -7 || lastKey == -6) {
            openMenuBar();
            questPanel.handleKey(-6);
            questPanel.resultCode = 15;
            menuBar.selected = 3;
          }
          break;
        case 22:
        case 23: {
          lastKey = mapKeyCode(lastKey);
          int dx = 0;
          int dy = 0;
          int cell;
          int page;
          // Both shop grids are two cells wide with three visible rows; cell and page are working
          // copies of the index pair for the grid the cursor is in.
          if (cursorLayer == 0) {
            cell = cellIndex;
            page = cellPage;
          } else {
            cell = shopCellIndex;
            page = shopCellPage;
          }

          int startCell = cell;
          switch (lastKey) {
            case -7:
              shopPanel.handleKey(-6);
              break;
            // Fire opens a sell box for the player's item on the left, or a buy box for the goods
            // on the right, when the cell is not empty.
            case -5:
              if (cursorLayer == 0) {
                if (shopState == 22) {
                  if (inventoryPage[cell - page * 2] >= 1) {
                    showTooltip(2);
                  }
                } else if (shopState == 23 && storagePage[cell - page * 2] >= 1) {
                  showTooltip(4);
                }
              } else if (cursorLayer == 1 && shopPage[cell - page * 2] >= 1) {
                if (shopState == 22) {
                  showTooltip(3);
                } else if (shopState == 23) {
                  showTooltip(5);
                }
              }
              break;
            case -4:
              // Right from the left grid's right column jumps to the first column of the right
              // grid on the same visible row; from cellIndex 3 with both pages at 0, that is
              // shopCellIndex 2. On the right grid, right stops at its right column.
              if (cell < startCell / 2 * 2 + 2) {
                cell++;
              }
              if (cursorLayer == 0) {
                if (cell >= startCell / 2 * 2 + 2) {
                  cellIndex = startCell / 2 * 2 + 1;
                  cellPage = page;
                  shopCellIndex = shopCellPage * 2 + (cellIndex / 2 - cellPage) * 2;
                  cursorLayer = 1;
                } else {
                  cellIndex = cell;
                  cellPage = page;
                }
              } else {
                if (cell >= startCell / 2 * 2 + 2) {
                  cell = startCell / 2 * 2 + 1;
                }
                shopCellIndex = cell;
                shopCellPage = page;
              }
              break;
            case -3:
              // Left from the right grid's first column returns to the left grid's right column on
              // the same visible row; on the left grid it stops at column 0.
              if (cell >= startCell / 2 * 2) {
                cell--;
              }
              if (cursorLayer == 1) {
                if (cell < startCell / 2 * 2) {
                  shopCellIndex = startCell / 2 * 2;
                  shopCellPage = page;
                  cellIndex = cellPage * 2 + (shopCellIndex / 2 - shopCellPage) * 2 + 1;
                  cursorLayer = 0;
                } else {
                  shopCellIndex = cell;
                  shopCellPage = page;
                }
              } else {
                if (cell < startCell / 2 * 2) {
                  cell = startCell / 2 * 2;
                }
                cellIndex = cell;
                cellPage = page;
              }
              break;
            case -2:
              // Down moves one row, clamped to index 35, and scrolls the page when the row leaves
              // the three shown; pages stop at 15, whose rows end at index 35.
              cell += 2;
              if (cell > inventoryItems.length - 1) {
                cell -= 2;
              }
              if (cell / 2 - page > 2) {
                page++;
                if (page > (inventoryItems.length - 1) / 2 - 2) {
                  page = (inventoryItems.length - 1) / 2 - 2;
                }
                // Only the grid under the cursor is refilled, so the two grids scroll
                // independently.
                if (cursorLayer == 0) {
                  if (state == 23) {
                    selectStoragePage(page * 2);
                  } else {
                    selectInventoryPage(page * 2);
                  }
                } else if (state == 23) {
                  loadEquipShopPage(page * 2);
                } else {
                  loadItemShopPage(page * 2);
                }
              }
              if (cursorLayer == 0) {
                cellIndex = cell;
                cellPage = page;
              } else {
                shopCellIndex = cell;
                shopCellPage = page;
              }
              break;
            case -1:
              // Up mirrors down, stopping at row 0 and page 0.
              cell -= 2;
              if (cell < 0) {
                cell += 2;
              }
              if (cell / 2 < page) {
                if (--page < 0) {
                  page = 0;
                }
                if (cursorLayer == 0) {
                  if (state == 23) {
                    selectStoragePage(page * 2);
                  } else {
                    selectInventoryPage(page * 2);
                  }
                } else if (state == 23) {
                  loadEquipShopPage(page * 2);
                } else {
                  loadItemShopPage(page * 2);
                }
              }
              if (cursorLayer == 0) {
                cellIndex = cell;
                cellPage = page;
              } else {
                shopCellIndex = cell;
                shopCellPage = page;
              }
          }
          break;
        }
        case 24:
        case 25:
          // Sell and buy boxes return to the shop state saved by showTooltip.
          if (lastKey == -7) {
            state = previousState;
          } else if (lastKey == -3) {
            confirmChoice = 0;
          } else if (lastKey == -4) {
            confirmChoice = 1;
          } else if (lastKey == -6) {
            applyConfirmChoice();
          }
          break;
        case 26:
        case 27:
        case 28:
          // Notices close only on the raw -6 code.
          if (lastKey == -6) {
            state = previousState;
          }
          break;
        case 32:
          // Story: -7 skips straight to the first stage.
          switch (lastKey) {
            case -7:
              startStage(false);
            default:
              break;
          }
          break;
        case 33:
          // Chapter dialog: once a page is typed, fire shows the next two lines, or on the last
          // page returns to play, or to the completion banner when the game is finished. With five
          // lines the pages start at 0, 2 and 4.
          if (pageTyped) {
            if (lineIndex + pageLine >= dialogLines.length - 1) {
              switch (lastKey) {
                case -5:
                case KEY_NUM5:
                  if (!gameCompleted) {
                    state = 6;
                  } else {
                    showPopup(-1);
                  }
              }
            } else {
              switch (lastKey) {
                case -5:
                case KEY_NUM5:
                  pageTyped = false;
                  lineIndex += 2;
                  pageLine = 0;
                  charIndex = 0;
              }
            }
          }
          break;
        case 34:
          if (pageTyped) {
            if (lineIndex + pageLine >= dialogLines.length - 1) {
              switch (lastKey) {
                case -5:
                case KEY_NUM5:
                  // At the end of a sign dialog, type 12 opens the item shop.
                  if (findSpriteById(targetIndex).type == 12) {
                    openShop(0);
                  } else {
                    state = 6;
                  }
              }
            } else {
              switch (lastKey) {
                case -5:
                case KEY_NUM5:
                  pageTyped = false;
                  lineIndex += 2;
                  pageLine = 0;
                  charIndex = 0;
              }
            }
          }
          break;
        case 97:
          handleResetPrompt(lastKey);
          break;
        case 98:
          handleVisitPrompt(lastKey);
          break;
        case 99:
          handleExitPrompt(lastKey);
      }

      keyTriggered = false;
    }
  }

  // Fills the description box for the chosen item and switches to its detail state.
  private void showTooltip(int kind) {
    frameTick = 0;
    confirmChoice = 0;
    textScrollY = 0;
    // previousState keeps the list screen so the detail box can return to it.
    previousState = state;
    int itemIndex = 0;
    // Kinds: 0 is an equipment slot or storage cell, 1 a bag cell, 2 an item to sell, 3 an item to
    // buy, 4 equipment to sell and 5 equipment to buy. Page values are 1-based, and callers check
    // they are non-zero before calling.
    if (kind == 0) {
      if (selectedRow < 4) {
        itemIndex = equippedItems[selectedRow] - 1;
      } else {
        itemIndex = storagePage[scrollRow - pageOffset] - 1;
      }
      state = 18;
    } else if (kind == 1) {
      itemIndex = inventoryPage[gridSelected - gridBase * 3] - 1;
      state = 20;
    } else if (kind == 2) {
      itemIndex = inventoryPage[cellIndex - cellPage * 2] - 1;
      state = 24;
    } else if (kind == 3) {
      itemIndex = shopPage[shopCellIndex - shopCellPage * 2] - 1;
      state = 25;
    } else if (kind == 4) {
      itemIndex = storagePage[cellIndex - cellPage * 2] - 1;
      state = 24;
    } else if (kind == 5) {
      itemIndex = shopPage[shopCellIndex - shopCellPage * 2] - 1;
      state = 25;
    }
    // Equipment text lists equipStats columns 1 to 4 and 6, and the sale price (kind 4) is halved,
    // so a 300-gold piece sells for 150.
    if (kind == 0 || kind == 4 || kind == 5) {
      int price = equipStats[itemIndex][5];
      if (kind == 4) {
        price /= 2;
      }

      messageLines
              = wrapText(
              infoTabNames[0]
                      + "："
                      + equipTable[itemIndex][2]
                      + "\n"
                      + infoTabNames[1]
                      + "："
                      + equipTable[itemIndex][3]
                      + "\n"
                      + equipStatLabels[0]
                      + "："
                      + "+"
                      + equipStats[itemIndex][1]
                      + "\n"
                      + equipStatLabels[1]
                      + "："
                      + "+"
                      + equipStats[itemIndex][2]
                      + "\n"
                      + equipStatLabels[2]
                      + "："
                      + "+"
                      + equipStats[itemIndex][3]
                      + "\n"
                      + equipStatLabels[3]
                      + "："
                      + equipStats[itemIndex][4]
                      + "\n"
                      + equipStatLabels[4]
                      + "："
                      + "+"
                      + equipStats[itemIndex][6]
                      + "\n"
                      + "价格"
                      + "："
                      + price
                      + "金币",
              100);
    } else if (kind >= 1 && kind <= 3) {
      // Consumables show their heal amount for type 0 or their effect value for type 1; type 3
      // gets no effect line.
      int price = consumableStats[itemIndex][5];
      if (kind == 2) {
        price /= 2;
      }

      String effectLine = "";
      if (consumableStats[itemIndex][0] == 0) {
        effectLine = itemLabels[0] + "：" + "+" + consumableStats[itemIndex][1] + "\n";
      } else if (consumableStats[itemIndex][0] == 1) {
        effectLine = itemLabels[1] + "：" + "+" + consumableStats[itemIndex][4] + "\n";
      }

      messageLines
              = wrapText(
              infoTabNames[0]
                      + "："
                      + consumableTable[itemIndex][1]
                      + "\n"
                      + infoTabNames[1]
                      + "："
                      + consumableTable[itemIndex][2]
                      + "\n"
                      + effectLine
                      + "价格"
                      + "："
                      + price
                      + "金币",
              100);
    }

    // Fixed 124-pixel box; drawList starts the text panelHeight below the box top and scrolls it
    // up.
    boxWidth = 124;
    boxHeight = panelHeight + fontHeight + 8;
  }
    public int screenOrigin = 0;
    public static boolean soundEnabled;
    public static String[] dialogTexts;
    /** 横幅动画的纵向基准位置。 */
    public static int centerY;
    public boolean bumped;
    /**
     * Counts the frames in which updateFinalBoss ran.
     */
    public static int bossTick;
    /** Boss 处于蓄力阶段。 */
    public boolean bossCharging = false;
    /**
     * Cleared by keyReleased.
     */
    public boolean keyHeld;

    /** 按类型准备提示框的尺寸并切到相应的界面状态。 */
    public static void showPopup(int type) {
        // Types -1 and 0 open the banners (states 30 and 13) and reset frameTick, because paint
        // shows a banner for 20 frames and then resets the game.
        if (type == -1) {
            frameTick = 0;
            boxWidth = font.stringWidth("\u4efb\u52a1\u5b8c\u6210\uff01") + 4;
            boxHeight = fontHeight + 8;
            state = 30;
            return;
        }
        if (type == 0) {
            frameTick = 0;
            boxWidth = font.stringWidth("\u6218\u6597\u5931\u8d25") + 4;
            boxHeight = fontHeight + 8;
            state = 13;
            return;
        }
        // Types 1 to 3 are the notices for too little money, too low a level and a full box; they
        // are closed by -6.
        if (type == 1) {
            boxWidth = font.stringWidth("\u91d1\u94b1\u4e0d\u591f\uff01") + 4;
            boxHeight = fontHeight + 8;
            state = 26;
            return;
        }
        if (type == 2) {
            boxWidth = font.stringWidth("\u7b49\u7ea7\u4e0d\u591f\uff01") + 4;
            boxHeight = fontHeight + 8;
            state = 27;
            return;
        }
        if (type == 3) {
            boxWidth = font.stringWidth("\u7bb1\u5b50\u5df2\u6ee1\uff01") + 4;
            boxHeight = fontHeight + 8;
            state = 28;
            return;
        }
        // Type 4 enters state 29, where paint writes the role record and returns to play.
        if (type == 4) {
            boxWidth = font.stringWidth("\u6b63\u5728\u4fdd\u5b58\u8d44\u6599...") + 4;
            boxHeight = fontHeight + 8;
            state = 29;
        }
    }

    /** 用数字图（0~9 后接 '-'）逐位绘制数字串。 */
    public static void drawNumber(Graphics graphics, String text, Image digits, int x, int y, int digitWidth) {
        int height = digits.getHeight();
        for (int pos = 0; pos < text.length(); pos++) {
            int frame;
            // Glyph 10 is the minus sign; any other character is taken as a digit.
            if (text.charAt(pos) == '-') {
                frame = 10;
            } else {
                frame = text.charAt(pos) - '0';
            }
            graphics.setClip(x + pos * digitWidth, y, digitWidth, height);
            // The clip shows one glyph cell while the whole strip is shifted left by the glyph
            // number. For "42" at x 100 with 7-pixel glyphs, the 4 is drawn with the strip at 72
            // and the 2 with it at 93; the clip is left set.
            graphics.drawImage(digits, x + (pos - frame) * digitWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Same glyph-strip drawing as drawNumber; the status and shop panels use this one.
     */
    public static void drawDigits(Graphics graphics, String text, Image digits, int x, int y, int digitWidth) {
        int height = digits.getHeight();
        for (int pos = 0; pos < text.length(); pos++) {
            int frame;
            if (text.charAt(pos) == '-') {
                frame = 10;
            } else {
                frame = text.charAt(pos) - '0';
            }
            graphics.setClip(x + pos * digitWidth, y, digitWidth, height);
            graphics.drawImage(digits, x + (pos - frame) * digitWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Panel pieces p0 to p2: corners, horizontal edge and vertical edge, as drawAnimatedPanel uses
     * them.
     */
    private Image[] loadPanelImages() {
        Image[] images = new Image[3];
        for (int index = 0; index < 3; index++) {
            images[index] = loadImage("/ui/p" + index + ".png");
        }
        return images;
    }

    /**
     * Rebuilds the menu bar from menuBarImages, which startStage loads, and returns to state 15
     * with frameTick reset.
     */
    private void openMenuBar() {
        menuBar = new MenuPanel(menuBarImages, null, 0, centerY + menuBarImages[0].getHeight(), 0,
                centerY - menuBarImages[0].getHeight(), 0, -5, 20, (byte) 1);
        state = 15;
        frameTick = 0;
    }

    /**
     * Releasing a key after a double tap clears inputBlocked; unless the shield is up, doubleTap
     * and every held direction are cleared too.
     */
    public final void keyReleased(int keyCode) {
        if (doubleTap) {
            inputBlocked = false;
        }
        if (!Sprite.shieldActive) {
            doubleTap = false;
        }
        keyHeld = false;
        if (!Sprite.shieldActive) {
            rightKeyHeld = false;
            leftKeyHeld = false;
            downHeld = false;
            upHeld = false;
        }
    }

    /** 按武器与连击段放出攻击效果。 */
    private void spawnComboAttacks() {
        if (Sprite.weapon == 0) {
            // Weapons 0 and 1 emit an effect on every frame of combo parts 1 and 2 once animTick
            // passes 1, but only at tick 1 of part 3.
            if (player.state == 1 && player.animTick > 1) {
                spawnAttackEffect(2);
            }
            if (player.state == 2 && player.animTick > 1) {
                spawnAttackEffect(3);
            }
            if (player.state == 3 && player.animTick == 1) {
                spawnAttackEffect(4);
            }
        }
        if (Sprite.weapon == 1) {
            if (player.state == 1 && player.animTick > 1) {
                spawnAttackEffect(5);
            }
            if (player.state == 2 && player.animTick > 1) {
                spawnAttackEffect(6);
            }
            if (player.state == 3 && player.animTick == 1) {
                spawnAttackEffect(7);
            }
        }
        // Weapon 2 uses attack 1 throughout and emits twice in part 3, at ticks 1 and 2.
        if (Sprite.weapon == 2) {
            if ((player.state == 1 || player.state == 2) && player.animTick > 1) {
                spawnAttackEffect(1);
            }
            if (player.state == 3) {
                if (player.animTick == 1) {
                    spawnAttackEffect(1);
                }
                if (player.animTick == 2) {
                    spawnAttackEffect(1);
                }
            }
        }
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so the screen updates during long
     * work on this thread.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /** 按方向键移动玩家；快速连按两次同一方向键时多走一段，并扬起尘土。 */
    private void handleMovement(int speed) {
        // Only the first held direction, in the order up, down, left, right, moves the player each
        // frame. walkSteps takes the scroll code, which is the reverse of the sprite facing code:
        // up passes 2, down 1, left 4 and right 3.
        if (upHeld) {
            // A double tap adds a second walk, usually with a dust effect, twice as long for
            // weapon 2 in combo part 3.
            if (doubleTap) {
                if (Sprite.weapon == 2 && player.state == 3) {
                    walkSteps(1, 2 * speed);
                } else {
                    walkSteps(2, speed);
                    addEffect(new Effect(-1, player.iconImage, 3, sprites[0].posX + 4, sprites[0].posY + 30, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            walkSteps(2, speed);
            return;
        }
        if (downHeld) {
            if (doubleTap) {
                if (Sprite.weapon == 2 && player.state == 3) {
                    walkSteps(2, 2 * speed);
                    addEffect(new Effect(-1, player.iconImage, 3, sprites[0].posX + 4, sprites[0].posY + 30, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    walkSteps(1, speed);
                    addEffect(new Effect(-1, player.iconImage, 3, sprites[0].posX + 3, sprites[0].posY - 4, 0, 0, 1, 0, (byte) 1, (byte) 0));
                }
            }
            walkSteps(1, speed);
            return;
        }
        if (leftKeyHeld) {
            if (doubleTap) {
                if (Sprite.weapon == 2 && player.state == 3) {
                    walkSteps(3, 2 * speed);
                    addEffect(new Effect(-1, player.iconImage, 3, sprites[0].posX - 6, sprites[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    walkSteps(4, speed);
                    addEffect(new Effect(-1, player.iconImage, 3, sprites[0].posX + 13, sprites[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            walkSteps(4, speed);
            return;
        }
        if (rightKeyHeld) {
            if (doubleTap) {
                if (Sprite.weapon == 2 && player.state == 3) {
                    walkSteps(4, 2 * speed);
                    addEffect(new Effect(-1, player.iconImage, 3, sprites[0].posX + 13, sprites[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    walkSteps(3, speed);
                    addEffect(new Effect(-1, player.iconImage, 3, sprites[0].posX - 6, sprites[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            walkSteps(3, speed);
            return;
        }
        // With no direction held, player.activate() is called instead.
        player.activate();
    }

    /** 普通敌人：轮流沿横向、纵向逼近玩家，贴近时开火。 */
    private boolean updateEnemy(Sprite enemy) {
        if (!enemy.active) {
            return false;
        }
        // Distances in whole tiles: with 16-pixel cells, a gap of 40 pixels is 2 tiles.
        int tilesX = Math.abs(enemy.posX - player.posX) / cellWidth;
        int tilesY = Math.abs(enemy.posY - player.posY) / cellHeight;
        // Frames 0 to 9 of each 20-frame cycle favour the horizontal axis, frames 10 to 19 the
        // vertical one.
        if (frameTick % 20 < 10) {
            if (tilesX <= 3 && tilesX >= 0) {
                if (enemy.posX > player.posX) {
                    enemy.setDirection(3);
                    // Shooting needs the player within one tile on this axis and frameTick a
                    // multiple of 8; since this runs on even frames only, that is every fourth
                    // call.
                    if (tilesX <= 1 && tilesX >= 0 && frameTick % 8 == 0) {
                        // 各行按朝向（1~4）给出子弹的 x、y 偏移与 x、y 速度
                        int[][] offsets = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                        addEffect(new Effect(10, player.sharpFrames[0], 1, enemy.posX + offsets[0][enemy.direction - 1], enemy.posY + offsets[1][enemy.direction - 1], offsets[2][enemy.direction - 1],
                                offsets[3][enemy.direction - 1], 1, enemy.attackPow, (byte) 1, (byte) 1, enemy.direction));
                    }
                } else if (enemy.posX < player.posX) {
                    enemy.setDirection(4);
                    if (tilesX <= 1 && tilesX >= 0 && frameTick % 8 == 0) {
                        int[][] offsets = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                        addEffect(new Effect(10, player.sharpFrames[0], 1, enemy.posX + offsets[0][enemy.direction - 1], enemy.posY + offsets[1][enemy.direction - 1], offsets[2][enemy.direction - 1],
                                offsets[3][enemy.direction - 1], 1, enemy.attackPow, (byte) 1, (byte) 1, enemy.direction));
                    }
                }
            } else if (tilesX == 0 && tilesY <= 3 && tilesY >= 0) {
                if (enemy.posY > player.posY) {
                    enemy.setDirection(1);
                } else if (enemy.posY < player.posY) {
                    enemy.setDirection(2);
                }
            }
        } else if (tilesY <= 3 && tilesY >= 0) {
            if (enemy.posY > player.posY) {
                enemy.setDirection(1);
                if (tilesY <= 1 && tilesY >= 0 && frameTick % 8 == 0) {
                    int[][] offsets = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                    addEffect(new Effect(10, player.sharpFrames[0], 1, enemy.posX + offsets[0][enemy.direction - 1], enemy.posY + offsets[1][enemy.direction - 1], offsets[2][enemy.direction - 1],
                            offsets[3][enemy.direction - 1], 1, enemy.attackPow, (byte) 1, (byte) 1, enemy.direction));
                }
            } else if (enemy.posY < player.posY) {
                enemy.setDirection(2);
                if (tilesY <= 1 && tilesY >= 0 && frameTick % 8 == 0) {
                    int[][] offsets = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                    addEffect(new Effect(10, player.sharpFrames[0], 1, enemy.posX + offsets[0][enemy.direction - 1], enemy.posY + offsets[1][enemy.direction - 1], offsets[2][enemy.direction - 1],
                            offsets[3][enemy.direction - 1], 1, enemy.attackPow, (byte) 1, (byte) 1, enemy.direction));
                }
            }
        } else if (tilesY == 0 && tilesX <= 3 && tilesX >= 0) {
            if (enemy.posX > player.posX) {
                enemy.setDirection(3);
            } else if (enemy.posX < player.posX) {
                enemy.setDirection(4);
            }
        }
        // canMove leaves blocked or bumped set: a wall turns the enemy around, and touching the
        // player puts it into state 1.
        if (!canMove(enemy)) {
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
                turnSprite(enemy, (byte) reverse);
            } else if (bumped) {
                enemy.setState((byte) 1);
            }
        } else {
            stepSprite(enemy);
        }
        return false;
    }

    /**
     * Same plan as updateEnemy for a sprite whose centre is offset by (20, 10), over a 60-frame
     * cycle (35 frames horizontal, 25 vertical), and without shooting.
     */
    private boolean updateLargeEnemy(Sprite enemy) {
        int tilesX = 0;
        int tilesY = 0;
        if (!enemy.active) {
            return false;
        }
        // Distances are measured only above 20 health; otherwise both stay 0 and the enemy treats
        // the player as in range.
        if (enemy.health > 20) {
            tilesX = Math.abs(enemy.posX + 20 - player.posX) / cellWidth;
            tilesY = Math.abs(enemy.posY + 10 - player.posY) / cellHeight;
        }
        if (frameTick % 60 < 35) {
            if (tilesX <= 3 && tilesX >= 0) {
                if (enemy.posX + 20 > player.posX) {
                    enemy.setDirection(3);
                } else if (enemy.posX + 20 < player.posX) {
                    enemy.setDirection(4);
                }
            } else if (tilesX == 0 && tilesY <= 3 && tilesY >= 0) {
                if (enemy.posY + 10 > player.posY) {
                    enemy.setDirection(1);
                } else if (enemy.posY + 10 < player.posY) {
                    enemy.setDirection(2);
                }
            }
        }
        if (frameTick % 60 >= 35) {
            if (tilesY <= 3 && tilesY >= 0) {
                if (enemy.posY + 10 > player.posY) {
                    enemy.setDirection(1);
                } else if (enemy.posY + 10 < player.posY) {
                    enemy.setDirection(2);
                }
            } else if (tilesY == 0 && tilesX <= 3 && tilesX >= 0) {
                if (enemy.posX + 20 > player.posX) {
                    enemy.setDirection(3);
                } else if (enemy.posX + 20 < player.posX) {
                    enemy.setDirection(4);
                }
            }
        }
        if (!canMove(enemy)) {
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
                turnSprite(enemy, (byte) reverse);
            } else if (bumped) {
                enemy.setState((byte) 1);
            }
        } else {
            stepSprite(enemy);
        }
        return false;
    }

    /** Boss：先横向追击，中段蓄力，之后纵向追击。 */
    private boolean updateBoss(Sprite enemy) {
        int spareX = 0;
        int spareY = 0;
        if (!enemy.active) {
            return false;
        }
        // Centre offset (20, 30); the chase range is 4 tiles.
        int tilesX = Math.abs(enemy.posX + 20 - player.posX) / cellWidth;
        int tilesY = Math.abs(enemy.posY + 30 - player.posY) / cellHeight;
        if (frameTick % 60 < 25 && tilesX <= 4 && tilesX >= 0) {
            if (enemy.posX + 20 > player.posX) {
                enemy.setDirection(3);
            } else if (enemy.posX + 20 < player.posX) {
                enemy.setDirection(4);
            }
        }
        // Frames 25 to 35 of each 60-frame cycle set bossCharging without changing the facing.
        if (frameTick % 60 >= 25 && frameTick % 60 <= 35) {
            bossCharging = true;
        }
        if (frameTick % 60 > 35) {
            bossCharging = false;
            if (tilesY <= 4 && tilesY >= 0) {
                if (enemy.posY + 30 > player.posY) {
                    enemy.setDirection(1);
                } else if (enemy.posY + 30 < player.posY) {
                    enemy.setDirection(2);
                }
            }
        }
        if (!canMove(enemy)) {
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
                turnSprite(enemy, (byte) reverse);
            } else if (bumped) {
                enemy.setState((byte) 1);
            }
        } else {
            stepSprite(enemy);
        }
        return false;
    }

    /**
     * Final boss on a 30-frame cycle: frames 0 to 14 chase horizontally and 16 to 29 vertically,
     * while frame 15 keeps the facing. Chasing needs a distance of 1 to 4 tiles on the chosen
     * axis.
     */
    private boolean updateFinalBoss(Sprite enemy) {
        int spareX = 0;
        int spareY = 0;
        if (!enemy.active) {
            return false;
        }
        // Counts this boss's thinking frames in the static bossTick.
        bossTick++;
        int tilesX = Math.abs(enemy.posX + 20 - player.posX) / cellWidth;
        int tilesY = Math.abs(enemy.posY + 25 - player.posY) / cellHeight;
        // The vertical distance uses an offset of 25, while the up/down choice compares with an
        // offset of 35.
        if (frameTick % 30 <= 14) {
            if (tilesX <= 4 && tilesX > 0) {
                if (enemy.posX + 20 > player.posX) {
                    enemy.setDirection(3);
                } else if (enemy.posX + 20 < player.posX) {
                    enemy.setDirection(4);
                }
            } else if (tilesX == 0 && tilesY <= 4 && tilesY > 0) {
                if (enemy.posY + 35 > player.posY) {
                    enemy.setDirection(1);
                } else if (enemy.posY + 35 < player.posY) {
                    enemy.setDirection(2);
                }
            }
        }
        if (frameTick % 30 > 15) {
            if (tilesY <= 4 && tilesY > 0) {
                if (enemy.posY + 35 > player.posY) {
                    enemy.setDirection(1);
                } else if (enemy.posY + 35 < player.posY) {
                    enemy.setDirection(2);
                }
            } else if (tilesY == 0 && tilesX <= 4 && tilesX > 0) {
                if (enemy.posX + 20 > player.posX) {
                    enemy.setDirection(3);
                } else if (enemy.posX + 20 < player.posX) {
                    enemy.setDirection(4);
                }
            }
        }
        if (!canMove(enemy)) {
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
                turnSprite(enemy, (byte) reverse);
            } else if (bumped) {
                enemy.setState((byte) 1);
            }
        } else {
            stepSprite(enemy);
        }
        return false;
    }

    /**
     * 地图滚动一格后平移离屏缓冲，只补画新露出的那一列或一行图块。
     */
    private void scrollMapBuffer() {
        // A pending full redraw replaces the shift and records the new position.
        if (mapNeedsRedraw) {
            drawMapLayers();
            mapNeedsRedraw = false;
            return;
        }
        // First visible tile column and row; the last ones lie one buffer width and height further
        // on.
        int firstCol = -mapOffsetX / tileSize;
        int firstRow = -mapOffsetY / tileSize;
        int cols = viewCols + 1;
        int rows = this.viewRows + 1;
        int lastRow = firstRow + rows - 1;
        int lastCol = firstCol + cols - 1;
        int spareX = 0;
        int spareY = 0;
        // Tile t (1-based) sits at column (t - 1) % tilesPerRow and row (t - 1) / tilesPerRow of
        // mapImage. With 8 tiles per row, tile 10 is column 1, row 1, so the sheet is drawn
        // shifted 16 pixels left and up.
        int tilesPerRow = mapImage.getWidth() / tileSize;
        backGraphics.setClip(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        // Only one case runs per call: the view has moved right, left, down or up since the last
        // shift.
        if (lastScrollX < firstCol) {
            // Each row goes through the one-row strip and is put back one cell further left, then
            // the new last column is drawn.
            for (int row = this.viewRows; row >= 0; row--) {
                int rowY = row * cellWidth;
                bufferGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                bufferGraphics.drawImage(mapBuffer, -cellWidth, -rowY, Graphics.TOP | Graphics.LEFT);
                backGraphics.drawImage(scrollBuffer, 0, rowY, Graphics.TOP | Graphics.LEFT);
            }
            backGraphics.setColor(0);
            if (lastCol >= 0 && lastCol < mapCols) {
                for (int row = firstRow; row < firstRow + rows; row++) {
                    if (row >= 0 && row < mapRows) {
                        int ground = Math.abs(groundTiles[lastCol][row]);
                        int drawY = (row - firstRow) * tileSize;
                        backGraphics.setClip((lastCol - firstCol) * tileSize, drawY, cellWidth, cellHeight);
                        if (ground != 0) {
                            backGraphics.drawImage(mapImage, (lastCol - firstCol) * tileSize - (ground - 1) % tilesPerRow * tileSize, drawY - (ground - 1) / tilesPerRow * tileSize, Graphics.TOP | Graphics.LEFT);
                        }
                        int object = Math.abs(objectTiles[lastCol][row]);
                        if (object != 0) {
                            backGraphics.drawImage(mapImage, (lastCol - firstCol) * tileSize - (object - 1) % tilesPerRow * tileSize, drawY - (object - 1) / tilesPerRow * tileSize, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            lastScrollX = firstCol;
            return;
        }
        // View moved left: rows are shifted one cell right, and the new first column is drawn.
        if (lastScrollX > firstCol) {
            for (int row = this.viewRows; row >= 0; row--) {
                bufferGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                bufferGraphics.drawImage(mapBuffer, 0, -(row * tileSize), Graphics.TOP | Graphics.LEFT);
                backGraphics.drawImage(scrollBuffer, cellWidth, row * tileSize, Graphics.TOP | Graphics.LEFT);
            }
            if (firstCol >= 0 && firstCol < mapCols) {
                for (int row = firstRow; row < firstRow + rows; row++) {
                    if (row >= 0 && row < mapRows) {
                        int ground = Math.abs(groundTiles[firstCol][row]);
                        int drawY = (row - firstRow) * tileSize;
                        backGraphics.setClip(0, drawY, cellWidth, cellHeight);
                        if (ground != 0) {
                            backGraphics.drawImage(mapImage, -((ground - 1) % tilesPerRow * tileSize), drawY - (ground - 1) / tilesPerRow * tileSize, Graphics.TOP | Graphics.LEFT);
                        }
                        int object = Math.abs(objectTiles[firstCol][row]);
                        if (object != 0) {
                            backGraphics.drawImage(mapImage, -((object - 1) % tilesPerRow * tileSize), drawY - (object - 1) / tilesPerRow * tileSize, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            lastScrollX = firstCol;
            return;
        }
        // View moved down: rows move up by one in ascending order, so each source row is read
        // before it is overwritten; then the new bottom row is drawn.
        if (lastScrollY < firstRow) {
            for (int row = 1; row <= this.viewRows; row++) {
                bufferGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                bufferGraphics.drawImage(mapBuffer, 0, -row * cellHeight, Graphics.TOP | Graphics.LEFT);
                backGraphics.drawImage(scrollBuffer, 0, (row - 1) * cellHeight, Graphics.TOP | Graphics.LEFT);
            }
            if (lastRow >= 0 && lastRow < mapRows) {
                for (int col = firstCol; col < firstCol + cols; col++) {
                    if (col >= 0 && col < mapCols) {
                        int ground = Math.abs(groundTiles[col][lastRow]);
                        int drawY = (lastRow - firstRow) * tileSize;
                        backGraphics.setClip((col - firstCol) * tileSize, drawY, cellWidth, cellHeight);
                        if (ground != 0) {
                            backGraphics.drawImage(mapImage, (col - firstCol) * tileSize - (ground - 1) % tilesPerRow * tileSize, drawY - (ground - 1) / tilesPerRow * tileSize, Graphics.TOP | Graphics.LEFT);
                        }
                        int object = Math.abs(objectTiles[col][lastRow]);
                        if (object != 0) {
                            backGraphics.drawImage(mapImage, (col - firstCol) * tileSize - (object - 1) % tilesPerRow * tileSize, drawY - (object - 1) / tilesPerRow * tileSize, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            lastScrollY = firstRow;
            return;
        }
        if (lastScrollY > firstRow) {
            // View moved up: rows move down by one, from the bottom up for the same reason, then
            // the new top row is drawn.
            for (int row = this.viewRows; row >= 0; row--) {
                bufferGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                bufferGraphics.drawImage(mapBuffer, 0, -(row * tileSize), Graphics.TOP | Graphics.LEFT);
                backGraphics.drawImage(scrollBuffer, 0, (row + 1) * tileSize, Graphics.TOP | Graphics.LEFT);
            }
            if (firstRow >= 0 && firstRow < mapRows) {
                for (int col = firstCol; col < firstCol + cols; col++) {
                    if (col >= 0 && col < mapCols) {
                        int ground = Math.abs(groundTiles[col][firstRow]);
                        backGraphics.setClip((col - firstCol) * tileSize, 0, cellWidth, cellHeight);
                        if (ground != 0) {
                            backGraphics.drawImage(mapImage, (col - firstCol) * tileSize - (ground - 1) % tilesPerRow * tileSize, -((ground - 1) / tilesPerRow * tileSize), Graphics.TOP | Graphics.LEFT);
                        }
                        int object = Math.abs(objectTiles[col][firstRow]);
                        if (object != 0) {
                            backGraphics.drawImage(mapImage, (col - firstCol) * tileSize - (object - 1) % tilesPerRow * tileSize, -((object - 1) / tilesPerRow * tileSize), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            lastScrollY = firstRow;
            return;
        }
    }
    public static String noSaveText;
    /**
     * Width of one glyph of the right-hand label, used to right-align it.
     */
    public static final int buttonWidth;
    public int blinkTimer = 0;
    public int weaponChangeTick = 0;

    /**
     * Full redraw of mapBuffer: a black fill, then ground and object tiles for every on-map cell
     * in view, with lastScrollX and lastScrollY set to match.
     */
    private void drawMapLayers() {
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        int startCol = -mapOffsetX / tileSize;
        int startRow = -mapOffsetY / tileSize;
        int endCol = startCol + viewCols + 1;
        int endRow = startRow + viewRows + 1;
        int tilesPerRow = mapImage.getWidth() / tileSize;
        for (int row = startRow; row < endRow; row++) {
            int py = (row - startRow) * tileSize;
            if (row >= 0 && row < mapRows) {
                for (int col = startCol; col < endCol; col++) {
                    if (col >= 0 && col < mapCols) {
                        int groundId = Math.abs(groundTiles[col][row]);
                        int px = (col - startCol) * tileSize;
                        backGraphics.setClip(px, py, cellWidth, cellHeight);
                        if (groundId != 0) {
                            backGraphics.drawImage(mapImage, px - (groundId - 1) % tilesPerRow * tileSize, py - (groundId - 1) / tilesPerRow * tileSize, Graphics.TOP | Graphics.LEFT);
                        }
                        int objectId = Math.abs(objectTiles[col][row]);
                        if (objectId != 0) {
                            backGraphics.drawImage(mapImage, px - (objectId - 1) % tilesPerRow * tileSize, py - (objectId - 1) / tilesPerRow * tileSize, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
        lastScrollX = startCol;
        lastScrollY = startRow;
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws mapBuffer at the sub-tile remainder of the offset: mapOffsetX -37 covers 2 whole tiles
     * and leaves x -5.
     */
    private void blitBackBuffer(Graphics graphics) {
        int offX = mapOffsetX + -mapOffsetX / tileSize * tileSize;
        int offY = mapOffsetY + -mapOffsetY / tileSize * tileSize;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(mapBuffer, offX, offY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows cpImage centred on white, and draws nothing until that image is loaded.
     */
    private static void drawLoadingScreen(Graphics graphics) {
        if (cpImage != null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(cpImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * In softKeyMode 1 the two labels swap sides.
     */
    private static void drawMusicPrompt(Graphics graphics) {
        String prompt = "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f";
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawOutlinedText(graphics, prompt, screenWidth / 2, screenHeight / 2, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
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

    /**
     * Title and main menu share the background. State 2 blinks a prompt from tick 24 on, 3 frames
     * on and 3 off; state 4 shows only the current entry beside a button image that shifts 1 pixel
     * on odd frames.
     */
    private void drawStartPrompt(Graphics graphics) {
        blinkTimer++;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backgrounds[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (state == 2 && frameTick >= 24 && frameTick / 3 % 2 == 0) {
            drawOutlinedText(graphics, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", screenWidth / 2, screenHeight - 30, 16776960, 5001569, Graphics.TOP | Graphics.HCENTER);
        }
        if (state == 4) {
            String label = mainMenuItems[menuCursor];
            // Entry 2 gets onOffOptions[musicOn] appended, and entry 1 reads noSaveText when no
            // role is saved.
            if (softKeyMode != 3 && menuCursor == 2) {
                label = label + onOffOptions[musicOn];
            }
            if (menuCursor == 1 && !hasSavedRole) {
                label = noSaveText;
            }
            int stringWidth = font.stringWidth(mainMenuItems[0]);
            // The box is centred on the width of the first entry, and the label is clipped to that
            // width.
            int boxX = (screenWidth - stringWidth) / 2 - 21 - 5;
            int boxY = screenHeight - 30;
            graphics.setClip(boxX + frameTick % 2 + 5, boxY + 5, 20, 12);
            graphics.drawImage(buttonImages[0], boxX + frameTick % 2 + 5, boxY + 5, 0);
            boxY -= 5;
            graphics.setClip(boxX + 26, boxY + 5, stringWidth, 25);
            drawOutlinedText(graphics, label, boxX + 26, boxY + 7, 16776960, 5001569, Graphics.TOP | Graphics.LEFT);
        }
        // blinkTimer counts from 0 to 43 and restarts.
        if (blinkTimer >= 44) {
            blinkTimer = 0;
        }
    }

    private void drawMessageScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawList(graphics, messageLines, 0, 0, screenWidth, screenHeight);
    }

    /**
     * The strip of loadIcon2 rises from the bottom by screenHeight / 15 per loadProgress step,
     * with loadIcon on its top edge and the loading caption centred.
     */
    private void drawStageLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, screenHeight - loadProgress * screenHeight / 15, screenWidth, screenHeight);
        for (int row = 0; row < screenHeight / loadIcon2.getHeight(); row++) {
            graphics.drawImage(loadIcon2, screenWidth >> 1, row * loadIcon2.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(loadIcon, screenWidth >> 1, screenHeight - loadProgress * screenHeight / 15 - loadIcon.getHeight(), Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(loadingImage, screenWidth >> 1, (screenHeight >> 1) - (loadingImage.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Same bar, driven by frameTick over 19 steps to match loadMenuImages.
     */
    private static void drawMenuLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, screenHeight - frameTick * screenHeight / 19, screenWidth, screenHeight);
        for (int row = 0; row < screenHeight / loadIcon2.getHeight(); row++) {
            graphics.drawImage(loadIcon2, screenWidth >> 1, row * loadIcon2.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(loadIcon, screenWidth >> 1, screenHeight - frameTick * screenHeight / 19 - loadIcon.getHeight(), Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(loadingImage, screenWidth >> 1, (screenHeight >> 1) - (loadingImage.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Advanced by paint. Up to tick 549 the lines scroll up over backImage at one pixel per frame;
     * from 550 a caption shows, the second picture slides up 60 pixels over ticks 571 to 630, the
     * battle line scrolls from 571, and after tick 780 the first stage loads.
     */
    private void drawStoryScreen(Graphics graphics) {
        storyTick++;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (storyTick >= 0 && storyTick < 550) {
            graphics.drawImage(backImage, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, 5);
        } else if (storyTick >= 550) {
            graphics.setColor(16777215);
            graphics.drawString("\u4e00\u5929......", screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
            if (storyTick > 570 && storyTick <= 630) {
                graphics.drawImage(iconImage, 0, 570 - storyTick, 0);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 5);
                graphics.setColor(0);
                graphics.fillRect(0, screenHeight - 70, screenWidth, 70);
            }
            if (storyTick > 630) {
                graphics.drawImage(iconImage, 0, -60, 0);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 5);
                graphics.setColor(0);
                graphics.fillRect(0, screenHeight - 70, screenWidth, 70);
            }
        }
        if (storyTick < 550) {
            graphics.setClip(0, screenHeight - 120, screenWidth, 115);
            for (int index = 0; index < storyLines.length; index++) {
                graphics.setColor(16777215);
                graphics.drawString(storyLines[index], screenWidth >> 1, screenHeight - storyTick + 22 * (index - 1), Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (storyTick > 570) {
            graphics.setClip(0, screenHeight - 65, screenWidth, 60);
            graphics.setColor(16777215);
            for (int index = 0; index < battleStartLines.length; index++) {
                graphics.drawString(battleStartLines[index], screenWidth >> 1, screenHeight - (storyTick - 570) + 22 * (index - 1), Graphics.TOP | Graphics.HCENTER);
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - 25, screenWidth, 25);
        graphics.setColor(-1);
        graphics.drawString("\u8df3\u8fc7", getWidth() - 44, getHeight() - 24,
                0);
        if (storyTick > 780) {
            startStage(false);
        }
    }

    private void drawDialogBox(Graphics graphics, int left, int top) {
        graphics.setColor(4080216);
        graphics.fillRect(left, top, screenWidth, 50);
        drawTiledPanel(graphics, left, top, screenWidth, 50);
        graphics.setColor(16777215);
        if (pageLine == 0) {
            graphics.drawString(dialogLines[lineIndex].substring(0, charIndex), left + 10, top + 4, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(dialogLines[lineIndex].substring(0, charIndex), left + 10 + 1, top + 4, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString(dialogLines[lineIndex], left + 10, top + 4, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(dialogLines[lineIndex], left + 10 + 1, top + 4, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(dialogLines[lineIndex + 1].substring(0, charIndex), left + 10, top + 4 + 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(dialogLines[lineIndex + 1].substring(0, charIndex), left + 10 + 1, top + 4 + 20, Graphics.TOP | Graphics.LEFT);
        }
        // A blinking mark that switches image every 2 frames shows the page is fully typed.
        if (pageTyped) {
            graphics.drawImage(barImages[frameTick / 2 % 2], left + screenWidth - barImages[0].getWidth() - 5, top + 20 + 10, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the screen for state. The play group layers the map, sprites, effects, weapon banner,
     * banners, HUD, panels and dialog, and the method ends by setting frameReady so run() can
     * continue.
     */
    public final void paint(Graphics graphics) {
        System.out.println("state ====" + state);
        graphics.setFont(font);
        switch (state) {
            case 0:
                drawMusicPrompt(graphics);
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
                // The map and sprites are skipped while a detail or notice box (states 18, 20 and
                // 24 to 28) is open.
                if (state != 18 && state != 20 && state != 24 && state != 25 && state != 26 && state != 27 && state != 28 || state == 17 && equipPanel.state != 0
                        || state == 19 && bagPanel.state != 0 || state == 21 && questPanel.state != 0) {
                    scrollMapBuffer();
                    blitBackBuffer(graphics);
                    int visibleCount = 0;
                    // The order and depth arrays hold only the sprites in view, filled from index
                    // 0.
                    int[] spriteOrder = new int[spriteCount];
                    int[] spriteDepth = new int[spriteCount];
                    for (int index = 0; index < spriteDepth.length; index++) {
                        if (isOnScreen(sprites[index])) {
                            spriteDepth[visibleCount] = sprites[index].posY + sprites[index].frameH;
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
                // The weapon banner lasts 11 paints.
                if (weaponChanged) {
                    weaponChangeTick++;
                    graphics.setClip(screenWidth / 2 - weaponChangeImage.getWidth() / 2, screenHeight / 2 - weaponChangeImage.getHeight() / 2, weaponChangeImage.getWidth(),
                            weaponChangeImage.getHeight());
                    graphics.drawImage(weaponChangeImage, screenWidth / 2 - weaponChangeImage.getWidth() / 2, screenHeight / 2 - weaponChangeImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString("\u6b66\u5668\u66f4\u6362", screenWidth / 2 - weaponChangeImage.getWidth() / 2 + 8,
                            screenHeight / 2 - weaponChangeImage.getHeight() / 2 + 4, Graphics.TOP | Graphics.LEFT);
                    if (weaponChangeTick > 10) {
                        weaponChangeTick = 0;
                        weaponChanged = false;
                    }
                }
                if (state == 11) {
                    drawSystemMenu(graphics, (screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2);
                } else if (state == 13 || state == 30) {
                    // Banners 13 and 30 show for 20 frames over red, then the items and level are
                    // wiped and the menu reloads.
                    if (frameTick <= 20) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(255, 0, 0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        drawFramedBox(graphics, framedBoxImage, (screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2, boxWidth, boxHeight);
                        graphics.setColor(16777215);
                        graphics.setClip((screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2, boxWidth, boxHeight);
                        String message;
                        if (state == 13) {
                            message = "\u6218\u6597\u5931\u8d25";
                        } else {
                            message = "\u4efb\u52a1\u5b8c\u6210\uff01";
                        }
                        graphics.drawString(message, (screenWidth - boxWidth) / 2 + 2, (screenHeight - boxHeight) / 2 + 2, Graphics.TOP | Graphics.LEFT);
                    }
                    if (frameTick >= 20) {
                        equippedItems = new byte[4];
                        storageItems = new byte[36];
                        inventoryItems = new byte[36];
                        clearLevel(true);
                        setState((byte) 31);
                        break;
                    }
                }
                if (state != 13 && state != 30) {
                    drawHud(graphics);
                }
                // Panels animate here, so their motion is tied to painting.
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
                            if (menuBar != null) {
                                menuBar.update();
                                menuBar.paint(graphics);
                            }
                            if (statusPanel != null) {
                                statusPanel.update();
                                statusPanel.paint(graphics);
                            }
                            if (equipPanel != null) {
                                equipPanel.update();
                                equipPanel.paint(graphics);
                            }
                            if (bagPanel != null) {
                                bagPanel.update();
                                bagPanel.paint(graphics);
                            }
                            if (questPanel != null) {
                                questPanel.update();
                                questPanel.paint(graphics);
                            }
                            if (shopPanel != null) {
                                shopPanel.update();
                                shopPanel.paint(graphics);
                            }
                            // Detail boxes are drawn over the panels with the text from
                            // showTooltip.
                            if (state == 18 || state == 20 || state == 24 || state == 25) {
                                drawList(graphics, messageLines, (screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2, boxWidth, boxHeight);
                            }
                            if (state != 26 && state != 27 && state != 28 && state != 29) {
                                break;
                            }
                            int panelX = (screenWidth - boxWidth) / 2;
                            int panelY = (screenHeight - boxHeight) / 2;
                            drawFramedBox(graphics, framedBoxImage, panelX, panelY, boxWidth, boxHeight);
                            graphics.setColor(16777215);
                            graphics.setClip(panelX + 4, panelY + 4, boxWidth, boxHeight);
                            if (state == 26) {
                                graphics.drawString("\u91d1\u94b1\u4e0d\u591f\uff01", panelX + 4, panelY + 4, Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                            if (state == 27) {
                                graphics.drawString("\u7b49\u7ea7\u4e0d\u591f\uff01", panelX + 4, panelY + 4, Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                            if (state == 28) {
                                graphics.drawString("\u7bb1\u5b50\u5df2\u6ee1\uff01", panelX + 4, panelY + 4, Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                            // State 29 saves during paint and returns to play once drawn.
                            if (state == 29) {
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.drawString("\u6b63\u5728\u4fdd\u5b58\u8d44\u6599...", panelX + 4, panelY + 4, Graphics.TOP | Graphics.LEFT);
                                saveRoleRecord();
                                state = 6;
                            }
                            break;
                        }
                    default:
                        break;
                }
                // Dialog states draw their box on top of the play screen.
                if (state != 33 && state != 34) {
                    break;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawDialogBox(graphics, 0, 0);
                break;
            case 9:
                drawStageLoading(graphics);
                break;
            case 31:
                drawMenuLoading(graphics);
                break;
            case 32:
                drawStoryScreen(graphics);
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
        // Set before the pause overlay, so run() continues even while paused.
        frameReady = 1;
        // While paused, the overlay covers whatever was drawn.
        if (!active) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 340, 320);
            graphics.setColor(-1);
            graphics.drawString("\u6e38\u620f\u6682\u505c", promptWidth >> 1, (promptHeight >> 1) - 22, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", promptWidth >> 1, promptHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
    }

    /**
     * Intro at 10 pixels per paint: frame 0 slides rightward across the screen for 48 paints, then
     * frame 1 slides leftward for 48 more. After that frame 2 fills the screen, frame 3 rises over
     * 21 steps, frame 4 appears, and 10 paints later the main menu opens.
     */
    private void drawIntroAnimation(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, promptWidth, this.promptHeight);
        // Frames load lazily on the first paint and are freed at the end.
        for (int index = 0; index < introFrames.length; index++) {
            if (introFrames[index] == null) {
                try {
                    introFrames[index] = Image.createImage("/DH/" + index + ".png");
                } catch (IOException ex) {
                    System.out.println("\u56fe\u7247\u52a0\u8f7d\u6ca1\u6210\u529f\uff01");
                }
            }
        }
        if (introPhaseA > 0) {
            // At phase 24 frame 0 sits at x 0, and at phase 48 it is 240 pixels to the right.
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

    /**
     * Drops panels whose stopped flag is set: in play the menu bar, the main window and the shop;
     * in the menu bar state the sub-panels.
     */
    private void updateWindows() {
        switch (state) {
            case 6:
                if (menuBar != null && menuBar.stopped) {
                    menuBar = null;
                }
                if (mainWindow != null && mainWindow.stopped) {
                    // A main window with extra 10 or 15 opens the item or equipment shop when it
                    // stops.
                    if (mainWindow.extra == 10) {
                        openShop(0);
                    } else if (mainWindow.extra == 15) {
                        openShop(1);
                    }
                    mainWindow = null;
                    targetIndex = -1;
                }
                if (shopPanel != null && shopPanel.stopped) {
                    shopPanel = null;
                    shopState = 0;
                }
                break;
            case 15:
                if (equipPanel != null && equipPanel.stopped) {
                    equipPanel = null;
                }
                if (bagPanel != null && bagPanel.stopped) {
                    bagPanel = null;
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

    /**
     * The health bar is 67 pixels scaled by health / maxHealth; the experience bar is 64 pixels
     * for the 40 points of a level, so 20 points into a level fill 32 pixels.
     */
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
        graphics.setClip(8, 19, (player.exp - player.levelStartExp) * 64 / 40, 3);
        graphics.setColor(13289084);
        graphics.fillRect(8, 19, 64, 3);
        graphics.setClip(0, 0, hudImages[0].getWidth(), hudImages[0].getHeight());
        graphics.drawImage(hudImages[0], 0, 0, 0);
        graphics.setClip(screenWidth - hudImages[1].getWidth(), 0, hudImages[1].getWidth(), hudImages[1].getHeight());
        graphics.drawImage(hudImages[1], screenWidth - hudImages[1].getWidth(), 0, 0);
        graphics.setClip(screenWidth - hudImages[1].getWidth() + 6, 6, weaponIcons.getWidth(), weaponIcons.getHeight() / 3);
        // The weapon icon strip holds three icons stacked vertically, picked by Sprite.weapon.
        graphics.drawImage(weaponIcons, screenWidth - hudImages[1].getWidth() + 6, 6 - Sprite.weapon * weaponIcons.getHeight() / 3, 0);
    }

    /**
     * Items are stacked one font line apart, and the selected one is drawn in the outlined style.
     */
    private void drawSystemMenu(Graphics graphics, int left, int top) {
        drawFramedBox(graphics, framedBoxImage, left - 5, top - 5, boxWidth + 10, boxHeight + 10);
        graphics.setClip(left, top, boxWidth, boxHeight);
        for (int index = 0; index < systemMenuItems.length; index++) {
            graphics.setColor(16777215);
            String name = systemMenuItems[index];
            if (softKeyMode != 3 && index == 1) {
                name = systemMenuItems[index];
            }
            if (index == menuCursor) {
                drawOutlinedText(graphics, name, left + 4, top + 5 + index * fontHeight, 13434624, 4866324, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(name, left + 4, top + 5 + index * fontHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    public String serviceUrl = "http://games.example/gamecms/go/jpgd";
    public int menuSelection = 0;
    public int layoutWidth = 240;
    public int frameCounter;
    public static boolean gameActive;
    public static boolean messageVisible;
    public static Image backgroundImage;
    public static Image[] tileFrames;
    public static Image[] npcFrames;
    public static Image[] itemFrames;
    public static Image portraitImage;
    public static Image shadowImage;
    public static Image markerImage;
    public static Image[] effectFrames;
    public static Image[] doorFrames;
    public static Image hudImage;
    public static Image[] panelFrames;
    /**
     * Tile index the player stood on in the previous step; an exit fires only when this changes.
     */
    public int lastTile;
    public static int messageTimer;
    /**
     * Together with scrollLocked, stops walkSteps from moving the view.
     */
    public boolean inputLocked = false;
    public boolean scrollLocked = false;
    public Image overlayImage;
    public static Image stageTitleImage;

    /**
     * Moves the player count steps in scroll direction dir. Before each step it checks the tile
     * under the hit box centre against the exit lists.
     */
    private void walkSteps(int dir, int count) {
        player.mirrorDirection(dir);
        this.targetIndex = -1;
        for (int step = 0; step < count; ++step) {
            // Linear tile index of the hit box centre, in the same x + y * mapCols form as
            // exitTiles.
            int tileIndex = (player.posY + player.hitY + player.hitHeight / 2) / this.cellHeight * this.mapCols + (player.posX + player.hitX + player.hitWidth / 2) / this.cellWidth;
            boolean found = false;
            int foundIndex = -1;
            // The break leaves only the inner loop, so when a tile is in several groups, the last
            // group wins.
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
                // With the task done, the exit loads the linked stage. The arrival tile and facing
                // are read before stageIndex changes, because both are indexed by the old stage.
                if (this.taskComplete) {
                    this.startTile = new int[2];
                    this.startTile[0] = this.exitStartTiles[this.stageIndex * 4 + foundIndex][0];
                    this.startTile[1] = this.exitStartTiles[this.stageIndex * 4 + foundIndex][1];
                    this.startDirection = this.exitDirections[this.stageIndex * 2 + foundIndex];
                    this.stageIndex = this.exitStages[this.stageIndex][foundIndex];
                    this.clearLevel(false);
                    this.startStage(false);
                    return;
                }
                // Otherwise the exit only queues the exit-closed text.
                pendingChapterText = 3;
            }
            this.lastTile = tileIndex;
            // A blocked step, or either lock flag, skips the move but keeps the loop going.
            if (!this.canMove(player) || this.scrollLocked || this.inputLocked) continue;
            this.scrollView(dir);
        }
    }

    /**
     * Tests one speed step in who's facing: world bounds, nine hit-box probe points against
     * isWalkable, then contact with nearby sprites. It sets blocked, bumped and targetIndex as
     * side results that callers read right after.
     */
    public final boolean canMove(Sprite who) {
        this.blocked = false;
        this.bumped = false;
        int nextHitX = who.posX + who.hitX;
        int nextHitY = who.posY + who.hitY;
        int nextX = who.posX;
        int nextY = who.posY;
        switch (who.direction) {
            case 1: {
                nextHitY -= who.speed;
                nextY -= who.speed;
                break;
            }
            case 2: {
                nextHitY += who.speed;
                nextY += who.speed;
                break;
            }
            case 3: {
                nextHitX -= who.speed;
                nextX -= who.speed;
                break;
            }
            case 4: {
                nextHitX += who.speed;
                nextX += who.speed;
            }
        }
        // Leaving the map clears the player's target. The right and bottom edges use >=, so with
        // 40 columns of 16 pixels the sprite's right edge must stay below 640.
        if (nextX < 0 || nextY < 0 || nextX + who.frameW >= this.mapCols * this.cellWidth || nextY + who.frameH >= this.mapRows * this.cellHeight) {
            if (who.index == 0) {
                this.targetIndex = -1;
            }
            return false;
        }
        // The probes are the four corners, the four edge midpoints and the centre of the moved hit
        // box.
        if (!this.isWalkable((nextHitX + who.hitWidth / 2) / this.cellWidth, nextHitY / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        if (!this.isWalkable((nextHitX + who.hitWidth / 2) / this.cellWidth, (nextHitY + who.hitHeight) / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        if (!this.isWalkable(nextHitX / this.cellWidth, (nextHitY + who.hitHeight / 2) / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        if (!this.isWalkable((nextHitX + who.hitWidth) / this.cellWidth, (nextHitY + who.hitHeight / 2) / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        if (!this.isWalkable(nextHitX / this.cellWidth, nextHitY / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        if (!this.isWalkable((nextHitX + who.hitWidth) / this.cellWidth, nextHitY / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        if (!this.isWalkable((nextHitX + who.hitWidth) / this.cellWidth, (nextHitY + who.hitHeight) / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        if (!this.isWalkable(nextHitX / this.cellWidth, (nextHitY + who.hitHeight) / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        if (!this.isWalkable((nextHitX + who.hitWidth / 2) / this.cellWidth, (nextHitY + who.hitHeight / 2) / this.cellHeight)) {
            this.blocked = true;
            return false;
        }
        boolean noContact = true;
        for (int ns = 0; ns < spriteCount; ++ns) {
            if (!this.isOnScreen(sprites[ns])) continue;
            int tilesApartX = Math.abs(sprites[ns].posX - who.posX) / this.cellWidth;
            int tilesApartY = Math.abs(sprites[ns].posY - who.posY) / this.cellHeight;
            // Only sprites in view, other than who, and within 3 tiles on both axes are tested.
            if (sprites[ns].index == who.index || tilesApartX >= 4 || tilesApartY >= 4) continue;
            if (sprites[ns].containsPoint(nextHitX + who.hitWidth / 4, nextHitY)) {
                noContact = false;
            } else if (sprites[ns].containsPoint(nextHitX + 3 * who.hitWidth / 4, nextHitY)) {
                noContact = false;
            } else if (sprites[ns].containsPoint(nextHitX + who.hitWidth / 4, nextHitY + who.hitHeight)) {
                noContact = false;
            } else if (sprites[ns].containsPoint(nextHitX + 3 * who.hitWidth / 4, nextHitY + who.hitHeight)) {
                noContact = false;
            } else if (sprites[ns].containsPoint(nextHitX, nextHitY)) {
                noContact = false;
            } else if (sprites[ns].containsPoint(nextHitX + who.hitWidth, nextHitY)) {
                noContact = false;
            } else if (sprites[ns].containsPoint(nextHitX, nextHitY + who.hitHeight)) {
                noContact = false;
            } else if (sprites[ns].containsPoint(nextHitX + who.hitWidth, nextHitY + who.hitHeight)) {
                noContact = false;
            } else if (sprites[ns].containsPoint(nextHitX + who.hitWidth / 2, nextHitY + who.hitHeight / 2)) {
                noContact = false;
            } else if (sprites[ns].containsPoint(nextHitX, nextHitY + who.hitHeight / 2)) {
                noContact = false;
            } else if (sprites[ns].containsPoint(nextHitX + who.hitWidth, nextHitY + who.hitHeight / 2)) {
                noContact = false;
            } else if (sprites[ns].containsPoint(nextHitX + who.hitWidth / 2, nextHitY)) {
                noContact = false;
            } else if (sprites[ns].containsPoint(nextHitX + who.hitWidth / 2, nextHitY + who.hitHeight)) {
                noContact = false;
            } else if (sprites[ns].containsPoint(nextHitX + who.hitWidth, nextHitY + who.hitHeight / 4)) {
                noContact = false;
            } else if (sprites[ns].containsPoint(nextHitX, nextHitY + who.hitHeight / 4)) {
                noContact = false;
            } else if (sprites[ns].containsPoint(nextHitX + who.hitWidth, nextHitY + 3 * who.hitHeight / 4)) {
                noContact = false;
            } else if (sprites[ns].containsPoint(nextHitX, nextHitY + 3 * who.hitHeight / 4)) {
                noContact = false;
            }
            if (noContact) continue;
            // The player (tier 1) touching a live sprite targets it; any other sprite touching
            // slot 0, the player, sets bumped and targets itself.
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

    private static void turnSprite(Sprite who, byte direction) {
        switch (direction) {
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

    /**
     * frameIndex advances even for an inactive sprite, which does not move.
     */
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

    /**
     * Off-map cells count as walls.
     */
    private boolean isWalkable(int tx, int ty) {
        return tx >= 0 && tx < this.mapCols && ty >= 0 && ty < this.mapRows && this.groundTiles[tx][ty] > 0 && this.objectTiles[tx][ty] >= 0;
    }

    /**
     * Overlap of the sprite's frame with the view rectangle; null and defeated sprites are never
     * on screen.
     */
    private boolean isOnScreen(Sprite who) {
        return who != null && !who.defeated && (who.posX + who.frameW) > Math.abs(this.mapOffsetX) && (who.posY + who.frameH) > Math.abs(this.mapOffsetY) && who.posX < Math.abs(this.mapOffsetX) + screenWidth && who.posY < Math.abs(this.mapOffsetY) + screenHeight;
    }

    /**
     * True when the player's on-screen centre is on the side the view would scroll toward, so
     * scrollView scrolls the map instead of moving the sprite.
     */
    private static boolean isDirectionOpen(int dir) {
        int px = player.offsetX + player.frameW / 2;
        int py = player.offsetY + player.frameH / 2;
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

    /**
     * Linear search by sprite id; returns null for a negative or unknown id.
     */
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

    /**
     * Moves the offset by amount and returns whether it moved. Code 1 scrolls down toward the
     * bottom of the map: 40 rows of 16 pixels give a limit of -320, which is reached from -318
     * with amount 2 but not passed.
     */
    private boolean scrollByDir(int dir, int amount) {
        switch (dir) {
            case 1: {
                if (this.mapOffsetY - amount > screenHeight - this.mapRows * this.cellHeight - amount) {
                    this.mapOffsetY -= amount;
                    return true;
                }
                return false;
            }
            case 2: {
                // Code 2 scrolls up while the offset is below 0.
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

    /**
     * Scrolls the map when the player is past the screen middle and the map can move; otherwise it
     * moves the sprite within the screen.
     */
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

    /**
     * Walks the view from the top-left corner to the start tile in speed steps, right then down,
     * so map and sprite end where spawnSprite would place a sprite on that tile.
     */
    private void centerOnTile(int tx, int ty) {
        this.mapOffsetY = 0;
        this.mapOffsetX = 0;
        player.reset();
        for (int i = 0; i < tx * this.cellWidth + (this.cellWidth - player.frameW) / 2; i += player.speed) {
            this.scrollView(3);
        }
        for (int i = 0; i < ty * this.cellHeight - player.frameH + this.cellHeight / 2; i += player.speed) {
            this.scrollView(1);
        }
    }

    /**
     * Empties the sprite and effect lists and releases level images and tiles; with resetPlayer
     * the player goes too.
     */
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
        smallDigitsImage = null;
        // The next loadMapData recreates mapBuffer; scrollBuffer is kept.
        this.mapBuffer = null;
        npcFrames = null;
        tileFrames = null;
        portraitImage = null;
        this.overlayImage = null;
        weaponIcons = null;
        shadowImage = null;
        itemFrames = null;
        backgroundImage = null;
        collectGarbage();
        clearImageCache();
        this.objectTiles = null;
        this.groundTiles = null;
        hudImage = null;
        shopIcons = null;
        effectFrames = null;
        doorFrames = null;
        mapImage = null;
        System.gc();
    }

    /**
     * Adds a sprite with the next id, centred horizontally in the tile with its feet at the tile's
     * middle. A frame 16 wide and 32 high on tile (2, 3) of 16-pixel cells goes to (32, 24).
     */
    private Sprite spawnSprite(int typeId, int dir, int tx, int ty) {
        ++this.lastSpriteIndex;
        Sprite npc = new Sprite(typeId, this.lastSpriteIndex);
        npc.setDirection(dir);
        npc.posX = tx * this.cellWidth + (this.cellWidth - npc.frameW) / 2;
        npc.posY = ty * this.cellHeight - npc.frameH + this.cellHeight / 2;
        sprites[spriteCount] = npc;
        ++spriteCount;
        return npc;
    }

    /**
     * Ignores text; it only raises the message flag and restarts its timer.
     */
    private void showMessage(String text) {
        messageVisible = true;
        messageTimer = 0;
    }

    /**
     * Ends a stage load by entering play.
     */
    private static void resetFlags() {
        state = 6;
        messageVisible = false;
    }

    // Nine-slice box: the frame image is split into a 3x3 grid of corner, edge and fill cells
    private static void drawFramedBox(Graphics g, Image frame, int x, int y, int width, int height) {
        int t;
        g.setClip(x, y, width, height);
        g.setColor(7093770);
        g.fillRect(x, y, width, height);
        // The cell size is a third of the frame image, so a 24-pixel image gives 8-pixel cells.
        int w = frame.getWidth() / 3;
        int h = frame.getHeight() / 3;
        // Edges are tiled cell by cell, and (width - 2w) / w + 1 tiles reach into the right
        // corner, which is drawn last over them; a box 124 wide with 8-pixel cells needs 14 tiles.
        for (t = 0; t < (width - 2 * w) / w + 1; ++t) {
            g.setClip(x + w + w * t, y, w, h);
            g.drawImage(frame, x + w + w * t - w, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(x + w + w * t, y + height - h, w, h);
            g.drawImage(frame, x + w + w * t - w, y + height - h - 2 * h, Graphics.TOP | Graphics.LEFT);
        }
        for (t = 0; t < (height - 2 * h) / h + 1; ++t) {
            g.setClip(x, y + h + h * t, w, h);
            g.drawImage(frame, x, y + h + h * t - h, Graphics.TOP | Graphics.LEFT);
            g.setClip(x + width - w, y + h + h * t, w, h);
            g.drawImage(frame, x + width - w - 2 * w, y + h + h * t - h, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(x, y, w, h);
        g.drawImage(frame, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + width - w, y, w, h);
        g.drawImage(frame, x + width - w - w * 2, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + height - h, w, h);
        g.drawImage(frame, x, y + height - h - 2 * h, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + width - w, y + height - h, w, h);
        g.drawImage(frame, x + width - w - 2 * w, y + height - h - 2 * h, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Frame from three theme images: halves of theme[1] for top and bottom, halves of theme[2] for
     * the sides and quarters of theme[0] for the corners. The state's content follows, then the
     * soft-key labels once the panel is near its place.
     */
    public final void drawPanel(Graphics g, Image[] theme, int offsetX, int offsetY, int width, int height) {
        int k;
        g.setColor(4080216);
        g.fillRect(offsetX, offsetY, width, height);
        int tw = theme[1].getWidth();
        int th = theme[1].getHeight() / 2;
        for (k = 0; k < width / tw; ++k) {
            g.setClip(offsetX + k * tw, offsetY, tw, th);
            g.drawImage(theme[1], offsetX + k * tw, offsetY, Graphics.TOP | Graphics.LEFT);
            g.setClip(offsetX + k * tw, offsetY + height - th, tw, th);
            g.drawImage(theme[1], offsetX + k * tw, offsetY + height - th * 2, Graphics.TOP | Graphics.LEFT);
        }
        tw = theme[1].getWidth() / 2;
        th = theme[1].getHeight() / 2;
        for (k = 0; k < height / th; ++k) {
            g.setClip(offsetX, offsetY + k * th, tw, th);
            g.drawImage(theme[2], offsetX, offsetY + k * th, Graphics.TOP | Graphics.LEFT);
            g.setClip(offsetX + width - tw, offsetY + k * th, tw, th);
            g.drawImage(theme[2], offsetX + width - tw - tw, offsetY + k * th, Graphics.TOP | Graphics.LEFT);
        }
        int cw = theme[0].getWidth() / 2;
        int ch = theme[0].getHeight() / 2;
        g.setClip(offsetX, offsetY, cw, ch);
        g.drawImage(theme[0], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(offsetX + width - cw, offsetY, cw, ch);
        g.drawImage(theme[0], offsetX + width - cw - cw, offsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(offsetX, offsetY + height - ch, cw, ch);
        g.drawImage(theme[0], offsetX, offsetY + height - ch - ch, Graphics.TOP | Graphics.LEFT);
        g.setClip(offsetX + width - cw, offsetY + height - ch, cw, ch);
        g.drawImage(theme[0], offsetX + width - cw - cw, offsetY + height - ch - ch, Graphics.TOP | Graphics.LEFT);
        paintPanel(g, offsetX, offsetY);
        g.setClip(0, 0, 176, 220);
        g.setColor(0xFFFFFF);
        // Labels appear once the panel is within 20 pixels of the top.
        if (offsetY > -20) {
            g.setClip(0, 0, 240, 320);
            if (softKeyMode == 1) {
                g.setColor(0);
                g.drawString("\u8fd4\u56de", 1, this.getHeight() - 22 + 1, 0);
                g.setColor(13434624);
                g.drawString("\u8fd4\u56de", 0, this.getHeight() - 22, 0);
            } else {
                g.setColor(0);
                g.drawString("\u8fd4\u56de", this.getWidth() - 44 + 1, this.getHeight() - 22 + 1, 0);
                g.setColor(13434624);
                g.drawString("\u8fd4\u56de", this.getWidth() - 44, this.getHeight() - 22, 0);
                g.setColor(0);
                g.drawString("\u786e\u5b9a", 11, this.getHeight() - 22 + 1, 0);
                g.setColor(13434624);
                g.drawString("\u786e\u5b9a", 10, this.getHeight() - 22, 0);
            }
        }
    }

    public String portalUrl = "http://portal.example/gamecms/go/jpgd";

    public static final String[] sellOptions;

    /**
     * Draws the panel content for the current state at panel origin (ox, oy).
     */
    private void paintPanel(Graphics g, int ox, int oy) {
        int col = 0;
        switch (state) {
            // Status: portrait, six labels and six values drawn with the digit strip.
            case 16: {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(roleImage, ox + 10, oy + (screenHeight - roleImage.getHeight()) / 2 - 10, Graphics.TOP | Graphics.LEFT);
                g.setColor(16757760);
                g.drawString("\u56fd\u96c4\u529b", ox + 15, oy + (screenHeight + roleImage.getHeight()) / 2 - 10, 0);
                g.setColor(16771584);
                for (int i = 0; i < 6; i++) {
                    g.drawString(statNames[i], ox + 38 + roleImage.getWidth(), i * 20 + oy + 60, 0);
                }
                // the digit strip holds 11 glyphs
                int dw = digitsImage.getWidth() / 11;
                int dStartX = ox + 42 + roleImage.getWidth() + 60;
                int dStartY = oy + 60 + 3;
                drawDigits(g, "" + player.money, digitsImage, dStartX, dStartY, dw);
                drawDigits(g, "" + player.level, digitsImage, dStartX, dStartY + 20, dw);
                drawDigits(g, "" + player.exp, digitsImage, dStartX, dStartY + 40, dw);
                drawDigits(g, "" + player.health, digitsImage, dStartX, dStartY + 60, dw);
                drawDigits(g, "" + player.attackPow, digitsImage, dStartX, dStartY + 80, dw);
                drawDigits(g, "" + player.defense, digitsImage, dStartX, dStartY + 100, dw);
            }
            break;
            case 17:
            case 18:
            case 27: {
                // Icons are 24-pixel cells in a sheet col cells wide; id n sits at column (n - 1)
                // % col and row (n - 1) / col.
                col = equipIcons.getWidth() / 24;
                for (int i = 0; i < slotX.length; i++) {
                    int cx = ox + slotX[i];
                    int cy = oy + slotY[i];
                    g.setClip(cx, cy, boxImages[0].getWidth(), boxImages[0].getWidth());
                    g.drawImage(boxImages[0], cx, cy, Graphics.TOP | Graphics.LEFT);
                    if ((frameTick / 2) % 2 == 0 && state == 17) {
                        if (selectedRow < 4 && i == selectedRow) {
                            g.drawImage(boxIndexImages[0], cx, cy, Graphics.TOP | Graphics.LEFT);
                        } else if (selectedRow >= 4 && i == 4 + (scrollRow - pageOffset)) {
                            g.drawImage(boxIndexImages[0], cx, cy, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // the first four slots show equipped items, the rest the storage page
                    if (i < 4 && equippedItems[i] >= 1 || i >= 4 && storagePage[i - 4] >= 1) {
                        byte itemId;
                        if (i < 4 && equippedItems[i] >= 1) {
                            itemId = equippedItems[i];
                        } else {
                            itemId = storagePage[i - 4];
                        }
                        int ax = cx + (boxImages[0].getWidth() - 24) / 2;
                        int ay = cy + (boxImages[0].getHeight() - 24) / 2;
                        g.setClip(ax, ay, 24, 24);
                        g.drawImage(equipIcons, ax - 24 * ((itemId - 1) % col), ay - 24 * ((itemId - 1) / col), Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.setClip(ox + slotNameX, oy + slotNameY, 50, 30);
                int nameIdx = selectedRow > equipSlotNames.length - 1 ? equipSlotNames.length - 1 : selectedRow;
                drawOutlinedText(g, equipSlotNames[nameIdx], ox + slotNameX, oy + slotNameY, 13434624, 4866324, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 19:
            case 20: {
                col = shopIcons.getWidth() / 24;
                g.setClip(0, 0, screenWidth, screenHeight);
                int gridCellW = boxImages[0].getWidth();
                int gridCellH = boxImages[0].getHeight();
                int gx = (screenWidth - gridCellW * 3) / 2;
                for (int i = 0; i < 9; i++) {
                    int cellX = ox + gx + gridCellW * (i % 3);
                    int cellY = oy + 60 + gridCellH * (i / 3);
                    g.setClip(cellX, cellY, gridCellW, gridCellH);
                    g.drawImage(boxImages[0], cellX, cellY, Graphics.TOP | Graphics.LEFT);
                    if (state == 19 && gridSelected - gridBase * 3 == i && (frameTick / 2) % 2 == 0) {
                        g.drawImage(boxIndexImages[0], cellX, cellY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (inventoryPage[i] >= 1) {
                        int mx = cellX + (gridCellW - 24) / 2;
                        int my = cellY + (gridCellH - 24) / 2;
                        g.setClip(mx, my, 24, 24);
                        g.drawImage(shopIcons, mx - 24 * ((inventoryPage[i] - 1) % col), my - 24 * ((inventoryPage[i] - 1) / col), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            break;
            case 21: {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(13434624);
                if (oy >= 0) {
                    for (int i = 0; i < messageLines.length; i++) {
                        g.drawString(messageLines[i], screenWidth >> 1, i * 20 + (screenHeight >> 1) - 20, Graphics.TOP | Graphics.HCENTER);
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
                col = shopIcons.getWidth() / 24;
                // first the title index, then the item id of each left-hand cell
                byte iconIdx = 0;
                g.setClip(ox, oy, screenWidth, 60);
                if (shopState == 22) {
                    iconIdx = 0;
                } else if (shopState == 23) {
                    iconIdx = 1;
                }
                drawOutlinedText(g, shopTitles[iconIdx], ox + (screenWidth - font.stringWidth(shopTitles[iconIdx])) / 2, oy + 10, 13434624, 4866324, Graphics.TOP | Graphics.LEFT);
                g.setColor(2279665);
                g.drawString("\u91d1\u94b1", ox + 15, oy + 40, 0);
                drawDigits(g, "" + player.money, digitsImage, ox + 15 + 40 + 5, oy + 42, 7);
                int gridCellW = boxImages[0].getWidth();
                int gridCellH = boxImages[0].getHeight();
                int bagCellW;
                int bagCellH;
                for (int i = 0; i < 6; i++) {
                    bagCellW = ox + 10 + i % 2 * gridCellW;
                    bagCellH = oy + 60 + i / 2 * gridCellH;
                    g.setClip(bagCellW, bagCellH, gridCellW, gridCellH);
                    g.drawImage(boxImages[0], bagCellW, bagCellH, Graphics.TOP | Graphics.LEFT);
                    if ((state == 22 || state == 23) && cursorLayer == 0 && cellIndex - cellPage * 2 == i && (frameTick / 2) % 2 == 0) {
                        g.drawImage(boxIndexImages[0], bagCellW, bagCellH, Graphics.TOP | Graphics.LEFT);
                    }
                    if (shopState == 22) {
                        iconIdx = inventoryPage[i];
                    } else if (shopState == 23) {
                        iconIdx = storagePage[i];
                    }
                    if (iconIdx >= 1) {
                        int mx = bagCellW + (gridCellW - 24) / 2;
                        int my = bagCellH + (gridCellH - 24) / 2;
                        g.setClip(mx, my, 24, 24);
                        g.drawImage(shopIcons, mx - 24 * ((iconIdx - 1) % col), my - 24 * ((iconIdx - 1) / col), Graphics.TOP | Graphics.LEFT);
                    }
                }
                for (int i = 0; i < 6; i++) {
                    bagCellW = ox + 100 + i % 2 * gridCellW;
                    bagCellH = oy + 60 + i / 2 * gridCellH;
                    g.setClip(bagCellW, bagCellH, gridCellW, gridCellH);
                    g.drawImage(boxImages[0], bagCellW, bagCellH, Graphics.TOP | Graphics.LEFT);
                    if ((state == 22 || state == 23) && cursorLayer == 1 && shopCellIndex - shopCellPage * 2 == i && (frameTick / 2) % 2 == 0) {
                        g.drawImage(boxIndexImages[0], bagCellW, bagCellH, Graphics.TOP | Graphics.LEFT);
                    }
                    if (shopPage[i] >= 1) {
                        int mx = bagCellW + (gridCellW - 24) / 2;
                        int my = bagCellH + (gridCellH - 24) / 2;
                        g.setClip(mx, my, 24, 24);
                        g.drawImage(shopIcons, mx - 24 * ((shopPage[i] - 1) % col), my - 24 * ((shopPage[i] - 1) / col), Graphics.TOP | Graphics.LEFT);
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

    private void drawList(Graphics g, String[] lines, int x, int y, int w, int h) {

        g.setColor(4080216);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int prevColor = g.getColor();
        g.setColor(0xFFFFFF);
        if (state == 3) {
            g.setClip(x, y + 5, w, h - 30);
            if (30 + fontHeight * lines.length > screenHeight - textScrollY) {
                textScrollY -= 2;

                if (30 + fontHeight * lines.length <= screenHeight - textScrollY) {
                    textScrollY += 2;
                }
            }
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], x + 4, y + textScrollY + 5 + i * fontHeight, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.setClip(x + 2, y + 26, w - 4, panelHeight - 26);
            // scroll every other frame and stop once the text has passed
            if (frameTick % 2 == 0) {
                textScrollY += textScrollStep;
                if (messageLines.length * fontHeight <= panelHeight - 26) {
                    if (textScrollY < -(panelHeight - 26)) textScrollY -= textScrollStep;
                } else if (textScrollY < -messageLines.length * fontHeight) {
                    textScrollY -= textScrollStep;
                }
            }
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], x + 5, y + panelHeight + textScrollY + i * fontHeight, Graphics.TOP | Graphics.LEFT);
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
                colCount = equipIcons.getWidth() / 24;
                if (selectedRow < 4) {
                    index = equippedItems[selectedRow] - 1;
                } else {
                    index = storagePage[scrollRow - pageOffset] - 1;
                }

                g.drawImage(equipIcons, x + 2 - index % colCount * 24, y + 2 - index / colCount * 24, Graphics.TOP | Graphics.LEFT);
                g.setClip(x, y, w, h);
                g.setColor(65280);
                g.drawString(equipTable[index][1], x + 2 + 24 + 10, y + 2, Graphics.TOP | Graphics.LEFT);
                String[] actions = unequipOptions;
                if (selectedRow >= 4) actions = useOptions;
                for (int i = 0; i < actions.length; i++) {

                    g.setColor(4866324);
                    offsetY = 0;
                    if (confirmChoice == i) {
                        g.setColor(65280);
                        offsetY = (frameTick / 2) % 2;
                    }
                    g.drawString(actions[i], x + 5 + i * (w - font.stringWidth(actions[i]) - 5) + offsetY, y + h - fontHeight - 4, Graphics.TOP | Graphics.LEFT);
                }
            }
            break;
            case 20: {
                colCount = shopIcons.getWidth() / 24;
                index = inventoryPage[gridSelected - gridBase * 3] - 1;
                g.drawImage(shopIcons, x + 2 - index % colCount * 24, y + 2 - index / colCount * 24, Graphics.TOP | Graphics.LEFT);
                g.setClip(x, y, w, h);
                g.setColor(65280);
                g.drawString(consumableTable[index][0], x + 2 + 24 + 10, y + 2, Graphics.TOP | Graphics.LEFT);
                for (int i = 0; i < useOptions.length; i++) {

                    g.setColor(65280);
                    offsetY = 0;
                    if (confirmChoice == i) {
                        g.setColor(0);
                        offsetY = (frameTick / 2) % 2;
                    }
                    g.drawString(useOptions[i], x + 5 + i * (w - font.stringWidth(useOptions[i]) - 5) + offsetY, y + h - fontHeight - 4, Graphics.TOP | Graphics.LEFT);
                }
            }
            break;
            case 24:
            case 25: {
                colCount = shopIcons.getWidth() / 24;
                if (state == 24) {
                    if (shopState == 22) {
                        index = inventoryPage[cellIndex - cellPage * 2] - 1;
                    } else if (shopState == 23) {
                        index = storagePage[cellIndex - cellPage * 2] - 1;
                    }
                } else if (state == 25) {
                    index = shopPage[shopCellIndex - shopCellPage * 2] - 1;
                }
                g.drawImage(shopIcons, x + 2 - index % colCount * 24, y + 2 - index / colCount * 24, Graphics.TOP | Graphics.LEFT);
                g.setClip(x, y, w, h);
                g.setColor(65280);
                String itemName = "";
                if (shopState == 22) {
                    itemName = consumableTable[index][0];
                } else if (shopState == 23) {
                    itemName = equipTable[index][1];
                }
                g.drawString(itemName, x + 2 + 24 + 10, y + 2, Graphics.TOP | Graphics.LEFT);
                String[] actions = sellOptions;
                if (state == 25) actions = buyOptions;
                for (int i = 0; i < actions.length; i++) {
                    g.setColor(65280);
                    offsetY = 0;
                    if (confirmChoice == i) {
                        g.setColor(0);
                        offsetY = (frameTick / 2) % 2;
                    }
                    g.drawString(actions[i], x + 5 + i * (w - font.stringWidth(actions[i]) - 5) + offsetY, y + h - fontHeight - 4, Graphics.TOP | Graphics.LEFT);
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

    public final void applyReward(Sprite enemy) {
        player.exp += enemy.attackPow / 10;
        int roll = Math.abs(random.nextInt()) % 5;
        if (roll == 0) {
            player.money += enemy.attackPow / 10;
            player.title = "\u5f97\u5230\u91d1\u5e01 " + enemy.attackPow / 10;
        } else if (roll == 1) {
            int idx = Math.abs(random.nextInt()) % itemDrops.length;
            if (idx != 3 && addToInventory((byte) (itemDrops[idx] + 1))) {
                player.title = "\u5f97\u5230" + consumableTable[itemDrops[idx]][0];
            } else if (idx != 3) {
                player.title = "\u7bb1\u5b50\u5df2\u6ee1\uff01";
            }
        } else if (roll == 2) {
            int idx = Math.abs(random.nextInt()) % equipDrops.length;
            addToStorage((byte) (equipDrops[idx] + 1));
            player.title = "\u5f97\u5230" + equipTable[equipDrops[idx]][1];
        }
        if (levelUp(player.level)) {
            leveledUp = true;
            player.title = "\u7b49\u7ea7\u63d0\u5347\uff01";
        }
        if (roll > 2 && !leveledUp) return;
        if (player.titleDelay >= 20) player.titleDelay = 0;
    }

    public static void addEffect(Effect effect) {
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

    private void spawnAttackEffect(int attack) {
        if (attack <= 0 || attack > 10) return;
        int damage = player.attackPow;
        // rows: x offset, y offset, x speed, y speed; columns: facing direction
        int[][] idxTable1 = {{6, 6, -4, 8}, {-2, 15, 10, 10}, {0, 0, -15, 15}, {-15, 15, 0, 0}};
        if (attack == 1) {
            addEffect(new Effect(0, player.badgeImage, 1, sprites[0].posX + idxTable1[0][player.direction - 1],
                    sprites[0].posY + idxTable1[1][player.direction - 1],
                    idxTable1[2][player.direction - 1], idxTable1[3][player.direction - 1],
                    4, damage, (byte) 1, (byte) 1, player.direction));
        }
        int[][] idxTable2 = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
        if (attack == 2) {
            addEffect(new Effect(1, player.sharpFrames[0], 1, sprites[0].posX + idxTable2[0][player.direction - 1],
                    sprites[0].posY + idxTable2[1][player.direction - 1],
                    idxTable2[2][player.direction - 1], idxTable2[3][player.direction - 1],
                    1, damage, (byte) 1, (byte) 1, player.direction));
        }
        int[][] idxTable3 = {{-2, -2, -17, 21}, {-10, 31, 5, 5}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
        if (attack == 3) {
            addEffect(new Effect(2, player.sharpFrames[1], 1, sprites[0].posX + idxTable3[0][player.direction - 1],
                    sprites[0].posY + idxTable3[1][player.direction - 1],
                    idxTable3[2][player.direction - 1], idxTable3[3][player.direction - 1],
                    1, damage, (byte) 1, (byte) 1, player.direction));
        }
        int[][] idxTable4 = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -5, 5}, {-5, 5, 0, 0}};
        if (attack == 4) {
            addEffect(new Effect(3, player.sharpFrames[0], 1, sprites[0].posX + idxTable4[0][player.direction - 1],
                    sprites[0].posY + idxTable4[1][player.direction - 1],
                    idxTable4[2][player.direction - 1], idxTable4[3][player.direction - 1],
                    2, damage, (byte) 1, (byte) 1, player.direction));
        }
        int[][] idxTable5 = {{4, 4, -13, 8}, {-15, 18, 15, 15}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
        if (attack == 5) {
            addEffect(new Effect(4, player.sharpFrames[2], 1, sprites[0].posX + idxTable5[0][player.direction - 1],
                    sprites[0].posY + idxTable5[1][player.direction - 1],
                    idxTable5[2][player.direction - 1], idxTable5[3][player.direction - 1],
                    1, damage, (byte) 1, (byte) 1, player.direction));
        }
        if (attack == 6) {
            addEffect(new Effect(5, player.sharpFrames[2], 1, sprites[0].posX + idxTable5[0][player.direction - 1],
                    sprites[0].posY + idxTable5[1][player.direction - 1],
                    idxTable5[2][player.direction - 1], idxTable5[3][player.direction - 1],
                    1, damage, (byte) 1, (byte) 1, player.direction));
        }
        int[][] idxTable6 = {{-2, -2, -17, 21}, {-10, 31, 5, 5}, {0, 0, -5, 5}, {-5, 5, 0, 0}};
        if (attack == 7) {
            addEffect(new Effect(2, player.sharpFrames[1], 1, sprites[0].posX + idxTable6[0][player.direction - 1],
                    sprites[0].posY + idxTable6[1][player.direction - 1],
                    idxTable6[2][player.direction - 1], idxTable6[3][player.direction - 1],
                    2, damage, (byte) 1, (byte) 1, player.direction));
        }
    }

    private void openShop(int shopKind) {
        cursorLayer = 0;
        cellPage = 0;
        cellIndex = 0;
        shopCellPage = 0;
        shopCellIndex = 0;
        if (shopKind == 0) {
            inventoryPage = new byte[6];
            selectInventoryPage(0);
            loadItemShopPage(0);
            shopIcons = itemIcons;
            state = 22;
            shopState = 22;
        } else {
            storagePage = new byte[6];
            selectStoragePage(0);
            loadEquipShopPage(0);
            shopIcons = equipIcons;
            state = 23;
            shopState = 23;
        }
        shopPanel = new MenuPanel(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
        shopPanel.handleKey(-6);
    }
    private long currentTime;
    private long lastSwapTime;// Time of the last image swap
    private int frameIndex;// Current frame index
    public String gameUrl = "http://portal.example/gamecms/go/jpgd";

    private static void selectStoragePage(int offset) {
        for (int i = 0; i < storagePage.length; ++i)
            storagePage[i] = storageItems[offset + i];
    }

    private static void selectInventoryPage(int offset) {
        for (int i = 0; i < inventoryPage.length; ++i)
            inventoryPage[i] = inventoryItems[offset + i];
    }

    private static void loadItemShopPage(int offset) {
        for (int i = 0; i < shopPage.length; ++i) {
            if (i + offset < itemShopGoods.length)
                shopPage[i] = (byte)(itemShopGoods[i + offset] + 1);
            else
                shopPage[i] = 0;
        }
    }

    private static void loadEquipShopPage(int offset) {
        int v = 0;
        if (player.level > 5)
            v = 1;
        for (int i = 0; i < shopPage.length; ++i) {
            if (i + offset < equipShopGoods[v].length)
                shopPage[i] = (byte)(equipShopGoods[v][i + offset] + 1);
            else
                shopPage[i] = 0;
        }
    }

    public static final byte[][] equipShopGoods;
    public static final byte[] itemShopGoods;

    // Applies the answer of a confirmation dialog (0 = confirmed) and returns to the previous state
    private void applyConfirmChoice() {
        switch (state) {
            case 18:
                if (confirmChoice == 0) {
                    boolean ok;
                    if (selectedRow < 4)
                        ok = moveItemToStorage(selectedRow);
                    else
                        ok = equipStoredItem(scrollRow - pageOffset);
                    if (!ok)
                        showPopup(selectedRow < 4 ? 3 : 2);
                    else
                        state = 17;
                } else {
                    state = 17;
                }
                break;
            case 20:
                if (confirmChoice == 0) {
                    useItem(inventoryPage[gridSelected - gridBase * 3] - 1);
                    inventoryItems[gridSelected] = 0;
                    selectInventoryPage(gridBase * 3);
                } 
                state = 19;
                break;
            case 24:
                if (confirmChoice == 0) {
                    if (shopState == 22) {
                        player.money += consumableStats[inventoryItems[cellIndex] - 1][5] / 2;
                        inventoryItems[cellIndex] = 0;
                        selectInventoryPage(cellPage * 2);
                    } else if (shopState == 23) {
                        player.money += equipStats[storageItems[cellIndex] - 1][5] / 2;
                        storageItems[cellIndex] = 0;
                        selectStoragePage(cellPage * 2);
                    }
                } 
                state = previousState;
                break;
            case 25:
                if (confirmChoice == 0) {
                    int error = 0;
                    boolean added = false;
                    if (shopState == 22) {
                        for (int i = 0; i < inventoryItems.length; ++i)
                            if (inventoryItems[i] == 0) {
                                if (player.money >= consumableStats[shopPage[shopCellIndex - shopCellPage * 2] - 1][5]) {
                                    inventoryItems[i] = shopPage[shopCellIndex - shopCellPage * 2];
                                    player.money -= consumableStats[shopPage[shopCellIndex - shopCellPage * 2] - 1][5];
                                } else {
                                    error = 1;
                                }
                                added = true;
                                break;
                            }
                        if (added)
                            selectInventoryPage(cellPage * 2);
                        else error = 2;
                    } else if (shopState == 23) {
                        for (int i = 0; i < storageItems.length; ++i) 
                            if (storageItems[i] == 0) {
                                if (player.money >= equipStats[shopPage[shopCellIndex - shopCellPage * 2] - 1][5]) {
                                    storageItems[i] = shopPage[shopCellIndex - shopCellPage * 2];
                                    player.money -= equipStats[shopPage[shopCellIndex - shopCellPage * 2] - 1][5];
                                } else {
                                    error = 1;
                                }
                                added = true;
                                break;
                            }
                        if (added)
                            selectStoragePage(cellPage * 2);
                        else error = 2;
                    }
                    if (error == 1) {
                        showPopup(1);
                        return;
                    }                    
                    if (error == 2) {
                        showPopup(3);
                        return;
                    }
                    state = previousState;
                } else {
                    state = previousState;
                }
                break;
            default:
                break;
        }
    }

    private boolean moveItemToStorage(int slot) {
        boolean found = false;
        for (int i = 0; i < storageItems.length; ++i)
            if (storageItems[i] == 0) {
                storageItems[i] = equippedItems[slot];
                found = true;
                break;
            }
        if (found) {
            applyItemStats(equippedItems[slot] - 1, -1);
            equippedItems[slot] = 0;
            selectStoragePage(pageOffset);
            return true;
        }
        return false;
    }

    private boolean equipStoredItem(int slot) {
        int idx = equipStats[storagePage[slot] - 1][0];
        if (player.level >= equipStats[storagePage[slot] - 1][6]) {
            if (equippedItems[idx] == 0) {
                equippedItems[idx] = storagePage[slot];
                storageItems[scrollRow] = 0;
                applyItemStats(equippedItems[idx] - 1, 1);
            } else {
                byte temp = equippedItems[idx];
                applyItemStats(equippedItems[idx] - 1, -1);
                equippedItems[idx] = storagePage[slot];
                storageItems[scrollRow] = temp;
                applyItemStats(equippedItems[idx] - 1, 1);
            }
            selectStoragePage(pageOffset);
            return true;
        }
        return false;
    }

    private static void applyItemStats(int itemIndex, int sign) {
        switch (equipStats[itemIndex][0]) {
            case 0:
                player.maxHealth += sign * equipStats[itemIndex][1];
                player.defense += sign * equipStats[itemIndex][3];
                break;
            case 1:
                player.attackPow += sign * equipStats[itemIndex][2];
                break;
            case 2:
                player.maxHealth += sign * equipStats[itemIndex][1];
                player.defense += sign * equipStats[itemIndex][3];
                break;
            case 3:
                player.maxHealth += sign * equipStats[itemIndex][1];
                player.defense += sign * equipStats[itemIndex][3];
                break;
        }
    }

    private void useItem(int index) {
        switch (consumableStats[index][0]) {
            case 0:
                healPlayer(consumableStats[index][1]);
                break;
            case 1:
                break;
            case 3:
                int playerx = player.posX / cellWidth;
                int playery = player.posY / cellHeight;
                if (stageIndex > 0) {
                    if (isWalkable(playerx, playery - 2)) {
                        spawnSprite(17, 1, playerx, playery - 1);
                        portalStage = stageIndex + 1;
                    } else if (isWalkable(playerx, playery + 2)) {
                        spawnSprite(17, 1, playerx, playery + 1);
                        portalStage = stageIndex + 1;
                    } else if (isWalkable(playerx - 2, playery)) {
                        spawnSprite(17, 1, playerx - 1, playery);
                        portalStage = stageIndex + 1;
                    } else if (isWalkable(playerx + 2, playery)) {
                        spawnSprite(17, 1, playerx + 1, playery);
                        portalStage = stageIndex + 1;
                    }
                }
                break;
        }
    }

    private static void healPlayer(int amount) {
        player.health += amount;
        if (player.health > player.maxHealth)
            player.health = player.maxHealth;
    }

    private static boolean addToInventory(byte item) {
        for (int i = 0; i < inventoryItems.length; ++i)
            if(inventoryItems[i] == 0) {
                inventoryItems[i] = item;
                return true;
            }
        return false;
    }

    private static void addToStorage(byte item) {
        for (int i = 0; i < storageItems.length;  ++i)
            if (storageItems[i] == 0) {
                storageItems[i] = item;
                return;
            }
    }

    private static int getExpForLevel(int level) {
        if (level <= 100) {
            return level * 40;
        }
        return player.exp;
    }

    private boolean levelUp(int level) {
        player.nextLevelExp = getExpForLevel(player.level);
        if (player.exp < player.nextLevelExp)
            return false;
        
        player.level++;
        // Equipment bonuses are taken off so that the caps apply to the base stats only
        byte[] prevEquipped = new byte[4];
        for (int i = 0; i < 4; ++i) {
            prevEquipped[i] = equippedItems[i];
            if (equippedItems[i] > 0) applyItemStats(equippedItems[i] - 1, -1);
        }

        if (level <= 100) {
            player.maxHealth += 50;
            player.attackPow += 10;
            player.defense += 5;
            if(player.maxHealth > 900) player.maxHealth = 900;
            if(player.attackPow > 300) player.attackPow = 300;
            if(player.defense > 300) player.defense = 300;
            if(player.health < player.maxHealth) player.health = player.maxHealth;
        }

        for (int i = 0; i < 4; ++i)
            if (prevEquipped[i] > 0) applyItemStats(prevEquipped[i] - 1, 1);
        player.levelStartExp = getExpForLevel(player.level - 1);
        return true;
    }

    public final void drawAnimatedPanel(Graphics g, int w, int h, int x, int y) {
        if (panelOpenSize[0] != w) {
            panelOpenSize[0] += 12;
            panelOpenSize[1] += 24;
        }

        if (panelOpenSize[0] == w) panelOpenSize[2] += 12;
        if (panelOpenSize[0] > w) panelOpenSize[0] = w;
        if (panelOpenSize[2] > h) panelOpenSize[2] = h;
        if (panelOpenSize[2] == h) animationDone = true;

        g.setClip(x - panelImages[1].getWidth() / 2 - panelOpenSize[0] + 5, y - panelOpenSize[2] - 5,
                22 + panelOpenSize[0] * 2 - 10, panelOpenSize[2] * 2 + 10);
        g.setColor(4080216);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setClip(x - panelImages[1].getWidth() / 2 - panelOpenSize[0], y - 9 - panelOpenSize[2],
                22 + panelOpenSize[0] * 2, 9);
        for (int k = 0; k < 8; ++k)
            g.drawImage(panelImages[1], k * 22, y - 9 - panelOpenSize[2], Graphics.TOP | Graphics.LEFT);
        g.setClip(x - panelImages[1].getWidth() / 2 - panelOpenSize[0], y + panelOpenSize[2],
                22 + panelOpenSize[0] * 2, 9);
        for (int k = 0; k < 8; ++k)
            g.drawImage(panelImages[1], k * 22, y - 9 + panelOpenSize[2], Graphics.TOP | Graphics.LEFT);

        g.setClip(x - panelImages[1].getWidth() / 2 - panelOpenSize[0], y - panelOpenSize[2],
                11, panelOpenSize[2] * 2);
        for (int k = 0; k < 12; ++k)
            g.drawImage(panelImages[2], x - panelImages[1].getWidth() / 2 - panelOpenSize[0],
                    k * 18, Graphics.TOP | Graphics.LEFT);
        g.setClip(x - panelImages[1].getWidth() / 2 + 11 + panelOpenSize[0], y - panelOpenSize[2], 11,
                panelOpenSize[2] * 2);
        for (int k = 0; k < 12; ++k)
            g.drawImage(panelImages[2],
                    x - panelImages[1].getWidth() / 2 + panelOpenSize[0], k * 18, Graphics.TOP | Graphics.LEFT);

        if (animationDone) {
            g.setClip(x - panelImages[1].getWidth() / 2 - panelOpenSize[0],
                    y - panelOpenSize[2] - 9, 24, 24);
            g.drawImage(panelImages[0],
                    x - panelImages[1].getWidth() / 2 - panelOpenSize[0], y - panelOpenSize[2] - 9, Graphics.TOP | Graphics.LEFT);
            g.setClip(x - panelImages[1].getWidth() / 2 - panelOpenSize[0],
                    y + panelOpenSize[2] - 15, 24, 24);
            g.drawImage(panelImages[0],
                    x - panelImages[1].getWidth() / 2 - panelOpenSize[0],
                    y + panelOpenSize[2] - 15 - panelImages[0].getWidth() / 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(x - panelImages[1].getWidth() / 2 - panelOpenSize[0] + 22
                    + panelOpenSize[0]
                            * 2
                    - 24, y + panelOpenSize[2] - 15, 24, 24);
            g.drawImage(panelImages[0], x - panelImages[1].getWidth() / 2 - panelOpenSize[0] + 22 + panelOpenSize[0] * 2 - 24 - panelImages[0].getWidth() / 2, y + panelOpenSize[2] - 15 - panelImages[0].getWidth() / 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(x - panelImages[1].getWidth() / 2 - panelOpenSize[0] + 22 + panelOpenSize[0] * 2 - 24, y - panelOpenSize[2] - 9, 24, 24);
            g.drawImage(panelImages[0], x - panelImages[1].getWidth() / 2 - panelOpenSize[0] + 22 + panelOpenSize[0] * 2 - 24 - panelImages[0].getWidth() / 2, y - panelOpenSize[2] - 9, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawTiledPanel(Graphics g, int x, int y, int width, int height) {
        int w = width;
        int h = height;

        if (w < 32)
            w = 32;
        else
            if (w > screenWidth)
                w = screenWidth;
        if (h <= 16)
            h = 16;
        else
            if (h > screenHeight)
                h = screenHeight;

        for (int i = 0; i < w / 16; ++i) {
            g.drawImage(kImages[1], x + 16 * i, y, Graphics.TOP | Graphics.LEFT);
            if (h == 16)
                drawEdgeTile(g, kImages[1], x + 16 * i, y + 8, Graphics.TOP | Graphics.LEFT);
            else
                drawEdgeTile(g, kImages[1], x + 16 * i, y + h - 16, Graphics.TOP | Graphics.LEFT);
        }

        for (int j = 0; j < h / 16; ++j) {
            g.drawImage(kImages[2], x, y + j * 16, Graphics.TOP | Graphics.LEFT);
            drawSideTile(g, kImages[2], x + w - 16, y + j * 16, Graphics.TOP | Graphics.LEFT);
        }

        g.drawImage(kImages[0], x, y, Graphics.TOP | Graphics.LEFT);
        drawSideTile(g, kImages[0], x + w - 16, y, Graphics.TOP | Graphics.LEFT);
        if (h == 16) {
            drawEdgeTile(g, kImages[0], x, y + 8, Graphics.TOP | Graphics.LEFT);
            drawCornerTile(g, kImages[0], x + w - 16, y + 8, Graphics.TOP | Graphics.LEFT);
        } else {
            drawEdgeTile(g, kImages[0], x, y + h - 16, Graphics.TOP | Graphics.LEFT);
            drawCornerTile(g, kImages[0], x + w - 16, y + h - 16, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    // Draws the image flipped vertically
    private static void drawEdgeTile(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 1, x, y, anchor);
    }

    // Draws the image mirrored horizontally
    private static void drawSideTile(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x, y, anchor);
    }

    // Draws the image rotated by 180 degrees
    private static void drawCornerTile(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 3, x, y, anchor);
    }

    private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int color, int anchor) {
        g.setColor(0);
        g.drawString(text, x + 2, y + 2, anchor);
        g.drawString(text, x + 3, y + 3, anchor);
        g.drawString(text, x + 4, y + 4, anchor);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    private static String[] wrapText(String text, int maxWidth) {
        int start = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        String t = text + '\n';
        for (int i = 0; i < t.length(); ++i) {
            lineWidth += font.charWidth(t.charAt(i));
            if (lineWidth >= maxWidth || t.charAt(i) == '\n') {
                lines.addElement(t.substring(start, i));
                start = i;
                if (t.charAt(i) == '\n') ++start;
                lineWidth = 0;
            }
        }
        String[] wrapped = new String[lines.size()];
        for (int i = 0; i < lines.size(); ++i)
            wrapped[i] = (String)lines.elementAt(i);
        return wrapped;
    }

    private void drawSplashScreen(Graphics g) {
        if (System.currentTimeMillis() < deadline) {
            try {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                currentTime = System.currentTimeMillis();
                if (currentTime - lastSwapTime >= 1000L) {
                    lastSwapTime = System.currentTimeMillis();
                    ++frameIndex;
                    if (frameIndex % 2 == 0) {
                        splashImage = Image.createImage("/g01.png");
                        System.out.println("/g01");
                    }
                    if (frameIndex % 2 == 1) {
                        splashImage = Image.createImage("/g02.png");
                        System.out.println("g02");
                    }
                    if (frameIndex == 10) frameIndex = 0;
                }
                g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1,
                        screenHeight - splashImage.getHeight() >> 1, 0);
            } catch (Exception e) {

            }
        } else {
            splashImage = null;
            System.gc();
            setState((byte)31);
        }
    }

	// 静态数据：字体、菜单与文字、装备与物品表、商店与掉落
	static {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontHeight = font.getHeight();
		buttonWidth = font.stringWidth("\u5426");
		panelHeight = 120;
		keyFrom = new byte[0];
		keyTo = new byte[0];
		random = new Random();
		comboQueued = new boolean[2];
		sprites = new Sprite[64];
		effects = new Effect[64];
		imageCacheSize = 32;
		imageCachePaths = new String[imageCacheSize];
		imageCache = new Image[imageCacheSize];
		mainMenuItems = new String[] {"开始游戏", "继续游戏", "游戏帮助", "关于游戏", "更多游戏", "退出游戏"};
		noSaveText = "没有存档";
		onOffOptions = new String[] {"", ""};
		introTexts = new String[] {"国雄力立志称霸铃兰，一路打败挡在面前的对手。", "方向键行走，5键攻击，*键切换武器。"};
		helpTexts = new String[] {"方向键及2、4、6、8键：四方向行走\n5键：砍杀\n*键：切换武器\n左软键：游戏菜单、确定\n右软键：系统菜单、取消\n不同的敌人要用不同的武器对付，掉血显示为大字体时就是有效伤害。",
				"称霸铃兰\n角色扮演游戏\n打败所有对手，完成每一关的任务。"};
		storyLines = new String[] {"铃兰高中，", "强者云集之地。", "国雄力来到这里，", "立志要称霸铃兰。", "一路上的对手，", "都要一一打败。"};
		battleStartLines = new String[] {"战斗开始了！"};
		systemMenuItems = new String[] {"继续游戏", "游戏帮助", "保存游戏", "返回主菜单"};
		stageGoals = new String[] {"打败所有的敌人。", "打败伊崎瞬的爪牙。", "打败伊崎瞬。", "打败牧濑隆史的手下。", "打败牧濑隆史。",
				"穿过树林。", "穿过山谷。", "打败桐岛广海。", "打败杉原诚。"};
		shopTitles = new String[] {"药品商店", "装备商店"};
		infoTabNames = new String[] {"名称", "说明"};
		itemLabels = new String[] {"恢复生命", "效果"};
		equipStatLabels = new String[] {"生命", "攻击", "防御", "品级", "需要等级"};
		statNames = new String[] {"金钱", "等级", "经验", "生命", "攻击", "防御"};
		equipSlotNames = new String[] {"头部", "武器", "身体", "脚部", "背包"};
		unequipOptions = new String[] {"卸下", "取消"};
		useOptions = new String[] {"使用", "取消"};
		sellOptions = new String[] {"卖出", "取消"};
		buyOptions = new String[] {"购买", "取消"};
		// 装备：编号、名称、说明、说明
		equipTable = new String[][] {
				{"1", "布帽", "普通的帽子", "生命和防御少量增加"},
				{"2", "木剑", "练习用的木剑", "攻击少量增加"},
				{"3", "布衣", "普通的衣服", "生命和防御少量增加"},
				{"4", "草鞋", "普通的鞋子", "生命和防御少量增加"},
				{"5", "铁盔", "坚固的头盔", "生命和防御增加"},
				{"6", "钢剑", "锋利的钢剑", "攻击增加"},
				{"7", "铁甲", "坚固的铠甲", "生命和防御增加"},
				{"8", "皮靴", "结实的靴子", "生命和防御增加"}};
		// 装备：部位、生命、攻击、防御、品级、价格、需要等级
		equipStats = new int[][] {
				{0, 20, 0, 2, 1, 50, 1}, {1, 0, 20, 0, 1, 60, 1}, {2, 30, 0, 3, 1, 80, 1}, {3, 10, 0, 1, 1, 40, 1},
				{0, 60, 0, 6, 2, 300, 6}, {1, 0, 60, 0, 2, 400, 6}, {2, 100, 0, 10, 2, 500, 6}, {3, 40, 0, 4, 2, 250, 6}};
		// 物品：名称、说明、说明
		consumableTable = new String[][] {
				{"小还丹", "常用的药", "恢复少量生命"},
				{"大还丹", "珍贵的药", "恢复大量生命"},
				{"回城卷轴", "传送之门", "打开回到城镇的门"}};
		// 物品：类型（0 恢复，3 回城）、恢复量、-、-、效果、价格
		consumableStats = new int[][] {{0, 100, 0, 0, 0, 20}, {0, 300, 0, 0, 0, 50}, {3, 0, 0, 0, 0, 30}};
		itemShopGoods = new byte[] {0, 1, 2};
		equipShopGoods = new byte[][] {{0, 1, 2, 3}, {4, 5, 6, 7}};
		equipDrops = new byte[] {0, 1, 2, 3, 4, 5, 6, 7};
		itemDrops = new byte[] {0, 1, 2, 0};
	}
}
