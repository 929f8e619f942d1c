import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Screen {

    public Sprite alphaImage;
    public Sprite equipImage;
    public Sprite2 cornerSprites;
    public Sprite background;
    public Sprite apIcon;
    public Sprite portraitSprite;
    public Sprite fleeIcon;
    public Sprite2 itemSprites;
    public Sprite2 skillSprites;
    public Sprite2 buttonSprites;
    public Sprite2 sideArrowSprites;
    public Sprite2 arrowSprites;
    public Sprite2 mapPanel;
    public Sprite tileLayers;
    public Sprite2 cursorActor;
    public Sprite2 cursorHighlight;
    public Sprite2 cameraView;

    public Vector units = new Vector<>();
    public Unit[][] unitGrid;
    public Unit cursorCell;
    public Unit selectedUnit2;
    public Unit reachableTiles;
    public Unit selectedUnit;
    public Unit focusTile;
    public Unit focusUnit;
    public Unit attackTarget;
    public Unit moveTarget;
    public Unit activeUnit;
    public Unit attackerUnit;
    public Unit deadUnit;
    public Sprite2 dialog;
    public boolean dirty = false;

    public int levelIndex;
    public Unit[] cursorCells;
    // 底部面板高度
    public static byte TILE_SIZE = 38;
    public int viewWidth;
    public int viewHeight;
    public int halfWidth;
    public int halfHeight;

    public byte menuPage;
    public byte mode;
    public byte phase;
    public byte menuKind = -1;
    public byte[] cursorPattern = {
        0, 0, 1
    };
    public byte menuRows = 3;
    public byte currentSide;
    public byte roundCount;
    public byte pageCount;
    public boolean redrawNeeded;
    public boolean actionPending;
    public boolean cursorMoved;
    public boolean actionPending2;
    public boolean clickHeld;
    public boolean dragActive;
    public boolean menuOpen;
    public boolean dialogOpen;
    public int savedX;
    public int savedY;

    // 玩家属性
    public byte playerLevel;
    public byte playerClass;
    public byte playerRank;
    public byte eventFlags;

    public static boolean debugMode;
    public byte[] levelOffsets = {
        1, 0, 0
    };

    public int cameraX;
    public int cameraY;
    public int cursorCol;
    public int cursorRow;
    public int loadProgress;

    public long frameTime;
    public long lastScrollTime;
    public long blinkTime;
    public long blinkStart;
    public boolean blinkOn;
    public boolean busy;
    public boolean inEvent;
    public int eventCount;
    public boolean helpShown;
    public int specialStep;
    public boolean cancelHeld;
    public boolean defeat;
    public boolean fadeActive;
    public int fadeFrames;
    public byte messageKind;
    public Skill itemRef;
    public Equipment pendingShot;
    public Equipment pendingCapture;

    public Sprite[] spriteList;
    public byte[][] stringBytes;
    public Vector highlightCells;
    public byte[][][] dataTable;
    public byte tableIndex;
    public int mapRows;
    public int mapCols;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public byte dirX;
    public byte dirY;
    public boolean[] blockedFlags;
    public Sprite worldSprite;

    // 战场地图地点槽位数据
    public byte prevState;
    public byte curLocation;
    public byte lastLocation;
    public byte pendingLocation = -1;
    public byte pendingSelect = -1;
    public byte savedCount = -1;
    public byte[] savedData;

    public int dialogStage;
    public UnitOrder unitOrder;
    public boolean loaded;
    public boolean blocked;

    static byte[][] tempGrid;

    public String bannerText;
    public byte[][] cfgA;
    public byte[][] cfgB;

    // 菜单相关
    public MenuPanel actionOk;
    public MenuPanel buttonB;
    public MenuPanel actionMenu;
    public byte actionKind;
    public MenuPanel buttonD;
    public MenuPanel buttonE;
    public MenuPanel buttonF;
    public byte buttonMode;
    public MenuPanel buttonG;
    public MenuPanel buttonH;
    public MenuPanel buttonI;
    public MenuPanel buttonJ;
    public MenuPanel dialogRef;
    public MenuPanel buttonK;
    public MenuPanel buttonL;
    public MenuPanel buttonM;
    public MenuPanel buttonN;

    public String[] menuTextA;
    public String[] menuTextA2;
    public String[] menuTextB;
    public String[] menuLabels;
    public static String[] mapNames;
    public static byte[] saveData1;
    public static byte[] saveData2;
    public static byte[] saveData3;
    public static byte[] defaultData;
    boolean flagR;

    public byte[][] actionBuffer;
    public byte savedState;
    public int idxA;
    public int idxB;
    public int idxC;
    public int idxD;
    public static boolean textDone;
    public static short textTimer;

    public String[] labels;
    public int dialogDelay;
    Sprite dialogPortrait;
    Unit dialogUnit;
    public static Vector animations;
    public static Vector effects;
    public boolean flagG;
    public boolean attackPending;
    public int[] actedFlags;
    public static byte[][] eventData;

    public int gridStep;
    public int gridSize;
    public boolean flagM;

    public Unit[][] unitLayers;
    public byte aiState;
    public int aiStep;
    public int aiTargetX;
    public int aiTargetY;
    public Unit focusTile2;
    public Unit aiCaptureTarget;
    public Unit[] ownUnits;
    public Unit[] enemyUnits;
    public Unit focusUnit2;
    public int[][] costMap;
    public int bestScore;
    public int gridMinY;
    public int gridMaxX;
    public byte gridMode;
    public byte gridFlag;

    public boolean actionDone;
    public Vector gridItems;

    public boolean flagF;
    public boolean flagG2;
    public long flashStart;
    public long flashDuration;
    public boolean bumpActive;
    public int bumpFrames;
    public int countL;
    public boolean flagM2;
    public int flashPhase;
    public int flashColor;
    public MenuPanel regionA;

    public MenuPanel activeMenu;
    public static String titleText;
    public static String subtitleText;
    byte pendingByte;
    public MenuPanel confirmMenu;
    public static byte[] pendingBytes;
    MenuPanel region3;

    static short achievementScore;

    public static Sprite sharedImage;
    public Sprite overlayImage;
    public Sprite frameImage;
    public byte frameIndex;
    public Sprite iconImage;
    public Sprite[] iconImages;

    static {
        String[] codes = {"1248124821", "18241824"};
        defaultData = null;
        animations = new Vector<>();
        effects = new Vector<>();
        titleText = "";
        subtitleText = "";
        pendingBytes = null;
    }

    public BattleScreen() {
        new StringBuffer();
        dialogStage = 0;
        menuTextA = new String[]{Screen.getString(10), Screen.getString(11)};
        menuTextA2 = new String[]{Screen.getString(48), Screen.getString(47), Screen.getString(13), Screen.getString(90), Screen.getString(113), Screen.getString(20), Screen.getString(17), Screen.getString(49)};
        menuTextB = new String[]{Screen.getString(48), Screen.getString(47), Screen.getString(94), Screen.getString(90), Screen.getString(113), Screen.getString(20), Screen.getString(17), Screen.getString(49)};
        menuLabels = new String[]{Screen.getString(23), Screen.getString(98), Screen.getString(101), Screen.getString(24), Screen.getString(25), Screen.getString(26)};
        flagR = false;
        actionBuffer = new byte[][]{{0, 1}, {2, 3}, {0, 1}, {2}};
        actedFlags = new int[3];
        gridStep = 1;
        gridSize = 12;
        actionDone = false;
        String[] names = {Screen.getString(69), Screen.getString(70)};
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        // Half the view size, e.g. a 240-wide screen gives halfWidth 120.
        halfWidth = viewWidth >> 1;
        halfHeight = viewHeight >> 1;
        // Screens 260 pixels or taller get 45 instead of 38.
        if (viewHeight >= 260) {
            TILE_SIZE = 45;
        }
        menuPage = 3;
    }

    public final void initialize() {
        try {
            Sprite[] miscSprites;
            int i;
            reportProgress(0);
            Layout.beginImages();
            // Progress runs from 0 to 100; this loop reports 2 to 6 and the table loop 19 + i.
            for (i = 0; i < 5; i++) {
                Layout.loadImage(false, i);
                reportProgress(i + 2);
            }
            reportProgress(18);
            Layout.beginTables();
            for (i = 0; i < Layout.tables.length; i++) {
                Layout.loadTable(i);
                reportProgress(19 + i);
            }
            reportProgress(28);
            Assets.game = this;
            MenuPanel.display = this;
            Unit.game = this;
            ScriptEvent.game = this;
            Tile.world = this;
            UnitOrder.game = this;
            ItemListScreen2.game = this;
            reportProgress(30);
            CarouselMenu.game = this;
            EquipmentPanel.game = this;
            UpgradePanel.game = this;
            ItemListScreen.popup = this;
            TimedMessage.game = this;
            KitbagScreen.hud = this;
            Skill.game = this;
            TradePanel.gameRef = this;
            MenuScreen.game = this;
            AttributeScreen.gameData = this;
            reportProgress(32);
            Layout.loadPack("/fe");
            reportProgress(34);
            Layout.finishResources();
            reportProgress(36);
            miscSprites = new Sprite[11];
            for (i = 0; i < miscSprites.length; i++) {
                miscSprites[i] = Sprite.load("item" + i);
            }
            reportProgress(38);
            itemSprites = new Sprite2(miscSprites);
            skillSprites = new Sprite2("skill");
            reportProgress(40);
            cursorActor = new Sprite2("cursor");
            // The cursor gets sequence {0, 1} from actionBuffer[0]; the highlight, built from the
            // cursor, gets {2} from actionBuffer[3].
            cursorActor.setSequence(actionBuffer[0]);
            cursorHighlight = new Sprite2(cursorActor);
            cursorHighlight.setSequence(actionBuffer[3]);
            Sprite miss = Sprite.load("miss");
            cameraView = new Sprite2(new Sprite[]{miss});
            reportProgress(42);
            buttonSprites = new Sprite2("buttons");
            reportProgress(44);
            arrowSprites = new Sprite2("arrow");
            reloadSprites();
            reportProgress(46);
            sideArrowSprites = new Sprite2("side_arrow");
            miscSprites = new Sprite[9];
            for (i = 0; i < miscSprites.length; i++) {
                if (i == 0 || i == 1 || i == 3 || i == 8) {
                    // "menu_" + 0 + i is string concatenation, so indices 0, 1, 3 and 8 load
                    // "menu_00", "menu_01", "menu_03" and "menu_08"; the other five slots are
                    // filled from these below.
                    miscSprites[i] = Sprite.load("menu_" + 0 + i);
                }
            }
            // 其余菜单图由已加载的图翻转得到
            miscSprites[2] = new Sprite(miscSprites[0],  1);
            miscSprites[5] = new Sprite(miscSprites[0],  2);
            miscSprites[7] = new Sprite(miscSprites[0],  8);
            miscSprites[6] = new Sprite(miscSprites[1],  2);
            miscSprites[4] = new Sprite(miscSprites[3],  1);
            mapPanel = new Sprite2(miscSprites);
            reportProgress(48);
            equipImage = Sprite.load("equip");
            background = Sprite.load("hp");
            apIcon = Sprite.load("ap");
            fleeIcon = Sprite.load("flicon");
            reportProgress(49);
            alphaImage = Sprite.load("alpha");
            reportProgress(50);
            miscSprites = new Sprite[4];
            for (i = 0; i < miscSprites.length; i++) {
                // After "corner_00" loads, the second pass replaces slots 1 to 3 with variants of
                // slot 0 and leaves the loop.
                miscSprites[i] = Sprite.load("corner_" + 0 + i);
                if (i > 0)
                {
                    miscSprites[1] = new Sprite(miscSprites[0],  1);
                    miscSprites[2] = new Sprite(miscSprites[0],  2);
                    miscSprites[3] = new Sprite(miscSprites[0],  8);
                    break;
                }
            }
            cornerSprites = new Sprite2(miscSprites);
            Assets.fileBytes = Layout.readFile("all.fr");
            reportProgress(60);
            Layout.loadTable((byte) 1);
            // Post-increment yields animation names "99", "100", "101" and "102".
            i = 99;
            new SpriteAnimation(String.valueOf(i++), (byte)0);
            new SpriteAnimation(String.valueOf(i++), (byte)0);
            new SpriteAnimation(String.valueOf(i++), (byte)0);
            new SpriteAnimation(String.valueOf(i++), (byte)0);
            reportProgress(68);
            mapNames = new String[2];
            saveData1 = new byte[2];
            for (i=0; i<2; i++) {
                saveData1[i] = -1;
                mapNames[i] = "";
            }
            saveData3 = new byte[2];
            saveData2 = new byte[2];
            // A failed slot table load is ignored, leaving both entries at saveData1 -1 and an
            // empty map name.
            try {
                loadSlotTable(Layout.openStream("jijia", 0));
            } catch (Exception e) {
            }
            beginLoading(9);
            reportProgress(92);
            Screen.engine.finishLoading();
            reportProgress(100);
            ItemListScreen2 listScreen;
            (listScreen = new ItemListScreen2((byte) 0, Screen.getString(0), menuTextA)).selectedIndex = 1;
            listScreen.setSoftKeys(Screen.getString(3), null);
            Screen.engine.pushWindow(listScreen);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void startLevel(int level) {
        try {
            redrawNeeded = false;
            pendingLocation = -1;
            // The level number is narrowed to a byte.
            menuKind = (byte) level;
            // busy and inEvent are raised for the whole load and cleared only after finishLoad.
            busy = true;
            inEvent = true;
            Screen.engine.startLoading();
            refreshUnits();
            loadState();
            prepareWorld();
            setupLevel(menuKind, false, true, false);
            finishLoad();
            busy = false;
            inEvent = false;
            loadProgress = 0;
            moveCursor((byte) 39, (byte) 0);
            reloadSprites();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 地点 5 及以后属于第二张世界地图
    public final int currentLevelGroup() {
        if (curLocation < 5) {
            return 0;
        }
        return 1;
    }

    public final void setLocation(byte location) {
        // Outside mode 20, which enterWorld sets, only the index changes and worldSprite is left
        // alone.
        if (mode != 20) {
            this.curLocation = location;
        } else {
            int oldLevel = currentLevelGroup();
            this.curLocation = location;
            if (currentLevelGroup() != oldLevel) {
                worldSprite = null;
                // The old image is released and collected before the other group's image loads, so
                // both need not be held at once. If the load returns null, mapPixelWidth and
                // mapPixelHeight keep the previous group's size.
                System.gc();
                worldSprite = Sprite.load("world" + currentLevelGroup());
                if (worldSprite != null) {
                    mapPixelWidth = worldSprite.width;
                    mapPixelHeight = worldSprite.height;
                }
            }
        }
    }

    public final void resetWorld() {
        worldSprite = null;
        clearWorld();
        System.gc();
        return;
    }

    public final void setPendingState(byte pendingState) {
        redrawNeeded = false;
        pendingSelect = pendingState;
    }

    public final void saveState() {
        if (mode != 20) {
            return;
        }
        // With savedCount still at its initial -1, no scripts are cleared and EventScript.current
        // is set to -1.
        for (int index = 0; index < savedCount; index++) {
            EventScript.scripts[index] = null;
        }
        EventScript.current = savedCount;
        if (savedData != null) {
            for (int j = 0; j < savedData.length; j++) {
                EventScript.setFlag(j, savedData[j]);
            }
        }
    }

    public final void loadState() {
        // Does nothing outside mode 20, as do saveState and refreshCursor.
        if (mode != 20) {
            return;
        }
        savedCount = EventScript.current;
        // No copy is made here: savedData refers to the same array object that EventScript.flags
        // held at this point, and saveState writes it back flag by flag.
        savedData = EventScript.flags;
    }

    public final void refreshCursor() {
        if (mode != 20) {
            return;
        }
        cursorActor.setOffset(Slot.coordinate(curLocation, (byte) 0), Slot.coordinate(curLocation, (byte) 1));
    }

    public final void enterWorld(boolean restore) {
        tileLayers = null;
        animations = new Vector<>();
        selectedUnit2 = null;
        selectedUnit = null;
        deadUnit = null;
        currentSide = 0;
        // The map view fills the band between the header strip (20 + Layout.headerHeight, the same
        // top paintScreen clips from) and the bottom panel of TILE_SIZE. For example, screenHeight
        // 320, TILE_SIZE 45 and a 16-pixel header give 239, so halfHeight is 119.
        viewHeight = screenHeight - TILE_SIZE - 20 - Layout.headerHeight;
        halfHeight = viewHeight >> 1;
        menuPage = 11;
        mode = 20;
        rebuildMenu();
        Assets.clearImages();
        spriteList = null;
        System.gc();
        
        if (worldSprite == null)
        {
            worldSprite = Sprite.load("world" + currentLevelGroup());
        }
        System.gc();
        reloadSprites();
        // Screen size is the fallback when no world image could be loaded.
        mapPixelWidth = screenWidth;
        mapPixelHeight = screenHeight;
        if (worldSprite != null) {
            mapPixelWidth = worldSprite.width;
            mapPixelHeight = worldSprite.height;
        }
        setCursorPixel(Slot.coordinate(this.curLocation, (byte) 0), Slot.coordinate(this.curLocation, (byte) 1));
        refreshCursor();
        if (Slot.isInRange(menuKind)) {
            this.redrawNeeded = true;
            this.actionPending = true;
        }

        if (restore) {
            // Restoring passes savedCount to EventScript.resetScripts.
            EventScript.resetScripts(-1, savedCount, true);
        }

        // 清除待处理的地点
        pendingLocation = -1;
        // Starts the cursor on the current location so that handleInput steps from curLocation.
        lastLocation = this.curLocation;
        syncState();
        Screen.engine.finishLoading();
        Layout.setMode(5, 0);
    }

    public final void handleInput() {
        // Either of keys 4 or 1 moves to the previous slot and either of 8 or 2 to the next. Only
        // lastLocation and the cursor move; curLocation changes when key 16 reaches applyPending.
        if ( !Screen.engine.isKeyPressed(4) && !Screen.engine.isKeyPressed(1)) {
            if (!Screen.engine.isKeyPressed(8) && !Screen.engine.isKeyPressed(2)) {
                if (Screen.engine.isKeyPressed(2048)) {
                    this.dialogRef = this.createWindow(null, Screen.formatString(44, new String[]{Screen.getString(49), ""}), null, this, screenHeight);
                    return;
                }
                if (Screen.engine.isKeyPressed(16)) {
                    // Every branch except the early returns in case 4 ends in applyPending,
                    // including case 2 with playerLevel 0 or below and locations with no menu.
                    switch (lastLocation) {
                        case 0:
                            new MenuScreen((byte) 0, Slot.getName(lastLocation),  this);
                            break;
                        case 1:
                            new MenuScreen((byte) 1, Slot.getName(lastLocation),  this);
                            break;
                        case 2:
                            if (this.playerLevel > 0) {
                                byte count;
                                // Caps the list at six entries, so playerLevel 9 gives "演习 1" to
                                // "演习 6"; the test above keeps the array size positive.
                                if ((count = this.playerLevel) >= 6) {
                                    count = 6;
                                }
                                String[] entries = new String[count];

                                for (int i = 0; i < entries.length; i++) {
                                    entries[i] = new StringBuffer().append("演习 ").append(i + 1).toString();
                                }

                                ItemListScreen2 listScreen;
                                (listScreen = new ItemListScreen2((byte) 4, Slot.getName(lastLocation), entries)).setSoftKeys(Screen.getString(3), Screen.getString(4));
                                listScreen.setParent(this);
                                Screen.engine.pushWindow(listScreen);
                            }
                            break;
                        case 3:
                            {
                                String[] entries = new String[]{Screen.getString(65), Screen.getString(15)};
                                ItemListScreen2 listScreen;
                                (listScreen = new ItemListScreen2((byte) 3, Slot.getName(lastLocation), entries)).setSoftKeys(Screen.getString(3), Screen.getString(4));
                                listScreen.setParent(this);
                                Screen.engine.pushWindow(listScreen);
                                break;
                            }
                        case 4:
                            {
                                // A charge applies only while bit 16 of eventFlags is clear and
                                // playerLevel is 1 or 9: 1 at level 1, 80 at level 9. When the
                                // check fails or pendingBytes is still null afterwards, the method
                                // returns before applyPending, so the location does not change.
                                boolean needCheck = false;
                                if ((this.eventFlags & 16) == 0 && (this.playerLevel == 1 || this.playerLevel == 9)) {
                                    needCheck = true;
                                }

                                if (needCheck) {
                                    boolean ok;
                                    if (!(ok = hasAmount(1))) {
                                        return;
                                    }
                                    int amount = 1;
                                    if (this.playerLevel != 1) {
                                        amount = 80;
                                    }
                                    spendAmount(amount);
                                    if (pendingBytes == null) {
                                        return;
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    this.applyPending();
                }
                return;
            }
            lastLocation = (byte) Slot.neighbor(1, (int) lastLocation);
            this.cursorActor.setOffset(Slot.coordinate(lastLocation, (byte) 0), Slot.coordinate(lastLocation, (byte) 1));
            return;
        }
        lastLocation = (byte) Slot.neighbor(-1, (int) lastLocation);
        this.cursorActor.setOffset(Slot.coordinate(lastLocation, (byte) 0), Slot.coordinate(lastLocation, (byte) 1));
    }

    /**
     * Assigns curLocation directly instead of going through setLocation, so crossing into the
     * other location group here does not reload worldSprite.
     */
    private final void applyPending() {
        pendingLocation = lastLocation;
        this.curLocation = lastLocation;
    }

    public final void paintScreen(Graphics graphics) {
        graphics.setClip(0,0, screenWidth, screenHeight);

        this.drawLayers(graphics);

        int top = 20 + Layout.headerHeight;
        boolean showPanel = true;

        // 绘制全局菜单（底部操作面板）
        if (Screen.engine.topWindow != null && Screen.engine.topWindow instanceof MenuPanel && ((MenuPanel) Screen.engine.topWindow).kind == 7) {
            // The bottom panel is left out while a kind 7 MenuPanel is the top window.
            showPanel = false;
        }

        if (showPanel) {
            MenuPanel.paintFrame(graphics, 0, this.screenHeight - TILE_SIZE, this.viewWidth, TILE_SIZE, 0, 0, 0, 0, 5, true);
        }

        graphics.setClip(0, top, screenWidth, viewHeight);
        if (worldSprite != null) {
            // 摄像机偏移绘制
            worldSprite.draw(graphics, cameraX, cameraY + top);
        }

        if (currentLevelGroup() == 1) {
            for (int slot = 0; slot < Slot.slots.length; slot++) {
                if (Slot.slots[slot] != null) {
                    int slotX = Slot.coordinate(slot, (byte) 0);
                    int slotY = Slot.coordinate(slot, (byte) 1);
                    // A slot at (-1, -1) has no map position and gets no marker; slots below 5
                    // belong to the first group and are skipped. Markers are 10-pixel circles
                    // centred on the slot point, hence the -5.
                    if ((slotX != -1 || slotY != -1) && slot >= 5) {
                        if (slot == this.curLocation) {
                            this.drawCrosshair(graphics, slotX + cameraX, slotY + cameraY + top, slotX, slotY, this.worldSprite);
                        }

                        // slotFlag 1 alternates between two colours with blinkOn, 2 is one fixed
                        // colour, and any other value draws no marker.
                        switch (Slot.slots[slot].slotFlag) {
                            case 1:
                                if (this.blinkOn) {
                                    graphics.setColor(16733184);
                                } else {
                                    graphics.setColor(11739682);
                                }
                                graphics.fillArc(slotX + cameraX - 5, slotY + cameraY + top - 5, 10, 10, 0, 360);
                                break;
                            case 2:
                                graphics.setColor(6442810);
                                graphics.fillArc(slotX + cameraX - 5, slotY + cameraY + top - 5, 10, 10, 0, 360);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // 恢复裁剪并绘制顶部消息条
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawMessage(graphics, 0, 0, 10);
        graphics.setFont(Layout.font);
        graphics.setColor(16777215);
        // Centres the text vertically in the header, e.g. headerHeight 20 and fontHeight 14 give
        // textY 13.
        int textY = 10 + (Layout.headerHeight - Layout.fontHeight) / 2;
        // The first group names the slot under the cursor (lastLocation) with anchor 24,
        // TOP|RIGHT, 5 pixels from the right edge; the second names curLocation with anchor 17,
        // TOP|HCENTER.
        if (currentLevelGroup() == 0) {
            graphics.drawString(Slot.getName(lastLocation), screenWidth - 5, textY, 24);
        } else {
            graphics.drawString(Slot.getName(curLocation), centerX, textY, 17);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (currentLevelGroup() == 0){
            if (blinkOn) {
                graphics.setColor(16775851);
            } else {
                graphics.setColor(16733184);
            }

            // The 41 by 16 outline marks the cursor slot in the first group only and swaps colour
            // with blinkOn.
            graphics.drawRect(this.cursorActor.offsetX + cameraX, this.cursorActor.offsetY + cameraY + top, 41, 16);
        }
    }

    private final void drawCrosshair(Graphics graphics, int x, int y, int offsetX, int offsetY, Sprite sprite) {
        graphics.setColor(65280);
        // Lines start at the sprite origin (x - offsetX, y - offsetY) and span its full width and
        // height, so the crosshair crosses the whole map through the slot; without a sprite the
        // screen size is used.
        int x1 = x - offsetX;
        int width = this.screenWidth;
        int y1 = y - offsetY;
        int height = this.screenHeight;
        if (sprite != null) {
            width = sprite.width;
            height = sprite.height;
        }
        graphics.drawLine(x1, y, x1 + width, y);
        graphics.drawLine(x, y1, x, y1 + height);
    }

    public final void updateBlink() {
        // The clock advances a fixed 50 ms per call rather than reading real time, so blinkOn
        // toggles on every sixth call.
        frameTime += 50L;
        if (frameTime - blinkTime >= 300L) {
            blinkOn = !blinkOn;
            blinkTime = frameTime;
        }
    }
}
