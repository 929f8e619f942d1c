/*
 * A scrollable list of Equipment is built from the location's slot items in mode 0 or from the
 * shared bag in mode 1. It is filtered for game.selectedUnit2, and rows are marked when a weight
 * or level rule fails. update returns to the EquipmentPanel on one key mask. On confirm it buys an
 * item or moves it from the bag into the unit's hand, either appending it or swapping it with
 * EquipmentPanel.selectedItem, then refreshes the panel and switches back to it. Up and down keys
 * move the selection and refresh a detail panel. paint draws the header, visible rows, scrollbar,
 * detail panel and, while current, the soft keys. Unit.gold, Equipment.bag and
 * EquipmentPanel.selectedItem are shared static state read and changed here.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//item browsing UI
public final class ItemListScreen extends Screen {
   /**
    * Going back and confirming both act only when this is a MenuPanel whose own parent is an
    * EquipmentPanel; otherwise they do nothing.
    */
   public Screen parent;
   byte mode;
   String title;
   int listTop;
   int iconX;
   int rowHeight;
   int listWidth;
   int listHeight;
   int visibleRows;
   int itemCount;
   int firstVisible;
   public int selected;
   boolean hasScrollbar;
   int bottomMargin;
   /**
    * Extra pixels added to the font height for each row.
    */
   int step = 1;
   int[] itemColors; //item text colors
   boolean[] itemEnabled; //whether items are enabled
   public MenuPanel detailPanel;
   /**
    * The gold figure is captured once, when the list is built.
    */
   private String countText = String.valueOf(Unit.gold);
   /**
    * Width of the gold figure plus 5 pixels; paint uses it to right-align the figure before its
    * label.
    */
   private int countOffset;
   private int goldCharWidth;
   public static BattleScreen game;
   /**
    * Filter codes for filterItems; any other value lets no item through.
    */
   public static byte FILTER_BY_TYPE = 1;
   public static byte FILTER_UNEQUIPPED = 2;
   public static byte FILTER_FITS_WEIGHT = 3;
   private Vector filteredItems;
   /**
    * Set only in mode 0, so that a purchase can swap into the location's own list.
    */
   private Vector slotItems;

   /**
    * This reads the static game for screen size, player and location, so game must be set before
    * any list is built. Mode 0 lists priced items at the location; mode 1 lists the bag.
    */
   public ItemListScreen(byte mode, String title, Screen parent, byte filter) {
      this.countOffset = Layout.textWidth((byte)0, this.countText) + 5;
      this.goldCharWidth = Layout.font.charWidth('\u91d1');
      this.mode = mode;
      this.title = title;
      this.hasScrollbar = false;
      this.parent = parent;
      this.listTop = 0;
      this.listHeight = game.screenHeight;
      // Example with a title: screenHeight 320 and fontHeight 12 give a titleHeight of 22, so the
      // list starts at 22 with height 298.
      if (title != null) {
         int titleHeight = Layout.fontHeight + 10;
         this.listHeight -= titleHeight;
         this.listTop += titleHeight;
      }

      // Row height is font height plus step, with a minimum of 13. Font height 12 gives 13; font
      // height 10 gives 11, which is raised to 13.
      this.rowHeight = Layout.fontHeight + this.step;
      if (this.rowHeight < 13) {
         this.rowHeight = 13;
      }

      // Continuing the example, the margin is 26, leaving 272 pixels, so 272 / 13 = 20 visible
      // rows.
      this.bottomMargin = (Layout.fontHeight << 1) + 2;
      this.listHeight -= this.bottomMargin;
      this.visibleRows = this.listHeight / this.rowHeight;
      Vector source = new Vector();
      if (this.mode == 0) {
         source = Slot.getItems(game.curLocation);
         this.slotItems = source;
      } else if (this.mode == 1) {
         source = Equipment.bag;
      }

      this.filteredItems = filterItems(game.selectedUnit2, source, filter);
      if (this.filteredItems != null) {
         this.itemCount = this.filteredItems.size();
         this.itemColors = new int[this.itemCount];
         this.itemEnabled = new boolean[this.itemCount];

         for(int i = 0; i < this.filteredItems.size(); ++i) {
            this.itemColors[i] = 0;
            this.itemEnabled[i] = true;
            Equipment entry;
            // red text marks items that cannot be equipped
            if ((entry = (Equipment)this.filteredItems.elementAt(i)).item.hasStats() && !this.canFit(game.selectedUnit2, entry)) {
               this.itemColors[i] = 16711680;
               this.itemEnabled[i] = false;
            }

            // A row also turns red when the item's level is above the unit's turn plus one, for
            // example turn 2 with level 4. Such rows stay enabled, and canEquip tells the two
            // cases apart.
            if (game.selectedUnit2.turn + 1 < entry.item.level) {
               this.itemColors[i] = 16711680;
            }
         }
      }

      // Clamping to the item count keeps paint from indexing past the list. A scrollbar is needed
      // only when some items stay hidden.
      if (this.visibleRows > this.itemCount) {
         this.visibleRows = this.itemCount;
      }

      if (this.visibleRows < this.itemCount) {
         this.hasScrollbar = true;
      }

      this.listWidth = game.screenWidth;
      if (this.hasScrollbar) {
         // 6 pixels is the scrollbar width that paint passes to drawScrollbar.
         this.listWidth -= 6;
      }

      // The detail panel exists only when there is at least one item, and it starts with the first
      // item's description. In mode 0 the description is requested in its for-sale form.
      if (this.filteredItems != null && this.filteredItems.size() > 0) {
         this.detailPanel = new MenuPanel((byte)10, 12, 15);
         String description = ((Equipment)this.filteredItems.elementAt(0)).describe(this.mode == 0);
         int panelHeight = Layout.fontHeight * 2 + MenuPanel.paddingY * 2 + 2;
         this.detailPanel.setTitledText(null, null, description, screenWidth, panelHeight, (byte)2);
         this.detailPanel.placeAt(0, screenHeight - this.detailPanel.height, 0);
         this.detailPanel.accentColor = 10140277;
         this.detailPanel.frameColor = 10140277;
         this.detailPanel.useBorderFill = false;
         this.detailPanel.holdKey = true;
         this.detailPanel.textColor = 0;
         this.detailPanel.horizontal = true;
         this.detailPanel.itemIndent = 1;
         this.detailPanel.needsRedraw = false;
      }

      // The scene is switched last, so the list is fully set up before it is updated or painted.
      engine.setScene(this);
   }

   public final void update() {
      // Key mask 1024 or 16 confirms the selection. Otherwise, mask 2048 goes back to the
      // equipment panel without changes.
      if (!engine.isKeyDown(1024) && !engine.isKeyDown(16)) {
         if (engine.isKeyDown(2048) && this.parent != null && this.parent instanceof MenuPanel) {
            MenuPanel menu;
            if ((menu = (MenuPanel)this.parent).parent != null && menu.parent instanceof EquipmentPanel) {
               EquipmentPanel panel = (EquipmentPanel)menu.parent;
               engine.setScene(panel);
            }
         }
      } else {
         // Confirming on an empty list does nothing.
         if (this.filteredItems == null || this.filteredItems.size() <= 0) {
            return;
         }

         if (this.parent != null && this.parent instanceof MenuPanel) {
            MenuPanel menu;
            if ((menu = (MenuPanel)this.parent).parent != null && menu.parent instanceof EquipmentPanel) {
               EquipmentPanel panel = (EquipmentPanel)menu.parent;
               Equipment chosen;
               // Mode 0 buys from the location. When an item is chosen in the equipment panel, the
               // bag must hold fewer than 20 items, because that item is added to it.
               if (this.mode == 0) {
                  if (EquipmentPanel.selectedItem != null) {
                     if (Equipment.bag.size() >= 20) {
                        game.createInfoWindow("仓库已满！", this, this, 1200, -1);
                        return;
                     }

                     chosen = (Equipment)this.filteredItems.elementAt(this.selected);
                     int remaining;
                     // remaining is checked before any change, and gold is reduced only after the
                     // weight and level checks pass. For example, gold 100 and price 120 give -20,
                     // so a message is shown instead.
                     if ((remaining = Unit.gold - chosen.item.price) < 0) {
                        game.createInfoWindow(getString(34), this, this, 1200, -1);
                        return;
                     }

                     if (!this.canEquip()) {
                        return;
                     }

                     // The bought item replaces the panel's selected item in the hand, and the
                     // replaced item is added to the bag.
                     this.swapItems(chosen, EquipmentPanel.selectedItem, this.slotItems, game.selectedUnit2.hand);
                     Equipment.bag.addElement(EquipmentPanel.selectedItem);
                     Unit.gold = remaining;
                  } else {
                     chosen = (Equipment)this.filteredItems.elementAt(this.selected);
                     int remaining;
                     if ((remaining = Unit.gold - chosen.item.price) < 0) {
                        game.createInfoWindow(getString(34), this, this, 1200, -1);
                        return;
                     }

                     if (!this.canEquip()) {
                        return;
                     }

                     // With no item selected in the panel, the purchase is appended to the hand.
                     game.selectedUnit2.hand.addElement(chosen);
                     Unit.gold = remaining;
                  }
               } else if (EquipmentPanel.selectedItem != null) {
                  if (!this.canEquip()) {
                     return;
                  }

                  this.swapItems((Equipment)this.filteredItems.elementAt(this.selected), EquipmentPanel.selectedItem, Equipment.bag, game.selectedUnit2.hand);
               } else {
                  if (!this.canEquip()) {
                     return;
                  }

                  chosen = (Equipment)this.filteredItems.elementAt(this.selected);
                  Equipment.bag.removeElement(chosen);
                  game.selectedUnit2.hand.addElement(chosen);
               }

               // The panel's lists are refreshed before returning to it, so they show the changed
               // hand and bag.
               EquipmentPanel.refreshLists();
               engine.setScene(panel);
            }
         }
      }

      // Key masks 1 and 2 move the selection up and down. The detail text is rebuilt only when the
      // selection moved.
      byte moved = 0;
      if (engine.isKeyDown(1)) {
         this.moveUp();
         moved = 1;
      } else if (engine.isKeyDown(2)) {
         this.moveDown();
         moved = 1;
      }

      try {
         if (this.detailPanel == null) {
            return;
         }

         if (moved != 0) {
            boolean forSale = this.mode == 0;
            String description = ((Equipment)this.filteredItems.elementAt(this.selected)).describe(forSale);
            int panelHeight = Layout.fontHeight * 2 + MenuPanel.paddingY * 2 + 2;
            this.detailPanel.setTitledText(null, null, description, screenWidth, panelHeight, (byte)2);
         }

         this.detailPanel.update();
      } catch (Exception e) {
      }

   }

   /**
    * Reports the first failing rule in a message. itemEnabled, the weight check, is tested before
    * a nonzero row colour, the level check, because an overweight row is also red and must not
    * show the level message.
    */
   private final boolean canEquip() {
      if (!this.itemEnabled[this.selected]) {
         game.createInfoWindow("武器太重，不能装备！", this, this, 1200, -1);
         return false;
      } else if (this.itemColors[this.selected] != 0) {
         game.createInfoWindow("等级不够，不能装备！", this, this, 1200, -1);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Moves the selection up, wrapping from the first row to the last and scrolling so the last
    * page shows. For example, 25 items with 20 visible rows give selected 24 and firstVisible 5.
    * Within the list, the window scrolls up one row only when the selection passes its top.
    */
   private void moveUp() {
      --this.selected;
      if (this.selected < 0) {
         this.selected = this.itemCount - 1;
         this.firstVisible = this.itemCount - this.visibleRows;
         if (this.firstVisible < 0) {
            this.firstVisible = 0;
            return;
         }
      } else if (this.selected < this.firstVisible) {
         --this.firstVisible;
         return;
      }

   }

   /**
    * Moves the selection down, wrapping to the top row. With 20 visible rows and firstVisible 0,
    * reaching row 20 scrolls the window by one.
    */
   private void moveDown() {
      ++this.selected;
      if (this.selected >= this.itemCount) {
         this.selected = 0;
         this.firstVisible = 0;
      } else if (this.selected >= this.firstVisible + this.visibleRows) {
         ++this.firstVisible;
      }
   }

   public final void paint(Graphics g) {
      g.setFont(Layout.font);
      game.drawFullGround(g);
      game.drawMessageBar(g, 0, 0, 11);
      g.setColor(14671788);
      g.drawString(this.title, 5, 10, 0);
      if (this.mode == 0) {
         // In mode 0 the gold figure ends just before the label, which sits 6 pixels plus one
         // character width from the right edge.
         Layout.drawAligned(g, this.countText, screenWidth - 6 - this.goldCharWidth - this.countOffset, 17, 0, 0);
         g.drawString(getString(33), screenWidth - 6 - this.goldCharWidth, 10, 0);
      }

      int y = this.listTop;
      g.setColor(15792073);
      g.fillRect(0, y, screenWidth, screenHeight);
      this.iconX = 2;
      int row = this.firstVisible;

      // Only the window starting at firstVisible is drawn. visibleRows never exceeds itemCount, so
      // every row index is within the list.
      while(row < this.firstVisible + this.visibleRows) {
         if (row == this.selected) {
            g.setColor(16754688);
            g.fillRect(0, y, screenWidth, this.rowHeight);
         }

         g.setColor(0);
         g.drawLine(0, y - 1, screenWidth, y - 1);
         g.drawLine(0, y + this.rowHeight - 1, screenWidth, y + this.rowHeight - 1);
         int iconWidth = 0;
         Equipment entry;
         if (this.filteredItems != null && this.filteredItems.size() > 0 && (entry = (Equipment)this.filteredItems.elementAt(row)) != null) {
            Sprite icon;
            if ((icon = Unit.getCardIcon(entry)) != null) {
               int iconHeight = icon.height;
               iconWidth = icon.width;
               // The icon is centred vertically: a 9-pixel icon in a 13-pixel row is drawn 2
               // pixels down.
               icon.draw(g, this.iconX, y + (this.rowHeight - iconHeight >> 1));
            }

            g.setColor(this.itemColors[row]);
            // The name starts 2 pixels after the icon, or 2 pixels after iconX when the item has
            // no icon.
            g.drawString(entry.item.name, this.iconX + iconWidth + 2, y + (this.rowHeight - 1 - Layout.fontHeight >> 1), 0);
         }

         y += this.rowHeight;
         ++row;
      }

      if (this.hasScrollbar) {
         KitbagScreen.drawScrollbar(g, this.listTop, this.listHeight, screenWidth, 6, this.visibleRows, this.itemCount, this.firstVisible);
      }

      if (this.detailPanel != null) {
         this.detailPanel.paint(g);
      }

      // Soft keys are drawn only while this screen is current.
      if (engine.scene == this) {
         game.drawSideBar(g, 0, engine.leftAction, screenHeight);
         game.drawSideBar(g, 1, engine.rightAction, screenHeight);
      }

   }

   /**
    * Returns a new vector, which is empty when the unit or the list is null. It holds the items
    * that pass the chosen filter: FILTER_BY_TYPE keeps kinds the unit has the tech for,
    * FILTER_UNEQUIPPED keeps items without stats, and FILTER_FITS_WEIGHT keeps items that
    * Unit.canUse accepts with code 3.
    */
   public static final Vector filterItems(Unit unit, Vector items, byte filter) {
      Vector result = new Vector();
      if (unit == null) {
         return result;
      } else if (items == null) {
         return result;
      } else {
         for(int i = 0; i < items.size(); ++i) {
            Equipment entry = (Equipment)items.elementAt(i);
            if (filter == FILTER_BY_TYPE) {
               if (unit.hasTech(entry.getKind())) {
                  result.addElement(entry);
               }
            } else if (filter == FILTER_UNEQUIPPED) {
               if (!entry.item.hasStats()) {
                  result.addElement(entry);
               }
            } else if (filter == FILTER_FITS_WEIGHT && Unit.canUse(unit, entry, (byte)3)) {
               result.addElement(entry);
            }
         }

         return result;
      }
   }

   //checks that the carried weight, with the selected item swapped out, stays within the unit's limit
   private final boolean canFit(Unit unit, Equipment entry) {
      if (unit != null && entry != null) {
         int capacity = Unit.getStat(unit, (byte)3);
         int weight = totalWeight(unit);
         // The selected item is subtracted because it would leave the hand. Example: capacity 30
         // and carried weight 25, with the selected item weighing 5, give 20; adding an item of
         // weight 8 makes 28, which fits.
         if (EquipmentPanel.selectedItem != null && EquipmentPanel.selectedItem.item.hasStats()) {
            weight -= EquipmentPanel.selectedItem.item.stats[3];
         }

         // Items without stats weigh nothing here.
         byte itemWeight = 0;
         if (entry.item.hasStats()) {
            itemWeight = entry.item.stats[3];
         }

         return weight + itemWeight <= capacity;
      } else {
         return false;
      }
   }

   /**
    * Sums stat 3, the weight that canFit uses, over the hand's items that have stats; an empty
    * hand gives 0.
    */
   public static final int totalWeight(Unit unit) {
      int total = 0;

      for(int i = 0; i < unit.hand.size(); ++i) {
         Equipment entry;
         if ((entry = (Equipment)unit.hand.elementAt(i)).item.hasStats()) {
            total += entry.item.stats[3];
         }
      }

      return total;
   }

   /**
    * Exchanges the two items in place, so each list keeps its order and size. incoming must be in
    * source and outgoing in target, since their positions are found with indexOf. Returns false
    * without change only when incoming is null.
    */
   private boolean swapItems(Equipment incoming, Equipment outgoing, Vector source, Vector target) {
      if (incoming == null) {
         return false;
      } else {
         int sourceIndex = source.indexOf(incoming);
         int targetIndex = target.indexOf(outgoing);
         source.setElementAt(outgoing, sourceIndex);
         target.setElementAt(incoming, targetIndex);
         return true;
      }
   }
  
}
