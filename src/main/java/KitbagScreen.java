/*
 * Shows one unit's details across four tabs: level stats, skills, combat stats and carried
 * equipment. The constructor cuts tab and label images from two sprite sheets, sizes the header
 * and list, fills the static tabCounts with each tab's row count, then makes itself the engine
 * scene. Each frame, update switches tabs, moves a wrapping selection, and on the left command
 * opens a MenuPanel describing the selected row; the right command returns to parent. paint draws
 * the header, tabs, visible rows, scrollbar, bottom strip and side bars. recalcLayout must run
 * whenever currentTab changes, because it reads tabCounts and resets the selection.
 */
import javax.microedition.lcdui.Graphics;

public final class KitbagScreen extends Screen {
	/**
	 * Shared and static, and used by both update and paint, so it must be set before this screen
	 * becomes the scene.
	 */
	public static BattleScreen hud;
	public Screen parent;
	/**
	 * While false, paint draws the help prompt at the bottom of the screen.
	 */
	public static boolean helpShown;
	String leftLabel;
	String rightLabel;
	Unit player;
	int headerHeight;
	int listOffset;
	int selectedIndex;
	int scrollTop;
	int listHeight;
	int visibleRows;
	int rowHeight;
	int itemCount;
	boolean hasScrollbar;
	int textY;
	int lineHeight;
	int tabWidth;
	int tabHeight;
	int iconWidth;
	int iconHeight;
	Sprite tabImages[];
	Sprite iconImages[];
	Sprite background;
	/**
	 * Row count per tab, indexed by tab number and rebuilt by each constructor; values are stored
	 * as bytes.
	 */
	public static byte[] tabCounts;
	int knownSkillCount;
	int learnableSkillCount;
	/**
	 * Indexed by the selected row of tab 0, in the same order paint draws that tab's nine rows.
	 */
	public static final String levelHints[] = {
			"驾驶员的等级，影响可武器的装备条件和技能学习",
			"驾驶员战斗所获得的总经验/下次升级所需经验",
			"影响格斗攻击的命中率，攻击力，必杀率",
			"影响射击攻击的命中率，攻击力，必杀率",
			"驾驶员的技术，影响命中率",
			"驾驶员的反应，影响回避率",
			"AP的最大上限，角色的移动，使用物品，技能，攻击都会消耗AP",
			"每回合回复的AP量",
			"驾驶员学习技能或提升属性可使用的点数"
	};
	/**
	 * Indexed by the selected row of tab 2, matching paint's five combat rows.
	 */
	public static final String combatHints[] = {
			"机体的生命值，减到0时死亡",
			"机体的防御力，对攻击的伤害减少量",
			"影响回避率",
			"机体每回合最大移动距离",
			"机体能搭载的装备总重量"
	};
	public byte currentTab;
	public int columnWidth;
	/**
	 * Either 0 or 1: one extra row at the top of tab 1 that holds every status icon when the unit
	 * has any statuses.
	 */
	int equippedSkillCount;
	/**
	 * Counts frames from 0 to 11, and blinkOn flips on each wrap; together they drive the pulsing
	 * colour of learnable skills.
	 */
	int blinkTick;
	boolean blinkOn;
	String separator;
	/**
	 * Draws a black frame, a dark track and a thumb whose size and position are proportional to
	 * visibleCount/totalCount and offset/totalCount. Example: trackHeight 100 gives innerHeight
	 * 98; 5 of 20 visible makes the thumb 96*5/20 = 24 high, and offset 5 puts its top at y+2+24.
	 * Nothing is drawn when trackHeight is 4 or less, and totalCount must be nonzero.
	 */
	public static final void drawScrollbar(Graphics graphics, int y, int trackHeight,
			int rightEdge, int barWidth, int visibleCount, int totalCount,
			int offset) {
		int trackWidth = rightEdge - barWidth;
		int innerWidth = barWidth;
		int innerHeight = trackHeight - 2;
		if (innerHeight > 2) {
			graphics.setColor(0);
			graphics.fillRect(trackWidth - 1, y,
					innerWidth + 2, innerHeight + 2);
			graphics.setColor(0x314d3c);
			graphics.fillRect(trackWidth, y + 1,
					innerWidth, innerHeight);
			int thumbHeight = ((innerHeight - 2) * visibleCount)
					/ totalCount;
			// Keeps very long lists from producing a zero-height, invisible thumb.
			if (thumbHeight < 1)
				thumbHeight = 1;
			graphics.setColor(0xa7c14d);
			graphics.fillRect(trackWidth + 1,
					y + 2
							+ ((innerHeight - 2) * offset)
							/ totalCount, innerWidth - 2,
					thumbHeight);
		}
	}

	/**
	 * A null label disables that command in update and hides its side bar in paint.
	 */
	public final void setLabels(String left, String right) {
		leftLabel = left;
		rightLabel = right;
	}

	public final void onHide() {
		engine.setCommands(leftLabel, rightLabel);
	}

	/**
	 * Supplies a default right label only when there is a parent to return to and no label was
	 * set.
	 */
	public final void setParent(Screen parentScreen) {
		parent = parentScreen;
		if (parentScreen != null && rightLabel == null)
			rightLabel = Screen.getString(4);
	}

	/**
	 * Resets the selection to the top and clamps visibleRows to the row count. Example: listHeight
	 * 200 and rowHeight 20 give 10 rows; with 12 items, 10 are shown and the scrollbar is on, but
	 * with 5 items only 5 are shown and it is off.
	 */
	private final void recalcLayout() {
		selectedIndex = 0;
		scrollTop = 0;
		itemCount = tabCounts[currentTab];
		listHeight = screenHeight - headerHeight - listOffset
				- Layout.messageHeight;
		visibleRows = listHeight / rowHeight;
		if (visibleRows > itemCount)
			visibleRows = itemCount;
		hasScrollbar = false;
		if (visibleRows < itemCount)
			hasScrollbar = true;
	}

	public KitbagScreen(Unit player, Sprite bgSprite, Screen parentScreen) {
		equippedSkillCount = 0;
		blinkTick = 0;
		blinkOn = true;
		separator = "   ";
		if (player == null)
			return;
		this.player = player;
		// Requests a collection before the two sprite sheets are allocated.
		System.gc();
		Sprite tabSheet = Sprite.create("kitbag");
		// Two tab frames side by side; paint uses image 0 for the active tab and image 1 for the
		// others.
		tabWidth = tabSheet.width / 2;
		tabHeight = tabSheet.height;
		tabImages = new Sprite[2];
		for (int i = 0; i < 2; i++)
			tabImages[i] = new Sprite(tabSheet, i, 0, tabWidth,
					tabHeight);

		Sprite textSheet = Sprite.create("kitbagText");
		iconWidth = textSheet.width;
		// Four labels stacked vertically, one per tab, in tab order.
		iconHeight = textSheet.height / 4;
		iconImages = new Sprite[4];
		for (int i = 0; i < 4; i++)
			iconImages[i] = new Sprite(textSheet, 0, i, iconWidth,
					iconHeight);

		background = bgSprite;
		currentTab = 0;
		// Spaces four tabs so that the last one, at 3*columnWidth, ends at the screen edge. The
		// cap makes neighbours overlap by at least 10 px. Example: width 240 and tab 80 give 53,
		// so the last tab spans 159 to 239.
		columnWidth = (screenWidth - tabWidth) / 3;
		if (columnWidth >= tabWidth - 10)
			columnWidth = tabWidth - 10;
		lineHeight = Layout.messageHeight;
		headerHeight = lineHeight * 2;
		if (background != null) {
			// A portrait taller than two text lines enlarges the header, up to 45 px, and each
			// line becomes half of it.
			if (headerHeight < background.height) {
				headerHeight = background.height;
				if (headerHeight > 45)
					headerHeight = 45;
				lineHeight = headerHeight / 2;
			}
		}
		// Vertically centres the font within one header line.
		textY = (lineHeight - Layout.fontHeight) >> 1;
		// Recomputed from lineHeight, so an odd portrait height loses a pixel: a height of 41
		// gives lineHeight 20 and headerHeight 40.
		headerHeight = lineHeight * 2;
		listOffset = tabHeight;
		tabCounts = new byte[4];
		tabCounts[0] = 9;
		tabCounts[2] = 5;
		tabCounts[3] = (byte) this.player.hand.size();
		knownSkillCount = this.player.effects.size();
		learnableSkillCount = this.player.pendingEffects.size();
		equippedSkillCount = 0;
		if (this.player.statuses.size() > 0)
			equippedSkillCount = 1;
		// Tab 1 lists the status row first, then known skills, then learnable skills; update and
		// paint map a row back to its list by subtracting the earlier counts.
		tabCounts[1] = (byte) (knownSkillCount + learnableSkillCount + equippedSkillCount);
		rowHeight = Layout.messageHeight;
		recalcLayout();
		setLabels(Screen.getString(3), Screen.getString(4));
		setParent(parentScreen);
		engine.setScene(this);
	}

	public final void update() {
		hud.updateBlink();
		blinkTick++;
		if (blinkTick >= 12) {
			blinkTick = 0;
			blinkOn = !blinkOn;
		}
		boolean leftPressed = false;
		// Either of two key codes triggers the left command; clearing keys stops the same press
		// from reaching the panel opened below.
		if (leftLabel != null
				&& (engine.wasKeyPressed(1024) || engine.wasKeyPressed(16))) {
			leftPressed = true;
			engine.clearKeys();
		}
		boolean rightPressed = false;
		if (rightLabel != null && engine.wasKeyPressed(2048))
			rightPressed = true;
		// The else-if chain handles only one navigation key per frame.
		if (engine.wasKeyPressed(4)) {
			if (currentTab > 0) {
				currentTab--;
				recalcLayout();
			}
		} else if (engine.wasKeyPressed(8)) {
			if (currentTab < 3) {
				currentTab++;
				recalcLayout();
			}
		} else if (engine.wasKeyPressed(1)) {
			selectedIndex--;
			// Moving above the first row wraps to the last and scrolls to the final page. Example:
			// 12 items with 10 visible leave selectedIndex 11 and scrollTop 2.
			if (selectedIndex < 0) {
				selectedIndex = itemCount - 1;
				scrollTop = itemCount - visibleRows;
				if (scrollTop < 0)
					scrollTop = 0;
			} else if (selectedIndex < scrollTop)
				scrollTop--;
		} else if (engine.wasKeyPressed(2)) {
			selectedIndex++;
			// Moving past the last row wraps back to the top of the list.
			if (selectedIndex >= itemCount) {
				selectedIndex = 0;
				scrollTop = 0;
			} else if (selectedIndex >= scrollTop + visibleRows)
				scrollTop++;
		}
		// Empty tabs open no panel; string 7 is the fallback text when no case assigns a
		// description.
		if (leftPressed && itemCount > 0) {
			MenuPanel panel = new MenuPanel((byte) 10, 12, 15);
			String description = Screen.getString(7);
			switch (currentTab) {
			case 0:
				if (selectedIndex >= 0 && selectedIndex < levelHints.length)
					description = levelHints[selectedIndex];
				break;
			case 1:
				Skill selectedSkill = null;
				if (selectedIndex < equippedSkillCount) {
					description = "已触发技能，或者敌人对自己作用的技能效果";
				} else if (selectedIndex < knownSkillCount + equippedSkillCount) {
					selectedSkill = (Skill) player.effects
							.elementAt(selectedIndex
									- equippedSkillCount);
					description = Screen.buildResourceKey("[已掌握技能]",
							0x68031d);
				} else {
					selectedSkill = (Skill) player.pendingEffects
							.elementAt((selectedIndex - knownSkillCount)
									- equippedSkillCount);
					description = Screen.buildResourceKey(
							"[可学习的新技能，未掌握]", 0x68031d);
				}
				if (selectedSkill != null)
					description = description + "\n"
							+ selectedSkill.getCostText();
				break;
			case 2:
				if (selectedIndex >= 0
						&& selectedIndex < levelHints.length)
					description = combatHints[selectedIndex];
				break;
			case 3:
				Equipment selectedEquipment = (Equipment) player.hand
						.elementAt(selectedIndex);
				if (selectedEquipment != null)
					description = selectedEquipment.describe(false);
				break;
			}
			// Sized for two message lines plus the panel's vertical padding, then placed flush
			// with the bottom of the screen.
			int panelHeight = Layout.messageHeight * 2
					+ MenuPanel.paddingY * 2 + 2;
			panel.setTitledText(null, null, description, screenWidth,
					panelHeight, (byte) 2);
			panel.placeAt(0, screenHeight - panel.height, 0);
			panel.accentColor = 0x9aba75;
			panel.frameColor = 0x9aba75;
			panel.useBorderFill = false;
			panel.holdKey = true;
			panel.textColor = 0;
			panel.itemIndent = 1;
			// The panel gets this screen as both subScreen and parent before it replaces this
			// screen as the scene.
			panel.subScreen = this;
			panel.parent(this);
			panel.needsRedraw = false;
			engine.setScene(panel);
		} else if (rightPressed && parent != null)
			engine.setScene(parent);
	}

	public final void paint(Graphics graphics) {
		hud.drawFullGround(graphics);
		graphics.setFont(Layout.font);
		drawHeader(graphics);
		int x = 0;
		int activeX = 0;
		int y = headerHeight;
		// Inactive tabs are drawn first and the active one last, so it overlaps its neighbours.
		for (int i = 0; i < 4; i++) {
			if (i != currentTab) {
				tabImages[1].draw(graphics, x, y);
				iconImages[i].draw(graphics, x
						+ ((tabWidth - iconWidth) >> 1), y
						+ ((tabHeight - iconHeight) >> 1));
			} else {
				activeX = x;
			}
			x += columnWidth;
		}

		tabImages[0].draw(graphics, activeX, y);
		iconImages[currentTab].draw(graphics, activeX
				+ ((tabWidth - iconWidth) >> 1), y
				+ ((tabHeight - iconHeight) >> 1));
		int listTop = headerHeight + listOffset;
		graphics.setColor(0);
		// Drawn one pixel wider on each side, so only the top and bottom black border lines show
		// on screen.
		graphics.fillRect(-1, listTop, screenWidth + 2, listHeight);
		graphics.setColor(0xf0f7c9);
		graphics.fillRect(-1, listTop + 1, screenWidth + 2,
				listHeight - 2);
		int rowTextOffset = (rowHeight - Layout.fontHeight) / 2;
		int drawY = listTop + rowTextOffset;
		// Only rows from scrollTop onward are drawn, and drawY advances by one rowHeight per row.
		for (int row = scrollTop; row < scrollTop
				+ visibleRows; row++) {
			if (row == selectedIndex) {
				graphics.setColor(0xffa800);
				graphics.fillRect(1 + 1, drawY - rowTextOffset + 1,
						screenWidth - 6 - 2, rowHeight - 2);
			}
			graphics.setColor(0);
			switch (currentTab) {
			case 0: {
				switch (row) {
				case 0:
					// The level is shown as turn + 1.
					graphics.drawString("等级" + separator + (player.turn + 1), 2, drawY, 0);
					break;

				case 1:
					String capacityDisplay = hud.totalXpCost(player, player.turn) + "";
					// Shows "--" instead of the experience cost once the level reaches
					// Unit.baseCapacity().
					if (player.turn + 1 >= Unit.baseCapacity())
						capacityDisplay = "--";
					graphics.drawString("经验" + separator + player.score + "(" + capacityDisplay + ")", 2, drawY, 0);
					break;

				case 2:
					graphics.drawString(Unit
							.getStatName((byte) 5)
							+ separator
							+ Unit.getStat(
									player,
									(byte) 5), 2,
							drawY, 0);
					break;

				case 3:
					graphics.drawString(Unit
							.getStatName((byte) 6)
							+ separator
							+ Unit.getStat(
									player,
									(byte) 6), 2,
							drawY, 0);
					break;

				case 4:
					graphics.drawString(Unit
							.getStatName((byte) 7)
							+ separator
							+ Unit.getStat(
									player,
									(byte) 7), 2,
							drawY, 0);
					break;

				case 5:
					graphics.drawString(Unit
							.getStatName((byte) 8)
							+ separator
							+ Unit.getStat(
									player,
									(byte) 8), 2,
							drawY, 0);
					break;

				case 6:
					graphics.drawString(Unit
							.getStatName((byte) 9)
							+ separator
							+ Unit.getStat(
									player,
									(byte) 9), 2,
							drawY, 0);
					break;

				case 7:
					graphics.drawString(Unit
							.getStatName((byte) 10)
							+ separator
							+ Unit.getStat(
									player,
									(byte) 10), 2,
							drawY, 0);
					break;

				case 8:
					graphics.drawString("剩余升级点数"
							+ separator + player.minX, 2, drawY, 0);
					break;
				}
				break;
			}
			case 1: {
				Skill skill = null;
				if (row < equippedSkillCount) {
					// All status icons share one row, 15 px apart, with effects that are null or
					// have no icon skipped.
					int iconDrawX = 2;
					for (int effectIndex = 0; effectIndex < player.statuses
							.size(); effectIndex++) {
						StatusEffect effect = (StatusEffect) player.statuses
								.elementAt(effectIndex);
						if (effect == null)
							continue;
						Sprite statusIcon = effect.type
								.getIcon();
						if (statusIcon == null)
							continue;
						statusIcon
								.drawAnchored(graphics,
										iconDrawX,
										drawY
												- rowTextOffset
												+ (rowHeight >> 1)
												- 7 + 1, 0);
						iconDrawX += 15;
					}

				} else if (row < knownSkillCount + equippedSkillCount) {
					skill = (Skill) player.effects
							.elementAt(row
									- equippedSkillCount);
				} else {
					// Learnable skills fade between blue and the list background as blinkTick
					// rises; blinkOn reverses the direction, which makes them pulse.
					if (blinkOn)
						graphics
								.setColor(BattleScreen.interpolateColor(0xff, 0xf0f7c9,
										blinkTick, 0xb));
					else
						graphics
								.setColor(BattleScreen.interpolateColor(0xf0f7c9, 0xff,
										blinkTick, 0xb));
					skill = (Skill) player.pendingEffects
							.elementAt((row - knownSkillCount)
									- equippedSkillCount);
				}
				if (skill != null) {
					Sprite skillIcon = skill.getIcon();
					if (skillIcon != null)
						skillIcon.drawAnchored(graphics, 2,
								drawY - rowTextOffset
										+ (rowHeight >> 1) - 7 + 1,
								0);
					// The name starts at x 18, to the right of the icon drawn at x 2.
					graphics.drawString(skill.name, 16 + 2, drawY, 0);
				}
				break;
			}
			case 2: {
				switch (row) {
				case 0:
					graphics.drawString("耐力" + separator + player.maxEnergy, 2, drawY, 0);
					break;

				case 1:
					graphics.drawString(Unit
							.getStatName((byte) 0)
							+ separator
							+ Unit.getStat(
									player,
									(byte) 0), 2,
							drawY, 0);
					break;

				case 2:
					graphics.drawString(Unit
							.getStatName((byte) 1)
							+ separator
							+ Unit.getStat(
									player,
									(byte) 1), 2,
							drawY, 0);
					break;

				case 3:
					graphics.drawString(Unit
							.getStatName((byte) 2)
							+ separator
							+ Unit.getStat(
									player,
									(byte) 2), 2,
							drawY, 0);
					break;

				case 4:
					graphics.drawString(Unit
							.getStatName((byte) 3)
							+ separator
							+ Unit.getStat(
									player,
									(byte) 3), 2,
							drawY, 0);
					break;

				case 5:
					graphics.drawString(Unit
							.getStatName((byte) 4)
							+ separator
							+ Unit.getStat(
									player,
									(byte) 4), 2,
							drawY, 0);
					break;
				}
				break;
			}
			case 3: {
				Equipment equipment = (Equipment) player.hand
						.elementAt(row);
				if (equipment != null) {
					Sprite equipIcon = Unit
							.getCardIcon(equipment);
					if (equipIcon != null)
						equipIcon
								.drawAnchored(graphics,
										2,
										drawY
												- rowTextOffset
												+ (rowHeight >> 1)
												- 6 + 1, 0);
					// Equipment names start at x 34, leaving room for the card icon.
					graphics.drawString(
							equipment.item.name,
							34, drawY, 0);
				}
				break;
			}
			}
			drawY += rowHeight;
		}

		// A 6 px bar whose right edge is at the screen edge, aligned with the list box.
		if (hasScrollbar)
			drawScrollbar(graphics, listOffset + headerHeight,
					listHeight, screenWidth, 6, visibleRows,
					itemCount, scrollTop);
		graphics.setColor(0x9aba75);
		graphics.fillRect(-1, screenHeight
				- Layout.messageHeight, screenWidth + 2,
				Layout.messageHeight);
		if (!helpShown) {
			graphics.setColor(0);
			// Anchor 33 (bottom and horizontal centre) puts the prompt in the bottom strip.
			graphics.drawString("按5键查看说明", centerX, screenHeight, 33);
		}
		// Side bars are drawn only while this screen is the engine's scene.
		if (engine.scene == this) {
			if (leftLabel != null)
				hud.drawSideBar(graphics, 0, engine.leftAction,
						screenHeight);
			if (rightLabel != null)
				hud.drawSideBar(graphics, 1, engine.rightAction,
						screenHeight);
		}
	}

	/**
	 * Draws the portrait clipped to its width and the header height, centred vertically. Both text
	 * lines start one pixel right of it: the unit type name in red for owner 2, otherwise white,
	 * followed by the faction name, then the description on the second line.
	 */
	private final void drawHeader(Graphics graphics) {
		int textX = 0;
		if (background != null) {
			graphics.setClip(0, 0, background.width, headerHeight);
			background.draw(graphics, 0,
					(headerHeight >> 1)
							- (background.height >> 1));
			graphics.setClip(0, 0, screenWidth, screenHeight);
			textX += background.width + 1;
		}
		if (player.owner == 2)
			graphics.setColor(0xff3300);
		else
			graphics.setColor(0xffffff);
		int textY = this.textY;
		graphics.drawString(player.unitType.name, textX, textY, 20);
		textX += Layout.font.stringWidth(player.unitType.name);
		graphics.setColor(0xf7e73a);
		graphics.drawString(player.faction.protoName, textX, textY, 0);
		textY += lineHeight;
		textX = 0;
		if (background != null)
			textX += background.width + 1;
		graphics.setColor(0xffffff);
		graphics.drawString(player.unitType.description, textX, textY, 20);
	}
}
