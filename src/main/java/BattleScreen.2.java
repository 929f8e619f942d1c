import java.util.Vector;

/**
 * The battle screen runs once per frame from update(), steered by phase, then mode, then
 * messageKind. The levelOffsets entry for a side picks who drives it: 1 means the menu and key
 * input, 0 means updateAi().
 */
public final class BattleScreen extends Screen {
    public Sprite backgroundImage;
    public Sprite tileImage;
    public Sprite iconImage;
    public Sprite2 markerSprite;
    public Sprite2 arrowSprite;
    public Sprite portraitSprite;
    public Sprite2 cursorActor;
    public Sprite2 cameraView;
    public Vector levels = new Vector<>();
    public Unit[][] unitMap;
    public Unit selectedUnit2;
    public Unit boardCopy;
    public Unit selectedUnit;
    public Unit lastAttacker;
    public Unit actingUnit;
    public Unit lastDefender;
    public Unit targetUnit;
    public Unit deadUnit;
    public Sprite2 pendingAnimation;
    public boolean dirty = false;
    public int levelIndex;
    public Unit[] reachableTiles;
    public int turnCount;
    public int viewWidth;
    public int halfViewWidth;
    public byte phase;
    public byte mode;
    public byte menuMode;
    public byte menuKind = -1;
    public byte difficulty = 3;
    public byte currentSide;
    public boolean redrawNeeded;
    public boolean actionPending;
    public boolean cursorMoved;
    public boolean actionPending2;
    public boolean clickHeld;
    public boolean dragActive;
    public boolean dialogOpen;
    public boolean phaseRunning;
    public int savedX;
    public int savedY;
    public byte attemptCount;
    public byte costume;
    public byte eventFlags;
    public byte[] levelOffsets = {1, 0, 0};
    public int cursorCol;
    public int cursorRow;
    public int playerClass;
    public long frameTime;
    public long lastScrollTime;
    public long blinkStart;
    public boolean busy;
    public int eventCount;
    public boolean helpShown;
    public int specialStep;
    public boolean cancelHeld;
    public boolean defeat;
    public boolean fadeActive;
    public int fadeFrames;
    public byte messageKind;
    public Shot pendingShot;
    public Equipment activeItem;
    public Sprite[] cachedImages;
    public int mapRows;
    public int mapCols;
    public byte pendingLocation = -1;
    public byte pendingSelect = -1;
    public int dialogStage;
    public UnitOrder mapLoader;
    public boolean blocked;
    public boolean unitKilled;
    public String introMessage;
    public byte[][] cfgA;
    public Window actionOk;
    public Window actionMenu;
    public String[] menuTextA2;
    public String[] menuTextB;
    public String[] menuLabels;
    public byte[][] actionBuffer;
    public static Vector animations;
    public static Vector effects;
    public int menuLevel;
    public boolean inputEnabled;
    public byte aiState;
    public boolean actionDone;
    public boolean flagF;
    public long flashStart;
    public long flashDuration;
    public boolean bumpActive;
    public int bumpFrames;
    public boolean flagM2;
    public int flashPhase;
    public Window activeMenu;

    /**
     * One frame. The special phases are handled first and each returns early. The rest runs only
     * while this screen is the engine's current screen. Within a frame the order is: timers, a
     * deferred selection, the queued flags, script events, the main mode branch, unit updates, the
     * cursor glide, cancel handling, then animations.
     */
    public final void update() throws Exception {
        tick();
        // playerClass counts frames here. Music starts on the first frame, and the intro waits 40
        // frames with a message or 4 without one before the level starts.
        if (phase == 39) {
            playerClass++;
            if (playerClass == 1) {
                Layout.play(currentSideIndex(), 0);
            }
            int introFrames = 40;
            if (introMessage == null) {
                introFrames = 4;
            }
            if (playerClass >= introFrames) {
                resetLevel();
                playerClass = 0;
                selectTile(0, 0);
                changeState((byte) 11);
                redrawNeeded = false;
                actionPending = false;
                // The unit list is re-sorted once, after the level reset and the cursor move to
                // tile 0,0.
                this.levels = sortByDistance(this.levels);
            }
            return;
        }
        if (phase == 38) {
            resetMenus();
            return;
        }
        if (phase == 35) {
            updateDialog();
            return;
        }
        if (phase == 8) {
            return;
        }
        if (phase == 17) {
            updateTransition();
            return;
        }
        if (phase == 4) {
            runLoadStage();
            return;
        }
        if (Screen.engine.current != this) {
            return;
        }
        // The flash ends once the elapsed frameTime reaches flashDuration.
        if (flagF && frameTime - flashStart >= flashDuration) {
            flagF = false;
        }
        if (flagM2) {
            flashPhase--;
            if (flashPhase <= 0) {
                flagM2 = false;
            }
        }
        if (bumpActive) {
            bumpFrames--;
            if (bumpFrames <= 0) {
                bumpActive = false;
            }
        }
        // While help is shown nothing else in the frame runs. After 7 frames (specialStep goes
        // past 6) the follow-up for the current mode fires once.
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
        // Holding cancel raises fadeFrames up to 6 and stops there. During defeat it keeps rising,
        // and the flag clears once it passes 6. Nothing here lowers fadeFrames.
        if (fadeActive) {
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
            this.cursorActor.advanceFrame();
            lastScrollTime = frameTime;
        }
        // The deferred level selection is used once, reset to -1, and ends the frame.
        if (pendingSelect != -1) {
            startLevel((int) pendingSelect);
            pendingSelect = -1;
            return;
        }
        // This branch does not return, so the clickHeld and dragActive checks below still run in
        // the same frame.
        if (dialogOpen) {
            TextBox.clear();
            eventCount = 1;
            eventFlags |= 0x10;
            setMenuState((byte) 14);
            dialogOpen = false;
        }
        // clickHeld is set by queueEndTurn() and dragActive by queueWait(). Each is handled once
        // here and cleared.
        if (clickHeld) {
            TextBox.clear();
            eventCount = 0;
            setMenuState((byte) 10);
            clickHeld = false;
            return;
        }
        if (dragActive) {
            TextBox.clear();
            helpShown = true;
            specialStep = 0;
            setMenuState((byte) 11);
            dragActive = false;
            return;
        }
        // Script events advance only while no text box is visible. Otherwise the text box gets the
        // frame.
        if (ScriptEvent.hasPending() && !TextBox.visible) {
            ScriptEvent.runNext();
        } else {
            TextBox.update();
        }
        pendingLocation = -1;
        actionDone = false;
        endTurn();
        // dirty is set by triggerEventAt(). A nonzero card value 10 on the equipped item selects
        // the area attack, which hits every unit in range instead of one exchange.
        if (dirty) {
            if (Unit.getCardValue(actingUnit.equipped, 10) != 0) {
                int rangeKind = 4;
                if (Rules.hasAbility(actingUnit, 0)) {
                    rangeKind = 2;
                }
                reachableTiles = findTilesInRange(targetUnit, -1, -1, (byte) rangeKind, actingUnit.equipped);
                int targetIndex = -1;
                int length = reachableTiles.length;
                for (int i = 0; i < length; i++) {
                    if (reachableTiles[i] == targetUnit) {
                        targetIndex = i;
                        break;
                    }
                }
                // swap the target to the front
                if (targetIndex > 0) {
                    Unit first = reachableTiles[0];
                    reachableTiles[0] = targetUnit;
                    reachableTiles[targetIndex] = first;
                }
                blocked = true;
                int count = reachableTiles.length;
                // Each victim's equipped item is cleared before it is hit.
                for (int i = 0; i < count; i++) {
                    reachableTiles[i].equipped = null;
                    applyAttack(actingUnit, reachableTiles[i], false);
                }
                // Kills are checked only after every hit has been applied.
                for (int i = 0; i < reachableTiles.length; i++) {
                    if (reachableTiles[i].hp <= 0) {
                        unitKilled = true;
                    }
                }
                // The item is used once for the whole area, not once per target.
                actingUnit.equipped.use(1, false);
                // set move point
                Unit.setSecondary(actingUnit, actingUnit.actionPoints - actingUnit.equipped.data.cost);
                // This queues mapLoader and clears it, so it is queued at most once.
                flushPendingEvent();
            } else {
                Unit attacker = actingUnit;
                Unit defender = targetUnit;
                triggerEvent(actingUnit, targetUnit);
                // try another usable item for a follow-up attack
                if (Rules.hasAbility(attacker, 2) && actingUnit.hp > 0 && targetUnit.hp > 0) {
                    for (int i = 0; i < attacker.items.size(); i++) {
                        Equipment card = (Equipment) attacker.items.elementAt(i);
                        if (Unit.canUse(attacker, card, (byte) 3) && card != attacker.equipped) {
                            attacker.equipped = card;
                            triggerEvent(attacker, defender);
                            break;
                        }
                    }
                }
            }
            // Both attack paths end by queuing an order of kind 6 for the pair. Clearing dirty
            // makes this block run once per attack.
            ScriptEvent event;
            (event = new ScriptEvent()).delay = -99;
            UnitOrder order;
            (order = new UnitOrder((byte) 6)).actor = actingUnit;
            order.target = targetUnit;
            event.action = order;
            ScriptEvent.pendingQueue.addElement(event);
            this.cursorActor.setFrames(actionBuffer[0]);
            dirty = false;
        } else if (pendingAnimation != null) {
            if (inputEnabled) {
                boardCopy = null;
                if (!pendingAnimation.active) {
                    activeMenu = createPopup((byte) 0, getActionMenuTarget(selectedUnit2, (byte) 0), menuLabels, selectedUnit2.icon, this);
                    pendingAnimation = null;
                }
            }
        } else if (mode == 8) {
            if (messageKind == 0) {
                if (ScriptEvent.pendingQueue.size() == 0 && redrawNeeded) {
                    nextTurn();
                    if (currentSide == 2) {
                        Layout.stop();
                        Layout.play(3, 0);
                        TimedMessage message = new TimedMessage(30, Screen.getString(51));
                        Screen.engine.show(message);
                    } else if (currentSide == 0) {
                        Layout.stop();
                        Layout.play(currentSideIndex(), 0);
                        TimedMessage message = new TimedMessage(30, Screen.getString(50));
                        Screen.engine.show(message);
                    }
                    messageKind = 1;
                }
            } else if (messageKind == 1) {
                applyTerrainEffects();
                messageKind = 2;
            } else if (messageKind == 2 && animations.size() <= 0) {
                mode = 0;
                if (levelOffsets[currentSide] == 1) {
                    resetMenuState();
                }
                messageKind = 0;
            }
        } else if (mode != 10 && mode != 14) {
            if (!clickHeld) {
                if (mode == 2) {
                    if (selectedUnit2.kind != 1 && inputEnabled) {
                        startMenuFor(selectedUnit2);
                    }
                } else if (levelOffsets[currentSide] == 0) {
                    // An exception from the AI is swallowed, so that AI step is skipped for this
                    // frame and the loop keeps running.
                    try {
                        updateAi();
                    } catch (Exception ex) {}
                } else if (canAct()) {
                    // Outside mode 0, releasing the left soft key is turned into a press of key
                    // 16.
                    if (mode != 0 && Screen.engine.leftSoftKey && Screen.engine.isReleased(1024)) {
                        Screen.engine.press(16);
                        Screen.engine.release(1024);
                    }
                    if (mode == 20) {
                        handleInput();
                    } else if (mode == 22) {
                        if (Screen.engine.isPressed(16)) {
                            triggerEventAt(selectedUnit2, reachableTiles[levelIndex]);
                            actionPending2 = false;
                            activeMenu = null;
                            clearWindows();
                        }
                    } else if (mode != 6 && mode != 7 && mode != 9) {
                        // Direction keys are read only when the cursor sits exactly on the
                        // 24-pixel grid, so it never changes target mid-glide. Key 4 wins over key
                        // 8, and key 1 wins over key 2. Column and row are clamped to the map
                        // bounds.
                        if (this.cursorActor.x % 24 == 0 && this.cursorActor.y % 24 == 0) {
                            if (!Screen.engine.isPressed(4) && !Screen.engine.isRepeated(4)) {
                                if (Screen.engine.isPressed(8) || Screen.engine.isRepeated(8)) {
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
                            if (!Screen.engine.isPressed(1) && !Screen.engine.isRepeated(1)) {
                                if (Screen.engine.isPressed(2) || Screen.engine.isRepeated(2)) {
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
                            // In mode 1 the hovered unit is not updated while a move destination
                            // is chosen.
                            if (cursorMoved && mode != 1) {
                                selectedUnit = tileAt(cursorCol, cursorRow);
                            }
                            cursorMoved = false;
                        }
                        if ((mode == 0 || mode == 1) && Screen.engine.isPressed(524288)) {
                            Unit unit;
                            if ((unit = tileAt(cursorCol, cursorRow)) != null) {
                                new KitbagScreen(unit, getAttackTargets(unit.getLeader()), this);
                            }
                            Screen.engine.release(524288);
                        }
                        if (mode == 0 && Screen.engine.isPressed(32) && inputEnabled) {
                            toggleAction();
                        }
                        if (mode == 23) {
                            if (Screen.engine.isPressed(16)) {
                                // Using the item takes one from its count and removes it at zero.
                                // The area damage is ten times the negated card value 2.
                                activeItem.count--;
                                if (activeItem.count <= 0) {
                                    selectedUnit2.removeItem(activeItem, false, false);
                                }
                                startTimer(400, false);
                                UnitOrder.damageArea(cursorCol, cursorRow, 0, 1, -Unit.getCardValueNeg(activeItem, 2) * 10);
                                selectedUnit2.finishAction();
                                clearSelection();
                                mode = 0;
                                resetMenuState();
                                activeMenu = null;
                                clearWindows();
                                Screen.engine.resetKeys();
                            }
                        } else if (mode == 1) {
                            if (Screen.engine.isPressed(16) && selectedUnit2 != null) {
                                Unit occupant = tileAt(cursorCol, cursorRow);
                                if (levelOffsets[selectedUnit2.side] != 1) {
                                    Screen.engine.press(2048);
                                } else if (cfgA[cursorRow][cursorCol] > 0 && (occupant == null || occupant == selectedUnit2)) {
                                    savedX = selectedUnit2.tileX;
                                    savedY = selectedUnit2.tileY;
                                    Vector route = selectedUnit2.findRoute(cursorCol, cursorRow, true);
                                    ScriptEvent.queueMove(selectedUnit2, route, (byte) 0);
                                    selectedUnit2.moved = true;
                                    // Ending on the starting tile counts as not having moved.
                                    if (selectedUnit2.destX == savedX && selectedUnit2.destY == savedY) {
                                        selectedUnit2.moved = false;
                                    }
                                    // set move point
                                    int move = Math.abs(selectedUnit2.destX - savedX) + Math.abs(selectedUnit2.destY - savedY);
                                    Unit.setSecondary(selectedUnit2, selectedUnit2.actionPoints - move);
                                    actionPending = false;
                                    actionPending2 = false;
                                    activeMenu = null;
                                    clearWindows();
                                    setMenuState((byte) 2);
                                }
                                // Key 16 is released whether or not the move was accepted.
                                Screen.engine.release(16);
                            }
                        } else if (mode == 0) {
                            if (Screen.engine.isPressed(262144)) {
                                // cycle to the next own unit that can still act
                                Vector candidates = new Vector<>();
                                // Candidates are own (side 0) units of kind 0 without status 1.
                                // The search matches the hovered unit by type id, so units sharing
                                // a type id count as the same position.
                                for (int i = 0; i < this.levels.size(); i++) {
                                    Unit unit;
                                    if ((unit = (Unit) this.levels.elementAt(i)) != null && unit.kind == 0 && !unit.hasStatus((byte) 1)
                                            && unit.side == 0) {
                                        candidates.addElement(unit);
                                    }
                                }
                                int current = 0;
                                int size = candidates.size();
                                for (int i = 0; i < size; i++) {
                                    Unit unit = (Unit) candidates.elementAt(i);
                                    if (selectedUnit != null && selectedUnit.side == 0 && unit.type.id == selectedUnit.type.id) {
                                        current = i;
                                        break;
                                    }
                                }
                                // Selection steps one past the current index and wraps around.
                                // With 3 candidates, index 2 goes to 0. With no match it starts
                                // from index 0 and lands on index 1. With no candidates the loop
                                // does not run, so there is no modulo by zero.
                                for (int i = 0; i < size; i++) {
                                    current++;
                                    current %= size;
                                    Unit unit;
                                    if ((unit = (Unit) candidates.elementAt(current)) != null) {
                                        selectTile(unit.tileX, unit.tileY);
                                        break;
                                    }
                                }
                            } else if (Screen.engine.isPressed(16)) {
                                selectedUnit2 = tileAt(cursorCol, cursorRow);
                                if (selectedUnit2 != null) {
                                    if (selectedUnit2.kind == 0) {
                                        beginTurn(selectedUnit2);
                                    }
                                    Screen.engine.resetKeys();
                                } else {
                                    Screen.engine.resetKeys();
                                    // An empty tile leaves key 1024 pressed for the next frame.
                                    Screen.engine.press(1024);
                                }
                            } else if (Screen.engine.leftSoftKey && Screen.engine.isPressed(1024)) {
                                selectedUnit2 = null;
                                activeMenu = openMenuFor(this, isFlagSet(9) ? menuTextB : menuTextA2, null);
                                Screen.engine.resetKeys();
                            }
                        }
                    } else {
                        // Target cycling wraps both ways. Keys 4 or 1 step back, keys 8 or 2 step
                        // forward, and the cursor snaps to the chosen target every frame.
                        if (!Screen.engine.isPressed(4) && !Screen.engine.isPressed(1)) {
                            if (Screen.engine.isPressed(8) || Screen.engine.isPressed(2)) {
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
                        setCursorTile(reachableTiles[levelIndex].tileX, reachableTiles[levelIndex].tileY);
                        if (cursorMoved) {
                            selectedUnit = tileAt(cursorCol, cursorRow);
                        }
                        if (Screen.engine.isPressed(16)) {
                            if (mode != 7 && mode != 9) {
                                // Kind 4 targets start a tile event. Area items switch to mode 22
                                // to aim the area. Everything else goes through prepareAttack and
                                // the trade panel.
                                if (reachableTiles[levelIndex].kind == 4) {
                                    triggerEventAt(selectedUnit2, reachableTiles[levelIndex]);
                                    actionPending2 = false;
                                    activeMenu = null;
                                    clearWindows();
                                } else if (Unit.getCardValue(selectedUnit2.equipped, 10) != 0) {
                                    mode = 22;
                                    fillGrid(cfgA, 0);
                                    selectedUnit2.markRange(cfgA, reachableTiles[levelIndex].tileX, reachableTiles[levelIndex].tileY, -1, -1, selectedUnit2.equipped);
                                } else {
                                    prepareAttack(reachableTiles[levelIndex], selectedUnit2);
                                    new TradePanel(selectedUnit2, reachableTiles[levelIndex], this);
                                }
                            } else {
                                // Only mode 7 with a pending shot queues an order of kind 7. Both
                                // modes 7 and 9 then return to mode 0.
                                if (mode == 7 && pendingShot != null) {
                                    ScriptEvent event;
                                    (event = new ScriptEvent()).delay = -99;
                                    UnitOrder order;
                                    (order = new UnitOrder((byte) 7)).user = selectedUnit2;
                                    order.receiver = reachableTiles[levelIndex];
                                    order.shot = pendingShot;
                                    event.action = order;
                                    ScriptEvent.pendingQueue.addElement(event);
                                }
                                mode = 0;
                                resetMenuState();
                                this.cursorActor.setFrames(actionBuffer[0]);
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
        // Units are not updated while mode 20 handles input.
        if (mode != 20) {
            int size = this.levels.size();
            for (int i = 0; i < size; i++) {
                ((Unit) this.levels.elementAt(i)).update();
            }
        }
        // cursor smooth move
        int targetX = cursorCol * 24;
        int targetY = cursorRow * 24;
        int x = this.cursorActor.x;
        int y = this.cursorActor.y;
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
            this.cursorActor.setPosition(x, y);
        }
        centerCamera();
        // Cancel backs out one level. Mode 1 drops the selection. Mode 22 returns to range view
        // (mode 6). Target modes restore the mode saved in menuMode and reshow the menu.
        if (Screen.engine.rightSoftKey && Screen.engine.isReleased(2048)) {
            if (mode == 1) {
                mode = 0;
                fillGrid(cfgA, 0);
                this.cursorActor.setFrames(actionBuffer[0]);
                if (selectedUnit2.side == 0) {
                    setCursorTile(selectedUnit2.tileX, selectedUnit2.tileY);
                } else {
                    selectedUnit = null;
                }
                selectedUnit2 = null;
                actionPending2 = false;
            } else if (mode == 22) {
                mode = 6;
                fillGrid(cfgA, 0);
                selectedUnit2.markRange(cfgA, selectedUnit2.tileX, selectedUnit2.tileY, -1, -1, null);
            } else if (mode == 6 || mode == 7 || mode == 23 || mode == 9) {
                mode = menuMode;
                fillGrid(cfgA, 0);
                this.cursorActor.setFrames(actionBuffer[0]);
                setCursorTile(selectedUnit2.tileX, selectedUnit2.tileY);
                if (actionOk != null && actionMenu != null) {
                    Screen.engine.show(actionOk);
                } else {
                    Screen.engine.show(activeMenu);
                }
                actionPending2 = false;
            }
            Screen.engine.release(2048);
            resetMenuState();
        }
        // The loop walks backwards so removing a finished animation does not skip the next one.
        for (int i = animations.size() - 1; i >= 0; i--) {
            Object obj;
            if ((obj = animations.elementAt(i)) instanceof Sprite2) {
                Sprite2 animation;
                (animation = (Sprite2) obj).update();
                if (!animation.active) {
                    animations.removeElement(animation);
                }
            } else {
                SpriteAnimation spriteAnimation = (SpriteAnimation) obj;
                Sprite2 animation = spriteAnimation;
                spriteAnimation.update();
                if (!animation.active) {
                    animations.removeElement(animation);
                }
            }
        }
        // Effects added during the frame join animations only after the update loop, so they start
        // updating next frame.
        int size = effects.size();
        for (int i = 0; i < size; i++) {
            animations.addElement(effects.elementAt(i));
        }
        effects.removeAllElements();
    }

    /**
     * Clears the board between rounds, walking backwards because entries are removed. Side 2
     * units, category 1 units and dead category 2 units go. Everyone else has their turn reset.
     * Side 1 units are then removed as well, and side 0 units are set to state 1.
     */
    public final void updateBlink() {
        SpriteAnimation.clearCache();
        for (int i = levels.size() - 1; i >= 0; i--) {
            Unit u;
            if ((u = (Unit) levels.elementAt(i)).side == 2) {
                u.remove();
            } else if (u.type.category == 1) {
                u.remove();
            } else if (u.type.category == 2 && u.hp <= 0) {
                u.remove();
            } else {
                Unit.resetTurn(u);
                if (u.side == 1) {
                    u.remove();
                }
                if (u.side == 0) {
                    u.setState((byte) 1);
                }
            }
        }
    }

    /**
     * Each call advances one step. At 0 it starts the help wait. At 1 it clears the board. At 2 it
     * waits a single frame. After that it loads the world and starts the round.
     */
    public final void runPhase() {
        if (eventCount == 0) {
            helpShown = true;
            specialStep = 0;
            return;
        }
        if (eventCount == 1) {
            updateBlink();
            eventCount++;
            return;
        }
        if (eventCount == 2) {
            eventCount++;
            return;
        }
        phaseRunning = false;
        busy = true;
        Screen.engine.beginLoading();
        enterWorld(true);
        startRound();
        busy = false;
    }

    /**
     * Drops the world, images and cached animations before loading the splash. The screen then
     * enters phase 4, whose load stages run from update().
     */
    public final void startNewGame() {
        Layout.stop();
        busy = true;
        Screen.engine.beginLoading();
        resetWorld();
        cachedImages = null;
        releaseResources();
        Assets.clearImages();
        SpriteAnimation.clearCache();
        loadSplash();
        phase = 4;
        resetMenuState();
        viewWidth = screenWidth;
        halfViewWidth = viewWidth >> 1;
        redrawNeeded = true;
        clickHeld = false;
        dragActive = false;
        dialogOpen = false;
        busy = false;
        Layout.play(0, 0);
    }

    /**
     * Each stage takes one frame, so the key reset and splash load happen on separate frames.
     * Stage 4 holds until the engine reports ready.
     */
    public final void runLoadStage() throws Exception {
        switch (dialogStage) {
            case 0:
                dialogStage++;
                return;
            case 1:
            case 2:
                busy = true;
                Screen.engine.resetKeys();
                dialogStage++;
                return;
            case 3:
                loadSplash();
                busy = false;
                dialogStage++;
                return;
            case 4:
                if (!Screen.engine.isReady()) {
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
     * The splash loads only when it is not already held.
     */
    public final void loadSplash() {
        System.gc();
        if (portraitSprite == null) {
            portraitSprite = Sprite.create("splash");
        }
    }

    /**
     * Kinds in Slot's range set bit (menuKind - 50) in costume. For example, 52 sets bit 2, value
     * 4. Any other kind counts an attempt instead.
     */
    public final void queueEndTurn() {
        if (!Slot.isInRange(menuKind)) {
            attemptCount++;
        } else {
            costume |= 1 << menuKind - 50;
        }
        resetTurnState();
        Layout.play(6, 1);
        Screen.engine.show(createWidget(null, Screen.getString(45), viewWidth, 3700));
        clickHeld = true;
    }

    public final void queueSave() {
        dialogOpen = true;
        resetTurnState();
    }

    public final void queueWait() {
        resetTurnState();
        Layout.stop();
        Layout.play(7, 1);
        Screen.engine.show(createWidget(null, Screen.getString(46), viewWidth, 2000));
        dragActive = true;
    }

    public final void resetTurnState() {
        currentSide = 0;
        redrawNeeded = false;
        actionPending = false;
    }

    /**
     * Input-driven sides get the action popup in mode 3. AI sides are handed back to the AI at
     * state 4.
     */
    public final void startMenuFor(Unit level) {
        boardCopy = null;
        fillGrid(cfgA, 0);
        actionPending2 = false;
        if (levelOffsets[currentSide] == 1) {
            menuLevel = 1;
            actionPending = true;
            cursorActor.setFrames(actionBuffer[0]);
            mode = 3;
            activeMenu = createPopup((byte) 0, getActionMenuTarget(level, (byte) 0), menuLabels, level.icon, this);
            resetMenuState();
            return;
        }
        if (levelOffsets[currentSide] == 0) {
            aiState = 4;
            mode = 0;
        }
    }

    /**
     * The parameter menuMode shadows the field. The current mode is saved into the field so cancel
     * can restore it. reachableTiles must end up non-empty because entry 0 is read below.
     */
    public final void beginAction(byte command, int aggr, int hp, byte menuMode, byte magic) {
        fillGrid(cfgA, 0);
        this.menuMode = this.mode;
        this.mode = menuMode;
        cursorMoved = true;
        if (command == 2 || command == 3 || magic == 1) {
            reachableTiles = findTilesInRange(selectedUnit2, aggr, hp, command, null);
        } else {
            reachableTiles = selectedUnit2.getTargets(selectedUnit2.tileX, selectedUnit2.tileY, command);
        }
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
        cursorActor.setFrames(actionBuffer[1]);
        setCursorTile(reachableTiles[levelIndex].tileX, reachableTiles[levelIndex].tileY);
        Screen.engine.show(this);
    }

    public final void clearSelection() {
        levelIndex = 0;
        selectedUnit2 = null;
        reachableTiles = new Unit[]{};
        fillGrid(cfgA, 0);
        actionPending2 = false;
    }

    public final void openMenu() {
        messageKind = 0;
        setMenuState((byte) 8);
    }

    /**
     * A kind 4 target queues its tile event and ends the unit's action at once. For AI sides it
     * also restarts the wait timer in AI state 6. Any other target is deferred to the next
     * update() through dirty.
     */
    public final void triggerEventAt(Unit unit, Unit ref) {
        if (ref.kind == 4) {
            ScriptEvent e;
            (e = new ScriptEvent()).delay = -99;
            e.action = ScriptEvent.tileEvent(ref.tileX, ref.tileY);
            ScriptEvent.pendingQueue.addElement(e);
            selectedUnit2.finishAction();
            mode = 0;
            resetMenuState();
            clearSelection();
            cursorActor.setFrames(actionBuffer[0]);
            if (levelOffsets[currentSide] == 0) {
                blinkStart = frameTime;
                aiState = 6;
                return;
            }
            return;
        }
        actingUnit = unit;
        targetUnit = ref;
        selectedUnit = null;
        dirty = true;
    }

    public final void endTurnFor(Unit unit) {
        unit.clearStatus((byte) 4);
        unit.clearStatus((byte) 6);
    }

    /**
     * If both units are down, u2 ends up in deadUnit. The death trigger of a side 2 unit fires
     * once, for the other unit, and is then cleared. deadUnit itself is not cleared here.
     */
    public final void checkDefeat(Unit u1, Unit u2) {
        if (u1.hp <= 0) {
            deadUnit = u1;
        }
        if (u2.hp <= 0) {
            deadUnit = u2;
        }
        Unit trg;
        if (deadUnit != null && deadUnit.side == 2 && (trg = deadUnit == u1 ? u2 : u1) != null && deadUnit.deathTrigger != null) {
            trackDefeat(trg, deadUnit.deathTrigger);
            deadUnit.deathTrigger = null;
        }
    }

    private final void flushPendingEvent() {
        ScriptEvent e;
        (e = new ScriptEvent()).delay = -99;
        e.action = mapLoader;
        ScriptEvent.pendingQueue.addElement(e);
        mapLoader = null;
    }
}
