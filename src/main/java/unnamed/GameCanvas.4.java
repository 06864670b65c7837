package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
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
  public static final String[] menuLabels2;
  private int charIndex;
  private int lineIndex;
  private int lineCount;
  private boolean isTyping = false;
  private String[] dialogLines2 = null;
  private boolean firstVisit = false;
  public static int selectedIndex;
  public static boolean gameOver;
  public int tileSize = 16;
  public static boolean inBattle;
  public static String[] menuItems;
  public static String[] mainMenuItems;
  public static final String[] helpTexts;
  public static final String[] equipSlotNames;
  public static final String[] hintTexts;
  public static String[] shopItems;
  public static final String[] infoTabNames;
  public static final String[] skillLabels;
  public static final String[] itemLabels;
  public static final String[][] itemTable;
  public static final String[][] consumableTable;
  public static final byte[] eventIds;
  public static final byte[] skillPool;
  public static final int[][] monsterStats;
  public static final int[][] inventoryItemStats;
  public static byte cursorLayer;
  public static boolean[] keyUnlocked;
  public static boolean doubleTap;
  public static byte cursorState;
  public static byte previousState;
  public static byte state;
  public static boolean upHeld;
  public static boolean downHeld;
  public static boolean leftPressed;
  public static boolean leftHeld;
  public static boolean fireFlag;
  public static final Font font;
  public static final int fontHeight;
  public static int screenWidth;
  public static int screenHeight;
  public static Random random;
  public static Image[] backgrounds;
  public static Image[] buttonImages;
  public static Image[] arrowImages;
  public static byte cursorSlot;
  public static Sprite player;
  public int targetIndex;
  public static int frameTick;
  public boolean animationDone = false;
  public int[] hitCounts = new int[4];
  public int dungeonLevel;
  public static boolean hasSave;
  public int selectedTab = 1;
  public static int scrollOffset;
  public boolean attackPressed = false;
  public long[] lastKeyTimes = new long[4];
  public int menuCursor = 0;
  public static String[] messageLines;
  public static final int panelHeight;
  public static int boxWidth;
  public static int boxHeight;
  public int stageIndex;
  public int[] cursorPos;
  public boolean keyTriggered;
  public int lastKey;
  public MenuPanel mainWindow;
  public MenuPanel inventoryPanel;
  public MenuPanel statusPanel;
  public MenuPanel equipPanel;
  public MenuPanel skillPanel;
  public MenuPanel confirmPanel;
  public MenuPanel questPanel;
  public static byte[] equippedItems;
  public static byte[] armorCounts;
  public static byte[] bagFlags;
  public static byte[] dataBytes;
  public static byte[] equipFlags;
  public static int selectedRow;
  public static int scrollRow;
  public static int pageOffset;
  public static int gridBase;
  public static int gridSelected;
  public static int confirmChoice;
  public static int cellIndex;
  public static int cellPage;
  public static int altCursorX;
  public static int altCursorY;
  public int mapX;
  public boolean hasName;
  public boolean hasSeal;
  public boolean saveRequested;
  public boolean hasSaveData;

  // Dispatches the pending key press according to the current screen state.
  private void updateState() {
    if (keyTriggered && !fireFlag) {
      switch (state) {
        case 0:
          switch (lastKey) {
            case -7:
              cursorSlot = 0;
              setState((byte) 31);
              break;
            case -6:
              cursorSlot = 1;
              setState((byte) 31);
              break;
            default:
              break;
          }
          break;
        case 2:
      System.out.println("当前状态：state =STATE_MAIN2");
          state = 70;
          break;
        case 3:
          if (lastKey == -7 || mapKeyCode(lastKey) == -5) {
            messageLines = null;
            if (frameCount == 2) {
              frameCount = 0;
              state = 11;
            } else {
              state = 4;
            }
          }
          repaint();
          break;
        case 4:
      System.out.println("当前状态：state =STATE_MENU4");
          switch (mapKeyCode(lastKey)) {
            case -5:
              switch (menuCursor) {
                case 0:
                  if (hasSaveData) {
                    buttonImages = null;
                    backgrounds = null;
                    stageIndex = 0;
                    dungeonLevel = 0;
                    hasSave = false;
                    cursorPos = new int[2];
                    cursorPos[0] = 1;
                    cursorPos[1] = 28;
                    System.gc();
                    setState((byte) 32);
                  } else {
                    saveRequested = true;
                  }
                  break;
                case 1:
                  if (hasName) {
                    buttonImages = null;
                    backgrounds = null;
                    startStage(true);
                  }
                  break;
                case 2:
                case 3:
                  messageLines = wrapText(helpTexts[menuCursor - 2], screenWidth - 20);
                  mapX = 0;
                  frameCount = 0;
                  state = 3;
                  break;
                case 4:
                  MenuLinks.getInstance().openItemFour(iApp.instance);
                  break;
                case 5:
                  MenuLinks.getInstance().openItemFive(iApp.instance);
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
        case 6:
          switch (lastKey) {
            case -7:
              boxWidth = font.stringWidth(shopItems[0]);
              for (int idx = 0; idx < shopItems.length; idx++) {
                if (font.stringWidth(shopItems[idx]) > boxWidth) {
                  boxWidth = font.stringWidth(shopItems[idx]);
                }
              }
              boxWidth = boxWidth + 8;
              boxHeight = fontHeight * shopItems.length + 10;
              menuCursor = 0;
              state = 11;
              break;
            case -6:
              initStatusBar();
              break;
            case -5:
            case 53:
              if (player.state == 1) {
                keyUnlocked[0] = true;
              }
              if (player.state == 2) {
                keyUnlocked[1] = true;
              }
              if (targetIndex > 0 && !findSpriteById(targetIndex).removed) {
                if (findSpriteById(targetIndex).type >= 11 && findSpriteById(targetIndex).type <= 16) {
                  Object pending = null;
                  setState((byte) 34);
                  if (stageIndex == 7) {
                  }
                } else if (findSpriteById(targetIndex).type == 17) {
                  if (stageIndex > 0) {
                    hasSeal = true;
                    stageIndex = 0;
                    cursorPos = new int[2];
                    cursorPos[0] = 7;
                    cursorPos[1] = 9;
                    clearLevel(false);
                    startStage(false);
                    hasSeal = false;
                  }
                } else if (findSpriteById(targetIndex).type == 20) {
                  player.setState((byte) 1);
                  Sprite target;
                  (target = findSpriteById(targetIndex)).setDirection(player.direction);
                  if (player.intersects(target.posX, target.posY, target.frameWidth, target.frameHeight) && canMove(target)) {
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
            case 54:
              if (!Effect.debug && !Sprite.bossActive) {
                leftHeld = true;
                if (System.currentTimeMillis() - lastKeyTimes[3] < 300L) {
                  doubleTap = true;
                }

                lastKeyTimes[3] = System.currentTimeMillis();
              }
              break;
            case -3:
            case 52:
              if (!Effect.debug && !Sprite.bossActive) {
                leftPressed = true;
                if (System.currentTimeMillis() - lastKeyTimes[2] < 300L) {
                  doubleTap = true;
                }

                lastKeyTimes[2] = System.currentTimeMillis();
              }
              break;
            case -2:
            case 56:
              if (!Effect.debug && !Sprite.bossActive) {
                downHeld = true;
                if (System.currentTimeMillis() - lastKeyTimes[1] < 300L) {
                  doubleTap = true;
                }

                lastKeyTimes[1] = System.currentTimeMillis();
              }
              break;
            case -1:
            case 50:
              if (!Effect.debug && !Sprite.bossActive) {
                upHeld = true;
                if (System.currentTimeMillis() - lastKeyTimes[0] < 300L) {
                  doubleTap = true;
                }

                lastKeyTimes[0] = System.currentTimeMillis();
              }
              break;
            case 42:
              attackPressed = true;
              if (Sprite.variant < 3) {
                Sprite.variant++;
              }

              if (Sprite.variant == 3) {
                Sprite.variant = 0;
              }
              break;
            case 49:
              if (!Effect.debug && !Sprite.bossActive) {
                scrollOffset = 0;
                if (scrollOffset == 0) {
                  selectedTab--;
                  if (selectedTab < 1) {
                    selectedTab = 4;
                  }
                }
              }
              break;
            case 55:
              if (!Effect.debug && !Sprite.bossActive) {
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
          if (lastKey != -7 && mainWindow.finished) {
            animationDone = false;
            for (int idx = 0; idx < hitCounts.length; idx++) {
              hitCounts[idx] = 0;
            }
          }
          mainWindow.handleKey(lastKey);
          break;
        case 11:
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
                  mapX = 0;
                  frameCount = 2;
                  state = 3;
                  break;
                case 2:
                  showMessage(4);
                  break;
                case 3:
                  setState((byte) 97);
              }
            case -4:
            case -3:
            default:
              break;
            case -2:
              if (++menuCursor > shopItems.length - 1) {
                menuCursor = 0;
              }
              break;
            case -1:
              if (--menuCursor < 0) {
                menuCursor = shopItems.length - 1;
              }
          }
          break;
        case 15:
          inventoryPanel.handleKey(lastKey);
          switch (mapKeyCode(lastKey)) {
            case -7:
              inventoryPanel.handleKey(-6);
              break;
            case -5:
              fireFlag = true;
              switch (inventoryPanel.selected) {
                case 0: {
                  statusPanel = new MenuPanel(arrowImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                  inventoryPanel.handleKey(-6);
                  MenuPanel panel = inventoryPanel;
                  state = 16;
                  panel.resultCode = 16;
                  break;
                }
                case 1: {
                  selectedRow = 0;
                  selectStoragePage(0);
                  equipPanel = new MenuPanel(arrowImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                  inventoryPanel.handleKey(-6);
                  MenuPanel panel = inventoryPanel;
                  state = 17;
                  panel.resultCode = 17;
                  break;
                }
                case 2: {
                  gridBase = 0;
                  gridSelected = 0;
                  bagFlags = new byte[9];
                  selectInventoryPage(0);
                  skillPanel = new MenuPanel(arrowImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                  inventoryPanel.handleKey(-6);
                  MenuPanel panel = inventoryPanel;
                  state = 19;
                  panel.resultCode = 19;
                  break;
                }
                case 3: {
                  messageLines = wrapText(firstVisit ? "任务完成！" : menuLabels2[stageIndex], screenWidth - 20);
                  questPanel = new MenuPanel(arrowImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                  inventoryPanel.handleKey(-6);
                  MenuPanel panel = inventoryPanel;
                  state = 21;
                  panel.resultCode = 21;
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
          if (lastKey == -7 || lastKey == -6) {
            initStatusBar();
            statusPanel.handleKey(-6);
            statusPanel.resultCode = 15;
          }
          break;
        case 17:
          lastKey = mapKeyCode(lastKey);
          if (lastKey == -7) {
            initStatusBar();
            equipPanel.handleKey(-6);
            equipPanel.resultCode = 15;
            inventoryPanel.selected = 1;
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
            int hasItem = 0;
            if (selectedRow < 4) {
              if (equippedItems[selectedRow] >= 1) {
                hasItem = 1;
              }
            } else if (armorCounts[scrollRow - pageOffset] >= 1) {
              hasItem = 1;
            }
            if (hasItem != 0) {
              showTooltip(0);
              state = 18;
            }
          }
          break;
        case 18:
          if (lastKey == -7) {
            state = 17;
          } else if (lastKey == -3) {
            confirmChoice = 0;
          } else if (lastKey == -4) {
            confirmChoice = 1;
          } else if (lastKey == -6) {
            updateState2();
          }
          break;
        case 19:
          lastKey = mapKeyCode(lastKey);
          if (lastKey == -7) {
            initStatusBar();
            skillPanel.handleKey(-6);
            skillPanel.resultCode = 15;
            inventoryPanel.selected = 2;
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
            if (gridSelected > dataBytes.length - 1) {
              gridSelected -= 3;
            }
            if (gridSelected / 3 - gridBase > 2) {
              gridBase++;
              if (gridBase > (dataBytes.length - 1) / 3) {
                gridBase = (dataBytes.length - 1) / 3;
              }
              selectInventoryPage(gridBase * 3);
            }
          } else if (lastKey == -3) {
            if (gridSelected > gridSelected / 3 * 3) {
              gridSelected--;
            }
          } else if (lastKey == -4) {
            if (gridSelected < gridSelected / 3 * 3 + 2) {
              gridSelected++;
            }
          } else if (lastKey == -5 && bagFlags[gridSelected - gridBase * 3] >= 1) {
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
            updateState2();
          }
          break;
        case 21:
          if (lastKey == -7 || lastKey == -6) {
            initStatusBar();
            questPanel.handleKey(-6);
            questPanel.resultCode = 15;
            inventoryPanel.selected = 3;
          }
          break;
        case 22:
        case 23: {
          lastKey = mapKeyCode(lastKey);
          int dx = 0;
          int dy = 0;
          int cell;
          int page;
          if (cursorLayer == 0) {
            cell = cellIndex;
            page = cellPage;
          } else {
            cell = altCursorX;
            page = altCursorY;
          }

          int startCell = cell;
          switch (lastKey) {
            case -7:
              confirmPanel.handleKey(-6);
              break;
            case -5:
              if (cursorLayer == 0) {
                if (cursorState == 22) {
                  if (bagFlags[cell - page * 2] >= 1) {
                    showTooltip(2);
                  }
                } else if (cursorState == 23 && armorCounts[cell - page * 2] >= 1) {
                  showTooltip(4);
                }
              } else if (cursorLayer == 1 && equipFlags[cell - page * 2] >= 1) {
                if (cursorState == 22) {
                  showTooltip(3);
                } else if (cursorState == 23) {
                  showTooltip(5);
                }
              }
              break;
            case -4:
              if (cell < startCell / 2 * 2 + 2) {
                cell++;
              }
              if (cursorLayer == 0) {
                if (cell >= startCell / 2 * 2 + 2) {
                  cellIndex = startCell / 2 * 2 + 1;
                  cellPage = page;
                  altCursorX = altCursorY * 2 + (cellIndex / 2 - cellPage) * 2;
                  cursorLayer = 1;
                } else {
                  cellIndex = cell;
                  cellPage = page;
                }
              } else {
                if (cell >= startCell / 2 * 2 + 2) {
                  cell = startCell / 2 * 2 + 1;
                }
                altCursorX = cell;
                altCursorY = page;
              }
              break;
            case -3:
              if (cell >= startCell / 2 * 2) {
                cell--;
              }
              if (cursorLayer == 1) {
                if (cell < startCell / 2 * 2) {
                  altCursorX = startCell / 2 * 2;
                  altCursorY = page;
                  cellIndex = cellPage * 2 + (altCursorX / 2 - altCursorY) * 2 + 1;
                  cursorLayer = 0;
                } else {
                  altCursorX = cell;
                  altCursorY = page;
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
              cell += 2;
              if (cell > dataBytes.length - 1) {
                cell -= 2;
              }
              if (cell / 2 - page > 2) {
                page++;
                if (page > (dataBytes.length - 1) / 2 - 2) {
                  page = (dataBytes.length - 1) / 2 - 2;
                }
                if (cursorLayer == 0) {
                  if (state == 23) {
                    selectStoragePage(page * 2);
                  } else {
                    selectInventoryPage(page * 2);
                  }
                } else if (state == 23) {
                  loadDefaultPage(page * 2);
                } else {
                  loadEquipPage(page * 2);
                }
              }
              if (cursorLayer == 0) {
                cellIndex = cell;
                cellPage = page;
              } else {
                altCursorX = cell;
                altCursorY = page;
              }
              break;
            case -1:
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
                  loadDefaultPage(page * 2);
                } else {
                  loadEquipPage(page * 2);
                }
              }
              if (cursorLayer == 0) {
                cellIndex = cell;
                cellPage = page;
              } else {
                altCursorX = cell;
                altCursorY = page;
              }
          }
          break;
        }
        case 24:
        case 25:
          if (lastKey == -7) {
            state = previousState;
          } else if (lastKey == -3) {
            confirmChoice = 0;
          } else if (lastKey == -4) {
            confirmChoice = 1;
          } else if (lastKey == -6) {
            updateState2();
          }
          break;
        case 26:
        case 27:
        case 28:
          if (lastKey == -6) {
            state = previousState;
          }
          break;
        case 32:
          switch (lastKey) {
            case -7:
              startStage(false);
            default:
              break;
          }
          break;
        case 33:
          if (isTyping) {
            if (lineIndex + lineCount >= dialogLines2.length - 1) {
              switch (lastKey) {
                case -5:
                case 53:
                  if (!actionPending) {
                    state = 6;
                  } else {
                    showMessage(-1);
                  }
              }
            } else {
              switch (lastKey) {
                case -5:
                case 53:
                  isTyping = false;
                  lineIndex += 2;
                  lineCount = 0;
                  charIndex = 0;
              }
            }
          }
          break;
        case 34:
          if (isTyping) {
            if (lineIndex + lineCount >= dialogLines2.length - 1) {
              switch (lastKey) {
                case -5:
                case 53:
                  Sprite target;
                  if ((target = findSpriteById(targetIndex)).type == 12) {
                    setupPanel(0);
                  } else {
                    state = 6;
                  }
              }
            } else {
              switch (lastKey) {
                case -5:
                case 53:
                  isTyping = false;
                  lineIndex += 2;
                  lineCount = 0;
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
    mapX = 0;
    previousState = state;
    int itemIndex = 0;
    if (kind == 0) {
      if (selectedRow < 4) {
        itemIndex = equippedItems[selectedRow] - 1;
      } else {
        itemIndex = armorCounts[scrollRow - pageOffset] - 1;
      }
      state = 18;
    } else if (kind == 1) {
      itemIndex = bagFlags[gridSelected - gridBase * 3] - 1;
      state = 20;
    } else if (kind == 2) {
      itemIndex = bagFlags[cellIndex - cellPage * 2] - 1;
      state = 24;
    } else if (kind == 3) {
      itemIndex = equipFlags[altCursorX - altCursorY * 2] - 1;
      state = 25;
    } else if (kind == 4) {
      itemIndex = armorCounts[cellIndex - cellPage * 2] - 1;
      state = 24;
    } else if (kind == 5) {
      itemIndex = equipFlags[altCursorX - altCursorY * 2] - 1;
      state = 25;
    }
    int extra = 0;
    if (kind == 0 || kind == 4 || kind == 5) {
      int price = monsterStats[itemIndex][5];
      if (kind == 4) {
        price /= 2;
      }

      messageLines
              = wrapText(
              infoTabNames[0]
                      + "："
                      + itemTable[itemIndex][2]
                      + "\n"
                      + infoTabNames[1]
                      + "："
                      + itemTable[itemIndex][3]
                      + "\n"
                      + skillLabels[0]
                      + "："
                      + "+"
                      + monsterStats[itemIndex][1]
                      + "\n"
                      + skillLabels[1]
                      + "："
                      + "+"
                      + monsterStats[itemIndex][2]
                      + "\n"
                      + skillLabels[2]
                      + "："
                      + "+"
                      + monsterStats[itemIndex][3]
                      + "\n"
                      + skillLabels[3]
                      + "："
                      + monsterStats[itemIndex][4]
                      + "\n"
                      + skillLabels[4]
                      + "："
                      + "+"
                      + monsterStats[itemIndex][6]
                      + "\n"
                      + "价格"
                      + "："
                      + price
                      + "金币",
              100);
    } else if (kind >= 1 && kind <= 3) {
      int price = inventoryItemStats[itemIndex][5];
      if (kind == 2) {
        price /= 2;
      }

      String effectLine = "";
      if (inventoryItemStats[itemIndex][0] == 0) {
        effectLine = itemLabels[0] + "：" + "+" + inventoryItemStats[itemIndex][1] + "\n";
      } else if (inventoryItemStats[itemIndex][0] == 1) {
        effectLine = itemLabels[1] + "：" + "+" + inventoryItemStats[itemIndex][4] + "\n";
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

    boxWidth = 124;
    boxHeight = panelHeight + fontHeight + 8;
  }

}
