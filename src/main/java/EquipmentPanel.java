/*
 * Shows a unit's carried items as a fixed list of seven rows. Row 0 heads two slots for items
 * whose item reports stats, and row 3 heads up to three slots for the rest. The constructor stores
 * the unit in static fields, splits its hand into the two static arrays through refreshLists,
 * sizes the rows and makes itself the scene. update moves the cursor past the header rows and, on
 * confirm, opens a menu whose labels depend on whether the row holds an item. paint draws whatever
 * the two arrays hold, and going back clears that static state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EquipmentPanel extends Screen {

	public static BattleScreen game;
	public Screen parent;
	int headerY;
	int rowHeight;
	int listWidth;
	int listHeight;
	int visibleRows;
	int totalRows;
	int firstVisible;
	public int selectedIndex;
	boolean scrollable;
	public static Unit hero;
	Sprite badge;
	String[] weaponTabs;
	String[] actionLabels;
	int rowPad;
	public static Equipment[] equippedItems;
	public static Equipment[] unequippedItems;
	/**
	 * First row of the second section: rows bagStart to totalRows - 1 map to unequippedItems[row -
	 * bagStart], so row 4 shows element 0.
	 */
	public static int bagStart = 4;
	/**
	 * Set by update to the item under the cursor when the menu opens, or null for an empty row;
	 * refreshLists also clears it.
	 */
	public static Equipment selectedItem;

	public final void onHide() {
		Screen.engine.setCommands(Screen.getString(3), Screen.getString(4));
	}

	/**
	 * Keeps, in hand order, each hand element whose item reports stats; filterUnequipped takes
	 * exactly the rest, so together the two arrays cover the whole hand. Every element is cast to
	 * Equipment.
	 */
	public static final Equipment[] filterEquipped(Unit unit) {
		Vector vector = new Vector();

		for (int i = 0; i < unit.hand.size(); i++) {
			Equipment equipment;
			if ((equipment = (Equipment) unit.hand.elementAt(i)).item.hasStats()) {
				vector.addElement(equipment);
			}
		}
		Equipment[] result = new Equipment[vector.size()];
		vector.copyInto(result);
		return result;
	}

	public static final Equipment[] filterUnequipped(Unit unit) {
		Vector vector = new Vector();

		for (int i = 0; i < unit.hand.size(); i++) {
			Equipment equipment;
			if (!(equipment = (Equipment) unit.hand.elementAt(i)).item.hasStats()) {
				vector.addElement(equipment);
			}
		}
		Equipment[] result = new Equipment[vector.size()];
		vector.copyInto(result);
		return result;
	}

	public EquipmentPanel(Unit hero, Sprite badge, Screen parent) {
		weaponTabs = new String[] { Screen.getString(39), Screen.getString(40), Screen.getString(38), Screen.getString(99)};
		actionLabels = new String[] { Screen.getString(39), Screen.getString(38)};
		rowPad = 1;
		// With a null hero only the label arrays are built, and the panel is neither filled nor
		// shown.
		if (hero == null) {
			return;
		}

		bagStart = 4;
		EquipmentPanel.hero = hero;
		// The static hero must be set before refreshLists, which reads it rather than the
		// parameter.
		game.selectedUnit2 = hero;
		scrollable = false;
		this.parent = parent;
		this.badge = badge;
		refreshLists();
		listHeight = game.screenHeight;
		int headerSpace = Layout.fontHeight + 10;
		listHeight -= headerSpace;
		// headerY starts at 0, so the column header lands just below the title bar.
		headerY += headerSpace;
		rowHeight = Layout.fontHeight + rowPad;

		if (rowHeight < 13) {
			rowHeight = 13;
		}

		// Example with screenHeight 100 and fontHeight 10: headerSpace is 20 and rowHeight 11 is
		// raised to 13. listHeight becomes 100 - 20 - 13 = 67, so 5 rows fit; that is fewer than
		// 7, which makes the list scrollable and 6 pixels narrower.
		listHeight -= rowHeight;
		visibleRows = listHeight / rowHeight;
		totalRows = 7;
		if (visibleRows > totalRows) {
			visibleRows = totalRows;
		}

		if (visibleRows < totalRows) {
			scrollable = true;
		}

		listWidth = game.screenWidth;

		if (scrollable) {
			listWidth -= 6;
		}

		// From index 0 one step down selects row 1, so the cursor never starts on a header.
		moveDown();
		Screen.engine.setScene(this);
	}

	public static final void refreshLists() {
		selectedItem = null;
		equippedItems = null;
		unequippedItems = null;
		equippedItems = filterEquipped(hero);
		unequippedItems = filterUnequipped(hero);
	}

	public final void update() {
		if (Screen.engine.wasKeyPressed(1024) || Screen.engine.wasKeyPressed(16)) {
			selectedItem = null;
			String[] labels = actionLabels;

			// Rows 1-2 index equippedItems from 1 and rows 4-6 index unequippedItems from
			// bagStart. A row holding an item gets the four weaponTabs labels, while an empty row
			// keeps the two actionLabels and leaves selectedItem null.
			if (selectedIndex >= 1 && selectedIndex <= 2) {
				if (isValidIndex(equippedItems, selectedIndex, 1)) {
					labels = weaponTabs;
					selectedItem = equippedItems[selectedIndex - 1];
				}
			} else if (selectedIndex >= bagStart && selectedIndex <= totalRows - 1) {
				if (isValidIndex(unequippedItems, selectedIndex, bagStart)) {
					labels = weaponTabs;
					selectedItem = unequippedItems[selectedIndex - bagStart];
				}
			}

			MenuPanel menu = new MenuPanel((byte) 11, 0, 15);
			menu.textColor = 0;
			menu.accentColor = 14801599;
			menu.frameColor = 14801599;
			menu.useBorderFill = false;
			menu.showSelection = true;
			menu.properties(labels, null, null, false, centerX, centerY, -1, -1, 3, 0, null, false, Layout.fontHeight);
			// The menu has this panel as its parent, so closing it comes back here.
			menu.subScreen = this;
			menu.parent(this);
			menu.setSoftKey((byte) 0, true);
			BattleScreen.collapseWindow(menu);
			Screen.engine.setScene(menu);
		} else if (Screen.engine.wasKeyPressed(2048) && parent != null) {
			Screen.engine.setScene(parent);
			// Going back drops the static arrays and hero; the constructor fills them again for
			// the next panel.
			equippedItems = null;
			unequippedItems = null;
			hero = null;
		}

		if (Screen.engine.wasKeyPressed(1)) {
			moveUp();

			// Rows 0 and 3 are headers, so a second step skips them: going up from row 1 reaches
			// 0, then wraps to row 6.
			if (selectedIndex == 0 || selectedIndex == 3) {
				moveUp();
			}
		} else if (Screen.engine.wasKeyPressed(2)) {
			moveDown();

			if (selectedIndex == 0 || selectedIndex == 3) {
				moveDown();
			}
		}
	}

	/**
	 * Wrapping above row 0 selects the last row and scrolls so the last visibleRows rows show,
	 * clamped at 0; otherwise the window scrolls up one row only when the cursor leaves its top.
	 */
	private void moveUp() {
		selectedIndex--;

		if (selectedIndex < 0) {
			selectedIndex = totalRows - 1;
			firstVisible = totalRows - visibleRows;

			if (firstVisible < 0) {
				firstVisible = 0;
				return;
			}
		} else if (selectedIndex < firstVisible) {
			firstVisible--;
		}
	}

	/**
	 * Going past the last row wraps to row 0 with the window back at the top; otherwise the window
	 * scrolls one row when the cursor passes its bottom.
	 */
	private void moveDown() {
		selectedIndex++;

		if (selectedIndex >= totalRows) {
			selectedIndex = 0;
			firstVisible = 0;
			return;
		}

		if (selectedIndex >= firstVisible + visibleRows) {
			firstVisible++;
		}
	}

	public final void paint(Graphics graphics) {
		graphics.setFont(Layout.font);
		game.drawFullGround(graphics);
		game.drawMessageBar(graphics, 0, 0, 7);
		graphics.setColor(14671788);
		graphics.drawString(hero.unitType.name, 5, 10, 0);
		graphics.setColor(4280110);
		graphics.fillRect(0, headerY, screenWidth, rowHeight);
		graphics.setColor(12894124);
		graphics.drawString("机体装备", centerX, headerY, 17);
		graphics.setColor(0);
		graphics.drawLine(0, headerY + rowHeight - 1, screenWidth, headerY + rowHeight - 1);

		if (badge != null) {
			badge.draw(graphics, screenWidth - badge.width, 2);
		}

		int y = headerY + rowHeight;
		// Rows start one rowHeight below headerY, and each of the visibleRows rows from
		// firstVisible is rowHeight tall.
		for (int row = firstVisible; row < firstVisible + visibleRows; row++) {
			int rowOffset = 0;

			// Section headers are never selectable; row 0 also shows the hero's total item weight
			// against its stat 3.
			if (row == 0 || row == 3) {
				graphics.setColor(5991238);
				graphics.fillRect(0, y, screenWidth, rowHeight);
				graphics.setColor(0);
				graphics.drawLine(0, y + rowHeight - 1, screenWidth, y + rowHeight - 1);
				graphics.setColor(12894124);
				if (row == 0) {
					graphics.drawString("武器(" + ItemListScreen.totalWeight(hero) + "/" + Unit.getStat(hero, (byte) 3) + ")", 2, y, 0);
				} else if (row == 3) {
					graphics.drawString("背包道具", 2, y, 0);
				}

				y += rowHeight;
			} else {
				if (row == selectedIndex) {
					graphics.setColor(16754688);
					graphics.fillRect(0, y, screenWidth, rowHeight);
					graphics.setColor(0);
					graphics.drawLine(0, y + rowHeight - 1, screenWidth, y + rowHeight - 1);
				} else {
					graphics.setColor(14801599);
					graphics.fillRect(0, y, screenWidth, rowHeight);
					graphics.setColor(0);
					graphics.drawLine(0, y + rowHeight - 1, screenWidth, y + rowHeight - 1);
				}

				graphics.setColor(0);
				if (row >= 1 && row <= 2) {
					// With one equipped item, row 1 shows element 0 and row 2 stays an empty bar,
					// since index 1 is not below length 1.
					if (isValidIndex(equippedItems, row, 1)) {
						Sprite icon = Unit.getCardIcon(equippedItems[row - 1]);
						int iconWidth = 0;

						if (icon != null) {
							int iconHeight = icon.height;
							iconWidth = icon.width;
							// The shift binds after the subtraction, so the icon is centred:
							// rowHeight 13 and an icon 9 high give an offset of 2. The name
							// follows the icon with a 2 pixel gap.
							icon.draw(graphics, 2, y + (rowHeight - iconHeight >> 1));
						}

						graphics.drawString(equippedItems[row - 1].item.name, 2 + iconWidth + 2, y + (rowHeight - 1 - Layout.fontHeight >> 1), 0);
					}
				} else if (row >= bagStart && row <= totalRows - 1) {
					if (isValidIndex(unequippedItems, row, bagStart)) {
						Sprite icon = Unit.getCardIcon(unequippedItems[row - bagStart]);
						int iconWidth = 0;

						if (icon != null) {
							int iconHeight = icon.height;
							iconWidth = icon.width;
							icon.draw(graphics, 2, y + (rowHeight - iconHeight >> 1));
						}

						graphics.drawString(unequippedItems[row - bagStart].item.name, 2 + iconWidth + 2, y + (rowHeight - 1 - Layout.fontHeight >> 1), 0);
					}
				}

				y += rowHeight;
			}
		}

		if (scrollable) {
			// The 6 pixel bar fills the strip that the constructor removed from listWidth.
			KitbagScreen.drawScrollbar(graphics, headerY + rowHeight, listHeight, screenWidth, 6, visibleRows, totalRows, firstVisible);
		}

		// Side bars are drawn only while this panel itself is the active scene, not while the menu
		// is on top.
		if (Screen.engine.scene == this) {
			game.drawSideBar(graphics, 0, Screen.engine.leftAction, screenHeight);
			game.drawSideBar(graphics, 1, Screen.engine.rightAction, screenHeight);
		}
	}

	/**
	 * True when the array is non-null and has an element at index - start; callers test the row
	 * range before calling.
	 */
	private boolean isValidIndex(Equipment[] items, int index, int start) {
		if (items == null) {
			return false;
		}
		int length;
		if ((length = items.length) > 0 && length > index - start) {
			return true;
		}
		return false;
	}
}
