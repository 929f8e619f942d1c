import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 对战场景
public final class BattleScreen extends Screen {
    public Sprite mainSprite;
    public Sprite auxSprite;
    public AnimSprite animation;
    public AnimSprite cursor;
    public Vector units = new Vector<>();
    public Unit activeUnit;
    public Unit followedUnit;
    public Unit movedUnit;
    public Unit cursorUnit;
    public Unit resultUnit;
    public Unit storedUnit;
    public Unit heldUnit;
    public Unit swapUnit;
    public Unit lastUnit;
    public Unit tempUnit;
    public AnimSprite effectAnim;
    public boolean locked = false;
    public int viewWidth;
    public int viewHeight;
    public int focusX;
    public int focusY;
    public byte phase;
    public byte mode;
    // 各阵营所属的同盟
    public byte[] allianceOf = {0, 0, 1};
    public boolean needsRefresh;
    public boolean cursorVisible;
    public byte difficulty;
    public int offsetX;
    public int offsetY;
    public int cursorTileX;
    public int cursorTileY;
    public int progress;
    public long now;
    public long lastTime;
    public Skill currentSkill;
    public Equipment pendingItem;
    public Vector changedTiles;
    public byte[][][] mapLayers;
    public byte layerCount;
    public int mapRows;
    public int mapCols;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public byte stage;
    public byte[][] moveGrid;
    public MenuPanel actionMenu;
    public static String[] saveNames;
    public static byte[] saveStages;
    public static byte[] saveProgress;
    public static byte[] saveDifficulty;
    public static byte[] suspendData;
    boolean quitAfterSave;
    public byte[][] cursorFrames;
    public byte savedPhase;
    public int portraitHeight;
    public int linesPerPage;
    public int firstLine;
    public int lineHeight;
    public static boolean dialogDone;
    public static short dialogTimer;
    public String[] textLines;
    public int textDelay;
    Sprite portrait;
    Unit speaker;
    public static Vector effects;
    public boolean tileChangeAllowed;
    public boolean checkTile;
    public int[] eventFlags;
    public static byte[][] treasureData;
    public int minScrollStep;
    public int maxScrollStep;
    public boolean scrollDone;
    public Unit[][] unitGrid;
    public byte aiStep;
    public int aiMoveStep;
    public int aiTargetX;
    public int aiTargetY;
    public Unit aiAttackTarget;
    public Unit aiSkillTarget;
    public Unit[] aiAllies;
    public Unit[] aiEnemies;
    public Unit aiCurrent;
    public int[][] aiScores;
    public boolean aiFinished;
    public Vector aiQueue;
    public MenuPanel messageBox;

    // 保存游戏：toSlot 为 false 时保存暂停数据，否则保存到指定存档位
    public final void saveGame(int slot, boolean toSlot) {
        try {
            if (!toSlot) {
                suspendData = encodeState(toSlot);
                // Record 1 holds the suspend data. Slots use records slot + 2, so slot 0 is record
                // 2.
                Layout.saveRecord("jijia", 1, suspendData);
                suspendData = null;
            } else {
                Layout.saveRecord("jijia", slot + 2, encodeState(toSlot));
                saveNames[slot] = getSaveName();
                saveStages[slot] = stage;
                saveProgress[slot] = stage;
                saveDifficulty[slot] = difficulty;
                SaveScreen.instance.addEntry(saveNames[slot]);
            }
            // The index in record 0 is rewritten after either kind of save so it matches the data.
            // If any write throws, the method returns early, the phase stays unchanged and no
            // progress bar is shown.
            Layout.saveRecord("jijia", 0, encodeSaveIndex());
            Screen.engine.setScreen(this);
            // The current phase is kept so updateSaving can return to it when the bar fills.
            savedPhase = phase;
            progress = 0;
            phase = 17;
            resetInput();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void updateSaving() {
        if (progress == 100) {
            phase = savedPhase;
            if (mode == 20) {
                Screen.engine.setScreen(SaveScreen.instance);
            } else {
                Screen.engine.setScreen(this);
            }
            progress = 0;
            if (quitAfterSave) {
                messageBox = createMessageBox(null, "\u8bf7\u6309\u786e\u5b9a\u952e\u5173\u95ed\u6e38\u620f\uff01", viewHeight, -1);
                // Only option 0 can be chosen.
                messageBox.setOptionSelectable((byte) 0, true);
                messageBox.setOptionSelectable((byte) 1, false);
                Screen.engine.setScreen(messageBox);
            }
            return;
        }
        // Ten updates of 10 reach 100, and the next update restores the phase.
        progress += 10;
        if (progress >= 100) {
            progress = 100;
        }
    }

    public final void paintSaving(Graphics graphics) {
        paintMap(graphics);
        graphics.setFont(Layout.smallFont);
        String title = Screen.getString(12);
        if (phase == 17) {
            title = Screen.getString(61);
        }
        // Subtraction binds tighter than >>, so this centres the 100 px bar. Progress runs from 0
        // to 100, one pixel per unit, inside a 102 px inner box and a 104 px frame.
        int barX = width - 100 >> 1;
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
        textDelay = 5;
        // savedPhase is shared with saveGame, and setPhase(savedPhase) restores it when the dialog
        // ends.
        savedPhase = phase;
        if (speaker != null) {
            this.speaker = speaker;
            this.speaker.anim.repeat = 1;
            this.speaker.anim.load(this.speaker, this.speaker.statusData, (byte) 3, true);
            this.speaker.anim.action = 3;
            this.speaker.anim.frame = 1;
            this.speaker.anim.x = 0;
            this.speaker.anim.y = 0;
            this.speaker.anim.frameDelay = 8;
            portrait = getPortrait(speaker.portraitId());
        }
        lineHeight = Layout.lineHeight;
        if (speaker != null) {
            if (portrait != null) {
                portraitHeight = portrait.height;
            } else {
                portraitHeight = speaker.anim.getHeight();
            }
        } else {
            portraitHeight = 0;
        }
        // For example, a 320 px height with an 80 px portrait and 20 px lines gives 12 lines per
        // page.
        linesPerPage = (height - portraitHeight) / lineHeight;
        textLines = Screen.wrapText(text, width, Layout.font);
        firstLine = 0;
        dialogTimer = 0;
        dialogDone = false;
        Screen.engine.clearKeys();
        setPhase((byte) 35);
    }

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
            speaker.anim.nextFrame();
            if (speaker.anim.frame != -1) {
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

    public final void paintDialog(Graphics graphics) {
        paintMap(graphics);
        // Only the map is drawn while another screen, such as a message box, is current.
        if (Screen.engine.current != this) {
            return;
        }
        graphics.setFont(Layout.font);
        if (speaker != null) {
            speaker.anim.paint(graphics, width - (speaker.anim.getWidth() >> 1) - 5, height);
            graphics.setClip(0, 0, width, height);
            if (portrait != null) {
                portrait.paint(graphics, 0, height, 36);
            }
        }
        // Nothing is drawn for the first 5 updates, as set by textDelay in startDialog.
        if (textDelay > 0) {
            return;
        }
        // Per page, the text fades in over updates 0 to 23, shows fully from 24 to 83, and fades
        // out from 84 to 107. Nothing is drawn from 108 to 117.
        if (dialogTimer >= 108) {
            return;
        }
        int remaining = textLines.length - firstLine;
        int lineY = 0;
        if (remaining < linesPerPage) {
            // The multiplication binds tighter than >>, so a short last page is centred
            // vertically. With 3 of 12 lines and 20 px lines, it starts at 9 * 20 / 2 = 90.
            lineY = (linesPerPage - remaining) * lineHeight >> 1;
        }
        for (int line = 0; line < linesPerPage; line++) {
            int color = 16777215;
            // 淡入
            if (dialogTimer < 24) {
                color = blendColor(0, color, dialogTimer, 24);
            }
            // 淡出
            if (dialogTimer >= 84 && dialogTimer < 108) {
                color = blendColor(color, 0, dialogTimer - 84, 24);
            }
            graphics.setColor(color);
            if (line + firstLine < textLines.length) {
                graphics.drawString(textLines[line + firstLine], centerX, lineY, 17);
            }
            lineY += lineHeight;
        }
    }

    public static final AnimSprite addEffect(AnimSprite source, int x, int y, int action, int frame, int delay,
            int repeat, byte flags) {
        AnimSprite effect;
        (effect = AnimSprite.create(source, action, frame, 0, delay, repeat, flags)).setPosition(x, y);
        // effects is static and must already exist before the first call.
        effects.addElement(effect);
        return effect;
    }

    // 单位移动结束后的处理：地形变化、宝箱，以及全部行动完毕时结束回合
    public final void afterMove() {
        if (movedUnit != null && movedUnit.side == 0) {
            if (checkTile) {
                boolean canChange = true;
                // A tile of type 1 under the unit blocks the change unless tileChangeAllowed was
                // set for this move.
                if (Tile.typeAt((int) movedUnit.tileX, (int) movedUnit.tileY, (byte) 0) == 1 && !tileChangeAllowed) {
                    canChange = false;
                }
                if (canChange) {
                    if (openTreasure(movedUnit)) {
                        // Walk backwards so removing an element does not skip the next one. This
                        // drops earlier records for this tile before changeTile may record it
                        // again.
                        for (int index = changedTiles.size() - 1; index >= 0; index--) {
                            byte[] pos;
                            if ((pos = (byte[]) changedTiles.elementAt(index))[0] == movedUnit.tileX
                                    && pos[1] == movedUnit.tileY) {
                                changedTiles.removeElementAt(index);
                            }
                        }
                    }
                    changeTile((int) movedUnit.tileX, (int) movedUnit.tileY);
                }
            }
            // The turn ends only when no side-0 unit is left that lacks flag 1 and has a status
            // other than 2.
            boolean allDone = true;
            int size = units.size();
            for (int index = 0; index < size; index++) {
                Unit unit;
                if ((unit = (Unit) units.elementAt(index)) != null && !unit.hasFlag((byte) 1) && unit.side == 0
                        && unit.status != 2) {
                    allDone = false;
                    break;
                }
            }
            if (allDone) {
                endTurn();
            }
        }
        // These are cleared on every call, even when no side-0 unit moved, so a stale request
        // never carries into the next move.
        tileChangeAllowed = false;
        checkTile = false;
        movedUnit = null;
    }

    public final boolean changeTile(int x, int y) {
        boolean result = false;
        try {
            // Each layer changes on its own. Types 0 and 4 leave the tile as it is, and the result
            // is true if any layer had type 2. An exception returns false, but layers already
            // changed stay changed.
            for (int layer = 0; layer < layerCount; layer++) {
                Tile tile;
                byte changeType;
                if ((tile = Tile.get(mapLayers[layer][y][x])) != null && tile.change != null
                        && (changeType = tile.change[0]) != 0 && changeType != 4) {
                    if (changeType == 2) {
                        result = true;
                    }
                    if (changeType == 1) {
                        // Coordinates are stored as bytes, the same width as Unit.tileX, to which
                        // they are compared.
                        changedTiles.addElement(new byte[]{(byte) x, (byte) y});
                    }
                    byte newTile = tile.change[1];
                    // mapLayers is indexed [layer][y][x], while unitGrid is indexed [x][y].
                    mapLayers[layer][y][x] = newTile;
                }
            }
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean openTreasure(Unit unit) {
        if (treasureData == null) {
            return false;
        }
        int index = 0;
        while (index < treasureData.length) {
            byte type = treasureData[index][0];
            byte x = treasureData[index][1];
            byte y = treasureData[index][2];
            // Only the first entry on the unit's tile is looked at. The break below ends the
            // search even when that entry was already opened or could not be given.
            if (unit.tileX != x || unit.tileY != y) {
                index++;
                continue;
            }
            if (isFlagClear(2, index)) {
                if (type == 2 || type == 4) {
                    int gold;
                    // Bytes 3 to 6 form a big-endian 32-bit amount, and each byte is masked with
                    // 0xff so it is not sign-extended. For example, bytes 0, 0, 1, 44 give 256 +
                    // 44 = 300 gold.
                    Unit.addGold(gold = (treasureData[index][3] & 0xff) << 24 | (treasureData[index][4] & 0xff) << 16
                            | (treasureData[index][5] & 0xff) << 8 | treasureData[index][6] & 0xff);
                    showInfo(Screen.getString(32), new StringBuffer().append(gold).append(Screen.getString(33)).toString(),
                            unit, null, 16776960, -1);
                    setFlag(2, index);
                    return true;
                }
                if (type == 1 || type == 3) {
                    byte itemId;
                    // A negative item id shows a message and marks the chest opened without giving
                    // anything.
                    if ((itemId = treasureData[index][3]) < 0) {
                        showInfo(null, Screen.getString(7), unit, null, 16776960, -1);
                        setFlag(2, index);
                        return true;
                    }
                    // If addToBag refuses the item, the flag stays clear, so the same chest can be
                    // opened on a later visit.
                    if (giveItem(unit, Equipment.get(itemId))) {
                        setFlag(2, index);
                        return true;
                    }
                }
            }
            break;
        }
        return false;
    }

    public final boolean giveItem(Unit unit, Equipment item) {
        if (unit != null && item != null) {
            if (Equipment.addToBag(item)) {
                showInfo(Screen.getString(32), item.data.name, unit, Unit.itemIcon(item), 16776960, -1);
                return true;
            }
            showInfo(null, Screen.formatString(42, Screen.getString(38)), unit, Unit.itemIcon(item), 16776960, -1);
            return false;
        }
        return false;
    }

    /**
     * bit must be 0 to 31. Java masks the shift count, so bit 32 would set bit 0 again.
     */
    public final void setFlag(int group, int bit) {
        eventFlags[group] |= 1 << bit;
    }

    public final boolean isFlagClear(int group, int bit) {
        if ((eventFlags[group] & 1 << bit) == 0) {
            return true;
        }
        return false;
    }

    public final boolean isCenteredOnTile(int tileX, int tileY) {
        // Tiles are 24 px, and +12 is the tile centre, so tile 3 maps to pixel 84.
        return isCenteredOn(tileX * 24 + 12, tileY * 24 + 12);
    }

    public final boolean isCenteredOn(int pixelX, int pixelY) {
        if (offsetX == scrollXFor(pixelX) && offsetY == scrollYFor(pixelY)) {
            return true;
        }
        return false;
    }

    public final void moveCursorAndCenter(int tileX, int tileY) {
        setCursor(tileX, tileY);
        centerOn(tileX * 24 + 12, tileY * 24 + 12);
    }

    public final void centerOn(int pixelX, int pixelY) {
        offsetX = scrollXFor(pixelX);
        offsetY = scrollYFor(pixelY);
    }

    public final void setCursor(int cursorTileX, int cursorTileY) {
        this.cursorTileX = cursorTileX;
        this.cursorTileY = cursorTileY;
        cursor.setPosition(cursorTileX * 24, cursorTileY * 24);
        cursorUnit = unitAt(this.cursorTileX, this.cursorTileY);
    }

    // 镜头跟随光标或被跟随的单位
    public final void updateCamera() {
        if (followedUnit == null) {
            // The cursor and unit positions are tile top-left corners, so +12 aims at the centre
            // of the 24 px tile.
            scrollToward(cursor.x + 12, cursor.y + 12);
            return;
        }
        scrollToward(followedUnit.anim.x + 12, followedUnit.anim.y + 12);
    }

    // 每次移动剩余距离的一半，步长限制在 minScrollStep 与 maxScrollStep 之间
    private void scrollToward(int pixelX, int pixelY) {
        scrollDone = true;
        // The targets are clamped by scrollXFor and scrollYFor. scrollDone stays true only if both
        // axes were already on target at this call.
        int targetX = scrollXFor(pixelX);
        int targetY = scrollYFor(pixelY);
        int dx = targetX - offsetX;
        int dy = targetY - offsetY;
        if (dx != 0) {
            // Half the remaining distance, clamped. With a minimum of 2 and a maximum of 16, dx =
            // 40 gives a step of 16 and dx = 10 gives 5.
            int step = dx / 2;
            if (dx < 0) {
                if (step > -minScrollStep) {
                    step = -minScrollStep;
                } else if (step < -maxScrollStep) {
                    step = -maxScrollStep;
                }
            } else if (step < minScrollStep) {
                step = minScrollStep;
            } else if (step > maxScrollStep) {
                step = maxScrollStep;
            }
            offsetX += step;
            scrollDone = false;
        }
        if (dy != 0) {
            int step = dy / 2;
            if (dy < 0) {
                if (step > -minScrollStep) {
                    step = -minScrollStep;
                } else if (step < -maxScrollStep) {
                    step = -maxScrollStep;
                }
            } else if (step < minScrollStep) {
                step = minScrollStep;
            } else if (step > maxScrollStep) {
                step = maxScrollStep;
            }
            offsetY += step;
            scrollDone = false;
        }
    }

    // 计算使 pixelX 对准 focusX 的地图横向偏移，并限制在地图范围内；地图较窄时居中
    public final int scrollXFor(int pixelX) {
        int result;
        if (mapPixelWidth > viewWidth) {
            // The offset is the map shift, so it ranges from viewWidth - mapPixelWidth up to 0.
            // With a 240 px view, a 480 px map, focusX 120 and pixelX 300, the result is -180.
            if ((result = focusX - pixelX) > 0) {
                result = 0;
            } else if (result < viewWidth - mapPixelWidth) {
                result = viewWidth - mapPixelWidth;
            }
        } else {
            // The map fits in the view, so it is centred. A 240 px view and a 192 px map give 24.
            result = (viewWidth - mapPixelWidth) / 2;
        }
        return result;
    }

    public final int scrollYFor(int pixelY) {
        int result;
        if (mapPixelHeight > viewHeight) {
            if ((result = focusY - pixelY) > 0) {
                result = 0;
            } else if (result < viewHeight - mapPixelHeight) {
                result = viewHeight - mapPixelHeight;
            }
        } else {
            result = (viewHeight - mapPixelHeight) / 2;
        }
        return result;
    }

    public final Unit unitAt(int tileX, int tileY) {
        if (unitGrid != null) {
            if (tileX >= 0 && tileX < mapCols) {
                if (tileY >= 0 && tileY < mapRows) {
                    // The grid path only checks bounds. The scan below accepts any coordinates.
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
            // A moving unit (status 1) counts as standing on its destination tile.
            if ((unit = (Unit) units.elementAt(index)).status == 1) {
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
     * Units with flag 1 are also found.
     */
    public final Unit findUnit(byte id) {
        int size = units.size();
        for (int index = 0; index < size; index++) {
            Unit unit;
            if ((unit = (Unit) units.elementAt(index)).getId() == id) {
                return unit;
            }
        }
        return null;
    }

    // 参数为 -1 时不作为筛选条件
    public final int countUnits(int classId, int status, byte side) {
        int count = 0;
        int size = units.size();
        for (int index = 0; index < size; index++) {
            Unit unit;
            if (!(unit = (Unit) units.elementAt(index)).hasFlag((byte) 1)
                    && (classId == -1 || unit.profile.classId == classId) && (status == -1 || status == unit.status)
                    && (side == -1 || unit.side == side)) {
                count++;
            }
        }
        return count;
    }

    public final Unit[] listUnits(int classId, int status, byte side) {
        Vector vector = new Vector<>();
        int size = units.size();
        for (int index = 0; index < size; index++) {
            Unit unit = (Unit) units.elementAt(index);
            // In mode 20, units with flag 1 are listed as well.
            if ((mode == 20 || !unit.hasFlag((byte) 1)) && (classId == -1 || unit.profile.classId == classId)
                    && (status == -1 || status == unit.status) && (side == -1 || unit.side == side)) {
                vector.addElement(unit);
            }
        }
        Unit[] result = new Unit[vector.size()];
        vector.copyInto(result);
        return result;
    }

    public final Unit[] listAllied(int classId, int status, byte side) {
        Vector vector = new Vector<>();
        int size = units.size();
        for (int index = 0; index < size; index++) {
            Unit unit;
            if (!(unit = (Unit) units.elementAt(index)).hasFlag((byte) 1)
                    && (classId == -1 || unit.profile.classId == classId) && (status == -1 || status == unit.status)
                    && (side == -1 || allianceOf[unit.side] == allianceOf[side])) {
                vector.addElement(unit);
            }
        }
        Unit[] result = new Unit[vector.size()];
        vector.copyInto(result);
        return result;
    }

    // 电脑回合的逐步处理
    public final void updateAi() {
        if (mode == 20) {
            return;
        }
        // Step 4 chooses the action. With no target, the pending item is used or the step resets;
        // otherwise the cursor moves to the target and step 5 waits.
        if (aiStep == 4) {
            if (aiAttackTarget == null && aiSkillTarget == null) {
                if (pendingItem != null) {
                    Unit.useItem(activeUnit, pendingItem, false);
                    pendingItem = null;
                    activeUnit.finishAction();
                    lastTime = now;
                    aiStep = 6;
                } else {
                    aiStep = 0;
                }
                activeUnit.finishAction();
                activeUnit = null;
                return;
            }
            // If countStatus reports status 10, step 8 below redraws the range before step 5 acts.
            aiStep = 5;
            if (aiSkillTarget != null) {
                byte areaX = currentSkill.areaX;
                byte areaY;
                if ((areaY = currentSkill.areaY) != 99) {
                    activeUnit.markRange(moveGrid, activeUnit.tileX, activeUnit.tileY, areaX, areaY, null);
                }
            } else {
                if (Unit.countStatus(activeUnit.statusData, 10) != 0) {
                    aiStep = 8;
                }
                activeUnit.markRange(moveGrid, activeUnit.tileX, activeUnit.tileY, -1, -1, null);
            }
            this.cursor.setFrames(cursorFrames[1]);
            if (aiAttackTarget != null) {
                setCursor(aiAttackTarget.tileX, aiAttackTarget.tileY);
            } else {
                setCursor(aiSkillTarget.tileX, aiSkillTarget.tileY);
            }
            cursorVisible = true;
            needsRefresh = true;
            lastTime = now;
            return;
        }
        if (aiStep == 5) {
            // lastTime is reset on each step change, so every pause is measured from entering the
            // step.
            if (now - lastTime >= 500L) {
                if (aiAttackTarget != null) {
                    if (aiAttackTarget.status != 4 && Unit.countStatus(activeUnit.statusData, 10) == 0) {
                        if (findAttackPositions(aiAttackTarget, activeUnit).size() > 1) {
                            openChoice(aiAttackTarget, this, (byte) 4);
                        } else {
                            aiAttackTarget.statusData = null;
                        }
                    }
                    attack(activeUnit, aiAttackTarget);
                    lastTime = now;
                    aiStep = 6;
                } else if (aiSkillTarget != null) {
                    resultUnit = null;
                    aiStep = 7;
                    // The skill is queued as an ActionEvent. Step 7 then waits until ActionEvent
                    // is no longer busy.
                    Unit.setMovePoints(activeUnit, activeUnit.movePoints - currentSkill.cost);
                    ActionEvent event;
                    (event = new ActionEvent()).delay = -99;
                    UnitOrder order;
                    (order = new UnitOrder((byte) 7)).source = activeUnit;
                    order.target = aiSkillTarget;
                    order.skill = currentSkill;
                    event.order = order;
                    ActionEvent.queue.addElement(event);
                    aiSkillTarget = null;
                    this.cursor.setFrames(cursorFrames[0]);
                }
                cursorVisible = false;
                return;
            }
        } else if (aiStep == 8) {
            if (now - lastTime >= 500L) {
                fillGrid(moveGrid, 0);
                // The grid is cleared and the range is redrawn around the attack target, then
                // control returns to step 5.
                activeUnit.markRange(moveGrid, aiAttackTarget.tileX, aiAttackTarget.tileY, -1, -1,
                        activeUnit.statusData);
                lastTime = now;
                aiStep = 5;
                return;
            }
        } else if (aiStep == 7) {
            if (ActionEvent.isBusy()) {
                return;
            }
            if (resultUnit == null) {
                aiStep = 0;
                mode = 0;
                return;
            }
        } else if (aiStep == 6) {
            if (ActionEvent.isBusy()) {
                // While events are busy, lastTime is kept current so the 300 pause starts only
                // once they finish.
                lastTime = now;
                return;
            }
            if (now - lastTime >= 300L) {
                aiAttackTarget = null;
                aiStep = 0;
                mode = 0;
                return;
            }
        } else {
            if (aiStep == 2) {
                return;
            }
            if (aiStep == 3) {
                if (aiMoveStep == 0) {
                    if (isCenteredOnTile(activeUnit.tileX, activeUnit.tileY)) {
                        aiMoveStep = 1;
                        lastTime = now;
                        return;
                    }
                } else if (aiMoveStep == 1) {
                    if (now - lastTime >= 100L) {
                        // If the target is the current tile, the cursor move is skipped.
                        if (aiTargetX == activeUnit.tileX && aiTargetY == activeUnit.tileY) {
                            aiMoveStep = 3;
                        } else {
                            cursorVisible = true;
                            aiMoveStep = 2;
                        }
                        lastTime = now;
                        return;
                    }
                } else if (aiMoveStep == 2) {
                    if (now - lastTime >= 200L) {
                        cursorTileX = aiTargetX;
                        cursorTileY = aiTargetY;
                        this.cursor.setPosition(aiTargetX * 24, aiTargetY * 24);
                        aiMoveStep = 3;
                        lastTime = now;
                        return;
                    }
                } else if (aiMoveStep == 3 && now - lastTime >= 200L) {
                    Vector path = activeUnit.findPath(cursorTileX, cursorTileY, true);
                    ActionEvent.moveAlong(activeUnit, path, (byte) 0);
                    // The cost is the Manhattan distance between the cursor and activeUnit's tile
                    // as read here. For example, (2,3) to (5,1) costs 3 + 2 = 5.
                    int distance = Math.abs(cursorTileX - activeUnit.tileX) + Math.abs(cursorTileY - activeUnit.tileY);
                    Unit.setMovePoints(activeUnit, activeUnit.movePoints - distance);
                    cursorVisible = false;
                    aiStep = 2;
                    aiMoveStep = 0;
                    mode = 2;
                }
                return;
            }
            // Units with flag 1 are pruned first. Walking backwards keeps the indices valid during
            // removal.
            for (int index = aiQueue.size() - 1; index >= 0; index--) {
                Unit unit;
                if ((unit = (Unit) aiQueue.elementAt(index)) != null && unit.hasFlag((byte) 1)) {
                    aiQueue.removeElement(unit);
                }
            }
            if (aiQueue.size() == 0) {
                aiAllies = null;
                aiEnemies = null;
                aiQueue = null;
                aiAttackTarget = null;
                aiSkillTarget = null;
                aiScores = (int[][]) null;
                // With unitGrid cleared, unitAt falls back to scanning units.
                unitGrid = (Unit[][]) null;
                aiFinished = true;
                endTurn();
                return;
            }
            Unit current;
            // runAi keeps working on the same unit across updates while aiCurrent is set. The unit
            // leaves the queue only once aiCurrent is null after the call.
            if ((current = this.aiCurrent) == null) {
                current = (Unit) aiQueue.elementAt(0);
            }
            try {
                runAi(current);
            } catch (Exception e) {}
            if (this.aiCurrent == null) {
                aiQueue.removeElement(current);
            }
        }
    }
}
