/*
 * Shows the main menu as a ring of icons around an elliptical panel: left and right rotate the
 * ring, and confirm runs the item at the front. The constructor builds the item list and icons,
 * gives each item an angle and fills a fixed-point sine table, then makes itself the active scene.
 * update reads keys, moves the selection and decays the spin, and paint places every icon from
 * baseAngle plus spin through sinOf and cosOf. The static game field must be set before
 * construction, because the constructor and paint read its size, center and drawing helpers.
 */
import javax.microedition.lcdui.Graphics;

// Carousel menu with rotating icons

public final class CarouselMenu extends Screen {

   public static BattleScreen game;

   /**
    * Soft-key captions; update accepts confirm only while title is non-null, and onHide hands both
    * to the engine.
    */
   String title;
   String subtitle;

   // All available choices
   public String[] labels = {
      Screen.getString(14),
      Screen.getString(15),
      Screen.getString(16),
      Screen.getString(20),
      Screen.getString(17),
      Screen.getString(89),
      Screen.getString(96),
      Screen.getString(18),
      Screen.getString(19)
   };

   // Filtered actual items
   String[] items;
   /**
    * Parallel to items: icons[i] is loaded from "ticon" plus the same label index that produced
    * items[i].
    */
   Sprite[] icons;

   Sprite panelImage;
   Sprite largeIcon;
   Sprite smallIcon;
   Sprite titleImage;

   // Layout positions
   int titleY;
   int labelOffset;
   int ringCenterX;
   int ringCenterY;

   // Carousel rotation
   int angleStep;
   /**
    * baseAngle is the ring's resting rotation in degrees, and spin is a short-lived offset that
    * paint adds on top and update drains to zero.
    */
   int baseAngle;
   int spin;
   int radiusX;
   int radiusY;
   /**
    * Index into items and icons; the item with index selected always sits at angle 0, the bottom
    * of the ellipse. With baseAngle 0, icon 0 is there; after one left press (8 items), baseAngle
    * is 45 and icon 7 sits at 315 + 45 = 360, which is 0.
    */
   int selected;
   int count;

   // Icon angles
   short[] angles;

   // Sine lookup table for rotation
   short[] sinTable = null;

   public final void setTitles(String title, String subtitle) {
      this.title = title;
      this.subtitle = subtitle;
   }

   public final void onHide() {
      Screen.engine.setCommands(title, subtitle);
   }

   public final void loadIcons() {
      // The debug path puts label 0 first and then 2, 1 and 3 to 8, so the list holds nine entries
      // in debug mode and eight otherwise.
      int index = 0;
      byte[] indices = new byte[labels.length];

      if (BattleScreen.debugMode) {
         index++;
         indices[0] = 0;
      }

      indices[index++] = 2;
      indices[index++] = 1;
      indices[index++] = 3;
      indices[index++] = 4;
      indices[index++] = 5;
      indices[index++] = 6;
      indices[index++] = 7;
      indices[index++] = 8;

      items = new String[index];
      icons = new Sprite[index];

      // For example, index value 2 gives labels[2] and the sprite "ticon2".
      for (int i = 0; i < items.length; i++) {
         items[i] = labels[indices[i]];
         icons[i] = Sprite.create("ticon" + indices[i]);
      }

      // largeIcon and smallIcon are generic sprites drawn in place of the real icons for every
      // entry except the selected one.
      panelImage = Sprite.create("tpanel");
      titleImage = Sprite.create("tText");
      largeIcon = Sprite.create("ticon_l");
      smallIcon = Sprite.create("ticon_s");
   }

   public CarouselMenu() {
      // The icons are loaded while groups 5 and 6 are loaded, and the groups are released after.
      Layout.loadPak(false, 5);
      Layout.loadPak(false, 6);
      game.releaseProgressSprites();
      loadIcons();
      Layout.unloadPak((byte) 5);
      Layout.unloadPak((byte) 6);

      // Calculate layout positions
      titleY = 20 + Layout.fontHeight + 10;
      // titleY, set just above, also serves as the height of the bottom bar that paint draws at
      // screenHeight - titleY, and labelOffset places the label inside that bar.
      labelOffset = 10 + Layout.fontHeight - Layout.fontOffset;

      count = items.length;
      angles = new short[count];

      // 8 items give 45 degrees and 9 give 40, and both divide 360 evenly, so the gap after the
      // last icon equals every other gap.
      angleStep = 360 / count;

      for (int i = 0; i < count; i++) {
         angles[i] = (short) (angleStep * i);
      }

      // The horizontal radius is 4 pixels short of half the panel width, and the ring center sits
      // 12 pixels above screen center.
      radiusX = panelImage.width / 2 - 4;
      radiusY = panelImage.height / 2;
      ringCenterX = game.centerX;
      ringCenterY = game.centerY - 2 - 10;

      // The table must exist before the first paint, because sinOf and cosOf index it directly.
      buildSinTable();
      setTitles(Screen.getString(3), null);
      Screen.engine.setScene(this);
   }

   public final void update() throws Exception {
      boolean select = false;
      // Keys are cleared after a confirm so that the scene opened next doesn't see the same press.
      if (title != null && (Screen.engine.wasKeyPressed(1024) || Screen.engine.wasKeyPressed(16))) {
         select = true;
         Screen.engine.clearKeys();
      }

      // Rotate left/right
      if (Screen.engine.wasKeyPressed(4)) {
         // Taking from spin exactly what is added to baseAngle leaves baseAngle + spin unchanged
         // on this frame, so the ring glides into place as spin decays. The selection moves the
         // opposite way, which keeps the item now at angle 0 selected.
         spin -= angleStep;
         baseAngle += angleStep;
         selected--;

         if (selected < 0) {
            selected = count - 1;
         }
      } else if (Screen.engine.wasKeyPressed(8)) {
         spin += angleStep;
         baseAngle -= angleStep;

         // Only this path wraps baseAngle; the other path may push it past 360, which paint folds
         // back with % 360.
         if (baseAngle < 0) {
            baseAngle += 360;
         }

         selected++;

         if (selected >= count) {
            selected = 0;
         }
      }

      // Animate rotation spring
      if (spin != 0) {
         // Each frame removes half of the remaining offset, rounded toward zero: -45, -23, -12,
         // -6, -3, -2, -1, then damping becomes 0 and spin snaps to 0.
         int damping = -spin / 2;

         if (damping == 0) {
            spin = 0;
         } else {
            spin += damping;
         }
      }

      String selItem = items[selected];

      if (select) {
         // Actions are chosen by comparing the selected text with localized strings, so each
         // branch relies on labels holding exactly these getString values. Every branch returns
         // after switching scene or opening a window.
         if (selItem.equals(Screen.getString(14))) {
            Screen.engine.setScene(game);
            // Layout.readRecord("jijia", 1) is read only when BattleScreen.defaultData is null.
            byte[] report = BattleScreen.defaultData;

            if (report == null) {
               report = Layout.readRecord("jijia", 1);
            }

            game.loadFromBytes(report, false);
            return;
         }

         if (selItem.equals(Screen.getString(15))) {
            ItemListScreen2 slotList = new ItemListScreen2((byte) 1, selItem, BattleScreen.mapNames);
            slotList.setSoftKeys(Screen.getString(3), Screen.getString(4));
            slotList.setParent(this);
            Screen.engine.setScene(slotList);
            return;
         }

         if (selItem.equals(Screen.getString(16))) {
            Screen.engine.setScene(game);
            game.resetGame();
            return;
         }

         if (selItem.equals(Screen.getString(20))) {
            // Each choice dialog is opened with its own byte code (1 here, then 3 and 2 below) and
            // this menu as its owner.
            game.openChoiceDialog(Screen.getString(20), Screen.getString(53), (byte) 1, this);
            return;
         }

         if (selItem.equals(Screen.getString(17))) {
            ItemListScreen2 settings = new ItemListScreen2((byte) 2, selItem, Layout.strings);
            settings.setSoftKeys(Screen.getString(3), Screen.getString(4));
            settings.setParent(this);
            Screen.engine.setScene(settings);
            return;
         }

         if (selItem.equals(Screen.getString(89))) {
            // getAccount's first two strings become the battle screen's title texts before the
            // engine stops with code 4.
            String[] args = eldato.WapPayForm.getAccount();
            BattleScreen.titleText = args[0];
            BattleScreen.subtitleText = args[1];
            Screen.engine.stopScene((byte) 4);
            return;
         }

         if (selItem.equals(Screen.getString(18))) {
            game.openChoiceDialog(Screen.getString(18), Screen.getString(52), (byte) 3, this);
            return;
         }

         if (selItem.equals(Screen.getString(96))) {
            game.openChoiceDialog(Screen.getString(96), Screen.getString(97), (byte) 2, this);
            return;
         }

         if (selItem.equals(Screen.getString(19))) {
            game.exitConfirm = game.createDefaultWindow(null, Screen.formatString(44, new String[]{selItem, ""}), this, this);
            return;
         }
      }
   }

   public final void paint(Graphics g) {
      game.drawFullGround(g);

      if (titleImage != null) {
         titleImage.draw(g, game.centerX - (titleImage.width >> 1), 0);
      }

      if (panelImage != null) {
         panelImage.draw(g, ringCenterX - (panelImage.width >> 1), ringCenterY + 2 - (panelImage.height >> 1));
      }

      // Because spin is included, frames drawn during a glide show the ring partway between two
      // positions.
      int angle = baseAngle + spin;

      // The sum is folded into 0..359 before lookup: 315 + (-45) gives 270, and a sum of -10
      // becomes 350.
      for (int i = angles.length - 1; i >= 0; i--) {
         int currentAngle;
         if ((currentAngle = (angles[i] + angle) % 360) < 0) {
            currentAngle += 360;
         }

         // Table values are sines scaled by 1024, so >> 10 gives pixels. At angle 0, sin is 0 and
         // cos is about 1024, which puts the icon straight below the ring center at radiusY.
         int x = ringCenterX + (sinOf(currentAngle) * radiusX >> 10);
         int y = ringCenterY + (cosOf(currentAngle) * radiusY >> 10);

         // Distance count - 1 covers the wraparound pair, so the first and last items count as
         // neighbours and both get largeIcon.
         int dist = Math.abs(selected - i);

         if (selected == i) {
            icons[i].drawAnchored(g, x - (icons[i].width >> 1), y - (icons[i].height >> 1), 0);
         } else if (dist == 1 || dist == count - 1) {
            largeIcon.drawAnchored(g, x - (largeIcon.width >> 1), y - (largeIcon.height >> 1), 0);
         } else {
            smallIcon.drawAnchored(g, x - (smallIcon.width >> 1), y - (smallIcon.height >> 1), 0);
         }
      }

      // The message bar fills the bottom titleY pixels, and the label is drawn labelOffset below
      // its top.
      int barY = game.screenHeight - titleY;
      game.drawMessageBar(g, 0, barY, 0);

      // Menu label
      g.setColor(16777215);  // WHITE
      BattleScreen.drawOutlinedText(g, items[selected], game.centerX, barY + labelOffset - 1, 17, 16777215, 685436);

      // Soft keys
      if (Screen.engine.scene == this && title != null) {
         // Soft keys appear only while this menu is the engine's current scene and a title is set.
         game.drawSideBar(g, 0, Screen.engine.leftAction, screenHeight);
      }
   }

   public final void buildSinTable() {
      sinTable = new short[360];
      // A rotation recurrence fills the table: accumulator and cosValue hold sine and cosine
      // scaled by 1024*57. Each pass turns them by 1/57 radian, about one degree, so entry i
      // approximates 1024*sin(i degrees).
      int accumulator = 0;
      int cosValue = 1024 * 57;
      int increment = 57;

      for (int i = 0; i < 360; i++) {
         sinTable[i] = (short) (accumulator / increment);
         cosValue -= accumulator / increment;
         accumulator += cosValue / increment;
      }

      // The recurrence drifts as it runs, so entries 180 and 270 are set to their exact values.
      sinTable[180] = 0;
      sinTable[270] = -1024;
   }

   public final short sinOf(int angle) {
      // Callers pass a non-negative angle; % 360 folds 400 to 40.
      int idx = angle % 360;
      return sinTable[idx];
   }

   public final short cosOf(int angle) {
      // Cosine reuses the sine table shifted by 90 degrees; for example, cosOf(0) reads
      // sinTable[90].
      int idx = (angle + 90) % 360;
      return sinTable[idx];
   }
}
