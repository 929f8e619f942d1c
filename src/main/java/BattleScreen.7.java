import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Battle screen state and its save format. saveState and restoreState must write and read the same
 * fields in the same order, so any new field goes into both at the matching position.
 */
public final class BattleScreen extends Screen {
   public Sprite sptCur;
   public Sprite exitBarSprite;
   public Sprite2 sideBarSprite;
   public Sprite2 auxSprite;
   public Vector units = new Vector();
   public Unit focusUnit;
   public Unit enemyTarget;
   public Unit moveTarget;
   public Unit activeUnit;
   public int stepCounter;
   public byte phase;
   public byte mode;
   public byte menuKind = -1;
   public byte currentSide;
   public byte roundCount;
   public byte pageCount;
   public boolean redrawNeeded;
   public boolean actionPending;
   public byte playerLevel;
   public byte playerClass;
   public byte playerRank;
   public byte eventFlags;
   public static boolean debugMode;
   public byte[] levelOffsets = {1, 0, 0};
   public int cursorCol;
   public int cursorRow;
   public int fadeLevel;
   public boolean busy;
   public boolean inEvent;
   public byte[][] stringBytes;
   public Vector highlightCells;
   public byte[][][] dataTable;
   public byte prevState;
   public byte curLocation;
   public byte pendingLocation = -1;
   public byte savedCount = -1;
   public byte[] savedData;
   public Overlay overlay;
   public static String[] mapNames;
   public static byte[] saveData1;
   public static byte[] saveData2;
   public static byte[] saveData3;
   public int[] actedFlags;
   byte stageFlag;

    /**
     * Adds one line for each of the seven unlock ids still locked; when all are unlocked the
     * choice list is empty.
     */
    public final void showMissingUnlocks() {
        Vector vector = new Vector();
        if (!BattleScreen.isUnlocked(11)) {
            vector.addElement(Screen.getString(74));
        }
        if (!BattleScreen.isUnlocked(2)) {
            vector.addElement(Screen.getString(75));
        }
        if (!BattleScreen.isUnlocked(5)) {
            vector.addElement(Screen.getString(78));
        }
        if (!BattleScreen.isUnlocked(6)) {
            vector.addElement(Screen.getString(79));
        }
        if (!BattleScreen.isUnlocked(8)) {
            vector.addElement(Screen.getString(80));
        }
        if (!BattleScreen.isUnlocked(12)) {
            vector.addElement(Screen.getString(81));
        }
        if (!BattleScreen.isUnlocked(9)) {
            vector.addElement(Screen.getString(95));
        }
        String[] choices = new String[vector.size()];
        vector.copyInto(choices);
        showChoices(this, choices, null);
    }

    public final void resetGame() {
        clearState(true);
        savedCount = 0;
        curLocation = 0;
        pageCount = 0;
        playerRank = 0;
        menuKind = -1;
        playerLevel = 0;
        playerClass = 0;
        stageFlag = 1;
        actedFlags[0] = 0;
        eventFlags = 0;
        Slot.resetFlags();
        // busy stays true across the repaint and enterWorld and is cleared only after
        // pendingLocation is set.
        busy = true;
        engine.repaintNow();
        enterWorld(true);
        pendingLocation = 5;
        busy = false;
    }

    // <editor-fold defaultstate="collapsed" desc="graphic">
   public final void drawBars(Graphics g) {
      if (engine.showLeftBar) {
         drawSideBar(g, 0, engine.leftBarFrame, this.screenHeight);
      }

      if (engine.showRightBar) {
         drawSideBar(g, 1, engine.rightBarFrame, this.screenHeight);
      }
   }

   /**
    * i picks the side: 0 draws at x 0 with 36, 1 at the right edge with 40, and any other value
    * uses 0 and 0.
    */
   public final void drawSideBar(Graphics g, int i, int i2, int i3) {
      int x = 0;
      int y = 0;
      if (i == 0) {
         y = 36;
      } else if (i == 1) {
         x = this.screenWidth;
         y = 40;
      }

      if (this.mode == 20 && i == 1 && engine.currentScreen == this) {
         // The exit sprite is loaded on first use, so nothing is drawn on that side in the frame
         // that creates it.
         if (exitBarSprite == null) {
            exitBarSprite = Sprite.create("q");
         } else {
            exitBarSprite.drawAnchored(g, x, i3, y);
         }
      } else if (sideBarSprite != null) {
         sideBarSprite.drawFrame(g, i2, x, i3, y);
      }
   }

   public static final void fillBar(Graphics g, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
      fillBar(g, i, i2, i3, i4, i5, i6, i7, i8, false);
   }

   /**
    * Draws ten segments of width step, each filled by the same share, i2 out of i3. Example: i7 50
    * gives step 6, so the bar spans 60; with i2 30 and i3 60 each segment fills 3. bl makes the
    * bar vertical and swaps the roles of i7 and i8.
    */
   public static final void fillBar(Graphics g, int i, int i2, int i3, int mode, int i5, int i6, int i7, int i8, boolean bl) {
      int segmentCount = 10;
      int step = i7 / segmentCount + 1;
      if (bl) {
         step = i8 / segmentCount + 1;
      }

      int dim = i8 / 1;
      if (bl) {
         dim = i7 / 1;
      }
      int capacity = i3;
      for (int i13 = 0; i13 < segmentCount; i13++) {
         int fillWidth = 0;
         // At or above capacity each segment is full; this branch also keeps a zero capacity from
         // reaching the division while i2 is not negative.
         if (i2 >= capacity) {
            fillWidth = step;
         } else {
            fillWidth = step * i2 / capacity;
         }

         int segStart;
         // Mode 1 draws the unfilled remainder of each segment instead of the filled part.
         if (mode == 1) {
            segStart = i13 * step + fillWidth;
            fillWidth = step - fillWidth;
         } else {
            segStart = i13 * step;
         }

         Layout.setColor(g, i);
         if (bl) {
            g.fillRect(i5, i6 + segStart, dim, fillWidth);
         } else {
            g.fillRect(i5 + segStart, i6, fillWidth, dim);
         }
      }
   }
   // </editor-fold>

    public final void setState(byte newPhase, byte newMode) {
        fadeLevel = 0;
        // The old phase is left and the new one entered before phase changes, so exitEvent and
        // enterEvent both still see the old value. Setting phase 38 again exits and re-enters the
        // event.
        switch (phase) {
            case 38:
                exitEvent();
                break;
        }
        switch (newPhase) {
            case 38:
                enterEvent();
                break;
        }
        phase = newPhase;
        mode = newMode; 
        showPrompt();
    }

    public final void setMode(byte newMode) {
        setState(phase, newMode);
    }

    public final void setPhase(byte newPhase) {
        setState(newPhase, mode);
    }

    public final void showPrompt() {
        // Soft keys are set only while this screen is current.
        if (engine.currentScreen != this) {
            return;
        }
        engine.clearSoftKeys();
        switch (phase) {
            case 8:
                engine.setSoftKeys(Screen.getString(5), null);
                return;
            case 11:
                // In phase 11 keys appear only for a side whose levelOffsets entry is 1; with the
                // initial three entries that is side 0.
                if (levelOffsets[currentSide] != 1) {
                    return;
                }
                switch (mode) {
                    case 0:
                        engine.setSoftKeys(Screen.getString(6), null);
                        return;
                    case 1:
                        engine.setSoftKeys(Screen.getString(3), Screen.getString(4));
                        return;
                    case 6:
                    case 7:
                    case 9:
                    case 22:
                    case 23:
                        engine.setSoftKeys(Screen.getString(3), Screen.getString(4));
                        return;
                    case 20:
                        engine.setSoftKeys(Screen.getString(3), "退出");
                        return;
                    default:
                        return;
                }
            case 29:
            case 32:
            case 36:
                engine.setSoftKeys(null, Screen.getString(4));
                return;
            case 37:
                engine.setSoftKeys(Screen.getString(3), Screen.getString(4));
                return;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="helper">
   public final void clearScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Blends each 8-bit channel linearly and masks it back into place. Example: blue 0 to 200 at
    * step 1 of 4 gives 50. The red difference is multiplied before dividing, so with a full red
    * swing step must stay below 129 to keep the product inside int range.
    */
   public static final int interpolateColor(int start, int end, int step, int stepMax) {
      // The two ends return the exact colours with no rounding.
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

   public static final void drawOutlinedText(Graphics g, String message, int x, int y, int anchor, int fontColor, int shadowColor) {
      g.setFont(Layout.font);
      // The shadow is drawn at four diagonal offsets first, so the main text painted last sits on
      // top.
      g.setColor(shadowColor);
      g.drawString(message, x - 1, y - 1, anchor);
      g.drawString(message, x - 1, y + 1, anchor);
      g.drawString(message, x + 1, y + 1, anchor);
      g.drawString(message, x + 1, y - 1, anchor);
      g.setColor(fontColor);
      g.drawString(message, x, y, anchor);
   }

   /**
    * Moves a quarter of the way toward the target per call. Example: 0 toward 100 gives 25, then
    * 43. When the quarter step no longer changes the value it snaps to the target, so it always
    * arrives; horizontal values also snap once within 24.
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

   public final void setFadeLevel(int level) {
      fadeLevel = level;
      applyFade();
      engine.repaintNow();
   }
   // </editor-fold>

    public static final byte[] saveSettings() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            byte flags = 0;
            for (int i = 0; i < Layout.options.length; i++) {
                if (Layout.options[i]) {
                    // Option i goes to bit i, so only eight options fit.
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
     * Null input leaves every setting unchanged. Data that ends early throws EOFException partway,
     * after the earlier fields are already overwritten.
     */
    public static final void loadSettings(byte[] data) throws Exception {
        if (data == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        byte flags = in.readByte();
        for (int i = 0; i < Layout.options.length; i++) {
            Layout.options[i] = (flags & 1 << i) != 0;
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

    public final String describeSlot(int slot, boolean withNewline, int flags) {
        String name = Slot.getName((byte) slot);
        String prefix = "";
        // The prefix needs both the 0x10 flag and withNewline.
        if ((flags & 0x10) != 0 && withNewline) {
            prefix = new StringBuffer().append(Screen.getString(8)).append("\n").toString();
        }
        return new StringBuffer().append(prefix).append(name).toString();
    }

    public final String buildSaveLabel() {
        String label = describeSlot(prevState, false, eventFlags);
        if ((eventFlags & 0x10) != 0) {
            label = Screen.getString(8);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        // Calendar fields: 1 year, 5 day of month, 2 month, 11 hour of day, 12 minute. Month
        // counts from zero, hence the +1 below.
        int year = calendar.get(1);
        int day = calendar.get(5);
        int month = calendar.get(2);
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        String minuteText = new StringBuffer().append("").append(minute).toString();
        // Only minutes are zero-padded, so five past nine shows as 9:05 while month and day stay
        // unpadded.
        if (minute < 10) {
            minuteText = new StringBuffer().append("0").append(minute).toString();
        }
        String result = new StringBuffer().append(label).append("\n").append(year).append("-").append(month + 1).append("-").append(day).append(" ").append(hour).append(":").append(minuteText).toString();
        return result;
    }

    /**
     * withoutMap drops the cursor, map cell bytes, highlights, round count and acted flags;
     * restoreState must get the same value. Every count is one byte, so each list must hold at
     * most 127 entries to read back as the same count.
     */
    public final byte[] saveState(boolean withoutMap) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeByte(menuKind);
        if (!withoutMap) {
            out.writeByte(cursorCol);
            out.writeByte(cursorRow);
        }
        // Format version; readers skip stageFlag and playerClass when it is below 3.
        out.writeByte(3);
        out.writeByte(eventFlags);
        out.writeByte(pageCount);
        out.writeByte(stageFlag);
        out.writeByte(playerClass);
        out.writeByte(playerRank);
        out.writeByte(playerLevel);
        out.writeByte(prevState);
        out.writeByte(curLocation);
        for (int i = 0; i < Slot.slots.length; i++) {
            // An empty slot still writes a byte so later slots keep their positions.
            if (Slot.slots[i] == null) {
                out.writeByte(0);
            } else {
                out.writeByte(Slot.slots[i].slotFlag);
            }
        }
        if (!withoutMap) {
            // No count is written; the reader must hold the same stringBytes table. Each entry
            // indexes dataTable as [2][1][0].
            for (int i = 0; i < stringBytes.length; i++) {
                out.writeByte(dataTable[stringBytes[i][2]][stringBytes[i][1]][stringBytes[i][0]]);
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
            out.writeByte(unit.unitType.id);
            out.writeByte(unit.faction.id);
            out.writeByte(unit.turn);
            out.writeShort(unit.score);
            out.writeByte(unit.owner);
            out.writeByte(unit.food);
            out.writeShort(unit.maxEnergy);
            out.writeShort(unit.energy);
            out.writeShort(unit.minX);
            // Written without a length; restoreState reads back exactly 11 bytes, so stats must be
            // 11 long.
            out.write(unit.stats);
            if (unit.pendingCard == null) {
                // -1 marks no pending card; the reader creates a card only for ids 0 and up.
                out.writeByte(-1);
            } else {
                out.writeByte(unit.pendingCard.item.id);
            }
            if (unit.sprite == null) {
                // -1 marks no sprite; the reader then leaves the frame alone.
                out.writeByte(-1);
            } else {
                out.writeByte(unit.sprite.frame);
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
        // Saved as one byte; it comes back as the script count.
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
     * menuKind is read first because initLevel runs before the remaining fields are read.
     */
    public final void restoreState(byte[] data, boolean withoutMap) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        menuKind = in.readByte();
        initLevel(menuKind, true, false, withoutMap);
        if (!withoutMap) {
            cursorCol = in.readByte();
            cursorRow = in.readByte();
        }
        byte version = in.readByte();
        eventFlags = in.readByte();
        pageCount = in.readByte();
        if (version >= 3) {
            stageFlag = in.readByte();
            playerClass = in.readByte();
        }
        playerRank = in.readByte();
        playerLevel = in.readByte();
        prevState = in.readByte();
        curLocation = in.readByte();
        for (int i = 0; i < Slot.slots.length; i++) {
            byte slotFlag = in.readByte();
            // The byte is consumed even for an empty slot to keep the stream aligned.
            if (Slot.slots[i] != null) {
                Slot.slots[i].slotFlag = slotFlag;
            }
        }
        if (!withoutMap) {
            for (int i = 0; i < stringBytes.length; i++) {
                dataTable[stringBytes[i][2]][stringBytes[i][1]][stringBytes[i][0]] = in.readByte();
            }
            // Highlights are replaced, not merged.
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
            // Java evaluates arguments left to right, so the id is read before the level, matching
            // the write order. Items are appended; Equipment.bag is not emptied here.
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
            Unit unit = Unit.create(unitType, faction, owner, (int) tileX, (int) tileY);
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
            if (pendingCardId >= 0) {
                unit.pendingCard = Equipment.createDefault(pendingCardId);
            }
            // A saved frame is applied only when the new unit has a sprite.
            if (spriteFrame != -1 && unit.sprite != null) {
                unit.sprite.frame = spriteFrame;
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
                // Unknown skill ids are dropped after their byte is consumed, so reading stays
                // aligned.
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
            unit.findPlayableCard();
        }
        byte scriptCount = in.readByte();
        // Without a map the scripts are loaded first; either way the first scriptCount slots are
        // then cleared and current set to that count.
        if (withoutMap) {
            EventScript.loadScripts(-1, scriptCount, true);
        }
        for (int i = 0; i < scriptCount; i++) {
            EventScript.scripts[i] = null;
        }
        EventScript.current = scriptCount;
        byte flagCount = in.readByte();
        // A -1 length means no flags were saved, so nothing is read.
        if (flagCount > 0) {
            byte[] flags = new byte[flagCount];
            in.read(flags);
            for (int i = 0; i < flagCount; i++) {
                EventScript.setFlag(i, flags[i]);
            }
        }
        savedCount = in.readByte();
        byte savedLength = in.readByte();
        // When nothing was saved, savedData keeps its previous value.
        if (savedLength > 0) {
            savedData = new byte[savedLength];
            in.read(savedData);
        }
        in.close();
        // Without the map there is no cursor tile to select or level to prepare.
        if (withoutMap) {
            return;
        }
        selectTile(cursorCol, cursorRow);
        units = sortByDistance(units);
        Layout.prepareLevel(getLevelIndex(), 0);
    }

    public final void loadFromBytes(byte[] data, boolean withoutMap) throws Exception {
        if (data == null) {
            return;
        }
        ItemListScreen2.activeSub = null;
        engine.setCurrent(this);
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
            // Phase and menuKind are captured before restoreState overwrites them; a full refresh
            // runs only if the old phase was 4 or the level kind changed.
            boolean wasPhase4 = phase == 4;
            byte oldMenuKind = menuKind;
            prepareLoad();
            restoreState(data, false);
            if (wasPhase4 || oldMenuKind != menuKind) {
                refreshAll();
            }
            redrawNeeded = true;
        }
        inEvent = false;
        busy = false;
        // Mode is reset only after a map load.
        if (!withoutMap) {
            mode = 0;
        }
        showPrompt();
    }
}
