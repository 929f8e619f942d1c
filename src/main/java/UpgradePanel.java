/*
 * Lets the player spend gold to raise upgrade levels capped at 5, on four unit stats in mode 1 or
 * on the attack and accuracy of one piece of equipment in mode 2. The constructor sizes the list
 * and records each row's base value and owned level. update lets left and right move a pending
 * level between the owned level and 5, while adjustValue previews the stat and recalcCost totals
 * the gold. Confirm opens a dialog only when the total is positive and affordable. commit writes
 * levels and values back, deducts gold and records everything again through resetValues. game must
 * be set before construction.
 */
import javax.microedition.lcdui.Graphics;

public final class UpgradePanel extends Screen {

   public static BattleScreen game;
   public Screen parent;

   // Layout
   String title;
   int top;
   int rowHeight;
   int rowWidth;
   int padding = 2;

   // Scrollbar
   int listHeight;
   int visibleRows;
   int rowCount;
   int scrollOffset;

   // Selection
   public int selected;
   boolean scrollable;

   /**
    * The unit being upgraded is static, so commit and resetValues act on the unit from the most
    * recent construction.
    */
   public static Unit player;
   Equipment equipment;

   // Mode
   private byte mode;  // 1=player, 2=equipment

   // Cosmetics
   private static int segmentWidth = 2;
   /**
    * The segment sizes are static and are changed only by the constructor, so they carry over from
    * one panel to the next.
    */
   private static int segmentGap = 2;
   private Sprite icon;

   // Stats arrays
   private String[] labels;
   private int[] currentValues;
   private int[] baseValues;
   private int[] levels;             // upgrade levels
   private int[] maxLevels;          // owned upgrade levels
   private int[] costs;              // cost per row

   /**
    * increments[k] is the price of going from level k to k+1, so a full bar from level 0 costs
    * 60000.
    */
   private static final int[] increments = {2000, 4000, 8000, 16000, 30000};
   public static int baseStat = 0;

   private int barTop;
   private int totalCost;
   /**
    * labelWidth reserves room for two full-width characters, measured with 金, before the minus
    * sign.
    */
   private int charWidth = Layout.font.charWidth('\u91d1');  // 金 (gold)
   private int labelWidth = charWidth * "\u653b\u51fb".length();  // 攻击
   private boolean affordable;

   // Confirm dialog
   public static MenuPanel dialog;

   // Display text (String)
   private String goldText = String.valueOf(Unit.gold);
   /**
    * Field initializers run before the constructor body, so these use a total of 0 and the gold
    * held at construction; paint recomputes the cost text every frame.
    */
   private String totalCostText = String.valueOf(totalCost);
   private int totalCostWidth = Layout.textWidth((byte) 0, totalCostText) + 5;

   public UpgradePanel(Unit unit, String title, Sprite icon, Screen parent, byte mode, Equipment eq) {
      // With a null unit, the constructor returns before any array is built or the scene is set.
      if (unit == null) return;

      player = unit;
      this.mode = mode;
      this.equipment = eq;
      affordable = true;
      scrollable = false;
      this.parent = parent;
      this.title = title;
      top = 0;
      totalCost = 0;
      listHeight = game.screenHeight;
      this.icon = icon;

      if (screenWidth >= 200) {
         segmentWidth = 8;
         segmentGap = 16;
      } else if (screenWidth >= 176) {
         segmentWidth = 4;
         segmentGap = 8;
      }

      // Title bar height
      int titleHeight = Layout.fontHeight + 10;
      listHeight -= titleHeight;
      top += titleHeight;

      // Rows are at least 16 pixels tall: the 12-pixel bar plus padding above and below. With a
      // 12-pixel font, the row height becomes 16, and on a 208-pixel screen listHeight ends as 208
      // - 22 - 16 - 16 = 154, giving 9 rows before clamping.
      rowHeight = Layout.fontHeight + padding;
      int minHeight = 12 + (padding << 1);

      if (rowHeight < minHeight) rowHeight = minHeight;

      // One row goes to the header line under the title, and another to the gold bar at barTop.
      listHeight -= rowHeight;
      int hintHeight = rowHeight;
      barTop = screenHeight - hintHeight;

      listHeight -= hintHeight;
      visibleRows = listHeight / rowHeight;

      // Initialize stats based on mode
      if (mode == 1) {  // player stats
         rowCount = 4;
         labels = new String[4];
         currentValues = new int[4];
         baseValues = new int[4];
         levels = new int[4];
         maxLevels = new int[4];
         costs = new int[4];

         for (int i = 0; i < 4; i++) {
            costs[i] = 0;

            // Rows 0 to 3 take their owned level from moveLeft, actionPoints, armor and health;
            // commit writes back through the same mapping.
            switch (i) {
               case 0:
                  labels[i] = "\u8010\u529b"; // 耐力 (Endurance)
                  baseValues[i] = player.maxEnergy;
                  maxLevels[i] = player.moveLeft;
                  break;
               case 1:
                  labels[i] = Unit.getStatName((byte) 0);
                  baseValues[i] = player.stats[0];
                  maxLevels[i] = player.actionPoints;
                  break;
               case 2:
                  labels[i] = Unit.getStatName((byte) 1);
                  baseValues[i] = player.stats[1];
                  maxLevels[i] = player.armor;
                  break;
               case 3:
                  labels[i] = Unit.getStatName((byte) 3);
                  baseValues[i] = player.stats[3];
                  maxLevels[i] = player.health;
                  break;
            }

            // The pending level starts equal to the owned level, so the total cost starts at 0.
            currentValues[i] = baseValues[i];
            levels[i] = maxLevels[i];
         }

      } else if (mode == 2) {  // equipment stats
         // Without equipment, the constructor returns before the scene is set.
         if (this.equipment == null) return;

         // baseStat is the attack gained per level, taken from item stat 8.
         baseStat = this.equipment.item.stats[8];
         rowCount = 2;
         labels = new String[2];
         currentValues = new int[2];
         baseValues = new int[2];
         levels = new int[2];
         maxLevels = new int[2];
         costs = new int[2];

         for (int i = 0; i < 2; i++) {
            costs[i] = 0;

            switch (i) {
               case 0:
                  labels[i] = "\u653b\u51fb"; // 攻击 (Attack)
                  // & 255 reads stat 0 as unsigned. For example, stat 20, baseStat 3 and
                  // bonusScale 2 give 26.
                  baseValues[i] = (this.equipment.item.stats[0] & 255) + this.equipment.bonusScale * baseStat;
                  maxLevels[i] = this.equipment.bonusScale;
                  break;
               case 1:
                  labels[i] = "\u547d\u4e2d"; // 命中 (Accuracy)
                  // Each owned accuracy level adds 5.
                  baseValues[i] = this.equipment.item.stats[1] + this.equipment.hitScale * 5;
                  maxLevels[i] = this.equipment.hitScale;
                  break;
            }

            currentValues[i] = baseValues[i];
            levels[i] = maxLevels[i];
         }
      }

      // Determine visible rows
      if (visibleRows > rowCount) {
         visibleRows = rowCount;
      }

      if (visibleRows < rowCount) {
         scrollable = true;
      }

      rowWidth = game.screenWidth;

      if (scrollable) {
         rowWidth -= 6;
      }

      if (visibleRows > rowCount) {
         visibleRows = rowCount;
      }

      if (visibleRows < rowCount) {
         scrollable = true;
      }

      rowWidth = game.screenWidth;

      if (scrollable) {
         rowWidth -= 6;
      }

      Screen.engine.setScene(this);
   }

   public final void update() {
      // Confirm/Cancel
      if (Screen.engine.wasKeyPressed(1024) || Screen.engine.wasKeyPressed(16)) {
         // This is the gold left if the pending upgrades were bought.
         int result = Unit.gold - totalCost;

         if (result >= 0) {
            // With nothing pending, the return also skips navigation for this frame.
            if (totalCost == 0) return;

            dialog = game.createWindow(null, "\u786e\u8ba4\u6539\u9020\u5b8c\u4e86\u5417\uff1f", this, this, screenHeight);
               // 确认改造完了吗？ = "Confirm the upgrade is finished?"
         } else {
            game.createInfoWindow(Screen.getString(34), this, this, 1200, -1);  // Not enough gold
         }
      } else if (Screen.engine.wasKeyPressed(2048)) {  // Back
         if (parent != null) {
            Screen.engine.setScene(parent);
         }
      }

      // Navigate
      if (Screen.engine.wasKeyPressed(1)) {
         // Navigation returns at once, so a level can't change in the same frame the row moves.
         moveUp();
         return;
      }

      if (Screen.engine.wasKeyPressed(2)) {
         moveDown();
         return;
      }

      // Adjust levels
      if (Screen.engine.wasKeyPressed(4)) {  // Decrease
         // Levels can't drop below the owned level, and a row already owned at 5 is locked. Owned
         // 2 and pending 4 can step down to 3 and then 2, but no further.
         if (maxLevels[selected] != 5 && levels[selected] > maxLevels[selected]
             && levels[selected] > 0 && levels[selected] <= 5) {
            levels[selected]--;
            // The level changes before adjustValue, which relies on the new level when rebuilding
            // endurance.
            adjustValue((byte) -1);
            recalcCost();
         }
      } else if (Screen.engine.wasKeyPressed(8)) {  // Increase
         // Raising stops at 5 and is also blocked for rows already owned at 5.
         if (maxLevels[selected] != 5 && levels[selected] >= 0 && levels[selected] < 5) {
            levels[selected]++;
            adjustValue((byte) 1);
            recalcCost();
         }
      }
   }

   public final void paint(Graphics g) {

      g.setFont(Layout.font);
      game.drawFullGround(g);

      // Draw player info panel
      game.drawMessageBar(g, 0, 0, 7);
      g.setColor(14671788);

      // The top bar shows the name of the unit's type.
      g.drawString((player.unitType).name, 5, 10, 0);

      // Draw window background
      g.setColor(15792073);
      g.fillRect(0, top, screenWidth, screenHeight);

      // Header
      g.setColor(0);
      g.drawLine(0, top, screenWidth, top);

      g.drawString(title, centerX, top + padding, 17);  // TOP | HCENTER
      g.drawLine(0, top + rowHeight, screenWidth, top + rowHeight);

      // Icon
      if (icon != null) {
         icon.draw(g, screenWidth - icon.width, 2);
      }

      // Draw stats rows
      int rowY = top + rowHeight;
      // Only visibleRows rows, starting at scrollOffset, are drawn.
      int endRow = scrollOffset + visibleRows;

      for (int i = scrollOffset; i < endRow; i++) {
         // Highlight selected row
         if (i == selected) {
            g.setColor(16754688);
            g.fillRect(0, rowY + 1, screenWidth, rowHeight);
         }

         // Draw label
         g.setColor(0);
         int labelX = padding;
         int labelY = rowY + (rowHeight - Layout.fontHeight) / 2;
         g.setColor(0);
         g.drawString(labels[i], labelX, labelY, 0);

         int colX = 0;
         int minusWidth = Layout.textWidthOf((byte) 0, 1);
         int minusHeight = Layout.fontHeightOf((byte) 0);
         colX = labelX + labelWidth + segmentGap;

         int minusY = rowY + (rowHeight - minusHeight) / 2;
         Layout.drawAligned(g, "-", colX, minusY, 0, 0);

         int barX = colX + minusWidth + segmentGap;  // Bar start
         int barY = rowY + (rowHeight - 12) / 2;

         // Draw empty segment background
         for (int s = 0; s < 5; s++) {
            // Segment s starts at barX + s*(segmentWidth+6): 6 pixels wide, then a gap of
            // segmentWidth. With segmentWidth 4, the segments start at 0, 10, 20, 30 and 40.
            int segX = barX + s * (segmentWidth + 6);
            g.setColor(5391668);
            g.fillRect(segX, barY, 6, 12);
         }

         // Draw current level
         for (int s = 0; s < levels[i]; s++) {
            // The three passes overdraw in order (empty, pending, owned), so segments between the
            // owned and pending levels keep the lighter colour.
            int segX = barX + s * (segmentWidth + 6);
            g.setColor(16769866);
            g.fillRect(segX, barY, 6, 12);
         }

         // Draw max level
         for (int s = 0; s < maxLevels[i]; s++) {
            int segX = barX + s * (segmentWidth + 6);
            g.setColor(16138240);
            g.fillRect(segX, barY, 6, 12);
         }

         // Draw segment outlines
         g.setColor(0);
         for (int s = 0; s < 5; s++) {
            g.drawRect(barX + s * (segmentWidth + 6), barY, 6, 12);
         }

         // barX + 30 + 4*segmentWidth is the right edge of the fifth segment: five 6-pixel
         // segments plus four gaps, which is 46 when segmentWidth is 4.
         int plusX = barX + 30 + (segmentWidth << 2) + segmentGap;  // position after bar
         Layout.drawAligned(g, "+", plusX, minusY, 0, 0);

         int valueX = plusX + minusWidth + segmentGap;
         g.setColor(0);

         // If modified, show in blue
         if (currentValues[i] != baseValues[i]) {
            g.setColor(255);
         }

         g.drawString(String.valueOf(currentValues[i]), valueX, labelY, 0);

         rowY += rowHeight;
      }

      // Draw bottom bar (gold display)
      int barY = barTop;
      g.setColor(4280110);
      g.fillRect(0, barTop, screenWidth, rowHeight);

      g.setColor(12894124);
      int goldX = padding << 1;
      Layout.drawAligned(g, goldText, goldX, barY + padding, 0, 0);

      // Draw total cost (right side)
      totalCostText = String.valueOf(totalCost);
      // Recomputed every frame, since totalCost changes with each adjustment.
      totalCostWidth = Layout.textWidth((byte) 0, totalCostText);

      g.setColor(12894124);
      int costX = screenWidth - totalCostWidth - (padding << 1);

      // When gold falls short, the cost is drawn with 1 instead of 0 as drawAligned's fifth
      // argument.
      if (affordable) {
         Layout.drawAligned(g, totalCostText, costX, barY + padding, 0, 0);
      } else {
         Layout.drawAligned(g, totalCostText, costX, barY + padding, 1, 0);
      }

      // Scrollbar
      if (scrollable) {
         // The scrollbar is 6 pixels wide, matching the width taken from rowWidth.
         KitbagScreen.drawScrollbar(g, top + rowHeight, listHeight, screenWidth, 6, visibleRows, rowCount, scrollOffset);
      }

      // Soft keys
      if (Screen.engine.scene == this) {
         game.drawSideBar(g, 0, Screen.engine.leftAction, screenHeight);
         game.drawSideBar(g, 1, Screen.engine.rightAction, screenHeight);
      }
   }

   private void moveUp() {
      selected--;

      // Wrapping up jumps to the last row and its page: with 4 rows and 3 visible, selected
      // becomes 3 and scrollOffset 1. A negative offset is raised to 0.
      if (selected < 0) {
         selected = rowCount - 1;
         scrollOffset = rowCount - visibleRows;

         if (scrollOffset < 0) {
            scrollOffset = 0;
         }
      } else if (selected < scrollOffset) {
         scrollOffset--;
      }
   }

   private void moveDown() {
      selected++;

      // Wrapping down returns to the first row and page.
      if (selected >= rowCount) {
         selected = 0;
         scrollOffset = 0;
      } else if (selected >= scrollOffset + visibleRows) {
         // The list scrolls by one row when the selection passes the last visible row.
         scrollOffset++;
      }
   }

   private void adjustValue(byte direction) {
      if (mode == 1) {  // player stats
         switch (selected) {
            case 0:  // Endurance
               if (direction == 1) {  // +1
                  // Endurance rises by 5% per level in integer steps, compounding: 100 goes to
                  // 105, then 110, since 105 / 20 is 5.
                  currentValues[selected] = currentValues[selected] + direction * (currentValues[selected] / 20);
               } else if (direction == -1) {  // -1
                  // Integer rounding rules out undoing a step by subtraction, so the value is
                  // rebuilt from the base by compounding levels - maxLevels times. A base of 100
                  // with 2 pending levels gives 110.
                  int steps = levels[selected] - maxLevels[selected];
                  currentValues[selected] = baseValues[selected];

                  for (int i = 0; i < steps; i++) {
                     currentValues[selected] = currentValues[selected] + currentValues[selected] / 20;
                  }
               }
               break;
            case 1:
               // The other three player stats change by 2 per level.
               currentValues[selected] = currentValues[selected] + direction * 2;
               break;
            case 2:
               currentValues[selected] = currentValues[selected] + direction * 2;
               break;
            case 3:
               currentValues[selected] = currentValues[selected] + direction * 2;
               break;
         }
      } else if (mode == 2) {  // equipment stats
         switch (selected) {
            case 0:  // Attack
               // Attack moves by baseStat per level, matching how the base value counts
               // bonusScale.
               currentValues[selected] = currentValues[selected] + direction * baseStat;
               break;
            case 1:  // Accuracy
               currentValues[selected] = currentValues[selected] + direction * 5;
               break;
         }
      }
   }

   private void recalcCost() {
      totalCost = 0;

      for (int i = 0; i < costs.length; i++) {
         // A changed row costs sumCosts(owned, pending), the prices of the steps between the two
         // levels; a row at its owned level adds nothing. Owned 1 and pending 3 cost 4000 + 8000 =
         // 12000.
         int delta = levels[i] - maxLevels[i];

         if (levels[i] != maxLevels[i]) {
            delta = levels[i];
         }

         if (delta != 0) {
            costs[i] = sumCosts(maxLevels[i], delta);
            totalCost += costs[i];
         }
      }

      // affordable sets the style of the cost text in paint.
      if (Unit.gold - totalCost >= 0) {
         affordable = true;
      } else {
         affordable = false;
      }
   }

   private static final int sumCosts(int from, int to) {
      int total = 0;

      // Indices outside 0..4 add nothing, and from >= to gives 0.
      for (int i = from; i < to; i++) {
         if (i >= 0 && i < increments.length) {
            total += increments[i];
         }
      }

      return total;
   }

   private final void resetValues() {
      totalCost = 0;
      // The gold text is refreshed from the balance as it now stands.
      goldText = String.valueOf(Unit.gold);

      if (mode == 1) {  // player stats
         for (int i = 0; i < 4; i++) {
            costs[i] = 0;

            switch (i) {
               case 0:
                  baseValues[i] = player.maxEnergy;
                  maxLevels[i] = player.moveLeft;
                  break;
               case 1:
                  baseValues[i] = player.stats[0];
                  maxLevels[i] = player.actionPoints;
                  break;
               case 2:
                  baseValues[i] = player.stats[1];
                  maxLevels[i] = player.armor;
                  break;
               case 3:
                  baseValues[i] = player.stats[3];
                  maxLevels[i] = player.health;
                  break;
            }

            currentValues[i] = baseValues[i];
            levels[i] = maxLevels[i];
         }
      } else if (mode == 2) {  // equipment stats
         if (equipment == null) return;

         baseStat = equipment.item.stats[8];

         for (int i = 0; i < 2; i++) {
            costs[i] = 0;

            switch (i) {
               case 0:
                  baseValues[i] = (equipment.item.stats[0] & 255) + equipment.bonusScale * baseStat;
                  maxLevels[i] = equipment.bonusScale;
                  break;
               case 1:
                  baseValues[i] = equipment.item.stats[1] + equipment.hitScale * 5;
                  maxLevels[i] = equipment.hitScale;
                  break;
            }

            currentValues[i] = baseValues[i];
            levels[i] = maxLevels[i];
         }
      }
   }

   public final void commit() {
      // Levels and values are cast to the byte or short types of the fields they are written to.
      if (mode == 1) {  // player stats
         for (int i = 0; i < 4; i++) {
            switch (i) {
               case 0:
                  player.moveLeft = (byte) levels[i];
                  player.maxEnergy = (short) currentValues[i];
                  break;
               case 1:
                  player.actionPoints = (byte) levels[i];
                  player.stats[0] = (byte) currentValues[i];
                  break;
               case 2:
                  player.armor = (byte) levels[i];
                  player.stats[1] = (byte) currentValues[i];
                  break;
               case 3:
                  player.health = (byte) levels[i];
                  player.stats[3] = (byte) currentValues[i];
                  break;
            }
         }
      } else if (mode == 2) {  // equipment stats
         for (int i = 0; i < 2; i++) {
            switch (i) {
               case 0:
                  equipment.bonusScale = (byte) levels[i];
                  break;
               case 1:
                  equipment.hitScale = (byte) levels[i];
                  break;
            }
         }
      }

      // Deduct gold
      Unit.gold -= totalCost;
      // This runs after gold is deducted, so the gold text shows the new balance and pending
      // levels restart at the owned levels with a cost of 0.
      resetValues();
   }
}
