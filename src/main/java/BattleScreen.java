/*
 * Runs a turn-based tactics battle on a grid map, and the world map between battles, on a MIDP
 * Graphics canvas. A level starts through startLevel, which goes through resetLevel, loadMapFile,
 * loadLevelFile and loadMapSprites, shows an intro banner and then hands turns to the sides in
 * order. Player sides move and attack by keys and menus, and computer sides go through
 * buildAiQueue, planAiTurn, scorePosition and updateAi. An attack is resolved by triggerEventAt,
 * runExchange and resolveAttack, whose results are queued as ScriptEvent orders that other classes
 * play back before resolveCombat tidies up. The same screen also paints the loading, title,
 * dialogue and save screens, wraps the in-game purchase calls, and stores settings and saves in
 * the record store named jijia.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 对战场景
/**
 * The battle screen runs once per frame from update(), steered by phase, then mode, then
 * messageKind. The sideControl entry for a side picks who drives it: 1 means the menu and key
 * input, 0 means updateAi().
 *
 * Battle screen: map loading, unit placement and combat resolution.
 *
 * Battle screen that also receives the results of every menu and dialog opened from it,
 * dispatching on which stored panel reference a result came from.
 *
 * Battle screen state and its save format. saveState and restoreState must write and read the same
 * fields in the same order, so any new field goes into both at the matching position.
 */
public final class BattleScreen extends Screen {

    /**
     * Drawn over every tile that cfgA marks while actionPending2 is set, which shades the
     * reachable or targetable area.
     */
    public Sprite alphaImage;
    public Sprite equipImage;
    /**
     * Four corner images built in initialize. drawUnitInfo draws frame 0 with its bottom-left at
     * the top-left of the info panel.
     */
    public Sprite2 cornerSprites;
    /**
     * The image loaded as "hp", drawn centred on each cell of highlightCells by paint.
     */
    public Sprite background;
    public Sprite apIcon;
    public Sprite portraitSprite;
    public Sprite fleeIcon;
    /**
     * Multi-frame sprite made of the eleven images item0 to item10.
     */
    public Sprite2 itemSprites;
    public Sprite2 skillSprites;
    /**
     * Soft-key images. drawSideBar draws the frame the engine names for each command, and
     * frameWidth doubles as the left inset of the info panel text.
     */
    public Sprite2 buttonSprites;
    public Sprite2 sideArrowSprites;
    public Sprite2 arrowSprites;
    /**
     * Nine-part frame set built in initialize from four menu images and transformed copies of
     * them.
     */
    public Sprite2 mapPanel;
    public Sprite tileLayers;
    /**
     * Its offset is the cursor position in map pixels, column × 24 and row × 24 in battle and the
     * highlighted slot position on the world map. paint and paintScreen add the camera offset when
     * drawing it.
     */
    public Sprite2 cursorActor;
    public Sprite2 cursorHighlight;
    public Sprite2 cameraView;

    // battle actors
    public Vector units = new Vector<>();
    /**
     * unitGrid is indexed [x][y], while cfgA and distanceMap are read as [y][x].
     */
    public Unit[][] unitGrid;
    public Unit cursorCell;
    // selection state
    public Unit selectedUnit2;
    public Unit boardCopy;
    /**
     * The unit under the cursor, shown in the bottom info panel. setCursor looks it up again on
     * every call.
     */
    public Unit selectedUnit;
    /**
     * afterMove handles the tile under this unit and sets the field back to null on every update.
     */
    public Unit focusTile;
    public Unit focusUnit;
    /**
     * Attacker of the pending exchange, set by triggerEventAt. runExchange may swap it with
     * moveTarget.
     */
    public Unit attackTarget;
    /**
     * Defender of the pending exchange. In an area attack it is the main target, which takes full
     * damage.
     */
    public Unit moveTarget;
    /**
     * The computer unit being planned or acting. paint draws it after the other units when it
     * shares a row with attackerUnit.
     */
    public Unit activeUnit;
    public Unit attackerUnit;
    /**
     * The unit that reached zero energy in the last exchange, as checkDefeat records it.
     */
    public Unit deadUnit;
    /**
     * Raised by triggerEventAt. The next update resolves the attack between attackTarget and
     * moveTarget and clears it again.
     */
    public boolean dirty = false;

    /**
     * Index into reachableTiles of the target under the cursor while a target is being chosen.
     */
    public int levelIndex;
    /**
     * Targets of the current action, built by beginAction or by the area search in update. In the
     * target modes the cursor steps through this array.
     */
    public Unit[] reachableTiles;
    // 底部面板高度
    public static byte TILE_SIZE = 38;
    /**
     * Map view size in pixels. In battle viewHeight leaves out the bottom panel; on the world map
     * it also leaves out the header strip.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Half of the view size. scrollXFor and scrollYFor put the followed point at this position.
     */
    public int halfWidth;
    public int halfHeight;

    public byte menuPage;
    /**
     * Sub-state inside a phase: 0 free cursor, 1 choosing a move tile, 2 unit walking, 3 action
     * popup, 6, 7, 9 and 22 choosing targets, 8 side change, 10 and 14 victory, 11 defeat, 20
     * world map, 23 aiming an item.
     */
    public byte mode;
    /**
     * Top-level state that update and paint check before anything else. setState changes it
     * together with mode.
     */
    public byte phase;
    /**
     * Number of the current level as passed to startLevel: -1 before any level, 99 for the level
     * that gets no banner and plays track 5.
     */
    public byte menuKind = -1;
    // 各阵营所属的同盟
    public byte[] sideAlliance = {
        0, 0, 1
    };
    /**
     * Number of sides that advanceSide cycles through, matching the length of sideAlliance and
     * sideControl.
     */
    public byte sideCount = 3;
    public byte currentSide;
    /**
     * Counts rounds from 1. advanceSide adds one each time side 0 comes round, and battle saves
     * store it.
     */
    public byte roundCount;
    public byte pageCount;
    /**
     * Gate for player input and for side changes: canEndTurn and the mode 8 side change both
     * require it.
     */
    public boolean redrawNeeded;
    /**
     * While set, the cursor is drawn and its animation advances every 200 of frameTime.
     */
    public boolean actionPending;
    /**
     * Set when the cursor tile changes, so that the unit under it is looked up again.
     */
    public boolean cursorMoved;
    /**
     * While set, drawTiles shades the tiles marked in cfgA.
     */
    public boolean actionPending2;
    public boolean victoryPending;
    public boolean defeatPending;
    public boolean menuOpen;
    public boolean finalePending;
    /**
     * Tile the selected unit stood on before its move. Result 1 of the action popup puts the unit
     * back there.
     */
    public int savedX;
    public int savedY;

    // 玩家属性
    public byte playerLevel;
    /**
     * One bit per drill level won, bit (level - 50). The value 63 means the six drills 50 to 55
     * are all cleared.
     */
    public byte drillsCleared;
    /**
     * Index of the chosen paint scheme, 0 to 4, shown in angle brackets in the scheme list.
     */
    public byte playerRank;
    /**
     * Progress bits. Bit 16 is set by the finale, and it changes the save label and the drill
     * charge check.
     */
    public byte eventFlags;

    public static boolean debugMode;
    /**
     * advanceSide skips any side whose entry is 2.
     */
    public byte[] sideControl = {
        1, 0, 0
    };

    /**
     * Screen position of the map's top-left corner, added to every map coordinate when drawing. It
     * is negative while the map is scrolled.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Tile under the battle cursor. The cursor sprite slides toward this tile.
     */
    public int cursorCol;
    public int cursorRow;
    /**
     * Counts update calls during the phase 39 intro banner.
     */
    public int loadProgress;

    /**
     * Frame clock: updateBlink adds 50 per update, and every wait in this class is measured
     * against it.
     */
    public long frameTime;
    public long lastScrollTime;
    public long blinkTime;
    public long blinkStart;
    public boolean blinkOn;
    /**
     * While set, paint shows only the loading bar.
     */
    public boolean busy;
    /**
     * Set during level and save loads. paintLoadingBar then draws a partial bar with the fade
     * level as a percentage.
     */
    public boolean inEvent;
    /**
     * Step counter of runPhase, which leaves a finished level one step per update.
     */
    public int eventCount;
    /**
     * Starts the six-step fade that update counts before it acts on a finished level.
     */
    public boolean helpShown;
    public int specialStep;
    public boolean cancelHeld;
    public boolean defeat;
    public boolean fadeActive;
    public int fadeFrames;
    /**
     * Step of the mode 8 side change: 0 waits and then switches side, 1 applies turn effects, 2
     * waits for animations.
     */
    public byte messageKind;
    public Skill itemRef;
    /**
     * Item or weapon picked from the action menu. Mode 23 spends one use of it when the aim is
     * confirmed.
     */
    public Equipment pendingShot;
    public Equipment pendingCapture;

    public Sprite[] spriteList;
    /**
     * One entry per cell whose tile can change: column, row, layer. Battle saves store the current
     * tile byte of each entry in this order.
     */
    public byte[][] changeableCells;
    /**
     * Cells stored as two-byte column and row pairs and drawn with a pulsing marker. changeTile
     * adds cells of change kind 1, and opening their treasure removes them.
     */
    public Vector highlightCells;
    /**
     * Tile bytes indexed [layer][row][column], loaded from the map file. -1 marks an empty cell.
     */
    public byte[][][] dataTable;
    public byte tableIndex;
    /**
     * Map size in tiles, read from the map file.
     */
    public int mapRows;
    public int mapCols;
    /**
     * Scrollable area in pixels: 24 per tile in battle, the world image size on the world map.
     */
    public int mapPixelWidth;
    public int mapPixelHeight;
    /**
     * Top-left tile of the 5 by 5 start block used by shuffleStartPositions. -1 in both
     * coordinates turns shuffling off.
     */
    public byte baseX;
    public byte baseY;
    public boolean[] blockedFlags;
    /**
     * World map image for the group that currentLevelGroup returns.
     */
    public Sprite worldSprite;

    // 战场地图地点槽位数据
    public byte prevState;
    /**
     * Location index on the world map. Indexes from 5 belong to the second map image.
     */
    public byte curLocation;
    /**
     * Slot under the world map cursor.
     */
    public byte lastLocation;
    /**
     * Location just committed on the world map. update sets it back to -1 on each pass.
     */
    public byte pendingLocation = -1;
    /**
     * Level queued by setPendingState. update starts it at the beginning of its next pass.
     */
    public byte pendingSelect = -1;
    /**
     * EventScript position and flags taken by loadState before a level and written back by
     * saveState() on return.
     */
    public byte savedCount = -1;
    public byte[] savedData;

    /**
     * Step of the title sequence, run by runLoadStage and drawn by paintDialog.
     */
    public int dialogStage;
    public UnitOrder unitOrder;
    public boolean loaded;
    public boolean blocked;

    static byte[][] tempGrid;

    /**
     * Level name shown during the phase 39 intro. A null value skips the text and shortens the
     * wait from 40 updates to 4.
     */
    public String bannerText;
    /**
     * Per-tile marks indexed [row][column]: reachable tiles in move mode and range tiles in the
     * target modes. Positive values count as marked.
     */
    public byte[][] cfgA;
    /**
     * Distances spread from the AI goal tile by Unit.floodFill. A value of 0 means the tile was
     * not reached.
     */
    public byte[][] distanceMap;

    // 菜单相关
    public MenuPanel actionWindow;
    public MenuPanel actionInfo;
    public MenuPanel actionMenu;
    /**
     * Which list actionWindow holds: 0 weapons, 1 items, 2 skills, 3 reloadable cards, 4 counter
     * choice.
     */
    public byte actionKind;
    public MenuPanel pagedDialog;
    public MenuPanel pageList;
    public MenuPanel pageText;
    /**
     * Page type of pagedDialog: type 1 has eight fixed pages and type 4 one page per pending item.
     */
    public byte pagedType;
    public MenuPanel sellConfirm;
    public MenuPanel upgradeChoice;
    public MenuPanel overwriteConfirm;
    public MenuPanel exitConfirm;
    public MenuPanel titleConfirm;
    public MenuPanel saveQuitConfirm;
    public MenuPanel fieldSaveConfirm;
    public MenuPanel continueConfirm;
    public MenuPanel retryConfirm;

    /**
     * Entries of the title list shown by initialize.
     */
    public String[] menuTextA;
    /**
     * Battle menu without the field save entry and with it. The two arrays differ only in their
     * third entry.
     */
    public String[] menuTextA2;
    public String[] menuTextB;
    /**
     * Names of the six unit actions, indexed by the codes that getActionMenu returns.
     */
    public String[] menuLabels;
    /**
     * Labels of the two save slots. saveData1 to saveData3 hold per-slot bytes, and saveSettings
     * persists all of them.
     */
    public static String[] mapNames;
    public static byte[] saveData1;
    public static byte[] saveData2;
    public static byte[] saveData3;
    /**
     * In-memory quick save. When it is null, continuing reads record 1 instead.
     */
    public static byte[] defaultData;
    boolean flagR;

    /**
     * Cursor frame sequences, described in the constructor.
     */
    public byte[][] actionBuffer;
    public byte savedState;
    public int idxA;
    public int idxB;
    public int idxC;
    public int idxD;
    public static boolean dialogDone;
    /**
     * Updates since the current dialogue page began. Pages turn at 118.
     */
    public static short dialogTimer;

    public String[] textLines;
    public int textDelay;
    Sprite portrait;
    Unit speaker;
    /**
     * Running animations, updated and drawn every frame. Finished ones are removed in update.
     */
    public static Vector animations;
    /**
     * Animations queued during a frame. update moves them into animations at the end of the frame.
     */
    public static Vector effects;
    public boolean flagG;
    public boolean attackPending;
    /**
     * Bit masks by group. Group 2 marks opened treasure events, and battle saves store groups 1
     * and 2.
     */
    public int[] actedFlags;
    public static byte[][] eventData;

    /**
     * Smallest and largest camera step in pixels per update, used by scrollToward.
     */
    public int gridStep;
    public int gridSize;
    /**
     * True when the last camera step found both axes already on target. Menus that wait for the
     * camera check it.
     */
    public boolean cameraSettled;

    public Unit[][] unitLayers;
    /**
     * AI step: 0 plan the next unit, 2 wait for its walk, 3 move in timed steps, 4 start the
     * action, 5 act, 6 wait after an attack, 7 wait after a skill, 8 redraw an area range.
     */
    public byte aiState;
    public int aiStep;
    public int aiTargetX;
    public int aiTargetY;
    /**
     * Enemy the AI plans to attack with the selected card.
     */
    public Unit aiAttackTarget;
    /**
     * Ally the AI plans to support with currentSkill.
     */
    public Unit aiSkillTarget;
    /**
     * Units allied with the acting side and units it targets, as of the last plan.
     */
    public Unit[] ownUnits;
    public Unit[] foeUnits;
    /**
     * Unit that must be planned before the current one because it stands on the chosen tile.
     */
    public Unit aiCurrent;
    /**
     * One row per candidate unit: tile x, tile y, score, distance, penalty.
     */
    public int[][] targetScores;
    public int bestScore;
    public int gridMinY;
    public int gridMaxX;
    public byte gridMode;
    public byte gridFlag;

    public boolean actionDone;
    /**
     * Computer units of the current side waiting to act, in buildAiQueue order.
     */
    public Vector aiQueue;

    /**
     * Screen shake state. While it runs, paint draws the tiles at a random offset.
     */
    public boolean shaking;
    public boolean verticalShake;
    public long shakeStart;
    public long shakeDuration;
    /**
     * While set, paint tints the view with tintColor. bumpFrames counts down once per update.
     */
    public boolean bumpActive;
    public int bumpFrames;
    public int tintColor;
    /**
     * While set, paint fills the screen with flashColor on even values of flashPhase.
     */
    public boolean flashing;
    public int flashPhase;
    public int flashColor;
    /**
     * Panel listing the level objectives, opened from the battle menu.
     */
    public MenuPanel objectivePanel;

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

    /**
     * Fills the menu string tables and cursor sequences, takes the view size from the screen and
     * starts in phase 3. paint draws phase 3 as a percentage and a progress bar from fadeLevel.
     */
    public BattleScreen() {
        dialogStage = 0;
        menuTextA = new String[]{Screen.getString(10), Screen.getString(11)};
        menuTextA2 = new String[]{Screen.getString(48), Screen.getString(47), Screen.getString(13), Screen.getString(90), Screen.getString(113), Screen.getString(20), Screen.getString(17), Screen.getString(49)};
        menuTextB = new String[]{Screen.getString(48), Screen.getString(47), Screen.getString(94), Screen.getString(90), Screen.getString(113), Screen.getString(20), Screen.getString(17), Screen.getString(49)};
        menuLabels = new String[]{Screen.getString(23), Screen.getString(98), Screen.getString(101), Screen.getString(24), Screen.getString(25), Screen.getString(26)};
        flagR = false;
        // Frame sequences for the cursor: row 0 is the idle cursor, row 1 is used while choosing a
        // target, row 2 while choosing a move tile, and row 3 for cursorHighlight.
        actionBuffer = new byte[][]{{0, 1}, {2, 3}, {0, 1}, {2}};
        actedFlags = new int[3];
        gridStep = 1;
        gridSize = 12;
        actionDone = false;
        String[] names = {Screen.getString(69), Screen.getString(70)};
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        halfWidth = viewWidth >> 1;
        halfHeight = viewHeight >> 1;
        // Screens at least 260 pixels tall get a 45-pixel bottom panel instead of 38. Both static
        // blocks run at class initialisation, before any constructor, so the 45 set here stays.
        if (viewHeight >= 260) {
            TILE_SIZE = 45;
        }
        phase = 3;
    }

    /**
     * Loads every shared resource in a fixed order and reports progress through setFadeLevel,
     * which repaints at once. It ends by showing the title list. Any exception stops the load
     * where it happened, and the method returns quietly.
     */
    public final void initialize() {
        try {
            Sprite[] miscSprites;
            int i;
            setFadeLevel(0);
            Layout.initPak();
            // Resource packs 0 to 4 load one at a time, and progress steps from 2 to 6.
            for (i = 0; i < 5; i++) {
                Layout.loadPak(false, i);
                setFadeLevel(i + 2);
            }
            setFadeLevel(18);
            Layout.initMidi();
            // Progress rises by one from 19 for each music player created.
            for (i = 0; i < Layout.midiNames.length; i++) {
                Layout.loadPlayer(i);
                setFadeLevel(19 + i);
            }
            setFadeLevel(28);
            // Other classes reach the battle through these static fields, so they are filled
            // before any scene that uses them is created.
            Assets.app = this;
            MenuPanel.display = this;
            Unit.game = this;
            ScriptEvent.battle = this;
            Tile.world = this;
            UnitOrder.game = this;
            ItemListScreen2.game = this;
            setFadeLevel(30);
            CarouselMenu.game = this;
            EquipmentPanel.game = this;
            UpgradePanel.game = this;
            ItemListScreen.game = this;
            TimedMessage.game = this;
            KitbagScreen.hud = this;
            Skill.game = this;
            TradePanel.gameRef = this;
            MenuScreen.game = this;
            AttributeScreen.gameData = this;
            setFadeLevel(32);
            Layout.loadResources("/fe");
            setFadeLevel(34);
            Layout.initFonts();
            setFadeLevel(36);
            miscSprites = new Sprite[11];
            // The images item0 to item10 become the frames of one multi-frame sprite.
            for (i = 0; i < miscSprites.length; i++) {
                miscSprites[i] = Sprite.create("item" + i);
            }
            setFadeLevel(38);
            itemSprites = new Sprite2(miscSprites);
            skillSprites = new Sprite2("skill");
            setFadeLevel(40);
            cursorActor = new Sprite2("cursor");
            cursorActor.setSequence(actionBuffer[0]);
            // cursorHighlight shares the cursor's frames and plays the fourth sequence.
            cursorHighlight = new Sprite2(cursorActor);
            cursorHighlight.setSequence(actionBuffer[3]);
            Sprite miss = Sprite.create("miss");
            cameraView = new Sprite2(new Sprite[]{miss});
            setFadeLevel(42);
            buttonSprites = new Sprite2("buttons");
            setFadeLevel(44);
            arrowSprites = new Sprite2("arrow");
            loadMessageBars();
            setFadeLevel(46);
            sideArrowSprites = new Sprite2("side_arrow");
            miscSprites = new Sprite[9];
            for (i = 0; i < miscSprites.length; i++) {
                if (i == 0 || i == 1 || i == 3 || i == 8) {
                    miscSprites[i] = Sprite.create("menu_" + 0 + i);
                }
            }
            // 其余菜单图由已加载的图翻转得到
            miscSprites[2] = new Sprite(miscSprites[0],  1);
            miscSprites[5] = new Sprite(miscSprites[0],  2);
            miscSprites[7] = new Sprite(miscSprites[0],  8);
            miscSprites[6] = new Sprite(miscSprites[1],  2);
            miscSprites[4] = new Sprite(miscSprites[3],  1);
            mapPanel = new Sprite2(miscSprites);
            setFadeLevel(48);
            equipImage = Sprite.create("equip");
            background = Sprite.create("hp");
            apIcon = Sprite.create("ap");
            fleeIcon = Sprite.create("flicon");
            setFadeLevel(49);
            alphaImage = Sprite.create("alpha");
            setFadeLevel(50);
            miscSprites = new Sprite[4];
            // The loop reads corner_00 and, once i reaches 1, corner_01. In that second pass
            // entries 1 to 3 are replaced with transformed copies of entry 0 and the loop stops,
            // so the frames come from corner_00 alone.
            for (i = 0; i < miscSprites.length; i++) {
                miscSprites[i] = Sprite.create("corner_" + 0 + i);
                if (i > 0)
                {
                    miscSprites[1] = new Sprite(miscSprites[0],  1);
                    miscSprites[2] = new Sprite(miscSprites[0],  2);
                    miscSprites[3] = new Sprite(miscSprites[0],  8);
                    break;
                }
            }
            cornerSprites = new Sprite2(miscSprites);
            // The bytes of all.fr are kept in Assets for later use.
            Assets.fileBytes = Layout.readResource("all.fr");
            setFadeLevel(60);
            Layout.unloadPak((byte) 1);
            // Four SpriteAnimation objects are created for the names 99 to 102. The references are
            // not kept here.
            i = 99;
            new SpriteAnimation(String.valueOf(i++), (byte)0);
            new SpriteAnimation(String.valueOf(i++), (byte)0);
            new SpriteAnimation(String.valueOf(i++), (byte)0);
            new SpriteAnimation(String.valueOf(i++), (byte)0);
            setFadeLevel(68);
            // Two save slots, each with a label and three bytes. They start empty, with -1 in
            // saveData1, before the settings record may replace them.
            mapNames = new String[2];
            saveData1 = new byte[2];
            for (i=0; i<2; i++) {
                saveData1[i] = -1;
                mapNames[i] = "";
            }
            saveData3 = new byte[2];
            saveData2 = new byte[2];
            // Record 0 of the jijia store holds what saveSettings wrote. If the record is missing
            // or unreadable, the defaults stay.
            try {
                loadSettings(Layout.readRecord("jijia", 0));
            } catch (Exception e) {
            }
            Assets.loadImageSet(9);
            setFadeLevel(92);
            Screen.engine.clearKeys();
            setFadeLevel(100);
            // The title list shows menuTextA with its second entry highlighted.
            ItemListScreen2 listScreen = new ItemListScreen2((byte) 0, Screen.getString(0), menuTextA);
            listScreen.selectedIndex = 1;
            listScreen.setSoftKeys(Screen.getString(3), null);
            Screen.engine.setScene(listScreen);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads a level and enters phase 39, the intro banner. update counts that phase down and then
     * gives control to the player. menuKind keeps the level number, which later picks the music,
     * the save data and the drill bit.
     */
    public final void startLevel(int level) {
        try {
            redrawNeeded = false;
            pendingLocation = -1;
            menuKind = (byte) level;
            // busy and inEvent are raised for the whole load and cleared only after loadMapSprites.
            busy = true;
            inEvent = true;
            Screen.engine.clearKeys();
            // Temporary and enemy units leave the board first, so only carried-over units remain
            // when the level file is read.
            clearBoard();
            loadState();
            // setupView switches the layout to battle and sets phase 11 and mode 0 before the
            // files are read.
            setupView();
            // Level files are read here, with units loaded but the existing roster kept.
            resetLevel(menuKind, false, true, false);
            loadMapSprites();
            busy = false;
            inEvent = false;
            loadProgress = 0;
            setState((byte) 39, (byte) 0);
            loadMessageBars();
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

    /**
     * Outside the world map only the index changes. On the world map, moving between groups 0 and
     * 1 swaps worldSprite for world0 or world1 and resizes the scroll area to it. The old image is
     * dropped and collected before the new one loads.
     */
    public final void setLocation(byte location) {
        if (mode != 20) {
            this.curLocation = location;
        } else {
            int oldLevel = currentLevelGroup();
            this.curLocation = location;
            if (currentLevelGroup() != oldLevel) {
                worldSprite = null;
                System.gc();
                worldSprite = Sprite.create("world" + currentLevelGroup());
                if (worldSprite != null) {
                    mapPixelWidth = worldSprite.width;
                    mapPixelHeight = worldSprite.height;
                }
            }
        }
    }

    /**
     * Drops the world map image and the exit soft-key image. enterWorld, setLocation and
     * drawSideBar create them again when they are needed.
     */
    public final void resetWorld() {
        worldSprite = null;
        exitBarSprite = null;
        System.gc();
        return;
    }

    /**
     * Queues a level start for the next update, which calls startLevel with it and then sets
     * pendingSelect back to -1.
     */
    public final void setPendingState(byte pendingState) {
        redrawNeeded = false;
        pendingSelect = pendingState;
    }

    // Flashes the screen for the given number of frames; update counts them down.
    public final void startFlash(byte frames, int color) {
        flashing = true;
        // paint fills the screen with the colour only while flashPhase is even, so the flash
        // blinks every other update until the count ends.
        flashPhase = frames;
        flashColor = color;
    }

    /**
     * Writes the snapshot taken by loadState back into EventScript: the first savedCount scripts
     * are cleared, current is set to savedCount and each saved flag is restored. It does anything
     * only in mode 20, the world map.
     */
    public final void saveState() {
        if (mode != 20) {
            return;
        }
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

    /**
     * Takes the world map's script position and flags before a level starts. savedData keeps the
     * flags array reference itself rather than copying its bytes.
     */
    public final void loadState() {
        if (mode != 20) {
            return;
        }
        savedCount = EventScript.current;
        savedData = EventScript.flags;
    }

    /**
     * Puts the world cursor on the current location. Column 0 of the slot table is the x position
     * and column 1 the y position.
     */
    public final void refreshCursor() {
        if (mode != 20) {
            return;
        }
        cursorActor.setOffset(Slot.getTableValue(curLocation, (byte) 0), Slot.getTableValue(curLocation, (byte) 1));
    }

    /**
     * Switches to the world map: drops battle sprites and images, loads the world image for the
     * current group and centres on the current location. restore reloads the event scripts from
     * the saved position.
     */
    public final void enterWorld(boolean restore) {
        tileLayers = null;
        animations = new Vector<>();
        selectedUnit2 = null;
        selectedUnit = null;
        deadUnit = null;
        currentSide = 0;
        // The map view fills the band between the header strip (20 + Layout.fontHeight, the same
        // top paintScreen clips from) and the bottom panel of TILE_SIZE. For example, screenHeight
        // 320, TILE_SIZE 45 and a 16-pixel header give 239, so halfHeight is 119.
        viewHeight = screenHeight - TILE_SIZE - 20 - Layout.fontHeight;
        halfHeight = viewHeight >> 1;
        // Phase 11 with mode 20 sends update to handleInput and paint to paintScreen.
        phase = 11;
        mode = 20;
        clearWindows();
        Assets.clearImages();
        spriteList = null;
        System.gc();
        
        if (worldSprite == null)
        {
            worldSprite = Sprite.create("world" + currentLevelGroup());
        }
        System.gc();
        loadMessageBars();
        // Without a world image the scroll area is the screen itself.
        mapPixelWidth = screenWidth;
        mapPixelHeight = screenHeight;
        if (worldSprite != null) {
            mapPixelWidth = worldSprite.width;
            mapPixelHeight = worldSprite.height;
        }
        centerOn(Slot.getTableValue(this.curLocation, (byte) 0), Slot.getTableValue(this.curLocation, (byte) 1));
        refreshCursor();
        // After a level in Slot's range both flags are set at once, so the cursor shows and
        // canEndTurn passes on return.
        if (Slot.isInRange(menuKind)) {
            this.redrawNeeded = true;
            this.actionPending = true;
        }

        if (restore) {
            EventScript.loadScripts(-1, savedCount, true);
        }

        // 清除待处理的地点
        pendingLocation = -1;
        // The world cursor starts on the current location.
        lastLocation = this.curLocation;
        showPrompt();
        Screen.engine.clearKeys();
        Layout.playMusic(5, 0);
    }

    /**
     * World map input. Keys 4 and 1 move the highlight to the previous slot, keys 8 and 2 to the
     * next slot, key 2048 opens the return-to-title confirmation, and key 16 opens the highlighted
     * location.
     */
    public final void handleInput() {
        if ( !Screen.engine.wasKeyPressed(4) && !Screen.engine.wasKeyPressed(1)) {
            if (!Screen.engine.wasKeyPressed(8) && !Screen.engine.wasKeyPressed(2)) {
                if (Screen.engine.wasKeyPressed(2048)) {
                    this.titleConfirm = this.createWindow(null, Screen.formatString(44, new String[]{Screen.getString(49), ""}), null, this, screenHeight);
                    return;
                }
                if (Screen.engine.wasKeyPressed(16)) {
                    // Locations 0 to 3 open their own screens. After the switch, applyPending
                    // makes the highlighted slot current unless case 4 returned early.
                    switch (lastLocation) {
                        case 0:
                            new MenuScreen((byte) 0, Slot.getName(lastLocation),  this);
                            break;
                        case 1:
                            new MenuScreen((byte) 1, Slot.getName(lastLocation),  this);
                            break;
                        case 2:
                            // The drill list has one entry per story level won, capped at six, and
                            // each entry is numbered from 1. With playerLevel 0 nothing opens.
                            if (this.playerLevel > 0) {
                                byte count;
                                if ((count = this.playerLevel) >= 6) {
                                    count = 6;
                                }
                                String[] entries = new String[count];

                                for (int i = 0; i < entries.length; i++) {
                                    entries[i] = new StringBuffer().append("演习 ").append(i + 1).toString();
                                }

                                ItemListScreen2 listScreen = new ItemListScreen2((byte) 4, Slot.getName(lastLocation), entries);
                                listScreen.setSoftKeys(Screen.getString(3), Screen.getString(4));
                                listScreen.setParent(this);
                                Screen.engine.setScene(listScreen);
                            }
                            break;
                        case 3:
                            {
                                // Location 3 offers the two entries for strings 65 and 15.
                                String[] entries = new String[]{Screen.getString(65), Screen.getString(15)};
                                ItemListScreen2 listScreen = new ItemListScreen2((byte) 3, Slot.getName(lastLocation), entries);
                                listScreen.setSoftKeys(Screen.getString(3), Screen.getString(4));
                                listScreen.setParent(this);
                                Screen.engine.setScene(listScreen);
                                break;
                            }
                        case 4:
                            {
                                // A charge applies only while bit 16 of eventFlags is clear and
                                // playerLevel is 1 or 9: 1 at level 1, 80 at level 9. When the
                                // check fails or cachedData is still null afterwards, the method
                                // returns before applyPending, so the location does not change.
                                boolean needCheck = false;
                                if ((this.eventFlags & 16) == 0 && (this.playerLevel == 1 || this.playerLevel == 9)) {
                                    needCheck = true;
                                }

                                if (needCheck) {
                                    boolean ok;
                                    if (!(ok = purchaseItem(1))) {
                                        return;
                                    }
                                    int amount = 1;
                                    if (this.playerLevel != 1) {
                                        amount = 80;
                                    }
                                    loadCachedData(amount);
                                    if (cachedData == null) {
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
            // Moves to the next slot in the order Slot.findNextSlot gives, and puts the cursor on
            // it.
            lastLocation = (byte) Slot.findNextSlot(1, lastLocation);
            this.cursorActor.setOffset(Slot.getTableValue(lastLocation, (byte) 0), Slot.getTableValue(lastLocation, (byte) 1));
            return;
        }
        // Same as above, stepping the other way.
        lastLocation = (byte) Slot.findNextSlot(-1, lastLocation);
        this.cursorActor.setOffset(Slot.getTableValue(lastLocation, (byte) 0), Slot.getTableValue(lastLocation, (byte) 1));
    }

    /**
     * Commits the highlighted slot as both the pending and the current location. update sets
     * pendingLocation back to -1 on its next pass.
     */
    private final void applyPending() {
        pendingLocation = lastLocation;
        this.curLocation = lastLocation;
    }

    /**
     * Draws the world map: ground, the bottom panel frame unless a kind 7 panel is open, the world
     * image under the header strip, slot markers for group 1, and the header with the location
     * name. In group 0 it also draws the blinking cursor box.
     */
    public final void paintScreen(Graphics graphics) {
        graphics.setClip(0,0, screenWidth, screenHeight);

        this.drawFullGround(graphics);

        // The world image starts below a header band 20 pixels plus one font height tall.
        int top = 20 + Layout.fontHeight;
        boolean showPanel = true;

        // 绘制全局菜单（底部操作面板）
        if (Screen.engine.scene != null && Screen.engine.scene instanceof MenuPanel && ((MenuPanel) Screen.engine.scene).kind == 7) {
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
            // In group 1 each slot from 5 on that has a table position gets a crosshair if it is
            // the current location. It also gets a dot coloured by slotFlag: flag 1 blinks between
            // two colours, flag 2 is steady, and other flags draw no dot.
            for (int slot = 0; slot < Slot.slots.length; slot++) {
                if (Slot.slots[slot] != null) {
                    int slotX = Slot.getTableValue(slot, (byte) 0);
                    int slotY = Slot.getTableValue(slot, (byte) 1);
                    if ((slotX != -1 || slotY != -1) && slot >= 5) {
                        if (slot == this.curLocation) {
                            this.drawCrosshair(graphics, slotX + cameraX, slotY + cameraY + top, slotX, slotY, this.worldSprite);
                        }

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
        drawMessageBar(graphics, 0, 0, 10);
        graphics.setFont(Layout.font);
        graphics.setColor(16777215);
        // Centres the text vertically in the header band, which drawMessageBar makes one
        // fontHeight tall, so textY is 10.
        int textY = 10 + (Layout.fontHeight - Layout.fontHeight) / 2;
        // Group 0 names the highlighted slot at the right edge with anchor 24, right and top.
        // Group 1 names the current location, centred, with anchor 17, horizontal centre and top.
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

            // drawRect adds one pixel to each size, so the cursor box is 42 by 17 pixels, starting
            // at the highlighted slot's position.
            graphics.drawRect(this.cursorActor.offsetX + cameraX, this.cursorActor.offsetY + cameraY + top, 41, 16);
        }
    }

    /**
     * Draws a horizontal and a vertical line through (x, y). offsetX and offsetY give the point's
     * position inside the sprite, so the lines start at the sprite's edges and span its width and
     * height. Without a sprite they span the screen size from those edges.
     */
    private final void drawCrosshair(Graphics graphics, int x, int y, int offsetX, int offsetY, Sprite sprite) {
        graphics.setColor(65280);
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

    /**
     * Moves the frame clock on by a fixed 50 per call, so every duration in this class counts
     * updates: 300 is six updates, and blinkOn flips every sixth call.
     */
    public final void updateBlink() {
        frameTime += 50L;
        if (frameTime - blinkTime >= 300L) {
            blinkOn = !blinkOn;
            blinkTime = frameTime;
        }
    }

    public Sprite backgroundImage;
    public Sprite tileImage;
    public Sprite2 markerSprite;
    public Sprite2 arrowSprite;
    public Unit lastAttacker;
    public Unit lastDefender;
    public Sprite2 pendingAnimation;
    public int turnCount;
    public int halfViewWidth;
    public byte menuMode;
    public boolean phaseRunning;
    public Sprite[] cachedImages;
    /**
     * Collects the strikes of one swing until flushPendingEvent queues it as a single event.
     */
    public UnitOrder attackOrder;
    public int menuLevel;

    /**
     * Advances the battle by one frame; the order of its steps is described below.
     */
    public final void update() throws Exception {
        updateBlink();
        // loadProgress counts frames here. Music starts on the first frame, and the intro waits 40
        // frames with a message or 4 without one before the level starts.
        if (phase == 39) {
            loadProgress++;
            if (loadProgress == 1) {
                // Music starts on the first intro update, with the track chosen by getPanelType.
                Layout.playMusic(getPanelType(), 0);
            }
            int introFrames = 40;
            if (bannerText == null) {
                introFrames = 4;
            }
            if (loadProgress >= introFrames) {
                resetTurnState();
                loadProgress = 0;
                moveCursorAndCenter(0, 0);
                setPhase((byte) 11);
                redrawNeeded = false;
                actionPending = false;
                // Sorted by sprite position so that units lower on the screen are drawn later and
                // overlap the ones above.
                this.units = sortByScreenPosition(this.units);
            }
            return;
        }
        if (phase == 38) {
            // Phase 38 runs the full resource load from inside update.
            initialize();
            return;
        }
        if (phase == 35) {
            // Phases 35, 8, 17 and 4 each hand the whole frame to their own step and skip the
            // battle logic below.
            updateDialog();
            return;
        }
        if (phase == 8) {
            return;
        }
        if (phase == 17) {
            updateSaving();
            return;
        }
        if (phase == 4) {
            runLoadStage();
            return;
        }
        // Everything below runs only while this screen is the engine's current scene, so an open
        // panel pauses the battle.
        if (Screen.engine.scene != this) {
            return;
        }
        // The shake ends once the elapsed frameTime reaches shakeDuration.
        if (shaking && frameTime - shakeStart >= shakeDuration) {
            shaking = false;
        }
        if (flashing) {
            // Flash and tint each count down once per update and switch themselves off at zero.
            flashPhase--;
            if (flashPhase <= 0) {
                flashing = false;
            }
        }
        if (bumpActive) {
            bumpFrames--;
            if (bumpFrames <= 0) {
                bumpActive = false;
            }
        }
        // While helpShown is set, the update only advances a six-step fade, which paint draws with
        // fillBar. On the seventh update victory modes 10 and 14 set eventCount to 1 so that
        // runPhase continues, and defeat mode 11 returns to the title through startNewGame.
        if (helpShown) {
            specialStep++;
            if (specialStep > 6) {
                if (mode == 10 || mode == 14) {
                    eventCount = 1;
                } else if (mode == 11) {
                    startNewGame();
                }
                helpShown = false;
            }
            return;
        }
        if (fadeActive) {
            // cancelHeld fades up to six steps and holds there. defeat fades past six and then
            // clears itself.
            if (cancelHeld) {
                if (fadeFrames < 6) {
                    fadeFrames++;
                }
            } else if (defeat) {
                fadeFrames++;
                if (fadeFrames > 6) {
                    defeat = false;
                }
            }
        }
        // cursor blink every 200 ms
        if (actionPending && frameTime - lastScrollTime >= 200L) {
            this.cursorActor.nextFrame();
            lastScrollTime = frameTime;
        }
        // A level queued by setPendingState starts here and ends this frame.
        if (pendingSelect != -1) {
            startLevel(pendingSelect);
            pendingSelect = -1;
            return;
        }
        // This branch does not return, so the victoryPending and defeatPending checks below still
        // run in the same frame.
        if (finalePending) {
            EventScript.clear();
            eventCount = 1;
            eventFlags |= 0x10;
            setMode((byte) 14);
            finalePending = false;
        }
        // victoryPending is set by winLevel() and defeatPending by loseLevel(). Each is handled
        // once here and cleared.
        if (victoryPending) {
            EventScript.clear();
            eventCount = 0;
            setMode((byte) 10);
            victoryPending = false;
            return;
        }
        if (defeatPending) {
            EventScript.clear();
            helpShown = true;
            specialStep = 0;
            setMode((byte) 11);
            defeatPending = false;
            return;
        }
        // Queued script events advance only while no script step is waiting. Otherwise the scripts
        // get the frame.
        if (ScriptEvent.hasPending() && !EventScript.waiting) {
            ScriptEvent.updateQueue();
        } else {
            EventScript.tick();
        }
        pendingLocation = -1;
        actionDone = false;
        afterMove();
        // An attack chosen by triggerEventAt is resolved on the frame after it. Area cards, whose
        // value 10 is nonzero, hit every unit that findUnitsInRange returns around the defender,
        // with the main target moved to index 0. Other cards run one exchange and possibly a
        // second one with another weapon.
        if (dirty) {
            if (Unit.getCardValue(attackTarget.selectedCard, 10) != 0) {
                // Type 4 takes every unit except the attacker. With ability 0, type 2 keeps only
                // the units allied with the defender, which spares the attacker's side.
                int rangeKind = 4;
                if (StatusEffect.hasAbility(attackTarget, 0)) {
                    rangeKind = 2;
                }
                reachableTiles = findUnitsInRange(moveTarget, -1, -1, (byte) rangeKind, attackTarget.selectedCard);
                int targetIndex = -1;
                int length = reachableTiles.length;
                for (int i = 0; i < length; i++) {
                    if (reachableTiles[i] == moveTarget) {
                        targetIndex = i;
                        break;
                    }
                }
                // swap the target to the front
                if (targetIndex > 0) {
                    Unit first = reachableTiles[0];
                    reachableTiles[0] = moveTarget;
                    reachableTiles[targetIndex] = first;
                }
                // loaded marks an area attack: resolveAttack then reduces damage to the secondary
                // targets, and resolveCombat grants experience for all of them.
                loaded = true;
                int count = reachableTiles.length;
                // Each target's selected card is cleared before its strike is resolved.
                for (int i = 0; i < count; i++) {
                    reachableTiles[i].selectedCard = null;
                    resolveAttack(attackTarget, reachableTiles[i], false);
                }
                // blocked becomes true when any target was defeated. resolveCombat passes it on as
                // the kill flag for experience.
                for (int i = 0; i < reachableTiles.length; i++) {
                    if (reachableTiles[i].energy <= 0) {
                        blocked = true;
                    }
                }
                // One use is taken from the area card for the whole blast, not one per target.
                attackTarget.selectedCard.reduceDurability(1, false);
                // set move point
                Unit.setSecondary(attackTarget, attackTarget.food - attackTarget.selectedCard.item.subtype);
                // This queues attackOrder and clears it, so it is queued at most once.
                flushPendingEvent();
            } else {
                // The units are kept before the exchange because runExchange may swap attackTarget
                // and moveTarget.
                Unit attacker = attackTarget;
                Unit defender = moveTarget;
                runExchange(attackTarget, moveTarget);
                // try another usable item for a follow-up attack
                if (StatusEffect.hasAbility(attacker, 2) && attackTarget.energy > 0 && moveTarget.energy > 0) {
                    // Ability 2 gives a second exchange with the first other card usable in mode
                    // 3, but only while both units still have energy.
                    for (int i = 0; i < attacker.hand.size(); i++) {
                        Equipment card = (Equipment) attacker.hand.elementAt(i);
                        if (Unit.canUse(attacker, card, (byte) 3) && card != attacker.selectedCard) {
                            attacker.selectedCard = card;
                            runExchange(attacker, defender);
                            break;
                        }
                    }
                }
            }
            // An order of kind 6 naming both units goes to the end of the queue, after the strike
            // orders added during the exchange.
            ScriptEvent event = new ScriptEvent();
            event.type = -99;
            UnitOrder order = new UnitOrder((byte) 6);
            order.subject = attackTarget;
            order.spawn = moveTarget;
            event.order = order;
            ScriptEvent.pendingQueue.addElement(event);
            this.cursorActor.setSequence(actionBuffer[0]);
            dirty = false;
        } else if (pendingAnimation != null) {
            // A skill label queued by onButtonResult holds the menu back. Once the camera settles
            // and the label animation ends, the action popup reopens for the same unit.
            if (cameraSettled) {
                boardCopy = null;
                if (!pendingAnimation.running) {
                    activeMenu = createPopup((byte) 0, getActionMenu(selectedUnit2, (byte) 0), menuLabels, selectedUnit2.sprite, this);
                    pendingAnimation = null;
                }
            }
        } else if (mode == 8) {
            if (messageKind == 0) {
                // The switch waits until every queued script event has played and the gate flag is
                // set.
                if (ScriptEvent.pendingQueue.size() == 0 && redrawNeeded) {
                    advanceSide();
                    // Side 2 gets its own music and the banner for string 51. Returning to side 0
                    // restores the level music with the banner for string 50. Side 1 starts with
                    // no banner.
                    if (currentSide == 2) {
                        Layout.stopMusic();
                        Layout.playMusic(3, 0);
                        TimedMessage message = new TimedMessage(30, Screen.getString(51));
                        Screen.engine.setScene(message);
                    } else if (currentSide == 0) {
                        Layout.stopMusic();
                        Layout.playMusic(getPanelType(), 0);
                        TimedMessage message = new TimedMessage(30, Screen.getString(50));
                        Screen.engine.setScene(message);
                    }
                    messageKind = 1;
                }
            } else if (messageKind == 1) {
                applyTurnEffects();
                messageKind = 2;
            } else if (messageKind == 2 && animations.size() <= 0) {
                mode = 0;
                // Soft keys appear only when the new side is driven by keys.
                if (sideControl[currentSide] == 1) {
                    showPrompt();
                }
                messageKind = 0;
            }
        } else if (mode != 10 && mode != 14) {
            if (!victoryPending) {
                // Mode 2 waits until the walking unit's mode has left 1 and the camera has
                // settled, then opens that unit's action menu.
                if (mode == 2) {
                    if (selectedUnit2.mode != 1 && cameraSettled) {
                        startMenuFor(selectedUnit2);
                    }
                } else if (sideControl[currentSide] == 0) {
                    try {
                        updateAi();
                    } catch (Exception ex) {}
                } else if (canEndTurn()) {
                    // In any mode but 0 the left soft key acts as the confirm key 16.
                    if (mode != 0 && Screen.engine.hasLeftCommand && Screen.engine.wasKeyPressed(1024)) {
                        Screen.engine.pressKey(16);
                        Screen.engine.releaseKey(1024);
                    }
                    if (mode == 20) {
                        handleInput();
                    } else if (mode == 22) {
                        if (Screen.engine.wasKeyPressed(16)) {
                            triggerEventAt(selectedUnit2, reachableTiles[levelIndex]);
                            actionPending2 = false;
                            activeMenu = null;
                            clearWindows();
                        }
                    } else if (mode != 6 && mode != 7 && mode != 9) {
                        // Keys are read only while the cursor sprite sits exactly on a tile. The
                        // slide moves 12 pixels per update, so a held key moves the cursor one
                        // tile every two updates.
                        if (this.cursorActor.offsetX % 24 == 0 && this.cursorActor.offsetY % 24 == 0) {
                            if (!Screen.engine.wasKeyPressed(4) && !Screen.engine.isKeyHeld(4)) {
                                if (Screen.engine.wasKeyPressed(8) || Screen.engine.isKeyHeld(8)) {
                                    if (cursorCol < mapCols - 1) {
                                        cursorCol++;
                                    }
                                    cursorMoved = true;
                                }
                            } else {
                                if (cursorCol > 0) {
                                    cursorCol--;
                                }
                                cursorMoved = true;
                            }
                            if (!Screen.engine.wasKeyPressed(1) && !Screen.engine.isKeyHeld(1)) {
                                if (Screen.engine.wasKeyPressed(2) || Screen.engine.isKeyHeld(2)) {
                                    if (cursorRow < mapRows - 1) {
                                        cursorRow++;
                                    }
                                    cursorMoved = true;
                                }
                            } else {
                                if (cursorRow > 0) {
                                    cursorRow--;
                                }
                                cursorMoved = true;
                            }
                            // In mode 1 the info panel keeps showing the unit that is moving.
                            if (cursorMoved && mode != 1) {
                                selectedUnit = unitAt(cursorCol, cursorRow);
                            }
                            cursorMoved = false;
                        }
                        // Key 524288 opens the kit bag of the unit under the cursor and releases
                        // the key so the bag opens once.
                        if ((mode == 0 || mode == 1) && Screen.engine.wasKeyPressed(524288)) {
                            Unit unit;
                            if ((unit = unitAt(cursorCol, cursorRow)) != null) {
                                new KitbagScreen(unit, loadPortrait(unit.getRank()), this);
                            }
                            Screen.engine.releaseKey(524288);
                        }
                        if (mode == 0 && Screen.engine.wasKeyPressed(32) && cameraSettled) {
                            toggleAction();
                        }
                        if (mode == 23) {
                            if (Screen.engine.wasKeyPressed(16)) {
                                // Using the item takes one from its count and removes it at zero.
                                // The area damage is ten times card flag 2, negated.
                                pendingShot.level--;
                                if (pendingShot.level <= 0) {
                                    selectedUnit2.removeCard(pendingShot, false, false);
                                }
                                startTimedEffect(400, false);
                                // The amount passed is ten times card flag 2, negated: a flag of 5
                                // gives -50.
                                UnitOrder.damageArea(cursorCol, cursorRow, 0, 1, -Unit.getCardFlag(pendingShot, 2) * 10);
                                selectedUnit2.markSelected();
                                clearSelection();
                                mode = 0;
                                showPrompt();
                                activeMenu = null;
                                clearWindows();
                                Screen.engine.clearKeys();
                            }
                        } else if (mode == 1) {
                            if (Screen.engine.wasKeyPressed(16) && selectedUnit2 != null) {
                                Unit occupant = unitAt(cursorCol, cursorRow);
                                // For a unit of a side not driven by keys, key 2048 is pressed
                                // instead, and the right-command branch at the end of update
                                // treats it as cancel.
                                if (sideControl[selectedUnit2.owner] != 1) {
                                    Screen.engine.pressKey(2048);
                                } else if (cfgA[cursorRow][cursorCol] > 0 && (occupant == null || occupant == selectedUnit2)) {
                                    // The starting tile is kept so that result 1 of the action
                                    // popup can undo the move.
                                    savedX = selectedUnit2.tileX;
                                    savedY = selectedUnit2.tileY;
                                    Vector route = selectedUnit2.findRoute(cursorCol, cursorRow, true);
                                    ScriptEvent.enqueue(selectedUnit2, route, (byte) 0);
                                    selectedUnit2.wasMoved = true;
                                    // Choosing the unit's own tile counts as not moving. That
                                    // matters for cards that cannot fire after a move, as
                                    // getUsableCards checks.
                                    if (selectedUnit2.targetX == savedX && selectedUnit2.targetY == savedY) {
                                        selectedUnit2.wasMoved = false;
                                    }
                                    // set move point
                                    int move = Math.abs(selectedUnit2.targetX - savedX) + Math.abs(selectedUnit2.targetY - savedY);
                                    Unit.setSecondary(selectedUnit2, selectedUnit2.food - move);
                                    actionPending = false;
                                    actionPending2 = false;
                                    activeMenu = null;
                                    clearWindows();
                                    setMode((byte) 2);
                                }
                                // The confirm key is released so the same press is not read again
                                // on the next update.
                                Screen.engine.releaseKey(16);
                            }
                        } else if (mode == 0) {
                            // Key 262144 jumps the cursor to the next own unit that can still act.
                            if (Screen.engine.wasKeyPressed(262144)) {
                                // cycle to the next own unit that can still act
                                Vector candidates = new Vector<>();
                                // Candidates are own (side 0) units of mode 0 without flag 1.
                                // The search matches the hovered unit by type id, so units sharing
                                // a type id count as the same position.
                                for (int i = 0; i < this.units.size(); i++) {
                                    Unit unit;
                                    if ((unit = (Unit) this.units.elementAt(i)) != null && unit.mode == 0 && !unit.hasFlag((byte) 1)
                                            && unit.owner == 0) {
                                        candidates.addElement(unit);
                                    }
                                }
                                int current = 0;
                                int size = candidates.size();
                                for (int i = 0; i < size; i++) {
                                    Unit unit = (Unit) candidates.elementAt(i);
                                    if (selectedUnit != null && selectedUnit.owner == 0 && unit.unitType.index == selectedUnit.unitType.index) {
                                        current = i;
                                        break;
                                    }
                                }
                                // The search starts after the matched index and wraps with a
                                // modulo. With no match it lands on index 1, or on index 0 when
                                // there is only one candidate.
                                for (int i = 0; i < size; i++) {
                                    current++;
                                    current %= size;
                                    Unit unit;
                                    if ((unit = (Unit) candidates.elementAt(current)) != null) {
                                        moveCursorAndCenter(unit.tileX, unit.tileY);
                                        break;
                                    }
                                }
                            } else if (Screen.engine.wasKeyPressed(16)) {
                                selectedUnit2 = unitAt(cursorCol, cursorRow);
                                if (selectedUnit2 != null) {
                                    // Only units in mode 0, which have not acted, start a move.
                                    // Other units just use up the key.
                                    if (selectedUnit2.mode == 0) {
                                        beginTurn(selectedUnit2);
                                    }
                                    Screen.engine.clearKeys();
                                } else {
                                    // Pressing on an empty tile turns into key 1024, which the
                                    // left-command branch of mode 0 reads to open the battle menu.
                                    Screen.engine.clearKeys();
                                    Screen.engine.pressKey(1024);
                                }
                            } else if (Screen.engine.hasLeftCommand && Screen.engine.wasKeyPressed(1024)) {
                                selectedUnit2 = null;
                                // The menu includes the field save entry once purchase 9 is owned.
                                activeMenu = createListWindow(this, hasPurchase(9) ? menuTextB : menuTextA2, null);
                                Screen.engine.clearKeys();
                            }
                        }
                    } else {
                        // Keys 4 and 1 step back through reachableTiles and keys 8 and 2 step
                        // forward, wrapping at both ends. The cursor snaps to the chosen target on
                        // every update.
                        if (!Screen.engine.wasKeyPressed(4) && !Screen.engine.wasKeyPressed(1)) {
                            if (Screen.engine.wasKeyPressed(8) || Screen.engine.wasKeyPressed(2)) {
                                levelIndex++;
                                if (levelIndex >= reachableTiles.length) {
                                    levelIndex = 0;
                                }
                                cursorMoved = true;
                            }
                        } else {
                            levelIndex--;
                            if (levelIndex < 0) {
                                levelIndex = reachableTiles.length - 1;
                            }
                            cursorMoved = true;
                        }
                        setCursor(reachableTiles[levelIndex].tileX, reachableTiles[levelIndex].tileY);
                        if (cursorMoved) {
                            selectedUnit = unitAt(cursorCol, cursorRow);
                        }
                        if (Screen.engine.wasKeyPressed(16)) {
                            if (mode != 7 && mode != 9) {
                                // Kind 4 targets start a tile event. Area items switch to mode 22
                                // to aim the area. Everything else goes through pickSkill and
                                // the trade panel.
                                if (reachableTiles[levelIndex].mode == 4) {
                                    triggerEventAt(selectedUnit2, reachableTiles[levelIndex]);
                                    actionPending2 = false;
                                    activeMenu = null;
                                    clearWindows();
                                } else if (Unit.getCardValue(selectedUnit2.selectedCard, 10) != 0) {
                                    mode = 22;
                                    fillGrid(cfgA, 0);
                                    // The area shape of the selected card is marked around the
                                    // chosen target so the player can see the blast before
                                    // confirming in mode 22.
                                    selectedUnit2.markRange(cfgA, reachableTiles[levelIndex].tileX, reachableTiles[levelIndex].tileY, -1, -1, selectedUnit2.selectedCard);
                                } else {
                                    // pickSkill gets the target first, so it picks the card the
                                    // target will answer with. The trade panel then shows the
                                    // exchange.
                                    pickSkill(reachableTiles[levelIndex], selectedUnit2);
                                    new TradePanel(selectedUnit2, reachableTiles[levelIndex], this);
                                }
                            } else {
                                // Only mode 7 with a chosen skill queues an order of kind 7. Both
                                // modes 7 and 9 then return to mode 0.
                                if (mode == 7 && selectedSkill != null) {
                                    ScriptEvent event = new ScriptEvent();
                                    event.type = -99;
                                    UnitOrder order = new UnitOrder((byte) 7);
                                    order.leader = selectedUnit2;
                                    order.target = reachableTiles[levelIndex];
                                    order.skill = selectedSkill;
                                    event.order = order;
                                    ScriptEvent.pendingQueue.addElement(event);
                                }
                                // Modes 7 and 9 end here, returning to the free cursor with the
                                // idle cursor frames.
                                mode = 0;
                                showPrompt();
                                this.cursorActor.setSequence(actionBuffer[0]);
                                activeMenu = null;
                                clearWindows();
                            }
                        }
                        cursorMoved = false;
                    }
                }
            }
        } else {
            runPhase();
        }
        // The world map has no units to update.
        if (mode != 20) {
            int size = this.units.size();
            for (int i = 0; i < size; i++) {
                ((Unit) this.units.elementAt(i)).update();
            }
        }
        // cursor smooth move
        int targetX = cursorCol * 24;
        int targetY = cursorRow * 24;
        int x = this.cursorActor.offsetX;
        int y = this.cursorActor.offsetY;
        if (targetX > x) {
            x += 12;
        } else if (targetX < x) {
            x -= 12;
        }
        if (targetY > y) {
            y += 12;
        } else if (targetY < y) {
            y -= 12;
        }
        if (mode != 20) {
            this.cursorActor.setOffset(x, y);
        }
        updateCamera();
        // The right soft key cancels the current step.
        if (Screen.engine.hasRightCommand && Screen.engine.wasKeyPressed(2048)) {
            if (mode == 1) {
                mode = 0;
                fillGrid(cfgA, 0);
                this.cursorActor.setSequence(actionBuffer[0]);
                // For own units the cursor goes back to the unit. For other units the info panel
                // is cleared.
                if (selectedUnit2.owner == 0) {
                    setCursor(selectedUnit2.tileX, selectedUnit2.tileY);
                } else {
                    selectedUnit = null;
                }
                selectedUnit2 = null;
                actionPending2 = false;
            } else if (mode == 22) {
                // Cancelling the area aim returns to choosing a target, with the weapon's plain
                // range marked again.
                mode = 6;
                fillGrid(cfgA, 0);
                selectedUnit2.markRange(cfgA, selectedUnit2.tileX, selectedUnit2.tileY, -1, -1, null);
            } else if (mode == 6 || mode == 7 || mode == 23 || mode == 9) {
                // Cancelling a target choice returns to the mode saved in menuMode and reopens the
                // menu that started it.
                mode = menuMode;
                fillGrid(cfgA, 0);
                this.cursorActor.setSequence(actionBuffer[0]);
                setCursor(selectedUnit2.tileX, selectedUnit2.tileY);
                if (actionWindow != null && actionMenu != null) {
                    Screen.engine.setScene(actionWindow);
                } else {
                    Screen.engine.setScene(activeMenu);
                }
                actionPending2 = false;
            }
            Screen.engine.releaseKey(2048);
            showPrompt();
        }
        // The loop walks from the end so that removing a finished animation does not skip the
        // entry after it.
        for (int i = animations.size() - 1; i >= 0; i--) {
            Object entry;
            if ((entry = animations.elementAt(i)) instanceof Sprite2) {
                Sprite2 animation = (Sprite2) entry;
                animation.update();
                if (!animation.running) {
                    animations.removeElement(animation);
                }
            } else {
                SpriteAnimation spriteAnimation = (SpriteAnimation) entry;
                Sprite2 animation = spriteAnimation;
                spriteAnimation.update();
                if (!animation.running) {
                    animations.removeElement(animation);
                }
            }
        }
        // Effects queued during the frame join animations only after the update loop, so they
        // start moving on the next update.
        int size = effects.size();
        for (int i = 0; i < size; i++) {
            animations.addElement(effects.elementAt(i));
        }
        effects.removeAllElements();
    }

    /**
     * Clears the board between levels. Side 2 units, category 1 units and defeated category 2
     * units leave. The rest end their turn, after which side 1 units also leave and side 0 units
     * get flag 1, which hides a unit from unitAt, drawing and the AI.
     */
    public final void clearBoard() {
        SpriteAnimation.clearCache();
        for (int i = units.size() - 1; i >= 0; i--) {
            Unit u;
            if ((u = (Unit) units.elementAt(i)).owner == 2) {
                u.removeFromBoard();
            } else if (u.unitType.category == 1) {
                u.removeFromBoard();
            } else if (u.unitType.category == 2 && u.energy <= 0) {
                u.removeFromBoard();
            } else {
                Unit.endTurn(u);
                if (u.owner == 1) {
                    u.removeFromBoard();
                }
                if (u.owner == 0) {
                    u.setFlag((byte) 1);
                }
            }
        }
    }

    /**
     * Each call advances one step. At 0 it starts the help wait. At 1 it clears the board. At 2 it
     * waits a single frame. After that it loads the world and restores its script state.
     */
    public final void runPhase() {
        if (eventCount == 0) {
            helpShown = true;
            specialStep = 0;
            return;
        }
        if (eventCount == 1) {
            clearBoard();
            eventCount++;
            return;
        }
        if (eventCount == 2) {
            eventCount++;
            return;
        }
        // Past the waiting steps it returns to the world map and writes the script snapshot back
        // with saveState().
        phaseRunning = false;
        busy = true;
        Screen.engine.clearKeys();
        enterWorld(true);
        saveState();
        busy = false;
    }

    /**
     * Returns to the title: frees the world, map and progress images, loads the splash and enters
     * phase 4, whose stages runLoadStage then steps through.
     */
    public final void startNewGame() {
        Layout.stopMusic();
        busy = true;
        Screen.engine.clearKeys();
        resetWorld();
        spriteList = null;
        releaseProgressSprites();
        Assets.clearImages();
        SpriteAnimation.clearCache();
        loadSplash();
        phase = 4;
        showPrompt();
        viewWidth = screenWidth;
        halfViewWidth = viewWidth >> 1;
        redrawNeeded = true;
        victoryPending = false;
        defeatPending = false;
        finalePending = false;
        busy = false;
        Layout.playMusic(0, 0);
    }

    /**
     * Title sequence: one idle update, then two updates with input cleared and busy set, then the
     * splash loads. Stage 4 waits for any key and opens the carousel menu.
     */
    public final void runLoadStage() throws Exception {
        switch (dialogStage) {
            case 0:
                dialogStage++;
                return;
            case 1:
            case 2:
                busy = true;
                Screen.engine.clearKeys();
                dialogStage++;
                return;
            case 3:
                loadSplash();
                busy = false;
                dialogStage++;
                return;
            case 4:
                if (!Screen.engine.hasKeysDown()) {
                    return;
                }
                portraitSprite = null;
                System.gc();
                new CarouselMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the splash image only if it is not already held.
     */
    public final void loadSplash() {
        System.gc();
        if (portraitSprite == null) {
            portraitSprite = Sprite.create("splash");
        }
    }

    /**
     * Kinds in Slot's range set bit (menuKind - 50) in drillsCleared. For example, 52 sets bit 2,
     * value 4. Any other kind counts a cleared story level instead.
     */
    public final void winLevel() {
        if (!Slot.isInRange(menuKind)) {
            playerLevel++;
        } else {
            drillsCleared |= 1 << menuKind - 50;
        }
        resetTurnState();
        Layout.playMusic(6, 1);
        // Shows string 45 with a timeout of 3700. victoryPending makes the next update switch to
        // mode 10.
        Screen.engine.setScene(createLabel(null, Screen.getString(45), viewWidth, 3700));
        victoryPending = true;
    }

    /**
     * Leaves the finale to update, which clears scripts, sets eventFlags bit 16 and enters mode
     * 14.
     */
    public final void finishGame() {
        finalePending = true;
        resetTurnState();
    }

    /**
     * Shows string 46 with a timeout of 2000. defeatPending makes update enter mode 11, which
     * returns to the title after the fade.
     */
    public final void loseLevel() {
        resetTurnState();
        Layout.stopMusic();
        Layout.playMusic(7, 1);
        Screen.engine.setScene(createLabel(null, Screen.getString(46), viewWidth, 2000));
        defeatPending = true;
    }

    /**
     * Gives the turn back to side 0 and clears both flags that input and cursor drawing depend on,
     * which stops input while a result banner is up.
     */
    public final void resetTurnState() {
        currentSide = 0;
        redrawNeeded = false;
        actionPending = false;
    }

    /**
     * Called once a moved unit has stopped. A player side gets the action popup in mode 3. A
     * computer side goes to AI step 4, where updateAi carries out the planned action.
     */
    public final void startMenuFor(Unit unit) {
        boardCopy = null;
        fillGrid(cfgA, 0);
        actionPending2 = false;
        if (sideControl[currentSide] == 1) {
            menuLevel = 1;
            actionPending = true;
            cursorActor.setSequence(actionBuffer[0]);
            mode = 3;
            activeMenu = createPopup((byte) 0, getActionMenu(unit, (byte) 0), menuLabels, unit.sprite, this);
            showPrompt();
            return;
        }
        if (sideControl[currentSide] == 0) {
            aiState = 4;
            mode = 0;
        }
    }

    /**
     * Enters a target mode. command 2 or 3, or magic 1, collects units whose Manhattan distance
     * lies between aggr and hp. Otherwise the unit's own getTargets list is used. The previous
     * mode is kept in menuMode for cancel.
     */
    public final void beginAction(byte command, int aggr, int hp, byte menuMode, byte magic) {
        fillGrid(cfgA, 0);
        this.menuMode = this.mode;
        this.mode = menuMode;
        cursorMoved = true;
        if (command == 2 || command == 3 || magic == 1) {
            reachableTiles = findUnitsInRange(selectedUnit2, aggr, hp, command, null);
        } else {
            reachableTiles = selectedUnit2.getTargets(selectedUnit2.tileX, selectedUnit2.tileY, command);
        }
        // Entry 0 positions the cursor, so callers must pass a setup that yields at least one
        // target.
        levelIndex = 0;
        actionPending2 = true;
        if (command == 2 || command == 3 || magic == 1) {
            // 99 leaves the range unmarked
            if (hp != 99) {
                selectedUnit2.markRange(cfgA, selectedUnit2.tileX, selectedUnit2.tileY, aggr, hp, null);
            }
        } else {
            selectedUnit2.markRange(cfgA, selectedUnit2.tileX, selectedUnit2.tileY, -1, -1, null);
        }
        cursorActor.setSequence(actionBuffer[1]);
        // The target cursor frames are shown and this screen becomes the scene again, replacing
        // the menu.
        setCursor(reachableTiles[levelIndex].tileX, reachableTiles[levelIndex].tileY);
        Screen.engine.setScene(this);
    }

    /**
     * Ends the current selection: no acting unit, an empty target list and no range marks.
     */
    public final void clearSelection() {
        levelIndex = 0;
        selectedUnit2 = null;
        reachableTiles = new Unit[]{};
        fillGrid(cfgA, 0);
        actionPending2 = false;
    }

    /**
     * Starts the side change in update's mode 8, from messageKind 0.
     */
    public final void openMenu() {
        messageKind = 0;
        setMode((byte) 8);
    }

    /**
     * Key 0 in mode 0 buys battlefield saving (code 9), as the save-and-quit tip tells the player.
     */
    public final void toggleAction() {
        if (!hasPurchase(9) && purchaseItem(9)) {
            showNotice("恭喜", "战场存档激活！");
        }
    }

    /**
     * A target in mode 4 is a tile event: a mark order is queued and the unit's turn ends at once,
     * and a computer side goes to AI step 6. Any other target becomes the attacker and defender
     * pair that update resolves on the next frame.
     */
    public final void triggerEventAt(Unit unit, Unit ref) {
        if (ref.mode == 4) {
            ScriptEvent e = new ScriptEvent();
            e.type = -99;
            e.order = ScriptEvent.createMarkOrder(ref.tileX, ref.tileY);
            ScriptEvent.pendingQueue.addElement(e);
            selectedUnit2.markSelected();
            mode = 0;
            showPrompt();
            clearSelection();
            cursorActor.setSequence(actionBuffer[0]);
            if (sideControl[currentSide] == 0) {
                blinkStart = frameTime;
                aiState = 6;
                return;
            }
            return;
        }
        attackTarget = unit;
        moveTarget = ref;
        selectedUnit = null;
        dirty = true;
    }

    /**
     * Clears flags 4 and 6 on a unit after combat. advanceSide also clears them at the start of
     * each round.
     */
    public final void endTurnFor(Unit unit) {
        unit.clearFlag((byte) 4);
        unit.clearFlag((byte) 6);
    }

    /**
     * Records whichever unit reached zero energy, the second one if both did. When a side 2 unit
     * falls, its pendingCard goes to the other unit through giveItem and is cleared, so it drops
     * only once.
     */
    public final void checkDefeat(Unit u1, Unit u2) {
        if (u1.energy <= 0) {
            deadUnit = u1;
        }
        if (u2.energy <= 0) {
            deadUnit = u2;
        }
        Unit trg;
        if (deadUnit != null && deadUnit.owner == 2 && (trg = deadUnit == u1 ? u2 : u1) != null && deadUnit.pendingCard != null) {
            giveItem(trg, deadUnit.pendingCard);
            deadUnit.pendingCard = null;
        }
    }

    /**
     * Queues the strikes collected in attackOrder as one event. The next resolveAttack then starts
     * a new order.
     */
    private final void flushPendingEvent() {
        ScriptEvent e = new ScriptEvent();
        e.type = -99;
        e.order = attackOrder;
        ScriptEvent.pendingQueue.addElement(e);
        attackOrder = null;
    }

    public boolean inKeyHeld;
    /**
     * Number of tile layers in the current map file.
     */
    public byte layerCount;
    /**
     * One flag per tile id used by the map. loadMapSprites creates sprites only for flagged ids.
     */
    public boolean[] visitedFlags;

    static byte[][] mapBlobs;

    public MenuPanel infoPanel;
    public static Vector turnLog;
    public static byte[] cachedBytes;

    /**
     * update accepts player input only when this is true.
     */
    public final boolean canEndTurn() {
        if( ScriptEvent.pendingQueue.size() == 0 && redrawNeeded && Screen.engine.scene == this )
            return true;
        else
            return false;
    }

    /**
     * Picks the music track: level 99 uses 5, side 2's turn uses 3, levels below 80 use 2 and the
     * rest 0.
     */
    public final int getPanelType() {
        if(menuKind == 99)
            return 5;
        if(currentSide == 2)
            return 3;
        return menuKind < 80 ? 2 : 0;
    }

    /**
     * Returns a cell's sprite index from 0 to 254, or -1 for an empty cell. Reading the byte
     * unsigned keeps ids above 127 positive.
     */
    public final int tileValueAt(int layer, int ix, int iy) {
        if (dataTable[layer][iy][ix] == (byte) -1)
            return -1;
        else
            return dataTable[layer][iy][ix] & 0xff;
    }

    /**
     * Reads /m.p: a short count, that many short sizes, then each blob back to back, stored in
     * mapBlobs by index. Any read error leaves an empty table of 255 entries.
     */
    public static final void loadMapData()
    {
        mapBlobs = new byte[255][];
        try
        {
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/m.p"));
            int count = dis.readShort();
            int sizes[] = new int[count];
            for(int i = 0; i < count; i++)
                sizes[i] = dis.readShort();

            for(int i = 0; i < count; i++)
            {
                mapBlobs[i] = new byte[sizes[i]];
                dis.readFully(mapBlobs[i]);
            }
            dis.close();

        }
        catch(Exception ex)
        {
            mapBlobs = new byte[255][];
        }
    }

    /**
     * Clears turn, AI and map state for a new level. Unless skipFiles is set, it loads the map
     * file, the unit file when loadUnits is set, and the level's event scripts, reporting progress
     * 10, 20 and 30.
     */
    public final void resetLevel(int level, boolean resetUnits, boolean loadUnits, boolean skipFiles)
        throws Exception
    {
        Layout.reset();
        turnLog = new Vector();
        actionPending = true;
        inKeyHeld = false;
        helpShown = false;
        focusUnit = null;
        unitGrid = null;
        // Action bit groups 1 and 2 start empty, so every treasure event of the level can be
        // opened again. Group 0 carries over.
        actedFlags[2] = 0;
        actedFlags[1] = 0;
        roundCount = 1;
        currentSide = 0;
        // resetUnits also drops units and the bag and sets gold to 5000.
        resetBattle(resetUnits);
        aiQueue = null;
        ownUnits = null;
        foeUnits = null;
        aiAttackTarget = null;
        aiSkillTarget = null;
        targetScores = null;
        unitLayers = null;
        dataTable = null;
        cfgA = null;
        distanceMap = null;
        cursorMoved = true;
        bannerText = null;
        // Level 99 gets no banner. Other levels show the current location's name and remember it
        // in prevState.
        if(level != 99)
        {
            prevState = curLocation;
            bannerText = describeSlot(curLocation, false, eventFlags);
        }
        objectivePanel = null;
        // skipFiles skips all file loading.
        if(!skipFiles)
        {
            loadMapFile(level);
            setFadeLevel(10);
            if(loadUnits)
                loadLevelFile(level);
            setFadeLevel(20);
            EventScript.clear();
            EventScript.loadEvent(level);
            setFadeLevel(30);
        }
        // A downloaded level in cachedData is used by the load above and then dropped.
        cachedData = null;
        victoryPending = false;
        defeatPending = false;
        menuOpen = false;
        finalePending = false;
        return;
    }

    /**
     * Indexes past the end of the table count as not visited.
     */
    public final boolean isVisited(int index)
    {
        if(index >= visitedFlags.length)
            return false;
        else
            return visitedFlags[index];
    }

    /**
     * -1 marks an empty cell and is skipped. Other bytes are read unsigned, so 128 to 254 are
     * valid indexes.
     */
    public final void markVisited(byte index)
    {
        if(index == -1)
            return;

        visitedFlags[index & 0xff] = true;

    }

    /**
     * Battle layout: the map view covers the whole screen except the bottom panel. enterWorld uses
     * a shorter view because of the header strip.
     */
    public final void setupView()
        throws Exception
    {
        portraitSprite = null;
        resetWorld();
        System.gc();
        viewHeight = screenHeight - TILE_SIZE;
        halfHeight = viewHeight >> 1;
        Layout.reset();
        phase = 11;
        mode = 0;
        setFadeLevel(0);
    }

    /**
     * Creates one sprite for each tile id the map uses, from the blobs in m.p. Names get two
     * digits, so id 5 loads map_05.
     */
    public final void loadMapSprites()
    {
        spriteList = null;
        System.gc();
        loadMapData();
        setFadeLevel(35);
        int count = 0;
        try
        {
            spriteList = new Sprite[255];
            for(int n = 0; n < 255; n++)
            {
                if(!isVisited(n))
                    continue;
                if(n < 10)
                    spriteList[n] = Sprite.create("map_0" + n, -2, mapBlobs[n]);
                else
                    spriteList[n] = Sprite.create("map_" + n, -2, mapBlobs[n]);
                // Progress is raised every ten sprites to 40 plus the count: 50 after ten sprites,
                // 60 after twenty.
                if(++count % 10 == 0)
                    setFadeLevel(0x28 + count);
            }

            mapBlobs = null;
            System.gc();
            setFadeLevel(0x5c);
            Assets.loadImageSet(2);
            setFadeLevel(0x64);

        }
        catch(Exception ex)
        {
            return;
        }
    }

    /**
     * resetUnits starts a fresh roster with an empty bag and 5000 gold. In every case it clears
     * the target list and the selection.
     */
    public final void resetBattle(boolean resetUnits)
    {
        if(resetUnits)
        {
            units = new Vector();
            unitGrid = null;
            Equipment.bag = new Vector();
            Unit.gold = 5000;
        }
        reachableTiles = null;
        boardCopy = null;
        selectedUnit = null;
    }

    /**
     * Reads map file m plus the level number: layer count, columns and rows as bytes, then every
     * layer row by row. Level -1 reads only the tiles; other levels also collect changeable cells,
     * treasure events and the start block.
     */
    public final void loadMapFile(int level)
    {
        try
        {
            DataInputStream dis = new DataInputStream(Layout.openResource("m" + level));
            dataTable =  null;
            cfgA =  null;
            distanceMap =  null;
            layerCount = dis.readByte();
            mapCols = dis.readByte();
            mapRows = dis.readByte();
            dataTable = new byte[layerCount][mapRows][mapCols];
            cfgA = new byte[mapRows][mapCols];
            distanceMap = new byte[mapRows][mapCols];
            visitedFlags = new boolean[Tile.count];
            int count = 0;
            // The buffer holds at most 40 cells whose tile has a nonzero first prop.
            byte propCells[][] = new byte[40][3];
            for(int i = 0; i < layerCount; i++)
            {
                for(int j = 0; j < mapRows; j++)
                {
                    for(int k = 0; k < mapCols; k++)
                    {
                        dataTable[i][j][k] = dis.readByte();
                        if(level != -1)
                        {
                            // Each tile id met is marked so that its sprite is loaded.
                            markVisited(dataTable[i][j][k]);
                            Tile tileDef;
                            if((tileDef = Tile.getTile(dataTable[i][j][k])) != null && tileDef.props != null)
                            {
                                if(tileDef.props[0] != 0)
                                {
                                    // A second tile value for the same cell, from
                                    // Tile.getTileValue with selector 1, is marked as used too.
                                    markVisited(Tile.getTileValue(k, j, (byte)1));
                                    propCells[count][0] = (byte)k;
                                    propCells[count][1] = (byte)j;
                                    propCells[count][2] = (byte)i;
                                    count++;
                                }
                            }
                        }
                    }
                }
            }

            if(level != -1)
            {
                highlightCells = new Vector();
                changeableCells = new byte[count][];
                for(short n = 0; n < count; n++)
                    changeableCells[n] = propCells[n];

                int numEvents;
                // The event count is read unsigned. Each row holds type, x and y, then bytes 3 to
                // 6 whose meaning depends on the type: 1 a fixed item, 2 a packed gold amount, 4 a
                // random gold amount, 3 a weighted random item.
                if((numEvents = dis.read()) > 0)
                {
                    eventData = new byte[numEvents][7];
                    for(int i = 0; i < numEvents; i++)
                    {
                        boolean mixed = false;
                        int minAmount = 0;
                        eventData[i][0] = dis.readByte();
                        eventData[i][1] = dis.readByte();
                        eventData[i][2] = dis.readByte();
                        switch(eventData[i][0])
                        {
                        default:
                            break;

                        case 1:
                            eventData[i][3] = dis.readByte();
                            break;

                        // Type 4 reads an extra int, then falls into type 2 so the packed int
                        // becomes a random amount between the two before unpacking.
                        case 4:
                            minAmount = dis.readInt();
                            mixed = true;
                            // fall through
                        case 2:
                            int packed = dis.readInt();
                            if(mixed)
                                packed = Layout.randomRange(minAmount, packed);
                            eventData[i][3] = (byte)(packed >> 24 & 0xff);
                            eventData[i][4] = (byte)(packed >> 16 & 0xff);
                            eventData[i][5] = (byte)(packed >> 8 & 0xff);
                            eventData[i][6] = (byte)(packed & 0xff);
                            break;

                        case 3:
                            // weighted random pick from (value, weight) pairs; -1 if none hit
                            int chance = Layout.randomBelow(100);
                            int rcount = dis.readByte();
                            byte[] values = new byte[rcount];
                            byte[] weights = new byte[rcount];
                            byte picked = -1;

                            // chance is reduced by each weight in turn, so the pair whose weight
                            // covers what remains is picked. With weights 30 and 50 and a roll of
                            // 40, the first fails, chance drops to 10 and the second is picked.
                            // After a pick chance is negative, so later pairs are never chosen.
                            // Rolls beyond the total weight leave -1.
                            for(int n = 0; n < rcount; n++)
                            {
                                values[n] = dis.readByte();
                                weights[n] = dis.readByte();
                                if(chance >= 0 && chance < weights[n])
                                    picked = values[n];
                                chance -= weights[n];
                            }

                            eventData[i][3] = picked;
                            break;
                        }
                    }

                }
                baseX = dis.readByte();  // base_x
                baseY = dis.readByte();  // base_y
            }
            // Battle maps use 24 pixels per tile.
            mapPixelWidth = mapCols * 24;
            mapPixelHeight = mapRows * 24;
            dis.close();

        }
        catch(Exception ex) { }

    }

    /**
     * Places the level's units, from the downloaded copy or from file p plus the level number.
     */
    public final void loadLevelFile(int level)
    {
        try
        {
            DataInputStream dis;
            // A downloaded copy in cachedData takes precedence over the bundled resource. resetLevel
            // clears it after this load.
            if(cachedData != null)
                dis = new DataInputStream(new ByteArrayInputStream(cachedData));
            else
                dis = new DataInputStream(Layout.openResource("p" + level));
            loadMap(dis);
            // Shuffled after loadMap, once the units exist.
            if(Slot.isInRange(menuKind))
                shuffleStartPositions();
            dis.close();
        }
        catch(Exception ex) { }
    }

    // places the kind-0 units at random free cells of the 5x5 block at (baseX, baseY)
    public final void shuffleStartPositions()
    {
        if(this.baseX == -1 && this.baseY == -1)
            return;
        Vector candidates = new Vector();
        for(int i = 0; i < units.size(); i++)
        {
            Unit unit;
            if((unit = (Unit)units.elementAt(i)) != null && unit.unitType.category == 0)
                candidates.addElement(unit);
        }
        Vector cells = new Vector();
        for(int x = this.baseX; x < this.baseX + 5; x++)
        {
            for(int y = this.baseY; y < this.baseY + 5; y++)
                cells.addElement(new int[]{x, y});
        }
        // Each unit takes a random remaining cell of the 25, so at most 25 units move and the rest
        // keep their file positions. Moved units also get flag 1.
        for(int i = 0; i < candidates.size(); i++)
        {
            if(cells.size() <= 0)
                return;
            int pick = Layout.randomBelow(cells.size());
            int[] cell = (int[])cells.elementAt(pick);
            Unit unit = (Unit)candidates.elementAt(i);
            unit.setPosition(cell[0], cell[1]);
            unit.setFlag((byte)1);
            cells.removeElementAt(pick);
        }
    }


    /**
     * Resolves one strike and adds it to attackOrder. A first roll against calcCrit decides
     * whether the strike lands at all. Only then does a second roll against calcHit decide the
     * flag that calcDamage receives. Returns the damage dealt.
     */
    public final int resolveAttack(Unit attacker, Unit defender, boolean counter)
    {
        if(attacker.selectedCard == null)
            return 0;
        boolean crit = Layout.randomBelow(100) < Unit.calcCrit(attacker, attacker.selectedCard, defender);
        // Cards whose value 10 is 7 never land on category 5 defenders.
        if(Unit.getCardValue(attacker.selectedCard, 10) == 7 && defender.unitType.category == 5)
            crit = false;

        boolean hit = false;
        if(crit)
        {
            int hitChance = Unit.calcHit(attacker, attacker.selectedCard, defender);
            // For side 2 attackers a chance of 10 or less drops to 0.
            if(attacker.owner == 2 && hitChance <= 10)
                hitChance = 0;
            hit = Layout.randomBelow(100) < hitChance;
        }

        int damage = 0;
        if(crit)
        {
            // Ability 10 stops the defender from acting, so runExchange skips its counter.
            if(StatusEffect.hasAbility(attacker, 10))
                defender.canAct = false;

            // apply the first skill carrying flag 13
            if(StatusEffect.hasAbility(attacker, 11) && defender.unitType.category != 5)
            {
                for(int n = 0; n < 80; n++)
                {
                    Skill sk;
                    if((sk = Skill.byId(n)) != null && sk.hasFlag(13))
                    {
                        Unit.addStatus(defender, sk.id);
                        break;
                    }
                }
            }
            // Unit.busy marks a strike by a non-side-2 unit. resolveCombat passes it on to
            // grantExperience.
            if(attacker.owner != 2)
                Unit.busy = true;
            damage = Unit.calcDamage(attacker, attacker.selectedCard, defender, hit);
            if(loaded)
            {
                if(attacker.selectedCard.getKind() == 3)
                {
                    // targets other than the main one take half damage
                    if(defender != moveTarget)
                        damage /= 2;
                } else
                if(attacker.selectedCard.getKind() == 4)
                {
                    // targets other than the main one take a third of the damage
                    if(defender != moveTarget)
                        damage /= 3;
                }
            } else
            {
                // damage bonus abilities
                if(StatusEffect.hasAbility(attacker, 8))
                    damage = (damage * 15) / 10;
                else
                if(StatusEffect.hasAbility(attacker, 9))
                    damage <<= 1;
            }
            // Damage is capped at the defender's energy, so energy ends at zero and idleTicks
            // counts only the damage actually dealt.
            if(damage > defender.energy)
                damage = defender.energy;
            attacker.idleTicks += damage;
            defender.energy -= damage;

            if(defender.energy <= 0)
                defender.energy = 0;
        }

        // Result code per target: 2 defeated, 0 landed, 1 missed.
        int code = 0;
        if(defender.energy <= 0)
            code = 2;
        else
        if(crit)
            code = 0;
        else
            code = 1;
        // The first strike of a swing creates the order with the card's kind. Later strikes add
        // targets to the same order until flushPendingEvent queues it.
        if(attackOrder == null)
        {
            attackOrder = new UnitOrder((byte)3);
            attackOrder.actionType = attacker.selectedCard.getKind();
        }
        attackOrder.subject = attacker;
        attackOrder.cursor = attacker.selectedCard;
        attackOrder.addTarget(defender, (byte)code, -damage, (byte)0, hit);
        // Area strikes mark the order so it plays as a ranged attack.
        if(loaded)
            attackOrder.isRanged = true;

        return damage;

    }


    /**
     * Total experience needed to pass a level: the sum of 100 + 25i for i from 0 to that level.
     * Level 0 needs 100, level 1 needs 225 and level 2 needs 375. A null unit needs 0.
     */
    public final int totalXpCost(Unit unit, int level)
    {
        int cost = 0;

        if(unit != null)
            for (int i = 0; i <= level; i++)
                cost += 100 + i * 25;

        return cost;
    }


    /**
     * Finishes an attack: clears the units' flags, records a defeat, grants experience, ends the
     * acting side's unit and resets every combat field for the next attack.
     */
    public final void resolveCombat(Unit attacker, Unit defender)
    {
        endTurnFor(attacker);
        endTurnFor(defender);
        checkDefeat(attacker, defender);

        // In an area attack the attacker earns experience for every target hit, unless it is a
        // side 2 unit.
        if (loaded)
        {
            if(attackTarget.owner != 2)
                grantExperience(attackTarget, moveTarget, blocked, true, false);
        }
        else
        {
            // No experience is granted when the fallen unit is not a side 2 unit, or when both
            // units are side 2 units. Otherwise the non-side-2 unit earns it, with killed true
            // when a side 2 unit fell.
            boolean grantXp = true;
            if (deadUnit != null && deadUnit.owner != 2)
                grantXp = false;

            if (attacker.owner  == 2 && defender.owner == 2)
                grantXp = false;

            boolean killed = deadUnit != null && deadUnit.owner == 2;

            if (grantXp)
            {
                Unit actor  = attacker;
                Unit support = defender;

                if(attacker.owner == 2)
                {
                    actor  = defender;
                    support = attacker;
                }

                grantExperience(actor, support, killed, Unit.busy, false);
            }

            deadUnit = null;
        }

        clearSelection();
        cursorActor.setSequence(actionBuffer[0]);
        setMode((byte) 0);

        // Only the unit of the side whose turn it is gets marked as finished.
        if (currentSide == attacker.owner)
            attacker.markSelected();
        else
        if(currentSide == defender.owner)
            defender.markSelected();

        // canAct is restored for both units, so a stun from ability 10 lasts one exchange.
        attacker.canAct = true;
        defender.canAct = true;
        moveTarget = null;
        attackTarget = null;
        deadUnit = null;
        Unit.busy = false;
        loaded = false;
        blocked = false;
    }


    /**
     * One attack round: the attacker swings, then the defender counters if it can. Each side
     * swings once, or twice with ability 1. A swing repeats its strike for the card's value 2 plus
     * bonus 30 and stops early when the target drops.
     */
    public final void runExchange(Unit attacker, Unit defender)
    {
        loaded = false;
        attacker.canAct = true;
        defender.canAct = true;
        attacker.idleTicks = 0;
        defender.idleTicks = 0;
        // Whether a counter is possible is decided before any role swap, from the attacker's tile.
        boolean canCounter = defender.canAttack(defender.selectedCard, attacker, attacker.tileX, attacker.tileY, false);
        // swap roles so that the other side strikes first
        boolean swapRole = false;
        // Ability 3 on the defender alone, or ability 8 or 9 on the attacker, makes the defender
        // strike first, but only when it can counter.
        if(StatusEffect.hasAbility(defender, 3) && canCounter && !StatusEffect.hasAbility(attacker, 3))
            swapRole = true;
        else
        if((StatusEffect.hasAbility(attacker, 8) || StatusEffect.hasAbility(attacker, 9)) && canCounter)
            swapRole = true;
        // The fields swap too, so attackTarget and moveTarget match the new roles.
        if(swapRole)
        {
            Unit temp = attackTarget;
            attackTarget = moveTarget;
            moveTarget = temp;
            attacker = attackTarget;
            defender = moveTarget;
        }
        int attackerCount = 1;
        int defenderCount = 1;
        if(StatusEffect.hasAbility(attacker, 1))
            attackerCount++;
        if(StatusEffect.hasAbility(defender, 1))
            defenderCount++;

        for(int i = 0; i < attackerCount; i++)
        {
            // A usable card with no uses left ends the swings.
            if(attacker.selectedCard.isUsable() && attacker.selectedCard.durability <= 0)
                break;
            int necessaryHits = Unit.getCardValue(attacker.selectedCard, 2);
            int extraHits = StatusEffect.sumBonus(attacker, attacker.selectedCard, (byte)30);
            for(int n = 0; n < necessaryHits + extraHits; n++)
            {
                resolveAttack(attacker, defender, false);
                if(defender.energy <= 0)
                    break;
            }

            // Each swing costs one use and the card's AP cost, item.subtype, taken from food.
            attacker.selectedCard.reduceDurability(1, false);
            Unit.setSecondary(attacker, attacker.food - attacker.selectedCard.item.subtype);
            // A defender holding a kind 9 card also pays that card's AP on every attacker swing.
            if(defender.selectedCard != null && defender.selectedCard.getKind() == 9)
                Unit.setSecondary(defender, defender.food - defender.selectedCard.item.subtype);
            // Each swing is queued as its own event before the next one starts.
            flushPendingEvent();
            if(defender.energy <= 0)
                return;
        }

        // There is no counter when the defender cannot reach the attacker or was stopped by
        // ability 10.
        if(!canCounter || !defender.canAct)
            return;

        for(int j = 0; j < defenderCount; j++)
        {
            if(defender.selectedCard.isUsable() && defender.selectedCard.durability <= 0)
                break;

            int hitsRequired = Unit.getCardValue(defender.selectedCard, 2);
            int extraHits = StatusEffect.sumBonus(defender, defender.selectedCard, (byte)30);
            for(int n = 0; n < hitsRequired + extraHits; n++)
            {
                resolveAttack(defender, attacker, true);
                if(attacker.energy <= 0)
                    break;
            }

            defender.selectedCard.reduceDurability(1, false);
            Unit.setSecondary(defender, defender.food - defender.selectedCard.item.subtype);

            flushPendingEvent();
            if(attacker.energy <= 0)
                return;
        }
    }


    /**
     * Picks the card the first unit will use against the second. update passes the unit being
     * attacked first, so this sets its answer. Kind 9 cards are taken at random when the opponent
     * looks dangerous; otherwise the best-scoring usable card wins.
     */
    private static final void pickSkill(Unit attacker, Unit defender)
    {
        if(attacker == null)
            return;
        // With no usable card the selection stays null.
        attacker.selectedCard = null;

        int score = 0;
        for(int i = 0; i < attacker.hand.size(); i++)
        {
            Equipment eq = (Equipment)attacker.hand.elementAt(i);
            if(!eq.item.hasStats())
                continue;
            int cardScore;
            if( eq.getKind() == 9)
            {
                if(attacker.food < eq.item.subtype)
                    continue;
                cardScore = 10;
                int crit = Unit.calcCrit(defender, defender.selectedCard, attacker);
                // A kind 9 card is considered when the opponent's crit chance exceeds 45 plus a
                // thirtieth of this unit's energy; at energy 90 the bar is 48. It is then chosen
                // with 80% chance if the expected damage could defeat this unit, and 20%
                // otherwise. If not chosen, it competes with score 10.
                if(crit > 45 + attacker.energy / 30)
                {
                    int dmg = Unit.calcDamage(defender, defender.selectedCard, attacker, false) * Unit.getCardValue(eq, 2);
                    int roll = Layout.randomBelow(100);
                    if(dmg > attacker.energy)
                    {
                        if(roll < 80)
                        {
                            attacker.selectedCard = eq;
                            return;
                        }
                    } else
                    if(roll < 20)
                    {
                        attacker.selectedCard = eq;
                        return;
                    }
                }
            } else
            if(Unit.canUse(attacker, eq, (byte)3))
            {
                if(!attacker.canAttack(eq, defender, defender.tileX, defender.tileY, false))
                    continue;
                // Score is hits times (value 0 × value 1 / 100): a card with 2 hits and values 80
                // and 75 scores 2 × 60 = 120.
                cardScore = Unit.getCardValue(eq, 2) *
                                  ((Unit.getCardValue(eq, 0) * Unit.getCardValue(eq, 1)) / 100);
            } else
            {
                continue;
            }

            // Only a strictly higher score replaces the choice, so earlier cards win ties.
            if(cardScore > score)
            {
                score = cardScore;
                attacker.selectedCard = eq;
            }
        }

    }


    /**
     * Adds experience from calcCost and shows it as a floating label. It then raises the level
     * while the total reaches totalXpCost for the current level, and each level adds 5 to minX and
     * may teach a skill. A unit at the last level gains nothing.
     */
    public final void grantExperience(Unit unit, Unit enemy, boolean killed, boolean isAttacker, boolean isCrit)
    {
        if(unit.turn == Unit.baseCapacity() - 1)
            return;
        int cost = 0;
        // In an area attack the cost is summed over every target, with each defeated target
        // counted as a kill.
        if(loaded && reachableTiles != null && reachableTiles.length > 0)
        {
            for(int i = 0; i < reachableTiles.length; i++)
                if(reachableTiles[i] != null)
                    cost += unit.calcCost(reachableTiles[i], reachableTiles[i].energy <= 0, isAttacker, isCrit);
        } else
        {
            cost = unit.calcCost(enemy, killed, isAttacker, isCrit);
        }
        ScriptEvent xpPop = new ScriptEvent();
        Sprite2 label = Sprite2.createLabel("经验+" + cost, 0, 0, (byte)-1);
        label.setOffset(unit.sprite.offsetX + 12, unit.sprite.offsetY - 6);
        xpPop.type = -99;
        UnitOrder order = new UnitOrder((byte)2);
        order.anchor = unit;
        order.label = label;
        xpPop.order = order;
        ScriptEvent.pendingQueue.addElement(xpPop);
        int levelsGained = 0;
        byte oldLevel = unit.turn;
        boolean learned = false;
        int skillGot = 0;
        // With score 90, cost 20 and level 0, the total 110 passes 100 once and then fails 225, so
        // one level is gained. The loop stops at the last level.
        while(unit.score + cost >= totalXpCost(unit, unit.turn))
        {
            levelsGained++;
            unit.turn++;
            unit.minX += 5;
            learned = unit.playFirstAvailable(true);
            if(learned)
                skillGot = 1;
            if(unit.turn == Unit.baseCapacity() - 1)
                break;
        }
        // The score grows only after the loop, which compares score plus cost throughout.
        unit.score += cost;
        if(levelsGained > 0)
        {
            // Levels are shown counting from 1.
            String levelText = "等级" + (oldLevel+1) + " -- " + "等级" + (unit.turn+1);
            if(skillGot != 0)
                levelText += "\n" + Screen.buildResourceKey("(获得新技能)", 0xffff00);
            MenuPanel levelPanel = createLabel(Screen.getString(41), levelText, viewHeight, 1500);
            levelPanel.textColor = 0xffff00;
            ScriptEvent levelEvent = new ScriptEvent();
            levelEvent.type = -99;
            order = new UnitOrder((byte)2);
            order.anchor = unit;
            order.owner = levelPanel;
            levelEvent.order = order;
            ScriptEvent.pendingQueue.addElement(levelEvent);
            // The attribute screen is queued after the level panel, so it opens once the panel has
            // played.
            AttributeScreen levelUp = new AttributeScreen(unit, loadPortrait(unit.getRank()), this);
            ScriptEvent screenEvent = new ScriptEvent();
            screenEvent.type = -99;
            order = new UnitOrder((byte)2);
            order.anchor = unit;
            order.owner = levelUp;
            screenEvent.order = order;
            ScriptEvent.pendingQueue.addElement(screenEvent);
        }
    }

    static {
        // Runs at class initialisation, before any constructor.
        TILE_SIZE = 38;
    }

    /**
     * Reads the unit list from a level stream. For each unit: name and stats flags, stats, type,
     * energy, level, delay, side, behaviour, AI mode, two card ids with an optional pool, a preset
     * card, a drop card, and a position given directly or as random regions.
     */
    public final void loadMap(DataInputStream stream) throws Exception {
        // Occupancy for this load: 1 is a taken cell, 2 a candidate cell for the current unit.
        byte[][] occupancy = new byte[this.mapRows][this.mapCols];
        byte unitCount = stream.readByte();

        for (int i = 0; i < unitCount; ++i) {
            byte isRandomName = stream.readByte();
            byte isRandomStats = stream.readByte();
            byte[] stats = new byte[11];
            // Stats are read only for units with a fixed name. Others keep eleven zero bytes.
            if (isRandomName == 0) {
                stream.read(stats);
            }

            byte typeId = stream.readByte();
            short maxEnergy = stream.readShort();
            byte level = stream.readByte();
            byte turnDelay = stream.readByte();
            // A delay of n is stored as n - 1, and 0 stays 0.
            if (turnDelay > 0) turnDelay--;
            byte isAllyToHero = stream.readByte();
            byte behavior = stream.readByte();
            byte attackPower = stream.readByte();
            byte cardPoolType = stream.readByte();
            byte[] cardIds = new byte[2];
            stream.read(cardIds);
            if (cardPoolType == 1) {
                // keep only one randomly chosen card of the pool
                int keepIndex = Layout.randomInt(1);
                for (int k = 0; k < cardIds.length; ++k) {
                    if (k != keepIndex) {
                        cardIds[k] = -1;
                    }
                }
            }

            byte presetId = stream.readByte();
            byte defaultDropCardId = stream.readByte();
            byte regionCount = stream.readByte();

            byte tileX = -1;
            byte tileY = -1;
            if (regionCount == 0) {
                tileX = stream.readByte();
                tileY = stream.readByte();
            } else {
                int availableCount = 0;

                // Regions are inclusive rectangles. Cells not yet taken or counted are marked 2
                // and counted.
                for (int r = 0; r < regionCount; ++r) {
                    byte xStart = stream.readByte();
                    byte yStart = stream.readByte();
                    byte xEnd = stream.readByte();
                    byte yEnd = stream.readByte();

                    for (byte x = xStart; x <= xEnd; ++x) {
                        for (byte y = yStart; y <= yEnd; ++y) {
                            if (occupancy[y][x] != 1 && occupancy[y][x] != 2) {
                                occupancy[y][x] = 2;
                                ++availableCount;
                            }
                        }
                    }
                }

                // Picks the candidate at position randomSlot in column-major order and resets
                // every candidate to 0, so only the chosen cell becomes 1 below. With 3 candidates
                // and randomSlot 1, the second cell found scanning x then y is used. With no free
                // cell the unit is skipped.
                if (availableCount != 0) {
                    int randomSlot = Layout.randomBelow(availableCount);
                    int matchedSlot = 0;

                    for (byte x = 0; x < this.mapCols; ++x) {
                        for (byte y = 0; y < this.mapRows; ++y) {
                            if (occupancy[y][x] == 2) {
                                if (matchedSlot == randomSlot) {
                                    tileX = x;
                                    tileY = y;
                                }
                                ++matchedSlot;
                                occupancy[y][x] = 0;
                            }
                        }
                    }
                }
            }

            if (tileX != -1 && tileY != -1) {
                occupancy[tileY][tileX] = 1;
                Unit existing = null;
                // Side 2 units are created new each time. Other sides reuse an existing unit of
                // the same kind, which keeps its cards and only gets new behaviour flags and a new
                // position.
                if (isAllyToHero != 2) {
                    existing = this.findUnit(typeId);
                }

                if (existing != null) {
                    existing.flags = behavior;
                    existing.setPosition(tileX, tileY);

                    // Such a carried-over unit also gets the upgraded copy, item id + 1, of its
                    // first card that has item flag 1. The copy keeps the scales and becomes the
                    // unit's pendingCard.
                    for (int c = 0; c < existing.hand.size(); ++c) {
                        Equipment base = (Equipment) existing.hand.elementAt(c);
                        if (base != null && base.item.hasFlag(1)) {
                            Equipment upgraded = Equipment.create((byte) (base.item.id + 1), (byte) -1);
                            if (upgraded != null) {
                                upgraded.hitScale = base.hitScale;
                                upgraded.bonusScale = base.bonusScale;
                                existing.addCard(upgraded);
                                existing.pendingCard = upgraded;
                                break;
                            }
                        }
                    }
                    continue;
                }

                Unit newUnit = Unit.create(typeId, isRandomStats, isAllyToHero, tileX, tileY);
                newUnit.turn = turnDelay;
                newUnit.maxEnergy = maxEnergy;
                newUnit.stats = stats;

                int slot;
                Equipment card;
                // Both cards get their scales set to the unit's level, and empty ids give no card.
                for (slot = 0; slot < cardIds.length; ++slot) {
                    card = Equipment.create(cardIds[slot], (byte) -1);
                    if (card != null) {
                        card.hitScale = level;
                        card.bonusScale = level;
                        newUnit.addCard(card);
                        // The first card with item flag 1 also adds its item id + 1 copy as
                        // pendingCard.
                        if (newUnit.pendingCard == null && card.item.hasFlag(1)) {
                            Equipment def = Equipment.create((byte) (cardIds[slot] + 1), (byte) -1);
                            if (def != null) {
                                def.hitScale = level;
                                def.bonusScale = level;
                                newUnit.addCard(def);
                                newUnit.pendingCard = def;
                            }
                        }
                    }
                }

                newUnit.giveCard(presetId, (byte) -1);
                // Side 2 units carry the drop card, which checkDefeat hands to the unit that
                // defeats them.
                if (newUnit.owner == 2) {
                    newUnit.pendingCard = Equipment.createDefault(defaultDropCardId);
                }

                newUnit.flags = behavior;
                newUnit.attackPower = attackPower;
                // The unit's first available skill is played silently before its turn state is
                // reset.
                newUnit.playFirstAvailable(false);
                Unit.resetTurn(newUnit);
            }
        }

    }

    /**
     * Fills a [row][column] grid over the current map size. The grid must be at least mapRows by
     * mapCols.
     */
    public final void fillGrid(byte[][] grid, int value) {
        for (int y = 0; y < this.mapRows; ++y) {
            for (int x = 0; x < this.mapCols; ++x) {
                grid[y][x] = (byte) value;
            }
        }
    }

    /**
     * Starts choosing a move tile: mode 1, reachable tiles marked in cfgA by markReach, and the
     * move cursor frames.
     */
    public final void beginTurn(Unit actor) {
        this.setMode((byte) 1);
        this.cursorMoved = true;
        this.fillGrid(this.cfgA, 0);
        actor.markReach(this.cfgA);
        this.actionPending2 = true;
        this.cursorActor.setSequence(this.actionBuffer[2]);
    }

    /**
     * Skills the unit can use now: power not -1, enough food for apCost, and either level 0, which
     * acts on the user, or at least one unit in range. The range search runs from selectedUnit2,
     * taking allies when the skill's target is nonzero and enemies otherwise.
     */
    private final Vector getUsableSkills(Unit actor) {
        Vector usable = new Vector();
        if (actor != null) {
            for (int i = 0; i < actor.effects.size(); ++i) {
                Skill skill = (Skill) actor.effects.elementAt(i);
                if (skill.power != -1 && actor.food >= skill.apCost && (skill.level == 0 || (skill.target != 0 ? this.findUnitsInRange(this.selectedUnit2, skill.speed, skill.level, (byte) 2, null).length > 0 : this.findUnitsInRange(this.selectedUnit2, skill.speed, skill.level, (byte) 0, null).length > 0))) {
                    boolean locked = false;

                    // A status of a level-0 type with the same id as the skill blocks it.
                    for (int j = 0; j < actor.statuses.size(); ++j) {
                        StatusEffect status = (StatusEffect) actor.statuses.elementAt(j);
                        if (status.type.level == 0 && status.type.id == skill.id) {
                            locked = true;
                            break;
                        }
                    }

                    if (!locked) {
                        usable.addElement(skill);
                    }
                }
            }
        }

        return usable;
    }

    /**
     * Builds the action codes that index menuLabels: 0 attack, 1 skills, 2 reload, 3 kit bag, 4
     * items, 5 end the unit's action, as onButtonResult maps their labels.
     */
    public final byte[] getActionMenu(Unit actor, byte mode) {
        int count = 0;
        byte[] actions = new byte[this.menuLabels.length];
        if (this.getUsableCards(actor, (byte) 0).size() > 0 && !StatusEffect.hasAbility(actor, 15)) {
            actions[count++] = 0;
        }

        if (this.getUsableSkills(actor).size() > 0 && !StatusEffect.hasAbility(actor, 14)) {
            actions[count++] = 1;
        }

        // Reloading needs 2 food and at least one card below full durability.
        if (actor.food >= 2 && this.getReloadableCards(actor).size() > 0) {
            actions[count++] = 2;
        }

        actions[count++] = 3;
        if (this.filterByAction(actor, actor.hand, (byte) 3).size() > 0) {
            actions[count++] = 4;
        }

        actions[count++] = 5;
        byte[] result = new byte[count];
        System.arraycopy(actions, 0, result, 0, count);
        return result;
    }

    /**
     * Action 3 keeps cards usable in mode 0, action 4 those usable in mode 2, action 5 every card.
     * Any other action gives an empty list.
     */
    public final Vector filterByAction(Unit actor, Vector hand, byte action) {
        Vector result = new Vector();

        for (int i = 0; i < hand.size(); ++i) {
            Equipment base = (Equipment) hand.elementAt(i);
            if (action == 3) {
                if (Unit.canUse(actor, base, (byte) 0)) {
                    result.addElement(base);
                }
            } else if (action == 4) {
                if (Unit.canUse(actor, base, (byte) 2)) {
                    result.addElement(base);
                }
            } else if (action == 5) {
                result.addElement(base);
            }
        }

        return result;
    }

    /**
     * Usable cards below their full durability, which is card value 6.
     */
    public final Vector getReloadableCards(Unit actor) {
        Vector result = new Vector();
        if (actor != null) {
            for (int i = 0; i < actor.hand.size(); ++i) {
                Equipment card = (Equipment) actor.hand.elementAt(i);
                if (card.isUsable() && card.durability < Unit.getCardValue(card, 6)) {
                    result.addElement(card);
                }
            }
        }

        return result;
    }

    /**
     * Cards the actor could answer the target with: kind 9 cards it can pay for, and mode 3 cards
     * that reach the target.
     */
    public final Vector getCounterCards(Unit actor, Unit target) {
        Vector list = new Vector();
        if (actor != null && target != null) {
            for (int i = 0; i < actor.hand.size(); ++i) {
                Equipment card = (Equipment) actor.hand.elementAt(i);
                if (card.getKind() == 9) {
                    if (actor.food >= card.item.subtype) {
                        list.addElement(card);
                    }
                } else if (Unit.canUse(actor, card, (byte) 3) && actor.canAttack(card, target, target.tileX, target.tileY, false)) {
                    list.addElement(card);
                }
            }
        }

        // A last entry of dashes stands for no counter. The list therefore has at least one entry,
        // and a size above 1 means there is a real choice.
        list.addElement(new String("------"));
        return list;
    }

    /**
     * Mode 0 gives attack cards usable in mode 3 that may fire now and have a target in range.
     * Mode 2 gives cards usable in mode 4 with any unit of the same alliance in range.
     */
    public final Vector getUsableCards(Unit actor, byte mode) {
        Vector items = new Vector();

        for (int i = 0; i < actor.hand.size(); ++i) {
            Equipment card = (Equipment) actor.hand.elementAt(i);
            // With ability 6 a card may fire only if the unit has not moved. Otherwise a card
            // whose value 9 is 1 needs ability 5 or no move.
            if ((mode != 2 || Unit.canUse(actor, card, (byte) 4)) && (mode != 0 || Unit.canUse(actor, card, (byte) 3) && (StatusEffect.hasAbility(actor, 6) ? !actor.wasMoved : (Unit.getCardValue(card, 9) != 1 || StatusEffect.hasAbility(actor, 5) || !actor.wasMoved)))) {
                int minRange = Unit.getCardValue(card, 4);
                int maxRange = Unit.getCardValue(card, 5);
                if (mode == 2) {
                    if (this.findUnitsInRange(actor, minRange, maxRange, mode, null).length > 0) {
                        items.addElement(card);
                    }
                } else if (actor.collectTargets(card, actor.tileX, actor.tileY, minRange, maxRange, mode).length > 0) {
                    items.addElement(card);
                }
            }
        }

        return items;
    }

    /**
     * Collects units not hidden by flag 1 around source. Type 0 keeps other alliances, 2 the same
     * alliance, 3 the same side, 4 every unit but attackTarget, and any other type every unit.
     * With a card, its value 10 picks the area shape; without one, Manhattan distance must lie
     * between minRange and maxRange.
     */
    public final Unit[] findUnitsInRange(Unit source, int minRange, int maxRange, byte targetType, Equipment card) {
        Vector targets = new Vector();
        int size = this.units.size();

        for (int i = 0; i < size; ++i) {
            Unit unit = (Unit) this.units.elementAt(i);
            if (!unit.hasFlag((byte) 1)) {
                if (targetType == 4) {
                    if (unit == this.attackTarget) {
                        continue;
                    }
                } else if (!((targetType != 0 || this.sideAlliance[unit.owner] != this.sideAlliance[source.owner]) && (targetType != 2 || this.sideAlliance[unit.owner] == this.sideAlliance[source.owner]) && (targetType != 3 || unit.owner == source.owner))) {
                    continue;
                }

                int distance = Math.abs(unit.tileX - source.tileX) + Math.abs(unit.tileY - source.tileY);
                if (card != null) {
                    int weaponRange = Unit.getCardValue(card, 10);
                    // Shape 4 is the 3 by 3 square and 6 the 5 by 5 square. Shapes 3 and 5 are
                    // diamonds of radius 1 and 2. Shape 5 admits the tile at (+1, +1) but not (+2,
                    // +1), while shape 6 admits both.
                    if (weaponRange == 4) {
                        if (Math.abs(unit.tileX - source.tileX) > 1 || Math.abs(unit.tileY - source.tileY) > 1) {
                            continue;
                        }
                    } else if (weaponRange == 6) {
                        if (Math.abs(unit.tileX - source.tileX) > 2 || Math.abs(unit.tileY - source.tileY) > 2) {
                            continue;
                        }
                    } else if (weaponRange == 3) {
                        if (!(distance >= 0 && distance <= 1)) {
                            continue;
                        }
                    } else if (weaponRange == 5) {
                        if (!(distance >= 0 && distance <= 2)) {
                            continue;
                        }
                    } else if (weaponRange == 2) {
                        if (this.attackTarget != null && !isInFrontLine(unit.tileX, unit.tileY, source, this.attackTarget)) {
                            continue;
                        }
                    } else if (weaponRange == 1 && this.attackTarget != null && !isAdjacentFacing(unit.tileX, unit.tileY, source, this.attackTarget)) {
                        continue;
                    }

                    // Card shapes other than those tested, 0 included, add the unit with no
                    // distance limit.
                    targets.addElement(unit);
                } else if (distance >= minRange && distance <= maxRange) {
                    targets.addElement(unit);
                }
            }
        }

        Unit[] result = new Unit[targets.size()];
        targets.copyInto(result);
        return result;
    }

    /**
     * True for p's own tile and for the three tiles on the side of p away from other. The axis is
     * x when their columns differ, otherwise y. Units on the same tile give only p's own tile.
     */
    public static final boolean isAdjacentFacing(int kx, int ky, Unit p, Unit other) {
        if (kx == p.tileX && ky == p.tileY) {
            return true;
        } else {
            if (p.tileX < other.tileX) {
                if (kx == p.tileX - 1 && Math.abs(ky - p.tileY) <= 1) {
                    return true;
                }
            } else if (p.tileX > other.tileX) {
                if (kx == p.tileX + 1 && Math.abs(ky - p.tileY) <= 1) {
                    return true;
                }
            } else if (p.tileY < other.tileY) {
                if (ky == p.tileY - 1 && Math.abs(kx - p.tileX) <= 1) {
                    return true;
                }
            } else if (p.tileY > other.tileY && ky == p.tileY + 1 && Math.abs(kx - p.tileX) <= 1) {
                return true;
            }

            return false;
        }
    }

    /**
     * Accepts the tile of src and the next two tiles on the side away from dst: along x when the
     * columns differ, otherwise along y. When src and dst share a tile, every tile passes.
     */
    public static final boolean isInFrontLine(int kx, int ky, Unit src, Unit dst) {
        if (src.tileX < dst.tileX) {
            if (ky != src.tileY) {
                return false;
            }

            if (kx != src.tileX && kx != src.tileX - 1 && kx != src.tileX - 2) {
                return false;
            }
        } else if (src.tileX > dst.tileX) {
            if (ky != src.tileY) {
                return false;
            }

            if (kx != src.tileX && kx != src.tileX + 1 && kx != src.tileX + 2) {
                return false;
            }
        } else if (src.tileY < dst.tileY) {
            if (kx != src.tileX) {
                return false;
            }

            if (ky != src.tileY && ky != src.tileY - 1 && ky != src.tileY - 2) {
                return false;
            }
        } else if (src.tileY > dst.tileY) {
            if (kx != src.tileX) {
                return false;
            }

            if (ky != src.tileY && ky != src.tileY + 1 && ky != src.tileY + 2) {
                return false;
            }
        }

        return true;
    }

    /**
     * Opens a list of texts[i] for each selected index, or all texts when the indexes are null. It
     * sits on the left when the anchor's screen x is at or left of the centre, otherwise against
     * the right edge with at most 7 lines.
     */
    public final MenuPanel createPopup(byte panelType, byte[] selectableIndices, String[] texts, SpriteAnimation anim, Screen parent) {
        String[] items;

        if(selectableIndices != null) {
            items = new String[selectableIndices.length];
            for (int i = 0; i < selectableIndices.length; i++) {
                items[i] = texts[selectableIndices[i]];
            }
        }else{
            items = texts;
        }
        int offsetX = 0;
        int offsetY = 0;
        int panelWidth = 20;
        int maxLines = 11;

        if (anim.offsetX + this.cameraX > centerX) {
            offsetX = screenWidth;
            panelWidth = 24;
            maxLines = 7;
        }

        MenuPanel panel = new MenuPanel((byte) 11, 12, maxLines);
        int listItemSpacing = Layout.fontLineHeight;
        // Style 0 uses the bordered look with two extra pixels between lines. Other styles use
        // flat colours.
        if (panelType == 0) {
            listItemSpacing = Layout.fontLineHeight + 2;
            panel.borderStyle = 14;
            panel.textColor = 0;
            panel.accentColor = 1848415;
        }else{
            panel.textColor = 0;
            panel.accentColor = 14801599;
            panel.frameColor = 14801599;
            panel.useBorderFill = false;
        }
        panel.showSelection = true;
        panel.setItems(items, offsetX, 14, -1, this.viewHeight - 14, panelWidth, offsetY, null, listItemSpacing);


        // The panel starts collapsed and grows to full size once it is shown.
        collapseWindow(panel);
        panel.parent(parent);
        Screen.engine.setScene(panel);
        return panel;
    }

    public final void clearWindows() {
        this.actionWindow = null;
        this.actionInfo = null;
        this.actionMenu = null;
    }

    /**
     * Does nothing until actionInfo exists. openMenu creates it just before calling.
     */
    private final void showMessage(String msg) {
        if (this.actionInfo == null) {
            return;
        }

        // At least TILE_SIZE high: two text lines plus padding and 2 pixels. With a line height of
        // 16 and padding 3 that is 40.
        int h = Layout.fontLineHeight * 2 + MenuPanel.paddingY * 2 + 2;
        if (h < TILE_SIZE) {
            h = TILE_SIZE;
        }

        this.actionInfo.setTitledText(null, null, msg, screenWidth, h, (byte) 2);
        this.actionInfo.accentColor = this.actionInfo.frameColor = 10140277;
        this.actionInfo.useBorderFill = false;
        this.actionInfo.textColor = 0;
        this.actionInfo.horizontal = true;
        this.actionInfo.itemIndent = 1;
    }

    /**
     * Builds the two-part action window: a list of cards or skills for menuType, and an info strip
     * along the bottom describing the highlighted entry. Kinds: 0 weapons, 1 items, 2 skills, 3
     * reloadable cards, 4 the counter choice of actor against selectedUnit2.
     */
    public final void openMenu(Unit actor, Screen parent, byte menuType) {
        if (actor == null) {
            return;
        }

        this.actionKind = menuType;
        this.actionWindow = new MenuPanel((byte) 15, 15, 15);
        this.actionWindow.baseHeight = screenHeight;
        this.actionWindow.needsRedraw = false;

        int offsetX = 0;
        int offsetY = 0;
        int panelWidth = 20;
        // The side is chosen from selectedUnit2's screen position, as in createPopup.
        if (this.selectedUnit2.sprite.offsetX + this.cameraX > centerX) {
            offsetX = screenWidth;
            panelWidth = 24;
        }

        Vector entries = null;
        if (this.actionKind == 0) {
            entries = this.getUsableCards(actor, (byte) 0);
        } else if (this.actionKind == 1) {
            entries = this.filterByAction(actor, actor.hand, (byte) 3);
        } else if (this.actionKind == 2) {
            entries = this.getUsableSkills(actor);
        } else if (this.actionKind == 3) {
            entries = this.getReloadableCards(actor);
        } else if (this.actionKind == 4) {
            entries = this.getCounterCards(actor, this.selectedUnit2);
        }

        int itemCount = entries.size();
        Vector labels = new Vector(itemCount);
        Vector icons = new Vector(itemCount);

        for (int i = 0; i < itemCount; ++i) {
            // The last counter entry is the dash string, which has no icon.
            if (this.actionKind == 4 && i == itemCount - 1) {
                labels.addElement(entries.elementAt(i));
                icons.addElement(null);
            } else if (this.actionKind == 2) {
                Skill skill = (Skill) entries.elementAt(i);
                labels.addElement(skill.name);
                icons.addElement(skill.getIcon());
            } else {
                Equipment equipment = (Equipment) entries.elementAt(i);
                labels.addElement(equipment.item.name);
                icons.addElement(Unit.getCardIcon(equipment));
            }
        }

        String[] labelArray = new String[labels.size()];
        Sprite[] iconArray = new Sprite[icons.size()];
        labels.copyInto(labelArray);
        icons.copyInto(iconArray);

        this.actionMenu = new MenuPanel((byte) 11, 12, 15);
        this.actionMenu.textColor = 0;
        this.actionMenu.accentColor = 14801599;
        this.actionMenu.frameColor = 14801599;
        this.actionMenu.useBorderFill = false;
        
        this.actionMenu.showSelection = true;
        if (this.actionKind == 2) {
            this.actionMenu.iconWidth = 14;
        }

        this.actionMenu.properties(labelArray, iconArray, null, false, offsetX, 14, -1, this.viewHeight - 14, panelWidth, offsetY, null, false, Layout.fontLineHeight);
        // items keeps the listed objects, so results can map selectedIndex back to them.
        this.actionMenu.items = entries;

        this.actionInfo = new MenuPanel((byte) 10, 0, 15);
        String message = null;
        // The first entry is described at open, which needs at least one entry. onButtonResult
        // updates the text as the highlight moves.
        if (this.actionKind == 2) {
            message = ((Skill) entries.elementAt(0)).getCostText();
        } else if (this.actionKind == 4) {
            if (entries.size() == 1) {
                String name = (String) entries.elementAt(0);
                message = new StringBuffer().append("[反击武器选择]\n").append(name).toString();
            } else {
                Equipment first = (Equipment) entries.elementAt(0);
                String desc = first.describe(false);
                message = new StringBuffer().append("[反击武器选择]\n").append(desc).toString();
            }
        } else {
            message = ((Equipment) entries.elementAt(0)).describe(false);
        }

        this.showMessage(message);
        this.actionWindow.addChild(this.actionMenu, this.actionMenu.targetX, this.actionMenu.targetY, 0);
        this.actionWindow.addChild(this.actionInfo, 0, screenHeight, 36);
        // Only the counter choice leaves the window without a parent.
        if (this.actionKind != 4) {
            this.actionWindow.parent(parent);
        }

        this.actionWindow.setSoftKey((byte) 0, true);
        this.actionWindow.forwardInput = true;
        Screen.engine.setScene(this.actionWindow);
    }

	public int labelX;

	public int fadeLevel;

	/**
	 * Draws by phase: 39 the level banner, 38 the resource loader, 3 the percentage, 35 dialogue,
	 * 4 the title, 17 the save bar. Any other phase draws the battle or world map, then effects,
	 * the info panel, soft keys, flash and fade.
	 */
	public final void paint(Graphics g) {
		if (phase == 39) {
			if (bannerText != null) {
				clearScreen(g);
				g.setFont(Layout.font);
				drawMessageBar(g, 0, centerY - Layout.fontLineHeight / 2 - 10, 10);
				g.setColor(0xFFFFFF);

				g.drawString(bannerText, centerX, centerY - Layout.fontHeight / 2,
						17);
			}
			return;
		}
		if (phase == 38) {
			paintLoading(g);
			return;
		}
		if (phase == 3) {
			drawFullGround(g);
			g.setFont(Layout.font);
			g.setColor(0xF7941D);
			if (fadeLevel > 0) {

				g.drawString(new StringBuffer().append(fadeLevel).append("%").toString(),
						centerX, centerY, 33);
			}
			// progress bar below the percentage
			MenuPanel.fillRoundRect(g, 2, centerY + 2, (fadeLevel * (screenWidth - 6)) / 100, 3);
			return;
		}
		if (phase == 35) {
			paintInterlude(g);
			return;
		}
		if (phase == 8) {
			return;
		}
		if (phase == 4) {
			paintDialog(g);
			return;
		}
		if (phase == 17) {
			paintSaving(g);
			return;
		}
		// While a load runs, nothing but the loading bar is drawn.
		if (busy) {
			paintLoadingBar(g);
			return;
		}
		// The help fade darkens in six steps, after which the loading bar shows.
		if (helpShown) {
			if (specialStep >= 6) {
				paintLoadingBar(g);
			} else {

				fillBar(g, 0, specialStep, 6, 0, 0, 0, screenWidth,
						screenHeight);
			}
			return;
		}
		// The finale and victory screens show only the ground while runPhase leaves the level.
		if (finalePending) {
			g.setClip(0, 0, screenWidth, screenHeight);
			drawFullGround(g);
		} else if (mode == 14 && eventCount >= 1) {
			g.setClip(0, 0, screenWidth, screenHeight);
			drawFullGround(g);
		} else if (mode == 10 && eventCount >= 1) {
			g.setClip(0, 0, screenWidth, screenHeight);
			drawFullGround(g);
		} else {
			g.setClip(0, 0, viewWidth, viewHeight);
			// A map smaller than the view leaves black borders, and scrollXFor centres the map
			// between them.
			if (mapPixelWidth < viewWidth || mapPixelHeight < viewHeight) {
				g.setColor(0);
				g.fillRect(0, 0, viewWidth, viewHeight);
			}
			if (mode == 20) {
				paintScreen(g);
			} else {

				// screen shake
				if (shaking) {
					// The tiles shift by a random remainder of 10 horizontally, 0 when vertical
					// only, and a remainder of 4 vertically, on every frame of the shake.
					int offsetX = Layout.nextRandom() % 10;
					if (verticalShake) {
						offsetX = 0;
					}
					int offsetY = Layout.nextRandom() % 4;
					g.translate(offsetX, offsetY);
					drawTiles(g);
					g.translate(-offsetX, -offsetY);
				} else {
					drawTiles(g);
				}
				if (bumpActive) {
					g.setColor(tintColor);
					g.fillRect(0, 0, viewWidth, viewHeight);
				}
				// Highlight markers move one pixel up while blinkOn is set.
				for (int hi = highlightCells.size() - 1; hi >= 0; hi--) {
					int zOff = blinkOn ? -1 : 0;
					byte[] cell = (byte[]) highlightCells.elementAt(hi);
					background.drawAnchored(g, 24 * cell[0] + cameraX + 12, 24 * cell[1] + cameraY
							+ zOff + 12, 3);
				}

				boolean hasAttacker = false;

				int unitCount = units.size();
				for (int ui = 0; ui < unitCount; ui++) {
					Unit unit = (Unit) units.elementAt(ui);
					if (!unit.hasFlag((byte) 1)) {

						// the active unit is drawn last when it shares the attacker's row
						if (unit != activeUnit || attackerUnit == null
								|| unit.tileY != attackerUnit.tileY) {
							unit.draw(g, cameraX, cameraY);
						} else
							hasAttacker = true;
					}
				}
				// The held-back unit and its defender are drawn last so that they appear over
				// their row.
				if (hasAttacker && activeUnit != null) {
					activeUnit.draw(g, cameraX, cameraY);
					if (moveTarget != null) {
						moveTarget.draw(g, cameraX, cameraY);
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);

				// Layer 1 tiles whose Tile.layer is nonzero are drawn again over the units, so
				// units pass behind them. Only cells that meet the view are drawn.
				for (int row = 0; row < mapRows; row++) {
					if (layerCount > 1) {
						for (int col = 0; col < mapCols; col++) {
							int spriteIdx = tileValueAt(1, col, row);
							Tile tile = Tile.getTile(dataTable[1][row][col]);
							if (tile != null && tile.layer != 0) {
								int px = 24 * col + cameraX;
								int py = 24 * row + cameraY;

								if (SpriteAnimation.intersects(px, py, 24, 24, 0, 0, viewWidth,
										viewHeight)
										&& spriteIdx != -1) {
									spriteList[spriteIdx].draw(g, px, py);
								}
							}
						}
					}

				}

				// The cursor is drawn above the tiles and units.
				if (actionPending) {
					g.setClip(0, 0, screenWidth, screenHeight);
					cursorActor.drawCurrent(g, cameraX + 12, cameraY + 12, 3);
				}
			}
			// Animations are drawn above the map and units, and below the info panel.
			int animCount = animations.size();
			for (int ai = 0; ai < animCount; ai++) {
				Object anim = animations.elementAt(ai);
				if (anim instanceof Sprite2) {

					g.setClip(0, 0, screenWidth, screenHeight);
					Sprite2 spr = (Sprite2) anim;
					spr.draw(g, cameraX, cameraY + spr.yOffset);
				} else {

					SpriteAnimation sa = (SpriteAnimation) anim;
					sa.draw(g, cameraX, cameraY);
				}
			}

			g.setClip(0, 0, screenWidth, screenHeight);

			if (buttonSprites != null) {
				drawUnitInfo(g, buttonSprites.frameWidth);
			} else {
				drawUnitInfo(g, 2);
			}
		}
		// The soft key bars are drawn only while this screen is current, not under a panel.
		if (Screen.engine.scene == this) {
			drawBars(g);
		}

		if (flashing && (flashPhase & 1) == 0) {
			g.setColor(flashColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		// The fade overlay uses mode 0 for defeat and mode 1 otherwise.
		if (cancelHeld || defeat) {
			fillBar(g, 0, fadeFrames, 6, defeat ? 0 : 1, 0, 0,
					screenWidth, screenHeight);
		}
	}

	/**
	 * Draws the bottom panel. For a unit under the cursor it shows the name, red-orange for side
	 * 2, with energy and food bars. For an empty tile it shows the tile images with signed defence
	 * and evasion bonuses. Nothing is drawn on the world map, and only the frame while a trade
	 * panel is active.
	 */
	public final void drawUnitInfo(Graphics g, int iconSize) {
		if (mode == 20) {
			return;
		}
		g.setFont(Layout.font);
		int nameColor = 16777215;
		// The name is centred vertically in the panel, and the bars start 7 pixels above its
		// middle.
		int nameY = viewHeight + (TILE_SIZE >> 1) - (Layout.fontHeight >> 1);
		int startY = viewHeight + (TILE_SIZE >> 1) - 7;

		if (selectedUnit != null && selectedUnit.owner == 2) {
			nameColor = 0xFF3300;
		}

		MenuPanel.paintFrame(g, 0, viewHeight, viewWidth, TILE_SIZE, 15, 7237464, 11380621, 0, 5, false);

		g.setClip(0, 0, screenWidth, screenHeight);
		if (TradePanel.active) {
			return;
		} else {

			g.setColor(0);
			g.drawRect(0, viewHeight, viewWidth - 1, TILE_SIZE - 1);
			cornerSprites.drawFrame(g, 0, 0, 1 + viewHeight, 36);

			if (selectedUnit != null) {

				Layout.useColor(g, nameColor);
				Layout.drawStringRaw(g, selectedUnit.unitType.name, iconSize, nameY,
						0);

				// The bars start 5 pixels after the name, but no further left than x 40.
				int nameX = iconSize + (Layout.font.stringWidth(selectedUnit.unitType.name) + 5);
				if (nameX < 40) {
					nameX = 40;
				}
				boolean showTotal = true;
				// Screens 128 pixels wide or less leave out the total values.
				if (screenWidth <= 128) {
					showTotal = false;
				}
				selectedUnit.drawInfo(g, nameX, startY, 0, selectedUnit.energy, -1, true, true, true,
						showTotal);
				startY += 8;
				selectedUnit.drawStats(g, nameX, startY, 0, selectedUnit.food, -1, true, true, true,
						showTotal);

			} else {

				// terrain under the cursor with its defence and evasion bonuses
				int sx = iconSize;
				int sy = viewHeight + 5;
				int sy2 = sy + (screenHeight - sy - 24 >> 1);

				// All layers of the cursor tile are stacked at one spot in the panel.
				for (int k = 0; k < layerCount; k++) {
					int spr = tileValueAt(k, cursorCol, cursorRow);
					if (spr != -1) {
						spriteList[spr].draw(g, sx, sy2);
					}
				}

				sx += 29;
				sy2 += 24;

				g.setColor(0);
				g.drawString("防", sx, sy2 - 12 - (Layout.fontHeight >> 1),
						20);
				sx += Layout.font.stringWidth("防");

				// Positive and zero bonuses get an explicit plus sign; negative ones carry their
				// own minus.
				int def = Tile.getTileRange(cursorCol, cursorRow);
				String defStr = String.valueOf(def);
				if (def >= 0) {
					g.drawString("+", sx, sy2 - 12 - (Layout.fontHeight >> 1),
							20);
					sx += Layout.font.stringWidth("+");
				}
				g.drawString(defStr, sx, sy2 - 12 - (Layout.fontHeight >> 1),
						20);
				sx += 5 + Layout.font.stringWidth(defStr);

				g.drawString("避", sx, sy2 - 12 - (Layout.fontHeight >> 1),
						20);
				sx += Layout.font.stringWidth("避");

				int cost = Tile.getTileCost(cursorCol, cursorRow);
				String costStr = String.valueOf(cost);

				if (cost >= 0) {
					g.drawString("+", sx, sy2 - 12 - (Layout.fontHeight >> 1),
							20);
					sx += Layout.font.stringWidth("+");
				}
				g.drawString(costStr, sx, sy2 - 12 - (Layout.fontHeight >> 1),
						20);
			}
			return;
		}
	}

	/**
	 * Draws only the tiles inside the view, layer by layer. It then shades the cells marked in
	 * cfgA during target choice, draws the red aim square of mode 23, and blinks the tile
	 * rectangle held in ScriptEvent.randomSeed as x0, y0, x1, y1.
	 */
	public final void drawTiles(Graphics g) {

		int firstCol = -cameraX / 24;
		if (firstCol < 0) {
			firstCol = 0;
		}
		// Clamped to the last map column so that an oversized view never indexes past dataTable or
		// cfgA.
		int lastCol = (viewWidth - cameraX - 1) / 24;
		if (lastCol >= mapCols) {
			lastCol = mapCols - 1;
		}
		int firstRow = -cameraY / 24;
		if (firstRow < 0) {
			firstRow = 0;
		}
		int lastRow = (viewHeight - cameraY - 1) / 24;
		if (lastRow >= mapRows) {
			lastRow = mapRows - 1;
		}
		// With cameraX -50 the first column is 2 and starts at pixel -2, since 2 × 24 - 50 = -2. A
		// centred small map starts at cameraX itself.
		int startX = cameraX < 0 ? cameraX % 24 : cameraX;
		int startY = cameraY < 0 ? cameraY % 24 : cameraY;

		Sprite[] sprites = spriteList;
		for (int layer = 0; layer < layerCount; layer++) {
			int py = startY;
			for (int row = firstRow; row <= lastRow; row++) {
				int px = startX;
				for (int col = firstCol; col <= lastCol; col++) {
					int spriteIdx = tileValueAt(layer, col, row);
					if (spriteIdx != -1) {
						sprites[spriteIdx].draw(g, px, py);
					}
					// Shading is applied on layer 0 only, so upper layers draw over it.
					if (layer == 0 && actionPending2 && cfgA[row][col] > 0) {
						alphaImage.draw(g, px, py);
					}
					px += 24;
				}
				py += 24;
			}
		}

		if (mode == 23) {
			g.setColor(0xFF0000);
			g.fillRect(cursorActor.offsetX + cameraX, cursorActor.offsetY + cameraY,
					24, 24);
		}

		// The event rectangle blinks: it is drawn only on frames where blinkOn is set.
		if (ScriptEvent.randomSeed == null) {
			return;
		}

		if (!blinkOn) {
			return;
		}
		g.setColor(0x1C82F5);
		for (int x = ScriptEvent.randomSeed[0]; x <= ScriptEvent.randomSeed[2]; x++) {
			for (int y = ScriptEvent.randomSeed[1]; y <= ScriptEvent.randomSeed[3]; y++) {
				g.fillRect(x * 24 + cameraX + 1, y * 24 + cameraY + 1, 22, 22);
			}
		}
	}

	/**
	 * Title screen: nothing at stage 0, the loading bar up to stage 3 or while busy, then the
	 * splash with the blinking prompt for string 21 and the line for string 22.
	 */
	public final void paintDialog(Graphics g) {
		if (dialogStage == 0) {
			return;
		}
		if (dialogStage < 4 || busy) {
			paintLoadingBar(g);
			return;
		}
		g.setFont(Layout.font);
		clearScreen(g);

		if (portraitSprite != null) {

			// A splash taller than the screen is anchored at its top centre; otherwise it is
			// centred.
			if (portraitSprite.height > screenHeight) {

				portraitSprite.drawAnchored(g, centerX, 0, 17);
			} else {

				portraitSprite.drawAnchored(g, centerX, centerY, 3);
			}
		}
		if (blinkOn) {

			drawOutlinedText(g, Screen.getString(21), halfWidth, screenHeight - Layout.fontLineHeight
					- 2, 33, 0xFFFFFF, 0);
		}

		g.setColor(0xFFFFFF);

		g.drawString(Screen.getString(22), halfWidth, viewHeight - 2,
				33);
	}

	/**
	 * Loads portraits_ plus a two-digit number; id 7 loads portraits_07. Negative ids give null.
	 */
	public final Sprite loadPortrait(int id) {
		if (id < 0) {
			return null;
		}

		Sprite sprite = null;
		System.gc();
		if (id < 10) {

			sprite = Sprite.create(new StringBuffer().append("portraits_0").append(id).toString());
		} else {

			sprite = Sprite.create(new StringBuffer().append("portraits_").append(id).toString());
		}
		return sprite;
	}

	/**
	 * Builds a paged dialog: a page list labelled "label i/count" above a text area. Type 1 has 8
	 * pages, type 4 one page per Slot.pendingItems entry, and any other type a single page.
	 */
	public final void openChoiceDialog(String label, String okText, byte type, Screen parentScreen) {
		pagedType = type;
		pagedDialog = new MenuPanel((byte) 15, 15, 15);
		pagedDialog.baseHeight = screenHeight;
		pagedDialog.needsRedraw = false;
		pagedDialog.dirty = true;

		// With type 1, choosing a page shows string 53 plus the page index, as onButtonResult
		// does.
		int count = 1;
		if (type == 1) {
			count = 8;
		} else if (type == 4) {
			count = Slot.pendingItems.size();
		}
		String[] options = new String[count];
		for (int i = 1; i <= count; i++) {
			options[i - 1] = new StringBuffer().append(label).append(" ").append(i).append("/").append(count).toString();
		}
		pageList = new MenuPanel((byte) 14, 15, 15);
		pageList.setOptions(options, viewWidth, -1);
		pageList.useCustomBackground = true;

		pageText = new MenuPanel((byte) 10, 15, 15);
		pageText.useCustomBackground = true;
		byte alignment = 3;
		if (pagedType == 4) {
			pageText.itemIndent = 1;
			alignment = 2;
		}
		pageText.setTitledText(null, null, okText, viewWidth,
				screenHeight - pageList.height, alignment);

		int listY = 0;
		pagedDialog.addChild(pageList, halfWidth, listY, 17);
		// pageText is placed directly below pageList. Its layout height is what remains of the
		// screen under pageList.
		int textY = listY + pageList.height;
		pagedDialog.addChild(pageText, halfWidth, textY, 17);
		pagedDialog.parent(parentScreen);
		pagedDialog.forwardInput = true;
		Screen.engine.setScene(pagedDialog);
	}

	/**
	 * Shows a label with soft key 0 as a confirmation, parented to parentScreen. nextScreen is
	 * kept in subScreen for the result handler.
	 */
	public final MenuPanel createWindow(String label, String text, Screen nextScreen, Screen parentScreen,
			int width) {
		MenuPanel win = createLabel(label, text, width, -1);
		win.setSoftKey((byte) 0, true);
		win.parent(parentScreen);
		win.subScreen = nextScreen;
		Screen.engine.setScene(win);
		return win;
	}

	/**
	 * Same as createWindow, with the view height as the size.
	 */
	public final MenuPanel createDefaultWindow(String label, String text, Screen nextScreen, Screen parentScreen) {
		return createWindow(label, text, nextScreen, parentScreen, viewHeight);
	}

    public Sprite backgroundSprite;

    public Sprite cursorSprite;

    public Sprite2 hintLabel;

    public Sprite2 damageLabel;

    public Sprite2 statusLabel;

    public Sprite2 titleLabel;

    public Unit defenderUnit;

    public boolean paused = false;

    public int viewY;

    public int viewX;

    public byte previousMode;

    public static boolean loadRequested;

    public long lastTick;

    public long elapsedTime;

    public Skill selectedSkill;

    boolean newGameStarted;

    MenuPanel achievementPanel;

    /**
     * Handles the result of a closed menu panel or a chosen menu action.
     */
    public final void onButtonResult(MenuPanel source, int arg, String action, byte result) {
        try {
            // The quit message: confirming returns to the battle and calls stopScene with -1.
            if (source == messageBox) {
                if (result == 0) {
                    Screen.engine.setScene(this);
                    Screen.engine.stopScene((byte) -1);
                }
                messageBox = null;
                return;
            }
            // Confirming the achievement panel sends the score with showAchievement.
            if (source == achievementPanel) {
                if (result == 0) {
                    Screen.engine.setScene(this);
                    showAchievement(new StringBuffer().append("你已经获得").append(achievementScore)
                            .append("成就了,想知道你的成就排在多少人前面吗?还不赶快上传成就?查询成就排名,请到www.mechranking.example查询.")
                            .toString(), Screen.getString(113), new StringBuffer().append("").append(achievementScore).toString());
                }
                achievementPanel = null;
                return;
            }
            // Confirming a paint scheme first buys code 4 if it is not owned yet. Once it is
            // owned, the highlighted scheme becomes playerRank.
            if (source == MenuScreen.choiceDialog) {
                if (result == 0) {
                    if (!hasPurchase(4)) {
                        boolean ok;
                        if (ok = purchaseItem(4)) {
                            createInfoWindow("机体涂装功能开启！", source, ((MenuPanel) source.parent).parent, 1500, -1);
                        }
                        return;
                    }
                    playerRank = (byte) MenuScreen.choiceDialog.selectedIndex;
                    Screen.engine.setScene(source.parent);
                    MenuScreen.choiceDialog = null;
                }
                if (result == 1) {
                    MenuScreen.choiceDialog = null;
                }
                return;
            }
            if (source == upgradeChoice) {
                if (result == 0) {
                    // Row 0 of this list is the fixed "机体" entry, so item rows are shifted by one.
                    // Selected row 3 reads items element 2.
                    if (upgradeChoice.selectedIndex == 0) {
                        new UpgradePanel(selectedUnit2, "机体", ((MenuScreen) ((MenuPanel) source.parent).parent).macIcon, source, (byte) 1, null);
                    } else {
                        Equipment item;
                        if ((item = (Equipment) upgradeChoice.items.elementAt(upgradeChoice.selectedIndex - 1)) != null) {
                            new UpgradePanel(selectedUnit2, item.item.name, ((MenuScreen) ((MenuPanel) source.parent).parent).macIcon, source, (byte) 2, item);
                        }
                    }
                }
                if (result == 1) {
                    upgradeChoice = null;
                }
                return;
            }
            // Selling adds the price, removes the item from selectedUnit2's hand, refreshes the
            // lists and returns to the EquipmentPanel two parents up.
            if (source == sellConfirm) {
                if (result == 0) {
                    Unit.addGold(Equipment.getSellPrice(EquipmentPanel.selectedItem));
                    selectedUnit2.hand.removeElement(EquipmentPanel.selectedItem);
                    EquipmentPanel.refreshLists();
                    MenuPanel parentPanel;
                    if (source.parent != null && source.parent instanceof MenuPanel && (parentPanel = (MenuPanel) source.parent).parent != null && parentPanel.parent instanceof EquipmentPanel) {
                        EquipmentPanel equipPanel = (EquipmentPanel) parentPanel.parent;
                        Screen.engine.setScene(equipPanel);
                    }
                }
                sellConfirm = null;
                return;
            }
            // Confirming an upgrade commits it in the UpgradePanel and returns to its parent.
            if (source == UpgradePanel.dialog) {
                if (result == 0 && source.subScreen != null && source.subScreen instanceof UpgradePanel) {
                    ((UpgradePanel) source.subScreen).commit();
                    Screen.engine.setScene(source.parent);
                }
                UpgradePanel.dialog = null;
                return;
            }
            if (source == actionMenu) {
                // Results 2 and 3 only show a description of the highlighted entry. Choosing an
                // action is handled by the actionWindow branch.
                if (result == 3 || result == 2) {
                    if (actionKind == 2) {
                        showMessage(((Skill) actionMenu.items.elementAt(actionMenu.selectedIndex)).getCostText());
                        return;
                    }
                    if (actionKind == 4) {
                        if (actionMenu.selectedIndex == actionMenu.items.size() - 1) {
                            String text = (String) actionMenu.items.elementAt(actionMenu.selectedIndex);
                            showMessage(new StringBuffer().append("[反击武器选择]\n").append(text).toString());
                            return;
                        }
                        Equipment item = (Equipment) actionMenu.items.elementAt(actionMenu.selectedIndex);
                        showMessage(new StringBuffer().append("[反击武器选择]\n").append(item.describe(false)).toString());
                        return;
                    }
                    showMessage(((Equipment) actionMenu.items.elementAt(actionMenu.selectedIndex)).describe(false));
                    return;
                }
                return;
            }
            // Confirming in the action window carries out the entry picked in actionMenu,
            // depending on actionKind.
            if (source == actionWindow) {
                if (result != 0 || actionMenu == null) {
                    return;
                }
                // In the counter choice the dash entry leaves the unit with no card, so it does
                // not strike back.
                if (actionKind == 4) {
                    if (aiAttackTarget != null) {
                        aiAttackTarget.selectedCard = null;
                        if (actionMenu.selectedIndex < actionMenu.items.size() - 1) {
                            aiAttackTarget.selectedCard = (Equipment) actionMenu.items.elementAt(actionMenu.selectedIndex);
                        }
                    }
                    Screen.engine.setScene(this);
                    clearWindows();
                    return;
                }
                // A chosen skill is paid for at once, before its target is picked.
                if (actionKind == 2) {
                    selectedSkill = (Skill) actionMenu.items.elementAt(actionMenu.selectedIndex);
                    Unit.setSecondary(selectedUnit2, selectedUnit2.food - selectedSkill.apCost);
                    // Skills with a nonzero level start a targeted action, with target type 2 when
                    // the skill has a target and 0 otherwise. Level 0 skills apply to the user at
                    // once.
                    if (selectedSkill.level != 0) {
                        int targetType = 0;
                        if (selectedSkill.target != 0) {
                            targetType = 2;
                        }
                        beginAction((byte) targetType, selectedSkill.speed, selectedSkill.level, (byte) 7, (byte) 1);
                        clearWindows();
                        return;
                    }
                    // A level 0 skill adds its status to the user and shows its name and effect.
                    // The label's end then reopens the action popup through update.
                    Unit.addStatus(selectedUnit2, selectedSkill.id);
                    attackTarget = selectedUnit2;
                    Sprite2 label = Sprite2.createLabel(selectedSkill.name, 0, -2, (byte) -1);
                    label.setOffset(attackTarget.sprite.offsetX + 12 - 7, attackTarget.sprite.offsetY - 6);
                    label.icon = selectedSkill.getIcon();
                    effects.addElement(label);
                    SpriteAnimation effect = SpriteAnimation.createAt(attackTarget.sprite.offsetX, attackTarget.sprite.offsetY, (byte) 13);
                    effects.addElement(effect);
                    pendingAnimation = label;
                    Screen.engine.setScene(this);
                    clearWindows();
                    return;
                }
                // Items with flag 2 are aimed in mode 23. Others are used at once and end the
                // unit's action.
                if (actionKind == 1) {
                    pendingShot = (Equipment) actionMenu.items.elementAt(actionMenu.selectedIndex);
                    Screen.engine.setScene(this);
                    if (pendingShot.item.hasFlag(2)) {
                        previousMode = mode;
                        setMode((byte) 23);
                        return;
                    }
                    Unit.useCard(selectedUnit2, pendingShot, true);
                    selectedUnit2.markSelected();
                    clearSelection();
                    mode = 0;
                    showPrompt();
                    activeMenu = null;
                    clearWindows();
                    return;
                }
                // A weapon starts target choice in mode 6 from the unit's own target list.
                if (actionKind == 0) {
                    pendingShot = (Equipment) actionMenu.items.elementAt(actionMenu.selectedIndex);
                    selectedUnit2.selectedCard = pendingShot;
                    beginAction((byte) 0, -1, -1, (byte) 6, (byte) 0);
                    clearWindows();
                    return;
                }
                // A reload costs 2 food and refills the card. The action popup then reopens with a
                // notice naming the card.
                if (actionKind == 3) {
                    Unit.setSecondary(selectedUnit2, selectedUnit2.food - 2);
                    pendingShot = (Equipment) actionMenu.items.elementAt(actionMenu.selectedIndex);
                    pendingShot.reduceDurability(0, true);
                    clearWindows();
                    activeMenu = createPopup((byte) 0, getActionMenu(selectedUnit2, (byte) 0), menuLabels, selectedUnit2.sprite, this);
                    createInfoWindow(new StringBuffer().append(pendingShot.item.name).append("\n").append("装弹完毕").toString(), activeMenu, this, 1200, -1);
                }
                return;
            }
            // Result 1 from the action popup in mode 3. With the menu enabled it ends the unit's
            // action. Otherwise it undoes the move: food is refunded by the Manhattan distance
            // walked, 3 for a three-tile move, and move choice starts again from the old tile.
            if (source == activeMenu && result == 1) {
                if (mode == 3) {
                    if (activeMenu.enabled) {
                        setMode((byte) 0);
                        selectedUnit2.markSelected();
                        clearSelection();
                        clearWindows();
                        activeMenu = null;
                        return;
                    }
                    int distance = Math.abs(selectedUnit2.tileX - savedX) + Math.abs(selectedUnit2.tileY - savedY);
                    Unit.setSecondary(selectedUnit2, selectedUnit2.food + distance);
                    selectedUnit2.setPosition(savedX, savedY);
                    units = sortByScreenPosition(units);
                    beginTurn(selectedUnit2);
                    cursorMoved = true;
                }
                return;
            }
            // Confirming attributes commits them and returns to the attribute screen's parent.
            if (source == AttributeScreen.confirmDialog) {
                if (result == 0 && source.subScreen != null && source.subScreen instanceof AttributeScreen) {
                    ((AttributeScreen) source.subScreen).commitAttributes();
                    Screen.engine.setScene(((AttributeScreen) source.subScreen).parent);
                }
                AttributeScreen.confirmDialog = null;
                return;
            }
            // Confirming the objectives panel returns to the battle.
            if (source == objectivePanel) {
                if (result == 0) {
                    Screen.engine.setScene(this);
                }
                return;
            }
            if (source == overwriteConfirm) {
                if (result == 0) {
                    // Saves over the slot highlighted in the save list.
                    saveGame(ItemListScreen2.activeSub.selectedIndex, true);
                }
                overwriteConfirm = null;
                return;
            }
            if (source == saveQuitConfirm) {
                if (result == 0) {
                    Screen.engine.setScene(this);
                    debugMode = true;
                    // Only this branch sets quitAfterSave. Both this one and fieldSaveConfirm set
                    // debugMode before saveGame(-1, false).
                    quitAfterSave = true;
                    saveGame(-1, false);
                    activeMenu = null;
                }
                saveQuitConfirm = null;
                return;
            }
            if (source == fieldSaveConfirm) {
                if (result == 0) {
                    Screen.engine.setScene(this);
                    debugMode = true;
                    saveGame(-1, false);
                    activeMenu = null;
                }
                fieldSaveConfirm = null;
                return;
            }
            // Continuing loads the in-memory quick save or, if there is none, record 1, as a
            // battle save.
            if (source == continueConfirm) {
                if (result == 0) {
                    Screen.engine.setScene(this);
                    byte[] data;
                    if ((data = defaultData) == null) {
                        data = Layout.readRecord("jijia", 1);
                    }
                    loadFromBytes(data, false);
                    activeMenu = null;
                }
                continueConfirm = null;
                return;
            }
            // Moving through the page list refreshes the text area below it.
            if (source == pageList) {
                if (result != 2 && result != 3) {
                    return;
                }
                if (pagedType == 1) {
                    // In pagedType 1 the text is string 53 plus arg, so arg picks the entry in
                    // that string range.
                    pageText.setHeaderText(null, Screen.getString(53 + arg), viewWidth, pageText.height);
                }
                pageText.onShow();
                return;
            }
            if (source == pagedDialog) {
                // Closing pagedDialog drops the active popup and all three linked panels together.
                Slot.pendingItems = null;
                pagedDialog = null;
                pageList = null;
                pageText = null;
                return;
            }
            // Retrying restarts the current level from its files.
            if (source == retryConfirm) {
                if (result == 0) {
                    Screen.engine.setScene(this);
                    startLevel(menuKind);
                    activeMenu = null;
                }
                retryConfirm = null;
                return;
            }
            // Returning to the title goes through startNewGame.
            if (source == titleConfirm) {
                if (result == 0) {
                    Screen.engine.setScene(this);
                    startNewGame();
                    activeMenu = null;
                }
                titleConfirm = null;
                return;
            }
            // Exiting calls stopScene with 1.
            if (source == exitConfirm) {
                if (result == 0) {
                    Screen.engine.stopScene((byte) 1);
                }
                exitConfirm = null;
                return;
            }
            // A kind 7 panel (the speech strip of createTextPopup) returns to the battle, whatever
            // its result.
            if (source.kind == 7) {
                Screen.engine.setScene(this);
                Screen.engine.clearKeys();
                return;
            }
            // From here on the results are menu actions, matched by their label text and acted on
            // only when confirmed with result 0.
            if (action == null || result != 0) {
                return;
            }
            // Each confirmation window is stored in its own field, so the result can be recognised
            // by the checks above.
            if (action.equals(Screen.getString(47))) {
                retryConfirm = createDefaultWindow(null, Screen.formatString(44, new String[]{action, ""}), null, source);
                return;
            }
            // The objectives panel is shown without animation, with the menu as its parent.
            if (action.equals(Screen.getString(48))) {
                if (objectivePanel != null) {
                    objectivePanel.setSoftKey((byte) 0, false);
                    objectivePanel.parent(source);
                    collapseWindow(objectivePanel, false);
                    Screen.engine.setScene(objectivePanel);
                }
                return;
            }
            if (action.equals(Screen.getString(20))) {
                openChoiceDialog(Screen.getString(20), Screen.getString(53), (byte) 1, this);
            }
            // The list of Layout.strings opens as its own screen.
            if (action.equals(Screen.getString(17))) {
                String[] labels = Layout.strings;
                ItemListScreen2 list = new ItemListScreen2((byte) 2, action, labels);
                list.setSoftKeys(Screen.getString(3), Screen.getString(4));
                list.setParent(this);
                Screen.engine.setScene(list);
                return;
            }
            // The save-and-quit entry also shows a tip about buying the field save.
            if (action.equals(Screen.getString(13))) {
                saveQuitConfirm = createDefaultWindow(null, Screen.getString(73), null, source);
                Layout.addMessage("按'0'键激活存档，战斗中就能随时保存进度了！！");
                return;
            }
            if (action.equals(Screen.getString(94))) {
                fieldSaveConfirm = createDefaultWindow(null, Screen.formatString(44, new String[]{Screen.getString(94), ""}), null, source);
                return;
            }
            // During the title, phase 4, continuing loads at once. In battle it asks first.
            if (action.equals(Screen.getString(14))) {
                if (phase == 4) {
                    Screen.engine.setScene(this);
                    byte[] data;
                    if ((data = defaultData) == null) {
                        data = Layout.readRecord("jijia", 1);
                    }
                    loadFromBytes(data, false);
                    return;
                }
                continueConfirm = createDefaultWindow(null, Screen.formatString(44, new String[]{action, ""}), null, source);
                return;
            }
            if (action.equals(Screen.getString(49))) {
                titleConfirm = createDefaultWindow(null, Screen.formatString(44, new String[]{action, ""}), null, source);
                return;
            }
            // The four submenu entries open the action window with kinds 0, 3, 2 and 1 in turn.
            if (action.equals(Screen.getString(23))) {
                openMenu(selectedUnit2, source, (byte) 0);
                return;
            }
            if (action.equals(Screen.getString(101))) {
                openMenu(selectedUnit2, source, (byte) 3);
                return;
            }
            if (action.equals(Screen.getString(98))) {
                openMenu(selectedUnit2, source, (byte) 2);
                return;
            }
            if (action.equals(Screen.getString(25))) {
                openMenu(selectedUnit2, source, (byte) 1);
                return;
            }
            // The kit bag shows the menu screen's icon if there is one, otherwise the unit's
            // portrait.
            if (action.equals(Screen.getString(24))) {
                Sprite icon = null;
                if (source.parent != null && source.parent instanceof MenuScreen) {
                    MenuScreen screen;
                    icon = (screen = (MenuScreen) source.parent).itemIcons[screen.selected];
                }
                if (icon == null) {
                    icon = loadPortrait(selectedUnit2.getRank());
                }
                new KitbagScreen(selectedUnit2, icon, source);
                return;
            }
            if (action.equals(Screen.getString(28))) {
                new EquipmentPanel(selectedUnit2, ((MenuScreen) source.parent).macIcon, source);
                return;
            }
            // The upgrade choice lists the unit itself first, then each hand item that passes the
            // weight filter.
            if (action.equals(Screen.getString(29))) {
                if (selectedUnit2 != null) {
                    Vector items;
                    String[] names = new String[(items = ItemListScreen.filterItems(selectedUnit2, selectedUnit2.hand, ItemListScreen.FILTER_FITS_WEIGHT)).size() + 1];
                    int index = 0;
                    for (int row = 0; row < names.length; row++) {
                        if (row == 0) {
                            names[row] = "机体";
                        } else {
                            names[row] = ((Equipment) items.elementAt(index++)).item.name;
                        }
                    }
                    // upgradeChoice.items keeps the filtered items in the same order as rows 1 and up,
                    // which the upgradeChoice branch relies on.
                    upgradeChoice = MenuScreen.showChoice(names, source, centerX, centerY);
                    upgradeChoice.items = items;
                }
                return;
            }
            if (action.equals(Screen.getString(39)) || action.equals(Screen.getString(38))) {
                int listMode = 0;
                if (action.equals(Screen.getString(38))) {
                    listMode = 1;
                }
                byte kind = 0;
                if (source instanceof MenuPanel) {
                    MenuPanel sourcePanel = source;
                    if (source.parent != null && sourcePanel.parent instanceof EquipmentPanel) {
                        EquipmentPanel equipPanel;
                        // Rows 1 and 2 of the equipment panel filter the item list by type. Rows
                        // from bagStart on show unequipped items.
                        if ((equipPanel = (EquipmentPanel) sourcePanel.parent).selectedIndex >= 1 && equipPanel.selectedIndex <= 2) {
                            kind = ItemListScreen.FILTER_BY_TYPE;
                        } else if (equipPanel.selectedIndex >= EquipmentPanel.bagStart) {
                            kind = ItemListScreen.FILTER_UNEQUIPPED;
                        }
                    }
                }
                new ItemListScreen((byte) listMode, listMode == 1 ? action : Screen.getString(37), source, kind);
                return;
            }
            if (action.equals(Screen.getString(40))) {
                int sellPrice = Equipment.getSellPrice(EquipmentPanel.selectedItem);
                sellConfirm = createWindow(null, Screen.formatString(100, new String[]{new StringBuffer().append("").append(sellPrice).toString(), EquipmentPanel.selectedItem.item.name}), source, source, screenHeight);
                return;
            }
            if (action.equals(Screen.getString(99))) {
                if (source instanceof MenuPanel) {
                    MenuPanel sourcePanel;
                    if ((sourcePanel = (MenuPanel) source) != null && sourcePanel.parent != null && sourcePanel.parent instanceof EquipmentPanel) {
                        EquipmentPanel equipPanel = (EquipmentPanel) sourcePanel.parent;
                        // The bag holds at most 20 items.
                        if (Equipment.bag.size() >= 20) {
                            createInfoWindow("仓库已满！", equipPanel, source, 1200, -1);
                        } else if (EquipmentPanel.selectedItem != null) {
                            selectedUnit2.hand.removeElement(EquipmentPanel.selectedItem);
                            Equipment.bag.addElement(EquipmentPanel.selectedItem);
                            EquipmentPanel.refreshLists();
                            Screen.engine.setScene(equipPanel);
                        }
                    }
                }
                return;
            }
            if (action.equals(Screen.getString(31))) {
                AttributeScreen attributes = new AttributeScreen(selectedUnit2, ((MenuScreen) source.parent).itemIcons[((MenuScreen) source.parent).selected], source);
                Screen.engine.setScene(attributes);
                return;
            }
            if (action.equals(Screen.getString(30))) {
                MenuScreen.choiceDialog = new MenuPanel((byte) 11, 12, 3);
                MenuScreen.choiceDialog.textColor = 0;
                MenuScreen.choiceDialog.accentColor = 14801599;
                MenuScreen.choiceDialog.frameColor = 14801599;
                MenuScreen.choiceDialog.useBorderFill = false;
                MenuScreen.choiceDialog.centered = true;
                Sprite[] schemeSprites = null;
                Sprite palette;
                // The palette image pl is cut into five equal frames side by side, one per scheme.
                if ((palette = Sprite.create("pl")) != null) {
                    MenuScreen.choiceDialog.iconWidth = palette.width / 5;
                    MenuScreen.choiceDialog.iconHeight = palette.height;
                    schemeSprites = new Sprite[5];
                    for (int index = 0; index < schemeSprites.length; index++) {
                        schemeSprites[index] = new Sprite(palette, index, 0, MenuScreen.choiceDialog.iconWidth, MenuScreen.choiceDialog.iconHeight);
                    }
                }
                String[] schemeNames = new String[5];
                schemeNames[0] = " 默 认";
                schemeNames[1] = "空军之蓝";
                schemeNames[2] = "海军之白";
                schemeNames[3] = "沙漠之狼";
                schemeNames[4] = "森林迷彩";
                String[] schemeLabels = new String[5];
                String open = "<";
                String close = ">";
                // the current scheme is shown in angle brackets
                for (int index = 0; index < schemeLabels.length; index++) {
                    schemeLabels[index] = schemeNames[index];
                    if (index == playerRank) {
                        schemeLabels[index] = new StringBuffer().append(open).append(schemeLabels[index]).append(close).toString();
                    }
                }
                // Screens 128 pixels tall or less give the list the full height.
                int listHeight = -1;
                if (screenHeight <= 128) {
                    listHeight = screenHeight;
                }
                MenuScreen.choiceDialog.properties(schemeLabels, schemeSprites, null, false, centerX, centerY, -1, listHeight, 3, 0, null, false, Layout.fontLineHeight);
                MenuScreen.choiceDialog.setSoftKey((byte) 0, true);
                MenuScreen.choiceDialog.subScreen = source.parent;
                MenuScreen.choiceDialog.parent(source);
                Screen.engine.setScene(MenuScreen.choiceDialog);
                return;
            }
            // Waiting ends the unit's action and sets checkTile, so afterMove handles treasure and
            // tile changes at the focus tile.
            if (action.equals(Screen.getString(26))) {
                Screen.engine.setScene(this);
                checkTile = true;
                selectedUnit2.markSelected();
                clearSelection();
                selectedUnit = unitAt(cursorCol, cursorRow);
                mode = 0;
                showPrompt();
                return;
            }
            if (action.equals(Screen.getString(113))) {
                calcAchievementScore();
                achievementPanel = new MenuPanel((byte) 10, 15, 15);
                achievementPanel.useCustomBackground = true;
                achievementPanel.setTitledText(null, null, buildAchievementText(), viewWidth, screenHeight, (byte) 3);
                achievementPanel.setSoftKey((byte) 0, true);
                achievementPanel.parent(source);
                Screen.engine.setScene(achievementPanel);
            }
            // Each of the following entries buys one code and applies its effect only when the
            // payment succeeds.
            if (action.equals(Screen.getString(74))) {
                Screen.engine.setScene(this);
                boolean ok;
                if (ok = purchaseItem(11)) {
                    showNotice("恭喜", "等级上限开放到30级！");
                }
                return;
            }
            // Code 12 refills every card held by units not on side 2.
            if (action.equals(Screen.getString(81))) {
                Screen.engine.setScene(this);
                boolean ok;
                if (ok = purchaseItem(12)) {
                    for (int index = 0; index < units.size(); index++) {
                        Unit unit;
                        if ((unit = (Unit) units.elementAt(index)) != null && unit.owner != 2) {
                            for (int row = 0; row < unit.hand.size(); row++) {
                                Equipment item;
                                (item = (Equipment) unit.hand.elementAt(row)).reduceDurability(0, true);
                            }
                        }
                    }
                    showNotice("恭喜", "武器装填弹数无限，永久有效！");
                }
                return;
            }
            if (action.equals(Screen.getString(75))) {
                Screen.engine.setScene(this);
                boolean ok;
                if (ok = purchaseItem(2)) {
                    showNotice("恭喜", "双倍经验功能启动，永久有效！！");
                }
                return;
            }
            // Code 7 adds 100000 gold.
            if (action.equals(Screen.getString(76))) {
                boolean ok;
                if (ok = purchaseItem(7)) {
                    int index = 100000;
                    Unit.addGold(100000);
                    createInfoWindow(new StringBuffer().append(Screen.getString(32)).append("\n").append(index).append(Screen.getString(33)).toString(), source, source.parent, 1500, -1);
                }
                return;
            }
            // Code 3 adds 10 to selectedUnit2's minX, which the notice calls skill points.
            if (action.equals(Screen.getString(77))) {
                boolean ok;
                if (ok = purchaseItem(3)) {
                    selectedUnit2.minX += 10;
                    createInfoWindow(new StringBuffer().append(selectedUnit2.unitType.name).append("成功增机10个技能点数").toString(), source, source.parent, 1500, -1);
                }
                return;
            }
            // Code 6 sets the food of every unit not on side 2 to that unit's stat 9.
            if (action.equals(Screen.getString(79))) {
                Screen.engine.setScene(this);
                boolean ok;
                if (ok = purchaseItem(6)) {
                    for (int index = 0; index < units.size(); index++) {
                        Unit unit;
                        if ((unit = (Unit) units.elementAt(index)) != null && unit.owner != 2) {
                            unit.food = (byte) Unit.getStat(unit, (byte) 9);
                        }
                    }
                    showNotice("恭喜", "己方队伍全体AP加到最大！");
                }
                return;
            }
            if (action.equals(Screen.getString(78))) {
                Screen.engine.setScene(this);
                boolean ok;
                if (ok = purchaseItem(5)) {
                    for (int index = 0; index < units.size(); index++) {
                        Unit unit;
                        // Units restored to full energy whose tile is free come back: mode 0, flag
                        // 1 cleared and a revive effect.
                        if ((unit = (Unit) units.elementAt(index)) != null && unit.owner != 2 && unit.energy != unit.maxEnergy) {
                            unit.energy = unit.maxEnergy;
                            if (unitAt(unit.tileX, unit.tileY) == null) {
                                unit.mode = 0;
                                unit.clearFlag((byte) 1);
                                SpriteAnimation effect = SpriteAnimation.createAt(unit.sprite.offsetX, unit.sprite.offsetY, (byte) 16);
                                effects.addElement(effect);
                            }
                        }
                    }
                    showNotice("恭喜", "己方队伍全体复活并且HP加到最大！");
                }
                return;
            }
            // Code 8 adds item 60 to the bag, and only when the bag has room before paying.
            if (action.equals(Screen.getString(80))) {
                Screen.engine.setScene(this);
                if (Equipment.bag.size() >= 20) {
                    showNotice(null, Screen.formatString(42, Screen.getString(38)));
                    return;
                }
                boolean ok;
                if (ok = purchaseItem(8)) {
                    Equipment item = Equipment.createDefault((byte) 60);
                    Equipment.bag.addElement(item);
                    showNotice(Screen.getString(32), new StringBuffer().append(item.item.name).append(",存入仓库").toString());
                }
                return;
            }
            if (action.equals(Screen.getString(95))) {
                Screen.engine.setScene(this);
                boolean ok;
                if (ok = purchaseItem(9)) {
                    showNotice("恭喜", "战场存档激活！");
                }
                return;
            }
            // The last entry lists every unlock not yet bought.
            if (!action.equals(Screen.getString(90))) {
                return;
            }
            showMissingUnlocks();
            return;
        } catch (Exception ex) {
            return;
        }
    }

   public Sprite sptCur;
   public Sprite exitBarSprite;
   public Sprite2 sideBarSprite;
   public Sprite2 auxSprite;
   public Unit enemyTarget;
   public int stepCounter;
   byte stageFlag;

    /**
     * Collects the purchasable entries whose codes are not owned yet and shows them as a list. An
     * empty list shows nothing.
     */
    public final void showMissingUnlocks() {
        Vector vector = new Vector();
        if (!BattleScreen.hasPurchase(11)) {
            vector.addElement(Screen.getString(74));
        }
        if (!BattleScreen.hasPurchase(2)) {
            vector.addElement(Screen.getString(75));
        }
        if (!BattleScreen.hasPurchase(5)) {
            vector.addElement(Screen.getString(78));
        }
        if (!BattleScreen.hasPurchase(6)) {
            vector.addElement(Screen.getString(79));
        }
        if (!BattleScreen.hasPurchase(8)) {
            vector.addElement(Screen.getString(80));
        }
        if (!BattleScreen.hasPurchase(12)) {
            vector.addElement(Screen.getString(81));
        }
        if (!BattleScreen.hasPurchase(9)) {
            vector.addElement(Screen.getString(95));
        }
        String[] choices = new String[vector.size()];
        vector.copyInto(choices);
        createListWindow(this, choices, null);
    }

    /**
     * New campaign: clears the roster and bag, gives 5000 gold, resets progress bytes, flags and
     * slots, then enters the world map with location 5 pending.
     */
    public final void resetGame() {
        resetBattle(true);
        savedCount = 0;
        curLocation = 0;
        pageCount = 0;
        playerRank = 0;
        menuKind = -1;
        playerLevel = 0;
        drillsCleared = 0;
        stageFlag = 1;
        actedFlags[0] = 0;
        eventFlags = 0;
        Slot.resetFlags();
        busy = true;
        engine.repaintNow();
        enterWorld(true);
        pendingLocation = 5;
        busy = false;
    }

    // <editor-fold defaultstate="collapsed" desc="graphic">
   public final void drawBars(Graphics g) {
      if (engine.hasLeftCommand) {
         drawSideBar(g, 0, engine.leftAction, this.screenHeight);
      }

      if (engine.hasRightCommand) {
         drawSideBar(g, 1, engine.rightAction, this.screenHeight);
      }
   }

   /**
    * side picks the place: 0 draws at x 0 with anchor 36, 1 at the right edge with anchor 40, and
    * any other value uses 0 and 0.
    */
   public final void drawSideBar(Graphics g, int side, int frame, int y) {
      int x = 0;
      int anchor = 0;
      if (side == 0) {
         anchor = 36;
      } else if (side == 1) {
         x = this.screenWidth;
         anchor = 40;
      }

      // On the world map the right key shows the image q. It is created on the first call and
      // drawn from the next one on.
      if (this.mode == 20 && side == 1 && engine.scene == this) {
         if (exitBarSprite == null) {
            exitBarSprite = Sprite.create("q");
         } else {
            exitBarSprite.drawAnchored(g, x, y, anchor);
         }
      } else if (buttonSprites != null) {
         buttonSprites.drawFrame(g, frame, x, y, anchor);
      }
   }

   public static final void fillBar(Graphics g, int color, int value, int capacity, int mode, int x, int y, int width, int height) {
      fillBar(g, color, value, capacity, mode, x, y, width, height, false);
   }

   /**
    * Draws ten segments of width step, each filled by the same share, value out of capacity.
    * Example: width 50 gives step 6, so the bar spans 60; with value 30 and capacity 60 each
    * segment fills 3. vertical makes the bar vertical and swaps the roles of width and height.
    */
   public static final void fillBar(Graphics g, int color, int value, int capacity, int mode, int x, int y, int width, int height, boolean vertical) {
      int segmentCount = 10;
      int step = width / segmentCount + 1;
      if (vertical) {
         step = height / segmentCount + 1;
      }

      int dim = height;
      if (vertical) {
         dim = width;
      }
      for (int segment = 0; segment < segmentCount; segment++) {
         int fillWidth = 0;
         // At or above capacity each segment is full; this branch also keeps a zero capacity from
         // reaching the division while value is not negative.
         if (value >= capacity) {
            fillWidth = step;
         } else {
            fillWidth = step * value / capacity;
         }

         int segStart;
         // Mode 1 fills the far part of each segment with the remainder. With step 6 and a fill of
         // 2, a segment draws 4 pixels starting 2 in.
         if (mode == 1) {
            segStart = segment * step + fillWidth;
            fillWidth = step - fillWidth;
         } else {
            segStart = segment * step;
         }

         Layout.useColor(g, color);
         if (vertical) {
            g.fillRect(x, y + segStart, dim, fillWidth);
         } else {
            g.fillRect(x + segStart, y, fillWidth, dim);
         }
      }
   }
   // </editor-fold>

    public final void setState(byte newPhase, byte newMode) {
        // Resets the progress level, swaps the progress sprites when entering or leaving phase 38,
        // then sets phase and mode and refreshes the soft keys.
        fadeLevel = 0;
        // The old phase is left and the new one entered before phase changes, so both steps still
        // see the old value. Setting phase 38 again releases and reloads the progress sprites.
        switch (phase) {
            case 38:
                releaseProgressSprites();
                break;
        }
        switch (newPhase) {
            case 38:
                loadProgressSprites();
                break;
        }
        phase = newPhase;
        mode = newMode; 
        showPrompt();
    }

    /**
     * Changes only the mode, keeping the phase.
     */
    public final void setMode(byte newMode) {
        setState(phase, newMode);
    }

    /**
     * Changes only the phase, keeping the mode.
     */
    public final void setPhase(byte newPhase) {
        setState(newPhase, mode);
    }

    // Layout.setScene calls this once the screen is current, as it does for every screen's keys.
    public final void onHide() {
        showPrompt();
    }

    /**
     * Sets the soft-key labels for the current phase and mode, and only while this screen is the
     * current scene.
     */
    public final void showPrompt() {
        if (engine.scene != this) {
            return;
        }
        engine.clearCommands();
        switch (phase) {
            case 8:
                engine.setCommands(Screen.getString(5), null);
                return;
            case 11:
                // In phase 11 keys appear only for a side whose sideControl entry is 1; with the
                // initial three entries that is side 0.
                if (sideControl[currentSide] != 1) {
                    return;
                }
                switch (mode) {
                    case 0:
                        engine.setCommands(Screen.getString(6), null);
                        return;
                    case 1:
                        engine.setCommands(Screen.getString(3), Screen.getString(4));
                        return;
                    case 6:
                    case 7:
                    case 9:
                    case 22:
                    case 23:
                        engine.setCommands(Screen.getString(3), Screen.getString(4));
                        return;
                    case 20:
                        engine.setCommands(Screen.getString(3), "退出");
                        return;
                    default:
                        return;
                }
            // Phases 29, 32 and 36 get only the right key, with string 4.
            case 29:
            case 32:
            case 36:
                engine.setCommands(null, Screen.getString(4));
                return;
            case 37:
                engine.setCommands(Screen.getString(3), Screen.getString(4));
                return;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="helper">
   public final void clearScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Blends each 8-bit channel linearly from start to end by step/stepMax. From black to white at
    * step 12 of 24, each channel is 127.
    */
   public static final int interpolateColor(int start, int end, int step, int stepMax) {
      if (step == 0) {
         return start;
      }

      if (step == stepMax) {
         return end;
      }

      int t1 = end & 0xFF0000;
      int s1 = start & 0xFF0000;
      int finalColor = ((end & 65280) - (start & 65280)) * step / stepMax + (start & 65280) & 65280 | ((end & 255) - (start & 255)) * step / stepMax + (start & 255) & 255;
      finalColor |= (t1 - s1) * step / stepMax + (s1 & 16711680) & 16711680;
      return finalColor;
   }

   /**
    * Draws the shadow at the four diagonal offsets first, so the text gets a one-pixel outline.
    */
   public static final void drawOutlinedText(Graphics g, String message, int x, int y, int anchor, int fontColor, int shadowColor) {
      g.setFont(Layout.font);
      g.setColor(shadowColor);
      g.drawString(message, x - 1, y - 1, anchor);
      g.drawString(message, x - 1, y + 1, anchor);
      g.drawString(message, x + 1, y + 1, anchor);
      g.drawString(message, x + 1, y - 1, anchor);
      g.setColor(fontColor);
      g.drawString(message, x, y, anchor);
   }

   /**
    * Moves a quarter of the remaining way per call: from 0 toward 100 it gives 25, then 43. When
    * the move rounds to no change it snaps to the target, and horizontal values within 24 snap at
    * once.
    */
   public static final int smoothValue(int startValue, int targetValue, boolean isHorizontal) {
      if (startValue != targetValue) {
         if (isHorizontal && Math.abs(startValue - targetValue) < 24) {
            startValue = targetValue;
         } else {
            int origin = startValue;
            startValue = startValue * 3 + targetValue >> 2;
            if (origin == startValue) {
               startValue = targetValue;
            }
         }
      }
      return startValue;
   }

   /**
    * Sets the progress, advances the spinner and repaints immediately, so progress shows during a
    * long load inside one call.
    */
   public final void setFadeLevel(int level) {
      fadeLevel = level;
      advanceLoadingFrame();
      engine.repaintNow();
   }
   // </editor-fold>

    public static final byte[] saveSettings() {
        try {
            // Format: a byte of setting bits, then for each of the two slots three bytes and a UTF
            // label, then debugMode and Layout.settingValue. loadSettings reads the same order.
            // Any failure returns null.
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            byte flags = 0;
            for (int i = 0; i < Layout.settingEnabled.length; i++) {
                if (Layout.settingEnabled[i]) {
                    flags |= 1 << i;
                }
            }
            out.writeByte(flags);
            for (int i = 0; i < 2; i++) {
                out.writeByte(saveData1[i]);
                out.writeByte(saveData2[i]);
                out.writeByte(saveData3[i]);
                out.writeUTF(mapNames[i]);
            }
            out.writeBoolean(debugMode);
            out.writeByte(Layout.settingValue);
            byte[] data = byteStream.toByteArray();
            out.close();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads what saveSettings wrote, field by field. A null array is ignored.
     */
    public static final void loadSettings(byte[] data) throws Exception {
        if (data == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        byte flags = in.readByte();
        for (int i = 0; i < Layout.settingEnabled.length; i++) {
            Layout.settingEnabled[i] = (flags & 1 << i) != 0;
        }
        for (int i = 0; i < 2; i++) {
            saveData1[i] = in.readByte();
            saveData2[i] = in.readByte();
            saveData3[i] = in.readByte();
            mapNames[i] = in.readUTF();
        }
        debugMode = in.readBoolean();
        Layout.settingValue = in.readByte();
        in.close();
    }

    /**
     * The prefix for string 8 and a newline is added only when withNewline is true and eventFlags
     * bit 16 is set.
     */
    public final String describeSlot(int slot, boolean withNewline, int flags) {
        String name = Slot.getName((byte) slot);
        String prefix = "";
        if ((flags & 0x10) != 0 && withNewline) {
            prefix = new StringBuffer().append(Screen.getString(8)).append("\n").toString();
        }
        return new StringBuffer().append(prefix).append(name).toString();
    }

    /**
     * Label for a save slot: the location name, or string 8 after the finale, then the current
     * date and time. Calendar months count from 0, so one is added, and minutes are padded to two
     * digits.
     */
    public final String buildSaveLabel() {
        String label = describeSlot(prevState, false, eventFlags);
        if ((eventFlags & 0x10) != 0) {
            label = Screen.getString(8);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        int year = calendar.get(1);
        int day = calendar.get(5);
        int month = calendar.get(2);
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        String minuteText = new StringBuffer().append("").append(minute).toString();
        if (minute < 10) {
            minuteText = new StringBuffer().append("0").append(minute).toString();
        }
        String result = new StringBuffer().append(label).append("\n").append(year).append("-").append(month + 1).append("-").append(day).append(" ").append(hour).append(":").append(minuteText).toString();
        return result;
    }

    public final byte[] saveState(boolean withoutMap) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeByte(menuKind);
        // World saves, withoutMap true, leave out the cursor, the changed tiles, highlights, the
        // round and the action bits.
        if (!withoutMap) {
            out.writeByte(cursorCol);
            out.writeByte(cursorRow);
        }
        // Format version; readers skip stageFlag and drillsCleared when it is below 3.
        out.writeByte(3);
        out.writeByte(eventFlags);
        out.writeByte(pageCount);
        out.writeByte(stageFlag);
        out.writeByte(drillsCleared);
        out.writeByte(playerRank);
        out.writeByte(playerLevel);
        out.writeByte(prevState);
        out.writeByte(curLocation);
        // One byte per slot, with 0 standing in for an empty slot.
        for (int i = 0; i < Slot.slots.length; i++) {
            if (Slot.slots[i] == null) {
                out.writeByte(0);
            } else {
                out.writeByte(Slot.slots[i].slotFlag);
            }
        }
        if (!withoutMap) {
            // No count is written; the reader must hold the same changeableCells table. Each entry
            // indexes dataTable as [2][1][0].
            for (int i = 0; i < changeableCells.length; i++) {
                out.writeByte(dataTable[changeableCells[i][2]][changeableCells[i][1]][changeableCells[i][0]]);
            }
            out.writeByte(highlightCells.size());
            for (int i = 0; i < highlightCells.size(); i++) {
                byte[] entry = (byte[]) highlightCells.elementAt(i);
                out.writeByte(entry[0]);
                out.writeByte(entry[1]);
            }
            out.writeByte(roundCount);
            out.writeInt(actedFlags[1]);
            out.writeInt(actedFlags[2]);
        }
        // The roster carries gold, the bag and every unit with its cards, skills, pending skills
        // and statuses.
        out.writeInt(Unit.gold);
        out.writeByte(Equipment.bag.size());
        int bagSize = Equipment.bag.size();
        for (int i = 0; i < bagSize; i++) {
            Equipment equipment = (Equipment) Equipment.bag.elementAt(i);
            out.writeByte(equipment.item.id);
            out.writeByte(equipment.level);
            out.writeByte(equipment.bonusScale);
            out.writeByte(equipment.hitScale);
            out.writeByte(equipment.durability);
        }
        out.writeByte(units.size());
        int unitCount = units.size();
        for (int i = 0; i < unitCount; i++) {
            Unit unit = (Unit) units.elementAt(i);
            out.writeByte(unit.unitType.index);
            out.writeByte(unit.faction.id);
            out.writeByte(unit.turn);
            out.writeShort(unit.score);
            out.writeByte(unit.owner);
            out.writeByte(unit.food);
            out.writeShort(unit.maxEnergy);
            out.writeShort(unit.energy);
            out.writeShort(unit.minX);
            out.write(unit.stats);
            if (unit.pendingCard == null) {
                out.writeByte(-1);
            } else {
                out.writeByte(unit.pendingCard.item.id);
            }
            if (unit.sprite == null) {
                out.writeByte(-1);
            } else {
                out.writeByte(unit.sprite.effectType);
            }
            out.writeByte(unit.flags);
            out.writeByte(unit.mode);
            out.writeByte(unit.tileX);
            out.writeByte(unit.tileY);
            out.writeByte(unit.moveLeft);
            out.writeByte(unit.actionPoints);
            out.writeByte(unit.armor);
            out.writeByte(unit.health);
            out.writeByte(unit.attackPower);
            out.writeByte(unit.hand.size());
            for (int j = 0; j < unit.hand.size(); j++) {
                Equipment card = (Equipment) unit.hand.elementAt(j);
                out.writeByte(card.item.id);
                out.writeByte(card.level);
                out.writeByte(card.bonusScale);
                out.writeByte(card.hitScale);
                out.writeByte(card.durability);
            }
            out.writeByte(unit.effects.size());
            for (int j = 0; j < unit.effects.size(); j++) {
                out.writeByte(((Skill) unit.effects.elementAt(j)).id);
            }
            out.writeByte(unit.pendingEffects.size());
            for (int j = 0; j < unit.pendingEffects.size(); j++) {
                out.writeByte(((Skill) unit.pendingEffects.elementAt(j)).id);
            }
            out.writeByte(unit.statuses.size());
            for (int j = 0; j < unit.statuses.size(); j++) {
                StatusEffect status = (StatusEffect) unit.statuses.elementAt(j);
                out.writeByte(status.type.id);
                out.writeByte(status.level);
            }
        }
        // Script position and flags, with -1 written when the flags are null.
        out.writeByte(EventScript.current);
        if (EventScript.flags == null) {
            out.writeByte(-1);
        } else {
            out.writeByte(EventScript.flags.length);
            out.write(EventScript.flags);
        }
        out.writeByte(savedCount);
        if (savedData == null) {
            out.writeByte(-1);
        } else {
            out.writeByte(savedData.length);
            out.write(savedData);
        }
        byte[] data = buffer.toByteArray();
        out.close();
        return data;
    }

    /**
     * Reads what saveState(boolean) wrote, and withoutMap must match. resetLevel first empties
     * units and bag; for battle saves it also reloads the map and units, so changeableCells exists
     * before its bytes are read.
     */
    public final void restoreState(byte[] data, boolean withoutMap) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        menuKind = in.readByte();
        resetLevel(menuKind, true, false, withoutMap);
        if (!withoutMap) {
            cursorCol = in.readByte();
            cursorRow = in.readByte();
        }
        // Saves below version 3 lack stageFlag and drillsCleared.
        byte version = in.readByte();
        eventFlags = in.readByte();
        pageCount = in.readByte();
        if (version >= 3) {
            stageFlag = in.readByte();
            drillsCleared = in.readByte();
        }
        playerRank = in.readByte();
        playerLevel = in.readByte();
        prevState = in.readByte();
        curLocation = in.readByte();
        // One byte per slot, applied only to slots that exist now.
        for (int i = 0; i < Slot.slots.length; i++) {
            byte slotFlag = in.readByte();
            if (Slot.slots[i] != null) {
                Slot.slots[i].slotFlag = slotFlag;
            }
        }
        if (!withoutMap) {
            for (int i = 0; i < changeableCells.length; i++) {
                dataTable[changeableCells[i][2]][changeableCells[i][1]][changeableCells[i][0]] = in.readByte();
            }
            highlightCells = new Vector();
            byte highlightCount = in.readByte();
            for (int i = 0; i < highlightCount; i++) {
                byte[] entry = new byte[]{in.readByte(), in.readByte()};
                highlightCells.addElement(entry);
            }
            roundCount = in.readByte();
            actedFlags[1] = in.readInt();
            actedFlags[2] = in.readInt();
        }
        Unit.gold = in.readInt();
        byte equipmentCount = in.readByte();
        for (byte i = 0; i < equipmentCount; i++) {
            // Items are created from id and level, then their scales and durability are restored.
            Equipment equipment = Equipment.create(in.readByte(), in.readByte());
            equipment.bonusScale = in.readByte();
            equipment.hitScale = in.readByte();
            equipment.durability = in.readByte();
            Equipment.bag.addElement(equipment);
        }
        byte unitCount = in.readByte();
        for (byte i = 0; i < unitCount; i++) {
            byte unitType = in.readByte();
            byte faction = in.readByte();
            byte turn = in.readByte();
            short score = in.readShort();
            byte owner = in.readByte();
            byte food = in.readByte();
            short maxEnergy = in.readShort();
            short energy = in.readShort();
            short minX = in.readShort();
            byte[] stats = new byte[11];
            in.read(stats);
            byte pendingCardId = in.readByte();
            byte spriteFrame = in.readByte();
            byte flags = in.readByte();
            byte mode = in.readByte();
            byte tileX = in.readByte();
            byte tileY = in.readByte();
            byte moveLeft = in.readByte();
            byte actionPoints = in.readByte();
            byte armor = in.readByte();
            byte health = in.readByte();
            byte attackPower = in.readByte();
            // Each unit is created at its saved tile, and its fields are then overwritten with the
            // saved values.
            Unit unit = Unit.create(unitType, faction, owner, tileX, tileY);
            unit.turn = turn;
            unit.score = score;
            unit.energy = energy;
            unit.maxEnergy = maxEnergy;
            unit.food = food;
            unit.minX = minX;
            unit.stats = stats;
            unit.flags = flags;
            unit.mode = mode;
            unit.moveLeft = moveLeft;
            unit.actionPoints = actionPoints;
            unit.armor = armor;
            unit.health = health;
            unit.attackPower = attackPower;
            // A negative id means the unit carries no drop card.
            if (pendingCardId >= 0) {
                unit.pendingCard = Equipment.createDefault(pendingCardId);
            }
            if (spriteFrame != -1 && unit.sprite != null) {
                unit.sprite.effectType = spriteFrame;
            }
            byte cardCount = in.readByte();
            for (int j = 0; j < cardCount; j++) {
                Equipment card = Equipment.create(in.readByte(), in.readByte());
                card.bonusScale = in.readByte();
                card.hitScale = in.readByte();
                card.durability = in.readByte();
                unit.hand.addElement(card);
            }
            byte effectCount = in.readByte();
            for (int j = 0; j < effectCount; j++) {
                Skill skill = Skill.byId(in.readByte());
                if (skill != null) {
                    unit.effects.addElement(skill);
                }
            }
            byte pendingEffectCount = in.readByte();
            for (int j = 0; j < pendingEffectCount; j++) {
                Skill skill = Skill.byId(in.readByte());
                if (skill != null) {
                    unit.pendingEffects.addElement(skill);
                }
            }
            byte statusCount = in.readByte();
            for (int j = 0; j < statusCount; j++) {
                StatusEffect status = StatusEffect.create(in.readByte(), in.readByte());
                if (status != null) {
                    unit.statuses.addElement(status);
                }
            }
            // After loading, each unit looks up the card it can play.
            unit.findPlayableCard();
        }
        // World saves reload the scripts up to the saved count first. Every save then clears
        // scripts below that count.
        byte scriptCount = in.readByte();
        if (withoutMap) {
            EventScript.loadScripts(-1, scriptCount, true);
        }
        for (int i = 0; i < scriptCount; i++) {
            EventScript.scripts[i] = null;
        }
        EventScript.current = scriptCount;
        byte flagCount = in.readByte();
        if (flagCount > 0) {
            byte[] flags = new byte[flagCount];
            in.read(flags);
            for (int i = 0; i < flagCount; i++) {
                EventScript.setFlag(i, flags[i]);
            }
        }
        savedCount = in.readByte();
        byte savedLength = in.readByte();
        if (savedLength > 0) {
            savedData = new byte[savedLength];
            in.read(savedData);
        }
        in.close();
        // Battle saves also recentre on the saved cursor, sort units for drawing and start the
        // level music.
        if (withoutMap) {
            return;
        }
        moveCursorAndCenter(cursorCol, cursorRow);
        units = sortByScreenPosition(units);
        Layout.playMusic(getPanelType(), 0);
    }

    /**
     * Restores a save and shows the result. World saves clear scripts and re-enter the world.
     * Battle saves rebuild the view and load tile sprites only when coming from the title or a
     * different level; otherwise the current level's sprites are kept.
     */
    public final void loadFromBytes(byte[] data, boolean withoutMap) throws Exception {
        if (data == null) {
            return;
        }
        ItemListScreen2.activeSub = null;
        engine.setScene(this);
        busy = true;
        engine.repaintNow();
        if (withoutMap) {
            EventScript.clear();
            restoreState(data, true);
            enterWorld(false);
            redrawNeeded = true;
            actionPending = true;
        } else {
            inEvent = true;
            boolean wasPhase4 = phase == 4;
            byte oldMenuKind = menuKind;
            setupView();
            restoreState(data, false);
            if (wasPhase4 || oldMenuKind != menuKind) {
                loadMapSprites();
            }
            redrawNeeded = true;
        }
        inEvent = false;
        busy = false;
        if (!withoutMap) {
            // A restored battle starts in mode 0, the free cursor.
            mode = 0;
        }
        showPrompt();
    }

    public Sprite mainSprite;
    public Sprite2 animation;
    public Unit followedUnit;
    public Unit resultUnit;
    public Unit storedUnit;
    public Unit heldUnit;
    public Unit swapUnit;
    public Unit lastUnit;
    public Unit tempUnit;
    public Sprite2 effectAnim;
    public boolean locked = false;
    public boolean needsRefresh;
    public boolean cursorVisible;
    public byte difficulty;
    public int progress;
    public long lastTime;
    public Skill currentSkill;
    public byte stage;
    boolean quitAfterSave;
    public byte savedPhase;
    public int portraitHeight;
    public int linesPerPage;
    public int firstLine;
    public int lineHeight;
    public boolean tileChangeAllowed;
    public boolean checkTile;
    public int aiMoveStep;
    public boolean aiFinished;
    public MenuPanel messageBox;

    // 保存游戏：toSlot 为 false 时保存暂停数据，否则保存到指定存档位
    public final void saveGame(int slot, boolean toSlot) {
        try {
            // A quick save, toSlot false, is a battle save written to record 1. Slot saves go to
            // record slot + 2 as world saves and update the slot label.
            if (!toSlot) {
                defaultData = saveState(toSlot);
                Layout.writeRecord("jijia", 1, defaultData);
                defaultData = null;
            } else {
                Layout.writeRecord("jijia", slot + 2, saveState(toSlot));
                mapNames[slot] = buildSaveLabel();
                // Both saveData1 and saveData2 store stage, and saveData3 stores difficulty.
                saveData1[slot] = stage;
                saveData2[slot] = stage;
                saveData3[slot] = difficulty;
                ItemListScreen2.activeSub.setItemText(mapNames[slot]);
            }
            // Settings, slot labels included, are written again to record 0 on every save.
            Layout.writeRecord("jijia", 0, saveSettings());
            Screen.engine.setScene(this);
            // The current phase is kept while phase 17 shows the progress bar.
            savedPhase = phase;
            progress = 0;
            phase = 17;
            Screen.engine.clearKeys();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Progress grows by 10 per update and reaches 100 on the tenth update. The next update
     * restores the phase and the scene, and after a save-and-quit it shows the message asking the
     * player to close the game.
     */
    public final void updateSaving() {
        if (progress == 100) {
            phase = savedPhase;
            if (mode == 20) {
                Screen.engine.setScene(ItemListScreen2.activeSub);
            } else {
                Screen.engine.setScene(this);
            }
            progress = 0;
            if (quitAfterSave) {
                messageBox = createLabel(null, "\u8bf7\u6309\u786e\u5b9a\u952e\u5173\u95ed\u6e38\u620f\uff01", viewHeight, -1);
                messageBox.setSoftKey((byte) 0, true);
                messageBox.setSoftKey((byte) 1, false);
                Screen.engine.setScene(messageBox);
            }
            return;
        }
        progress += 10;
        if (progress >= 100) {
            progress = 100;
        }
    }

    /**
     * Draws the world map or the battle tiles as the background of overlay screens.
     */
    public final void paintMap(Graphics graphics) {
        if (mode == 20) {
            paintScreen(graphics);
        } else {
            drawTiles(graphics);
        }
    }

    public final void paintSaving(Graphics graphics) {
        paintMap(graphics);
        graphics.setFont(Layout.defaultFont);
        String title = Screen.getString(12);
        if (phase == 17) {
            title = Screen.getString(61);
        }
        // The bar is 100 pixels of progress inside a 104-pixel frame, centred under the title.
        int barX = screenWidth - 100 >> 1;
        int barY = centerY + 10;
        graphics.setColor(16777215);
        graphics.drawString(title, centerX, barY, 33);
        barY += 2;
        graphics.setColor(28364);
        graphics.fillRect(barX - 2, barY, 104, 8);
        graphics.setColor(15659249);
        graphics.fillRect(barX - 1, barY + 1, 102, 6);
        graphics.setColor(1848415);
        graphics.fillRect(barX, barY + 2, progress, 4);
    }

    // 开始显示对话文字，speaker 为空时不显示头像
    public final void startDialog(Unit speaker, String text) {
        // The first five updates show no text. Speakers play their animation and get a portrait,
        // whose height decides how many lines fit on a page.
        textDelay = 5;
        savedPhase = phase;
        if (speaker != null) {
            this.speaker = speaker;
            this.speaker.sprite.repeatCount = 1;
            this.speaker.sprite.playEffect(this.speaker, this.speaker.selectedCard, (byte) 3, true);
            this.speaker.sprite.pendingAction = 3;
            this.speaker.sprite.effectType = 1;
            this.speaker.sprite.offsetX = 0;
            this.speaker.sprite.offsetY = 0;
            this.speaker.sprite.frameDelay = 8;
            portrait = loadPortrait(speaker.getRank());
        }
        lineHeight = Layout.fontLineHeight;
        if (speaker != null) {
            if (portrait != null) {
                portraitHeight = portrait.height;
            } else {
                portraitHeight = speaker.sprite.getHeight();
            }
        } else {
            portraitHeight = 0;
        }
        // Lines per page is the height left above the portrait divided by the line height.
        linesPerPage = (screenHeight - portraitHeight) / lineHeight;
        textLines = Screen.wrapText(text, screenWidth, Layout.font);
        firstLine = 0;
        dialogTimer = 0;
        dialogDone = false;
        Screen.engine.clearKeys();
        setPhase((byte) 35);
    }

    /**
     * Waits for the speaker's animation, then counts updates. Every 118 updates the next page
     * shows, and after the last page the saved phase returns.
     */
    public final void updateDialog() {
        if (dialogDone) {
            setPhase(savedPhase);
            speaker = null;
            portrait = null;
            textLines = null;
            return;
        }
        boolean animating = false;
        if (speaker != null) {
            speaker.sprite.update();
            if (speaker.sprite.pendingAction != -1) {
                animating = true;
            }
        }
        if (animating) {
            return;
        }
        if (textDelay > 0) {
            textDelay--;
        }
        dialogTimer++;
        // 每页显示 118 帧后翻页
        if (dialogTimer == 118) {
            dialogTimer = 0;
            firstLine += linesPerPage;
            if (firstLine >= textLines.length) {
                dialogDone = true;
            }
        }
    }

    /**
     * Draws the dialogue over the map: speaker sprite and portrait, then up to linesPerPage lines
     * that fade in over 24 updates, stay until 84, fade out by 108 and stay hidden until the page
     * turns.
     */
    public final void paintInterlude(Graphics graphics) {
        paintMap(graphics);
        if (Screen.engine.scene != this) {
            return;
        }
        graphics.setFont(Layout.font);
        if (speaker != null) {
            speaker.sprite.draw(graphics, screenWidth - (speaker.sprite.getWidth() >> 1) - 5, screenHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (portrait != null) {
                portrait.drawAnchored(graphics, 0, screenHeight, 36);
            }
        }
        if (textDelay > 0) {
            return;
        }
        if (dialogTimer >= 108) {
            return;
        }
        // Short last pages are centred vertically: with 6 lines per page and 2 left, the text
        // starts two line heights down.
        int remaining = textLines.length - firstLine;
        int lineY = 0;
        if (remaining < linesPerPage) {
            lineY = (linesPerPage - remaining) * lineHeight >> 1;
        }
        for (int line = 0; line < linesPerPage; line++) {
            int color = 16777215;
            // 淡入
            if (dialogTimer < 24) {
                color = interpolateColor(0, color, dialogTimer, 24);
            }
            // 淡出
            if (dialogTimer >= 84 && dialogTimer < 108) {
                color = interpolateColor(color, 0, dialogTimer - 84, 24);
            }
            graphics.setColor(color);
            if (line + firstLine < textLines.length) {
                graphics.drawString(textLines[line + firstLine], centerX, lineY, 17);
            }
            lineY += lineHeight;
        }
    }

    /**
     * Creates an effect sprite at (x, y) and queues it, so it joins the animations at the end of
     * the current update.
     */
    public static final Sprite2 addEffect(Sprite2 source, int x, int y, int xAmplitude, int yAmplitude, int repeat,
            int delay, byte flags) {
        Sprite2 effect = Sprite2.createEffect(source, xAmplitude, yAmplitude, 0, repeat, delay, flags);
        effect.setOffset(x, y);
        effects.addElement(effect);
        return effect;
    }

    // 单位移动结束后的处理：地形变化、宝箱，以及全部行动完毕时结束回合
    public final void afterMove() {
        // Acts only for a side 0 unit. With checkTile set it opens treasure and changes the tile
        // under the unit. It then ends the side's turn once every visible side 0 unit is in mode
        // 2.
        if (focusTile != null && focusTile.owner == 0) {
            if (checkTile) {
                boolean canChange = true;
                // A cell whose tile value 0 is 1 changes only when tileChangeAllowed is set.
                if (Tile.getTileValue(focusTile.tileX, focusTile.tileY, (byte) 0) == 1 && !tileChangeAllowed) {
                    canChange = false;
                }
                if (canChange) {
                    if (openTreasure(focusTile)) {
                        for (int index = highlightCells.size() - 1; index >= 0; index--) {
                            byte[] pos;
                            if ((pos = (byte[]) highlightCells.elementAt(index))[0] == focusTile.tileX
                                    && pos[1] == focusTile.tileY) {
                                highlightCells.removeElementAt(index);
                            }
                        }
                    }
                    changeTile(focusTile.tileX, focusTile.tileY);
                }
            }
            // The side is done when no visible side 0 unit is outside mode 2.
            boolean allDone = true;
            int size = units.size();
            for (int index = 0; index < size; index++) {
                Unit unit;
                if ((unit = (Unit) units.elementAt(index)) != null && !unit.hasFlag((byte) 1) && unit.owner == 0
                        && unit.mode != 2) {
                    allDone = false;
                    break;
                }
            }
            if (allDone) {
                openMenu();
            }
        }
        tileChangeAllowed = false;
        checkTile = false;
        focusTile = null;
    }

    /**
     * Applies the tile change on every layer of the cell. The tile's first prop gives the kind: 1
     * adds a highlight cell, 2 makes the result true, 0 and 4 change nothing. The second prop
     * gives the new tile.
     */
    public final boolean changeTile(int x, int y) {
        boolean result = false;
        try {
            for (int layer = 0; layer < layerCount; layer++) {
                Tile tile;
                byte changeType;
                if ((tile = Tile.getTile(dataTable[layer][y][x])) != null && tile.props != null
                        && (changeType = tile.props[0]) != 0 && changeType != 4) {
                    if (changeType == 2) {
                        result = true;
                    }
                    if (changeType == 1) {
                        highlightCells.addElement(new byte[]{(byte) x, (byte) y});
                    }
                    byte newTile = tile.props[1];
                    // dataTable is indexed [layer][y][x], while unitGrid is indexed [x][y].
                    dataTable[layer][y][x] = newTile;
                }
            }
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries only the first event row at the unit's tile. Gold types 2 and 4 unpack bytes 3 to 6
     * most significant first, so 0, 0, 1, 44 gives 300. Item types 1 and 3 give item byte 3, or
     * show string 7 when it is negative. An opened row sets its bit in group 2.
     */
    public final boolean openTreasure(Unit unit) {
        if (eventData == null) {
            return false;
        }
        int index = 0;
        while (index < eventData.length) {
            byte type = eventData[index][0];
            byte x = eventData[index][1];
            byte y = eventData[index][2];
            if (unit.tileX != x || unit.tileY != y) {
                index++;
                continue;
            }
            // An event whose bit is already set is not opened again.
            if (isFlagClear(2, index)) {
                if (type == 2 || type == 4) {
                    int gold;
                    Unit.addGold(gold = (eventData[index][3] & 0xff) << 24 | (eventData[index][4] & 0xff) << 16
                            | (eventData[index][5] & 0xff) << 8 | eventData[index][6] & 0xff);
                    showEventDialog(Screen.getString(32), new StringBuffer().append(gold).append(Screen.getString(33)).toString(),
                            unit, null, 16776960, -1);
                    setFlag(2, index);
                    return true;
                }
                if (type == 1 || type == 3) {
                    byte itemId;
                    if ((itemId = eventData[index][3]) < 0) {
                        showEventDialog(null, Screen.getString(7), unit, null, 16776960, -1);
                        setFlag(2, index);
                        return true;
                    }
                    if (giveItem(unit, Equipment.createDefault(itemId))) {
                        setFlag(2, index);
                        return true;
                    }
                }
            }
            // Rows after the first match are not checked.
            break;
        }
        return false;
    }

    /**
     * Puts the item into the bag and queues a notice anchored to the unit. A full bag shows a
     * warning instead and returns false.
     */
    public final boolean giveItem(Unit unit, Equipment item) {
        if (unit != null && item != null) {
            if (Equipment.addToBag(item)) {
                showEventDialog(Screen.getString(32), item.item.name, unit, Unit.getCardIcon(item), 16776960, -1);
                return true;
            }
            showEventDialog(null, Screen.formatString(42, Screen.getString(38)), unit, Unit.getCardIcon(item), 16776960, -1);
            return false;
        }
        return false;
    }

    /**
     * Sets bit `bit` of group `group`. An int group holds 32 bits.
     */
    public final void setFlag(int group, int bit) {
        actedFlags[group] |= 1 << bit;
    }

    public final boolean isFlagClear(int group, int bit) {
        if ((actedFlags[group] & 1 << bit) == 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the camera already sits where it would when following the centre of this tile.
     */
    public final boolean isCenteredOnTile(int tileX, int tileY) {
        return isCenteredOn(tileX * 24 + 12, tileY * 24 + 12);
    }

    public final boolean isCenteredOn(int pixelX, int pixelY) {
        if (cameraX == scrollXFor(pixelX) && cameraY == scrollYFor(pixelY)) {
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor at once and jumps the camera to centre on the tile, without a scroll.
     */
    public final void moveCursorAndCenter(int tileX, int tileY) {
        setCursor(tileX, tileY);
        centerOn(tileX * 24 + 12, tileY * 24 + 12);
    }

    public final void centerOn(int pixelX, int pixelY) {
        cameraX = scrollXFor(pixelX);
        cameraY = scrollYFor(pixelY);
    }

    /**
     * Moves the cursor to a tile at once, with no slide, and looks up the unit there.
     */
    public final void setCursor(int cursorTileX, int cursorTileY) {
        this.cursorCol = cursorTileX;
        this.cursorRow = cursorTileY;
        cursorActor.setOffset(cursorTileX * 24, cursorTileY * 24);
        selectedUnit = unitAt(this.cursorCol, this.cursorRow);
    }

    // 镜头跟随光标或被跟随的单位
    public final void updateCamera() {
        // The camera follows followedUnit when it is set, otherwise the cursor.
        if (followedUnit == null) {
            scrollToward(cursorActor.offsetX + 12, cursorActor.offsetY + 12);
            return;
        }
        scrollToward(followedUnit.sprite.offsetX + 12, followedUnit.sprite.offsetY + 12);
    }

    // 每次移动剩余距离的一半，步长限制在 gridStep 与 gridSize 之间
    private void scrollToward(int pixelX, int pixelY) {
        cameraSettled = true;
        // The targets are clamped by scrollXFor and scrollYFor. cameraSettled stays true only if
        // both axes were already on target at this call.
        int targetX = scrollXFor(pixelX);
        int targetY = scrollYFor(pixelY);
        int dx = targetX - cameraX;
        int dy = targetY - cameraY;
        // A distance of 30 gives a step of 12, because 15 is capped by gridSize, and a distance of
        // 1 gives a step of 1.
        if (dx != 0) {
            int step = dx / 2;
            if (dx < 0) {
                if (step > -gridStep) {
                    step = -gridStep;
                } else if (step < -gridSize) {
                    step = -gridSize;
                }
            } else if (step < gridStep) {
                step = gridStep;
            } else if (step > gridSize) {
                step = gridSize;
            }
            cameraX += step;
            cameraSettled = false;
        }
        if (dy != 0) {
            int step = dy / 2;
            if (dy < 0) {
                if (step > -gridStep) {
                    step = -gridStep;
                } else if (step < -gridSize) {
                    step = -gridSize;
                }
            } else if (step < gridStep) {
                step = gridStep;
            } else if (step > gridSize) {
                step = gridSize;
            }
            cameraY += step;
            cameraSettled = false;
        }
    }

    // 计算使 pixelX 对准 halfWidth 的地图横向偏移，并限制在地图范围内；地图较窄时居中
    public final int scrollXFor(int pixelX) {
        int result;
        if (mapPixelWidth > viewWidth) {
            // The offset is the map shift, so it ranges from viewWidth - mapPixelWidth up to 0.
            // With a 240 px view, a 480 px map, halfWidth 120 and pixelX 300, the result is -180.
            if ((result = halfWidth - pixelX) > 0) {
                result = 0;
            } else if (result < viewWidth - mapPixelWidth) {
                result = viewWidth - mapPixelWidth;
            }
        } else {
            result = (viewWidth - mapPixelWidth) / 2;
        }
        return result;
    }

    /**
     * Same clamping as scrollXFor, for rows and the view height.
     */
    public final int scrollYFor(int pixelY) {
        int result;
        if (mapPixelHeight > viewHeight) {
            if ((result = halfHeight - pixelY) > 0) {
                result = 0;
            } else if (result < viewHeight - mapPixelHeight) {
                result = viewHeight - mapPixelHeight;
            }
        } else {
            result = (viewHeight - mapPixelHeight) / 2;
        }
        return result;
    }

    /**
     * While planAiTurn's unitGrid exists the lookup is direct, and tiles outside the map give
     * null. Otherwise the method scans units, skipping hidden ones.
     */
    public final Unit unitAt(int tileX, int tileY) {
        if (unitGrid != null) {
            if (tileX >= 0 && tileX < mapCols) {
                if (tileY >= 0 && tileY < mapRows) {
                    return unitGrid[tileX][tileY];
                }
                return null;
            }
            return null;
        }
        int size = units.size();
        for (int index = 0; index < size; index++) {
            Unit unit;
            byte x;
            byte y;
            // A moving unit (mode 1) counts as standing on its destination tile.
            if ((unit = (Unit) units.elementAt(index)).mode == 1) {
                x = unit.targetX;
                y = unit.targetY;
            } else {
                x = unit.tileX;
                y = unit.tileY;
            }
            if (tileX == x && tileY == y && !unit.hasFlag((byte) 1)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * First unit whose getKind equals id. The leader is looked up with id 0.
     */
    public final Unit findUnit(byte id) {
        int size = units.size();
        for (int index = 0; index < size; index++) {
            Unit unit;
            if ((unit = (Unit) units.elementAt(index)).getKind() == id) {
                return unit;
            }
        }
        return null;
    }

    // 参数为 -1 时不作为筛选条件
    public final int countUnits(int classId, int status, byte side) {
        // Hidden units are not counted.
        int count = 0;
        int size = units.size();
        for (int index = 0; index < size; index++) {
            Unit unit;
            if (!(unit = (Unit) units.elementAt(index)).hasFlag((byte) 1)
                    && (classId == -1 || unit.unitType.category == classId) && (status == -1 || status == unit.mode)
                    && (side == -1 || unit.owner == side)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same filters as countUnits. On the world map hidden units are included.
     */
    public final Unit[] listUnits(int classId, int status, byte side) {
        Vector vector = new Vector<>();
        int size = units.size();
        for (int index = 0; index < size; index++) {
            Unit unit = (Unit) units.elementAt(index);
            if ((mode == 20 || !unit.hasFlag((byte) 1)) && (classId == -1 || unit.unitType.category == classId)
                    && (status == -1 || status == unit.mode) && (side == -1 || unit.owner == side)) {
                vector.addElement(unit);
            }
        }
        Unit[] result = new Unit[vector.size()];
        vector.copyInto(result);
        return result;
    }

    /**
     * Like listUnits, but side matches by alliance, and hidden units are left out even on the
     * world map.
     */
    public final Unit[] listAllied(int classId, int status, byte side) {
        Vector vector = new Vector<>();
        int size = units.size();
        for (int index = 0; index < size; index++) {
            Unit unit;
            if (!(unit = (Unit) units.elementAt(index)).hasFlag((byte) 1)
                    && (classId == -1 || unit.unitType.category == classId) && (status == -1 || status == unit.mode)
                    && (side == -1 || sideAlliance[unit.owner] == sideAlliance[side])) {
                vector.addElement(unit);
            }
        }
        Unit[] result = new Unit[vector.size()];
        vector.copyInto(result);
        return result;
    }

    // 电脑回合的逐步处理
    public final void updateAi() {
        // Advances the current computer unit one step per update. When the queue is empty, the
        // side's turn ends through openMenu.
        if (mode == 20) {
            return;
        }
        // Step 4 runs once the unit has stopped. With no target it uses a pending item or just
        // ends. Otherwise it marks the action range and points the cursor at the target.
        if (aiState == 4) {
            if (aiAttackTarget == null && aiSkillTarget == null) {
                if (pendingShot != null) {
                    Unit.useCard(activeUnit, pendingShot, false);
                    pendingShot = null;
                    activeUnit.markSelected();
                    lastTime = frameTime;
                    aiState = 6;
                } else {
                    aiState = 0;
                }
                activeUnit.markSelected();
                activeUnit = null;
                return;
            }
            // If the selected card has value 10, step 8 below redraws the range before step 5 acts.
            aiState = 5;
            if (aiSkillTarget != null) {
                byte areaX = currentSkill.speed;
                byte areaY;
                if ((areaY = currentSkill.level) != 99) {
                    activeUnit.markRange(cfgA, activeUnit.tileX, activeUnit.tileY, areaX, areaY, null);
                }
            } else {
                if (Unit.getCardValue(activeUnit.selectedCard, 10) != 0) {
                    aiState = 8;
                }
                activeUnit.markRange(cfgA, activeUnit.tileX, activeUnit.tileY, -1, -1, null);
            }
            this.cursorActor.setSequence(actionBuffer[1]);
            if (aiAttackTarget != null) {
                setCursor(aiAttackTarget.tileX, aiAttackTarget.tileY);
            } else {
                setCursor(aiSkillTarget.tileX, aiSkillTarget.tileY);
            }
            cursorVisible = true;
            needsRefresh = true;
            lastTime = frameTime;
            return;
        }
        // Step 5 waits 500 of frameTime, ten updates. An attack then offers the player a counter
        // choice when there is one and triggers it. A skill is paid for and queued as an order of
        // kind 7.
        if (aiState == 5) {
            if (frameTime - lastTime >= 500L) {
                if (aiAttackTarget != null) {
                    // Area cards and targets in mode 4 get no counter choice.
                    if (aiAttackTarget.mode != 4 && Unit.getCardValue(activeUnit.selectedCard, 10) == 0) {
                        if (getCounterCards(aiAttackTarget, activeUnit).size() > 1) {
                            openMenu(aiAttackTarget, this, (byte) 4);
                        } else {
                            aiAttackTarget.selectedCard = null;
                        }
                    }
                    triggerEventAt(activeUnit, aiAttackTarget);
                    lastTime = frameTime;
                    aiState = 6;
                } else if (aiSkillTarget != null) {
                    resultUnit = null;
                    aiState = 7;
                    // The skill is queued as a ScriptEvent. Step 7 then waits until no ScriptEvent
                    // is pending.
                    Unit.setSecondary(activeUnit, activeUnit.food - currentSkill.apCost);
                    ScriptEvent event = new ScriptEvent();
                    event.type = -99;
                    UnitOrder order = new UnitOrder((byte) 7);
                    order.leader = activeUnit;
                    order.target = aiSkillTarget;
                    order.skill = currentSkill;
                    event.order = order;
                    ScriptEvent.pendingQueue.addElement(event);
                    aiSkillTarget = null;
                    this.cursorActor.setSequence(actionBuffer[0]);
                }
                cursorVisible = false;
                return;
            }
        } else if (aiState == 8) {
            if (frameTime - lastTime >= 500L) {
                fillGrid(cfgA, 0);
                activeUnit.markRange(cfgA, aiAttackTarget.tileX, aiAttackTarget.tileY, -1, -1,
                        activeUnit.selectedCard);
                lastTime = frameTime;
                aiState = 5;
                return;
            }
        } else if (aiState == 7) {
            if (ScriptEvent.hasPending()) {
                return;
            }
            if (resultUnit == null) {
                aiState = 0;
                mode = 0;
                return;
            }
        } else if (aiState == 6) {
            if (ScriptEvent.hasPending()) {
                lastTime = frameTime;
                return;
            }
            if (frameTime - lastTime >= 300L) {
                aiAttackTarget = null;
                aiState = 0;
                mode = 0;
                return;
            }
        } else {
            // Step 2 does nothing while the unit walks; update's mode 2 branch takes over.
            if (aiState == 2) {
                return;
            }
            // Step 3 plays the move in stages: wait until the camera is on the unit, after 100
            // decide whether it moves, after 200 jump the cursor to the goal, after another 200
            // send the unit along its route and pay the distance in food.
            if (aiState == 3) {
                if (aiMoveStep == 0) {
                    if (isCenteredOnTile(activeUnit.tileX, activeUnit.tileY)) {
                        aiMoveStep = 1;
                        lastTime = frameTime;
                        return;
                    }
                } else if (aiMoveStep == 1) {
                    if (frameTime - lastTime >= 100L) {
                        if (aiTargetX == activeUnit.tileX && aiTargetY == activeUnit.tileY) {
                            aiMoveStep = 3;
                        } else {
                            cursorVisible = true;
                            aiMoveStep = 2;
                        }
                        lastTime = frameTime;
                        return;
                    }
                } else if (aiMoveStep == 2) {
                    if (frameTime - lastTime >= 200L) {
                        cursorCol = aiTargetX;
                        cursorRow = aiTargetY;
                        this.cursorActor.setOffset(aiTargetX * 24, aiTargetY * 24);
                        aiMoveStep = 3;
                        lastTime = frameTime;
                        return;
                    }
                } else if (aiMoveStep == 3 && frameTime - lastTime >= 200L) {
                    Vector path = activeUnit.findRoute(cursorCol, cursorRow, true);
                    ScriptEvent.enqueue(activeUnit, path, (byte) 0);
                    int distance = Math.abs(cursorCol - activeUnit.tileX) + Math.abs(cursorRow - activeUnit.tileY);
                    Unit.setSecondary(activeUnit, activeUnit.food - distance);
                    cursorVisible = false;
                    aiState = 2;
                    aiMoveStep = 0;
                    mode = 2;
                }
                return;
            }
            // Units hidden since they were queued are dropped from the queue.
            for (int index = aiQueue.size() - 1; index >= 0; index--) {
                Unit unit;
                if ((unit = (Unit) aiQueue.elementAt(index)) != null && unit.hasFlag((byte) 1)) {
                    aiQueue.removeElement(unit);
                }
            }
            // With the queue empty, unitGrid is cleared so that unitAt scans the unit list again.
            if (aiQueue.size() == 0) {
                ownUnits = null;
                foeUnits = null;
                aiQueue = null;
                aiAttackTarget = null;
                aiSkillTarget = null;
                targetScores = null;
                unitGrid = null;
                aiFinished = true;
                openMenu();
                return;
            }
            Unit current;
            // planAiTurn keeps working on the same unit across updates while aiCurrent is set. The
            // unit leaves the queue only once aiCurrent is null after the call.
            if ((current = this.aiCurrent) == null) {
                current = (Unit) aiQueue.elementAt(0);
            }
            try {
                planAiTurn(current);
            } catch (Exception e) {}
            if (this.aiCurrent == null) {
                aiQueue.removeElement(current);
            }
        }
    }

    public SpriteAnimation actorAnim;
    public SpriteAnimation fieldOverlay;
    public SpriteAnimation panelGfx;
    public Unit focusedUnit;
    public Unit scoringUnit;
    public int frameCounter;
    public Unit[] candidateTargets;
    public boolean aiActive;
    public boolean aiMoveDone;
    public Skill chosenSpell;
    public Equipment chosenSkill;
    public Unit[][] lastUnitGrid;
    public int aiQueueIndex;
    public int bestTargetScore;
    public int goalX;
    public int goalY;
    public byte cursorTileX;
    public byte cursorTileY;
    public boolean scrollRequested;
    public int scrollTargetX;
    public int scrollTargetY;

    // Chooses the destination tile and action for a computer-controlled unit.
    public final void planAiTurn(Unit activeUnit) {
        // update's mode-2 branch reads the moving unit as selectedUnit2 and hands it to
        // startMenuFor, whose AI branch starts step 4.
        this.selectedUnit2 = this.activeUnit = activeUnit;
        // Each plan starts from the reachable tiles of this unit.
        aiActive = true;
        fillGrid(cfgA, 0);
        this.activeUnit.markReach(cfgA);
        aiMoveDone = false;
        // The grid is rebuilt each plan from units without flag 1.
        unitGrid = null;
        unitGrid = new Unit[mapCols][mapRows];
        int size = units.size();
        for (int i = 0; i < size; i++) {
            Unit other;
            if (!(other = (Unit) units.elementAt(i)).hasFlag((byte) 1)) {
                byte x = other.tileX;
                byte y = other.tileY;
                unitGrid[x][y] = other;
            }
        }
        lastUnitGrid = unitGrid;
        // The units it plans around are its own alliance and one other side: side 0 when the
        // current side is 2, otherwise side 2.
        ownUnits = listAllied(-1, -1, currentSide);
        foeUnits = listAllied(-1, -1, currentSide == 2 ? (byte) 0 : (byte) 2);
        int count = 0;
        // columns: tile x, tile y, score, distance, penalty
        targetScores = new int[foeUnits.length + ownUnits.length][5];
        // The nearest-distance trackers start at 10000.
        bestTargetScore = 0;
        int nearestFoe = 10000;
        int nearestAlly = 10000;
        int nearest = 10000;
        goalX = -1;
        goalY = -1;
        int hasSupportSpell = 0;
        // A unit with any skill of positive power plans as a supporter and aims for the lowest
        // final score, not the highest.
        for (int i = 0; i < activeUnit.effects.size(); i++) {
            Skill spell;
            if ((spell = (Skill) activeUnit.effects.elementAt(i)).power > 0) {
                hasSupportSpell = 1;
                break;
            }
        }
        // Foes score twice their own calcScore. Allies score the damage threatening them. Entries
        // scoring 0 or less get -6666 and are skipped.
        for (int i = 0; i < ownUnits.length + foeUnits.length; i++) {
            Unit target;
            if (i >= ownUnits.length) {
                if ((target = foeUnits[i - ownUnits.length]) != null) {
                    targetScores[count][2] += Unit.calcScore(target, target.tileX, target.tileY, null) * 2;
                }
            } else {
                target = ownUnits[i];
            }
            if (target != null) {
                targetScores[count][0] = target.tileX;
                targetScores[count][1] = target.tileY;
                // An ally scores by the damage expected from the units findUnitsInRange returns
                // around it at 1 to 3, ignoring units in mode 4.
                if (sideAlliance[target.owner] == sideAlliance[currentSide]) {
                    Unit[] threats = findUnitsInRange(target, 1, 3, (byte) 0, null);
                    for (int j = 0; j < threats.length; j++) {
                        if (threats[j].mode != 4) {
                            targetScores[count][2] += Unit.calcScore(threats[j], threats[j].tileX, threats[j].tileY, target);
                        }
                    }
                }
                // The penalty column is the target's own calcScore plus the damage already
                // assigned to it this turn.
                if (targetScores[count][2] > 0) {
                    targetScores[count][4] += Unit.calcScore(target, target.tileX, target.tileY, null);
                    targetScores[count][4] += target.cost;
                    if (targetScores[count][2] > bestTargetScore) {
                        bestTargetScore = targetScores[count][2];
                    }
                    // Distances below 1 count as 1, so the division below never divides by zero.
                    targetScores[count][3] = Math.abs(target.tileX - activeUnit.tileX) + Math.abs(target.tileY - activeUnit.tileY);
                    if (targetScores[count][3] < 1) {
                        targetScores[count][3] = 1;
                    }
                    if (targetScores[count][3] < nearest) {
                        nearest = targetScores[count][3];
                    }
                    if (sideAlliance[target.owner] == sideAlliance[activeUnit.owner]) {
                        if (targetScores[count][3] < nearestAlly) {
                            nearestAlly = targetScores[count][3];
                        }
                    } else if (targetScores[count][3] < nearestFoe) {
                        nearestFoe = targetScores[count][3];
                    }
                } else {
                    targetScores[count][2] = -6666;
                }
            } else {
                targetScores[count][2] = -6666;
            }
            count++;
        }
        int best = -1;
        int highest = -6666;
        int lowest = 10000;
        for (int i = 0; i < count; i++) {
            if (targetScores[i][2] > -6666) {
                if (targetScores[i][2] > 0) {
                    if (hasSupportSpell != 0) {
                        // Without a support skill the score is scaled by nearest/distance, so the
                        // nearest target keeps its full score. With nearest 2, distance 5 and
                        // score 200 that gives 80. A supporter scales by (distance -
                        // nearest)/distance instead, giving 120 here and 0 for the nearest target.
                        targetScores[i][2] = targetScores[i][2] * (targetScores[i][3] - nearest) / targetScores[i][3];
                    } else {
                        targetScores[i][2] = targetScores[i][2] * nearest / targetScores[i][3];
                    }
                }
                targetScores[i][2] -= targetScores[i][4];
                if (hasSupportSpell == 0) {
                    if (targetScores[i][2] > highest) {
                        highest = targetScores[i][2];
                        best = i;
                    }
                } else if (targetScores[i][2] < lowest) {
                    lowest = targetScores[i][2];
                    best = i;
                }
            }
        }
        // The chosen target's tile becomes the goal, and distanceMap is filled from it within the
        // unit's food.
        if (best != -1) {
            int threat = Unit.calcScore(activeUnit, activeUnit.tileX, activeUnit.tileY, null);
            if (best < ownUnits.length) {
                // The chosen target's cost grows by this unit's damage. That raises its
                // penalty for later AI units of this side and spreads them across targets.
                // advanceSide resets it to 0.
                ownUnits[best].cost += threat;
            } else {
                foeUnits[best - ownUnits.length].cost += threat;
            }
            goalX = targetScores[best][0];
            goalY = targetScores[best][1];
            fillGrid(distanceMap, 0);
            Unit.floodFill(distanceMap, goalX, goalY, 10, -1, activeUnit.faction.kind, currentSide, false, activeUnit.food);
        }
        int bestScore = -10000;
        int skillIndex = 0;
        int chosenSkillIndex = -1;
        aiTargetX = activeUnit.tileX;
        aiTargetY = activeUnit.tileY;
        // Empty reloadable cards are refilled at 2 food each before planning, stopping when food
        // drops below 2.
        for (int i = 0; i < activeUnit.hand.size(); i++) {
            Equipment skill;
            if ((skill = (Equipment) activeUnit.hand.elementAt(i)).isUsable() && skill.durability <= 0) {
                Unit.setSecondary(activeUnit, activeUnit.food - 2);
                skill.reduceDurability(0, true);
                if (activeUnit.food < 2) {
                    break;
                }
            }
        }
        // startPoints is the real budget. The searches below overwrite food with what would
        // remain after walking to each tile, by Manhattan distance.
        byte startPoints = activeUnit.food;
        int spellsTried = 0;
        int canCast = 1;
        if (StatusEffect.hasAbility(activeUnit, 14)) {
            canCast = 0;
        }
        int canUseSkills = 1;
        if (StatusEffect.hasAbility(activeUnit, 15)) {
            canUseSkills = 0;
        }
        int rooted = 0;
        if (StatusEffect.hasAbility(activeUnit, 6)) {
            rooted = 1;
        }
        // Only the first affordable skill with positive power is tried, at every reachable tile,
        // on wounded allies other than the unit itself. Skill level 99 reaches every ally.
        if (canCast != 0) {
            for (int i = 0; i < activeUnit.effects.size(); i++) {
                Skill spell = (Skill) activeUnit.effects.elementAt(i);
                if (activeUnit.food >= spell.apCost && spell.power > 0 && spellsTried < 1) {
                    spellsTried++;
                    int rows = cfgA.length;
                    for (int y = 0; y < rows; y++) {
                        int cols = cfgA[y].length;
                        for (int x = 0; x < cols; x++) {
                            Unit occupant;
                            // A candidate tile is reachable and either empty or the unit's own.
                            // attackPower 2 considers only the current tile.
                            if (cfgA[y][x] > 0 && ((occupant = unitAt(x, y)) == null || occupant == activeUnit)
                                    && (activeUnit.attackPower != 2 || occupant == activeUnit)) {
                                Unit.setSecondary(activeUnit, startPoints - (Math.abs(x - activeUnit.tileX) + Math.abs(y - activeUnit.tileY)));
                                if (activeUnit.food >= spell.apCost) {
                                    byte rangeMin = spell.speed;
                                    byte rangeMax;
                                    if ((rangeMax = spell.level) == 99) {
                                        candidateTargets = ownUnits;
                                    } else {
                                        candidateTargets = activeUnit.collectTargets(null, x, y, rangeMin, rangeMax, (byte) 2);
                                    }
                                    if (candidateTargets != null) {
                                        for (int j = 0; j < candidateTargets.length; j++) {
                                            int score;
                                            if (candidateTargets[j] != activeUnit && candidateTargets[j].energy != candidateTargets[j].maxEnergy
                                                    && (score = scorePosition(activeUnit, null, x, y, null, candidateTargets[j], spell)) > bestScore) {
                                                aiAttackTarget = null;
                                                aiSkillTarget = candidateTargets[j];
                                                chosenSpell = spell;
                                                bestScore = score;
                                                aiTargetX = x;
                                                aiTargetY = y;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        activeUnit.food = startPoints;
        // Up to the first four cards are tried at each reachable tile, as an attack, a self-heal
        // and a plain move. Each option replaces the stored best only with a strictly higher
        // score, so earlier options win ties.
        while (skillIndex < activeUnit.hand.size() && skillIndex < 4) {
            Equipment skill = (Equipment) activeUnit.hand.elementAt(skillIndex);
            int index = skillIndex;
            skillIndex++;
            Equipment attackSkill = skill;
            Equipment healSkill = null;
            if (Unit.canUse(activeUnit, skill, (byte) 0)) {
                healSkill = skill;
            }
            // A card unusable in mode 3, or blocked by ability 15 or an empty magazine, is not
            // tried as an attack.
            if (!Unit.canUse(activeUnit, skill, (byte) 3)) {
                attackSkill = null;
            }
            if (canUseSkills == 0) {
                attackSkill = null;
            }
            if (skill.isUsable() && skill.durability <= 0) {
                attackSkill = null;
            }
            int rows = cfgA.length;
            for (int y = 0; y < rows; y++) {
                int cols = cfgA[y].length;
                for (int x = 0; x < cols; x++) {
                    Unit occupant;
                    if (cfgA[y][x] > 0 && ((occupant = unitAt(x, y)) == null || occupant == activeUnit) && (activeUnit.attackPower != 2 || occupant == activeUnit)) {
                        Unit.setSecondary(activeUnit, startPoints - (Math.abs(x - activeUnit.tileX) + Math.abs(y - activeUnit.tileY)));
                        int allowed = 1;
                        // A unit with ability 6 attacks only from its own tile. A card whose value
                        // 9 is 1 needs ability 5 to fire after moving.
                        if (rooted != 0) {
                            if (occupant != activeUnit) {
                                allowed = 0;
                            }
                        } else if (Unit.getCardValue(attackSkill, 9) == 1 && !StatusEffect.hasAbility(activeUnit, 5) && occupant != activeUnit) {
                            allowed = 0;
                        }
                        if (attackSkill != null && activeUnit.food >= attackSkill.item.subtype && allowed != 0) {
                            activeUnit.selectedCard = attackSkill;
                            Unit[] targets = activeUnit.collectTargets(attackSkill, x, y, Unit.getCardValue(attackSkill, 4), Unit.getCardValue(attackSkill, 5), (byte) 0);
                            for (int j = 0; j < targets.length; j++) {
                                int score;
                                if ((score = scorePosition(activeUnit, attackSkill, x, y, targets[j], null, null)) > bestScore) {
                                    aiSkillTarget = null;
                                    aiAttackTarget = targets[j];
                                    bestScore = score;
                                    chosenSkillIndex = index;
                                    aiTargetX = x;
                                    aiTargetY = y;
                                }
                            }
                        }
                        int healScore;
                        // Self-heal is tried only with a card whose flag 2 is positive, enough
                        // food and missing energy.
                        if (healSkill != null && activeUnit.food >= healSkill.item.subtype && Unit.getCardFlag(healSkill, 2) > 0 && activeUnit.energy != activeUnit.maxEnergy
                                && (healScore = scorePosition(activeUnit, healSkill, x, y, null, null, null)) > bestScore) {
                            aiAttackTarget = null;
                            aiSkillTarget = null;
                            chosenSkill = healSkill;
                            bestScore = healScore;
                            aiTargetX = x;
                            aiTargetY = y;
                        }
                        int moveScore;
                        // The plain move score uses the attack card, so a card with area value
                        // still counts toward the score.
                        if ((moveScore = scorePosition(activeUnit, attackSkill, x, y, null, null, null)) > bestScore) {
                            aiAttackTarget = null;
                            aiSkillTarget = null;
                            bestScore = moveScore;
                            aiTargetX = x;
                            aiTargetY = y;
                        }
                    }
                }
            }
        }
        activeUnit.food = startPoints;
        // attackPower 1 holds its tile until it finds a target. Finding one switches it to mode 0 for
        // good.
        if (activeUnit.attackPower == 1) {
            if (aiAttackTarget == null && aiSkillTarget == null) {
                aiTargetX = activeUnit.tileX;
                aiTargetY = activeUnit.tileY;
            } else {
                activeUnit.attackPower = 0;
            }
        }
        // The winning attack card becomes the unit's selected card.
        if (chosenSkillIndex != -1) {
            activeUnit.selectCard((Equipment) activeUnit.hand.elementAt(chosenSkillIndex));
        }
        aiCurrent = null;
        Unit occupant;
        // If the chosen tile holds another unit, that unit is planned and moved first, and this
        // unit stays queued for a later plan.
        if ((occupant = unitAt(aiTargetX, aiTargetY)) != null && occupant != activeUnit) {
            aiCurrent = occupant;
            aiState = 0;
            return;
        }
        // Within 6 tiles the cursor jumps without moving the camera. Farther away the camera
        // centres on the unit.
        int distanceX = Math.abs(activeUnit.tileX - cursorCol);
        int distanceY = Math.abs(activeUnit.tileY - cursorRow);
        if (distanceX < 6 && distanceY < 6) {
            setCursor(activeUnit.tileX, activeUnit.tileY);
        } else {
            moveCursorAndCenter(activeUnit.tileX, activeUnit.tileY);
        }
        focusedUnit = activeUnit;
        aiState = 3;
    }

    // Rates standing on (x, y) for the AI, optionally using a skill on a target or a spell on an ally.
    public final int scorePosition(Unit unit, Equipment skill, int x, int y, Unit target, Unit healTarget, Skill spell) {
        // A tile reached by the goal flood scores 100 plus 10 per step value, so a value of 4
        // gives 140. Other tiles score by how much closer they are to the goal, scaled by
        // stats[2], plus 20 on terrain attribute 1 or less.
        int score = 0;
        if (goalX != -1) {
            if (distanceMap[y][x] > 0) {
                score = 0 + (100 + 10 * distanceMap[y][x]);
            } else {
                int fromDistance = Math.abs(goalX - unit.tileX) + Math.abs(goalY - unit.tileY);
                int toDistance = Math.abs(goalX - x) + Math.abs(goalY - y);
                if (unit.stats[2] > 0) {
                    score = 0 + 100 * (fromDistance - toDistance) / unit.stats[2];
                }
                if (Tile.getTileAttribute(unit.faction.kind, x, y) <= 1) {
                    score += 20;
                }
            }
        }
        // Scoring a target also leaves its selectedCard on the first card it could counter with
        // from this tile.
        if (target != null) {
            if (target.mode != 4) {
                int canCounter = 0;
                for (int i = 0; i < target.hand.size(); i++) {
                    Equipment counterSkill = (Equipment) target.hand.elementAt(i);
                    if (Unit.canUse(target, counterSkill, (byte) 3)) {
                        target.selectedCard = counterSkill;
                        if (target.canAttack(counterSkill, unit, x, y, false)) {
                            canCounter = 1;
                            break;
                        }
                    }
                }
                // A target that cannot counter from here adds twice this unit's calcScore.
                // Otherwise it adds calcScore plus the margin over the target's own calcScore,
                // never below zero.
                if (canCounter == 0) {
                    score += Unit.calcScore(unit, x, y, target) * 2;
                } else {
                    int margin;
                    if ((margin = Unit.calcScore(unit, x, y, target) - Unit.calcScore(target, x, y, unit)) < 0) {
                        margin = 0;
                    }
                    score += margin + Unit.calcScore(unit, x, y, target);
                }
                if (skill != null) {
                    score += Unit.getCardValue(skill, 0) * Unit.getCardValue(skill, 1) * Unit.getCardValue(skill, 2) / 100;
                }
                // Each unit in the blast adds 300 if it is an enemy and subtracts 1000 if it is an
                // ally.
                if (Unit.getCardValue(skill, 10) != 0) {
                    scoringUnit = unit;
                    int filter = 4;
                    if (StatusEffect.hasAbility(scoringUnit, 0)) {
                        filter = 2;
                    }
                    Unit[] nearby;
                    if ((nearby = findUnitsInRange(target, -1, -1, (byte) filter, skill)) != null) {
                        for (int i = 0; i < nearby.length; i++) {
                            if (sideAlliance[nearby[i].owner] != sideAlliance[unit.owner]) {
                                score += 300;
                            } else {
                                score -= 1000;
                            }
                        }
                    }
                }
            } else {
                // Targets in mode 4 cost 250 points.
                score -= 250;
            }
        }
        if (healTarget != null) {
            // A category 5 heal target gets 600 extra on top of 200 plus 5 per missing hit point.
            if (healTarget.unitType.category == 5) {
                score += 600;
            }
            score += 200 + (healTarget.maxEnergy - healTarget.energy) * 5;
        }
        int healAmount;
        // A heal card adds 40 plus the missing energy, and 5000 more when the missing energy is at
        // least ten times card flag 2.
        if (skill != null && (healAmount = Unit.getCardFlag(skill, 2) * 10) > 0) {
            int missing;
            if ((missing = unit.maxEnergy - unit.energy) >= healAmount) {
                score += 5000;
            }
            score += 40 + missing;
        }
        // Terrain adds its range times 32 and its cost times 2. Healing terrain also adds the
        // unit's missing energy.
        int total = score + (Tile.getTileRange(x, y) << 5) + (Tile.getTileCost(x, y) << 1);
        if (unit.energy < unit.maxEnergy && Tile.getTileLevel(x, y) > 0) {
            total += unit.maxEnergy - unit.energy;
        }
        if (distanceMap[y][x] > 0) {
            int steps = distanceMap[y][x];
            // Steps are capped at 10 - (stats[2] + 1) / 2. With stats[2] 5 the cap is 7, so 10
            // steps add 150 and 3 steps add 92.
            int cap = 10 - (unit.stats[2] + 1) / 2;
            if (steps > cap) {
                steps = cap;
            }
            total += 50 + 100 * steps / cap;
        } else if (goalX != -1) {
            int fromDistance = Math.abs(goalX - unit.tileX) + Math.abs(goalY - unit.tileY);
            int toDistance = Math.abs(goalX - x) + Math.abs(goalY - y);
            if (unit.stats[2] > 0) {
                total += 50 * (fromDistance - toDistance) / unit.stats[2];
            }
        }
        // Moving farther adds 20 per tile divided by stats[2]: 6 tiles with stats[2] 4 add 30.
        if (unit.stats[2] > 0) {
            total += 20 * (Math.abs(x - unit.tileX) + Math.abs(y - unit.tileY)) / unit.stats[2];
        }
        return total;
    }

    /**
     * Hands the turn to the next side, resets unit state and prepares the new side: cursor on the
     * leader for key-driven sides, a fresh AI queue for computer sides.
     */
    public final void advanceSide() {
        // Leaving side 0 keeps its cursor tile in cursorTileX/Y.
        if (currentSide == 0) {
            cursorTileX = (byte) cursorCol;
            cursorTileY = (byte) cursorRow;
        }
        // With three sides the order is 0, 1, 2, 0, and a round is counted each time side 0 comes
        // round.
        currentSide = (byte) ((currentSide + 1) % sideCount);
        if (currentSide == 0) {
            roundCount++;
            turnCount++;
        }
        if (sideControl[currentSide] == 2) {
            advanceSide();
            return;
        }
        // Every side change resets each unit's mode and cost and clears flag 7. Statuses
        // 4 and 6 clear only when a round begins.
        for (int i = units.size() - 1; i >= 0; i--) {
            Unit unit = (Unit) units.elementAt(i);
            unit.mode = 0;
            unit.cost = 0;
            unit.clearFlag((byte) 7);
            if (currentSide == 0) {
                unit.clearFlag((byte) 4);
                unit.clearFlag((byte) 6);
            }
        }
        // Key-driven sides put the cursor on the leader, or on the tile stored when side 0 last
        // ended.
        if (sideControl[currentSide] == 1) {
            Unit selected;
            if ((selected = findUnit((byte) 0)) != null && !selected.hasFlag((byte) 1)) {
                cursorTileX = selected.tileX;
                cursorTileY = selected.tileY;
            }
            setCursor(cursorTileX, cursorTileY);
        }
        if (sideControl[currentSide] == 0) {
            buildAiQueue();
        }
        // A side with no units ready to act is passed over at once.
        if (countUnits(-1, 0, currentSide) <= 0) {
            advanceSide();
        }
    }

    /**
     * Turn effects for the side starting now: statuses, food regeneration and terrain healing or
     * damage.
     */
    public final void applyTurnEffects() {
        for (int i = 0; i < units.size(); i++) {
            Unit unit;
            if (!(unit = (Unit) units.elementAt(i)).hasFlag((byte) 1) && unit.energy > 0) {
                // Units of the starting side lose one level from each status, dropping it at zero,
                // and gain their stat 10 in food.
                if (sideAlliance[currentSide] == sideAlliance[unit.owner]) {
                    for (int j = unit.statuses.size() - 1; j >= 0; j--) {
                        StatusEffect effect = (StatusEffect) unit.statuses.elementAt(j);
                        effect.level--;
                        if (effect.level <= 0) {
                            unit.statuses.removeElement(effect);
                        }
                    }
                    Unit.setSecondary(unit, unit.food + Unit.getStat(unit, (byte) 10));
                }
                int healPercent = Tile.getTileLevel(unit.tileX, unit.tileY);
                int change;
                // Integer division drops small amounts: maxEnergy 9 at 10% changes nothing.
                if ((change = unit.maxEnergy * healPercent / 100) != 0) {
                    // Positive terrain heals only allied units, capped at maxEnergy. Negative terrain
                    // hurts only units of the other alliance.
                    if (sideAlliance[currentSide] == sideAlliance[unit.owner]) {
                        if (change > 0) {
                            if (unit.energy + change > unit.maxEnergy) {
                                change = unit.maxEnergy - unit.energy;
                            }
                            unit.energy += change;
                            if (change != 0) {
                                int textX = unit.sprite.offsetX + 12;
                                int textY = unit.sprite.offsetY - 6;
                                UnitOrder.showDamage(false, unit, (byte) change, unit.energy, null, true, textX, textY, 0, -4);
                            }
                        }
                    } else if (change < 0 && unit.energy > 1) {
                        // terrain damage never takes the last hit point
                        if (unit.energy + change <= 1) {
                            // For example, maxEnergy 40 at -10% gives -4, but at energy 3 it is cut to -2,
                            // leaving 1.
                            change = 1 - unit.energy;
                        }
                        unit.energy += change;
                        int textX = unit.sprite.offsetX + 12;
                        int textY = unit.sprite.offsetY - 6;
                        UnitOrder.showDamage(false, unit, (byte) change, unit.energy, null, true, textX, textY, 0, -4);
                    }
                }
            }
        }
    }

    /**
     * Orders ready units by ascending move priority, with category 5 forced to 100. Ties put the
     * less-wounded unit first, and equal keys keep their original order.
     */
    public final void buildAiQueue() {
        Unit[] ready = listUnits(-1, 0, currentSide);
        aiQueue = new Vector<>(ready.length);
        for (int i = 0; i < ready.length; i++) {
            int pos;
            for (pos = 0; pos < i; pos++) {
                Unit queued;
                byte queuedPriority = Tile.getLevelValue((queued = (Unit) aiQueue.elementAt(pos)).faction.kind);
                byte priority = Tile.getLevelValue(ready[i].faction.kind);
                if (queued.unitType.category == 5) {
                    queuedPriority = 100;
                }
                if (ready[i].unitType.category == 5) {
                    priority = 100;
                }
                // A unit goes before the first queued one with a higher priority, or with the same
                // priority but more missing energy. With equal priorities, a unit missing 0 energy
                // goes ahead of one missing 10.
                if (priority < queuedPriority || priority == queuedPriority && ready[i].maxEnergy - ready[i].energy < queued.maxEnergy - queued.energy) {
                    aiQueue.insertElementAt(ready[i], pos);
                    break;
                }
            }
            if (pos == i) {
                aiQueue.addElement(ready[i]);
            }
        }
        aiQueueIndex = 0;
        aiState = 0;
    }

    /**
     * Insertion sort by sprite y, then x, into a new vector. Equal positions keep their input
     * order.
     */
    public final Vector sortByScreenPosition(Vector vector) {
        int size = vector.size();
        Vector sorted = new Vector<>();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) vector.elementAt(i);
            int pos;
            for (pos = 0; pos < sorted.size(); pos++) {
                Unit placed = (Unit) sorted.elementAt(pos);
                if (unit.sprite.offsetY < placed.sprite.offsetY) {
                    sorted.insertElementAt(unit, pos);
                    break;
                }
                if (unit.sprite.offsetY == placed.sprite.offsetY && unit.sprite.offsetX < placed.sprite.offsetX) {
                    sorted.insertElementAt(unit, pos);
                    break;
                }
            }
            if (pos == sorted.size()) {
                sorted.addElement(unit);
            }
        }
        return sorted;
    }

    /**
     * Starts a shake lasting `duration` of frameTime; 400 lasts eight updates. A running shake is
     * not restarted.
     */
    public final void startTimedEffect(int duration, boolean verticalOnly) {
        if (shaking) {
            return;
        }
        shaking = true;
        this.verticalShake = verticalOnly;
        shakeStart = frameTime;
        shakeDuration = duration;
    }

    /**
     * Stores a scroll target and raises scrollRequested.
     */
    public final void requestScroll(int scrollTargetX, int scrollTargetY) {
        scrollRequested = true;
        this.scrollTargetY = scrollTargetY;
        this.scrollTargetX = scrollTargetX;
    }

    /**
     * Treats the sprite as centred on its tile horizontally and standing on the tile's bottom
     * edge, then tests that box against the view.
     */
    public final boolean isOnScreen(SpriteAnimation sprite, int offsetX, int offsetY) {
        if (sprite == null) {
            return false;
        }
        int width = sprite.getWidth();
        int height = sprite.getHeight();
        int left = sprite.offsetX + offsetX + 12 - (width >> 1);
        int top = sprite.offsetY + offsetY + 24 - height;
        return SpriteAnimation.intersects(left, top, width, height, 0, 0, viewWidth, viewHeight);
    }

    /**
     * Shows a message at once, with commandId passed on as the auto-close timer.
     */
    public final MenuPanel showMessage(String text, String title, int width, int commandId) {
        return createMessage(text, title, width, -1, commandId, 0, 15, true);
    }

    /**
     * Like showMessage, but the panel is not shown: callers show it themselves or queue it as the
     * owner of an order. A timeout of -1 keeps it open.
     */
    public final MenuPanel createLabel(String title, String text, int width, int timeout) {
        return createMessage(text, title, width, -1, timeout, 0, 15, false);
    }

    private final MenuPanel createMessage(String text, String title, int width, int style, int commandId, int x, int y, boolean show) {
        MenuPanel panel = new MenuPanel((byte) 10, x, y);
        panel.font = Layout.font;
        // The frame receives half the requested width as its height; the text spans the screen.
        panel.setTitledText(frameImage, title, text, screenWidth, width / 2, (byte) 3);
        panel.parent = this;
        // The timeout becomes the panel's auto-close timer, and -1 keeps the panel open.
        panel.autoCloseTimer = commandId;
        panel.textColor = 3758425;
        panel.frameColor = 3758425;
        panel.setSoftKey((byte) 0, false);
        if (show) {
            Screen.engine.setScene(panel);
        }
        return panel;
    }

    public static byte[] cachedData;
    public static Sprite groundSprite;
    public Sprite loadingBarSprite;
    public Sprite loadingSpinnerSprite;
    public byte loadingFrame;
    public Sprite msgBarFill;
    public Sprite[] msgBarParts;

    /**
     * Shows a centred notice that closes by itself after `duration`. target is stored as its
     * subScreen and owner is its parent.
     */
    public final MenuPanel createInfoWindow(String message, Screen owner, Screen target, int duration, int flags) {
        MenuPanel panel = new MenuPanel((byte) 10, 12, 15);
        panel.setHeaderText(null, message, screenWidth, -1);
        panel.placeAt(centerX, centerY, 3);
        panel.autoCloseTimer = duration;
        panel.textColor = 0x00ffff00;
        panel.accentColor = 0x00395959;
        panel.frameColor = 0x00395959;
        panel.useBorderFill = false;
        panel.subScreen = target;
        panel.parent(owner);
        engine.setScene(panel);
        collapseWindow(panel);
        return panel;
    }

    /**
     * Shows a notice that closes by itself, with yellow text.
     */
    public final void showNotice(String title, String body) {
        MenuPanel panel = createLabel(title, body, viewHeight, 1200);
        panel.textColor = 0x00ffff00;
        engine.setScene(panel);
    }

    /**
     * Queues the notice as an order of kind 2 anchored to the unit, so it appears in turn with the
     * other queued events.
     */
    public final void showEventDialog(String message, String title, Unit anchor, Sprite icon, int textColor, int frameColor) {
        MenuPanel panel = createLabel(message, title, viewHeight, 1200);
        panel.suffixIcon = icon;
        if (textColor != -1) {
            panel.textColor = textColor;
        }
        if (frameColor != -1) {
            panel.frameColor = frameColor;
            panel.accentColor = frameColor;
        }
        ScriptEvent event = new ScriptEvent();
        event.type = -99;
        UnitOrder action = new UnitOrder((byte) 2);
        action.anchor = anchor;
        action.owner = panel;
        event.order = action;
        ScriptEvent.pendingQueue.addElement(event);
    }

    /**
     * Shows a centred list. Null or empty items give null and nothing is shown. keys only switches
     * soft key 1.
     */
    public final MenuPanel createListWindow(Screen parent, String[] items, byte[] keys) {
        if (items == null || items.length == 0) {
            return null;
        }
        MenuPanel panel = new MenuPanel((byte) 11, 12, 3);
        panel.borderStyle = 2;
        if (screenHeight <= 128) {
            panel.setItems(items, halfWidth, centerY, -1, screenHeight - 14, 3, 0, null, Layout.fontHeight + 2);
        } else {
            panel.setItems(items, halfWidth, halfHeight, -1, viewHeight - 14, 3, 0, null, Layout.fontHeight + 2);
        }
        panel.showSelection = true;
        panel.textColor = 0x00000000;
        panel.accentColor = 0x001c345f;
        panel.parent(parent);
        collapseWindow(panel);
        if (keys != null) {
            panel.setSoftKey((byte) 1, false);
        }
        engine.setScene(panel);
        return panel;
    }

    // Shrinks the panel to a small box around its centre so it can animate back to full size.
    public static final void collapseWindow(MenuPanel panel, boolean grow) {
        if (panel == null) {
            return;
        }
        // Panels 20 pixels tall or less are left at full size.
        if (panel.height > 20) {
            panel.drawY = panel.targetY + (panel.height >> 1) - 3;
            panel.drawX = panel.targetX + (panel.width >> 1) - 3;
            panel.targetHeight = panel.height;
            panel.targetWidth = panel.width;
            panel.height = 6;
            panel.width = 6;
            panel.animStep = 10;
            panel.animateOpen = grow;
            panel.state = 0;
        }
    }

    public static final void collapseWindow(MenuPanel panel) {
        collapseWindow(panel, true);
    }

    /**
     * Shows a two-line speech strip along the bottom as a kind 7 panel, which onButtonResult
     * closes back to the battle. Blank messages show nothing. The colours depend on type: 1 red, 0
     * blue, others brown.
     */
    public final MenuPanel createTextPopup(
            String message,
            byte icon,
            int type) {
        if (message.trim().equals("")) {
            return null;
        }
        MenuPanel panel = new MenuPanel((byte) 7, 0, 15);
        int lineCount = 2;
        int stripHeight = Layout.fontHeight * lineCount + MenuPanel.paddingY * lineCount + lineCount * 2;
        if (stripHeight < TILE_SIZE) {
            stripHeight = TILE_SIZE;
        }

        panel.setWrappedText(message, screenWidth, stripHeight, icon, type == 0);
        panel.placeAt(0, screenHeight - stripHeight, 0);
        if (type == 1) {
            panel.frameColor = 0x00aa403f;
            panel.accentColor = 0x00400600;
        } else if (type == 0) {
            panel.frameColor = 0x005c7eb7;
            panel.accentColor = 0x001c345f;
        } else {
            panel.frameColor = 0x00b2967e;
            panel.accentColor = 0x006e5946;
            panel.textColor = 0x00ccffcc;
        }
        collapseWindow(panel);
        engine.setScene(panel);
        return panel;
    }

    /**
     * Side 2 speakers use strip type 1 and others type 0. A unit with no portrait gets its name as
     * a coloured header line.
     */
    public final MenuPanel createUnitMessage(String message, Unit unit) {
        byte icon = -1;
        int type = -1;
        if (unit != null) {
            icon = unit.getRank();
            type = unit.owner == 2 ? 1 : 0;
        }
        if (unit != null && icon == -1) {
            String header = buildResourceKey(unit.unitType.name + "\uff1a\n",
                    unit.owner == 2 ? 0x00ff3300 : 0x00ccffcc);
            message = header + message;
        }
        return createTextPopup(message, icon, type);
    }

    public final void collectGarbage() {
        System.gc();
    }

    public final void paintTiles(Graphics graphics) {
        drawTiles(graphics);
    }

    /**
     * True only for codes 1 and 80.
     */
    public static final boolean isPremiumCode(int code) {
        switch (code) {
            case 1:
            case 80: {
                return true;
            }
            default: {
            }
        }
        return false;
    }

    /**
     * Text for each purchase code, followed by the payment question.
     */
    private static final String getPurchaseText(int code) {
        String body = "";
        switch (code) {
            case 1: {
                body = "4元(400拉币)开通所有关卡，共10个剧情关卡，永久有效！";
                break;
            }
            case 2: {
                body = "只需2元(200拉币)可在战斗中获得双倍经验，";
                break;
            }
            case 3: {
                body = "2元(200拉币)可为1名角色购买10个技能点数，";
                break;
            }
            case 4: {
                body = "2元(200拉币)永久开通机体涂装功能，";
                break;
            }
            case 5: {
                body = "2元(200拉币)复活所有我方队员，所有队员HP加到最大，";
                break;
            }
            case 6: {
                body = "1元(100拉币)使所有队员AP加到最大，";
                break;
            }
            case 7: {
                body = "2元(200拉币)换取100,000金币，";
                break;
            }
            case 8: {
                body = "2元(200拉币)获得3次卫星加农炮，对一定范围内敌人造成大威力伤害，";
                break;
            }
            case 9: {
                body = "2元(200拉币)永久开通战场保存功能，";
                break;
            }
            case 10: {
                body = "2元(200拉币)永久开通演习场功能，共6种挑战任务，助你赚钱升级，是否支付？";
                break;
            }
            case 11: {
                body = "2元(200拉币)永久使驾驶员等级上限从20变成30，";
                break;
            }
            case 12: {
                body = "2元(200拉币)永久使游戏中所有武器装填弹数变成无限，";
                break;
            }
            default: {
                break;
            }
        }
        body += "是否支付？";
        return body;
    }

    /**
     * Code 1 costs 400, code 6 costs 100, and every other code 200.
     */
    private static final int getPurchasePrice(int code) {
        int price = 200;
        switch (code) {
            case 1: {
                price = 400;
                break;
            }
            case 6: {
                price = 100;
                break;
            }
            default: {
                break;
            }
        }
        return price;
    }

    // Consumable purchases are reset after use so they can be bought again.
    private static final void recordPurchase(int code) {
        try {
            // Codes 3, 5, 6, 7 and 8 have their stored balance reset to 0 after each payment
            // attempt.
            boolean recordable = false;
            switch (code) {
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                    recordable = true;
                    break;
                default: {
                    break;
                }
            }
            if (recordable) {
                String field = "" + code;
                eldato.WapPayForm.putBalance(field, 0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Passes the code and its price to the payment form's balance check.
     */
    public static final boolean hasPurchase(int code) {
        return eldato.WapPayForm.hasBalance("" + code, getPurchasePrice(code));
    }

    /**
     * Runs the payment for a code, then returns the display to the engine, records consumables and
     * unlocks input.
     */
    public static final boolean purchaseItem(int code) {
        engine.enableInput();
        int price = getPurchasePrice(code);
        boolean result = eldato.WapPayForm.runPayment(GameMIDlet.instance, engine,
                getPurchaseText(code), "YOUR_GAME_ID", "" + code, "0",
                price);
        Layout.display.setCurrent(engine);
        recordPurchase(code);
        engine.unlock();
        return result;
    }

    /**
     * Sends the achievement score through the payment form, then returns the display to the
     * engine.
     */
    public static final boolean showAchievement(String title, String keyword, String key) {
        engine.enableInput();
        boolean result = eldato.WapPayForm.runAchievement(GameMIDlet.instance, engine,
                title, "YOUR_GAME_ID", key, keyword);
        Layout.display.setCurrent(engine);
        engine.unlock();
        return result;
    }

    /**
     * Adds up the rules listed in buildAchievementText and stores the total in achievementScore.
     * Ten story levels give 20 + 8 × 50 + 80 = 500. Any exception gives 50.
     */
    public final int calcAchievementScore() {
        int total = 0;
        try {
            int level = 0;
            while (level < playerLevel) {
                if (level == 0) {
                    total += 20;
                } else if (level == 9) {
                    total += 80;
                } else {
                    total += 50;
                }
                level++;
            }
            // Finishing within 150 turns in total adds 50.
            if (turnCount <= 150) {
                total += 50;
            }
            // The leader, kind 0, adds points for four maxed upgrades, the last level, and all six
            // skills learned with no pending ones.
            Unit leader = findUnit((byte) 0);
            if (leader != null) {
                if (leader.moveLeft == 5
                        && leader.actionPoints == 5
                        && leader.armor == 5
                        && leader.health == 5) {
                    total += 80;
                }
                if (leader.turn == Unit.baseCapacity() - 1) {
                    total += 60;
                }
                boolean clearQueue = leader.pendingEffects.size() == 0;
                int skillCount = leader.effects.size();
                boolean allMaxed = true;
                int idx = 0;
                while (idx < skillCount) {
                    Skill skill = (Skill) leader.effects.elementAt(idx);
                    if (skill.id != 29 && !skill.hasFlag(22)) {
                        allMaxed = false;
                        break;
                    }
                    idx++;
                }
                if (allMaxed && clearQueue && skillCount == 6) {
                    total += 80;
                }
            }
            // Each of these nine item ids must be in the bag or in a hand not on side 2 to earn
            // the 80 points.
            byte[] rareTypes = new byte[]{4, 9, 14, 22, 30, 35, 40, 45, 50};
            boolean[] slot = new boolean[rareTypes.length];
            Vector items = new Vector();

            int i = 0;
            while (i < Equipment.bag.size()) {
                items.addElement(Equipment.bag.elementAt(i));
                i++;
            }
            i = 0;
            while (i < units.size()) {
                Unit unit = (Unit) units.elementAt(i);
                if (unit != null && unit.owner != 2) {
                    int j = 0;
                    while (j < unit.hand.size()) {
                        items.addElement(unit.hand.elementAt(j));
                        j++;
                    }
                }
                i++;
            }
            i = 0;
            while (i < items.size()) {
                Equipment item = (Equipment) items.elementAt(i);
                int type = item.item.id;
                int j = 0;
                while (j < rareTypes.length) {
                    if (type == rareTypes[j]) {
                        slot[j] = true;
                        break;
                    }
                    j++;
                }
                i++;
            }

            boolean complete = true;
            i = 0;
            while (i < slot.length) {
                if (!slot[i]) {
                    complete = false;
                    break;
                }
                i++;
            }
            if (complete) {
                total += 80;
            }
            // All six drill bits set adds 150.
            if (drillsCleared == 63) {
                total += 150;
            }

            achievementScore = (short) total;
            return total;
        } catch (Exception ignored) {
            return 50;
        }
    }

    /**
     * Text of the achievement panel: the current score and the fixed rule list.
     */
    public static final String buildAchievementText() {
        StringBuffer body = new StringBuffer();
        body.append("您当前的成就：" + buildResourceKey("" + achievementScore
                , 0x00ffff00));
        body.append("\n");
        body.append(buildResourceKey("[成就规则]", 0x00ff0000));
        body.append("\n");
        body.append("通过第1关 20");
        body.append("\n");
        body.append("通过第2关 50");
        body.append("\n");
        body.append("通过第3关 50");
        body.append("\n");
        body.append("通过第4关 50");
        body.append("\n");
        body.append("通过第5关 50");
        body.append("\n");
        body.append("通过第6关 50");
        body.append("\n");
        body.append("通过第7关 50");
        body.append("\n");
        body.append("通过第8关 50");
        body.append("\n");
        body.append("通过第9关 50");
        body.append("\n");
        body.append("通过第10关 80");
        body.append("\n");
        body.append("演习任务全通过 150");
        body.append("\n");
        body.append("主角等级升满 60");
        body.append("\n");
        body.append("主角技能全学 80");
        body.append("\n");
        body.append("主角机全能力改造 80");
        body.append("\n");
        body.append("全特殊武器获得 80");
        body.append("\n");
        body.append("总回合数少于150 50");
        body.append("\n");
        body.append("总分1000");
        body.append("\n");
        body.append(buildResourceKey("[按确定键上传]", 0x00ff0000));
        return body.toString();
    }

    /**
     * Fetches a downloaded level for a code into cachedData, which loadLevelFile then uses. Any
     * failure leaves it null.
     */
    public static final void loadCachedData(int code) {
        try {
            engine.enableInput();
            cachedData = eldato.WapPayForm.fetchDownload(GameMIDlet.instance, engine, "YOUR_GAME_ID",
                    "" + code);
            Layout.display.setCurrent(engine);
            engine.unlock();
        } catch (Exception ex) {
            engine.unlock();
            cachedData = null;
        }
    }

    /**
     * Fills the area with a dark colour, then repeats the ground image down one column at offsetX.
     */
    public static final void drawGroundArea(Graphics graphics, int offsetX, int offsetY, int width, int height) {
        graphics.setColor(0x002d413d);
        graphics.fillRect(offsetX, offsetY, width, height);
        if (groundSprite == null) {
            return;
        }
        int endY = offsetY + height;
        for (int row = offsetY; row < endY; row += groundSprite.height) {
            groundSprite.draw(graphics, offsetX, row);
        }
    }

    public final void drawFullGround(Graphics graphics) {
        drawGroundArea(graphics, 0, 0, screenWidth, screenHeight);
    }

    // Tiles the sprite from the screen origin; the clip limits drawing to the given area.
    public static final void tileSpriteArea(Graphics graphics,
                                            int areaX,
                                            int areaY,
                                            int areaWidth,
                                            int areaHeight,
                                            Sprite sprite) {
        if (sprite == null) {
            return;
        }
        graphics.setClip(areaX, areaY, areaWidth, areaHeight);
        int stepX = sprite.width;
        int stepY = sprite.height;
        int drawX = 0;
        int drawY = 0;
        // Rows start at y 0 and columns at x 0, so tiles before the area are drawn and cut off by
        // the clip.
        while (drawY <= areaHeight + areaY) {
            sprite.drawAnchored(graphics, drawX, drawY, 0);
            drawX += stepX;
            if (drawX >= areaWidth + areaX) {
                drawX = 0;
                drawY += stepY;
            }
        }
    }

    /**
     * Loads the ground, bar and spinner images that phase 38 draws, skipping any already held.
     */
    public final void loadProgressSprites() {
        if (groundSprite == null) {
            groundSprite = Sprite.create("ground");
        }
        if (loadingBarSprite == null) {
            loadingBarSprite = Sprite.create("loading0");
        }
        if (loadingSpinnerSprite == null) {
            loadingSpinnerSprite = Sprite.create("loading1");
        }
    }

    /**
     * Drops the bar and spinner images. The ground image stays for the other screens.
     */
    public final void releaseProgressSprites() {
        loadingBarSprite = null;
        loadingSpinnerSprite = null;
        System.gc();
    }

    /**
     * Cycles the spinner frame through 0, 1 and 2.
     */
    public final void advanceLoadingFrame() {
        loadingFrame++;
        if (loadingFrame >= 3) {
            loadingFrame = 0;
        }
    }

    /**
     * Draws the resource loading screen: spinner frame, bar image and a fill for fadeLevel.
     */
    public final void paintLoading(Graphics graphics) {
        drawFullGround(graphics);
        if (loadingSpinnerSprite != null) {
            int orbitSize = loadingSpinnerSprite.height;
            int originX = centerX - (orbitSize >> 1);
            int originY = centerY - orbitSize - 2;
            // The spinner frames sit side by side in one strip of square cells.
            graphics.setClip(originX, originY, orbitSize, orbitSize);
            loadingSpinnerSprite.draw(graphics, originX - loadingFrame * orbitSize, originY);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        graphics.setColor(0x00bde55e);
        if (loadingBarSprite != null) {
            int originX = centerX - (loadingBarSprite.width >> 1);
            int originY = centerY + 2;
            loadingBarSprite.draw(graphics, originX, originY);
            // The fill sits inside the bar image and scales its width minus 4 by fadeLevel
            // percent.
            graphics.fillRect(originX + 1 + 1, originY + 13 + 1, (loadingBarSprite.width - 4) * fadeLevel / 100, 5);
            return;
        }
        graphics.fillRect(centerX - 50, centerY + 2, fadeLevel, 5);
    }

    /**
     * Draws a three-colour bar along the bottom. During a level or save load it fills fadeLevel
     * percent of the width and shows the number.
     */
    public final void paintLoadingBar(Graphics graphics) {
        drawFullGround(graphics);
        int fillWidth = screenWidth;
        if (inEvent) {
            fillWidth = screenWidth * fadeLevel / 100;
        }
        graphics.setColor(0x00044404);
        graphics.fillRect(0, screenHeight - 6, fillWidth + 4, 5);
        graphics.setColor(0x00138413);
        graphics.fillRect(0, screenHeight - 6 + 1, fillWidth + 4, 3);
        graphics.setColor(0x00d8e2d8);
        graphics.fillRect(0, screenHeight - 6 + 1 + 1, fillWidth + 4, 1);
        if (inEvent) {
            Layout.drawAligned(graphics, fadeLevel + ".", centerX, screenHeight - 6, 0,
                    33);
        }
    }

    public final void loadMessageBars() {
        if (msgBarFill == null) {
            msgBarFill = Sprite.create("msgbar6");
        }

        if (msgBarParts == null) {
            msgBarParts = new Sprite[6];
            for (int i = 0; i < 6; i++) {
                if (i == 2 || i == 3) {
                    continue;
                }
                msgBarParts[i] = Sprite.create("msgbar" + i);
            }
            // Right-hand corners are mirrored copies of the left-hand ones.
            msgBarParts[2] = new Sprite(msgBarParts[0], 1);
            msgBarParts[3] = new Sprite(msgBarParts[1], 1);
        }
    }

    /**
     * Drops the bar images. loadMessageBars creates them again.
     */
    public final void releaseMessageBars() {
        msgBarFill = null;
        msgBarParts = null;
        System.gc();
    }

    /**
     * Draws a header bar: a fill one font height tall between optional top and bottom strips, each
     * 10 pixels high.
     */
    public final int drawMessageBar(Graphics graphics, int anchorX, int anchorY, int hideFlags) {
        if (msgBarParts == null) {
            return 0;
        }
        int barHeight = Layout.fontHeight;
        // Bits of hideFlags hide corners: 4 upper left, 8 upper right, 1 lower left, 2 lower
        // right. With 10, as paintScreen passes, both strips are drawn with left corners only.
        boolean upperLeft = (hideFlags & 4) == 0;
        boolean upperRight = (hideFlags & 8) == 0;
        boolean lowerLeft = (hideFlags & 1) == 0;
        boolean lowerRight = (hideFlags & 2) == 0;
        int fillY = anchorY;
        // The fill starts below the top strip whenever either top corner is drawn.
        if (upperLeft || upperRight) {
            fillY += 10;
        }
        tileSpriteArea(graphics, anchorX, fillY, screenWidth, barHeight, msgBarFill);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (upperLeft || upperRight) {
            int startX = anchorX;
            if (upperLeft) {
                msgBarParts[0].draw(graphics, startX, anchorY);
                startX += msgBarParts[0].width;
            }

            int remainingWidth = screenWidth - startX;
            if (upperRight) {
                remainingWidth -= msgBarParts[0].width;
            }

            int spriteWidth = msgBarParts[5].width;
            // Enough middle pieces are drawn to cover the gap, rounding up, and the clip cuts the
            // last one.
            int repeatCount = remainingWidth / spriteWidth;
            if (remainingWidth % spriteWidth != 0) {
                repeatCount++;
            }
            graphics.setClip(startX, 0, remainingWidth, screenHeight);
            int curX = startX;
            int writeIdx = 0;
            while (writeIdx < repeatCount) {
                msgBarParts[5].draw(graphics, curX, anchorY);
                curX += msgBarParts[5].width;
                writeIdx++;
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (upperRight) {
                msgBarParts[2].draw(graphics, screenWidth - msgBarParts[0].width, anchorY);
            }
            barHeight += 10;
        }
        // The bottom strip starts below the fill, and below the top strip too when that was drawn.
        int barRegionY = anchorY + barHeight;
        if (lowerLeft || lowerRight) {
            int startX = anchorX;
            if (lowerLeft) {
                msgBarParts[1].draw(graphics, startX, barRegionY);
                startX += msgBarParts[1].width;
            }

            int remainingWidth = screenWidth - startX;
            if (lowerRight) {
                remainingWidth -= msgBarParts[1].width;
            }
            int spriteWidth = msgBarParts[4].width;
            int repeatCount = remainingWidth / spriteWidth;
            if (remainingWidth % spriteWidth != 0) {
                repeatCount++;
            }
            graphics.setClip(startX, 0, remainingWidth, screenHeight);
            int curX = startX;
            int writeIdx = 0;
            while (writeIdx < repeatCount) {
                msgBarParts[4].draw(graphics, curX, barRegionY);
                curX += msgBarParts[4].width;
                writeIdx++;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (lowerRight) {
                msgBarParts[3].draw(graphics, screenWidth - msgBarParts[1].width, barRegionY);
            }
            barHeight += 10;
        }
        // Returns Layout.fontHeight plus 10 for each strip drawn; with a margin of 12 and hideFlags 0
        // that is 32.
        return barHeight;
    }
}
