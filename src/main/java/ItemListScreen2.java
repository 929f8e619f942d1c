/*
 * Shows a scrolling, centred list of strings whose drawing and confirm action depend on kind. Kind
 * 1 draws numbered three-line save slots, and kind 2 pairs each entry with an on/off label taken
 * from Layout.settingEnabled. The constructor measures the strings and sizes the rows. paint draws
 * the visible window, with a sliding marquee for a selected entry too wide for the box. update
 * moves the cursor and handles confirm and cancel, which only react once setSoftKeys or setParent
 * has supplied their labels.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemListScreen2 extends Screen {

	public static BattleScreen game;

	Screen parent;
	String title;
	String[] items;
	String[] itemNames;
	String[] itemDetails;
	String[] itemNumbers;
	String[] toggleLabels;
	int[] toggleStates;
	/**
	 * Set when a kind 3 list opens the sub-list titled string 65, and cleared when any list is
	 * cancelled.
	 */
	public static ItemListScreen2 activeSub;

	byte kind;
	int firstVisible;
	public int selectedIndex;
	int visibleCount;
	int itemCount;
	int textBaseline;
	int rowHeight;
	int width;
	int startY;
	int left;
	boolean scrollable;
	String leftLabel;
	String rightLabel;
	public byte indent;
	/**
	 * Marquee state for the selected row: its pixel offset and direction. Both are reset whenever
	 * the cursor moves.
	 */
	private int scrollOffset;
	private boolean scrollForward;

	/**
	 * Widest string in pixels under Layout.font; a null or empty array gives 0.
	 */
	public static final int maxWidth(String[] items) {
		int width = 0;

		if (items != null) {
			for (int idx = 0; idx < items.length; idx++) {
				int stringWidth;

				if ((stringWidth = Layout.font.stringWidth(items[idx])) > width) {
					width = stringWidth;
				}
			}
		}

		return width;
	}

	public final void setSoftKeys(String leftText, String rightText) {
		leftLabel = leftText;
		rightLabel = rightText;
	}

	/**
	 * Replaces the selected slot's name and detail with the text before and after its first
	 * newline, then re-sizes and re-centres the box. Text with no newline makes substring(0, -1)
	 * throw before any assignment, and the exception is swallowed, so the slot and layout stay as
	 * they were; the same happens on lists whose name arrays are null.
	 */
	public final void setItemText(String text) {
		try {
			int newline = text.indexOf("\n");
			itemNames[selectedIndex] = text.substring(0, newline);
			itemDetails[selectedIndex] = text.substring(newline + 1);
			layout();

			if (width >= screenWidth) {
				width = screenWidth;
			}

			left = (game.screenWidth - width) / 2;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Fits the box to the widest name or detail plus 20, and anything up to 50 becomes 120: a
	 * widest string of 25 gives 45 and so 120. Screens 128 wide or less use their full width minus
	 * 2 and shrink the side tabs to 2.
	 */
	private final void layout() {
		width = Math.max(maxWidth(itemDetails) + 20, maxWidth(itemNames) + 20);

		if (width <= 50) {
			width = 120;
		}

		if (screenWidth <= 128) {
			width = screenWidth - 2;
			indent = 2;
		}
	}

	public ItemListScreen2(byte kind, String title, String[] items) {
		indent = 10;
		scrollForward = true;
		this.kind = kind;
		scrollable = false;
		this.title = title;
		this.items = items;
		itemCount = items.length;

		// Loads the message bar sprites that paint draws the title bar with.
		game.loadMessageBars();

		// One arrow frame height is kept free at the top and at the bottom for the scroll arrows.
		startY = game.arrowSprites.frameHeight;
		int available = game.screenHeight - game.arrowSprites.frameHeight * 2;

		if (title != null) {
			int titleHeight = Layout.fontHeight + 10;
			available -= titleHeight;
			startY += titleHeight;
		}

		width = maxWidth(items) + 20;

		if (this.kind == 2) {
			String[] toggles = {
				Screen.getString(10),
				Screen.getString(11)
			};
			toggleLabels = toggles;
			toggleStates = new int[itemCount];

			for (int i = 0; i < itemCount; i++) {
				// State 0 means enabled and shows toggles[0], while state 1 shows toggles[1];
				// Layout.settingEnabled needs at least itemCount entries.
				toggleStates[i] = Layout.settingEnabled[i] ? 0 : 1;
			}

			// Only the first label's width is added to the box.
			width += Layout.font.stringWidth(" " + toggles[0]);
		}

		rowHeight = Layout.fontHeight + 2;

		if (this.kind == 1) {
			// Slots are three text lines tall and numbered from 01; index 9 gives 10 with no
			// padding.
			rowHeight *= 3;
			itemNames = new String[this.items.length];
			itemDetails = new String[this.items.length];
			itemNumbers = new String[this.items.length];

			for (int i = 0; i < this.items.length; i++) {
				StringBuffer buffer = new StringBuffer();

				if (i + 1 < 10) {
					buffer.append('0');
					buffer.append(String.valueOf(i + 1));
				} else {
					buffer.append(String.valueOf(i + 1));
				}

				itemNumbers[i] = buffer.toString();

				String text;
				int newline;

				if ((newline = (text = this.items[i]).indexOf("\n")) != -1) {
					itemNames[i] = text.substring(0, newline);
					itemDetails[i] = text.substring(newline + 1);
				} else {
					// An entry without a newline gets an empty name and string 7 as its detail.
					if (itemDetails[i] == null) {
						itemDetails[i] = Screen.getString(7);
					}

					itemNames[i] = "";
				}
			}

			layout();
		}

		if (width >= screenWidth) {
			width = screenWidth;
		}

		left = (game.screenWidth - width) / 2;
		textBaseline = (rowHeight - Layout.fontHeight) / 2 - 1;
		// Each row takes rowHeight plus a 5 pixel gap. When more rows fit than there are items,
		// the block is centred: with available 150, rowHeight 14 and 3 items, 7 rows fit, so
		// startY moves down by (150 - 57) >> 1 = 46.
		visibleCount = available / (rowHeight + 5);

		if (visibleCount > itemCount) {
			visibleCount = itemCount;
			startY += available - visibleCount * (rowHeight + 5) >> 1;
		}

		if (visibleCount < itemCount) {
			scrollable = true;
		}
	}

	public final void paint(Graphics graphics) {
		graphics.setFont(Layout.font);
		game.drawFullGround(graphics);
		game.drawMessageBar(graphics, 0, 0, 11);
		graphics.setColor(16777215);
		graphics.drawString(title, 5, 10, 0);
		int y = startY;

		for (int idx = firstVisible; idx < firstVisible + visibleCount; idx++) {
			if (kind == 1) {
				graphics.setColor(4091981);
				if (idx == selectedIndex) {
					graphics.setColor(15003813);
				}

				graphics.fillRect(left, y, width, rowHeight);
				graphics.setColor(4544056);
				if (idx == selectedIndex) {
					graphics.setColor(11914291);
				}

				// Kind 1 slots carry a band one font height tall that holds the slot number at the
				// left.
				graphics.fillRect(left, y, width, Layout.fontHeight);
				graphics.setColor(0);
				graphics.drawLine(left, y + Layout.fontHeight, left + width, y + Layout.fontHeight);
				graphics.drawString(itemNumbers[idx], left + 5, y + 2, 20);
				if (items[idx] != "") {
					graphics.drawString(itemNames[idx], left + (width >> 1), y + (Layout.fontHeight + 5), 17);
					graphics.drawString(itemDetails[idx], left + (width >> 1), y + rowHeight - 5 - Layout.fontHeight, 17);
				} else {
					graphics.drawString(itemDetails[idx], left + (width >> 1), y + (Layout.fontHeight + 5) + (Layout.fontHeight >> 1), 17);
				}

				y += rowHeight + 5;
			} else {
				graphics.setColor(4544056);
				if (idx == selectedIndex) {
					graphics.setColor(11914291);
				}

				// Other kinds get indent-wide tabs on both sides of the box, in the band colour.
				graphics.fillRect(left - indent, y, indent, rowHeight);
				graphics.fillRect(left + width, y, indent, rowHeight);
				graphics.setColor(4091981);
				if (idx == selectedIndex) {
					graphics.setColor(15003813);
				}

				graphics.fillRect(left, y, width, rowHeight);
				graphics.setColor(0);
				String text = items[idx];

				if (toggleLabels != null) {
					text = text + " " + toggleLabels[toggleStates[idx]];
				}

				if (idx == selectedIndex) {
					int overflow;

					// When the selected text overruns by overflow pixels, it is drawn from the
					// left edge and slides 2 pixels per paint, turning back past 0 or -overflow -
					// 10. With overflow 30 it travels between -42 and 2.
					if ((overflow = Layout.font.stringWidth(text) - width - indent * 2) > 0) {
						if (scrollForward) {
							scrollOffset -= 2;
						} else {
							scrollOffset += 2;
						}

						if (scrollOffset > 0 || scrollOffset < -overflow - 10) {
							scrollForward = !scrollForward;
						}

						graphics.drawString(text, left + scrollOffset, y + textBaseline, 20);
					} else {
						graphics.drawString(text, left + (width >> 1) + scrollOffset, y + textBaseline, 17);
					}
				} else {
					graphics.drawString(text, left + (width >> 1), y + textBaseline, 17);
				}

				y += rowHeight + 5;
			}
		}

		if (scrollable) {
			int arrowOffset = 0;

			// The arrows bob 2 pixels with game.blinkOn; the up arrow shows unless the first entry
			// is selected, and the down arrow unless the last is.
			if (game.blinkOn) {
				arrowOffset = 2;
			}

			if (selectedIndex > 0) {
				game.arrowSprites.drawFrame(graphics, 1, centerX, startY + arrowOffset, 33);
			}

			if (selectedIndex < itemCount - 1) {
				game.arrowSprites.drawFrame(graphics, 0, centerX, screenHeight - arrowOffset, 33);
			}
		}

		if (Screen.engine.scene == this) {
			if (leftLabel != null) {
				game.drawSideBar(graphics, 0, Screen.engine.leftAction, screenHeight);
			}

			if (rightLabel != null) {
				game.drawSideBar(graphics, 1, Screen.engine.rightAction, screenHeight);
			}
		}
	}

	public final void update() {
		game.updateBlink();
		int ok = 0;

		// Confirm needs leftLabel and cancel needs rightLabel, so a list without labels ignores
		// both keys.
		if (leftLabel != null && (Screen.engine.wasKeyPressed(1024) || Screen.engine.wasKeyPressed(16))) {
			ok = 1;
			Screen.engine.clearKeys();
		}

		int cancel = 0;

		if (rightLabel != null && Screen.engine.wasKeyPressed(2048)) {
			cancel = 1;
		}

		// The cursor wraps at both ends, and the window follows it one row at a time; each move
		// restarts the marquee.
		if (Screen.engine.wasKeyPressed(1)) {
			selectedIndex--;

			if (selectedIndex < 0) {
				selectedIndex = itemCount - 1;
				firstVisible = itemCount - visibleCount;

				if (firstVisible < 0) {
					firstVisible = 0;
				}
			} else if (selectedIndex < firstVisible) {
				firstVisible--;
			}

			scrollOffset = 0;
			scrollForward = true;
		} else if (Screen.engine.wasKeyPressed(2)) {
			selectedIndex++;

			if (selectedIndex >= itemCount) {
				selectedIndex = 0;
				firstVisible = 0;
			} else if (selectedIndex >= firstVisible + visibleCount) {
				firstVisible++;
			}

			scrollOffset = 0;
			scrollForward = true;
		}

		if (ok != 0) {
			switch(kind) {
				case 0:
					Screen.engine.setScene(game);
					game.setPhase((byte) 4);
					// Flag 0 is set by whether the chosen entry equals string 10, and only then is
					// track 0 started.
					if (items[selectedIndex].equals(Screen.getString(10))) {
						Layout.settingEnabled[0] = true;
						Layout.playMusic(0, 0);
					} else {
						Layout.settingEnabled[0] = false;
					}
					break;
				case 1:
					// A list titled string 65 saves: an empty slot (saveData1 of -1) is written at
					// once, while a used one opens a confirmation window kept in
					// game.overwriteConfirm. Any other title loads slot i from record i + 2 of the
					// "jijia" store, and exceptions from reading or loading are ignored.
					if (title.equals(Screen.getString(65))) {
						if (BattleScreen.saveData1[selectedIndex] == -1) {
							game.saveGame(selectedIndex, true);
						} else {
							game.overwriteConfirm = game.createWindow(null, Screen.getString(67), this, this, screenHeight);
						}
					} else {
						byte[] record = null;
						try {
							record = Layout.readRecord("jijia", selectedIndex + 2);
						} catch (Exception ex) { }
						if (record != null) {
							try {
								game.loadFromBytes(record, true);
							} catch (Exception ex) { }
						}
					}
					break;
				case 2:
					// Flips 0 and 1; Layout.settingEnabled changes only later, through saveToggles
					// on cancel.
					toggleStates[selectedIndex] = toggleStates[selectedIndex] + 1 & 1;
					break;
				case 3:
					// Opens a kind 1 list of BattleScreen.mapNames titled by the chosen entry; it
					// becomes activeSub only when that entry is string 65.
					ItemListScreen2 sub = new ItemListScreen2((byte) 1, items[selectedIndex], BattleScreen.mapNames);

					if (items[selectedIndex].equals(Screen.getString(65))) {
						activeSub = sub;
					}

					sub.setSoftKeys(Screen.getString(3), Screen.getString(4));
					sub.setParent(this);
					Screen.engine.setScene(sub);
					break;
				case 4:
					// Without purchase 10, a purchase is tried and the screen stays either way,
					// with a notice on success. The level starts only on a later confirm once the
					// purchase is owned, and entry i starts level 50 + i.
					if (!BattleScreen.hasPurchase(10)) {
						boolean unlocked;
						if (unlocked = BattleScreen.purchaseItem(10)) {
							game.createInfoWindow("\u6f14\u4e60\u573a\u529f\u80fd\u5f00\u542f\uff01", (Screen) this, (Screen) this, 1500, -1);
						}
						return;
					}

					Screen.engine.setScene(game);
					game.startLevel(50 + selectedIndex);
			}

			// Returning here means a confirm frame never also runs the cancel handling.
			return;
		}

		if (cancel != 0) {
			if (parent != null) {
				Screen.engine.setScene(parent);
			}

			if (game.phase == 11 && game.mode == 0) {
				game.showPrompt();
			}

			// Toggle changes reach Layout.settingEnabled and storage only on this cancel path.
			if (kind == 2) {
				saveToggles();
			}

			activeSub = null;
		}
	}

	/**
	 * Writes "jijia" record 0 only if some flag changed. A change of flag 0 then either stops the
	 * music or plays the track for the current phase.
	 */
	private final void saveToggles() {
		boolean wasEnabled = Layout.settingEnabled[0];
		int changed = 0;

		for (int index = 0; index < toggleStates.length; index++) {
			boolean nowEnabled;

			// State 0 stands for enabled, matching the constructor's mapping.
			if ((nowEnabled = toggleStates[index] == 0) != Layout.settingEnabled[index]) {
				Layout.settingEnabled[index] = nowEnabled;
				changed = 1;
			}
		}

		if (changed != 0) {
			Layout.writeRecord("jijia", 0, BattleScreen.saveSettings());

			if (wasEnabled != Layout.settingEnabled[0]) {
				if (!Layout.settingEnabled[0]) {
					Layout.stopMusic();
				} else {
					if (game.phase == 11) {
						Layout.playMusic(game.getPanelType(), 0);
					} else if (game.phase == 4) {
						Layout.playMusic(0, 0);
					}
				}
			}
		}
	}

	public final void onHide() {
		// Re-applies this list's own soft-key labels, which may be null.
		Screen.engine.setCommands(leftLabel, rightLabel);
	}

	public final void setParent(Screen parent) {
		this.parent = parent;

		// A parent given without a right label gets string 4, which also enables cancel in update.
		if (parent != null && rightLabel == null) {
			rightLabel = Screen.getString(4);
		}
	}
}
