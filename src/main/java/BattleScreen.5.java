import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Screen {

	public Vector units = new Vector();
	public Unit selectedUnit;
	public Unit moveTarget;

	public Unit activeUnit;
	public Unit attackerUnit;

	public static byte TILE_SIZE = 38;

	public int viewWidth, viewHeight;
	public int labelX;

	public byte phase; public byte mode;

	public boolean actionPending;
	public boolean actionPending2;

	public boolean dialogOpen;

	public int cameraX, cameraY;

	public int cursorCol, cursorRow;

	public int fadeLevel;

	public boolean blinkOn;

	public boolean busy;

	public int modeStage;

	public boolean helpShown;

	public int specialStep;

	public boolean cancelHeld;

	public boolean defeat;

	public int fadeFrames;

	public Sprite background;
	public Sprite alphaImage;
	public Sprite2 buttonSprites;
	public Sprite2 mapPanel;
	public Sprite fleeIcon;
	public Sprite portraitSprite;

	public Sprite2 cursorActor;

	public Sprite2 cornerSprites;

	public Sprite[] spriteList;

	public Vector highlightCells;

	public byte[][][] dataTable;
	public byte layerCount;
	public int mapRows, mapCols;
	public int mapPixelWidth, mapPixelHeight;

	public int dialogStage;

	public String bannerText;

	public byte[][] rangeGrid;

	public MenuPanel buttonB;

	public byte buttonMode;

	public MenuPanel buttonD;

	public MenuPanel buttonE;

	public MenuPanel buttonF;

	public static Vector animations;

	public boolean shaking;

	public boolean verticalShakeOnly;

	public boolean tinted;

	public int tintColor;

	public boolean flashing;

	public int flashCounter;

	public int flashColor;

	public final void paint(Graphics g) {
		if (phase == 39) {
			if (bannerText != null) {
				drawTitle(g);
				g.setFont(Layout.font);
				drawBanner(g, 0, centerY - Layout.lineHeight / 2 - 10, 10);
				g.setColor(0xFFFFFF);

				g.drawString(bannerText, centerX, centerY - Layout.fontHeight / 2,
						17);
			}
			return;
		}
		if (phase == 38) {
			paintFull(g);
			return;
		}
		if (phase == 3) {
			paintBackdrop(g);
			g.setFont(Layout.font);
			int y2 = centerY;
			g.setColor(0xF7941D);
			if (fadeLevel > 0) {

				g.drawString(String.valueOf(String.valueOf(new StringBuffer().append(fadeLevel).append("%"))),
						centerX, y2, 33);
			}
			// progress bar below the percentage
			MenuPanel.fillRoundRect(g, 2, y2 + 2, (fadeLevel * (screenWidth - 6)) / 100, 3);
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
			paintProgress(g);
			return;
		}
		if (busy) {
			paintOverlay(g);
			return;
		}
		if (helpShown) {
			if (specialStep >= 6) {
				paintOverlay(g);
			} else {

				drawFade(g, 0, specialStep, 6, 0, 0, 0, screenWidth,
						screenHeight);
			}
			return;
		}
		if (dialogOpen) {
			g.setClip(0, 0, screenWidth, screenHeight);
			paintBackdrop(g);
		} else if (mode == 14 && modeStage >= 1) {
			g.setClip(0, 0, screenWidth, screenHeight);
			paintBackdrop(g);
		} else if (mode == 10 && modeStage >= 1) {
			g.setClip(0, 0, screenWidth, screenHeight);
			paintBackdrop(g);
		} else {
			g.setClip(0, 0, viewWidth, viewHeight);
			// A map smaller than the view would leave old pixels beyond its edge, so the view is
			// blanked first.
			if (mapPixelWidth < viewWidth || mapPixelHeight < viewHeight) {
				g.setColor(0);
				g.fillRect(0, 0, viewWidth, viewHeight);
			}
			if (mode == 20) {
				paintScreen(g);
			} else {

				// screen shake
				if (shaking) {
					int offsetX = Layout.random() % 10;
					if (verticalShakeOnly) {
						offsetX = 0;
					}
					int offsetY = Layout.random() % 4;
					// The translate is undone right after drawing the layers, so highlights, units
					// and the HUD stay still while the map shakes.
					g.translate(offsetX, offsetY);
					drawLayers(g);
					g.translate(-offsetX, -offsetY);
				} else {
					drawLayers(g);
				}
				if (tinted) {
					g.setColor(tintColor);
					g.fillRect(0, 0, viewWidth, viewHeight);
				}
				// Each cell is {col, row}. Its centre is 24*col+12 plus the camera, drawn with
				// anchor 3 (centred), and lifted 1 px on blink-on frames.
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
				if (hasAttacker && activeUnit != null) {
					activeUnit.draw(g, cameraX, cameraY);
					if (moveTarget != null) {
						moveTarget.draw(g, cameraX, cameraY);
					}
				}
				// This second pass over layer 1 draws only tiles whose layer is not 0, so they
				// cover the units. The clip was reset first so tiles at the view edge are not cut.
				g.setClip(0, 0, screenWidth, screenHeight);

				for (int row = 0; row < mapRows; row++) {
					if (layerCount > 1) {
						for (int col = 0; col < mapCols; col++) {
							int spriteIdx = spriteIndexAt(1, col, row);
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

				if (actionPending) {
					g.setClip(0, 0, screenWidth, screenHeight);
					cursorActor.drawCurrent(g, cameraX + 12, cameraY + 12, 3);
				}
			}
			int animCount = animations.size();
			for (int ai = 0; ai < animCount; ai++) {
				Object anim = animations.elementAt(ai);
				// Any entry that is not a Sprite2 is cast to SpriteAnimation, so other types must
				// never be added to animations.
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
		if (hasOverlay()) {
			paintEffects(g);
		}

		// The flash fills only on even counter values, so it alternates frame by frame.
		if (flashing && (flashCounter & 1) == 0) {
			g.setColor(flashColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		if (cancelHeld || defeat) {
			drawFade(g, 0, fadeFrames, 6, defeat ? 0 : 1, 0, 0,
					screenWidth, screenHeight);
		}
	}

	public final void drawUnitInfo(Graphics g, int iconSize) {
		if (mode == 20) {
			return;
		}
		g.setFont(Layout.font);
		int h3 = 15;
		int c2 = 16777215;
		int c3 = 11380621;
		int c4 = 7237464;
		int y2 = viewHeight;
		int h4 = TILE_SIZE;
		// This centres one text line in the TILE_SIZE-high panel under the map. The stats start 7
		// px above the middle, and the second line is 8 px lower.
		int iy = viewHeight + (TILE_SIZE >> 1) - (Layout.fontHeight >> 1);
		int startY = viewHeight + (TILE_SIZE >> 1) - 7;
		int yf = 5;

		if (selectedUnit != null && selectedUnit.owner == 2) {
			c2 = 0xFF3300;
		}

		MenuPanel.paintFrame(g, 0, y2, viewWidth, h4, h3, c4, c3, 0, 5, false);

		g.setClip(0, 0, screenWidth, screenHeight);
		// While a trade panel is active, only the frame is drawn and the unit or terrain details
		// are left out.
		if (TradePanel.active) {
			return;
		} else {

			g.setColor(0);
			g.drawRect(0, y2, viewWidth - 1, h4 - 1);
			cornerSprites.drawFrame(g, 0, 0, 1 + y2, 36);

			if (selectedUnit != null) {

				Layout.setTextColor(g, c2);
				Layout.drawText(g, selectedUnit.unitType.name, iconSize, iy,
						0);

				int nameX = iconSize + (Layout.font.stringWidth(selectedUnit.unitType.name) + 5);
				// The stats always start at least at x = 40, however short the name is.
				if (nameX < 40) {
					nameX = 40;
				}
				boolean flag = true;
				if (screenWidth <= 128) {
					flag = false;
				}
				selectedUnit.drawInfo(g, nameX, startY, 0, selectedUnit.energy, -1, true, true, true,
						flag);
				startY += 8;
				selectedUnit.drawStats(g, nameX, startY, 0, selectedUnit.food, -1, true, true, true,
						flag);

			} else {

				// terrain under the cursor with its defence and evasion bonuses
				int sx = iconSize;
				int sy = y2 + yf;
				// This centres the 24 px terrain tile in the strip below sy. With screenHeight 208
				// and viewHeight 170, sy is 175 and sy2 is 175+(9>>1) = 179.
				int sy2 = sy + (screenHeight - sy - 24 >> 1);

				for (int k = 0; k < layerCount; k++) {
					int spr = spriteIndexAt(k, cursorCol, cursorRow);
					if (spr != -1) {
						spriteList[spr].draw(g, sx, sy2);
					}
				}

				// The 29 px step is the 24 px tile plus a 5 px gap. After sy2 += 24, each text
				// line at sy2-12-fontHeight/2 is centred on the tile's middle.
				sx += 29;
				sy2 += 24;

				g.setColor(0);
				g.drawString("防", sx, sy2 - 12 - (Layout.fontHeight >> 1),
						20);
				sx += Layout.font.stringWidth("防");

				int def = Tile.getTileRange(cursorCol, cursorRow);
				String defStr = String.valueOf(def);
				// A "+" is added only for values of 0 or more, since negative values already print
				// their minus sign. Zero shows as "+0".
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

	public final void drawTiles(Graphics g) {

		int firstCol = -cameraX / 24;
		if (firstCol < 0) {
			firstCol = 0;
		}
		// Clamped to the last map column so that an oversized view never indexes past dataTable or
		// rangeGrid.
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
		// When cameraX is negative, firstCol skips whole off-screen tiles and startX is the
		// leftover part-tile shift in (-23, 0]. With cameraX -50, firstCol is 2 and startX is -2,
		// which equals 2*24-50, so the columns line up.
		int startX = cameraX < 0 ? cameraX % 24 : cameraX;
		int startY = cameraY < 0 ? cameraY % 24 : cameraY;

		Sprite[] sprites = spriteList;
		for (int layer = 0; layer < layerCount; layer++) {
			int py = startY;
			for (int row = firstRow; row <= lastRow; row++) {
				int px = startX;
				for (int col = firstCol; col <= lastCol; col++) {
					int spriteIdx = spriteIndexAt(layer, col, row);
					if (spriteIdx != -1) {
						sprites[spriteIdx].draw(g, px, py);
					}
					// The range tint is added only on layer 0, so it sits on the ground tiles but
					// under every higher layer.
					if (layer == 0 && actionPending2 && rangeGrid[row][col] > 0) {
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

		if (ScriptEvent.highlightArea == null) {
			return;
		}

		if (!blinkOn) {
			return;
		}
		g.setColor(0x1C82F5);
		// highlightArea holds inclusive tile bounds {col0, row0, col1, row1}. The cells are drawn
		// only on blink-on frames, inset 1 px to 22x22.
		for (int x = ScriptEvent.highlightArea[0]; x <= ScriptEvent.highlightArea[2]; x++) {
			for (int y = ScriptEvent.highlightArea[1]; y <= ScriptEvent.highlightArea[3]; y++) {
				g.fillRect(x * 24 + cameraX + 1, y * 24 + cameraY + 1, 22, 22);
			}
		}
	}

	public final void paintDialog(Graphics g) {
		if (dialogStage == 0) {
			return;
		}
		// Stages 1 to 3, or any busy state, show only the overlay. Stage 0 draws nothing.
		if (dialogStage < 4 || busy) {
			paintOverlay(g);
			return;
		}
		g.setFont(Layout.font);
		drawTitle(g);

		if (portraitSprite != null) {

			// A portrait taller than the screen is pinned top-centre (17), so its top shows.
			// Otherwise it is centred.
			if (portraitSprite.height > screenHeight) {

				portraitSprite.drawAnchored(g, centerX, 0, 17);
			} else {

				portraitSprite.drawAnchored(g, centerX, centerY, 3);
			}
		}
		if (blinkOn) {

			drawOutlinedString(g, Screen.getString(21), labelX, screenHeight - Layout.lineHeight
					- 2, 33, 0xFFFFFF, 0);
		}

		g.setColor(0xFFFFFF);

		g.drawString(Screen.getString(22), labelX, viewHeight - 2,
				33);
	}

	public final Sprite loadPortrait(int id) {
		if (id < 0) {
			return null;
		}

		Object sprite = null;
		System.gc();
		// Ids under 10 are padded to two digits, so 7 loads "portraits_07" and 12 loads
		// "portraits_12". Negative ids load nothing.
		if (id < 10) {

			sprite = Sprite.create(String.valueOf(String.valueOf(new StringBuffer().append("portraits_0").append(id))));
		} else {

			sprite = Sprite.create(String.valueOf(String.valueOf(new StringBuffer().append("portraits_").append(id))));
		}
		return (Sprite) sprite;
	}

	public final void openChoiceDialog(String label, String okText, byte type, Screen parentScreen) {
		buttonMode = type;
		buttonD = new MenuPanel((byte) 15, 15, 15);
		buttonD.baseHeight = screenHeight;
		buttonD.needsRedraw = false;
		buttonD.dirty = true;

		int count = 1;
		if (type == 1) {
			count = 8;
		} else if (type == 4) {
			count = Slot.pendingItems.size();
		}
		// The labels read "label i/count". When type is 4 and no items are pending, count is 0 and
		// the option list is empty.
		String[] options = new String[count];
		for (int i = 1; i <= count; i++) {
			options[i - 1] = String.valueOf(String.valueOf(new StringBuffer().append(label).append(" ").append(i).append("/").append(count)));
		}
		buttonE = new MenuPanel((byte) 14, 15, 15);
		buttonE.setOptions(options, viewWidth, -1);
		buttonE.useCustomBackground = true;

		buttonF = new MenuPanel((byte) 10, 15, 15);
		buttonF.useCustomBackground = true;
		byte alignment = 3;
		if (buttonMode == 4) {
			buttonF.itemIndent = 1;
			alignment = 2;
		}
		buttonF.layoutItems(null, null, okText, viewWidth,
				screenHeight - buttonE.height, alignment);

		int xOff = 0;
		buttonD.addChild(buttonE, labelX, xOff, 17);
		// buttonF is placed directly below buttonE. Its layout height is what remains of the
		// screen under buttonE.
		int yOff = xOff + buttonE.height;
		buttonD.addChild(buttonF, labelX, yOff, 17);
		buttonD.setParent(parentScreen);
		buttonD.forwardInput = true;
		Screen.engine.push(buttonD);
	}

	public final MenuPanel createWindow(String label, String text, Screen nextScreen, Screen parentScreen,
			int width) {
		MenuPanel win = createLabel(label, text, width, -1);
		win.setSoftKey((byte) 0, true);
		win.setParent(parentScreen);
		win.subScreen = nextScreen;
		Screen.engine.push(win);
		return win;
	}

	public final MenuPanel createDefaultWindow(String label, String text, Screen nextScreen, Screen parentScreen) {
		return createWindow(label, text, nextScreen, parentScreen, viewHeight);
	}

}
